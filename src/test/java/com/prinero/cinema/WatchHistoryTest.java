/*
 * Checks that WatchHistory.save drops or normalises bad records, that all lists records newest
 * first with at most 300 and one per episode, and that unreadable storage reads as empty.
 */
package com.prinero.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchHistoryTest extends Harness {
    @Test
    public void recordsAreCleanedAndClamped() {
        // Id 0 and positions of 0 or below are each rejected for records not marked completed, so
        // nothing is stored.
        WatchHistory.save(context, 0, "Нет id", "film", 0, 0, 1000, 0, false);
        WatchHistory.save(context, 5, "Ноль", "film", 0, 0, 0, 0, false);
        WatchHistory.save(context, 5, "Минус", "film", 0, 0, -1, 0, false);
        assertEquals(0, WatchHistory.all(context).length());

        // A blank title is replaced by one built from the id, and kind cartoon falls back to film.
        // Season 3 is cleared along with episode 0, and 95000 ms is clamped to the 90000 ms
        // duration.
        WatchHistory.save(context, 5, "  ", "cartoon", 3, 0, 95000, 90000, false);
        JSONObject film = WatchHistory.latest(context, 5);
        assertEquals("Кинопоиск 5", film.optString("title"));
        assertEquals("film", film.optString("kind"));
        assertEquals(0, film.optInt("season") + film.optInt("episode"));
        assertEquals(90000, film.optLong("positionMs"));

        // Unlike the rejected zero position above, a completed record at 0 ms is kept.
        WatchHistory.save(context, 6, "Сериал", "anime", 1, 2, 0, 0, true);
        assertTrue(WatchHistory.episode(context, 6, 1, 2).optBoolean("completed"));
        assertNull(WatchHistory.episode(context, 6, 1, 3));
        assertNull(WatchHistory.episode(context, 6, 0, 0));

        // Malformed stored JSON reads as an empty history rather than failing.
        context.getSharedPreferences("kadr_watch_history", 0).edit().putString("records", "{bad").apply();
        assertEquals(0, WatchHistory.all(context).length());
    }

    @Test
    public void newestFirstOneRecordPerEpisodeAtMost300() {
        // 301 films plus episodes 1 and 2 make 303 records, because the repeat of episode 1
        // replaces its first save. The cap of 300 drops films 1 to 3, and episode 1 at 3000 ms
        // comes first.
        for (int id = 1; id <= 301; id++) {
            WatchHistory.save(context, id, "Фильм " + id, "film", 0, 0, 1000, 0, false);
        }
        WatchHistory.save(context, 400, "Сериал", "series", 1, 1, 1000, 0, false);
        WatchHistory.save(context, 400, "Сериал", "series", 1, 2, 2000, 0, false);
        WatchHistory.save(context, 400, "Сериал", "series", 1, 1, 3000, 0, false);
        JSONArray all = WatchHistory.all(context);
        assertEquals(300, all.length());
        assertEquals(3000, all.optJSONObject(0).optLong("positionMs"));
        assertEquals(2, all.optJSONObject(1).optInt("episode"));
        assertEquals(301, all.optJSONObject(2).optInt("id"));
        assertEquals(3000, WatchHistory.latest(context, 400).optLong("positionMs"));
        assertNull(WatchHistory.latest(context, 3));
    }
}
