/*
 * Runs every entity module except kill_effects through GameFrame.eachModuleProduces during a
 * fight, judging each by a supplier for its effect. DamageNumbers is checked separately by
 * counting meshes of the display font's SDF layer across frames.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.GameFrame;
import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;
import host.ExampleHost;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_5498;
import org.junit.jupiter.api.Test;

class EntityModulesTest {
    @Test
    void eachEntityModuleDrawsOrActsInAFightSeenFromBehind() {
        ExampleHost host = TestGame.start();
        host.client.field_1690.method_31043(class_5498.field_26665);
        // With eat_crunch chosen, the eat_sounds supplier counts world sounds whose path is
        // eat.crunch, so any such sound counts as an effect.
        Wifi.modules().get(EatSounds.class).normalSound.set("eat_crunch");
        // The rival's id, which the player_animations and see_through suppliers pass to their
        // modules.
        int rival = host.rival.method_5628();
        GameFrame.eachModuleProduces(host, Category.ENTITY, Set.of("kill_effects" /* tested on its own */), Map.of(
                "eat_sounds", () -> host.world.sounds.stream().filter(s -> s.comp_3319().method_12832().equals("eat.crunch")).count(),
                "big_pearls", () -> BigPearls.scale(true) > 1 ? 1 : 0,
                "player_animations", () -> PlayerAnimations.stopsWalk(rival, false) ? 1 : 0,
                "see_through", () -> {
                    class_243 c = Mc.camPos(); // a body right at the camera
                    // Feet one block below the camera and a 0.6 by 1.8 body put the camera inside
                    // the body, where see_through must fade below 1.
                    return SeeThrough.fade(rival, c.field_1352, c.field_1351 - 1, c.field_1350, .6f, 1.8f) < 1 ? 1 : 0;
                }));
    }

    @Test
    void aDamageNumberIsDrawnAfterThePlayersHitOnTheRival() {
        ExampleHost host = TestGame.start();
        GameFrame.quiet(host);
        Wifi.modules().get(DamageNumbers.class).setEnabled(true);
        class_1921 digits = WorldPipelines.sdfPlainLayer(Fonts.DISPLAY.texture());
        GameFrame.run(host, 1);
        // The layer's mesh counter is a running total. Zero after the first frame shows that no
        // number was drawn before the hit.
        assertEquals(0, digits.meshes);
        GameFrame.run(host, 3); // the hit lands in the second tick
        assertTrue(digits.meshes > 0);
    }
}
