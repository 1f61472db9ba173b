/*
 * Checks the direct-connect preview end to end. The preview is given an address, then ticked and
 * rendered until the pinging text is gone, and the texts of that last frame are compared. Three
 * cases are covered: a local status server that sends a 64x64 PNG icon (reachable), a port
 * released right after binding (unreachable), and an address with a space (one the preview refuses
 * to ping). The same preview object serves all three, so each setAddress must replace the previous
 * result.
 */
package com.lannevex.wifiVisuals.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import host.ExampleHost;
import host.StatusServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.List;
import javax.imageio.ImageIO;
import net.minecraft.class_1074;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;

/** What DirectConnectScreenMixin does: a preview of the typed address, ticked and drawn by the dialog. */
class DirectServerPreviewTest {
    /**
     * Started once for the class; the helper and the test share its client.
     */
    private static final ExampleHost HOST = TestGame.start();

    /** Types the address, then ticks and draws (pointer on the ping bars) until the ping is over. */
    private static List<String> ping(DirectServerPreview preview, String address) throws InterruptedException {
        preview.setAddress(address);
        String pinging = class_1074.method_4662("multiplayer.status.pinging");
        // 200 rounds of 50 ms wait about ten seconds before the ping counts as hung.
        for (int i = 0; i < 200; i++) {
            preview.tick();
            // A fresh context each round, so texts holds only what this frame drew.
            class_332 ctx = new class_332(400, 300);
            // The pointer at (345, 52) sits on the ping bars. The fourth entry of each expected
            // list below is the text drawn for them.
            preview.render(ctx, HOST.client.field_1772, 200, 50, 345, 52);
            // The first frame without the pinging text is the settled result.
            if (!ctx.texts.contains(pinging)) return ctx.texts;
            Thread.sleep(50);
        }
        throw new AssertionError("still pinging " + address);
    }

    @Test
    void aTypedAddressShowsTheServersMotdAndPlayersOrUnreachable() throws Exception {
        assertTrue(Wifi.modules().get(ClickGuiModule.class).directServerPreview.on());
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        // Encodes an empty 64x64 ARGB image as PNG bytes, which the server sends as its favicon.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", icon);
        DirectServerPreview preview = new DirectServerPreview(HOST.client, 305);
        // Port 0 lets the server take any free port; the player numbers and message given here
        // reappear as "3/20" and the message below.
        try (StatusServer server = StatusServer.start(0, "A stand-in server", 3, 20, icon.toByteArray())) {
            List<String> shown = ping(preview, "127.0.0.1:" + server.port());
            assertEquals(List.of("127.0.0.1:" + server.port(), "3/20", "A stand-in server", class_1074.method_4662("multiplayer.status.ping")), shown);
            // The favicon counts as loaded once a texture whose id contains direct-connection is
            // registered.
            assertTrue(HOST.client.method_1531().textures.keySet().stream().anyMatch(id -> id.toString().contains("direct-connection")), "favicon");
        }
        int free;
        // Binding port 0 and closing the socket at once leaves a port nothing listens on, so the
        // ping must fail.
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        String cannot = class_1074.method_4662("multiplayer.status.cannot_connect");
        // Unreachable gives an empty player count and the cannot-connect text twice: once as the
        // message and once for the bars.
        assertEquals(List.of("127.0.0.1:" + free, "", cannot, cannot), ping(preview, "127.0.0.1:" + free));
        // The space makes the address unparsable, so the invalid text shows without any ping.
        assertEquals(List.of("a b", "", class_1074.method_4662("wifi.direct_connect.invalid"), class_1074.method_4662("wifi.direct_connect.invalid")),
                ping(preview, "a b"), "an address that cannot be parsed is not pinged");
    }
}
