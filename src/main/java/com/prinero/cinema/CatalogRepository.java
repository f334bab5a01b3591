/*
 * Builds one merged movie catalogue from three remote category feeds and keeps the last non-empty
 * result in SharedPreferences. fetch calls readFeed once per filter and passes each item through
 * normalize. It then deduplicates by id, so the first feed to list a title wins. cached and
 * cacheIsFresh read the stored JSON and its write time back, which lets a caller show stored data
 * and decide whether a network round trip is needed. fetch blocks on HTTP and checks the thread's
 * interrupt flag between feeds, so the activity runs it on its background executor.
 */
package com.prinero.cinema;

import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogRepository {
    /**
     * 20 × 60 × 1000 = 1,200,000 ms, so a cache written 19 minutes ago counts as fresh and one
     * written 21 minutes ago does not.
     */
    private static final long CACHE_AGE_MS = 20L * 60L * 1000L;
    /**
     * The limit counts decoded characters, not bytes; readFeed throws as soon as a reply would
     * pass it.
     */
    private static final int MAX_RESPONSE_CHARS = 600_000;
    /**
     * Order matters, because fetch reads the feeds in this order and keeps the first object seen
     * for each id.
     */
    private static final String[] FILTERS = {"films", "series", "anime"};

    private final SharedPreferences cache;

    CatalogRepository(final SharedPreferences cache) {
        this.cache = cache;
    }

    /**
     * Never returns null: an absent key falls back to "[]" and unparseable stored text gives an
     * empty array.
     */
    JSONArray cached() {
        try {
            return new JSONArray(cache.getString("catalog", "[]"));
        } catch (final JSONException error) {
            return new JSONArray();
        }
    }

    /**
     * With no stored timestamp the default 0 makes the age the whole epoch time, so the result is
     * false until fetch has stored something.
     */
    boolean cacheIsFresh() {
        return System.currentTimeMillis() - cache.getLong("catalogUpdated", 0L) < CACHE_AGE_MS;
    }

    JSONArray fetch() {
        // LinkedHashMap keeps insertion order, so the catalogue lists films first, then series,
        // then anime, each in feed order.
        final Map<Integer, JSONObject> movies = new LinkedHashMap<>();
        for (String filter : FILTERS) {
            // Interruption is only checked between feeds; a request already in progress runs until
            // it finishes or times out.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            try {
                final JSONArray items = readFeed(filter);
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject item = items.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    // normalize returns null for items without a positive id or a non-blank title,
                    // and those are dropped.
                    final JSONObject movie = normalize(item);
                    if (movie != null) {
                        // A duplicate id from a later feed is ignored rather than replacing the
                        // earlier entry.
                        movies.putIfAbsent(movie.getInt("id"), movie);
                    }
                }
            } catch (final IOException | JSONException ignored) {
                // A failed category must not erase the whole live catalog.
            }
        }
        final JSONArray catalog = new JSONArray(movies.values());
        // An empty result leaves the previous catalogue and timestamp untouched, so cached keeps
        // serving old data and freshness still dates from the last success.
        if (catalog.length() > 0) {
            cache.edit()
                    .putString("catalog", catalog.toString())
                    .putLong("catalogUpdated", System.currentTimeMillis())
                    .apply();
        }
        return catalog;
    }

    /**
     * Returns an empty array for a non-200 status or a reply without data.items. It throws
     * IOException on network failure or an oversized body, and JSONException when the body is not
     * a JSON object.
     */
    private JSONArray readFeed(final String filter) throws IOException, JSONException {
        final URL url = new URL(
                "https://catalog.example/api/popular?type="
                        + filter
                        + "&page=1");
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Three unreachable feeds in a row can spend about 16.5 s in connect timeouts alone before
        // fetch returns.
        connection.setConnectTimeout(5500);
        connection.setReadTimeout(6500);
        connection.setRequestProperty("Accept", "application/json");
        try {
            // A status such as 404 or 500 yields an empty array rather than an exception, so fetch
            // simply gets no items from that feed.
            if (connection.getResponseCode() != 200) {
                return new JSONArray();
            }
            final StringBuilder body = new StringBuilder();
            try (
                    InputStream stream = connection.getInputStream();
                    InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)
            ) {
                final char[] chunk = new char[4096];
                int read;
                while ((read = reader.read(chunk)) != -1) {
                    // The check runs before appending, so the body never exceeds the limit. At
                    // 598,000 characters, a further 4,096-character read would reach 602,096 and
                    // throws instead.
                    if (body.length() + read > MAX_RESPONSE_CHARS) {
                        throw new IOException("Catalog reply is unexpectedly large");
                    }
                    body.append(chunk, 0, read);
                }
            }
            // The expected shape is {"data":{"items":[...]}}; a missing or non-object data gives
            // an empty result instead of an error.
            final JSONObject data = new JSONObject(body.toString()).optJSONObject("data");
            final JSONArray items = data == null ? null : data.optJSONArray("items");
            return items == null ? new JSONArray() : items;
        } finally {
            // Runs on every path, including the early return and any thrown exception.
            connection.disconnect();
        }
    }

    /**
     * Maps a raw feed item to the flat object the page receives. It returns null when the item
     * lacks a positive id or any non-blank title.
     */
    private static JSONObject normalize(final JSONObject item) throws JSONException {
        final int id = item.optInt("id", 0);
        final JSONObject title = item.optJSONObject("title");
        final String original = string(title, "original");
        final String localized = string(title, "russian");
        // The localized title is preferred and a blank one falls back to the original. For
        // example, {"original":"Heat","russian":""} gives the name "Heat".
        final String name = localized.trim().isEmpty() ? original : localized;
        if (id <= 0 || name.trim().isEmpty()) {
            return null;
        }
        final int year = item.optInt("year", 0);
        final String rawType = string(item, "type").toLowerCase(Locale.ROOT);
        // The kind starts from the type text, case-insensitively: "TV-SERIES" becomes "series",
        // and anything without "series" becomes "film".
        String kind = rawType.contains("series") ? "series" : "film";
        final JSONArray sourceGenres = item.optJSONArray("genres");
        final JSONArray genres = new JSONArray();
        if (sourceGenres != null) {
            for (int i = 0; i < sourceGenres.length(); i++) {
                final JSONObject genre = sourceGenres.optJSONObject(i);
                final String genreName = string(genre, "name");
                // Every genre is scanned for the anime label, even past the fifth, so a matching
                // genre anywhere in the list sets the kind.
                if (genreName.equalsIgnoreCase("аниме")) {
                    kind = "anime";
                }
                // Only the first five non-blank genre names are kept, so blank entries do not use
                // up slots.
                if (!genreName.trim().isEmpty() && genres.length() < 5) {
                    genres.put(genreName);
                }
            }
        }
        // This check runs after the genre loop and overrides it, so a type such as "anime-series"
        // ends as "anime", not "series".
        if (rawType.contains("anime")) {
            kind = "anime";
        }
        final JSONObject gallery = item.optJSONObject("gallery");
        final JSONObject ratings = item.optJSONObject("rating");
        final JSONObject kinopoisk = ratings == null ? null : ratings.optJSONObject("kinopoisk");
        // A missing rating object, nested object or value all give a score of 0.
        final double score = kinopoisk == null ? 0 : kinopoisk.optDouble("value", 0);

        return new JSONObject()
                .put("id", id)
                .put("title", name)
                .put("original", original)
                .put("kind", kind)
                .put("year", year)
                .put("rating", score)
                .put("genres", genres)
                .put("description", string(item, "description"))
                .put("poster", httpsUrl(gallery, "posterUrl"))
                .put("backdrop", httpsUrl(gallery, "coverUrl"))
                .put("newRelease", year == LocalDate.now().getYear());
    }

    /**
     * Never returns null. isNull is true both for a missing key and for JSON null, and the JSON
     * null case matters because optString would otherwise turn it into the text "null".
     */
    private static String string(final JSONObject object, final String name) {
        return object == null || object.isNull(name) ? "" : object.optString(name, "");
    }

    /**
     * Only absolute https URLs survive; http or relative values become "", which fits the page's
     * img-src policy.
     */
    private static String httpsUrl(final JSONObject object, final String name) {
        final String value = string(object, name);
        return value.startsWith("https://") ? value : "";
    }
}
