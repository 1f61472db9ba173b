/*
 * Counts world-pass meshes per frame with only TargetEsp enabled. It draws nothing without a
 * combat target and exactly one mesh for the rival once the player attacks, in both ring and orbit
 * modes.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Module;
import host.ExampleHost;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1921;
import org.junit.jupiter.api.Test;

class TargetEspTest {
    /**
     * Started when the class loads and shared by meshes() and the test.
     */
    static final ExampleHost host = TestGame.start();

    /** Meshes the world pass of one frame draws. */
    static int meshes() {
        // drawnMeshes is a running total, so its change over one frame is that frame's count.
        int before = class_1921.drawnMeshes;
        host.frame(0.5f);
        return class_1921.drawnMeshes - before;
    }

    @Test
    void marksTheCombatTargetInTheWorldPassAndNothingWithoutOne() {
        TargetEsp esp = Wifi.modules().get(TargetEsp.class);
        // Only the mark draws in this world.
        for (Module m : Wifi.modules().all()) m.setEnabled(m == esp, false);
        assertEquals(0, meshes(), "no mark without a target");
        // Firing the attack callback on the rival makes it the combat target.
        AttackEntityCallback.EVENT.invoker().interact(host.player, host.world, class_1268.field_5808, host.rival, null);
        assertEquals(1, meshes(), "the ring round the rival");
        esp.mode.set("orbit");
        assertEquals(1, meshes(), "the sparks circling the rival");
    }
}
