package com.prinero.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static final String CDN = "https://cdn.example.org/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        Harness.resetProcessState();
    }

    private static String direct(String type, int season, int episode, String file) {
        return "{\"type\":\"" + type + "\",\"season\":" + season + ",\"episode\":" + episode
                + ",\"episodeTitle\":\"" + file + "\",\"mediaUrl\":\"" + CDN + file + "\"}";
    }

    private ApiServer players(int id, String... players) throws Exception {
        return Harness.server(folder, "{\"players\":{\"" + id + "\":[" + String.join(",", players) + "]}}");
    }

    private static Intent noMirror(Intent intent) {
        return intent.putExtra("mirror", (String) null);
    }

    @Test
    public void firstSourcePlaysNativelyAndProgressIsKept() throws Exception {
        Harness.media(CDN + "1-1.mp4", 60_000);
        try (ApiServer server = players(401, direct("Veoveo", 1, 1, "1-1.mp4"), direct("Veoveo", 1, 2, "1-2.mp4"))) {
            PlayerActivity player = Harness.player(Harness.playerIntent(401, "Тихая гавань", "series")).get();
            Harness.render();
            assertFalse(Harness.screen(player).contains("Загружаем"));
            assertEquals("Veoveo", context.getSharedPreferences("kadr_player_sources", 0).getString("401", null));
            Harness.idle(6_000);
            JSONObject saved = WatchHistory.episode(context, 401, 1, 1);
            assertTrue(saved.optLong("positionMs") >= 4_000 && !saved.optBoolean("completed"));
            assertEquals("Тихая гавань", saved.optString("title"));
            Harness.idle(60_000);
            assertTrue(WatchHistory.episode(context, 401, 1, 1).optBoolean("completed"));
        }
    }

    @Test
    public void failingSourcesAreMarkedDeadAndTheNextIsTried() throws Exception {
        Harness.unreachable(CDN + "missing.mp4");
        Harness.media(CDN + "silent.mp4", 60_000);
        try (ApiServer server = players(301, direct("Broken", 0, 0, "missing.mp4"), direct("Silent", 0, 0, "silent.mp4"))) {
            PlayerActivity player = Harness.player(noMirror(Harness.playerIntent(301, "Фильм", "film"))).get();
            Harness.idle(100);
            assertTrue(Harness.screen(player).contains("Не удалось воспроизвести видео. Проверяем другие источники…"));
            Harness.idle(1_000);
            assertTrue(Harness.screen(player).contains("Загружаем Silent…"));
            Harness.idle(25_000);
            assertTrue(Harness.screen(player).contains("Истекло время ожидания видео"));
            Harness.idle(1_000);
            assertTrue(Harness.screen(player).contains("Не удалось запустить ни один источник"));
            long deadUntil = context.getSharedPreferences("kadr_source_health", 0).getLong(CDN + "silent.mp4", 0);
            assertTrue(deadUntil > System.currentTimeMillis() + 5 * 3_600_000L);

            PlayerActivity again = Harness.player(noMirror(Harness.playerIntent(301, "Фильм", "film"))).get();
            assertTrue(Harness.screen(again).contains("Для этого видео пока нет источников."));
            assertTrue(Harness.button(again, "Обновить").isEnabled());
        }
    }

    @Test
    public void rateLimitedListWaitsForRetryAfterBeforeReload() throws Exception {
        Harness.media(CDN + "a.mp4", 60_000);
        try (ApiServer server = Harness.server(folder, "{\"players\":{\"9\":{\"status\":429,\"retryAfter\":\"30\"}}}")) {
            PlayerActivity player = Harness.player(noMirror(Harness.playerIntent(9, "Фильм", "film"))).get();
            assertTrue(Harness.screen(player).contains("Сервис ограничил запросы"));
            server.close();
            try (ApiServer listed = players(9, direct("A", 0, 0, "a.mp4"))) {
                Harness.button(player, "Обновить").performClick();
                Harness.waitFor(() -> Harness.screen(player).contains("Сервис ограничил запросы"));
                Harness.idle(30_000);
                Harness.button(player, "Обновить").performClick();
                Harness.waitFor(() -> Harness.screen(player).contains("Загружаем A…"));
            }
        }
    }

    @Test
    public void sourcesAreOrderedAndChosenWithTranslations() throws Exception {
        Harness.media(CDN + "alpha.mp4", 60_000);
        Harness.media(CDN + "dub.mp4", 60_000);
        context.getSharedPreferences("kadr_player_sources", 0).edit().putString("301", "Alpha").apply();
        String beta = "{\"type\":\"Beta\",\"mediaUrl\":\"" + CDN + "beta.mp4\",\"translations\":"
                + "[{\"name\":\"Дубляж\",\"quality\":\"1080p\",\"mediaUrl\":\"" + CDN + "dub.mp4\"}]}";
        try (ApiServer server = players(301, "{\"type\":\"Embf\",\"iframeUrl\":\"https://api.embf.net/embed/movie/301\"}",
                beta, direct("Alpha", 0, 0, "alpha.mp4"))) {
            PlayerActivity player = Harness.player(Harness.playerIntent(301, "Фильм", "film")).get();
            Harness.button(player, "Alpha").performClick();
            assertEquals("Alpha|Beta ▸|Embf|Страница фильма", Harness.pick(1));
            assertEquals("Открыть плеер|Дубляж · 1080p", Harness.pick(1));
            assertTrue(Harness.screen(player).contains("Дубляж · 1080p ▾"));
            Harness.render();
            assertEquals("Beta", context.getSharedPreferences("kadr_player_sources", 0).getString("301", null));
            Harness.button(player, "Обновить").performClick();
            assertTrue(Harness.screen(player).contains("Загружаем Дубляж · 1080p…"));
        }
    }

    @Test
    public void seasonAndEpisodeAreChosenWithWatchedMarks() throws Exception {
        WatchHistory.save(context, 401, "Тихая гавань", "series", 1, 2, 0, 0, true);
        WatchHistory.save(context, 401, "Тихая гавань", "series", 2, 1, 120_000, 600_000, false);
        Harness.media(CDN + "2-1.mp4", 600_000);
        Harness.media(CDN + "1-2.mp4", 600_000);
        try (ApiServer server = players(401, direct("A", 1, 1, "1-1.mp4"), direct("A", 1, 2, "1-2.mp4"),
                direct("A", 2, 1, "2-1.mp4"))) {
            PlayerActivity player = Harness.player(Harness.playerIntent(401, "Тихая гавань", "series")).get();
            Harness.idle(100);
            assertTrue(Harness.mediaPlayer.getCurrentPosition() >= 120_000);
            Harness.button(player, "Сезон 2 · Серия 1").performClick();
            assertEquals("Сезон 1|Сезон 2", Harness.pick(1));
            assertEquals("Серия 1 · 2-1.mp4 · начато", Harness.pick(-1));
            Harness.button(player, "Сезон 2 · Серия 1").performClick();
            Harness.pick(0);
            assertEquals("Серия 1 · 1-1.mp4|Серия 2 · 1-2.mp4 · просмотрено", Harness.pick(1));
            assertTrue(Harness.screen(player).contains("Сезон 1 · Серия 2 ▾"));
            Harness.idle(100);
            assertTrue(Harness.mediaPlayer.getCurrentPosition() < 1_000);
        }
    }

    @Test
    public void fullscreenBackAndMediaKeys() throws Exception {
        Harness.media(CDN + "a.mp4", 600_000);
        try (ApiServer server = players(301, direct("A", 0, 0, "a.mp4"))) {
            ActivityController<PlayerActivity> controller = Harness.player(Harness.playerIntent(301, "Фильм", "film"));
            PlayerActivity player = controller.get();
            Harness.render();
            player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(0, KeyEvent.KEYCODE_MEDIA_PAUSE));
            assertFalse(Harness.mediaPlayer.isPlaying());
            player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(0, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            assertTrue(Harness.mediaPlayer.isPlaying());
            player.onKeyDown(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, new KeyEvent(0, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
            Harness.idle(10);
            assertTrue(Harness.mediaPlayer.getCurrentPosition() >= 10_000);

            Harness.button(player, "⛶").performClick();
            assertFalse(Harness.screen(player).contains("Назад"));
            player.onBackPressed();
            assertTrue(Harness.screen(player).contains("Назад"));
            assertFalse(player.isFinishing());
            player.onBackPressed();
            assertTrue(player.isFinishing());
        }
    }

    @Test
    public void resumeCompletesNearTheEndAndRecreationKeepsTheChoice() throws Exception {
        Harness.media(CDN + "1-2.mp4", 600_000);
        Harness.media(CDN + "1-2b.mp4", 600_000);
        Intent resume = Harness.playerIntent(401, "Тихая гавань", "series")
                .putExtra("season", 1).putExtra("episode", 2).putExtra("resumePositionMs", 560_000L);
        try (ApiServer server = players(401, direct("A", 1, 1, "1-1.mp4"), direct("A", 1, 2, "1-2.mp4"),
                direct("B", 1, 2, "1-2b.mp4"))) {
            ActivityController<PlayerActivity> controller = Harness.player(resume);
            Harness.render();
            Harness.idle(6_000);
            JSONObject saved = WatchHistory.episode(context, 401, 1, 2);
            assertTrue(saved.optLong("positionMs") >= 565_000 && !saved.optBoolean("completed"));
            Harness.idle(5_000);
            assertTrue(WatchHistory.episode(context, 401, 1, 2).optBoolean("completed"));

            Harness.button(controller.get(), "Плеер 2").performClick();
            assertEquals("Плеер 2|B|Страница фильма", Harness.pick(1));
            controller.recreate();
            Harness.waitFor(() -> Harness.screen(controller.get()).contains("Загружаем B…"));
            assertTrue(Harness.screen(controller.get()).contains("Сезон 1 · Серия 2 ▾"));
        }
    }
}
