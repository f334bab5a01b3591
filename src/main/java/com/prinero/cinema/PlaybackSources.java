/*
 * Fetches a JSON player list over HTTPS for a numeric film id and turns it into a bounded,
 * de-duplicated list of playable sources plus a sorted episode index. fetch first checks a
 * process-wide cooldown guarded by the class lock, then performs the request, records any
 * server-requested backoff into that cooldown, and hands the size-capped body to parse. parse
 * walks the player entries through readSource, which picks a recognised media URL or else a page
 * URL, and for top-level entries also reads nested translation variants. Network and parse
 * failures become a Result with a user-facing message and empty lists rather than an exception.
 */
package com.prinero.cinema;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Queries the player inventory for a single KP identifier. */
final class PlaybackSources {
    /**
     * Upper bound on the reply body; readBody throws once the accumulated bytes would exceed it,
     * so at most 262,144 bytes are ever buffered.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    /**
     * parse stops once this many sources have been kept; skipped or duplicate entries do not count
     * toward it.
     */
    private static final int MAX_PLAYERS = 12;
    /**
     * Cap on kept translation variants per source, counted the same way as MAX_PLAYERS.
     */
    private static final int MAX_TRANSLATIONS = 40;
    private static final String PLAYER_API =
            "https://kadr-balancer.example/api/players?kinopoisk=";
    private static final String UNAVAILABLE = "Список плееров сейчас недоступен.";
    private static final String RATE_LIMITED = "Сервис ограничил запросы. Попробуйте чуть позже.";
    /**
     * Elapsed-realtime instant before which fetch refuses to contact the server; read and written
     * only under the class lock and only ever moved forward.
     */
    private static long nextPlayerRequestAt;

    private PlaybackSources() {
    }

