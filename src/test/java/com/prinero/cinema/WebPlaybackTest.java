/*
 * Drives PlayerActivity's web playback by calling GeckoSession delegates as Gecko would and
 * reading the screen text. The blocker extension must be installed before the source page loads,
 * and navigation is kept to the source's host. Sources are tried in turn on timeouts, load errors
 * and crashes. MediaSession position reports resume and save progress, and a mirror's film page
 * serves when no player is listed.
 */
package com.prinero.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.NavigationDelegate.LoadRequest;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebExtensionController;
import org.mozilla.geckoview.WebRequestError;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class WebPlaybackTest extends Harness {
    private static final String UBLOCK = "uBlock0@raymondhill.net";
    private static final String EMBED = "https://video.example.net/embed/";

    /**
     * A page containing a slash is its own address; any other name is appended to EMBED, so "A"
     * gives /embed/A. With no pages the players array is empty.
     */
    private PlayerActivity web(int id, String mirror, String... pages) throws Exception {
        StringBuilder players = new StringBuilder();
        for (String page : pages) {
            players.append(players.length() == 0 ? "" : ",").append("{\"type\":\"").append(page)
                    .append("\",\"iframeUrl\":\"").append(page.contains("/") ? "" : EMBED).append(page).append("\"}");
        }
        try (ApiServer server = server("{\"players\":{\"" + id + "\":[" + players + "]}}")) {
            return player(playerIntent(id, "Фильм", "film").putExtra("mirror", mirror)).get();
        }
    }

    @Test
    public void blockerIsInstalledFromItsAddressBeforeThePageLoads() throws Exception {
        PlayerActivity player = web(302, null, "A");
        assertTrue(screen(player).contains("Подключаем uBlock Origin…"));
        WebExtensionController.PromptDelegate prompt = extensions().getPromptDelegate();
        // Installation needs both the UBLOCK id and the XPI address, so the right address with
        // another id is denied, and so is the right id from another address.
        assertFalse(value(prompt.onInstallPromptRequest(new WebExtension(XPI, "other@example.org",
                new WebExtension.MetaData(true, XPI, null)), null, null, null)).isPermissionsGranted);
        assertFalse(value(prompt.onInstallPromptRequest(new WebExtension("https://evil.example.org/u.xpi", UBLOCK,
                new WebExtension.MetaData(true, "https://evil.example.org/u.xpi", null)), null, null, null)).isPermissionsGranted);
        downloadBlocker(true);
        assertTrue(screen(player).contains("uBlock Origin включён"));
        // After the blocker is in, the embed page of A is the only address loaded.
        assertEquals(List.of(EMBED + "A"), session(player).getLoadedUris());
    }

    @Test
    public void blockerFailureLeavesReloadWhichEnablesAListedBlocker() throws Exception {
        PlayerActivity player = web(302, null, "A");
        // With no blocker for 25 seconds the failure message and Обновить appear.
        idle(25_000);
        assertTrue(screen(player).contains("uBlock Origin не подключился"));
        button(player, "Обновить").performClick();
        idle(0);
        // After downloadBlocker(false) the page still asks for the blocker with Обновить enabled.
        // The next press enables the first extension in the controller's list.
        downloadBlocker(false);
        assertTrue(screen(player).contains("Для веб-плеера нужен uBlock Origin. Нажмите «Обновить»"));
        assertTrue(button(player, "Обновить").isEnabled());
        button(player, "Обновить").performClick();
        idle(0);
        assertTrue(screen(player).contains("uBlock Origin включён"));
        assertTrue(value(extensions().list()).get(0).metaData.enabled);
    }

    @Test
    public void navigationStaysOnTheSourceSiteAndPermissionsAreDenied() throws Exception {
        PlayerActivity player = web(302, null, "A");
        downloadBlocker(true);
        GeckoSession session = session(player);
        GeckoSession.NavigationDelegate navigation = session.getNavigationDelegate();
        // The columns are address, request target, top-level decision and subframe decision. A
        // subdomain of the source passes both. Another host, about:blank and about:srcdoc pass
        // only as subframes. Plain http and target 2 are denied in both.
        String[][] cases = {
                {"https://www.video.example.net/next", "1", "ALLOW", "ALLOW"},
                {"https://ads.example.com/", "1", "DENY", "ALLOW"},
                {"http://video.example.net/", "1", "DENY", "DENY"},
                {"https://video.example.net/pop", "2", "DENY", "DENY"},
                {"about:blank", "1", "DENY", "ALLOW"},
                {"about:srcdoc", "1", "DENY", "ALLOW"}};
        for (String[] row : cases) {
            LoadRequest request = new LoadRequest(row[0], Integer.parseInt(row[1]));
            assertEquals(row[0], AllowOrDeny.valueOf(row[2]), value(navigation.onLoadRequest(session, request)));
            assertEquals(row[0], AllowOrDeny.valueOf(row[3]), value(navigation.onSubframeLoadRequest(session, request)));
        }
        // Content permissions are denied even for the source's own address.
        assertEquals((Integer) GeckoSession.PermissionDelegate.PERMISSION_DENY, value(session.getPermissionDelegate()
                .onContentPermissionRequest(session, new GeckoSession.PermissionDelegate.ContentPermission(EMBED))));
        // With a full-URL source, the allowed host follows that URL.
        session = session(web(303, null, "https://player-router.example/kp/303"));
        downloadBlocker(true);
        navigation = session.getNavigationDelegate();
        assertEquals(AllowOrDeny.ALLOW, value(navigation.onLoadRequest(session, new LoadRequest("https://n2.player-router.example/p", 1))));
        assertEquals(AllowOrDeny.DENY, value(navigation.onLoadRequest(session, new LoadRequest("https://ads.example.com/", 1))));
    }

    @Test
    public void slowBrokenOrCrashedPagesFailOverToTheNextSource() throws Exception {
        PlayerActivity player = web(302, null, "A", "B", "C", "D");
        downloadBlocker(true);
        // A gets no page events for 12 seconds and times out. After each failure message the test
        // idles a second before sending the next source's events.
        idle(12_000);
        assertTrue(screen(player).contains("Истекло время загрузки страницы"));
        idle(1_000);
        GeckoSession session = session(player);
        session.getProgressDelegate().onPageStart(session, EMBED + "B");
        session.getProgressDelegate().onPageStop(session, true);
        assertTrue(screen(player).contains("Нажмите ▶ внутри плеера B."));
        // B stopped loading but never painted, so 16 seconds later it counts as not displayed.
        idle(16_000);
        assertTrue(screen(player).contains("Не удалось отобразить веб-плеер"));
        idle(1_000);
        session = session(player);
        session.getProgressDelegate().onPageStart(session, EMBED + "C");
        session.getNavigationDelegate().onLoadError(session, EMBED + "C", new WebRequestError("unreachable"));
        assertTrue(screen(player).contains("Страница источника недоступна"));
        idle(1_000);
        session = session(player);
        session.getProgressDelegate().onPageStart(session, EMBED + "D");
        session.getProgressDelegate().onPageStop(session, true);
        // Because D painted, 16 quiet seconds bring only a hint, not a failover. Its crash then
        // ends the list, since D is the last source.
        session.getContentDelegate().onFirstContentfulPaint(session);
        idle(16_000);
        assertTrue(screen(player).contains("Если плеер не отвечает, смените источник."));
        session.getContentDelegate().onCrash(session);
        idle(1_000);
        assertTrue(screen(player).contains("Не удалось запустить ни один источник"));
    }

    @Test
    public void mediaSessionProgressConfirmsSavesAndResumesOnce() throws Exception {
        WatchHistory.save(context, 302, "Фильм", "film", 0, 0, 120_000, 600_000, false);
        PlayerActivity player = web(302, null, "A");
        downloadBlocker(true);
        GeckoSession session = session(player);
        MediaSession.Delegate delegate = session.getMediaSessionDelegate();
        MediaSession media = new MediaSession();
        delegate.onActivated(session, media);
        delegate.onFeatures(session, media, MediaSession.Feature.SEEK_TO);
        // Samples at rate 0 keep the loading message up. Only after onPlay, with rate-1 samples
        // moving from 2 to 4 s, does it clear and the single seekTo the saved 120 s go out.
        sample(session, media, 0, 0);
        idle(2_000);
        sample(session, media, 2, 0);
        assertTrue(screen(player).contains("Загружаем A…"));
        delegate.onPlay(session, media);
        sample(session, media, 2, 1);
        idle(2_000);
        sample(session, media, 4, 1);
        assertFalse(screen(player).contains("Загружаем A…"));
        assertEquals(List.of("seekTo 120.0"), media.getCommands());
        // Samples run from 120 to 130 s in steps of 2. The jump to 400 s brings no second seek,
        // and pausing stores 130000 ms, not the jump.
        for (int second = 120; second <= 130; second += 2) {
            sample(session, media, second, 1);
            idle(2_000);
        }
        sample(session, media, 400, 1);
        assertEquals(List.of("seekTo 120.0"), media.getCommands());
        delegate.onPause(session, media);
        assertEquals(130_000, WatchHistory.latest(context, 302).optLong("positionMs"));
        // After a pause, play/pause sends play, and fast forward sends seekForward.
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(0, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, new KeyEvent(0, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals(List.of("seekTo 120.0", "play", "seekForward"), media.getCommands());
    }

    /**
     * The duration is fixed at 600 s to match the 600000 ms saved in history, and rate 0 means the
     * position is not advancing.
     */
    private static void sample(GeckoSession session, MediaSession media, double seconds, double rate) {
        session.getMediaSessionDelegate().onPositionState(session, media,
                new MediaSession.PositionState(600, seconds, rate));
    }

    @Test
    public void filmPageIsTheLastChoiceAndItsFullscreenLeavesWithBack() throws Exception {
        // No players are listed, so the mirror's film page for 303 loads.
        PlayerActivity player = web(303, "https://mirror.example.org");
        downloadBlocker(true);
        GeckoSession session = session(player);
        assertEquals(List.of("https://mirror.example.org/film/303"), session.getLoadedUris());
        session.getProgressDelegate().onPageStart(session, "https://mirror.example.org/film/303");
        session.getProgressDelegate().onPageStop(session, true);
        assertTrue(screen(player).contains("Выберите плеер на странице фильма."));
        // Fullscreen hides Назад. The first back press leaves fullscreen and brings it back, and
        // the second finishes the activity.
        session.getContentDelegate().onFullScreen(session, true);
        assertFalse(screen(player).contains("Назад"));
        player.onBackPressed();
        assertTrue(screen(player).contains("Назад"));
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }
}
