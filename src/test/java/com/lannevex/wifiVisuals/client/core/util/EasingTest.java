/*
 * Checks the Easing curves. clamp01 pins input to 0..1. Every curve in CURVES maps 0 to 0 and 1 to
 * 1, and treats out-of-range input as the nearer end. The symmetric curves pass through 0.5 at the
 * midpoint. outBack rises above 1 before settling.
 */
package com.lannevex.wifiVisuals.client.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

class EasingTest {
    private static final List<UnaryOperator<Float>> CURVES = List.of(Easing::smooth, Easing::outCubic,
            Easing::inOutCubic, Easing::inOutSine, Easing::outBack, Easing::outExpo);

    @Test
    void curvesRunFromZeroToOneOnClampedInput() {
        assertEquals(0f, Easing.clamp01(-1f));
        assertEquals(1f, Easing.clamp01(2f));
        assertEquals(0.3f, Easing.clamp01(0.3f));
        for (UnaryOperator<Float> f : CURVES) {
            assertEquals(0f, f.apply(0f), 1e-5f);
            assertEquals(1f, f.apply(1f), 1e-5f);
            assertEquals(0f, f.apply(-0.5f), 1e-5f);
            assertEquals(1f, f.apply(3f), 1e-5f);
        }
        assertEquals(0.5f, Easing.smooth(0.5f), 1e-6f);
        assertEquals(0.5f, Easing.inOutCubic(0.5f), 1e-6f);
        assertEquals(0.5f, Easing.inOutSine(0.5f), 1e-6f);
        // 0.875 is 1 minus 0.5 cubed.
        assertEquals(0.875f, Easing.outCubic(0.5f), 1e-6f);
    }

    @Test
    void outBackOvershootsThenSettles() {
        float peak = 0;
        // Samples 101 evenly spaced points from 0 to 1 inclusive to find the overshoot peak.
        for (int i = 0; i <= 100; i++) {
            peak = Math.max(peak, Easing.outBack(i / 100f));
        }
        assertTrue(peak > 1.05f, "peak " + peak);
        assertTrue(Easing.outBack(0.6f) > 1f);
        // outCubic stays below 1 at the same point, so the overshoot belongs to outBack and not to
        // every ease-out.
        assertTrue(Easing.outCubic(0.6f) < 1f);
    }
}
