/*
 * Draws one frame of a sweeping cut: a wedge-shaped arc that grows from one end and is then erased
 * from the same end. It is built from 18 segments, each a translucent quad plus a bright edge
 * ribbon. draw keeps no state and is driven by age alone, so it must be called every frame with
 * the time since the cut began; an age outside the variant's duration draws nothing. point maps an
 * arc position and depth to a grid-snapped world point, and drawQuad passes four of them to the
 * context.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

/**
 * Radial cut wedge drawn along a sweep direction.
 */
@Environment(EnvType.CLIENT)
final class KillCutArc {
    private KillCutArc() {}

    static void draw(Shapes.Ctx ctx, class_243 center, class_243 forward, class_243 right,
                   float reach, float age, int tint, boolean power) {
        // power selects the longer, deeper variant with an extra inner edge.
        float duration = power ? 0.46F : 0.32F;
        if (age < 0.0F || age >= duration) {
            return;
        }
        float progress = age / duration;
        // extend covers the full arc by progress 1/2.38, about 0.42.
        float extend = Easing.outCubic(Easing.clamp01(progress * 2.38F));

        // The tail starts erasing the arc after a short hold.
        float release = Easing.clamp01((progress - 0.23F) / 0.77F);
        // Cubic, so erasing starts slowly after progress 0.23 and covers the full arc at progress
        // 1.
        float erase = release * release * release;
        float life = 1.0F - progress * progress;
        float bloom = Easing.clamp01(progress * 14.0F);
        // Stops once the erased tail has caught up with the head.
        if (extend <= erase || life * bloom <= 0.001F) {
            return;
        }

        int hot = Colors.mixWhite(tint, 0.86F);
        int core = Colors.mixWhite(tint, 0.42F);
        // The origin sits 0.92 reach to the left of center, so the arc's middle (angle 0, right
        // offset 1) lands 0.08 reach right of center.
        class_243 origin = center.method_1020(right.method_1021(reach * 0.92));
        int segments = 18;
        for (int i = 0; i < segments; i++) {
            // Each segment is clipped to the visible window from erase to extend; e.g. with erase
            // 0.1 and extend 0.5, segment 1 covers only 0.1 to 0.111 and segment 9 is skipped.
            float fromProgress = Math.max(erase, (float) i / segments);
            float toProgress = Math.min(extend, (float) (i + 1) / segments);
            if (toProgress <= fromProgress) {
                continue;
            }
            // Wedge depth bulges toward the middle of the arc.
            float depth = power ? 0.29F : 0.19F;
            float fromDepth = depth * (float) Math.sin(Math.PI * fromProgress);
            float toDepth = depth * (float) Math.sin(Math.PI * toProgress);
            class_243 a = point(origin, forward, right, fromProgress, reach, 0.0F);
            class_243 b = point(origin, forward, right, toProgress, reach, 0.0F);
            class_243 rearA = point(origin, forward, right, fromProgress, reach, fromDepth);
            class_243 rearB = point(origin, forward, right, toProgress, reach, toDepth);
            // flicker is 0.48 at the arc ends and 1.0 at its middle; every fourth quad is also
            // dimmer.
            float flicker = 0.48F + 0.52F *
                    (float) Math.sin(Math.PI * (fromProgress + toProgress) * 0.5);
            drawQuad(ctx, rearA, rearB, b, a, Colors.fade(core,
                    life * bloom * flicker * (i % 4 == 0 ? 0.61F : 0.86F)));
            float thick = reach * (power ? 0.021F : 0.014F);
            ctx.ribbon(a, b, thick, thick,
                    Colors.fade(hot, life * bloom * flicker),
                    Colors.fade(hot, life * bloom * flicker));
            if (power && i % 3 == 0) {
                // Extra parallel edge just inside the wedge for the wide variant.
                class_243 scarA = point(origin, forward, right, fromProgress,
                        reach, fromDepth + 0.058F);
                class_243 scarB = point(origin, forward, right, toProgress,
                        reach, toDepth + 0.058F);
                ctx.ribbon(scarA, scarB, thick * 0.48F, thick * 0.38F,
                        Colors.fade(tint, life * bloom * flicker * 0.71F),
                        Colors.fade(tint, life * bloom * flicker * 0.37F));
            }
        }
    }

    private static class_243 point(class_243 origin, class_243 forward, class_243 right,
                                 float progress, float reach, float depth) {
        // Progress 0 to 1 sweeps about 1.365 rad either side of the right axis; depth pulls the
        // point toward the origin by that fraction of reach.
        double angle = (progress - 0.5) * 2.73;
        // Snap to steps of 1/38 of the reach for a pixelated edge.
        double forwardUnit = Math.rint(Math.sin(angle) * (1.0F - depth) * 38.0) / 38.0;
        double rightUnit = Math.rint(Math.cos(angle) * (1.0F - depth) * 38.0) / 38.0;
        return origin.method_1019(forward.method_1021(reach * forwardUnit))
                .method_1019(right.method_1021(reach * rightUnit));
    }

    private static void drawQuad(Shapes.Ctx ctx, class_243 a, class_243 b, class_243 c, class_243 d,
                               int tint) {
        // Vertices reach the context in the given order; draw passes rear, rear, front, front so
        // the quad spans one wedge slice.
        ctx.quad(a.field_1352, a.field_1351, a.field_1350,
                b.field_1352, b.field_1351, b.field_1350,
                c.field_1352, c.field_1351, c.field_1350,
                d.field_1352, d.field_1351, d.field_1350, tint);
    }
}
