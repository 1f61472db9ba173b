// Stands in for a Minecraft server answering the server-list status ping, on this machine, for the stand-in pinger class_644.
package host;

import com.google.gson.JsonObject;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * The exchange, one UTF-8 line each way: "status" gets the status JSON (description, players online
 * and max, version 1.21.9 / protocol 773, optional favicon as a PNG data URL); "ping N" gets
 * "pong N". Run: {@code java -cp ... host.StatusServer PORT MOTD ONLINE MAX [favicon.png]}.
 */
public final class StatusServer implements AutoCloseable {
    private final ServerSocket socket;
    private final String status;

    private StatusServer(ServerSocket socket, String status) {
        this.socket = socket;
        this.status = status;
    }

    public static void main(String[] args) throws Exception {
        byte[] icon = args.length > 4 ? Files.readAllBytes(Path.of(args[4])) : null;
        StatusServer server = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), icon);
        System.out.println("status stand-in on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    /** Port 0 picks a free port: read it back from {@link #port()}. The favicon may be null. */
    public static StatusServer start(int port, String motd, int online, int max, byte[] favicon) throws IOException {
        JsonObject o = new JsonObject(), players = new JsonObject(), version = new JsonObject();
        o.addProperty("description", motd);
        players.addProperty("online", online);
        players.addProperty("max", max);
        o.add("players", players);
        version.addProperty("name", "1.21.9");
        version.addProperty("protocol", 773);
        o.add("version", version);
        if (favicon != null) o.addProperty("favicon", "data:image/png;base64," + Base64.getEncoder().encodeToString(favicon));
        StatusServer server = new StatusServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), o.toString());
        Thread t = new Thread(server::serve, "status stand-in");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public int port() {
        return socket.getLocalPort();
    }

    /**
     * Reads and writes one UTF-8 text line per message, unlike a real Minecraft server, which
     * expects a handshake and then binary packets framed with VarInt lengths, and answers the ping
     * with the same long value in a packet.
     */
    private void serve() {
        while (!socket.isClosed()) {
            try (Socket c = socket.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(c.getOutputStream(), true, StandardCharsets.UTF_8)) {
                c.setSoTimeout(5000);
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.equals("status")) out.println(status);
                    else if (line.startsWith("ping ")) {
                        out.println("pong " + line.substring(5));
                        break;
                    }
                }
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
