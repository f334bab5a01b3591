/*
 * Plays one film or series episode, chosen by the movieId intent extra, by trying candidate
 * sources one at a time until one actually plays. PlaybackSources.fetch runs on a background
 * executor, and its result is filtered and ranked by updateCandidates. Each try is an Attempt.
 * Direct sources play in NativePlayback. Other sources load in a GeckoView session, which opens
 * only after a content-blocking extension is enabled in a static GeckoRuntime shared by all
 * instances. Every delegate and listener checks isCurrent, so callbacks from a replaced or failed
 * attempt are ignored. A failed source is marked dead for six hours, and the next untried source
 * starts after a short delay. Confirmed playback positions are saved to WatchHistory.
 */
package com.prinero.cinema;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongConsumer;

import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebExtensionController;
import org.mozilla.geckoview.WebRequestError;

/**
 * Every field below is read and written on the main thread: network results return through
 * runOnUiThread, and timers run on the main-looper handler.
 */
public final class PlayerActivity extends Activity {
    private static final String TAG = "KadrPlayback";
    /**
     * Limit for a web attempt to report a finished page load (or confirmed playback) after
     * launchWeb; the grace timer set on page stop replaces it.
     */
    private static final long WEB_LOAD_TIMEOUT_MS = 12000;
    /**
     * Shared deadline for getting the blocker extension enabled; when it passes, the preparation
     * resolves false and any running download is cancelled.
     */
    private static final long EXTENSION_TIMEOUT_MS = 25000;
    private static final long NATIVE_START_TIMEOUT_MS = 25000;
    /**
     * Delay after a successful page stop before checking whether the web player painted anything
     * or exposed provider controls.
     */
    private static final long PLAYBACK_GRACE_MS = 16000;
    private static final long FALLBACK_DELAY_MS = 1000;
    /**
     * Web media shorter than 60 s (60000 ms) is never treated as the film: such samples only reset
     * the advance tracking.
     */
    private static final long MIN_WEB_DURATION_MS = 60000;
    /**
     * Minimum gap between unforced saves in record; forced saves ignore it.
     */
    private static final long SAVE_INTERVAL_MS = 5000;
    private static final long EPISODE_SELECTION_TIMEOUT_MS = 10000;
    /**
     * Window after a provider episode switch during which position samples are discarded, so the
     * previous episode's position is not stored under the new one.
     */
    private static final long EPISODE_TRANSITION_MS = 1000;
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, that is six hours; markDead stores now plus this as the
     * expiry time.
     */
    private static final long SOURCE_DEAD_MS = 6 * 60 * 60 * 1000L;
    /**
     * When the current source lives on this host, top-level navigation to any of its subdomains is
     * also allowed (see balancerPlayer).
     */
    private static final String BALANCER_HOST = "player-router.example";

    /**
     * The install prompt is accepted only for an extension whose id equals UBLOCK_ID and whose
     * download URL or location equals UBLOCK_XPI.
     */
    private static final String UBLOCK_ID = "uBlock0@raymondhill.net";
    private static final String UBLOCK_XPI = "https://addons.mozilla.org/firefox/downloads/file/5282683/ublock_origin-1.76.6.xpi";
    private static final int INK = 0xFF0D1119;
    private static final int PANEL = 0xFF1B2331;
    private static final int ACCENT = 0xFFC5C6FF;
    private static final int WHITE = 0xFFF7F3ED;
    private static final int MUTED = 0xFFB1BAC8;

    /**
     * Static so that every PlayerActivity instance reuses one Gecko runtime; it is created lazily
     * in prepareBlocker.
     */
    private static GeckoRuntime runtime;
    /**
     * The extension preparation in flight, shared so concurrent callers get the same result;
     * finishExtensionPreparation resets it to null.
     */
    private static GeckoResult<Boolean> extensionPreparation;
    /**
     * Kept only so the timeout in prepareExtension can cancel an install that is still running.
     */
    private static GeckoResult<WebExtension> extensionDownload;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so PlaybackSources.fetch calls never overlap; onDestroy shuts it down.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Every source from the last fetch. sources is rebuilt from it whenever the season or episode
     * changes.
     */
    private final List<PlaybackSources.Source> catalog = new ArrayList<>();
    /**
     * Ranked candidates for the current season and episode, with the film-page fallback appended
     * last when it exists.
     */
    private final List<PlaybackSources.Source> sources = new ArrayList<>();
    private final List<PlaybackSources.Episode> episodes = new ArrayList<>();
    /**
     * Sources already tried since the last manual choice, reload or episode change;
     * scheduleFallback starts the first ranked source that is not in this set.
     */
    private final Set<PlaybackSources.Source> tried = new HashSet<>();
    /**
     * Film page on the mirror given by the intent; null when the mirror extra does not yield an
     * https URI.
     */
    private PlaybackSources.Source fallback;
    /**
     * The running attempt, or null while none is active; isCurrent compares callbacks against this
     * reference.
     */
    private Attempt attempt;
    private GeckoSession session;
    private GeckoView browser;
    private LinearLayout root;
    private LinearLayout controls;
    private LinearLayout footer;
    private FrameLayout screen;
    private ProgressBar progress;
    private NativePlayback nativePlayer;
    private Button backButton;
    private Button sourceButton;
    private Button episodeButton;
    private Button reloadButton;
    private Button fullscreenButton;
    private TextView status;
    private TextView extensionStatus;
    private MediaSession media;
    /**
     * Feature bit mask last reported for media; observeWebPosition seeks through the media session
     * only when SEEK_TO is set.
     */
    private long mediaFeatures;
    private boolean playing;
    private boolean visible;
    /**
     * Three states: null while not known or still being prepared, TRUE once the extension is
     * confirmed, FALSE after preparation failed (startAttempt then prepares again).
     */
    private Boolean blockerEnabled;
    /**
     * True while this instance waits for prepareExtension, so repeated web attempts attach only
     * one callback.
     */
    private boolean extensionRequested;
    private boolean playerRequestRunning;
    /**
     * immersive tracks the hidden controls and system bars; pageFullscreen tracks whether the web
     * page itself asked for fullscreen. leavePlayer undoes them in that order.
     */
    private boolean immersive;
    private boolean pageFullscreen;
    private boolean destroyed;
    private boolean television;

    /**
     * Fields from here down describe the title and which episode is selected. The explicit* values
     * come from the intent and apply only while explicitResume stays true.
     */
    private int movieId;
    private String title;
    private String kind;
    private int explicitSeason;
    private int explicitEpisode;
    private long explicitPosition;
    private boolean explicitResume;
    private int season;
    private int episode;
    /**
     * Provider label restored from saved state. updateCandidates consumes it once in place of the
     * stored preference.
     */
    private String restoreSource;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Without a positive id nothing can be fetched, so the activity closes before any view is
        // built.
        movieId = getIntent().getIntExtra("movieId", 0);
        if (movieId <= 0) {
            finish();
            return;
        }
        UiModeManager uiMode = getSystemService(UiModeManager.class);
        television = uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        title = getIntent().getStringExtra("title");
        if (title == null || title.trim().isEmpty()) title = "Плеер";
        kind = getIntent().getStringExtra("kind");
        explicitSeason = getIntent().getIntExtra("season", 0);
        explicitEpisode = getIntent().getIntExtra("episode", 0);
        // Resume is decided by whether the extra exists, not by its value, so an explicit start
        // position of 0 still counts.
        explicitResume = getIntent().hasExtra("resumePositionMs");
        explicitPosition = getIntent().getLongExtra("resumePositionMs", 0);
        JSONObject latest = WatchHistory.latest(this, movieId);
        // Episode precedence: saved instance state, then the episode named in the intent, then the
        // latest history entry for series. Otherwise season stays 0 and receiveSources picks the
        // first episode it fetches.
        if (saved != null) {
            season = saved.getInt("season");
            episode = saved.getInt("episode");
            restoreSource = saved.getString("sourceName");
            explicitResume = saved.getBoolean("explicitResume", explicitResume);
        } else if (explicitResume) {
            season = explicitSeason;
            episode = explicitEpisode;
        } else if (latest != null && series()) {
            season = latest.optInt("season");
            episode = latest.optInt("episode");
        }

