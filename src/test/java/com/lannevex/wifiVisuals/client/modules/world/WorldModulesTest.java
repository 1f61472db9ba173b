/*
 * Exercises the WORLD modules: each must leave a mark during a fight on the host, read by one
 * probe per module id. Color grading's presets are then walked from a named look through a custom
 * edit, saving, reselecting, writing to config.json and deletion.
 */
package com.lannevex.wifiVisuals.client.modules.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.GameFrame;
import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.mixin.OverlayTextureAccessor;
import host.ExampleHost;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class WorldModulesTest {
    @Test
    void eachWorldModuleDrawsOrActsInAFight() {
        ExampleHost host = TestGame.start();
        // Fetched through the mixin accessor before the run; the hit_color probe later reads its
        // pixel 0,0.
        var overlay = ((OverlayTextureAccessor) host.client.field_1773.method_22975()).getWifiTexture().method_4525();
        GameFrame.eachModuleProduces(host, Category.WORLD, Set.of(), Map.of(
                "low_fire", () -> LowFire.active() != null && LowFire.active().height.f() > 0 ? 1 : 0,
                "clean_view", () -> CleanView.active() != null && CleanView.active().vignette.on() ? 1 : 0,
                "hit_color", () -> Mc.argb(overlay, 0, 0) != 0xB2FF0000 ? 1 : 0)); // the hurt tint repainted
    }

    @Test
    void colorGradingLooksAndSavedPresets() throws Exception {
        ExampleHost host = TestGame.start();
        ColorGrading grading = Wifi.modules().get(ColorGrading.class);
        grading.setEnabled(true);
        grading.preset.set("cg_warm"); // a look writes its values onto the sliders
        assertEquals(0.45f, grading.warmth.f(), 1e-6);
        grading.warmth.set(0.2); // an edit turns the grade custom
        // The switch to custom is checked only after a tick.
        host.tick();
        assertEquals("custom", grading.preset.get());
        assertEquals(0.2f, grading.current().warmth(), 1e-6);

        grading.savePreset.set(true); // saves the sliders as "my_1", selects it and flips back off
        assertFalse(grading.savePreset.on());
        assertEquals("my_1", grading.preset.get());
        assertEquals("My Preset 1", grading.preset.modeName("my_1"));
        // Picking another look and then my_1 again must bring 0.2 back, so my_1 kept its own
        // values.
        grading.preset.set("cg_cold");
        grading.preset.set("my_1");
        assertEquals(0.2f, grading.warmth.f(), 1e-6);
        Wifi.saveNow();
        assertTrue(Files.readString(TestGame.configDir().resolve("config.json")).contains("my_1"));

        // Deleting the selected preset must fall back to custom and drop it from the modes.
        grading.deletePreset.set(true);
        assertEquals("custom", grading.preset.get());
        assertFalse(grading.preset.modes.contains("my_1"));
    }
}
