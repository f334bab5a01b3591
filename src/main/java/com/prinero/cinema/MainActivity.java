/*
 * Hosts the catalogue as a local HTML page in a WebView and connects it to native code through a
 * JavaScript bridge named Native. The page is served from app assets under a fixed origin, and
 * other main-frame navigations are refused. Non-HTTPS requests and any main-frame request outside
 * the assets receive empty responses. Bridge calls are moved onto the UI thread, where
 * refreshCatalog serves cached data and, when stale, runs CatalogRepository.fetch on a single
 * background thread before pushing results back through evaluateJavascript. The refreshing and
 * launchingPlayer flags are touched only on the UI thread and stop overlapping fetches and double
 * player launches; Back is offered to the page first.
 */
package com.prinero.cinema;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * WebViewAssetLoader's default domain; local assets are served under this origin as if over
     * HTTPS.
     */
    private static final String LOCAL_ORIGIN = "https://appassets.androidplatform.net";
    /**
     * The one URL the main frame is allowed to load; shouldOverrideUrlLoading compares against it
     * by exact string.
     */
    private static final String CATALOG_PAGE = LOCAL_ORIGIN + "/assets/vitrine/index.html";
    /**
     * Used until setMirror stores a validated value under the "mirror" key.
     */
    private static final String DEFAULT_MIRROR = "https://gimobrimo.cfd";

    /**
     * A single thread means fetches run strictly one at a time; it is shut down in onDestroy.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    private WebView catalogView;
    private SharedPreferences settings;
    /**
     * True from the moment a fetch is queued until its result is handled on the UI thread, so a
     * second refresh request in that window is ignored.
     */
    private boolean refreshing;
    /**
     * Set when a player Intent is started and cleared in onResume, so repeated play calls made
     * before the activity returns are dropped.
     */
    private boolean launchingPlayer;
    private CatalogRepository catalog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preferences file holds the catalogue cache, its timestamp and the mirror
        // setting.
        settings = getSharedPreferences("kadr", MODE_PRIVATE);
        catalog = new CatalogRepository(settings);

        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler(
                        "/assets/vitrine/",
                        new WebViewAssetLoader.PathHandler() {
                            private final WebViewAssetLoader.AssetsPathHandler assets =
                                    new WebViewAssetLoader.AssetsPathHandler(MainActivity.this);

                            @Override
                            public WebResourceResponse handle(final String path) {
                                // The path arrives relative to "/assets/vitrine/", so "index.html"
                                // maps to the asset "vitrine/index.html".
                                final WebResourceResponse response =
                                        assets.handle("vitrine/" + path);
                                // The policy is attached only to the page itself. connect-src
                                // 'none' blocks fetch and XHR, so the page can obtain data only
                                // through the Native bridge. Images may come from any HTTPS host.
                                if (response != null && path.equals("index.html")) {
                                    response.setResponseHeaders(Collections.singletonMap(
                                            "Content-Security-Policy",
                                            "default-src 'self'; img-src 'self' https: data:; "
                                                    + "style-src 'self' 'unsafe-inline'; connect-src 'none'; "
                                                    + "frame-src 'none'; object-src 'none'; base-uri 'none'; "
                                                    + "form-action 'none'"));
                                }
                                return response;
                            }
                        })
                .build();

        catalogView = new WebView(this);
        catalogView.setBackgroundColor(Color.rgb(13, 17, 25));
        final WebSettings webSettings = catalogView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        // A system font scale of 1.3 gives a text zoom of 130 percent.
        webSettings.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100));
        catalogView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(
                    final WebView view,
                    final WebResourceRequest request) {
                // Returning true cancels the navigation. Subframe navigations are always
                // cancelled, and the main frame may only go to CATALOG_PAGE, so links to other
                // pages do nothing.
                return !request.isForMainFrame() || !CATALOG_PAGE.equals(request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    final WebView view,
                    final WebResourceRequest request) {
                // The asset loader answers only for the local origin and the registered path
                // prefix; anything else falls through to the checks below.
                final WebResourceResponse staticResource = assetLoader.shouldInterceptRequest(request.getUrl());
                if (staticResource != null) {
                    return staticResource;
                }
                if (!request.isForMainFrame() && "https".equals(request.getUrl().getScheme())) {
                    // Let the Content-Security-Policy decide on HTTPS subresources.
                    return null;
                }
                // Every other request gets an empty response.
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
        });
        // The page sees this object as window.Native; it is removed in onDestroy before the
        // WebView is destroyed.
        catalogView.addJavascriptInterface(new CatalogBridge(), "Native");

        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(13, 17, 25));
        root.addView(catalogView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Only on API 30 and later; older versions keep the default system window fitting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Draw the catalogue edge-to-edge, but keep its content out of cut-outs,
            // status/navigation bars and the keyboard.
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                final Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // Consuming the insets keeps them from reaching the WebView, so the padding set
                // here is not applied a second time.
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(root);
        // On API 33 and later Back arrives through this callback, and on older versions through
        // onBackPressed; both end in goBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::goBack);
        }
        catalogView.loadUrl(CATALOG_PAGE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the player re-enables launches, and the history is sent again so the page
        // shows what WatchHistory.all holds now.
        launchingPlayer = false;
        if (catalogView != null) {
            catalogView.onResume();
            deliverHistory();
        }
    }

    @Override
    protected void onPause() {
        if (catalogView != null) {
            catalogView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running fetch. A result posted after this finds catalogView
        // null, and the deliver methods return early.
        background.shutdownNow();
        if (catalogView != null) {
            catalogView.removeJavascriptInterface("Native");
            catalogView.destroy();
            catalogView = null;
        }
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        if (catalogView == null) {
            return;
        }
        // The page handles Back first; the activity finishes only if the page did not.
        catalogView.evaluateJavascript(
                "Boolean(window.Kadr && window.Kadr.handleBack())",
                handled -> {
                    if (!"true".equals(handled) && !isFinishing()) {
                        finish();
                    }
                });
    }

    /**
     * mode is one of "live", "cached" or "offline". JSONArray's string form is also a valid
     * JavaScript array literal, so movies can be spliced in directly.
     */
    private void deliverCatalog(final JSONArray movies, final String mode) {
        if (catalogView == null || isFinishing()) {
            return;
        }
        // JSONObject.quote supplies the complete JavaScript string literal, including quotes.
        final String script = "window.Kadr && window.Kadr.receiveCatalog("
                + movies + "," + JSONObject.quote(mode) + ")";
        catalogView.evaluateJavascript(script, null);
    }

    private void deliverHistory() {
        if (catalogView == null || isFinishing()) {
            return;
        }
        // The string from WatchHistory.all is inserted verbatim as the call's argument.
        final String script = "window.Kadr && window.Kadr.receiveHistory(" + WatchHistory.all(this) + ")";
        catalogView.evaluateJavascript(script, null);
    }

    /**
     * Suppose there are 40 cached items. If they are 5 minutes old they are sent as "live" with no
     * network call. If they are 30 minutes old they are sent as "cached" and a fetch starts;
     * should it return nothing, the same items are sent again as "cached". With no cache and a
     * failed fetch, the page gets an empty array marked "offline".
     */
    private void refreshCatalog() {
        if (refreshing || catalogView == null || isFinishing()) {
            return;
        }
        final JSONArray cached = catalog.cached();
        if (cached.length() > 0) {
            final boolean fresh = catalog.cacheIsFresh();
            deliverCatalog(cached, fresh ? "live" : "cached");
            if (fresh) {
                return;
            }
        }
        // The flag is set before queuing and cleared only inside the UI-thread callback, so a
        // fetch and its result never overlap another refresh.
        refreshing = true;
        background.execute(() -> {
            final JSONArray movies = catalog.fetch();
            runOnUiThread(() -> {
                refreshing = false;
                if (movies.length() > 0) {
                    deliverCatalog(movies, "live");
                } else {
                    // The cached array was captured before the fetch started, so this resends what
                    // the page already had.
                    deliverCatalog(cached, cached.length() > 0 ? "cached" : "offline");
                }
            });
        });
    }

    private static String normalizedMirror(final String rawValue) {
        if (rawValue == null || rawValue.length() > 250) {
            return null;
        }
        try {
            final URI uri = URI.create(rawValue.trim());
            final String path = uri.getRawPath();
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || (path != null && !path.isEmpty() && !path.equals("/"))) {
                return null;
            }
            // An explicit port, even 443, is kept; without one none is added.
            return "https://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        } catch (final IllegalArgumentException error) {
            return null;
        }
    }

    /** Methods the catalogue page calls through window.Native. */
    public final class CatalogBridge {
        @JavascriptInterface
        public void refreshCatalog() {
            // JavascriptInterface methods run on a WebView background thread, so work touching the
            // WebView or the flags is posted to the UI thread.
            runOnUiThread(MainActivity.this::refreshCatalog);
        }

        @JavascriptInterface
        public void refreshHistory() {
            runOnUiThread(MainActivity.this::deliverHistory);
        }

        @JavascriptInterface
        public boolean isTv() {
            final UiModeManager modeManager = getSystemService(UiModeManager.class);
            return modeManager != null
                    && modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        }

        @JavascriptInterface
        public String getMirror() {
            // Returns the stored value or the default; only setMirror writes the key, and it
            // stores normalized values only.
            return settings.getString("mirror", DEFAULT_MIRROR);
        }

        @JavascriptInterface
        public boolean setMirror(final String mirrorUrl) {
            // The page gets false for rejected input, and nothing is stored in that case.
            final String normalized = normalizedMirror(mirrorUrl);
            if (normalized == null) {
                return false;
            }
            settings.edit().putString("mirror", normalized).apply();
            return true;
        }

        @JavascriptInterface
        public void play(final int movieId, final String title, final String kind) {
            launch(movieId, title, kind, 0, 0, 0L, false);
        }

        @JavascriptInterface
        public void resume(
                final int movieId,
                final String title,
                final String kind,
                final int season,
                final int episode,
                final long positionMs) {
            launch(movieId, title, kind, season, episode, positionMs, true);
        }

        private void launch(
                final int movieId,
                final String title,
                final String kind,
                final int season,
                final int episode,
                final long resumePositionMs,
                final boolean resuming) {
            // Reject invalid ids and missing or oversized titles from the page.
            if (movieId <= 0 || title == null || title.length() > 250) {
                return;
            }
            runOnUiThread(() -> {
                // launchingPlayer drops a second tap that arrives before the first launch has left
                // the activity.
                if (launchingPlayer || isFinishing()) {
                    return;
                }
                launchingPlayer = true;
                final Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
                intent.putExtra("movieId", movieId);
                intent.putExtra("title", title);
                intent.putExtra("kind", kind);
                // The player receives the mirror as stored at launch time; a later change does not
                // affect a running player.
                intent.putExtra("mirror", getMirror());
                if (resuming) {
                    // Season and episode are passed only as a pair: season 2 with episode 0 sends
                    // 0 for both. A negative resume position becomes 0, and a plain play call adds
                    // none of these extras.
                    intent.putExtra("season", season > 0 && episode > 0 ? season : 0);
                    intent.putExtra("episode", season > 0 && episode > 0 ? episode : 0);
                    intent.putExtra("resumePositionMs", Math.max(0L, resumePositionMs));
                }
                startActivity(intent);
            });
        }
    }
}
