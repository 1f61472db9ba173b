/*
 * Drives MediaWatcher and the MediaCard HUD through ExampleHost ticks and frames until the
 * expected track appears. It then clicks the card's next button and waits for the following track.
 * The test needs the SystemRoot variable and a Windows os.name, so the watcher runs the
 * powershell.exe named in the class comment.
 */
package com.lannevex.wifiVisuals.client.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.hud.CoverArt;
import com.lannevex.wifiVisuals.client.hud.HudClicks;
import com.lannevex.wifiVisuals.client.modules.hud.MediaCard;
import host.ExampleHost;
import net.minecraft.class_1041;
import net.minecraft.class_408;
import org.junit.jupiter.api.Test;

/** Runs the now-playing stand-in stubs/windows/.../powershell.exe on its tracks.txt (SystemRoot, set by pom.xml). */
class MediaWatcherTest {
    /**
     * Each round runs one tick and one frame, then sleeps 50 ms, for up to 200 rounds (about 10
     * s). A track with art also waits until CoverArt holds its texture, so callers can assert on
     * the cover at once. A timeout reports the watcher's problem() text.
     */
    private static MediaWatcher.Track await(ExampleHost host, String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            host.tick();
            host.frame(0);
            MediaWatcher.Track t = MediaWatcher.shared().current();
            if (t != null && t.title().equals(title) && (t.art().isEmpty() || CoverArt.has())) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("no track " + title + ": " + MediaWatcher.shared().problem());
    }

    @Test
    void theCardShowsTheStandInTrackAndNextByClickChangesIt() throws Exception {
        assertNotNull(System.getenv("SystemRoot"), "run with SystemRoot=<project>/stubs/windows");
        ExampleHost host = TestGame.start();
        System.setProperty("os.name", "Windows 11");
        MediaCard card = Wifi.modules().get(MediaCard.class);
        card.setEnabled(true);
        MediaWatcher.Track t = await(host, "Neon Rain");
        assertEquals("The Stand-ins", t.artist());
        assertTrue(t.playing() && t.positionNow() >= 12_000);
        assertTrue(CoverArt.has(), "the cover became a texture");

        host.client.method_1507(new class_408("")); // chat open: the card's buttons take clicks
        host.frame(0);
        class_1041 win = host.client.method_22683();
        float s = card.scale.f(); // the expanded card's next button sits at (142, 49)
        // The offsets are in card units, so they are multiplied by the card scale before being
        // added to the card's screen position. At scale 1.5 the button sits 213 and 73.5 from the
        // card's corner. The click must be taken for the assertion to hold.
        assertTrue(HudClicks.click(card.screenX(win.method_4486()) + 142 * s, card.screenY(win.method_4502()) + 49 * s));
        assertFalse(await(host, "Quiet Hours").playing());
    }
}
