/*
 * Checks how the catalogue bridge builds and delivers its movie list: the page-facing bridge is
 * called directly, and the script it evaluates on the WebView is read back. Feed data comes from a
 * local API replacement, and the cache is read and seeded through the app's shared preferences.
 * Each delivery ends in a mode string of live, cached or offline, and the tests wait on that
 * string. Between two waits for the same mode, the last evaluated script has to be replaced first,
 * or the wait would match the earlier delivery.
 */
package com.prinero.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.File;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogRepositoryTest extends Harness {
    /**
     * The same preference file the repository keeps its catalogue and its catalogUpdated timestamp
     * in, so tests can seed, corrupt or age the cache.
     */
    private final SharedPreferences cache =
            context.getSharedPreferences("kadr", 0);
    /**
     * The activity is fully set up so that its catalogue WebView exists and has the bridge
     * attached under the name Native.
     */
    private final WebView page = catalogView(
            Robolectric.buildActivity(MainActivity.class).setup().get());

    private static String item(int id, String title, String type) {
        return "{\"id\":" + id + ",\"title\":{\"russian\":\"" + title + "\"},\"type\":\"" + type + "\"}";
    }

    private static String feeds(String films, String series, String anime) {
        return "{\"popular\":{\"films\":[" + films + "],\"series\":[" + series + "],\"anime\":[" + anime + "]}}";
    }

    private MainActivity.CatalogBridge bridge() {
        return (MainActivity.CatalogBridge) shadowOf(page).getJavascriptInterface("Native");
    }

    /** Asks for the catalogue as the page does; returns what was delivered at once. */
    private String refresh() {
        // Delivery may happen at once from the cache before any network result arrives, so the
        // last evaluated script right after the call is the immediate delivery, or the previous
        // script if none came.
        bridge().refreshCatalog();
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    private String delivered(String mode) throws InterruptedException {
        return waitForScript(page, "\"" + mode + "\")");
    }

    private static String ids(String script) throws Exception {
        // The script has the form receiveCatalog([...],"mode"), so the array lies between the
        // first '(' and the last ','; this holds only while titles contain no comma. Each movie
        // becomes id followed by title, so two items give a string like "1Фильм2Двойник".
        JSONArray movies = new JSONArray(script.substring(script.indexOf('(') + 1, script.lastIndexOf(',')));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < movies.length(); i++) {
            ids.append(movies.getJSONObject(i).getInt("id")).append(movies.getJSONObject(i).getString("title"));
        }
        return ids.toString();
    }

    @Test
    public void feedsMergeByIdAndFreshCacheServesWithoutNetwork() throws Exception {
        // One data file is shared by both server runs; the server reads it again for each request,
        // so rewriting it later changes the answers.
        File data = folder.newFile();
        write(data, feeds(item(1, "Фильм", "FILM") + "," + item(2, "Двойник", "FILM"),
                item(2, "Копия", "TV_SERIES") + "," + item(3, "Сериал", "TV_SERIES"), item(4, "Аниме", "ANIME")));
        try (ApiServer server = ApiServer.start(data.toPath(), 443)) {
            refresh();
            // Feeds are taken in the order films, series, anime, and a repeated id keeps its first
            // item: id 2 stays "Двойник" from films and the series copy is dropped.
            assertEquals("1Фильм2Двойник3Сериал4Аниме", ids(delivered("live")));
        }
        assertTrue(cache.getLong("catalogUpdated", 0) > 0);
        // With the server closed, a just-updated cache is delivered at once and is still reported
        // as live.
        assertTrue(refresh().endsWith("\"live\")"));

        // Pushing the timestamp back 21 minutes makes the cache old enough that a refresh delivers
        // it at once as cached and then fetches the new feeds.
        cache.edit().putLong("catalogUpdated", System.currentTimeMillis() - 21 * 60 * 1000).apply();
        write(data, feeds(item(5, "Новый", "FILM"), "", ""));
        try (ApiServer server = ApiServer.start(data.toPath(), 443)) {
            assertEquals("1Фильм2Двойник3Сериал4Аниме", ids(refresh()));
            assertTrue(shadowOf(page).getLastEvaluatedJavascript().endsWith("\"cached\")"));
            assertEquals("5Новый", ids(delivered("live")));
        }
    }

    @Test
    public void failingFeedsFallBackToCacheOrOffline() throws Exception {
        // An empty list with the offline mode is what the page gets when there is neither a usable
        // cache nor a working feed.
        String offline = "window.Kadr && window.Kadr.receiveCatalog([],\"offline\")";
        refresh();
        assertEquals(offline, delivered("offline"));
        cache.edit().putString("catalog", "{corrupt").apply();
        // refreshHistory replaces the last evaluated script with a history delivery, so the next
        // wait for "offline" can only match a new catalogue delivery.
        bridge().refreshHistory();
        refresh();
        assertEquals(offline, delivered("offline"));

        // A readable cache with the oldest possible timestamp, and no server running, so every
        // fetch fails.
        cache.edit().putString("catalog", "[{\"id\":7,\"title\":\"Старый\"}]").putLong("catalogUpdated", 1).apply();
        assertEquals("7Старый", ids(refresh()));
        bridge().refreshHistory();
        assertEquals("7Старый", ids(delivered("cached")));
        // A failed fetch leaves the timestamp unchanged, so the stale cache is not made to look
        // fresh.
        assertEquals(1, cache.getLong("catalogUpdated", 0));
    }

    @Test
    public void failingOrOversizedFeedLeavesTheOthers() throws Exception {
        // The anime item alone is over 600 000 characters and the series feed is missing
        // altogether, yet the films feed must still be delivered.
        String huge = item(9, "x".repeat(600_000), "ANIME");
        try (ApiServer server = server("{\"popular\":{\"films\":[" + item(1, "Фильм", "FILM") + "],\"anime\":[" + huge + "]}}")) {
            refresh();
            assertEquals("1Фильм", ids(delivered("live")));
        }
    }

    @Test
    public void itemsAreNormalized() throws Exception {
        int year = LocalDate.now().getYear();
        // Five items in which only ids 1, 3 and 4 are valid. Id 0 is dropped, and id 2 is dropped
        // because it has no russian title and an empty original one.
        String films = "{\"id\":1,\"title\":{\"russian\":\" \",\"original\":\"Original\"},\"type\":\"FILM\","
                + "\"year\":" + year + ",\"genres\":[{\"name\":\"a\"},{\"name\":\" \"},{\"name\":\"b\"},{\"name\":\"c\"},"
                + "{\"name\":\"d\"},{\"name\":\"e\"},{\"name\":\"f\"},{\"name\":\"Аниме\"}],"
                + "\"gallery\":{\"posterUrl\":\"http://i.example.org/p.jpg\",\"coverUrl\":\"https://i.example.org/c.jpg\"},"
                + "\"rating\":{\"kinopoisk\":{\"value\":7.5}}},"
                + "{\"id\":0,\"title\":{\"russian\":\"Без id\"}},{\"id\":2,\"title\":{\"original\":\"\"}},"
                + "{\"id\":3,\"title\":{\"russian\":\"Сериал\"},\"type\":\"TV_SERIES\",\"year\":2001},"
                + "{\"id\":4,\"title\":{\"russian\":\"Аниме-сериал\"},\"type\":\"anime-series\"}";
        try (ApiServer server = server(feeds(films, "", ""))) {
            refresh();
            String script = delivered("live");
            JSONArray movies = new JSONArray(script.substring(script.indexOf('(') + 1, script.lastIndexOf(',')));
            assertEquals(3, movies.length());
            JSONObject first = movies.getJSONObject(0);
            // A blank russian title falls back to the original title.
            assertEquals("Original", first.getString("title"));
            // The genre "Аниме" turns a FILM into the anime kind.
            assertEquals("anime", first.getString("kind"));
            // Blank genre names are removed and the rest are cut to five, so "f" and "Аниме" are
            // lost.
            assertEquals("[\"a\",\"b\",\"c\",\"d\",\"e\"]", first.getJSONArray("genres").toString());
            // An http poster is cleared to an empty string, while the https cover becomes the
            // backdrop.
            assertEquals("", first.getString("poster"));
            assertEquals("https://i.example.org/c.jpg", first.getString("backdrop"));
            assertEquals(7.5, first.getDouble("rating"), 0);
            // The year equals the current year, which marks the film as a new release; the series
            // from 2001 is not marked, and a missing rating reads as 0.
            assertTrue(first.getBoolean("newRelease"));
            JSONObject series = movies.getJSONObject(1);
            assertEquals("series", series.getString("kind"));
            assertEquals(0, series.getDouble("rating"), 0);
            assertTrue(!series.getBoolean("newRelease"));
            // A type of "anime-series" is also mapped to the anime kind.
            assertEquals("anime", movies.getJSONObject(2).getString("kind"));
        }
    }
}
