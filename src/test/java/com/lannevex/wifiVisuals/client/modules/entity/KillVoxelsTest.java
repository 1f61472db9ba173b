/*
 * Checks KillVoxels.ground, which finds the floor under a point from the world or from an active
 * Scene stage. ground keeps the point's own height when no block top lies within six blocks below,
 * when the column is off the floor, or when there is no world. Also checks Kill.away, the level
 * direction from player to victim.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import host.ExampleHost;
import net.minecraft.class_243;
import org.junit.jupiter.api.Test;

class KillVoxelsTest {
    private static double ground(double x, double y) {
        // Only x and y vary; z stays 0.5, the middle of block column 0.
        return KillVoxels.ground(new class_243(x, y, 0.5));
    }

    @Test
    void groundIsTheBlockTopWithinSixBelowElseTheOwnHeight() {
        ExampleHost host = TestGame.start();
        assertEquals(64, ground(0.5, 64), "standing on the grass (top 64)");
        assertEquals(64, ground(0.5, 63.995), "a hair below the top");
        // 69.5 is 5.5 above the top at 64, inside the six-block reach. 71 is 7 above, so the next
        // case falls back to 71.
        assertEquals(64, ground(0.5, 69.5), "six blocks up");
        assertEquals(71, ground(0.5, 71), "nothing within six blocks");
        assertEquals(64.5, ground(40.5, 64.5), "off the floor");
        double[] stage = new double[1];
        // Inside a Scene made with 60, ground answers the stage floor of 60 in place of the
        // world's block top.
        Scene.create(60).run(() -> stage[0] = ground(0.5, 64));
        assertEquals(60, stage[0], "a preview stage's floor, not the world's grass");
        host.client.field_1687 = null;
        try {
            assertEquals(64.5, ground(0.5, 64.5), "no world");
        } finally {
            host.client.field_1687 = host.world;
        }
    }

    private static class_243 away(double x, double y, double z) {
        // Only the direction argument matters here, and it is normalised before the constructor
        // sees it.
        return new KillVoxels.Kill(null, class_243.field_1353, 1.8f, 0.6f, new class_243(x, y, z).method_1029(),
                "V", 1, 0, 0, 1, 1).away();
    }

    @Test
    void awayIsTheLevelUnitVectorFromThePlayerToTheVictim() {
        // (-0.6, 0.8, 0) loses its y part, and its level part (-0.6, 0) is reversed and rescaled
        // to (1, 0).
        class_243 a = away(-0.6, 0.8, 0);
        assertEquals(1, a.field_1352, 1e-9);
        assertEquals(0, a.field_1350, 1e-9);
        assertEquals(0, a.field_1351);
        a = away(0, 1, 0);   // player straight above: still a level unit vector
        assertEquals(1, a.method_1033(), 1e-9);
        assertEquals(0, a.field_1351);
    }
}
