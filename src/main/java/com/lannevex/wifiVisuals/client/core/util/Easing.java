/*
 * Maps a linear 0..1 progress to shaped 0..1 curves, used as animation weights by the finishers;
 * clamp01 is also the clamp Colors relies on.
 */
package com.lannevex.wifiVisuals.client.core.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Easing curves over 0..1; the input is clamped, so each curve starts at 0 and ends at 1. */
@Environment(EnvType.CLIENT)
public final class Easing {
    private Easing() {}

    public static float clamp01(float t) {
        return Math.max(0f, Math.min(1f, t));
    }

    /** Smoothstep: flat at both ends. */
    public static float smooth(float t) {
        t = clamp01(t);
        return t * t * (3 - 2 * t);
    }

    public static float outCubic(float t) {
        float u = 1 - clamp01(t);
        return 1 - u * u * u;
    }

    public static float inOutCubic(float t) {
        t = clamp01(t);
        // Both halves give 0.5 at t = 0.5: 4 * 0.125 in the first, and u = 1, so 1 - 1/2, in the
        // second.
        if (t < 0.5f) return 4 * t * t * t;
        float u = 2 - 2 * t;
        return 1 - u * u * u / 2;
    }

    public static float inOutSine(float t) {
        return (1 - (float) Math.cos(Math.PI * clamp01(t))) / 2;
    }

    /** Overshoots past 1 (about 1.1 near t = 0.6) before settling at 1. */
    public static float outBack(float t) {
        float u = clamp01(t) - 1;
        // At t = 0, u = -1 and 1 - 2.70158 + 1.70158 = 0; at t = 1, u = 0 and the value is 1.
        return 1 + 2.70158f * u * u * u + 1.70158f * u * u;
    }

    public static float outExpo(float t) {
        t = clamp01(t);
        // Without the branch t = 1 would give 1 - 1/1024, about 0.999, so the curve would stop
        // short of 1.
        return t >= 1 ? 1 : 1 - (float) Math.pow(2, -10 * t);
    }
}
