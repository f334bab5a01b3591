/*
 * Covers the player screen from list fetch to playback. Tests check source order and the memory of
 * a chosen source, failover and dead-source marking, the rate-limit wait, season and episode
 * choice with watched marks, media keys, fullscreen and back, and saving progress in watch
 * history. Each test registers shadowed streams with media, serves a player list for one movie id,
 * starts the activity through player, and then moves time on with idle so that timeouts and
 * progress saves happen without real waiting. Outcomes are read from the visible screen text, from
 * dialog items, and from the app's shared preferences and WatchHistory.
 */
package com.prinero.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends Harness {
    private static final String CDN = "https://cdn.example.org/";

    /**
     * The episode title is set to the file name, so episode dialogs show which file each entry
     * plays.
     */
    private static String direct(String type, int season, int episode, String file) {
        return "{\"type\":\"" + type + "\",\"season\":" + season + ",\"episode\":" + episode
                + ",\"episodeTitle\":\"" + file + "\",\"mediaUrl\":\"" + CDN + file + "\"}";
    }

    /**
     * The players object is keyed by the movie id as a string; its value is the list of sources
     * for that movie.
     */
    private ApiServer players(int id, String... players) throws Exception {
        return server("{\"players\":{\"" + id + "\":[" + String.join(",", players) + "]}}");
    }

    private static Intent noMirror(Intent intent) {
        // Without a mirror the source dialogs lack the movie-page entry that the mirrored tests
        // show.
        return intent.putExtra("mirror", (String) null);
    }

    @Test
    public void firstSourcePlaysNativelyAndProgressIsKept() throws Exception {
        media(CDN + "1-1.mp4", 60_000);
        try (ApiServer server = players(401, direct("Veoveo", 1, 1, "1-1.mp4"), direct("Veoveo", 1, 2, "1-2.mp4"))) {
            PlayerActivity player = player(playerIntent(401, "Тихая гавань", "series")).get();
            render();
            assertFalse(screen(player).contains("Загружаем"));
            // Rendering a frame makes the app remember the source type for this movie id.
            assertEquals("Veoveo", context.getSharedPreferences("kadr_player_sources", 0).getString("401", null));
            idle(6_000);
            JSONObject saved = WatchHistory.episode(context, 401, 1, 1);
            // After 6 s of playback, at least 4 s of position must already be saved, and the
            // episode must not yet be complete.
            assertTrue(saved.optLong("positionMs") >= 4_000 && !saved.optBoolean("completed"));
            assertEquals("Тихая гавань", saved.optString("title"));
            // Running past the 60 s duration marks the episode as complete.
            idle(60_000);
            assertTrue(WatchHistory.episode(context, 401, 1, 1).optBoolean("completed"));
        }
    }

    @Test
    public void failingSourcesAreMarkedDeadAndTheNextIsTried() throws Exception {
        // The first source fails as soon as its data source is set, and the second prepares but
        // never reports a first frame.
        unreachable(CDN + "missing.mp4");
        media(CDN + "silent.mp4", 60_000);
        try (ApiServer server = players(301, direct("Broken", 0, 0, "missing.mp4"), direct("Silent", 0, 0, "silent.mp4"))) {
            PlayerActivity player = player(noMirror(playerIntent(301, "Фильм", "film"))).get();
            idle(100);
            assertTrue(screen(player).contains("Не удалось воспроизвести видео. Проверяем другие источники…"));
            // About a second after the failure message, the next source is loaded.
            idle(1_000);
            assertTrue(screen(player).contains("Загружаем Silent…"));
            // 25 s without a first frame ends in a timeout, and once every source has failed, the
            // final message is shown.
            idle(25_000);
            assertTrue(screen(player).contains("Истекло время ожидания видео"));
            idle(1_000);
            assertTrue(screen(player).contains("Не удалось запустить ни один источник"));
            long deadUntil = context.getSharedPreferences("kadr_source_health", 0).getLong(CDN + "silent.mp4", 0);
            // The silent stream is marked dead until more than five hours from now, in the
            // source-health preferences keyed by stream URL.
            assertTrue(deadUntil > System.currentTimeMillis() + 5 * 3_600_000L);

            // A new launch skips the dead source and the failing one, so no source is left, yet
            // refreshing stays possible.
            PlayerActivity again = player(noMirror(playerIntent(301, "Фильм", "film"))).get();
            assertTrue(screen(again).contains("Для этого видео пока нет источников."));
            assertTrue(button(again, "Обновить").isEnabled());
        }
    }

    @Test
    public void rateLimitedListWaitsForRetryAfterBeforeReload() throws Exception {
        media(CDN + "a.mp4", 60_000);
        // The list answer is a 429 with a 30 s retry-after, which starts the cooldown that the
        // harness otherwise resets.
        try (ApiServer server = server("{\"players\":{\"9\":{\"status\":429,\"retryAfter\":\"30\"}}}")) {
            PlayerActivity player = player(noMirror(playerIntent(9, "Фильм", "film"))).get();
            assertTrue(screen(player).contains("Сервис ограничил запросы"));
            server.close();
            try (ApiServer listed = players(9, direct("A", 0, 0, "a.mp4"))) {
                button(player, "Обновить").performClick();
                // The server now has a list, but the click within the cooldown still shows the
                // limit message without asking it.
                waitFor(() -> screen(player).contains("Сервис ограничил запросы"));
                // Advancing Robolectric's clock by the 30 s ends the cooldown, so the next click
                // fetches the list and loads A.
                idle(30_000);
                button(player, "Обновить").performClick();
                waitFor(() -> screen(player).contains("Загружаем A…"));
            }
        }
    }

    @Test
    public void sourcesAreOrderedAndChosenWithTranslations() throws Exception {
        media(CDN + "alpha.mp4", 60_000);
        media(CDN + "dub.mp4", 60_000);
        // Alpha was remembered for this movie, so it is listed and started first, ahead of the
        // server's order.
        context.getSharedPreferences("kadr_player_sources", 0).edit().putString("301", "Alpha").apply();
        String beta = "{\"type\":\"Beta\",\"mediaUrl\":\"" + CDN + "beta.mp4\",\"translations\":"
                + "[{\"name\":\"Дубляж\",\"quality\":\"1080p\",\"mediaUrl\":\"" + CDN + "dub.mp4\"}]}";
        try (ApiServer server = players(301, "{\"type\":\"Embf\",\"iframeUrl\":\"https://api.embf.net/embed/movie/301\"}",
                beta, direct("Alpha", 0, 0, "alpha.mp4"))) {
            PlayerActivity player = player(playerIntent(301, "Фильм", "film")).get();
            button(player, "Alpha").performClick();
            // A source with translations is marked with ▸, and the movie page comes last because a
            // mirror is set. Picking Beta opens its submenu, where item 1 is the dub rather than
            // the base player.
            assertEquals("Alpha|Beta ▸|Embf|Страница фильма", pick(1));
            assertEquals("Открыть плеер|Дубляж · 1080p", pick(1));
            assertTrue(screen(player).contains("Дубляж · 1080p ▾"));
            render();
            // The remembered source becomes the type of the translation's parent, Beta.
            assertEquals("Beta", context.getSharedPreferences("kadr_player_sources", 0).getString("301", null));
            button(player, "Обновить").performClick();
            // Refresh reloads the chosen translation rather than the first source.
            assertTrue(screen(player).contains("Загружаем Дубляж · 1080p…"));
        }
    }

    @Test
    public void seasonAndEpisodeAreChosenWithWatchedMarks() throws Exception {
        WatchHistory.save(context, 401, "Тихая гавань", "series", 1, 2, 0, 0, true);
        // Episode 1·2 is saved as watched and 2·1 as started at 120 s, so the player opens 2·1 and
        // seeks to that position.
        WatchHistory.save(context, 401, "Тихая гавань", "series", 2, 1, 120_000, 600_000, false);
        media(CDN + "2-1.mp4", 600_000);
        media(CDN + "1-2.mp4", 600_000);
        try (ApiServer server = players(401, direct("A", 1, 1, "1-1.mp4"), direct("A", 1, 2, "1-2.mp4"),
                direct("A", 2, 1, "2-1.mp4"))) {
            PlayerActivity player = player(playerIntent(401, "Тихая гавань", "series")).get();
            idle(100);
            assertTrue(mediaPlayer.getCurrentPosition() >= 120_000);
            button(player, "Сезон 2 · Серия 1").performClick();
            assertEquals("Сезон 1|Сезон 2", pick(1));
            // Season 2 lists only its first episode, marked as started; -1 leaves the dialog open
            // without choosing.
            assertEquals("Серия 1 · 2-1.mp4 · начато", pick(-1));
            button(player, "Сезон 2 · Серия 1").performClick();
            pick(0);
            // Going back to season 1 shows episode 2 as watched; choosing it starts from the
            // beginning, since a finished episode does not resume.
            assertEquals("Серия 1 · 1-1.mp4|Серия 2 · 1-2.mp4 · просмотрено", pick(1));
            assertTrue(screen(player).contains("Сезон 1 · Серия 2 ▾"));
            idle(100);
            assertTrue(mediaPlayer.getCurrentPosition() < 1_000);
        }
    }

    @Test
    public void fullscreenBackAndMediaKeys() throws Exception {
        media(CDN + "a.mp4", 600_000);
        try (ApiServer server = players(301, direct("A", 0, 0, "a.mp4"))) {
            ActivityController<PlayerActivity> controller = player(playerIntent(301, "Фильм", "film"));
            PlayerActivity player = controller.get();
            render();
            // PAUSE only pauses and PLAY_PAUSE toggles, so the second key resumes. FAST_FORWARD
            // skips ahead by at least 10 s.
            player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(0, KeyEvent.KEYCODE_MEDIA_PAUSE));
            assertFalse(mediaPlayer.isPlaying());
            player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(0, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            assertTrue(mediaPlayer.isPlaying());
            player.onKeyDown(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, new KeyEvent(0, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
            idle(10);
            assertTrue(mediaPlayer.getCurrentPosition() >= 10_000);

            // Fullscreen hides the Назад button; the first back leaves fullscreen and keeps the
            // activity, and only the second back finishes it.
            button(player, "⛶").performClick();
            assertFalse(screen(player).contains("Назад"));
            player.onBackPressed();
            assertTrue(screen(player).contains("Назад"));
            assertFalse(player.isFinishing());
            player.onBackPressed();
            assertTrue(player.isFinishing());
        }
    }

    @Test
    public void resumeCompletesNearTheEndAndRecreationKeepsTheChoice() throws Exception {
        media(CDN + "1-2.mp4", 600_000);
        media(CDN + "1-2b.mp4", 600_000);
        Intent resume = playerIntent(401, "Тихая гавань", "series")
                .putExtra("season", 1).putExtra("episode", 2).putExtra("resumePositionMs", 560_000L);
        try (ApiServer server = players(401, direct("A", 1, 1, "1-1.mp4"), direct("A", 1, 2, "1-2.mp4"),
                direct("B", 1, 2, "1-2b.mp4"))) {
            ActivityController<PlayerActivity> controller = player(resume);
            render();
            idle(6_000);
            JSONObject saved = WatchHistory.episode(context, 401, 1, 2);
            // After 6 s the saved position is at least 565 s and not yet complete; 5 s later the
            // episode counts as completed, before the stream reaches its end.
            assertTrue(saved.optLong("positionMs") >= 565_000 && !saved.optBoolean("completed"));
            idle(5_000);
            assertTrue(WatchHistory.episode(context, 401, 1, 2).optBoolean("completed"));

            button(controller.get(), "Плеер 2").performClick();
            assertEquals("Плеер 2|B|Страница фильма", pick(1));
            // Recreating the activity keeps both the chosen source B and the episode, and loads B
            // again.
            controller.recreate();
            waitFor(() -> screen(controller.get()).contains("Загружаем B…"));
            assertTrue(screen(controller.get()).contains("Сезон 1 · Серия 2 ▾"));
        }
    }
}
