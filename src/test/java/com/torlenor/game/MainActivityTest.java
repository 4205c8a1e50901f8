package com.torlenor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String PAGE = "https://torlenor.local/index.html";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  private void start() {
    android.content.Context context = RuntimeEnvironment.getApplication();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
    assertEquals(MainActivity.class.getName(), info.activityInfo.name);
    launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    web = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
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
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = response.getData();
    in.transferTo(out);
    return out.toString(StandardCharsets.UTF_8);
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
}
