package com.prinero.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackSourcesTest extends Harness {
    private static final String LIMITED = "Сервис ограничил запросы. Попробуйте чуть позже.";

    private static JSONObject player(String type, int season, int episode, String media, String iframe)
            throws Exception {
        return new JSONObject().put("type", type).put("season", season).put("episode", episode)
                .put("mediaUrl", media).put("iframeUrl", iframe);
    }

    @Test
    public void parseKeepsPlayableDistinctSourcesAndSortedEpisodes() throws Exception {
        JSONArray translations = new JSONArray()
                .put(new JSONObject().put("name", "Dub\u0007").put("quality", "1080p").put("mediaUrl", "https://cdn.example.org/c-dub.webm"))
                .put(new JSONObject().put("name", "").put("mediaUrl", "https://cdn.example.org/c-x.mp4"))
                .put(new JSONObject().put("name", "Same").put("mediaUrl", "https://cdn.example.org/c.mp4"))
                .put(new JSONObject().put("name", "Insecure").put("mediaUrl", "http://cdn.example.org/c-i.mp4"));
        for (int i = 0; i < 45; i++) {
            translations.put(new JSONObject().put("name", "T" + i).put("mediaUrl", "https://cdn.example.org/t" + i + ".mp4"));
        }
        JSONArray players = new JSONArray()
                .put(player("Veoveo", 0, 0, "https://cdn.example.org/a.m3u8", null))
                .put(player("Veoveo", 2, 1, "https://cdn.example.org/b.bin", "https://api.embf.net/embed/movie/1")
                        .put("episodeTitle", "Вторая"))
                .put(player("Плохой тип!", 1, 3, "https://cdn.example.org/c.mp4", null).put("translations", translations))
                .put(player("Copy", 0, 0, "https://cdn.example.org/a.m3u8", null))
                .put(player("Userinfo", 1, 1, null, "https://user@api.embf.net/embed/movie/1"))
                .put("not a player");
        for (int i = 0; i < 15; i++) players.put(player("P" + i, 0, 0, "https://cdn.example.org/" + i + ".mp4", null));
        PlaybackSources.Result result = PlaybackSources.parse(new JSONObject().put("data", players));

        assertNull(result.message);
        assertEquals(12, result.sources.size());
        List<String> labels = result.sources.stream().map(s -> s.label).collect(Collectors.toList());
        assertEquals(List.of("Veoveo", "Плеер 2", "Плеер 3", "P0"), labels.subList(0, 4));
        PlaybackSources.Source embed = result.sources.get(1);
        assertFalse(embed.direct);
        assertEquals("https://api.embf.net/embed/movie/1", embed.uri.toString());
        assertEquals("application/x-mpegURL", result.sources.get(0).mimeType);
        List<PlaybackSources.Source> variants = result.sources.get(2).translations;
        assertEquals(40, variants.size());
        assertEquals("Dub · 1080p", variants.get(0).label);
        assertEquals(3, variants.get(0).episode);
        assertEquals("T0", variants.get(1).label);
        assertEquals("1:3 2:1Вторая", result.episodes.stream()
                .map(e -> e.season + ":" + e.episode + e.title).collect(Collectors.joining(" ")));
        assertTrue(PlaybackSources.parse(new JSONObject()).sources.isEmpty());
    }

    @Test
    public void mediaTypesAndAddresses() throws Exception {
        String[][] types = {
                {"https://h.example.org/v", "application/vnd.apple.mpegurl; charset=utf-8", "application/x-mpegURL"},
                {"https://h.example.org/v.MPD", null, "application/dash+xml"},
                {"https://h.example.org/v.mp4?x=.html", "text/html", "video/mp4"},
                {"https://h.example.org/v.m4v", null, "video/mp4"},
                {"https://h.example.org/v.webm", "VIDEO/WEBM", "video/webm"},
                {"https://h.example.org/v.m3u8", null, "application/x-mpegURL"},
                {"https://h.example.org/embed", null, null}};
        for (String[] row : types) {
            assertEquals(row[0], row[2], PlaybackSources.mediaMimeType(new URI(row[0]), row[1]));
        }
        assertEquals("https://cdn.example.org:443/a?b#c",
                PlaybackSources.httpsUri("https://cdn.example.org:443/a?b#c").toString());
        for (String refused : new String[] {null, "http://cdn.example.org/a", "https://u@cdn.example.org/",
                "https://cdn.example.org:8443/", "https://localhost/", "https://printer.local/",
                "https://127.0.0.1/", "https://cdn example.org/", "https://cdn.example.org/" + "a".repeat(8200)}) {
            assertNull(refused, PlaybackSources.httpsUri(refused));
        }
    }

    @Test
    public void rateLimitHoldsRequestsForRetryAfter() throws Exception {
        File data = folder.newFile();
        String playable = "{\"players\":{\"7\":[{\"type\":\"A\",\"mediaUrl\":\"https://cdn.example.org/a.mp4\"}]}}";
        Object[][] cases = {{"\"2\"", 5}, {"\"30\"", 30}, {"\"900\"", 300}, {null, 60}, {"\"soon\"", 60}};
        try (ApiServer server = ApiServer.start(data.toPath(), 443)) {
            for (Object[] row : cases) {
                resetProcessState();
                write(data, "{\"players\":{\"7\":{\"status\":429"
                        + (row[0] == null ? "" : ",\"retryAfter\":" + row[0]) + "}}}");
                assertEquals(LIMITED, PlaybackSources.fetch(7).message);
                write(data, playable);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds((Integer) row[1] - 1));
                assertEquals(LIMITED, PlaybackSources.fetch(7).message);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertEquals(1, PlaybackSources.fetch(7).sources.size());
            }
            write(data, "{\"players\":{\"7\":{\"status\":503}}}");
            assertEquals("Список плееров сейчас недоступен.", PlaybackSources.fetch(7).message);
            assertTrue(PlaybackSources.fetch(8).sources.isEmpty());
        }
        assertEquals("Список плееров сейчас недоступен.", PlaybackSources.fetch(7).message);
    }
}
