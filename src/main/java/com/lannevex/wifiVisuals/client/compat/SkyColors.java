/*
 * Client-only helper whose one static method drops any high byte of a packed colour and forces
 * full opacity.
 */
package com.lannevex.wifiVisuals.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SkyColors {
    private SkyColors() {}

    /** Packed 0xRRGGBB -> ARGB with alpha 0xFF. */
    public static int argb(int rgb) { return 0xFF000000 | (rgb & 0xFFFFFF); }
}
