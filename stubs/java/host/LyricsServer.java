// Stands in for the online lyrics API LyricsProvider asks (GET /api/get and /api/search), on this machine.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Answers from a folder of lyric files named "Artist - Title" plus an ending: .lrc (synced; the
 * plain text is the same without stamps), .txt (plain only), .instrumental (no lyrics). /api/get
 * matches artist and title exactly (ignoring case) or answers 404; /api/search lists the files whose
 * title contains track_name and whose artist contains artist_name.
 * Run: {@code java -cp ... host.LyricsServer PORT FOLDER}, then start the game with
 * {@code -Dwifi.lyrics.url=http://127.0.0.1:PORT/api/}.
 */
public final class LyricsServer {
    private LyricsServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("lyrics stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    /** Port 0 picks a free port: read it back from {@code getAddress().getPort()}. */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/get", ex -> {
            Map<String, String> q = query(ex);
            JsonArray found = find(folder, q.getOrDefault("artist_name", ""), q.getOrDefault("track_name", ""), true);
            if (found.isEmpty()) reply(ex, 404, "{\"code\":404,\"name\":\"TrackNotFound\"}");
            else reply(ex, 200, found.get(0).toString());
        });
        server.createContext("/api/search", ex -> {
            Map<String, String> q = query(ex);
            reply(ex, 200, find(folder, q.getOrDefault("artist_name", ""), q.getOrDefault("track_name", ""), false).toString());
        });
        server.start();
        return server;
    }

    private static JsonArray find(Path folder, String artist, String title, boolean exact) throws IOException {
        JsonArray out = new JsonArray();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path f : files.sorted().toList()) {
                String name = f.getFileName().toString();
                int dot = name.lastIndexOf('.'), dash = name.indexOf(" - ");
                if (dot < 0 || dash < 0 || dash > dot) continue;
                String a = name.substring(0, dash), t = name.substring(dash + 3, dot), kind = name.substring(dot + 1);
                boolean hit = exact ? a.equalsIgnoreCase(artist) && t.equalsIgnoreCase(title)
                        : low(a).contains(low(artist)) && low(t).contains(low(title));
                if (!hit) continue;
                String text = Files.readString(f, StandardCharsets.UTF_8);
                JsonObject o = new JsonObject();
                o.addProperty("artistName", a);
                o.addProperty("trackName", t);
                o.addProperty("instrumental", kind.equals("instrumental"));
                o.addProperty("plainLyrics", kind.equals("lrc") ? text.replaceAll("\\[[0-9:.]+]|<[0-9:.]+>", "")
                        : kind.equals("txt") ? text : null);
                o.addProperty("syncedLyrics", kind.equals("lrc") ? text : null);
                out.add(o);
            }
        }
        return out;
    }

    private static String low(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