        // The fallback page is built as the mirror root resolved against "/film/<movieId>". A
        // relative path starting with a slash replaces any path the mirror had.
        URI mirror = httpsUri(getIntent().getStringExtra("mirror"));
        if (mirror != null) {
            fallback = new PlaybackSources.Source(
                    "Страница фильма",
                    mirror.resolve("/film/" + movieId),
                    false, 0, 0
            );
        }
        buildView(title);
        // On API 33 and newer, back gestures go through this callback; older releases reach the
        // same leavePlayer through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::leavePlayer
            );
        }
        requestSources();
    }

    private void buildView(String movieTitle) {
        // Keeps the display awake for the whole time the player is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(INK);
        // Pads the root by the system bars and display cutout. On a television it adds a 24 dp
        // side gap unless immersive, and updateFullscreen calls requestApplyInsets so this
        // listener runs again after each toggle.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int televisionGap = television && !immersive ? dp(24) : 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left + televisionGap, bars.top,
                        bars.right + televisionGap, bars.bottom);
            } else {
                view.setPadding(
                        insets.getSystemWindowInsetLeft() + televisionGap,
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight() + televisionGap,
                        insets.getSystemWindowInsetBottom());
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });

        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(dp(16), dp(8), dp(16), dp(10));
        root.addView(controls, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        controls.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        backButton = button("Назад");
        backButton.setOnClickListener(view -> leavePlayer());
        header.addView(backButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView heading = label(movieTitle, television ? 25 : 20, WHITE);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setSingleLine();
        heading.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        headingParams.setMarginStart(dp(14));
        header.addView(heading, headingParams);

        LinearLayout selectors = new LinearLayout(this);
        selectors.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams selectorsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        selectorsParams.topMargin = dp(8);
        controls.addView(selectors, selectorsParams);
        sourceButton = button("Источники");
        sourceButton.setSingleLine();
        sourceButton.setEllipsize(TextUtils.TruncateAt.END);
        // The source, reload and fullscreen buttons stay disabled until startAttempt or a failure
        // path enables them.
        sourceButton.setEnabled(false);
        sourceButton.setOnClickListener(view -> chooseSource());
        selectors.addView(sourceButton, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        reloadButton = button("Обновить");
        reloadButton.setEnabled(false);
        reloadButton.setOnClickListener(view -> reloadSource());
        LinearLayout.LayoutParams reloadParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        reloadParams.setMarginStart(dp(8));
        selectors.addView(reloadButton, reloadParams);
        fullscreenButton = button("⛶");
        fullscreenButton.setContentDescription("На весь экран");
        fullscreenButton.setEnabled(false);
        fullscreenButton.setOnClickListener(view -> updateFullscreen(true));
        LinearLayout.LayoutParams fullscreenParams = new LinearLayout.LayoutParams(
                dp(48), LinearLayout.LayoutParams.WRAP_CONTENT);
        fullscreenParams.setMarginStart(dp(8));
        selectors.addView(fullscreenButton, fullscreenParams);

        episodeButton = button("Серии");
        // Starts visible only for series or anime; updateEpisodeButton also shows it for any title
        // whose fetch returned episodes.
        episodeButton.setVisibility(series() ? View.VISIBLE : View.GONE);
        episodeButton.setEnabled(false);
        episodeButton.setOnClickListener(view -> chooseSeason());
        LinearLayout.LayoutParams seriesParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        seriesParams.topMargin = dp(6);
        controls.addView(episodeButton, seriesParams);

        // The screen takes all height left between controls and footer. Player views are inserted
        // at index 0, so the progress spinner stays drawn above them.
        screen = new FrameLayout(this);
        screen.setBackgroundColor(Color.BLACK);
        root.addView(screen, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        progress = new ProgressBar(this);
        progress.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        screen.addView(progress,
                new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER));

        footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(16), dp(9), dp(16), dp(10));
        root.addView(footer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        status = label("Поиск доступных плееров…", television ? 16 : 13, WHITE);
        // A polite live region, so accessibility services announce each status change without
        // interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        footer.addView(status);
        extensionStatus = label("", television ? 15 : 12, MUTED);
        extensionStatus.setVisibility(View.GONE);
        footer.addView(extensionStatus);
        setContentView(root);
        if (television) backButton.requestFocus();
    }

    private void openSession(Attempt current) {
        // A new session is built for every web attempt. Media is suspended when the session is
        // inactive, which onStop and onStart toggle through setActive.
        session = new GeckoSession(new GeckoSessionSettings.Builder()
                .suspendMediaWhenInactive(true)
                .build());
        session.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override
            public void onFirstContentfulPaint(GeckoSession source) {
                // Recorded for the grace timer armed in onPageStop, which fails the attempt when
                // nothing has painted and no provider controls exist.
                if (source == session && isCurrent(current)) current.pagePainted = true;
            }

            @Override
            public void onFullScreen(GeckoSession source, boolean enabled) {
                // Mirrors the page's own fullscreen request into the activity layout, hiding the
                // controls and system bars.
                if (source != session || !isCurrent(current)) return;
                pageFullscreen = enabled;
                updateFullscreen(enabled);
            }

            @Override
            public void onCrash(GeckoSession source) {
                // Crash and kill only compare the session here; fail itself ignores attempts that
                // are no longer current.
                if (source == session) fail(current, "Веб-плеер остановился");
            }

            @Override
            public void onKill(GeckoSession source) {
                if (source == session) fail(current, "Веб-плеер остановился");
            }
        });
        session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override
            public GeckoResult<AllowOrDeny> onLoadRequest(
                    GeckoSession source,
                    LoadRequest request
            ) {
                URI target = httpsUri(request.uri);
                boolean allowed = source == session && isCurrent(current)
                        && target != null
                        && request.target == TARGET_WINDOW_CURRENT
                        && (sameSite(current.source.uri, target)
                        || balancerPlayer(current, target));
                return allowed ? GeckoResult.allow() : GeckoResult.deny();
            }

            @Override
            public GeckoResult<AllowOrDeny> onSubframeLoadRequest(
                    GeckoSession source,
                    LoadRequest request
            ) {
                // Frames are looser: any https URI plus the two about: pages used for blank and
                // inline frames, but never a load that would open a new window.
                boolean allowed = source == session && isCurrent(current)
                        && request.target != TARGET_WINDOW_NEW
                        && (httpsUri(request.uri) != null
                        || "about:blank".equals(request.uri)
                        || "about:srcdoc".equals(request.uri));
                return allowed ? GeckoResult.allow() : GeckoResult.deny();
            }

            @Override
            public GeckoResult<String> onLoadError(
                    GeckoSession source,
                    String url,
                    WebRequestError error
            ) {
                // Only an error for the page onPageStart marked as loading fails the attempt;
                // errors from other URLs are ignored.
                if (source == session && isCurrent(current) && current.pageLoading
                        && Objects.equals(httpsUri(url), current.loadingPage)) {
                    fail(current, "Страница источника недоступна");
                }
                return GeckoResult.fromValue(null);
            }
        });
        // Every content permission request from the page is denied.
        session.setPermissionDelegate(new GeckoSession.PermissionDelegate() {
            @Override
            public GeckoResult<Integer> onContentPermissionRequest(
                    GeckoSession source,
                    ContentPermission permission
            ) {
                return GeckoResult.fromValue(PERMISSION_DENY);
            }
        });
        session.setMediaSessionDelegate(new MediaSession.Delegate() {
            @Override
            public void onActivated(GeckoSession source, MediaSession mediaSession) {
                // A newly active media session starts with no known features and a fresh sample
                // baseline, so its first position cannot count as playback advancing.
                if (source != session || !isCurrent(current)) return;
                media = mediaSession;
                mediaFeatures = 0;
                current.resetSample();
                Log.d(TAG, current.source.label
                        + " web media session active");
            }

            @Override
            public void onDeactivated(GeckoSession source, MediaSession mediaSession) {
                if (source != session || mediaSession != media || !isCurrent(current)) return;
                // Progress is saved before the session reference is dropped, because record needs
                // the attempt's current position.
                record(current, true);
                media = null;
                mediaFeatures = 0;
                playing = false;
            }

            @Override
            public void onPlay(GeckoSession source, MediaSession mediaSession) {
                if (source != session || mediaSession != media || !isCurrent(current)) return;
                playing = true;
                current.resetSample();
            }

            @Override
            public void onPause(GeckoSession source, MediaSession mediaSession) {
                if (source != session || mediaSession != media || !isCurrent(current)) return;
                playing = false;
                record(current, true);
            }

            @Override
            public void onStop(GeckoSession source, MediaSession mediaSession) {
                // Stop is handled exactly like pause: playback flag cleared and progress
                // force-saved.
                onPause(source, mediaSession);
            }

            @Override
            public void onFeatures(GeckoSession source, MediaSession mediaSession, long features) {
                if (source == session && mediaSession == media && isCurrent(current)) {
                    mediaFeatures = features;
                }
            }

            @Override
            public void onPositionState(
                    GeckoSession source,
                    MediaSession mediaSession,
                    MediaSession.PositionState state
            ) {
                if (source == session && mediaSession == media && isCurrent(current)) {
                    observeWebPosition(current, state);
                }
            }
        });
        session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override
            public void onPageStart(GeckoSession source, String url) {
                // Only loads of pages the navigation rules allow are tracked, so loadingPage
                // always names an accepted page.
                URI target = httpsUri(url);
                if (source != session || !isCurrent(current) || target == null
                        || !(sameSite(current.source.uri, target)
                        || balancerPlayer(current, target))) return;
                current.pageLoading = true;
                current.loadingPage = target;
            }

            @Override
            public void onPageStop(GeckoSession source, boolean success) {
                // Reacts only to a stop that follows a tracked onPageStart; stray stops leave the
                // attempt unchanged.
                if (source != session || !isCurrent(current) || !current.pageLoading)
                    return;
                current.pageLoading = false;
                if (!success) {
                    // A failed load counts only before playback is confirmed and before provider
                    // controls appear; after either, the player is already usable.
                    if (!current.confirmed && !current.controlsReady)
                        fail(current, "Страница источника недоступна");
                    return;
                }
                current.pageLoaded = true;
                progress.setVisibility(View.GONE);
                // Once playback is confirmed, no prompt or grace timer is needed.
                if (current.confirmed) return;
                // While a provider episode request is running, its own status message must stay on
                // screen.
                if (current.requestedSeason == 0) {
                    setPageStatus(webPrompt(current));
                }
                // Replaces the page-load timeout armed in launchWeb, because armTimeout cancels
                // the previous timer first.
                armTimeout(current, PLAYBACK_GRACE_MS, () -> {
                    if (!current.pagePainted && !current.controlsReady) {
                        fail(current, "Не удалось отобразить веб-плеер");
                    } else {
                        Log.d(TAG, current.source.label
                                + " still waiting for web playback");
                        if (current.requestedSeason == 0) {
                            setPageStatus(webPrompt(current)
                                    + " Если плеер не отвечает, смените источник.");
                        }
                    }
                });
            }
        });

        browser = new GeckoView(this);
        // Autofill is turned off for the embedded player pages.
        browser.setAutofillEnabled(false);
        screen.addView(browser, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The static runtime exists here because launchWeb runs only after prepareBlocker created
        // it and the extension reported ready.
        session.open(runtime);
        browser.setSession(session);
        browser.coverUntilFirstPaint(Color.BLACK);
        session.setActive(visible);
        // For pages ProviderControls supports, loading is deferred until the controls attach or
        // 1.5 s pass. The webLoadStarted flag makes whichever fires second do nothing.
        if (ProviderControls.supports(current.source.uri)) {
            // knownFilm is true only for kind "film" whose title is not the generated "Кинопоиск
            // <movieId>" form.
            boolean knownFilm = "film".equals(kind)
                    && !("Кинопоиск " + movieId).equals(title);
            current.providerControls = new ProviderControls(runtime, session,
                    knownFilm,
                    state -> receiveProviderState(current, state));
            // A series source without its own season gets the already chosen episode requested
            // before the page loads, so selection starts once the provider reports its state.
            if (series() && current.source.season == 0 && season > 0
                    && episode > 0) {
                requestProviderEpisode(current, season, episode, false);
            }
            Runnable loadSource = () -> {
                if (isCurrent(current) && session != null
                        && !current.webLoadStarted) {
                    current.webLoadStarted = true;
                    session.loadUri(current.source.uri.toASCIIString());
                }
            };
            current.providerControls.attach(loadSource);
            handler.postDelayed(loadSource, 1500);
        } else {
            session.loadUri(current.source.uri.toASCIIString());
        }
    }

    private void prepareBlocker(Attempt current) {
        // The status line is shown even when a preparation is already running; in that case the
        // callback below picks up whatever attempt is current then.
        extensionStatus.setText("Подключаем uBlock Origin…");
        extensionStatus.setVisibility(View.VISIBLE);
        // Only one callback per instance waits on the shared preparation; later web attempts rely
        // on it, which is why it reads attempt and not current.
        if (extensionRequested) return;
        if (runtime == null) {
            runtime = GeckoRuntime.create(getApplicationContext(),
                    new GeckoRuntimeSettings.Builder()
                            .remoteDebuggingEnabled(false)
                            .consoleOutput(false)
                            .build());
        }
        extensionRequested = true;
        blockerEnabled = null;
        // The callback is dropped after destroy. It launches only a web attempt that is still
        // running, and on failure leaves the reload button as the way to retry.
        prepareExtension().accept(enabled -> {
            if (destroyed || isFinishing()) return;
            extensionRequested = false;
            blockerEnabled = Boolean.TRUE.equals(enabled);
            Attempt pending = attempt;
            // A direct or failed attempt started in the meantime needs no blocker, so the result
            // is only stored.
            if (pending == null || pending.source.direct || pending.failed) return;
            extensionStatus.setText(blockerEnabled
                    ? "uBlock Origin включён"
                    : "uBlock Origin не подключился");
            if (blockerEnabled) {
                launchWeb(pending);
            } else {
                progress.setVisibility(View.GONE);
                reloadButton.setEnabled(true);
                setPageStatus("Для веб-плеера нужен uBlock Origin. "
                        + "Нажмите «Обновить», чтобы повторить.");
                Log.d(TAG, current.source.label + " waiting for uBlock Origin");
            }
        });
    }

    private static GeckoResult<Boolean> prepareExtension() {
        // Concurrent callers share one result until finishExtensionPreparation clears the static
        // field.
        if (extensionPreparation != null) return extensionPreparation;
        GeckoResult<Boolean> result = new GeckoResult<>();
        extensionPreparation = result;
        WebExtensionController controller =
                runtime.getWebExtensionController();
        // Deadline for the whole preparation. It resolves false and cancels a running install only
        // if this preparation is still the active one.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (extensionPreparation == result) {
                if (extensionDownload != null) {
                    extensionDownload.cancel().accept(v -> {}, t -> {});
                }
                finishExtensionPreparation(result, false);
            }
        }, EXTENSION_TIMEOUT_MS);
        // onReady covers extensions that become ready after install or enable, for example when
        // checkExtension found no base URL yet.
        controller.setAddonManagerDelegate(
                new WebExtensionController.AddonManagerDelegate() {
                    @Override
                    public void onReady(WebExtension extension) {
                        if (UBLOCK_ID.equals(extension.id)
                                && extension.metaData.enabled) {
                            finishExtensionPreparation(result, true);
                        }
                    }
                }
        );
        // An installed copy is reused: enabled as is, or re-enabled by the app. Only when no
        // installed extension has the id is a fresh install started.
        controller.list().accept(extensions -> {
            if (extensionPreparation != result) return;
            for (WebExtension extension : extensions) {
                if (!UBLOCK_ID.equals(extension.id)) continue;
                if (extension.metaData.enabled) {
                    checkExtension(result, extension);
                } else {
                    controller.enable(extension,
                            WebExtensionController.EnableSource.APP)
                            .accept(enabled -> checkExtension(result, enabled),
                                    error -> finishExtensionPreparation(result,
                                            false));
                }
                // Only the first extension with the matching id is considered; the install path
                // below runs only when none is found.
                return;
            }
            controller.setPromptDelegate(new WebExtensionController.PromptDelegate() {
                @Override
                public GeckoResult<WebExtension.PermissionPromptResponse> onInstallPromptRequest(
                        WebExtension extension,
                        String[] permissions,
                        String[] origins,
                        String[] dataPermissions
                ) {
                    String downloadUrl = extension.metaData.downloadUrl;
                    // The prompt is accepted only when both the id and the package source match
                    // the constants; all other install prompts are refused.
                    boolean trusted = UBLOCK_ID.equals(extension.id)
                            && (UBLOCK_XPI.equals(downloadUrl)
                            || UBLOCK_XPI.equals(extension.location));
                    return GeckoResult.fromValue(new WebExtension.PermissionPromptResponse(
                            trusted, false, false));
                }
            });
            extensionDownload = controller.install(UBLOCK_XPI);
            // Install success still goes through checkExtension, because the installed extension
            // may be disabled or not ready yet.
            extensionDownload.accept(
                    extension -> checkExtension(result, extension),
                    error -> finishExtensionPreparation(result, false)
            );
        }, error -> finishExtensionPreparation(result, false));
        return result;
    }

    private static void checkExtension(
            GeckoResult<Boolean> result,
            WebExtension extension
    ) {
        // Enabled with a moz-extension base URL resolves true; enabled without one stays pending;
        // a missing, foreign or disabled extension resolves false.
        if (extension != null
                && UBLOCK_ID.equals(extension.id)
                && extension.metaData.enabled) {
            // Without a background page yet, wait for onReady or the timeout.
            if (extension.metaData.baseUrl != null
                    && extension.metaData.baseUrl.startsWith("moz-extension://")) {
                finishExtensionPreparation(result, true);
            }
        } else {
            finishExtensionPreparation(result, false);
        }
    }

    private static void finishExtensionPreparation(
            GeckoResult<Boolean> result,
            boolean enabled
    ) {
        // The identity check makes completion happen at most once. The timeout, onReady, list,
        // enable and install callbacks can all race, and only the first one to arrive counts.
        if (extensionPreparation != result) return;
        // Clearing the statics lets a later prepareExtension call, such as after a failed attempt,
        // start from scratch.
        extensionPreparation = null;
        extensionDownload = null;
        runtime.getWebExtensionController().setAddonManagerDelegate(null);
        runtime.getWebExtensionController().setPromptDelegate(null);
        result.complete(enabled);
    }

    private void requestSources() {
        // Only one fetch runs at a time; a reload pressed during a fetch is ignored.
        if (playerRequestRunning || destroyed) return;
        playerRequestRunning = true;
        reloadButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        setPageStatus("Поиск доступных плееров…");
        network.execute(() -> {
            PlaybackSources.Result found = PlaybackSources.fetch(movieId);
            // The fetch runs off the main thread, and receiveSources runs back on it, where it
            // checks whether the activity is still alive.
            runOnUiThread(() -> receiveSources(found));
        });
    }

    private void receiveSources(PlaybackSources.Result found) {
        if (destroyed || isFinishing()) return;
        // The flag is cleared only while the activity is alive; after destroy the result is
        // dropped entirely.
        playerRequestRunning = false;
        catalog.clear();
        catalog.addAll(found.sources);
        episodes.clear();
        episodes.addAll(found.episodes);
        // When nothing chose an episode yet, the first fetched episode becomes current before
        // ranking, so matching sources sort first.
        if (season == 0 && !episodes.isEmpty()) {
            PlaybackSources.Episode first = episodes.get(0);
            season = first.season;
            episode = first.episode;
        }
        selectSources();
        // sources also holds the fallback page, so this branch is reached only when there is no
        // mirror and no usable fetched source.
        if (sources.isEmpty()) {
            progress.setVisibility(View.GONE);
            reloadButton.setEnabled(true);
            setPageStatus(found.message == null
                    ? "Для этого видео пока нет источников."
                    : found.message);
            return;
        }
        if (found.message != null) {
            Log.d(TAG, "Player list unavailable, opening the film page");
        }
        // The top-ranked candidate starts; later failures walk down the list through
        // scheduleFallback.
        startAttempt(sources.get(0));
    }

    private void selectSources() {
        tried.clear();
        updateCandidates();
    }

    /**
     * Keeps sources that are not marked dead and either match the current episode or are
     * episode-agnostic web players (season 0, not direct).
     */
    private void updateCandidates() {
        sources.clear();
        for (PlaybackSources.Source candidate : catalog) {
            if (dead(candidate)) continue;
            if (matchesEpisode(candidate)) {
                sources.add(candidate);
            } else if (candidate.season == 0 && !candidate.direct) {
                sources.add(candidate);
            }
        }
        String preferred = getSharedPreferences("kadr_player_sources",
                MODE_PRIVATE).getString(Integer.toString(movieId), "Veoveo");
        String preferredName = restoreSource == null ? preferred : restoreSource;
        restoreSource = null;
        // Stable sort on three boolean keys where false sorts first: matching episode, then
        // direct, then label equal to the preferred name. For example, a matching direct source
        // ranks above a matching web source even when the web one is preferred.
        sources.sort(Comparator
                .comparing((PlaybackSources.Source item) -> !matchesEpisode(item))
                .thenComparing(item -> !item.direct)
                .thenComparing(item -> !item.label.equalsIgnoreCase(preferredName)));
        // The film page goes last and is never filtered as dead, so it is the final candidate.
        if (fallback != null) sources.add(fallback);
        updateEpisodeButton();
    }

    private boolean matchesEpisode(PlaybackSources.Source candidate) {
        // For a film both values are usually 0, so season-0 sources match.
        return candidate.season == season && candidate.episode == episode;
    }

    private boolean series() {
        return "series".equals(kind) || "anime".equals(kind);
    }

    private void updateEpisodeButton() {
        episodeButton.setVisibility(series() || !episodes.isEmpty()
                ? View.VISIBLE
                : View.GONE);
        // Enabled when there are fetched episodes or any candidate; with no episode list,
        // chooseSeason explains how to pick inside the web player.
        episodeButton.setEnabled(!episodes.isEmpty() || !sources.isEmpty());
        // Example: season 2, episode 5 gives "Сезон 2 · Серия 5 ▾"; season 0 gives "Серии ▾".
        String label = season > 0 ? "Сезон " + season : "Серии";
        if (season > 0 && episode > 0) label += " · Серия " + episode;
        episodeButton.setText(label + " ▾");
    }

    private void chooseSeason() {
        Attempt current = attempt;
        // Seasons reported by the in-page provider controls take priority over the fetched episode
        // list.
        if (current != null && current.providerState != null
                && !current.providerState.seasons.isEmpty()) {
            chooseProviderSeason(current);
            return;
        }
        // Seasons are kept in order of first appearance in the fetched episodes, without sorting.
        List<Integer> allSeasons = new ArrayList<>();
        for (PlaybackSources.Episode item : episodes) {
            if (!allSeasons.contains(item.season)) allSeasons.add(item.season);
        }
        if (allSeasons.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Выбор серии")
                    .setMessage("Откройте список сезонов и серий внутри веб-плеера.")
                    .setPositiveButton("К плееру", (dialog, which) -> {
                        if (browser != null) browser.requestFocus();
                    })
                    .setNegativeButton("Назад", null)
                    .show();
            return;
        }
        String[] labels = allSeasons.stream()
                .map(value -> "Сезон " + value)
                .toArray(String[]::new);
        new AlertDialog.Builder(this)
                .setTitle("Выберите сезон")
                .setSingleChoiceItems(labels, allSeasons.indexOf(season), (dialog, item) -> {
                    dialog.dismiss();
                    chooseEpisode(allSeasons.get(item));
                })
                .setNegativeButton("Назад", null)
                .show();
    }

    private void chooseProviderSeason(Attempt current) {
        List<Integer> all = current.providerState.seasons;
        String[] labels = all.stream()
                .map(value -> "Сезон " + value)
                .toArray(String[]::new);
        new AlertDialog.Builder(this)
                .setTitle("Выберите сезон")
                .setSingleChoiceItems(labels,
                        all.indexOf(current.providerState.season),
                        (dialog, item) -> {
                            dialog.dismiss();
                            if (!isCurrent(current)) return;
                            int selected = all.get(item);
                            // Choosing the already loaded season opens its episodes at once.
                            // Otherwise the season is requested with the dialog flag set, so the
                            // list opens once the provider reports its episodes.
                            if (selected == current.providerState.season
                                    && !current.providerState.episodes.isEmpty()) {
                                chooseProviderEpisode(current);
                            } else {
                                requestProviderEpisode(current, selected, 0, true);
                                // Runs immediately against the last known state, so the season
                                // command is sent without waiting for the next state update.
                                runProviderSelection(current,
                                        current.providerState);
                            }
                        })
                .setNegativeButton("Назад", null)
                .show();
    }

    private void chooseProviderEpisode(Attempt current) {
        ProviderControls.State state = current.providerState;
        List<Integer> all = state.episodes;
        String[] labels = new String[all.size()];
        for (int index = 0; index < all.size(); index++) {
            int value = all.get(index);
            // Each label carries the watch state saved in WatchHistory for that episode.
            labels[index] = episodeLabel(state.season, value, "Серия " + value);
        }
        new AlertDialog.Builder(this)
                .setTitle("Сезон " + state.season)
                .setSingleChoiceItems(labels, all.indexOf(state.episode),
                        (dialog, item) -> {
                            dialog.dismiss();
                            if (!isCurrent(current)) return;
                            requestProviderEpisode(current, state.season,
                                    all.get(item), false);
                            runProviderSelection(current, current.providerState);
                        })
                .setNegativeButton("Назад", (dialog, item) -> {
                    if (isCurrent(current)) chooseProviderSeason(current);
                })
                .show();
    }

    private String episodeLabel(int selectedSeason, int selectedEpisode,
                                String base) {
        JSONObject saved = WatchHistory.episode(this, movieId, selectedSeason,
                selectedEpisode);
        // With no saved entry the label is unchanged; otherwise it adds whether the episode was
        // completed or only started.
        if (saved == null) return base;
        return base + (saved.optBoolean("completed")
                ? " · просмотрено" : " · начато");
    }

    private void requestProviderEpisode(Attempt current, int targetSeason,
                                        int targetEpisode,
                                        boolean choosingEpisode) {
        // A new request replaces any pending one and its timer, and the old episode's progress is
        // saved first.
        cancelProviderRequest(current);
        record(current, true);
        // A non-zero requestedSeason marks a request in progress. While it lasts,
        // receiveProviderState skips progress tracking and observeWebSample drops samples.
        current.requestedSeason = targetSeason;
        current.requestedEpisode = targetEpisode;
        current.openEpisodeDialog = choosingEpisode;
        // The sent flags ensure each select command is sent at most once per request, however many
        // state updates arrive.
        current.seasonCommandSent = false;
        current.episodeCommandSent = false;
        if (choosingEpisode) {
            setPageStatus("Загружаем серии сезона " + targetSeason + "…");
        }
        // After 10 s the request is dropped and the last state is replayed, so progress tracking
        // resumes with requestedSeason now 0.
        current.providerRequestTimeout = () -> {
            if (!isCurrent(current)) return;
            cancelProviderRequest(current);
            if (current.providerState != null) {
                receiveProviderState(current, current.providerState);
            }
            setPageStatus("Выберите сезон и серию внутри веб-плеера.");
            Log.d(TAG, current.source.label + " episode selection timed out");
        };
        handler.postDelayed(current.providerRequestTimeout,
                EPISODE_SELECTION_TIMEOUT_MS);
    }

    private void cancelProviderRequest(Attempt current) {
        if (current.providerRequestTimeout != null) {
            handler.removeCallbacks(current.providerRequestTimeout);
            current.providerRequestTimeout = null;
        }
        // Zero in requestedSeason means idle; runProviderSelection returns immediately in that
        // state.
        current.requestedSeason = 0;
        current.requestedEpisode = 0;
        current.openEpisodeDialog = false;
    }

    private void runProviderSelection(
            Attempt current,
            ProviderControls.State state
    ) {
        // Steps through the request in order: switch season first, then episode, and complete the
        // request only when both match the reported state.
        if (current.requestedSeason == 0) return;
        if (current.requestedSeason != state.season) {
            // A season the provider does not list is never commanded; the request then waits for
            // the timeout.
            if (!current.seasonCommandSent
                    && state.seasons.contains(current.requestedSeason)) {
                current.seasonCommandSent = true;
                current.providerControls.selectSeason(current.requestedSeason);
            }
            return;
        }
        if (current.requestedEpisode > 0
                && current.requestedEpisode != state.episode) {
            if (!current.episodeCommandSent
                    && state.episodes.contains(current.requestedEpisode)) {
                current.episodeCommandSent = true;
                current.providerControls.selectEpisode(
                        current.requestedEpisode);
            }
            return;
        }
        // When the episode dialog is wanted but the new season's episodes have not loaded yet, the
        // request stays open for the next update.
        if (current.openEpisodeDialog && state.episodes.isEmpty()) return;
        boolean choose = current.openEpisodeDialog;
        cancelProviderRequest(current);
        if (choose && visible) {
            // The dialog is posted rather than shown inline, and it is shown only if the attempt
            // is still current, visible and has episodes when it runs.
            handler.post(() -> {
                if (isCurrent(current) && visible
                        && !current.providerState.episodes.isEmpty()) {
                    chooseProviderEpisode(current);
                }
            });
        }
    }

    private void receiveProviderState(
            Attempt current,
            ProviderControls.State state
    ) {
        if (!isCurrent(current)) return;
        current.providerState = state;
        // Any reported season list means the provider controls are ready. That counts as a loaded
        // page and cancels the load timeout, even before onPageStop.
        if (!state.seasons.isEmpty()) {
            current.controlsReady = true;
            if (!current.pageLoaded) {
                current.pageLoaded = true;
                progress.setVisibility(View.GONE);
                cancelTimeout(current);
                setPageStatus(webPrompt(current));
                Log.d(TAG, current.source.label + " controls ready");
            }
            episodeButton.setEnabled(true);
        }
        runProviderSelection(current, state);
        // No progress is tracked while a selection request is running, because reported positions
        // may still belong to the old episode.
        if (current.requestedSeason != 0) return;
        // A change of provider season or episode starts a fresh progress record for the new
        // episode.
        if (state.season > 0 && (state.season != current.progressSeason
                || state.episode != current.progressEpisode)) {
            updateProviderEpisode(current, state);
        }
        // An EMPTY state after real samples re-enables the MediaSession path and resets the
        // advance baseline.
        if (state == ProviderControls.State.EMPTY && current.providerHasSamples) {
            current.providerHasSamples = false;
            current.resetSample();
        }
        if (SystemClock.elapsedRealtime() < current.ignorePositionUntil) return;
        if (state.playbackError) {
            fail(current, "Веб-плеер не смог воспроизвести видео");
            return;
        }
        // Unknown positions (negative) and media shorter than a minute are ignored without
        // failing.
        if (state.positionMs < 0 || state.durationMs < MIN_WEB_DURATION_MS) return;
        // The first usable provider sample turns on providerHasSamples, after which
        // observeWebPosition ignores MediaSession positions, so only one feed drives progress.
        if (!current.providerHasSamples) {
            current.providerHasSamples = true;
            current.resetSample();
            Log.d(TAG, current.source.label + " observing viewer playback");
        }
        observeWebSample(current, state.positionMs, state.durationMs,
                state.playing, current.providerControls::seekTo);
        // A reported end counts as completion only after playback was confirmed, and it is saved
        // at once.
        if (state.ended && current.confirmed) {
            current.completed = true;
            record(current, true);
        }
    }

    private void updateProviderEpisode(
            Attempt current,
            ProviderControls.State state
    ) {
        // The save runs before the fields change, so it goes under the old progressSeason and
        // progressEpisode.
        record(current, true);
        season = state.season;
        episode = state.episode;
        current.progressSeason = season;
        current.progressEpisode = episode;
        // Resume comes from history for the new episode; an episode of 0 means unknown, so no
        // resume.
        current.resumeMs = state.episode > 0 ? resumePosition(season, episode) : 0;
        current.positionMs = current.resumeMs;
        current.savedPosition = current.resumeMs;
        current.durationMs = 0;
        // Confirmation is cleared, so the new episode must again show advancing playback before
        // anything is saved for it.
        current.confirmed = false;
        current.resumeHandled = false;
        current.savedCompleted = false;
        current.completed = false;
        current.ignorePositionUntil =
                SystemClock.elapsedRealtime() + EPISODE_TRANSITION_MS;
        current.resetSample();
        // Re-ranks candidates for the new episode without clearing tried.
        updateCandidates();
        setPageStatus(webPrompt(current));
        Log.d(TAG, current.source.label + " confirmed episode controls "
                + season + "/" + episode);
    }

    private void chooseEpisode(int selectedSeason) {
        List<PlaybackSources.Episode> all = new ArrayList<>();
        for (PlaybackSources.Episode item : episodes) {
            if (item.season == selectedSeason) all.add(item);
        }
        String[] labels = new String[all.size()];
        // Stays -1 when the current episode is in another season, which leaves no item checked.
        int checked = -1;
        for (int index = 0; index < all.size(); index++) {
            PlaybackSources.Episode item = all.get(index);
            if (item.season == season && item.episode == episode) checked = index;
            String label = "Серия " + item.episode;
            if (item.title != null && !item.title.trim().isEmpty()) {
                label += " · " + item.title;
            }
            labels[index] = episodeLabel(item.season, item.episode, label);
        }
        new AlertDialog.Builder(this)
                .setTitle("Сезон " + selectedSeason)
                .setSingleChoiceItems(labels, checked, (dialog, index) -> {
                    dialog.dismiss();
                    changeEpisode(all.get(index));
                })
                .setNegativeButton("Назад", (dialog, index) -> chooseSeason())
                .show();
    }

    private void changeEpisode(PlaybackSources.Episode selected) {
        // Choosing the episode already playing does nothing unless its attempt failed or none is
        // running.
        if (selected.season == season && selected.episode == episode
                && attempt != null && !attempt.failed) return;
        season = selected.season;
        episode = selected.episode;
        // A manual episode choice drops the intent's resume position, so history decides where to
        // start.
        explicitResume = false;
        selectSources();
        if (sources.isEmpty()) {
            // The running attempt is torn down so the old episode stops playing.
            finishAttempt();
            progress.setVisibility(View.GONE);
            setPageStatus("Для выбранной серии пока нет источников.");
            return;
        }
        startAttempt(sources.get(0));
    }

    private void chooseSource() {
        if (sources.isEmpty()) return;
        PlaybackSources.Source current = attempt == null ? null : attempt.source;
        // The dialog works on a copy, so indices stay valid if sources is rebuilt while it is
        // open.
        List<PlaybackSources.Source> providers = new ArrayList<>(sources);
        String[] labels = providers.stream()
                .map(item -> item.label + (item.translations.isEmpty() ? "" : " ▸"))
                .toArray(String[]::new);
        new AlertDialog.Builder(this)
                .setTitle("Выберите источник")
                .setSingleChoiceItems(labels, providers.indexOf(current), (dialog, index) -> {
                    dialog.dismiss();
                    PlaybackSources.Source selected = providers.get(index);
                    if (selected.translations.isEmpty()) {
                        chooseManually(selected);
                    } else {
                        chooseTranslation(selected);
                    }
                })
                .setNegativeButton("Назад", null)
                .show();
    }

    private void chooseTranslation(PlaybackSources.Source provider) {
        List<PlaybackSources.Source> choices = new ArrayList<>();
        // The provider itself is the first entry, labelled as opening the player with no
        // particular translation.
        choices.add(provider);
        choices.addAll(provider.translations);
        String[] labels = choices.stream()
                .map(item -> item == provider ? "Открыть плеер" : item.label)
                .toArray(String[]::new);
        new AlertDialog.Builder(this)
                .setTitle(provider.label + " · Озвучка")
                .setSingleChoiceItems(labels, choices.indexOf(
                        attempt == null ? null : attempt.source), (dialog, index) -> {
                    dialog.dismiss();
                    chooseManually(choices.get(index));
                })
                .setNegativeButton("Назад", (dialog, index) -> chooseSource())
                .show();
    }

    private void chooseManually(PlaybackSources.Source selected) {
        // Picking the source that is already running successfully does nothing.
        if (attempt != null && selected == attempt.source && !attempt.failed) return;
        // A manual choice resets tried, so later failures can again fall back through every
        // candidate.
        tried.clear();
        startAttempt(selected);
    }

    private void reloadSource() {
        // With nothing to play, or only the film page, a new fetch is made; otherwise the current
        // or top source restarts with tried reset.
        if (sources.isEmpty() || (sources.size() == 1
                && sources.get(0) == fallback)) {
            finishAttempt();
            requestSources();
        } else {
            tried.clear();
            startAttempt(attempt == null ? sources.get(0) : attempt.source);
        }
    }

    private void startAttempt(PlaybackSources.Source source) {
        // The previous attempt is saved and torn down before the new one becomes current, so its
        // late callbacks fail isCurrent.
        finishAttempt();
        Attempt current = new Attempt(source, resumePosition(source));
        attempt = current;
        tried.add(source);
        sourceButton.setText(source.label
                + (sources.size() <= 1 && source.translations.isEmpty() ? "" : " ▾"));
        sourceButton.setContentDescription("Источник: " + source.label);
        sourceButton.setEnabled(sources.size() > 1
                || sources.stream().anyMatch(item -> !item.translations.isEmpty()));
        reloadButton.setEnabled(true);
        fullscreenButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        setPageStatus("Загружаем " + source.label + "…");
        Log.d(TAG, source.label
                + (source.direct ? " trying native playback" : " trying web playback"));
        // Routing: direct sources play natively; web sources launch at once when the blocker is
        // confirmed, otherwise after prepareBlocker finishes.
        if (source.direct) {
            extensionStatus.setVisibility(View.GONE);
            launchNative(current);
        } else if (Boolean.TRUE.equals(blockerEnabled)) {
            launchWeb(current);
        } else {
            prepareBlocker(current);
        }
    }

    private void launchWeb(Attempt current) {
        fullscreenButton.setEnabled(true);
        extensionStatus.setText("uBlock Origin включён");
        extensionStatus.setVisibility(View.VISIBLE);
        openSession(current);
        // Fails the attempt unless a page finished loading or playback was confirmed within 12 s;
        // onPageStop or controls readiness replaces or cancels this timer.
        armTimeout(current, WEB_LOAD_TIMEOUT_MS, () -> {
            if (!current.pageLoaded && !current.confirmed) {
                fail(current, "Истекло время загрузки страницы");
            }
        });
    }

    private void launchNative(Attempt current) {
        nativePlayer = new NativePlayback(this, new NativePlayback.Listener() {
            @Override
            public void onStarted() {
                confirmPlayback(current);
            }

            @Override
            public void onPosition(long position, long duration) {
                // Positions count only after onStarted confirmed playback. The first real movement
                // clears explicitResume, so later restarts resume from history.
                if (!isCurrent(current) || !current.confirmed) return;
                boolean changed = current.positionMs != position;
                updatePosition(current, position, duration);
                if (changed) explicitResume = false;
            }

            @Override
            public void onEnded() {
                if (!isCurrent(current) || !current.confirmed) return;
                current.completed = true;
                record(current, true);
            }

            @Override
            public void onError() {
                fail(current, "Не удалось воспроизвести видео");
            }
        });
        // Inserted at index 0, beneath the progress spinner.
        screen.addView(nativePlayer.view(), 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        fullscreenButton.setEnabled(true);
        armTimeout(current, NATIVE_START_TIMEOUT_MS, () ->
                fail(current, "Истекло время ожидания видео"));
        // Playback starts at the attempt's resume position.
        nativePlayer.play(Uri.parse(current.source.uri.toASCIIString()),
                current.source.mimeType, current.resumeMs);
        // Started while hidden: paused at once and marked to resume in onStart.
        if (!visible) {
            current.resumeWhenVisible = true;
            nativePlayer.pause();
        }
    }

    private String webPrompt(Attempt current) {
        // The prompt depends on the situation: the film page, provider controls with seasons, a
        // series player without a fixed episode, or a plain player.
        if (current.source == fallback) return "Выберите плеер на странице фильма.";
        if (current.providerState != null && !current.providerState.seasons.isEmpty()) {
            return "Выберите сезон и серию или нажмите ▶ внутри плеера.";
        }
        if (series() && current.source.season == 0) {
            return "Выберите сезон и серию внутри плеера "
                    + current.source.label + ".";
        }
        return "Нажмите ▶ внутри плеера " + current.source.label + ".";
    }

    private void observeWebPosition(
            Attempt current,
            MediaSession.PositionState state
    ) {
        // Provider samples take priority; MediaSession positions are used only when none arrived
        // and both values are finite.
        if (current.providerHasSamples
                || !Double.isFinite(state.position)
                || !Double.isFinite(state.duration)) {
            return;
        }
        // MediaSession reports seconds; for example 12.3456 s rounds to 12346 ms.
        long position = Math.round(state.position * 1000);
        long duration = Math.round(state.duration * 1000);
        // Resume seeking through the media session is possible only when the page advertised
        // SEEK_TO; otherwise seek is null and the resume step is skipped.
        LongConsumer seek = (mediaFeatures & MediaSession.Feature.SEEK_TO) != 0
                ? value -> media.seekTo(value / 1000.0, false)
                : null;
        observeWebSample(current, position, duration,
                playing || state.playbackRate > 0, seek);
    }

    private void observeWebSample(
            Attempt current,
            long position,
            long duration,
            boolean mediaPlaying,
            LongConsumer seek
    ) {
        // Samples are dropped while a provider request runs, while the provider shows a season but
        // no episode is known, during the episode transition window, and when position falls
        // outside 0 to duration.
        if (current.requestedSeason != 0
                || current.providerState != null
                        && current.providerState.season > 0
                        && current.progressEpisode == 0
                || SystemClock.elapsedRealtime()
                < current.ignorePositionUntil
                || position < 0 || position > duration) return;
        if (duration < MIN_WEB_DURATION_MS) {
            current.resetSample();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - current.lastSampleAt;
        long increase = position - current.lastSampleMs;
        // Playback counts as advancing only when the same video moved forward plausibly for the time passed.
        boolean sameMedia = current.lastSampleAt != 0
                && Math.abs(duration - current.lastDurationMs) < 3000;
        // Example: the last sample was 100000 ms and 2000 ms pass, so the allowed rise is 250 to
        // 2000 × 3 + 1000 = 7000 ms. Reaching 102100 counts; a jump to 160000 does not.
        boolean playbackAdvanced = sameMedia
                && increase >= 250
                && increase <= elapsed * 3 + 1000;
        current.lastSampleMs = position;
        current.lastSampleAt = now;
        current.lastDurationMs = duration;
        if (!current.confirmed && mediaPlaying && playbackAdvanced) {
            confirmPlayback(current);
        }
        if (!current.confirmed) return;
        // An explicit resume from the intent applies even when resumeMs is 0, so that episode can
        // be moved back to its start.
        boolean selectedEpisode = explicitResume
                && current.progressSeason == explicitSeason
                && current.progressEpisode == explicitEpisode;
        if (!current.resumeHandled
                && seek != null
                && (current.resumeMs > 0 || selectedEpisode)) {
            current.resumeHandled = true;
            // No seek when the target is within the last 2 s of the video or within 2 s of the
            // current position. Either way resume is handled only once per attempt.
            if (current.resumeMs < duration - 2000
                    && Math.abs(current.resumeMs - position) > 2000) {
                seek.accept(current.resumeMs);
                // The seek jump must not count as playback advancing, so the baseline is reset and
                // this sample is not recorded.
                current.resetSample();
                return;
            }
        }
        // Only plausibly advancing samples are stored, so seeks and stalls never overwrite saved
        // progress.
        if (playbackAdvanced) {
            explicitResume = false;
            updatePosition(current, position, duration);
        }
    }

    private void updatePosition(Attempt current, long position, long duration) {
        current.positionMs = position;
        current.durationMs = duration;
        // Completed when within min(5% of duration, 30 s) of the end. For example, 2,400,000 ms
        // gives min(120,000, 30,000), so completed from 2,370,000 ms; 300,000 ms gives the last
        // 15,000 ms.
        current.completed = duration > 0
                && position >= duration - Math.min(duration / 20,
                30000L);
        record(current, false);
    }

    private long resumePosition(PlaybackSources.Source source) {
        return resumePosition(source.season, source.episode);
    }

    private long resumePosition(int selectedSeason, int selectedEpisode) {
        // A series source without a fixed season picks its episode inside the page, so there is
        // nothing to resume yet.
        if (series() && selectedSeason == 0) return 0;
        if (explicitResume && selectedSeason == explicitSeason
                && selectedEpisode == explicitEpisode) {
            // The intent's position applies only to the exact season and episode it named;
            // negative values clamp to 0.
            return Math.max(0, explicitPosition);
        }
        JSONObject saved = WatchHistory.episode(this, movieId,
                selectedSeason, selectedEpisode);
        // History resumes only unfinished entries; completed or missing ones start at 0.
        return saved == null || saved.optBoolean("completed")
                ? 0
                : saved.optLong("positionMs");
    }

    private void record(Attempt current, boolean force) {
        long now = SystemClock.elapsedRealtime();
        // Nothing is saved before confirmation or when neither position nor completion changed.
        // Unforced saves also wait at least SAVE_INTERVAL_MS after the previous save.
        if (!current.confirmed
                || current.positionMs == current.savedPosition
                && current.completed == current.savedCompleted
                || !force
                && now - current.savedAt < SAVE_INTERVAL_MS) {
            return;
        }
        // Saved under the attempt's progress episode, which may differ from the activity's season
        // and episode while the provider switches.
        WatchHistory.save(this, movieId, title, kind, current.progressSeason,
                current.progressEpisode, current.positionMs, current.durationMs,
                current.completed);
        current.savedPosition = current.positionMs;
        current.savedCompleted = current.completed;
        current.savedAt = now;
    }

    private void confirmPlayback(Attempt current) {
        // Idempotent: only the first confirmation of the current attempt has effect.
        if (!isCurrent(current) || current.confirmed) return;
        current.confirmed = true;
        // Successful playback clears any dead mark on this source URI.
        markAlive(current.source);
        cancelTimeout(current);
        progress.setVisibility(View.GONE);
        setPageStatus(series() && !current.source.direct
                && current.progressEpisode == 0
                ? "Серия выбирается внутри веб-плеера." : null);
        // The remembered provider is the top-level label, so the next ranking prefers it; the film
        // page is never stored.
        if (current.source != fallback) {
            getSharedPreferences("kadr_player_sources", MODE_PRIVATE)
                    .edit()
                    .putString(Integer.toString(movieId),
                            providerLabel(current.source))
                    .apply();
        }
        Log.d(TAG, current.source.label + " playback confirmed");
    }

    private String providerLabel(PlaybackSources.Source source) {
        // A translation maps to the provider that lists it, so preferences and saved state refer
        // to the entry shown in the main list.
        for (PlaybackSources.Source provider : sources) {
            if (provider.translations.contains(source)) return provider.label;
        }
        return source.label;
    }

    private boolean isCurrent(Attempt current) {
        // An attempt is current only while it is the active one, has not failed and the activity
        // is still alive.
        return current == attempt && !current.failed && !destroyed && !isFinishing();
    }

    private boolean dead(PlaybackSources.Source source) {
        SharedPreferences health = getSharedPreferences("kadr_source_health", MODE_PRIVATE);
        // The stored value is a wall-clock expiry time; a source counts as dead until then, and 0
        // (absent) never does.
        return health.getLong(sourceKey(source), 0)
                > System.currentTimeMillis();
    }

    private void markDead(PlaybackSources.Source source) {
        getSharedPreferences("kadr_source_health", MODE_PRIVATE)
                .edit()
                .putLong(sourceKey(source),
                        System.currentTimeMillis() + SOURCE_DEAD_MS)
                .apply();
    }

    private void markAlive(PlaybackSources.Source source) {
        getSharedPreferences("kadr_source_health", MODE_PRIVATE)
                .edit()
                .remove(sourceKey(source))
                .apply();
    }

    private static String sourceKey(PlaybackSources.Source source) {
        // Keyed by the full URI, so a dead mark applies wherever that exact URI appears again,
        // including other movies.
        return source.uri.toASCIIString();
    }

    private void fail(Attempt current, String message) {
        if (!isCurrent(current)) return;
        // Progress is saved before the attempt is marked failed.
        record(current, true);
        current.failed = true;
        cancelTimeout(current);
        markDead(current.source);
        Log.d(TAG, current.source.label + " failed: " + message);
        progress.setVisibility(View.GONE);
        setPageStatus(message + ". Проверяем другие источники…");
        // Leaves any fullscreen so the failure status and controls become visible.
        if (pageFullscreen || immersive) {
            pageFullscreen = false;
            updateFullscreen(false);
        }
        scheduleFallback(current);
    }

    private void scheduleFallback(Attempt current) {
        // Runs only while visible and at most once per attempt; onStart calls this again for a
        // failed attempt after onStop cleared the task.
        if (!visible || current != attempt || !current.failed
                || current.fallbackTask != null) return;
        current.fallbackTask = () -> {
            current.fallbackTask = null;
            // Checked again at run time, because the attempt may have been replaced or the
            // activity hidden during the delay.
            if (current != attempt || destroyed || isFinishing() || !visible) return;
            // Takes the highest-ranked untried candidate, so the film page fallback comes last.
            for (PlaybackSources.Source source : sources) {
                if (!tried.contains(source)) {
                    startAttempt(source);
                    return;
                }
            }
            // Every candidate failed: the attempt is torn down and the user is left to pick a
            // source or reload.
            finishAttempt();
            sourceButton.setText(sources.size() > 1 ? "Источники ▾" : "Источник");
            fullscreenButton.setEnabled(false);
            setPageStatus("Не удалось запустить ни один источник. Выберите источник или нажмите «Обновить».");
            Log.d(TAG, "No remaining playback sources");
        };
        handler.postDelayed(current.fallbackTask, FALLBACK_DELAY_MS);
    }

    private void armTimeout(Attempt current, long delay, Runnable action) {
        cancelTimeout(current);
        // The delay is stored so onStart can post the same timer again after onStop removed it;
        // the countdown then restarts from the full delay.
        current.timeoutDelay = delay;
        current.timeout = () -> {
            // The wrapper rechecks currency and visibility, so a stale or hidden attempt never
            // fails from a timer.
            if (isCurrent(current) && visible) {
                cancelTimeout(current);
                action.run();
            }
        };
        // A timer armed while hidden stays pending until onStart posts it.
        if (visible) handler.postDelayed(current.timeout, delay);
    }

    private void cancelTimeout(Attempt current) {
        if (current.timeout != null) {
            handler.removeCallbacks(current.timeout);
            current.timeout = null;
        }
    }

    private void finishAttempt() {
        Attempt old = attempt;
        attempt = null;
        if (old != null) {
            cancelTimeout(old);
            cancelProviderRequest(old);
            if (old.providerControls != null) old.providerControls.close();
            if (old.fallbackTask != null) handler.removeCallbacks(old.fallbackTask);
            // The native position is read before release, and only for confirmed playback that did
            // not fail.
            if (nativePlayer != null && old.confirmed && !old.failed) {
                old.positionMs = nativePlayer.positionMs();
                old.durationMs = nativePlayer.durationMs();
            }
            // A forced save stores the final position of the outgoing attempt.
            record(old, true);
        }
        media = null;
        mediaFeatures = 0;
        playing = false;
        pageFullscreen = false;
        if (nativePlayer != null) {
            screen.removeView(nativePlayer.view());
            nativePlayer.release();
            nativePlayer = null;
        }
        if (browser != null) {
            // The session is detached from the view before the view is removed and the session
            // closed.
            browser.releaseSession();
            screen.removeView(browser);
            browser = null;
        }
        if (session != null) {
            GeckoSession closed = session;
            session = null;
            if (closed.isOpen()) closed.close();
        }
    }

    private void setPageStatus(String value) {
        status.setText(value);
        // Passing null hides the status line entirely.
        status.setVisibility(value == null ? View.GONE : View.VISIBLE);
    }

    private void updateFullscreen(boolean enabled) {
        immersive = enabled;
        controls.setVisibility(enabled ? View.GONE : View.VISIBLE);
        footer.setVisibility(enabled ? View.GONE : View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insets = getWindow().getInsetsController();
            if (insets != null) {
                // Bars hidden in fullscreen come back briefly on a swipe and then hide again.
                insets.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                if (enabled) {
                    insets.hide(WindowInsets.Type.systemBars());
                } else {
                    insets.show(WindowInsets.Type.systemBars());
                }
            }
        } else {
            // Before API 30 the same effect comes from the legacy system UI flags; 0 restores the
            // bars.
            getWindow().getDecorView().setSystemUiVisibility(enabled
                    ? View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : 0);
        }
        // Re-runs the root insets listener so padding and the television side gap match the new
        // mode.
        root.requestApplyInsets();
        // Entering fullscreen moves focus to the player; leaving it on a television returns focus
        // to the fullscreen button so a remote can navigate.
        if (enabled) {
            if (nativePlayer != null) nativePlayer.view().requestFocus();
            else if (browser != null) browser.requestFocus();
        } else if (television) {
            fullscreenButton.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        leavePlayer();
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // Native playback takes media keys first; repeated key events are ignored. Rewind and fast
        // forward move 10 s (10000 ms) from the current position.
        if (nativePlayer != null && event.getRepeatCount() == 0) {
            switch (key) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (nativePlayer.isPlaying()) nativePlayer.pause();
                    else nativePlayer.resume();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    nativePlayer.resume();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    nativePlayer.pause();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    nativePlayer.seekTo(nativePlayer.positionMs() - 10000);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    nativePlayer.seekTo(nativePlayer.positionMs() + 10000);
                    return true;
                default:
                    return super.onKeyDown(key, event);
            }
        }
        // Without a native player, media keys go to the web page's media session; other keys fall
        // through to the default handling.
        if (media != null && event.getRepeatCount() == 0) {
            switch (key) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (playing) media.pause();
                    else media.play();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    media.play();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    media.pause();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    media.seekBackward();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    media.seekForward();
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(key, event);
    }

    private void leavePlayer() {
        // Back leaves page fullscreen first, then the activity's immersive mode, and closes the
        // activity only when neither is active.
        if (pageFullscreen && session != null) {
            session.exitFullScreen();
            pageFullscreen = false;
            updateFullscreen(false);
        } else if (immersive) {
            updateFullscreen(false);
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        // The provider label, not the translation's, is saved; updateCandidates uses it once as
        // the preferred name after recreation.
        saved.putString("sourceName", attempt == null
                ? null
                : providerLabel(attempt.source));
        saved.putInt("season", season);
        saved.putInt("episode", episode);
        saved.putBoolean("explicitResume", explicitResume);
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        if (session != null && session.isOpen()) session.setActive(true);
        // A failed attempt gets its fallback scheduled again; a live one gets its paused timer
        // re-posted and native playback resumed if onStop marked it.
        if (attempt != null && attempt.failed) {
            scheduleFallback(attempt);
        } else if (attempt != null) {
            if (attempt.timeout != null) {
                handler.postDelayed(attempt.timeout, attempt.timeoutDelay);
            }
            if (nativePlayer != null && attempt.resumeWhenVisible) {
                nativePlayer.resume();
                attempt.resumeWhenVisible = false;
            }
        }
    }

    @Override
    protected void onStop() {
        visible = false;
        if (attempt != null) {
            // The timer is only removed from the handler; its reference stays so onStart can post
            // it again.
            if (attempt.timeout != null) handler.removeCallbacks(attempt.timeout);
            if (attempt.fallbackTask != null) {
                handler.removeCallbacks(attempt.fallbackTask);
                // Clearing the task lets scheduleFallback queue a new one in onStart.
                attempt.fallbackTask = null;
            }
            if (nativePlayer != null && !attempt.failed) {
                // Resume later if it was playing, or if playback was never confirmed, so a start
                // interrupted by leaving the screen continues.
                attempt.resumeWhenVisible = nativePlayer.isPlaying()
                        || !attempt.confirmed;
                nativePlayer.pause();
            }
            record(attempt, true);
        }
        // Web playback is paused, and the session is made inactive so media is suspended while
        // hidden.
        if (media != null && playing) media.pause();
        if (session != null && session.isOpen()) session.setActive(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set first, so callbacks that arrive during teardown fail isCurrent and the fetch
        // callback is dropped.
        destroyed = true;
        finishAttempt();
        handler.removeCallbacksAndMessages(null);
        // Interrupts a running fetch; any result that still arrives is ignored because destroyed
        // is set.
        network.shutdownNow();
        super.onDestroy();
    }

    private TextView label(String value, int size, int color) {
        TextView result = new TextView(this);
        result.setText(value);
        result.setTextSize(size);
        result.setTextColor(color);
        return result;
    }

    private Button button(String value) {
        Button result = new Button(this);
        result.setText(value);
        result.setTextSize(television ? 16 : 13);
        result.setAllCaps(false);
        result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        result.setMinWidth(0);
        result.setMinimumWidth(0);
        result.setMinimumHeight(dp(48));
        result.setPadding(dp(10), 0, dp(10), 0);
        // The order matters: the first matching state wins, so disabled is checked before focused
        // and pressed, and the empty array is the default last.
        int[][] states = {
                {-android.R.attr.state_enabled},
                {android.R.attr.state_focused},
                {android.R.attr.state_pressed},
                new int[0]
        };
        // Colors align index by index with the states above: muted when disabled, dark on the
        // accent fill when focused or pressed, white otherwise.
        result.setTextColor(new ColorStateList(states, new int[] {
                MUTED, INK, INK, WHITE
        }));
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(states[0], rounded(INK));
        drawable.addState(states[1], rounded(ACCENT));
        drawable.addState(states[2], rounded(ACCENT));
        drawable.addState(states[3], rounded(PANEL));
        result.setBackground(drawable);
        result.setFocusable(true);
        return result;
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(12));
        return drawable;
    }

    /**
     * Converts density-independent units to pixels; at density 2.0, dp(24) is 48 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Per-try state of one source. It is discarded on replacement, and a new object per try is
     * what lets isCurrent reject stale callbacks by reference.
     */
    private static final class Attempt {
        final PlaybackSources.Source source;
        /**
         * progressSeason and progressEpisode name the episode progress is saved under; they start
         * from the source and change when provider controls report another episode.
         */
        int progressSeason;
        int progressEpisode;
        long positionMs;
        long durationMs;
        long resumeMs;
        /**
         * savedPosition, savedCompleted and savedAt mirror the last successful save, so record can
         * skip duplicates and throttle.
         */
        long savedPosition;
        long savedAt;
        /**
         * lastSampleMs, lastSampleAt and lastDurationMs form the baseline for the advance check in
         * observeWebSample; lastSampleAt of 0 means no baseline.
         */
        long lastSampleMs;
        long lastSampleAt;
        long lastDurationMs;
        boolean completed;
        boolean pagePainted;
        boolean pageLoaded;
        boolean pageLoading;
        boolean confirmed;
        boolean savedCompleted;
        boolean failed;
        boolean resumeWhenVisible;
        boolean resumeHandled;
        boolean webLoadStarted;
        boolean controlsReady;
        URI loadingPage;
        ProviderControls providerControls;
        ProviderControls.State providerState;
        /**
         * requestedSeason and requestedEpisode are the pending provider selection, with 0 meaning
         * none; openEpisodeDialog asks for the episode list once the season switches.
         */
        int requestedSeason;
        int requestedEpisode;
        boolean openEpisodeDialog;
        boolean seasonCommandSent;
        boolean episodeCommandSent;
        boolean providerHasSamples;
        /**
         * Elapsed-realtime deadline before which position samples are discarded.
         */
        long ignorePositionUntil;
        Runnable providerRequestTimeout;
        Runnable fallbackTask;
        Runnable timeout;
        /**
         * Delay of the armed timeout, kept so onStart can re-post it.
         */
        long timeoutDelay;

        Attempt(PlaybackSources.Source source, long resumeMs) {
            this.source = source;
            progressSeason = source.season;
            progressEpisode = source.episode;
            this.resumeMs = resumeMs;
            // Saved position starts equal to the resume point, so record does nothing until
            // playback actually moves from it.
            positionMs = resumeMs;
            savedPosition = resumeMs;
        }

        /**
         * With lastSampleAt at 0, sameMedia is false, so the next sample only sets a new baseline
         * and cannot count as advancing.
         */
        void resetSample() {
            lastSampleAt = 0;
        }
    }

    private static boolean sameSite(URI first, URI second) {
        String firstHost = first.getHost()
                .toLowerCase(Locale.ROOT)
                .replaceFirst("^www\\.", "");
        String secondHost = second.getHost()
                .toLowerCase(Locale.ROOT)
                .replaceFirst("^www\\.", "");
        return firstHost.equals(secondHost);
    }

    private static boolean balancerPlayer(Attempt current, URI target) {
        // True only when the source is on the balancer host and the target is a strict subdomain
        // of it; the balancer host itself is already covered by sameSite.
        return current.source.uri.getHost() != null
                && BALANCER_HOST.equalsIgnoreCase(current.source.uri.getHost())
                && target.getHost().toLowerCase(Locale.ROOT).endsWith("." + BALANCER_HOST);
    }

    private static URI httpsUri(String value) {
        // Delegates to PlaybackSources.httpsUri, so page, navigation and mirror checks all use the
        // same parsing.
        return PlaybackSources.httpsUri(value);
    }
}
