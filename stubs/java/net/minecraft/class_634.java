// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The connection's player list, connection and server entry. */
public class class_634 {
    public final Map<UUID, class_640> players = new HashMap<>();
    private final class_2535 connection;
    private final class_642 serverInfo;

    public class_634(class_2535 connection, class_642 serverInfo) {
        this.connection = connection;
        this.serverInfo = serverInfo;
    }

    public class_640 method_2871(UUID id) {
        return players.get(id);
    }

    public class_2535 method_48296() {
        return connection;
    }

    public class_642 method_45734() {
        return serverInfo;
    }
}
