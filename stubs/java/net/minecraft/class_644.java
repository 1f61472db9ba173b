// Stand-in for Minecraft's MultiplayerServerListPinger (class_644): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connects to the entry's address (a failed connect throws) and asks for its status in the stand-in
 * exchange that host.StatusServer answers: "status" gets one JSON line (description, players,
 * version, favicon), then "ping N" gets "pong N". The answer fills the entry like the game's pinger
 * (label, player count, version, protocol, favicon with the saver, then ping and the callback), on
 * the connection's own thread; a connection lost before the status marks the entry cannot-connect.
 */
public class class_644 {
    private final List<Socket> open = new CopyOnWriteArrayList<>();

    public void method_3003(class_642 entry, Runnable saver, Runnable pingCallback, class_12239 transport)
            throws UnknownHostException {
        class_639 address;
        try {
            address = class_639.method_2950(entry.field_3752);
        } catch (IllegalArgumentException e) {
            throw new UnknownHostException(entry.field_3752);
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(InetAddress.getByName(address.host), address.port), 5000);
            socket.setSoTimeout(10_000);
        } catch (UnknownHostException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        open.add(socket);
        entry.field_3757 = class_2561.method_43471("multiplayer.status.pinging");
        Thread t = new Thread(() -> query(socket, entry, saver, pingCallback), "Server Pinger");
        t.setDaemon(true);
        t.start();
    }

    private void query(Socket socket, class_642 entry, Runnable saver, Runnable pingCallback) {
        boolean received = false;
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            out.println("status");
            JsonObject status = JsonParser.parseString(String.valueOf(in.readLine())).getAsJsonObject();
            received = true;
            entry.field_3757 = class_2561.method_43470(status.get("description").getAsString());
            JsonObject version = status.getAsJsonObject("version");
            entry.field_3760 = class_2561.method_43470(version.get("name").getAsString());
            entry.field_3756 = version.get("protocol").getAsInt();
            JsonObject players = status.getAsJsonObject("players");
            entry.field_3753 = class_2561.method_43470(players.get("online").getAsInt() + "/" + players.get("max").getAsInt());
            if (status.has("favicon")) {
                String data = status.get("favicon").getAsString();
                byte[] icon = class_642.method_53885(Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1)));
                if (!Arrays.equals(icon, entry.favicon)) {
                    entry.favicon = icon;
                    saver.run();
                }
            }
            long start = class_156.method_658();
            out.println("ping " + start);
            if (!("pong " + start).equals(in.readLine())) return;
            entry.field_3758 = class_156.method_658() - start;
            pingCallback.run();
        } catch (IOException | RuntimeException e) {
            if (!received) {
                entry.field_3757 = class_2561.method_43471("multiplayer.status.cannot_connect").method_27692(class_124.field_1061);
                entry.field_3753 = class_5244.field_39003;
            }
        } finally {
            open.remove(socket);
        }
    }

    /** The exchange runs on its own thread; nothing is left to pump. */
    public void method_3000() {
    }

    /** Closes every open status connection. */
    public void method_3004() {
        for (Socket socket : open) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
    }
}
