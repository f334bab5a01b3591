/*
 * Bridges a GeckoView session to a bundled web extension that reports and drives episode and
 * playback controls inside supported embedded players. attach installs the built-in extension once
 * and queues callbacks until registration ends; register then installs a message delegate whose
 * connections pass through acceptPort, which keeps at most one port, from a top-level page on an
 * accepted player URL. Incoming "state" messages are range-checked into State objects for the
 * listener, while the selection and seek methods post action messages back over the current port.
 * After close, pending registration is ignored and new connections are refused.
 */
package com.prinero.cinema;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;

final class ProviderControls implements AutoCloseable {
    private static final String EXTENSION_ID = "provider-controls@kadr.cinema";
    private static final String LOCATION = "resource://android/assets/provider-controls/";
    private static final String NATIVE_APP = "kadr_provider_controls";
    /**
     * Caps how many array slots choices inspects, invalid ones included.
     */
    private static final int MAX_CHOICES = 300;
    /**
     * Season and episode numbers above this, or not positive, are treated as absent (0).
     */
    private static final int MAX_NUMBER = 10_000;
    /**
     * Largest accepted position or duration: seven days, 604,800,000 ms.
     */
    private static final long MAX_MEDIA_MS = 7L * 24 * 60 * 60 * 1_000;

    private final GeckoRuntime runtime;
    private final GeckoSession session;
    private final Consumer<State> listener;
    private final boolean movie;
    /**
     * Callbacks given to attach while installation is in flight; register runs them once whether
     * installation succeeded or failed.
     */
    private final List<Runnable> waitingForRegistration = new ArrayList<>();
    private WebExtension extension;
    private WebExtension.Port port;
    /**
     * True while ensureBuiltIn is pending, so repeated attach calls do not start a second install.
     */
    private boolean attaching;
    private boolean closed;

    ProviderControls(GeckoRuntime runtime, GeckoSession session, Consumer<State> listener) {
        this(runtime, session, false, listener);
    }

    ProviderControls(GeckoRuntime runtime, GeckoSession session, boolean movie,
            Consumer<State> listener) {
        this.runtime = runtime;
        this.session = session;
        this.movie = movie;
        this.listener = listener;
    }

