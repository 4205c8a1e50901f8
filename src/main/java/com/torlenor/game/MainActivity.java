package com.torlenor.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final String HOST = "torlenor.local";
  private WebView web;
  private SharedPreferences prefs;
  private String committedSave;
  private String committedBackup;
  private AudioManager audio;
  private AudioFocusRequest focusRequest;
  private TextToSpeech speech;
  private volatile boolean speechReady;
  private volatile String activeUtterance;
  private long utteranceSequence;
  private volatile String readingState;
  private volatile boolean foreground;
  private volatile boolean destroyed;
  private volatile boolean audioFocused;
  private volatile String animationInfo = "{}";

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    readingState = "not-started";
    prefs = getSharedPreferences("torlenor-save", MODE_PRIVATE);
    committedSave = prefs.getString("save", "");
    committedBackup = prefs.getString("save-previous", "");
    audio = (AudioManager) getSystemService(AUDIO_SERVICE);
    AudioAttributes attributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build();
    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener(this::handleAudioFocus)
        .build();
    web = new WebView(this);
    web.setBackgroundColor(0xFFEFF2E2);
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    appliedTextZoom = Math.round(getResources().getConfiguration().fontScale * 100f);
    settings.setTextZoom(appliedTextZoom);
    // Do not expose the otherwise debuggable asset origin to connected PCs.
    WebView.setWebContentsDebuggingEnabled(false);
    animationInfo = buildAnimationInfo();
    web.addJavascriptInterface(new SaveBridge(), "TorlenorNative");
    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"https".equals(url.getScheme()) || !HOST.equals(url.getHost()) || !"GET".equals(request.getMethod())) {
          Log.w("Torlenor", "Blocked non-bundled resource request");
          return blocked();
        }
        String path = url.getPath();
        if (path == null || path.contains("..") || path.contains("\\") || !path.startsWith("/")) return blocked();
        if (path.equals("/")) path = "/index.html";
        String type = path.endsWith(".js") ? "text/javascript"
            : path.endsWith(".css") ? "text/css"
            : path.endsWith(".html") ? "text/html"
            : path.endsWith(".webp") ? "image/webp"
            : path.endsWith(".ttf") ? "font/ttf"
            : "application/octet-stream";
        try {
          InputStream stream = getAssets().open("game" + path);
          Map<String, String> headers = new HashMap<>();
          headers.put("Cache-Control", "no-cache");
          headers.put("X-Content-Type-Options", "nosniff");
          headers.put("Content-Security-Policy",
              "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; font-src 'self'; " +
              "connect-src 'none'; media-src 'self'; worker-src 'self'; base-uri 'none'; form-action 'none'");
          return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, stream);
        } catch (Exception error) {
          Log.w("Torlenor", "Bundled resource could not be loaded: " + path + " (" + error.getClass().getSimpleName() + ")");
          return blocked();
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return !"https".equals(request.getUrl().getScheme()) || !HOST.equals(request.getUrl().getHost());
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        immersive();
        replayLifecycle(view, url);
      }
    });
    setContentView(web);
    immersive();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      unregisterBack = Api33Back.register(this, this::dispatchGameBack);
    }
    web.loadUrl("https://" + HOST + "/index.html");
  }

  private Runnable unregisterBack;

  private void handleAudioFocus(int change) {
    if (destroyed) return;
    if (change == AudioManager.AUDIOFOCUS_LOSS
        || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
        || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
      audioFocused = false;
      stopSpeech();
      if (web != null) web.evaluateJavascript("window.onNativeAudioFocus&&window.onNativeAudioFocus(false)", null);
    } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
      audioFocused = foreground;
      if (foreground && web != null) {
        web.evaluateJavascript("window.onNativeAudioFocus&&window.onNativeAudioFocus(true)", null);
      }
    }
  }

  private void replayLifecycle(WebView view, String url) {
    if (destroyed || web == null || view != web || !("https://" + HOST + "/index.html").equals(url)) return;
    String script = !foreground ? "window.onNativePause&&window.onNativePause()"
        : audioFocused ? "window.onNativeResume&&window.onNativeResume()"
        : "window.onNativeAudioFocus&&window.onNativeAudioFocus(false)";
    web.evaluateJavascript(script, null);
  }

  private void dispatchGameBack() {
    if (web != null && !destroyed) {
      web.evaluateJavascript("window.onNativeBack&&window.onNativeBack()", null);
    }
  }

  private WebResourceResponse blocked() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", null,
        new ByteArrayInputStream(new byte[0]));
  }

  private volatile int speechGeneration;
  private final AtomicLong speechActions = new AtomicLong();
  private long activeSpeechAction;

  private void immersive() {
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }

  private void readingEvent(String state) {
    readingState = state;
    if (web != null && !destroyed) web.evaluateJavascript(
        "window.onNativeReadingState&&window.onNativeReadingState(" + JSONObject.quote(state) + ")", null);
  }

  private void speechEvent(int generation, String utteranceId, String state) {
    runOnUiThread(() -> {
      if (destroyed || !foreground || !speechReady || generation != speechGeneration) return;
      if (activeSpeechAction != speechActions.get()) return;
      if (utteranceId == null || !utteranceId.equals(activeUtterance)) return;
      if (!"speaking".equals(state)) {
        activeUtterance = null;
        activeSpeechAction = 0;
      }
      readingEvent(state);
    });
  }

  private void stopSpeech() {
    speechActions.incrementAndGet();
    stopSpeechNow();
  }

  private void stopSpeechNow() {
    activeUtterance = null;
    activeSpeechAction = 0;
    if (speech != null) { speech.stop(); if (speechReady) readingEvent("stopped"); }
    else readingState = "not-started";
  }

  private void releaseSpeech() {
    speechGeneration++;
    speechActions.incrementAndGet();
    activeUtterance = null;
    activeSpeechAction = 0;
    speechReady = false;
    if (speech != null) { speech.stop(); speech.shutdown(); speech = null; }
    readingState = "not-started";
  }

  private void prepareSpeech() {
    if (destroyed || !foreground) return;
    if (speech != null) {
      if ("initializing".equals(readingState)) return;
      releaseSpeech();
    }
    speechReady = false;
    activeUtterance = null;
    readingState = "initializing";
    final int generation = ++speechGeneration;
    speech = new TextToSpeech(getApplicationContext(), status -> new Handler(Looper.getMainLooper()).post(() -> {
      if (destroyed || !foreground || speech == null || generation != speechGeneration) return;
      if (status != TextToSpeech.SUCCESS) { readingEvent("unavailable"); return; }
      Voice selected = null;
      try {
        // Prefer a US English voice, otherwise the last installed offline English voice.
        for (Voice voice : speech.getVoices()) {
          if (voice.isNetworkConnectionRequired()
              || (voice.getFeatures() != null && voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))
              || !"en".equals(voice.getLocale().getLanguage())) continue;
          selected = voice;
          if (Locale.US.equals(voice.getLocale())) break;
        }
      } catch (Exception ignored) { readingEvent("unavailable"); return; }
      if (selected == null || speech.setVoice(selected) != TextToSpeech.SUCCESS) {
        readingEvent("unavailable");
        return;
      }
      speech.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
      speech.setSpeechRate(0.88f);
      speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onStart(String utteranceId) { speechEvent(generation, utteranceId, "speaking"); }
        @Override public void onDone(String utteranceId) { speechEvent(generation, utteranceId, "done"); }
        @Override public void onError(String utteranceId) { speechEvent(generation, utteranceId, "error"); }
      });
      speechReady = true;
      readingEvent("ready");
    }));
  }

  private volatile int appliedTextZoom;

  private static String boundedInfo(String value) {
    return value == null ? "unavailable" : value.replaceAll("[\\p{Cntrl}]", " ").substring(0, Math.min(120, value.length()));
  }

  private String buildAnimationInfo() {
    JSONObject info = new JSONObject();
    try {
      info.put("model", boundedInfo(Build.MODEL));
      info.put("androidRelease", boundedInfo(Build.VERSION.RELEASE));
      info.put("androidApi", Build.VERSION.SDK_INT);
      info.put("appVersion", boundedInfo(getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
      PackageInfo webView = WebView.getCurrentWebViewPackage();
      info.put("webViewPackage", webView == null ? "unavailable" : boundedInfo(webView.packageName));
      info.put("webViewVersion", webView == null ? "unavailable" : boundedInfo(webView.versionName));
    } catch (Exception ignored) {}
    return info.toString();
  }

  private static boolean allowedName(String name, String names) {
    return Arrays.asList(names.split(",")).contains(name);
  }

  private static boolean onlyKeys(JSONObject object, String names) {
    Iterator<String> keys = object.keys();
    while (keys.hasNext()) if (!allowedName(keys.next(), names)) return false;
    return true;
  }

  private static boolean diagnosticNumber(Object value, boolean nullable) {
    if (value == JSONObject.NULL) return nullable;
    if (!(value instanceof Number)) return false;
    double number = ((Number) value).doubleValue();
    return Double.isFinite(number) && number >= 0 && number <= 1e12;
  }

  private static boolean validAnimationReport(String report) {
    final String prefix = "Torlenor animation check\n";
    if (report == null || !report.startsWith(prefix) || report.length() > 5000
        || report.indexOf('\u0000') >= 0) return false;
    try {
      JSONObject value = new JSONObject(report.substring(prefix.length()));
      if (!onlyKeys(value, "schema,measurement,status,reason,metric,targetDurationMs,durationMs," +
          "intervalCount,callbackCount,callbackHz,intervalMs,slowIntervals,metadata") ||
          value.length() != 13 || !(value.get("schema") instanceof Number) ||
          value.getDouble("schema") != 1 ||
          !"Animation callbacks; not displayed FPS or GPU timing".equals(value.getString("measurement")) ||
          !"animation-callback-cadence".equals(value.getString("metric"))) return false;
      String status = value.getString("status");
      if (!("complete".equals(status) || "interrupted".equals(status)) ||
          !allowedName(value.getString("reason"), "duration,inactive,context-change,invalid-timestamp," +
              "sample-limit,stopped,interrupted,background,menu,viewport-change,text-change")) return false;

      for (String key : new String[] { "targetDurationMs", "durationMs", "intervalCount", "callbackCount", "callbackHz" }) {
        if (!diagnosticNumber(value.get(key), "callbackHz".equals(key))) return false;
      }
      if (value.getInt("targetDurationMs") != 20000 ||
          value.getDouble("intervalCount") != value.getInt("intervalCount") ||
          value.getInt("intervalCount") > 4096 ||
          value.getDouble("callbackCount") != value.getInt("callbackCount") ||
          value.getInt("callbackCount") > 4097) return false;

      JSONObject intervals = value.getJSONObject("intervalMs");
      JSONObject slow = value.getJSONObject("slowIntervals");
      JSONObject metadata = value.getJSONObject("metadata");
      if (intervals.length() != 4 || !onlyKeys(intervals, "min,median,p95,max") ||
          slow.length() != 3 || !onlyKeys(slow, "over33Ms,over50Ms,over100Ms") ||
          !onlyKeys(metadata, "mode,model,androidRelease,appVersion,webViewPackage,webViewVersion," +
              "areaId,puzzleId,width,height,canvasWidth,canvasHeight,androidApi,devicePixelRatio," +
              "textScale,readableText,musicEnabled,effectsEnabled,reducedMotion")) return false;
      for (Iterator<String> keys = intervals.keys(); keys.hasNext();) {
        if (!diagnosticNumber(intervals.get(keys.next()), true)) return false;
      }
      for (Iterator<String> keys = slow.keys(); keys.hasNext();) {
        if (!diagnosticNumber(slow.get(keys.next()), false)) return false;
      }
      for (Iterator<String> keys = metadata.keys(); keys.hasNext();) {
        String key = keys.next();
        Object entry = metadata.get(key);
        if (allowedName(key, "mode,model,androidRelease,appVersion,webViewPackage,webViewVersion")) {
          if (!(entry instanceof String) || ((String) entry).length() > 120) return false;
          for (int index = 0; index < ((String) entry).length(); index++) {
            if (Character.isISOControl(((String) entry).charAt(index))) return false;
          }
        } else if (allowedName(key, "readableText,musicEnabled,effectsEnabled,reducedMotion")) {
          if (!(entry instanceof Boolean)) return false;
        } else {
          if (!diagnosticNumber(entry, false)) return false;
          double number = ((Number) entry).doubleValue();
          if (allowedName(key, "devicePixelRatio,textScale")) {
            if (number <= 0 || number > 16) return false;
          } else if (number != Math.rint(number) || number > 16384) return false;
        }
      }
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    int value = Math.round(configuration.fontScale * 100f);
    if (web == null || destroyed || value == appliedTextZoom) return;
    appliedTextZoom = value;
    web.getSettings().setTextZoom(value);
    web.evaluateJavascript("window.onNativeTextScale&&window.onNativeTextScale()", null);
  }

  @Override
  protected void onPause() {
    foreground = false;
    audioFocused = false;
    stopSpeech();
    releaseSpeech();
    if (audio != null && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
    if (web != null) {
      web.evaluateJavascript("window.onNativePause&&window.onNativePause()", null);
      web.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    foreground = true;
    audioFocused = audio != null && audio.requestAudioFocus(focusRequest)
        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    if (web != null) {
      web.onResume();
      web.evaluateJavascript(audioFocused
          ? "window.onNativeResume&&window.onNativeResume()"
          : "window.onNativeAudioFocus&&window.onNativeAudioFocus(false)", null);
      immersive();
    }
  }

  @Override
  public void onBackPressed() {
    if (web != null) dispatchGameBack();
    else super.onBackPressed();
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) immersive();
  }

  @Override
  protected void onDestroy() {
    destroyed = true;
    foreground = false;
    if (unregisterBack != null) { unregisterBack.run(); unregisterBack = null; }
    releaseSpeech();
    if (audio != null && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
    if (web != null) {
      web.removeJavascriptInterface("TorlenorNative");
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  private static final class Api33Back {
    static Runnable register(Activity activity, Runnable listener) {
      OnBackInvokedCallback callback = listener::run;
      OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
      dispatcher.registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
      return () -> dispatcher.unregisterOnBackInvokedCallback(callback);
    }
  }

  public final class SaveBridge {
    @JavascriptInterface
    public void openPrivacyPolicy() {
      runOnUiThread(() -> {
        if (!foreground || destroyed || web == null) return;
        String current = web.getUrl();
        if (!("https://" + HOST + "/").equals(current)
            && !("https://" + HOST + "/index.html").equals(current)) return;
        String result = "unavailable";
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://publisher.example/play/torlenor/privacy/"));
          intent.addCategory(Intent.CATEGORY_BROWSABLE);
          startActivity(intent);
          result = "opened";
        } catch (ActivityNotFoundException | SecurityException ignored) {
        } catch (RuntimeException ignored) {}
        if (!destroyed && web != null) {
          try {
            web.evaluateJavascript("window.onNativePrivacyResult&&window.onNativePrivacyResult('" + result + "')", null);
          } catch (RuntimeException ignored) {}
        }
      });
    }

    @JavascriptInterface
    public String animationDeviceInfo() {
      try {
        return new JSONObject(animationInfo)
            .put("textScale", appliedTextZoom / 100.0)
            .toString();
      } catch (Exception ignored) {
        return "{}";
      }
    }

    @JavascriptInterface
    public boolean copyAnimationReport(String report) {
      if (!validAnimationReport(report) || !foreground || destroyed) return false;
      final AtomicBoolean copied = new AtomicBoolean(false);
      final AtomicBoolean cancelled = new AtomicBoolean(false);
      final CountDownLatch done = new CountDownLatch(1);
      final long deadline = SystemClock.uptimeMillis() + 1000;
      Runnable operation = () -> {
        try {
          if (cancelled.get() || SystemClock.uptimeMillis() >= deadline ||
              !foreground || destroyed) return;
          ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          manager.setPrimaryClip(ClipData.newPlainText("Torlenor animation check", report));
          copied.set(true);
        } catch (Exception ignored) {
        } finally {
          done.countDown();
        }
      };
      if (Looper.myLooper() == Looper.getMainLooper()) operation.run();
      else {
        runOnUiThread(operation);
        try {
          if (!done.await(1, TimeUnit.SECONDS)) {
            cancelled.set(true);
            return false;
          }
        } catch (InterruptedException ignored) {
          cancelled.set(true);
          Thread.currentThread().interrupt();
          return false;
        }
      }
      return copied.get();
    }

    @JavascriptInterface
    public String load() {
      synchronized (prefs) {
        return committedSave;
      }
    }

    @JavascriptInterface
    public String loadBackup() {
      synchronized (prefs) {
        return committedBackup;
      }
    }

    @JavascriptInterface
    public boolean save(String save) {
      if (!validSave(save)) return false;
      synchronized (prefs) {
        String oldSave = committedSave;
        String oldBackup = committedBackup;
        String nextBackup = validSave(oldSave) && !oldSave.equals(save) ? oldSave : oldBackup;
        if (!prefs.edit().putString("save", save).putString("save-previous", nextBackup).commit()) return false;
        committedSave = save;
        committedBackup = nextBackup;
        return true;
      }
    }

    private boolean validSave(String save) {
      if (save == null || save.length() > 262_144) return false;
      try {
        JSONObject value = new JSONObject(save);
        if (value.optInt("version", -1) != 1) return false;
        JSONArray medals = value.optJSONArray("medals");
        if (medals == null || medals.length() != 30) return false;
        for (int index = 0; index < medals.length(); index++) {
          Object medal = medals.get(index);
          if (!(medal instanceof Number)) return false;
          double rank = ((Number) medal).doubleValue();
          if (rank < 0 || rank > 7 || rank != Math.floor(rank)) return false;
        }
        return true;
      } catch (Exception ignored) {
        return false;
      }
    }

    @JavascriptInterface
    public String readingStatus() {
      return readingState;
    }

    @JavascriptInterface
    public String prepareReading() {
      runOnUiThread(() -> prepareSpeech());
      return "initializing";
    }

    @JavascriptInterface
    public boolean readAloud(String text) {
      if (text == null || text.trim().isEmpty() || text.length() > 3800 ||
          !foreground || destroyed || !("ready".equals(readingState) || "done".equals(readingState) ||
              "speaking".equals(readingState) || "stopped".equals(readingState))) return false;
      final int generation = speechGeneration;
      final long action = speechActions.incrementAndGet();
      runOnUiThread(() -> {
        if (destroyed || !foreground || generation != speechGeneration || action != speechActions.get()) return;
        if (speech == null || !speechReady) { readingEvent("error"); return; }
        final String utteranceId = "torlenor-reading-" + (++utteranceSequence);
        activeUtterance = utteranceId;
        activeSpeechAction = action;
        if (speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
            != TextToSpeech.SUCCESS) {
          activeUtterance = null;
          activeSpeechAction = 0;
          readingEvent("error");
        }
      });
      return true;
    }

    @JavascriptInterface
    public void stopReading() {
      final long action = speechActions.incrementAndGet();
      runOnUiThread(() -> {
        if (action == speechActions.get()) stopSpeechNow();
      });
    }

    @JavascriptInterface
    public boolean copyBackupCode(String code) {
      if (code == null || !code.startsWith("PG1.") || code.length() > 360_000 || !foreground || destroyed) return false;
      final AtomicBoolean copied = new AtomicBoolean(false);
      final AtomicBoolean cancelled = new AtomicBoolean(false);
      final CountDownLatch done = new CountDownLatch(1);
      final long deadline = SystemClock.uptimeMillis() + 1000;
      Runnable operation = () -> {
        try {
          if (cancelled.get() || SystemClock.uptimeMillis() >= deadline ||
              !foreground || destroyed) return;
          ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          ClipData clip = ClipData.newPlainText("Torlenor adventure backup", code);
          // Mark the backup code as sensitive so the clipboard preview hides it.
          PersistableBundle extras = new PersistableBundle();
          extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
          clip.getDescription().setExtras(extras);
          manager.setPrimaryClip(clip);
          copied.set(true);
        } catch (Exception ignored) {
        } finally {
          done.countDown();
        }
      };
      if (Looper.myLooper() == Looper.getMainLooper()) operation.run();
      else {
        runOnUiThread(operation);
        try {
          if (!done.await(1, TimeUnit.SECONDS)) {
            cancelled.set(true);
            return false;
          }
        } catch (InterruptedException ignored) {
          cancelled.set(true);
          Thread.currentThread().interrupt();
          return false;
        }
      }
      return copied.get();
    }

    @JavascriptInterface
    public void exit() {
      runOnUiThread(() -> finish());
    }
  }
}
