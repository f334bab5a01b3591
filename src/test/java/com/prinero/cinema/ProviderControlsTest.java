/*
 * Checks how PlayerActivity and ProviderControls talk to the provider-controls web extension over
 * a WebExtension port. embed serves one Embf player and opens the activity. connect hands a port
 * to the message delegate the app registered for kadr_provider_controls; the port carries the
 * sender's session, frame URL and top flag. state feeds a state event through that port, and
 * posted reads back the commands the app sent. The tests cover which frames may connect, season
 * and episode selection, per-episode positions, and the clamping of numbers in both directions.
 */
package com.prinero.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProviderControlsTest extends Harness {
    private static final String EMBED = "https://api.embf.net/embed/movie/";

    private PlayerActivity embed(Intent intent) throws Exception {
        int id = intent.getIntExtra("movieId", 0);
        try (ApiServer server = server("{\"players\":{\"" + id
                + "\":[{\"type\":\"Embf\",\"iframeUrl\":\"" + EMBED + id + "\"}]}}")) {
            PlayerActivity player = player(intent).get();
            downloadBlocker(true);
            return player;
        }
    }

    /** The extension's content script connects from a frame of the session. */
    private static WebExtension.Port connect(GeckoRuntime runtime, GeckoSession session, String url, boolean top) {
        return connect(runtime, session, session, url, top);
    }

    /**
     * The session whose delegate receives the port and the session the sender claims to come from
     * can differ, which lets a test stand in a frame of another session.
     */
    private static WebExtension.Port connect(GeckoRuntime runtime, GeckoSession session, GeckoSession from,
            String url, boolean top) {
        WebExtension extension = value(runtime.getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/provider-controls/", "provider-controls@kadr.cinema"));
        WebExtension.Port port = new WebExtension.Port(new WebExtension.MessageSender(from, url, top));
        session.getWebExtensionController().getMessageDelegate(extension, "kadr_provider_controls").onConnect(port);
        return port;
    }

    private static WebExtension.Port connect(PlayerActivity player, String url) {
        return connect(GeckoRuntime.getDefault(null), session(player), url, true);
    }

    /**
     * Wraps a fragment such as "season":1 into {"event":"state",...} and hands it to the delegate
     * the app set on the port, then idles before the caller asserts.
     */
    private static void state(WebExtension.Port port, String json) throws Exception {
        port.getDelegate().onPortMessage(new JSONObject("{\"event\":\"state\"," + json + "}"), port);
        idle(0);
    }

    /**
     * optLong gives 0 for a message without a number, so a bare movie command reads movie0, and
     * season 2 then episode 3 read "season2 episode3".
     */
    private static String posted(WebExtension.Port port) {
        StringBuilder commands = new StringBuilder();
        for (JSONObject message : port.getPostedMessages()) {
            commands.append(message.optString("action")).append(message.optLong("number")).append(' ');
        }
        return commands.toString().trim();
    }

    @Test
    public void pageWaitsForTheExtensionAndOnlyItsTopFrameConnects() throws Exception {
        PlayerActivity player = embed(playerIntent(301, "Фильм", "film"));
        idle(1_500);
        GeckoSession session = session(player);
        assertEquals(List.of(EMBED + "301"), session.getLoadedUris());
        GeckoRuntime runtime = GeckoRuntime.getDefault(null);
        // Refused senders are a frame from another session, a non-top frame at the right URL, the
        // shortener host with path /a/b/iframe, and the embed URL over http.
        WebExtension.Port[] refused = {
                connect(runtime, session, new GeckoSession(new GeckoSessionSettings.Builder().build()), EMBED + "301", true),
                connect(runtime, session, EMBED + "301", false),
                connect(runtime, session, "https://player.shortener2.link/a/b/iframe", true),
                connect(runtime, session, "http://api.embf.net/embed/movie/301", true)};
        for (WebExtension.Port port : refused) assertFalse(port.isConnected());
        // Each accepted connection gets a movie command at once. A later accepted one, from
        // /n301/iframe, disconnects the first port.
        WebExtension.Port first = connect(player, EMBED + "301");
        assertEquals("movie0", posted(first));
        WebExtension.Port second = connect(player, "https://player.shortener2.link/n301/iframe");
        assertFalse(first.isConnected());
        assertTrue(second.isConnected());
        assertEquals("movie0", posted(second));
    }

    @Test
    public void seasonAndEpisodeAreSelectedStepByStepThroughTheProvider() throws Exception {
        PlayerActivity player = embed(playerIntent(401, "Сериал", "series")
                .putExtra("season", 2).putExtra("episode", 3).putExtra("resumePositionMs", 0L));
        WebExtension.Port port = connect(player, EMBED + "401");
        // The provider starts on season 1 episode 1 while the intent asks for season 2 episode 3.
        // Over the three states, exactly one season command and one episode command go out.
        state(port, "\"season\":1,\"episode\":1,\"seasons\":[1,2],\"episodes\":[1,2]");
        assertTrue(button(player, "Сезон 2 · Серия 3").isEnabled());
        state(port, "\"season\":2,\"episode\":1,\"seasons\":[1,2],\"episodes\":[1,2,3]");
        state(port, "\"season\":2,\"episode\":3,\"seasons\":[1,2],\"episodes\":[1,2,3]");
        assertEquals("season2 episode3", posted(port));

        // Marking season 1 episode 2 completed makes the list show it as watched. pick(0) takes
        // season 1 and pick(1) takes episode 2, so season1 and episode2 are posted.
        WatchHistory.save(context, 401, "Сериал", "series", 1, 2, 0, 0, true);
        button(player, "Сезон 2 · Серия 3").performClick();
        assertEquals("Сезон 1|Сезон 2", pick(0));
        assertTrue(screen(player).contains("Загружаем серии сезона 1…"));
        state(port, "\"season\":1,\"episode\":1,\"seasons\":[1,2],\"episodes\":[1,2]");
        assertEquals("Серия 1|Серия 2 · просмотрено", pick(1));
        assertEquals("season2 episode3 season1 episode2", posted(port));
        // No state confirms episode 2, and after ten seconds the screen sends the user to the web
        // player's own controls.
        idle(10_000);
        assertTrue(screen(player).contains("Выберите сезон и серию внутри веб-плеера."));
    }

    @Test
    public void providerPositionsAreSavedPerEpisodeAndEndOrErrorCount() throws Exception {
        WatchHistory.save(context, 401, "Сериал", "series", 1, 2, 300_000, 1_200_000, false);
        PlayerActivity player = embed(playerIntent(401, "Сериал", "series"));
        WebExtension.Port port = connect(player, EMBED + "401");
        String episode2 = "\"season\":1,\"episode\":2,\"seasons\":[1],\"episodes\":[1,2],\"durationMs\":1200000,\"playing\":true";
        String episode1 = episode2.replace("\"episode\":2", "\"episode\":1");
        state(port, episode1 + ",\"positionMs\":0");
        assertEquals("episode2", posted(port));
        // Episode 2 reports 0, 0, 2000, 300000, 302000 and 304000 ms, and the app seeks once to
        // the saved 300000. History then lags one sample at 302000; switching to episode 1 writes
        // 304000.
        for (int position : new int[] {0, 0, 2_000, 300_000, 302_000, 304_000}) {
            state(port, episode2 + ",\"positionMs\":" + position);
            idle(position == 0 ? 1_000 : 2_000);
        }
        assertEquals("episode2 seek300000", posted(port));
        assertEquals(302_000, WatchHistory.episode(context, 401, 1, 2).optLong("positionMs"));
        state(port, episode1 + ",\"positionMs\":0");
        assertEquals(304_000, WatchHistory.episode(context, 401, 1, 2).optLong("positionMs"));
        for (int position : new int[] {0, 0, 2_000}) {
            idle(1_000);
            state(port, episode1 + ",\"positionMs\":" + position);
        }
        state(port, episode1 + ",\"positionMs\":1200000,\"ended\":true");
        assertTrue(WatchHistory.episode(context, 401, 1, 1).optBoolean("completed"));
        state(port, episode1 + ",\"positionMs\":0,\"playbackError\":true");
        assertTrue(screen(player).contains("Веб-плеер не смог воспроизвести видео"));
    }

    @Test
    public void incomingNumbersAreRangeCheckedAndCommandsToo() throws Exception {
        // Here ProviderControls runs alone, with a fresh runtime and session and a listener
        // collecting each State it publishes.
        GeckoRuntime runtime = GeckoRuntime.create(context, new GeckoRuntimeSettings.Builder().build());
        GeckoSession session = new GeckoSession(new GeckoSessionSettings.Builder().build());
        List<ProviderControls.State> states = new ArrayList<>();
        ProviderControls controls = new ProviderControls(runtime, session, states::add);
        boolean[] attached = {false};
        controls.attach(() -> attached[0] = true);
        idle(0);
        assertTrue(attached[0]);
        WebExtension.Port port = connect(runtime, session, "https://player.shortener2.link/abc/iframe", true);
        // 300 zeros plus the trailing 7 give 301 entries.
        StringBuilder episodes = new StringBuilder("0");
        for (int i = 1; i < 300; i++) episodes.append(",0");
        state(port, "\"season\":20000,\"episode\":-2,\"seasons\":[3,3,-1,5,10001],\"episodes\":[" + episodes
                + ",7],\"positionMs\":604800001,\"durationMs\":604800000");
        port.getDelegate().onPortMessage(new JSONObject("{\"event\":\"other\"}"), port);
        // Season 20000 and episode -2 must sum to 0. Seasons lose the repeated 3, the -1 and
        // 10001. The 301 episodes are dropped whole, the 7 included. positionMs 604800001 becomes
        // -1, while 604800000, seven days, is kept. The other event publishes nothing.
        assertEquals(1, states.size());
        ProviderControls.State state = states.get(0);
        assertEquals(0, state.season + state.episode);
        assertEquals(List.of(3, 5), state.seasons);
        assertTrue(state.episodes.isEmpty());
        assertEquals(-1, state.positionMs);
        assertEquals(604_800_000L, state.durationMs);
        // Season 0, episode 10001 and seek -5 post nothing; only refresh0 goes out.
        controls.selectSeason(0);
        controls.selectEpisode(10_001);
        controls.seekTo(-5);
        controls.refresh();
        assertEquals("refresh0", posted(port));
        port.getDelegate().onDisconnect(port);
        // Disconnecting publishes the shared EMPTY instance, checked by identity.
        assertSame(ProviderControls.State.EMPTY, states.get(1));
    }
}
