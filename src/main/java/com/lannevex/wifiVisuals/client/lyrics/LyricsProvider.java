package com.lannevex.wifiVisuals.client.lyrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannevex.wifiVisuals.client.WifiVisualsClient;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Fetches synced lyrics for a {@link MediaWatcher.Track}, or — when lrclib has none — a
 * duration-aware estimate from the plain text. Estimated lines carry {@code null} word times.
 *
 * <p>Everything runs on a single background worker, and results are cached by track
 * key — including "no lyrics" — so a missing song is only asked about once.</p>
 */
@Environment(EnvType.CLIENT)
public final class LyricsProvider {

    public static LyricsProvider shared() {
        return SHARED;
    }

    private static final LyricsProvider SHARED = new LyricsProvider();

    private static final String BASE = System.getProperty("wifi.lyrics.url", "https://lrclib.net/api/");
    private static final String AGENT = "wifi-Visuals/1.0 (Minecraft Fabric mod)";

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6)).followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * One daemon worker runs every request in order and does not keep the JVM alive on exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "wifi-lyrics");
        t.setDaemon(true);
        return t;
    });
    /**
     * Entries are only ever added, so a track's answer, including NONE, stays for the life of this
     * provider.
     */
    private final Map<String, Lyrics> cache = new ConcurrentHashMap<>();
    private final Set<String> pending = ConcurrentHashMap.newKeySet();

    /**
     * The current lyrics for {@code t}. Returns {@link Lyrics#LOADING} until the worker has an
     * answer; safe to call every frame.
     */
    public Lyrics get(MediaWatcher.Track t) {
        String key = t.key();
        Lyrics hit = cache.get(key);
        if (hit != null) return hit;

        // add returns false while a fetch for this key is queued, so each key is fetched once.
        if (pending.add(key)) {
            executor.execute(() -> {
                Lyrics result;
                try {
                    result = load(t);
                } catch (Exception e) {
                    WifiVisualsClient.LOGGER.warn(
                            "Lyrics for {} - {} could not be loaded: {}", t.artist(), t.title(), e.toString());
                    result = Lyrics.NONE;
                }
                // The result goes into the cache before the key leaves pending, so no caller can
                // find the key in neither and queue a second fetch.
                cache.put(key, result);
                pending.remove(key);
            });
        }
        return Lyrics.LOADING;
    }

    private Lyrics load(MediaWatcher.Track t) throws Exception {
        String artist = firstArtist(t.artist());
        String title = t.title();
        // Rounded to whole seconds: 215,499 ms becomes 215. A value of 0 or less leaves the
        // duration out of the query.
        long sec = Math.round(t.durMs() / 1000d);

        Lyrics best;
        // The exact lookup sends the full artist credit, while the searches below use only the
        // first artist.
        JsonObject exact = getJson(BASE + "get?artist_name=" + enc(t.artist())
                + "&track_name=" + enc(title)
                + (t.album().isBlank() ? "" : "&album_name=" + enc(t.album()))
                + (sec > 0 ? "&duration=" + sec : ""));
        Lyrics l = from(exact, t.durMs());
        best = l;
        if (best != null && best.state() == State.SYNCED) return best;

        for (String q : new String[]{title, cleanTitle(title)}) {
            JsonArray results = getArray(BASE + "search?track_name=" + enc(q)
                    + "&artist_name=" + enc(artist));
            Lyrics pick = pick(results, t.durMs());
            // A search result replaces an earlier answer only when nothing is held yet or the
            // result is synced. An instrumental NONE from the exact match therefore yields only to
            // synced lyrics.
            if (pick != null && (best == null || pick.state() == State.SYNCED)) best = pick;
            if (best != null && best.state() == State.SYNCED) return best;
            // The cleaned title is searched only if it differs from the raw title. Otherwise, and
            // after the second pass, the loop stops.
            if (!q.equals(cleanTitle(title))) continue;
            break;
        }
        return best != null ? best : Lyrics.NONE;
    }

    /** Prefer a synced result whose duration is close to the track's; fall back to plain. */
    private static Lyrics pick(JsonArray results, long durMs) {
        if (results == null) return null;
        JsonObject syncedClose = null, synced = null, plain = null;
        for (JsonElement e : results) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            // A result counts as close when either duration is unknown or they differ by under 4
            // s: 212 s against 215,000 ms differs by 3,000 and is close.
            boolean close = durMs <= 0 || !o.has("duration") || o.get("duration").isJsonNull()
                    || Math.abs(o.get("duration").getAsDouble() * 1000 - durMs) < 4000;
            if (has(o, "syncedLyrics")) {
                if (close && syncedClose == null) syncedClose = o;
                if (synced == null) synced = o;
            } else if (has(o, "plainLyrics") && plain == null && close) {
                plain = o;
            }
        }
        // Preference order: a close synced result, then any synced result, then close plain text.
        JsonObject o = syncedClose != null ? syncedClose : synced != null ? synced : plain;
        return o == null ? null : from(o, durMs);
    }

    private static Lyrics from(JsonObject o, long durMs) {
        if (o == null) return null;
        if (o.has("instrumental") && !o.get("instrumental").isJsonNull()
                && o.get("instrumental").getAsBoolean()) {
            return Lyrics.NONE;
        }
        if (has(o, "syncedLyrics")) {
            List<Line> lines = parseLrc(o.get("syncedLyrics").getAsString());
            if (!lines.isEmpty()) return new Lyrics(State.SYNCED, lines);
        }
        if (has(o, "plainLyrics")) {
            List<Line> lines = estimate(o.get("plainLyrics").getAsString(), durMs);
            if (!lines.isEmpty()) return new Lyrics(State.ESTIMATED, lines);
        }
        return null;
    }

    private static boolean has(JsonObject o, String k) {
        // Blank strings count as absent, just like a missing or null field.
        return o.has(k) && !o.get(k).isJsonNull() && !o.get(k).getAsString().isBlank();
    }

    private JsonObject getJson(String url) throws Exception {
        String body = request(url);
        if (body == null) return null;
        JsonElement e = JsonParser.parseString(body);
        return e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private JsonArray getArray(String url) throws Exception {
        String body = request(url);
        if (body == null) return null;
        JsonElement e = JsonParser.parseString(body);
        return e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    private String request(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10)).header("User-Agent", AGENT).GET().build();
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any non-200 status, such as 404 for an unknown track, yields no data rather than an
        // exception.
        return res.statusCode() == 200 ? res.body() : null;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** First name of {@code "A, B"}, {@code "A & B"}, {@code "A x B"} or featuring credits. */
    static String firstArtist(String artist) {
        // "A feat. B" and "A & B" both give "A". If the first part is empty, the whole credit is
        // kept.
        String a = artist.split(",| & | x | feat\\.? | ft\\.? ")[0].trim();
        return a.isEmpty() ? artist : a;
    }

    /** Strips parenthetical credits and "- Remastered" style suffixes for a second search. */
    static String cleanTitle(String title) {
        String t = title.replaceAll("(?i)\\s*[(\\[][^)\\]]*(feat|ft\\.|with|remaster|version|edit|live)[^)\\]]*[)\\]]", "");
        t = t.replaceAll("(?i)\\s+-\\s+.*(remaster|version|edit|live|mono|stereo).*$", "");
        // "Song (feat. X)" becomes "Song". If stripping leaves nothing, the original title is
        // used.
        return t.trim().isEmpty() ? title : t.trim();
    }

    /**
     * Parses an LRC body. Leading {@code [mm:ss.xx]} stamps become line times; A2 enhanced
     * {@code <mm:ss.xx>} stamps become per-word times on lines with a single line stamp, kept only
     * when they line up with the visible text's words.
     */
    static List<Line> parseLrc(String lrc) {
        List<Line> out = new ArrayList<>();
        for (String raw : lrc.split("\\r?\\n")) {
            Matcher m = STAMP.matcher(raw);
            List<Long> times = new ArrayList<>();
            int end = 0;
            // Only stamps packed at the very start of the line count as line times. Each stamp
            // repeats the line at that time.
            while (m.find() && m.start() == end) {
                long min = Long.parseLong(m.group(1));
                // Either '.' or ':' may separate the fraction: [01:02.50] gives 60,000 + 2,500 =
                // 62,500 ms.
                double s = Double.parseDouble(m.group(2).replace(':', '.'));
                times.add(min * 60_000 + Math.round(s * 1000));
                end = m.end();
            }
            if (times.isEmpty()) continue;
            String body = raw.substring(end);
            String text = WORD_STAMP.matcher(body).replaceAll("").trim();
            // Word times are absolute, so they fit only a line that occurs once. Repeated lines
            // get none.
            long[] words = times.size() == 1 ? wordTimes(body, text) : null;
            for (long t : times) out.add(new Line(t, text, words));
        }
        // List.sort is stable, so lines sharing a time keep file order. indexAt relies on this
        // ascending order.
        out.sort((a, b) -> Long.compare(a.timeMs(), b.timeMs()));
        return out;
    }

    private static final Pattern STAMP = Pattern.compile(
            "\\[(\\d{1,3}):(\\d{1,2}(?:[.:]\\d{1,3})?)]");
    private static final Pattern WORD_STAMP = Pattern.compile(
            "<(\\d{1,3}):(\\d{1,2}(?:[.:]\\d{1,3})?)>");

    /**
     * Per-word start times aligned to the split words of {@code text}. A stamp after a token's text
     * is the start of the next word; a stamp on empty text is the start of the token's first word.
     * Null when no inline stamps appear, the word counts do not line up, or no word has a time.
     */
    static long[] wordTimes(String body, String text) {
        if (text.isEmpty() || !WORD_STAMP.matcher(body).find()) return null;
        String[] words = text.split("\\s+");
        long[] out = new long[words.length];
        Arrays.fill(out, -1L);
        long pending = -1;
        int wi = 0;
        for (String token : body.trim().split("\\s+")) {
            if (token.isEmpty()) continue;
            Matcher m = WORD_STAMP.matcher(token);
            long before = -1, after = -1;
            int firstText = -1;
            StringBuilder plain = new StringBuilder();
            int last = 0;
            while (m.find()) {
                String chunk = token.substring(last, m.start());
                if (!chunk.isEmpty() && firstText < 0) firstText = plain.length();
                plain.append(chunk);
                long ms = Long.parseLong(m.group(1)) * 60_000
                        + Math.round(Double.parseDouble(m.group(2).replace(':', '.')) * 1000);
                // A stamp before any text starts this token's word. A stamp after text starts the
                // next word.
                if (plain.length() == 0) before = ms; else after = ms;
                last = m.end();
            }
            plain.append(token.substring(last));
            if (plain.length() == 0) {
                if (before >= 0) pending = before; // sync point without a word
                continue;
            }
            // More stamped words than visible words means the two do not line up, so no times are
            // returned.
            if (wi >= out.length) return null;
            out[wi++] = before >= 0 ? before : pending;
            pending = after;
        }
        if (wi != out.length) return null;
        int known = 0;
        for (long t : out) if (t >= 0) known++;
        if (known == 0) return null;
        for (int i = 0; i < out.length; i++) { // fill words without a stamp from their neighbours
            if (out[i] >= 0) continue;
            int a = i - 1, b = i + 1;
            while (b < out.length && out[b] < 0) b++;
            long ta = a >= 0 ? out[a] : -1, tb = b < out.length ? out[b] : -1;
            // Gaps are interpolated from the nearest known neighbours: [1000, ?, ?, 2500] fills in
            // as 1500, then 2000 (from the already filled 1500).
            if (ta >= 0 && tb >= 0) out[i] = ta + (tb - ta) * (i - a) / (b - a);
            else if (ta >= 0) out[i] = ta + 250L * (i - a);
            else out[i] = Math.max(0, tb - 250L * (b - i));
        }
        return out;
    }

    /**
     * Spreads plain-text lyrics across the song after a short intro and before an outro, weighting
     * each line by its length so a long line holds longer than a short one. Blank lines count as a
     * short pause. Heuristic by nature — the result is marked ESTIMATED.
     */
    static List<Line> estimate(String plain, long durMs) {
        String[] raw = plain.split("\\r?\\n");
        List<String> rows = new ArrayList<>();
        for (String r : raw) rows.add(r.trim());
        while (!rows.isEmpty() && rows.get(0).isEmpty()) rows.remove(0);
        while (!rows.isEmpty() && rows.get(rows.size() - 1).isEmpty()) rows.remove(rows.size() - 1);
        if (rows.isEmpty()) return List.of();

        // An unknown duration is treated as 180 s.
        long dur = durMs > 0 ? durMs : 180_000;
        // The intro is 6% of the duration, clamped to 3–14 s. A 200,000 ms song gets a 12,000 ms
        // intro, a 10,000 ms outro and a 178,000 ms span.
        double intro = Math.max(3000, Math.min(14_000, dur * 0.06)); // skip the intro
        double outro = dur * 0.05;
        double total = 0;
        for (String r : rows) total += weight(r);
        // The span is never under 1 s, so very short or oversized intros still spread the lines.
        double span = Math.max(1000, dur - intro - outro);

        double t = intro;
        List<Line> out = new ArrayList<>();
        for (String r : rows) {
            // The first line starts when the intro ends. The last line starts before the outro
            // begins.
            out.add(new Line(Math.round(t), r));
            t += weight(r) / total * span;
        }
        return out;
    }

    private static double weight(String row) {
        // A 40-character line weighs 1 + 40 × 0.045 = 2.8. A blank line weighs a fixed 1.6 as a
        // pause.
        return row.isEmpty() ? 1.6 : 1.0 + row.length() * 0.045;
    }

    @Environment(EnvType.CLIENT)
    public enum State { LOADING, SYNCED, ESTIMATED, NONE }

    /**
     * One lyric line. {@code wordMs} optionally holds the ABSOLUTE start time of each split word of
     * {@code text} (A2 enhanced lyrics); null when there are none.
     */
    @Environment(EnvType.CLIENT)
    public record Line(long timeMs, String text, long[] wordMs) {
        public Line(long timeMs, String text) { this(timeMs, text, null); }
    }

    /** A resolved set of lines. SYNCED/ESTIMATED carry lines; the others carry none. */
    @Environment(EnvType.CLIENT)
    public record Lyrics(State state, List<Line> lines) {
        /** Markers the cache can hold in place of real lyrics. */
        static final Lyrics LOADING = new Lyrics(State.LOADING, List.of());
        static final Lyrics NONE = new Lyrics(State.NONE, List.of());

        /** Index of the line that is current at {@code posMs}, or -1 before the first. */
        public int indexAt(long posMs) {
            // Binary search over lines sorted by time. Among lines with equal times, the last one
            // at or before posMs wins.
            int lo = 0, hi = lines.size() - 1, found = -1;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                if (lines.get(mid).timeMs() <= posMs) {
                    found = mid;
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }
            return found;
        }
    }
}
