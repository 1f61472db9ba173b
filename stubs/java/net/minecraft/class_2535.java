// Stand-in for Minecraft's ClientConnection (class_2535): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.net.SocketAddress;

public class class_2535 {
    private final SocketAddress address;

    public class_2535(SocketAddress address) {
        this.address = address;
    }

    public SocketAddress method_10755() {
        return address;
    }
}
