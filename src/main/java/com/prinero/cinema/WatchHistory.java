/*
 * Stores watch progress as one JSON array string in private SharedPreferences, most recently saved
 * record first. save rebuilds the array with the new record at the head, drops any older record
 * with the same id, season and episode, and caps the total at MAX_RECORDS. Lookups scan from the
 * head, so each returns the newest match.
 */
package com.prinero.cinema;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Keeps resumable playback positions on the user's device. */
final class WatchHistory {
    private static final String FILE = "kadr_watch_history";
    private static final String RECORDS = "records";
    /**
     * Includes the new record, so at most 299 older records survive each save.
     */
    private static final int MAX_RECORDS = 300;

    private WatchHistory() {
    }

    /**
     * Returns the newest record for the id regardless of episode, or null.
     */
    static JSONObject latest(Context context, int id) {
        JSONArray history = all(context);
        for (int index = 0; index < history.length(); index++) {
            JSONObject record = history.optJSONObject(index);
            if (record != null && record.optInt("id") == id) return record;
        }
        return null;
    }

    static JSONObject episode(Context context, int id, int season, int episode) {
        JSONArray history = all(context);
        for (int index = 0; index < history.length(); index++) {
            JSONObject record = history.optJSONObject(index);
            if (matches(record, id, season, episode)) return record;
        }
        return null;
    }

    /**
     * synchronized serialises the read-modify-write between savers; the lookups read without the
     * lock. Nothing is stored for a non-positive id, a negative time, or a zero position that is
     * not completed.
     */
    static synchronized void save(Context context, int id, String title,
            String mediaType, int season, int episode,
            long positionMs, long durationMs, boolean completed) {
        if (id <= 0 || positionMs < 0 || durationMs < 0
                || (!completed && positionMs == 0)) return;
        // A film's saves all share season 0, episode 0 and so replace one another.
        if (season <= 0 || episode <= 0) {
            season = 0;
            episode = 0;
        }
        String cleanTitle = title == null ? "" : title.trim();
        if (cleanTitle.isEmpty()) cleanTitle = "Кинопоиск " + id;
        if (cleanTitle.length() > 250) cleanTitle = cleanTitle.substring(0, 250);
        String kind = "series".equals(mediaType) || "anime".equals(mediaType)
                ? mediaType : "film";

        SharedPreferences preferences = preferences(context);
        JSONArray previous = read(preferences);
        JSONArray updated = new JSONArray();
        try {
            // The position is clamped to a known duration, e.g. 95,000 against 90,000 is stored as
            // 90,000; a zero duration keeps the raw position.
            updated.put(new JSONObject()
                    .put("id", id)
                    .put("title", cleanTitle)
                    .put("kind", kind)
                    .put("season", season)
                    .put("episode", episode)
                    .put("positionMs", durationMs > 0
                            ? Math.min(positionMs, durationMs) : positionMs)
                    .put("durationMs", durationMs)
                    .put("completed", completed)
                    .put("updatedAt", System.currentTimeMillis()));
            for (int index = 0; index < previous.length()
                    && updated.length() < MAX_RECORDS; index++) {
                JSONObject record = previous.optJSONObject(index);
                if (record != null && !matches(record, id, season, episode)) updated.put(record);
            }
        } catch (JSONException error) {
            throw new IllegalStateException("Не удалось сохранить историю просмотра", error);
        }
        preferences.edit().putString(RECORDS, updated.toString()).apply();
    }

    static JSONArray all(Context context) {
        return read(preferences(context));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * A corrupt or non-string value reads as an empty history, so the next save overwrites it.
     */
    private static JSONArray read(SharedPreferences preferences) {
        try {
            return new JSONArray(preferences.getString(RECORDS, "[]"));
        } catch (JSONException | ClassCastException error) {
            return new JSONArray();
        }
    }

    private static boolean matches(JSONObject record, int id, int season, int episode) {
        return record != null && record.optInt("id") == id
                && record.optInt("season") == season
                && record.optInt("episode") == episode;
    }
}
