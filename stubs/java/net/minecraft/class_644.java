// Stand-in for Minecraft's MultiplayerServerListPinger (class_644): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Plain for now: checks and resolves the address; no status is fetched yet. */
public class class_644 {
    public void method_3003(class_642 entry, Runnable saver, Runnable pingCallback, class_12239 transport)
            throws UnknownHostException {
        class_639 address;
        try {
            address = class_639.method_2950(entry.field_3752);
        } catch (IllegalArgumentException e) {
            throw new UnknownHostException(entry.field_3752);
        }
        InetAddress.getByName(address.host);
    }

    public void method_3000() {
    }

    public void method_3004() {
    }
}
