/*
 * Tests the catalogue activity: which page it opens, how its WebView client serves assets and
 * blocks other loads, what the Native bridge gives and accepts, and how back presses are handed to
 * the page. The activity is built from the launcher intent but set up inside each test, so a test
 * can first store history or switch the UI mode. The WebView client is called directly with
 * hand-made requests, and the bridge's effects are read as evaluated scripts or started intents.
 */
package com.prinero.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Harness {
    private static final String PAGE = "https://appassets.androidplatform.net/assets/vitrine/";

    /**
     * Setup is left to each test so that state the activity reads on creation can be prepared
     * first.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(
            MainActivity.class, context.getPackageManager()
                    .getLaunchIntentForPackage("com.prinero.cinema"));

    private WebView page() {
        return catalogView(controller.get());
    }

    private MainActivity.CatalogBridge bridge() {
        return (MainActivity.CatalogBridge) shadowOf(page()).getJavascriptInterface("Native");
    }

    @Test
    public void launcherOpensCataloguePage() {
        controller.setup();
        assertEquals(PAGE + "index.html", shadowOf(page()).getLastLoadedUrl());
        assertTrue(shadowOf(page()).getJavascriptInterface("Native")
                instanceof MainActivity.CatalogBridge);
    }

    @Test
    public void pageComesFromAssetsWithItsPolicyAndNothingElseLoads() throws Exception {
        controller.setup();
        WebViewClient client = shadowOf(page()).getWebViewClient();
        // The page is served from packaged assets with a content security policy that allows only
        // its own origin and no fetch or XHR connections, which is why catalogue data has to come
        // through the bridge.
        WebResourceResponse index = client.shouldInterceptRequest(page(), request(PAGE + "index.html", true));
        assertEquals("text/html", index.getMimeType());
        String policy = index.getResponseHeaders().get("Content-Security-Policy");
        assertTrue(policy.contains("default-src 'self'") && policy.contains("connect-src 'none'"));
        WebResourceResponse script = client.shouldInterceptRequest(page(), request(PAGE + "app.js", false));
        assertEquals("text/javascript", script.getMimeType());
        assertTrue(new String(script.getData().readAllBytes(), "UTF-8").contains("window.Kadr"));
        // Only the HTML document carries the policy header; other assets come back with no headers
        // at all.
        assertNull(script.getResponseHeaders());
        WebResourceResponse outside = client.shouldInterceptRequest(page(), request("https://example.org/", true));
        // A main-frame request outside the asset origin gets an empty body, and so does an http
        // image.
        assertEquals(0, outside.getData().available());
        assertEquals(0, client.shouldInterceptRequest(page(),
                request("http://images.example.org/a.png", false)).getData().available());
        // Null lets the WebView load https images itself.
        assertNull(client.shouldInterceptRequest(page(), request("https://images.example.org/a.png", false)));
        assertFalse(client.shouldOverrideUrlLoading(page(), request(PAGE + "index.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(page(), request("https://example.org/", true)));
        // Loads are allowed only for the asset page in the main frame; the same URL in a subframe
        // is refused.
        assertTrue(client.shouldOverrideUrlLoading(page(), request(PAGE + "index.html", false)));
    }

    @Test
    public void historyReachesPageOnResumeAndOnRequest() throws Exception {
        WatchHistory.save(context, 10, "Первый", "film", 0, 0, 5000, 60000, false);
        WatchHistory.save(context, 11, "Второй", "series", 1, 2, 7000, 0, false);
        controller.setup();
        String script = shadowOf(page()).getLastEvaluatedJavascript();
        // The history list starts with id 11, the entry saved last, ahead of id 10.
        assertTrue(script, script.startsWith("window.Kadr && window.Kadr.receiveHistory([{\"id\":11,"));
        assertTrue(script.contains("\"id\":10"));
        WatchHistory.save(context, 12, "Третий", "film", 0, 0, 1000, 0, false);
        bridge().refreshHistory();
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("receiveHistory([{\"id\":12,"));
    }

    @Test
    public void mirrorTakesOnlyBareHttpsOrigin() {
        controller.setup();
        MainActivity.CatalogBridge bridge = bridge();
        assertEquals("https://gimobrimo.cfd", bridge.getMirror());
        assertFalse(bridge.isTv());
        // Refused values are null, a plain http origin, an origin with a path, a query, a fragment
        // or user info, a value with no scheme, and an overlong host. A refusal leaves the stored
        // mirror unchanged.
        for (String refused : new String[] {null, "http://mirror.example.org", "https://mirror.example.org/films",
                "https://mirror.example.org/?q=1", "https://mirror.example.org/#top", "https://user@mirror.example.org",
                "mirror.example.org", "https://" + "m".repeat(250) + ".org"}) {
            assertFalse(refused, bridge.setMirror(refused));
        }
        assertEquals("https://gimobrimo.cfd", bridge.getMirror());
        // Surrounding spaces and a trailing slash are removed, while a port is kept.
        assertTrue(bridge.setMirror(" https://mirror.example.org:8443/ "));
        assertEquals("https://mirror.example.org:8443", bridge.getMirror());
    }

    @Test
    public void pageLearnsItRunsOnTelevision() {
        shadowOf(context.getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        controller.setup();
        assertTrue(bridge().isTv());
    }

    @Test
    public void playAndResumeOpenPlayer() {
        controller.setup();
        MainActivity.CatalogBridge bridge = bridge();
        // None of these three calls may start the player: an id of 0, a null title, and a title of
        // 251 characters.
        bridge.play(0, "Нет", "film");
        bridge.play(301, null, "film");
        bridge.play(301, "x".repeat(251), "film");
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(bridge.setMirror("https://mirror.example.org"));
        bridge.play(301, "Дорога к морю", "film");
        // The second play right after the first starts nothing, so only one intent is queued until
        // the activity is paused and resumed.
        bridge.play(302, "Второй запуск", "film");
        Intent play = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Map.of("movieId", 301, "title", "Дорога к морю", "kind", "film",
                "mirror", "https://mirror.example.org"), extras(play));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.pause().resume();
        bridge.resume(401, "Тихая гавань", "series", 2, 3, 125000L);
        Intent resume = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(2, resume.getIntExtra("season", -1));
        assertEquals(3, resume.getIntExtra("episode", -1));
        assertEquals(125000L, resume.getLongExtra("resumePositionMs", -1));
        controller.pause().resume();
        // A season of 0 with a negative position is checked by requiring season and episode to add
        // up to 0, and the position to be clamped to 0.
        bridge.resume(401, "Тихая гавань", "series", 0, 3, -5L);
        resume = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(0, resume.getIntExtra("season", -1) + resume.getIntExtra("episode", -1));
        assertEquals(0L, resume.getLongExtra("resumePositionMs", -1));
    }

    @Test
    public void backGoesToPageFirstThenClosesApp() {
        controller.setup();
        // Back is offered to the page first by evaluating handleBack, wrapped in Boolean so the
        // answer is always "true" or "false".
        controller.get().onBackPressed();
        assertEquals("Boolean(window.Kadr && window.Kadr.handleBack())",
                shadowOf(page()).getLastEvaluatedJavascript());
        // The page answering "true" means it handled back itself and the activity stays open;
        // "false" makes the activity finish.
        shadowOf(page()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        shadowOf(page()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(controller.get().isFinishing());
    }

    private static Map<String, Object> extras(Intent intent) {
        Map<String, Object> values = new java.util.HashMap<>();
        for (String key : intent.getExtras().keySet()) values.put(key, intent.getExtras().get(key));
        return values;
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag differ between requests; every one is a plain GET
        // without headers, redirect or gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
