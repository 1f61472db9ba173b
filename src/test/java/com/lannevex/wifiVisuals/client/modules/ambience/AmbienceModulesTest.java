/*
 * Serves a lyrics file for the track the now-playing source reports and waits until Lyrics3D shows
 * its synced label. It then runs every ambience module in a rainy world and checks each one's
 * effect through GameFrame.eachModuleProduces. The lyrics URL property is set before
 * TestGame.start.
 */
package com.lannevex.wifiVisuals.client.modules.ambience;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lannevex.wifiVisuals.GameFrame;
import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.render.world.SkyState;
import host.ExampleHost;
import host.LyricsServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryStack;

class AmbienceModulesTest {
    @Test
    void eachAmbienceModuleDrawsOrActsInTheRain() throws Exception {
        Path dir = Files.createTempDirectory("lyrics");
        StringBuilder lrc = new StringBuilder();
        // Sixty lines, one per second from 00:00 to 00:59, so a synced line is current at any
        // position in the first minute.
        for (int s = 0; s < 60; s++) lrc.append(String.format("[00:%02d.00]Line %d%n", s, s));
        Files.writeString(dir.resolve("The Stand-ins - Neon Rain.lrc"), lrc);
        System.setProperty("wifi.lyrics.url", "http://127.0.0.1:" + LyricsServer.start(0, dir).getAddress().getPort() + "/api/");
        ExampleHost host = TestGame.start();
        MemoryStack.stackPush().close(); // LWJGL picks its natives by os.name: loaded before the next line
        System.setProperty("os.name", "Windows 11"); // the now-playing stand-in, found through SystemRoot
        Lyrics3D lyrics = Wifi.modules().get(Lyrics3D.class);
        lyrics.setEnabled(true, false);
        // Up to 200 frames with 50 ms sleeps, about 10 s, for the lyrics to load and the suffix to
        // change.
        for (int i = 0; i < 200 && !Lang.get("wifi.lyrics.synced").equals(lyrics.suffix()); i++) {
            GameFrame.run(host, 1);
            Thread.sleep(50);
        }
        assertEquals(Lang.get("wifi.lyrics.synced"), lyrics.suffix(), "the stand-in track's lyrics");

        // Setting both rain fields to 1 gives full rain whichever of the two is read.
        host.world.rain = host.world.lastRain = 1;
        Wifi.modules().get(Aurora.class).when.set("always");
        Ambience ambience = Wifi.modules().get(Ambience.class);
        ambience.weather.set("clear");
        // Each supplier answers 1 when its module's effect shows and 0 otherwise. fullbright needs
        // gamma above 1 for an input of 1.0. ambience needs four things at once: it is active, the
        // time override at time 0 is 13000, the sky colour differs from 0xFF78A7FF, and rain is
        // below full under the clear weather mode.
        GameFrame.eachModuleProduces(host, Category.AMBIENCE, Set.of(), Map.of( // the mixin handlers' answers
                "fullbright", () -> Fullbright.gamma(1.0) > 1 ? 1 : 0,
                "ambience", () -> Ambience.active() && ambience.timeOverride(0) == 13000 && SkyState.skyColor != 0xFF78A7FF
                        && ambience.rainOverride(1) < 1 ? 1 : 0));
    }
}
