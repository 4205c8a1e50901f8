package com.torlenor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String PAGE = "https://torlenor.local/index.html";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  private void start() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
    assertEquals(MainActivity.class.getName(), info.activityInfo.name);
    launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private MainActivity.SaveBridge bridge() {
    return (MainActivity.SaveBridge) shadowOf(web).getJavascriptInterface("TorlenorNative");
  }

  private WebViewClient client() {
    return shadowOf(web).getWebViewClient();
  }

  private static WebResourceRequest request(String method, String url) {
    Uri uri = Uri.parse(url);
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return uri; }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  private static String body(WebResourceResponse response) throws Exception {
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void startsFromTheLauncherAndLoadsTheBundledPage() throws Exception {
    start();
    assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    WebResourceResponse page = client().shouldInterceptRequest(web, request("GET", PAGE));
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    try (InputStream bundled = activity.getAssets().open("game/index.html")) {
      assertEquals(new String(bundled.readAllBytes(), StandardCharsets.UTF_8), body(page));
    }
    assertNotNull(bridge());
  }

  private String lastScript() {
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  private ClipData clip() {
    return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
  }

  private static String save(int version, int medal) throws Exception {
    JSONArray medals = new JSONArray();
    for (int index = 0; index < 30; index++) medals.put(medal);
    return new JSONObject().put("version", version).put("medals", medals).toString();
  }

  @Test
  public void servesTheBundleAndKeepsTheWebViewOnIt() throws Exception {
    start();
    WebResourceResponse root = client().shouldInterceptRequest(web, request("GET", "https://torlenor.local/"));
    assertEquals(200, root.getStatusCode());
    assertEquals("text/html", root.getMimeType());
    assertTrue(body(root).contains("<html"));
    assertEquals("no-cache", root.getResponseHeaders().get("Cache-Control"));
    assertTrue(root.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
    assertFalse(client().shouldOverrideUrlLoading(web, request("GET", "https://torlenor.local/other.html")));
    assertTrue(client().shouldOverrideUrlLoading(web, request("GET", "https://publisher.example/")));
  }

  @Test
  public void blocksRequestsOutsideTheBundle() throws Exception {
    start();
    for (String[] blocked : new String[][] {
        { "GET", "http://torlenor.local/index.html" },
        { "GET", "https://other.example/index.html" },
        { "POST", PAGE },
        { "GET", "https://torlenor.local/game/../index.html" },
        { "GET", "https://torlenor.local/missing.js" } }) {
      WebResourceResponse response = client().shouldInterceptRequest(web, request(blocked[0], blocked[1]));
      assertEquals(blocked[1], 403, response.getStatusCode());
    }
    assertTrue(client().shouldOverrideUrlLoading(web, request("GET", "http://torlenor.local/index.html")));
  }

  @Test
  public void savesKeepsTheBackupAndLoadsThemInANewActivity() throws Exception {
    start();
    String first = save(1, 2);
    String second = save(1, 5);
    assertTrue(bridge().save(first));
    assertTrue(bridge().save(second));
    assertTrue(bridge().save(second));
    assertFalse(bridge().save(save(2, 5)));
    assertEquals(second, bridge().load());
    assertEquals(first, bridge().loadBackup());
    String third = save(1, 7);
    assertTrue(bridge().save(third));
    controller.pause().stop().destroy();
    start();
    assertEquals(third, bridge().load());
    assertEquals(second, bridge().loadBackup());
  }

  @Test
  public void refusesEachKindOfInvalidSave() throws Exception {
    start();
    JSONArray short29 = new JSONObject(save(1, 0)).getJSONArray("medals");
    short29.remove(0);
    for (String invalid : new String[] {
        null, "not json", "x".repeat(262_145), save(2, 0),
        new JSONObject().put("version", 1).toString(),
        new JSONObject().put("version", 1).put("medals", short29).toString(),
        save(1, 0).replaceFirst("0", "\"0\""), save(1, 8), save(1, -1), save(1, 0).replaceFirst("0", "1.5") }) {
      assertFalse(String.valueOf(invalid), bridge().save(invalid));
    }
    assertEquals("", bridge().load());
  }

  private TextToSpeech prepare(int status, Voice... voices) {
    for (Voice voice : voices) ShadowTextToSpeech.addVoice(voice);
    assertEquals("initializing", bridge().prepareReading());
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(engine).getOnInitListener().onInit(status);
    shadowOf(Looper.getMainLooper()).idle();
    return engine;
  }

  private static Voice voice(String name, Locale locale, boolean network, String... features) {
    return new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, network,
        new HashSet<>(Arrays.asList(features)));
  }

  @Test
  public void readsAloudWithAnOfflineUsEnglishVoice() {
    start();
    TextToSpeech engine = prepare(TextToSpeech.SUCCESS, voice("fr", Locale.FRANCE, false),
        voice("gb", Locale.UK, false), voice("us", Locale.US, false));
    assertEquals("us", shadowOf(engine).getCurrentVoice().getName());
    assertEquals("window.onNativeReadingState&&window.onNativeReadingState(\"ready\")", lastScript());
    assertTrue(bridge().readAloud("Once upon a time"));
    assertEquals("Once upon a time", shadowOf(engine).getLastSpokenText());
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertTrue(lastScript().contains("\"speaking\""));
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertTrue(lastScript().contains("\"done\""));
    bridge().stopReading();
    assertTrue(shadowOf(engine).isStopped());
    assertTrue(lastScript().contains("\"stopped\""));
    controller.pause();
    assertTrue(shadowOf(engine).isShutdown());
  }

  @Test
  public void readsOnlyWithAnInstalledOfflineEnglishVoice() {
    start();
    assertFalse(bridge().readAloud("Not ready yet"));
    TextToSpeech engine = prepare(TextToSpeech.SUCCESS, voice("net", Locale.US, true),
        voice("missing", Locale.US, false, "notInstalled"), voice("gb", Locale.UK, false));
    assertEquals("gb", shadowOf(engine).getCurrentVoice().getName());
    assertFalse(bridge().readAloud("   "));
    assertFalse(bridge().readAloud("x".repeat(3801)));
  }

  @Test
  public void readingIsUnavailableWithoutAnEnglishVoiceOrAWorkingEngine() {
    start();
    prepare(TextToSpeech.SUCCESS, voice("fr", Locale.FRANCE, false));
    assertTrue(lastScript().contains("\"unavailable\""));
    controller.pause().resume();
    prepare(TextToSpeech.ERROR, voice("us", Locale.US, false));
    assertEquals("unavailable", bridge().readingStatus());
    assertFalse(bridge().readAloud("Hello"));
  }

  @Test
  public void copiesABackupCodeMarkedSensitive() {
    start();
    assertTrue(bridge().copyBackupCode("PG1.abc"));
    assertEquals("PG1.abc", clip().getItemAt(0).getText().toString());
    assertTrue(clip().getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
    assertFalse(bridge().copyBackupCode("PG2.abc"));
    controller.pause();
    assertFalse(bridge().copyBackupCode("PG1.def"));
    assertEquals("PG1.abc", clip().getItemAt(0).getText().toString());
  }

  private static JSONObject report() throws Exception {
    return new JSONObject()
        .put("schema", 1)
        .put("measurement", "Animation callbacks; not displayed FPS or GPU timing")
        .put("status", "complete")
        .put("reason", "duration")
        .put("metric", "animation-callback-cadence")
        .put("targetDurationMs", 20000)
        .put("durationMs", 20010.5)
        .put("intervalCount", 1199)
        .put("callbackCount", 1200)
        .put("callbackHz", JSONObject.NULL)
        .put("intervalMs", new JSONObject().put("min", 15.9).put("median", 16.7).put("p95", JSONObject.NULL).put("max", 40))
        .put("slowIntervals", new JSONObject().put("over33Ms", 2).put("over50Ms", 0).put("over100Ms", 0))
        .put("metadata", new JSONObject().put("mode", "play").put("model", "Phone").put("textScale", 1.3)
            .put("readableText", true).put("width", 1080).put("androidApi", 35));
  }

  private static String text(JSONObject report) {
    return "Torlenor animation check\n" + report;
  }

  @Test
  public void reportsDeviceInfoAndCopiesAValidAnimationReport() throws Exception {
    start();
    JSONObject info = new JSONObject(bridge().animationDeviceInfo());
    assertEquals("1.0", info.getString("appVersion"));
    assertEquals(35, info.getInt("androidApi"));
    assertEquals(1.0, info.getDouble("textScale"), 0);
    assertTrue(bridge().copyAnimationReport(text(report())));
    assertEquals(text(report()), clip().getItemAt(0).getText().toString());
    assertFalse(bridge().copyAnimationReport("Torlenor animation check\n{}"));
  }

  @Test
  public void refusesAnimationReportsThatBreakTheirRules() throws Exception {
    start();
    assertFalse(bridge().copyAnimationReport("Other check\n" + report()));
    assertFalse(bridge().copyAnimationReport(text(report()) + "\u0000"));
    assertFalse(bridge().copyAnimationReport(text(report()) + " ".repeat(5000)));
    List<Consumer<JSONObject>> breaks = Arrays.asList(
        r -> r.remove("callbackHz"),
        r -> put(r, "extra", 1),
        r -> put(r, "schema", "1"),
        r -> put(r, "schema", 2),
        r -> put(r, "measurement", "FPS"),
        r -> put(r, "metric", "fps"),
        r -> put(r, "status", "done"),
        r -> put(r, "reason", "crash"),
        r -> put(r, "durationMs", -1),
        r -> put(r, "intervalCount", JSONObject.NULL),
        r -> put(r, "targetDurationMs", 10000),
        r -> put(r, "intervalCount", 1.5),
        r -> put(r, "intervalCount", 4097),
        r -> put(r, "callbackCount", 4098),
        r -> r.optJSONObject("intervalMs").remove("max"),
        r -> put(r.optJSONObject("intervalMs"), "mean", r.optJSONObject("intervalMs").remove("max")),
        r -> put(r.optJSONObject("slowIntervals"), "over33Ms", JSONObject.NULL),
        r -> put(r.optJSONObject("metadata"), "user", "me"),
        r -> put(r.optJSONObject("metadata"), "mode", 1),
        r -> put(r.optJSONObject("metadata"), "mode", "x".repeat(121)),
        r -> put(r.optJSONObject("metadata"), "mode", "a\nb"),
        r -> put(r.optJSONObject("metadata"), "readableText", "yes"),
        r -> put(r.optJSONObject("metadata"), "textScale", 0),
        r -> put(r.optJSONObject("metadata"), "width", 10.5),
        r -> put(r.optJSONObject("metadata"), "width", 16385));
    for (int index = 0; index < breaks.size(); index++) {
      JSONObject broken = report();
      breaks.get(index).accept(broken);
      assertFalse("rule " + index, bridge().copyAnimationReport(text(broken)));
    }
  }

  private static JSONObject put(JSONObject object, String name, Object value) {
    try {
      return object.put(name, value);
    } catch (JSONException error) {
      throw new AssertionError(error);
    }
  }

  @Test
  public void opensThePrivacyPolicyOrReportsItUnavailable() {
    start();
    bridge().openPrivacyPolicy();
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals("https://publisher.example/play/torlenor/privacy/", opened.getDataString());
    assertTrue(lastScript().contains("('opened')"));
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    bridge().openPrivacyPolicy();
    assertTrue(lastScript().contains("('unavailable')"));
  }

  @Test
  public void exitFinishesTheActivity() {
    start();
    bridge().exit();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backTellsThePageAndStays() {
    start();
    activity.onBackPressed();
    assertEquals("window.onNativeBack&&window.onNativeBack()", lastScript());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void tellsThePageOfPauseResumeAndAudioFocus() {
    start();
    controller.pause();
    assertEquals("window.onNativePause&&window.onNativePause()", lastScript());
    client().onPageFinished(web, PAGE);
    assertEquals("window.onNativePause&&window.onNativePause()", lastScript());
    controller.resume();
    assertEquals("window.onNativeResume&&window.onNativeResume()", lastScript());
    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertEquals("window.onNativeAudioFocus&&window.onNativeAudioFocus(false)", lastScript());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertEquals("window.onNativeAudioFocus&&window.onNativeAudioFocus(true)", lastScript());
    client().onPageFinished(web, PAGE);
    assertEquals("window.onNativeResume&&window.onNativeResume()", lastScript());
    controller.pause();
    shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    controller.resume();
    assertEquals("window.onNativeAudioFocus&&window.onNativeAudioFocus(false)", lastScript());
  }

  @Test
  public void followsTheSystemTextSize() throws Exception {
    start();
    Configuration larger = new Configuration(activity.getResources().getConfiguration());
    larger.fontScale = 1.5f;
    controller.configurationChange(larger);
    assertSame(activity, controller.get());
    assertEquals(150, web.getSettings().getTextZoom());
    assertEquals("window.onNativeTextScale&&window.onNativeTextScale()", lastScript());
    assertEquals(1.5, new JSONObject(bridge().animationDeviceInfo()).getDouble("textScale"), 0);
  }
}
