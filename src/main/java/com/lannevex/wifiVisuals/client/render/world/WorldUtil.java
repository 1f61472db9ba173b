package com.lannevex.wifiVisuals.client.render.world;

import com.lannevex.wifiVisuals.client.compat.Mc;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_638;

/**
 * Small shared world-render helpers.
 */
@Environment(EnvType.CLIENT)
public final class WorldUtil {
    private WorldUtil() {}

    /**
     * One shared position is reused on every call. Its coordinates are overwritten each time, so
     * it must not be held past a call.
     */
    private static final class_2338.class_2339 MUT = new class_2338.class_2339();

    /** Surface (motion-blocking) y at a column. */
    public static int surfaceY(class_638 world, int x, int z) {
        return world.method_8624(class_2902.class_2903.field_13197, x, z);
    }

    /** Local precipitation at a position; none where the biome has no precipitation. */
    public static class_1959.class_1963 precipitation(class_638 world, int x, int y, int z) {
        MUT.method_10103(x, y, z);
        class_1959 biome = world.method_23753(MUT).comp_349();
        // When the biome reports false here, the result is field_9384 and Mc is never consulted.
        if (!biome.method_48163()) return class_1959.class_1963.field_9384;
        return Mc.precipitation(biome, MUT, world);
    }
}
