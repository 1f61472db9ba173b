/*
 * Start-up smoke tests. The client entry points must register 75 modules and a single special GUI
 * element factory. One tick and one frame must route the crosshair element to vanilla, and
 * stopping must write config.json. The data generator must produce one pack with no providers.
 */
package com.lannevex.wifiVisuals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.client.core.Wifi;
import host.ExampleHost;
import java.nio.file.Files;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void entryPointsRegisterModulesConfigEventsAndStage() throws Exception {
        ExampleHost host = TestGame.start();
        assertEquals(75, Wifi.modules().all().size());
        assertEquals(1, SpecialGuiElementRegistry.FACTORIES.size(), "StageView.init registers the stage renderer");
        host.tick();
        host.frame(0.5f);
        assertTrue(HudElementRegistry.VANILLA_DRAWS.containsKey(VanillaHudElements.CROSSHAIR), "the crosshair element hands on to vanilla");
        // Stopping fires the client-stopping hook, whose save is proven by the file now existing.
        host.stop();
        assertTrue(Files.isRegularFile(TestGame.configDir().resolve("config.json")), "CLIENT_STOPPING saves the config");
    }

    @Test
    void dataGeneratorCreatesOneEmptyPack() {
        var generator = ExampleHost.datagen();
        assertEquals(1, generator.packs.size());
        // An iterator with no first element shows that the single pack holds no providers.
        assertFalse(generator.packs.get(0).providers.iterator().hasNext());
    }
}