    /**
     * Blocking network call, so it must not run on the main thread. While the cooldown is active
     * it returns the rate-limit result without sending any request.
     */
    static Result fetch(int filmId) {
        HttpsURLConnection connection = null;
        // The lock covers only this check, not the request itself, so concurrent callers may each
        // reach the network.
        synchronized (PlaybackSources.class) {
            if (SystemClock.elapsedRealtime() < nextPlayerRequestAt)
                return Result.error(RATE_LIMITED);
        }
        try {
            URI uri = URI.create(PLAYER_API + filmId);
            connection = (HttpsURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(7_000);
            connection.setReadTimeout(8_000);
            // Redirects are not followed, so a 3xx reply falls into the non-200 branch and yields
            // the unavailable message.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            // A 429 pushes the cooldown forward by the Retry-After delay; Math.max keeps a later
            // deadline already set by another caller.
            if (status == 429) {
                long delay = retryDelayMs(connection.getHeaderField("Retry-After"));
                synchronized (PlaybackSources.class) {
                    nextPlayerRequestAt = Math.max(nextPlayerRequestAt,
                            SystemClock.elapsedRealtime() + delay);
                }
                return Result.error(RATE_LIMITED);
            }
            if (status != 200) return Result.error(UNAVAILABLE);
            // The body is read only after a 200; an oversized body surfaces as IOException and
            // malformed JSON as JSONException, both caught below.
            try (InputStream input = connection.getInputStream()) {
                return parse(new JSONObject(readBody(input)));
            }
        } catch (IOException | JSONException error) {
            return Result.error(UNAVAILABLE);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Converts a Retry-After header into milliseconds clamped to 5–300 seconds; e.g. "2" gives
     * 5,000, "900" gives 300,000, and a missing or non-numeric value (such as an HTTP date) gives
     * 60,000.
     */
    private static long retryDelayMs(String header) {
        if (header == null) return 60_000L;
        try {
            long seconds = Long.parseLong(header);
            return Math.min(300L, Math.max(5L, seconds)) * 1_000L;
        } catch (NumberFormatException error) {
            return 60_000L;
        }
    }

    /**
     * Reads in 8 KiB chunks and checks the running total before each write, so the limit is
     * enforced without buffering past it; decoding as UTF-8 happens only after the whole stream is
     * read.
     */
    private static String readBody(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > MAX_RESPONSE_BYTES)
                throw new IOException("Player reply is unexpectedly large");
            output.write(buffer, 0, count);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Package-visible so a JSON reply can be parsed without a network call. Entries are visited in
     * order until MAX_PLAYERS sources are kept; non-object entries, entries with no usable URL and
     * entries whose URI was already kept are skipped. A missing "data" array yields an empty
     * Result with no message.
     */
    static Result parse(JSONObject response) {
        JSONArray players = response.optJSONArray("data");
        List<Source> sources = new ArrayList<>();
        Map<String, Episode> episodes = new LinkedHashMap<>();
        Set<URI> globalSeen = new HashSet<>();
        Set<String> globalLabels = new HashSet<>();
        if (players == null) return new Result(sources, new ArrayList<>(episodes.values()), null);
        for (int index = 0; index < players.length() && sources.size() < MAX_PLAYERS; index++) {
            JSONObject item = players.optJSONObject(index);
            if (item == null) continue;
            String type = cleanText(item, "type", 24);
            // Computed before the add, so it numbers a source by the position it will take if
            // kept, e.g. the third kept source gets suffix 3.
            String fallbackLabel = "Плеер " + (sources.size() + 1);
            // The raw type becomes the label only if it is 1–24 plain ASCII letters, digits,
            // spaces or ._- and no kept source already uses it; otherwise the numbered fallback
            // applies.
            String label = type.matches("[A-Za-z0-9 ._-]{1,24}")
                    && !globalLabels.contains(type) ? type : fallbackLabel;
            Source source = readSource(item, label, 0, 0, true);
            // globalSeen.add returns false for a URI already kept, so the first entry with a given
            // URI wins and later duplicates are dropped.
            if (source == null || !globalSeen.add(source.uri)) continue;
            sources.add(source);
            globalLabels.add(label);
            // Episodes are recorded only for kept sources; addEpisode itself ignores sources
            // without both a season and an episode.
            addEpisode(episodes, source, cleanText(item, "episodeTitle", 120));
        }
        List<Episode> orderedEpisodes = new ArrayList<>(episodes.values());
        // Orders by season, then by episode within a season; the map key already prevents two
        // entries with the same pair.
        orderedEpisodes.sort((left, right) -> left.season == right.season
                ? Integer.compare(left.episode, right.episode)
                : Integer.compare(left.season, right.season));
        return new Result(sources, orderedEpisodes, null);
    }

    /**
     * Missing season or episode falls back to the parent's values, and if either ends up
     * non-positive both become 0, so a source is either fully numbered or unnumbered. Variants are
     * read with readTranslations false, so nesting is exactly one level deep.
     */
    private static Source readSource(JSONObject item, String label,
            int fallbackSeason, int fallbackEpisode, boolean readTranslations) {
        int season = item.optInt("season", fallbackSeason);
        int episode = item.optInt("episode", fallbackEpisode);
        if (season <= 0 || episode <= 0) {
            season = 0;
            episode = 0;
        }
        // mediaUrl is used only when its type is recognised from mimeType or the path; otherwise
        // iframeUrl is tried, and the entry is dropped when neither is an acceptable HTTPS URI.
        URI uri = httpsUri(item.optString("mediaUrl"));
        String mimeType = uri == null ? null
                : mediaMimeType(uri, item.optString("mimeType"));
        if (mimeType == null) {
            uri = httpsUri(item.optString("iframeUrl"));
            if (uri == null) return null;
            // For the fallback URI the type comes from the path alone; a null here marks the
            // source as not direct.
            mimeType = mediaMimeType(uri, null);
        }
        List<Source> variants = readTranslations
                ? readTranslations(item.optJSONArray("translations"), uri,
                        season, episode)
                : Collections.emptyList();
        return new Source(label, uri, mimeType != null, mimeType,
                season, episode, variants);
    }

    /**
     * The parent URI is seeded into seen, so a variant pointing at its parent's URI is dropped, as
     * are repeated variant URIs. Entries without a name are skipped, and a quality adds a suffix,
     * e.g. name "Dub" with quality "1080p" gives "Dub · 1080p".
     */
    private static List<Source> readTranslations(JSONArray input, URI parent,
            int parentSeason, int parentEpisode) {
        if (input == null) return Collections.emptyList();
        Set<URI> seen = new HashSet<>();
        seen.add(parent);
        List<Source> translations = new ArrayList<>();
        for (int index = 0; index < input.length()
                && translations.size() < MAX_TRANSLATIONS; index++) {
            JSONObject item = input.optJSONObject(index);
            if (item == null) continue;
            String name = cleanText(item, "name", 120);
            if (name.isEmpty()) continue;
            String quality = cleanText(item, "quality", 40);
            String label = quality.isEmpty() ? name : name + " · " + quality;
            Source source = readSource(item, label, parentSeason,
                    parentEpisode, false);
            if (source != null && seen.add(source.uri)) translations.add(source);
        }
        return Collections.unmodifiableList(translations);
    }

    /**
     * Keys by "season:episode", e.g. "2:5"; a later source for the same key replaces the entry
     * only while the stored title is empty, so the first non-empty title sticks.
     */
    private static void addEpisode(Map<String, Episode> episodes,
            Source source, String title) {
        if (source.season <= 0 || source.episode <= 0) return;
        String key = source.season + ":" + source.episode;
        Episode existing = episodes.get(key);
        if (existing == null || existing.title.isEmpty())
            episodes.put(key, new Episode(source.season, source.episode, title));
    }

    /**
     * Returns "" for a missing or JSON-null field, replaces control and format characters with
     * spaces, trims, and cuts to maxLength with a second trim, so the result can be shorter than
     * maxLength.
     */
    private static String cleanText(JSONObject item, String name, int maxLength) {
        if (item.isNull(name)) return "";
        String value = item.optString(name)
                .replaceAll("[\\p{Cc}\\p{Cf}]", " ")
                .trim();
        return value.length() <= maxLength
                ? value
                : value.substring(0, maxLength).trim();
    }

    /**
     * A declared type wins when it is a known streaming or video type; parameters after ';' and
     * letter case are ignored, and the four HLS spellings map to one value. An unknown or null
     * declared type falls through to the path extension, e.g. "/v/master.M3U8" gives HLS and
     * "/v/page.html" gives null.
     */
    static String mediaMimeType(URI uri, String mimeType) {
        if (mimeType != null) {
            mimeType = mimeType.split(";", 2)[0].trim()
                    .toLowerCase(Locale.ROOT);
            switch (mimeType) {
                case "application/vnd.apple.mpegurl", "application/x-mpegurl",
                        "audio/mpegurl", "audio/x-mpegurl" -> {
                    return "application/x-mpegURL";
                }
                case "application/dash+xml", "video/mp4", "video/webm" -> {
                    return mimeType;
                }
                default -> {
                }
            }
        }
        String path = uri.getPath();
        if (path == null) return null;
        path = path.toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8")) return "application/x-mpegURL";
        if (path.endsWith(".mpd")) return "application/dash+xml";
        if (path.endsWith(".mp4") || path.endsWith(".m4v")) return "video/mp4";
        if (path.endsWith(".webm")) return "video/webm";
        return null;
    }

    /**
     * Accepts only absolute https URIs of at most 8,192 characters with no user info, the default
     * or 443 port, and a dotted host whose last label starts with a letter and is not .local, so
     * IP literals and single-label hosts are rejected. Any rejection or syntax error returns null
     * instead of throwing.
     */
    static URI httpsUri(String value) {
        if (value == null || value.length() > 8_192) return null;
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || host == null
                    || uri.getRawUserInfo() != null
                    || !(uri.getPort() == -1 || uri.getPort() == 443)
                    || !host.matches("(?i)[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.[a-z][a-z0-9-]+")
                    || host.toLowerCase(Locale.ROOT).endsWith(".local"))
                return null;
            return uri;
        } catch (URISyntaxException error) {
            return null;
        }
    }

    /**
     * Either lists with a null message (success, possibly empty) or empty lists with a message
     * (failure); both lists are exposed unmodifiable.
     */
    static final class Result {
        final List<Source> sources;
        final List<Episode> episodes;
        final String message;

        private Result(List<Source> sources, List<Episode> episodes, String message) {
            this.sources = Collections.unmodifiableList(sources);
            this.episodes = Collections.unmodifiableList(episodes);
            this.message = message;
        }

        private static Result error(String message) {
            return new Result(Collections.emptyList(), Collections.emptyList(), message);
        }
    }

    /**
     * direct is true when a media type was recognised; translations holds the one level of
     * variants and is empty for the variants themselves.
     */
    static final class Source {
        final String label;
        final URI uri;
        final boolean direct;
        final String mimeType;
        final int season;
        final int episode;
        final List<Source> translations;

        /**
         * Derives the type from the path only when direct, and attaches no translations.
         */
        Source(String label, URI uri, boolean direct, int season, int episode) {
            this(label, uri, direct,
                    direct ? mediaMimeType(uri, null) : null,
                    season, episode, Collections.emptyList());
        }

        private Source(String label, URI uri, boolean direct, String mimeType,
                int season, int episode, List<Source> translations) {
            this.label = label;
            this.uri = uri;
            this.direct = direct;
            this.mimeType = mimeType;
            this.season = season;
            this.episode = episode;
            this.translations = translations;
        }
    }

    /**
     * One selectable episode; title is empty when no entry for that pair supplied one.
     */
    static final class Episode {
        final int season;
        final int episode;
        final String title;

        private Episode(int season, int episode, String title) {
            this.season = season;
            this.episode = episode;
            this.title = title;
        }
    }
}