    /**
     * Accepts only https URIs without user info, on the default or 443 port, whose host and path
     * match one of two embedded-player layouts; null or path-less URIs are rejected.
     */
    static boolean supports(URI uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getRawUserInfo() != null
                || !(uri.getPort() == -1 || uri.getPort() == 443)
                || uri.getPath() == null) return false;
        String path = uri.getPath();
        return ("api.embf.net".equalsIgnoreCase(uri.getHost())
                && path.startsWith("/embed/movie/"))
                || ("player.shortener2.link".equalsIgnoreCase(uri.getHost())
                        && path.matches("/[^/]+/iframe"));
    }

    void attach() {
        attach(null);
    }

    /**
     * When already closed or registered the callback runs at once; otherwise it waits for
     * register. Both outcomes of ensureBuiltIn end in register, failure passing null.
     */
    void attach(Runnable callback) {
        if (closed || extension != null) {
            if (callback != null) callback.run();
            return;
        }
        if (callback != null) waitingForRegistration.add(callback);
        if (attaching) return;
        attaching = true;
        runtime.getWebExtensionController().ensureBuiltIn(LOCATION, EXTENSION_ID)
                .accept(this::register, ignored -> register(null));
    }

    /**
     * With a null extension no delegate is installed, yet queued callbacks still run. The queue is
     * copied and cleared first, so a callback that calls attach again is queued for a later
     * registration instead of joining this batch.
     */
    private void register(WebExtension registered) {
        attaching = false;
        if (closed) return;
        extension = registered;
        if (extension != null)
            session.getWebExtensionController().setMessageDelegate(extension,
                    new WebExtension.MessageDelegate() {
                        @Override
                        public void onConnect(WebExtension.Port connecting) {
                            acceptPort(connecting);
                        }
                    }, NATIVE_APP);
        List<Runnable> steps = new ArrayList<>(waitingForRegistration);
        waitingForRegistration.clear();
        for (Runnable step : steps) step.run();
    }

    /**
     * Refuses the port when closed, when it comes from another session or a subframe, or when the
     * sender URL is not a supported player; an accepted port replaces and disconnects the previous
     * one.
     */
    private void acceptPort(WebExtension.Port connecting) {
        WebExtension.MessageSender sender = connecting.sender;
        if (closed || sender.session != session || !sender.isTopLevel()
                || !supports(PlaybackSources.httpsUri(sender.url))) {
            connecting.disconnect();
            return;
        }
        disconnectPort();
        port = connecting;
        port.setDelegate(new WebExtension.PortDelegate() {
            @Override
            public void onPortMessage(Object message, WebExtension.Port sender) {
                // Messages from a replaced port are ignored because port no longer refers to it.
                // Out-of-range numbers become 0 and out-of-range times -1, so the listener sees
                // only validated values.
                if (port != sender || !(message instanceof JSONObject event)) return;
                if (!"state".equals(event.optString("event"))) return;
                listener.accept(new State(
                        number(event.optInt("season")),
                        number(event.optInt("episode")),
                        choices(event.optJSONArray("seasons")),
                        choices(event.optJSONArray("episodes")),
                        mediaTime(event.optLong("positionMs", -1L)),
                        mediaTime(event.optLong("durationMs", -1L)),
                        event.optBoolean("playing"),
                        event.optBoolean("ended"),
                        event.optBoolean("playbackError")));
            }

            @Override
            public void onDisconnect(WebExtension.Port sender) {
                // Only the active port's disconnect emits EMPTY; disconnectPort removes the
                // delegate first, so replacing or closing a port stays silent.
                if (port == sender) {
                    port = null;
                    listener.accept(State.EMPTY);
                }
            }
        });
        // A movie instance sends the "movie" action as soon as each port is accepted.
        if (movie) send("movie", 0);
    }

    void refresh() {
        send("refresh", 0);
    }

    void selectSeason(int season) {
        if (number(season) > 0) send("season", season);
    }

    void selectEpisode(int episode) {
        if (number(episode) > 0) send("episode", episode);
    }

    /**
     * Negative or over-seven-day positions are dropped without sending.
     */
    void seekTo(long milliseconds) {
        if (mediaTime(milliseconds) >= 0) send("seek", milliseconds);
    }

    /**
     * Does nothing without a connected port, so calls before a page connects or after close are
     * lost, not queued. Each message is {action, number}, with number 0 when unused.
     */
    private void send(String action, long number) {
        if (port == null) return;
        try {
            port.postMessage(new JSONObject()
                    .put("action", action).put("number", number));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static int number(int value) {
        return value > 0 && value <= MAX_NUMBER ? value : 0;
    }

    private static long mediaTime(long value) {
        return value >= 0 && value <= MAX_MEDIA_MS ? value : -1;
    }

    /**
     * Keeps the first occurrence of each valid number in input order, e.g. [3, 0, 3, 1] gives [3,
     * 1]; only the first MAX_CHOICES slots are read.
     */
    private static List<Integer> choices(JSONArray input) {
        if (input == null) return Collections.emptyList();
        Set<Integer> values = new LinkedHashSet<>();
        for (int index = 0; index < input.length() && index < MAX_CHOICES; index++) {
            int number = number(input.optInt(index));
            if (number > 0) values.add(number);
        }
        return Collections.unmodifiableList(new ArrayList<>(values));
    }

    /**
     * The field is cleared and the delegate removed before disconnecting, so the old port's
     * onDisconnect cannot clear a newer port or notify the listener.
     */
    private void disconnectPort() {
        if (port == null) return;
        WebExtension.Port current = port;
        port = null;
        current.setDelegate(null);
        current.disconnect();
    }

    @Override
    public void close() {
        // Set first so a later register callback or incoming connection does nothing.
        closed = true;
        disconnectPort();
        if (extension != null) {
            session.getWebExtensionController().setMessageDelegate(extension, null, NATIVE_APP);
            extension = null;
        }
        waitingForRegistration.clear();
    }

    /**
     * Snapshot of the player's controls: 0 means an unknown season or episode and -1 an unknown
     * time.
     */
    static final class State {
        static final State EMPTY = new State(0, 0, Collections.emptyList(),
                Collections.emptyList(), -1, -1, false, false, false);

        final int season;
        final int episode;
        final List<Integer> seasons;
        final List<Integer> episodes;
        final long positionMs;
        final long durationMs;
        final boolean playing;
        final boolean ended;
        final boolean playbackError;

        private State(int season, int episode, List<Integer> seasons,
                List<Integer> episodes, long positionMs, long durationMs,
                boolean playing, boolean ended, boolean playbackError) {
            this.season = season;
            this.episode = episode;
            this.seasons = seasons;
            this.episodes = episodes;
            this.positionMs = positionMs;
            this.durationMs = durationMs;
            this.playing = playing;
            this.ended = ended;
            this.playbackError = playbackError;
        }
    }
}
