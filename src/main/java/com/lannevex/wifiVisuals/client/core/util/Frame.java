package com.lannevex.wifiVisuals.client.core.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;

/**
 * One stable frame clock for all animation code.
 *
 * <p>Every animation must use delta() and time() instead of measuring
 * System.nanoTime() on its own. That keeps motion speed independent from frame time
 * and prevents time-based effects from getting out of sync.
 */
@Environment(EnvType.CLIENT)
public final class Frame {
    private Frame() {}

    private static long lastNanos = class_156.method_648();
    private static float delta = 1f / 60f;
    private static double time;

    /** Preview overrides for the rendered frame only; gameplay delta/time stay real. */
    private static double clock = Double.NaN;
    private static boolean still;

    /** Sets the clock used for rendering this frame. NaN restores game time. */
    public static void clock(double seconds, boolean paused) {
        clock = seconds;
        still = paused;
    }

    public static double clock() {
        return clock;
    }

    public static boolean still() {
        return still;
    }

    /** Samples the current time once per frame. */
    public static void tick() {
        long now = class_156.method_648();
        float rawSeconds = (now - lastNanos) / 1_000_000_000f;
        lastNanos = now;
        // Clamped to [0, 0.1] s: a 2 s stall moves animations by only 0.1 s, and a backwards clock
        // step gives 0 rather than a negative delta.
        delta = Math.max(0f, Math.min(rawSeconds, 0.1f));
        time += delta;
    }

    /** Frame time in seconds, clamped against lag spikes and focus changes. */
    public static float delta() {
        // While an override clock is set, a paused preview reports zero delta, so delta-driven
        // motion freezes along with time().
        if (!Double.isNaN(clock)) return still ? 0f : delta;
        return delta;
    }

    /** Seconds of accumulated frame time, or the override clock when one is set. */
    public static double time() {
        return Double.isNaN(clock) ? time : clock;
    }

    /** time() wrapped at one hour for stable float animation input. */
    public static float timeF() {
        // Wrapping keeps float precision: 3725.5 s becomes 125.5. Effects see one jump back at
        // each hour boundary.
        return (float) (time() % 3600.0);
    }
}
