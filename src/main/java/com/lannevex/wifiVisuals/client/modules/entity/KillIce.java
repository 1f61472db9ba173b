/*
 * Freezes a victim inside a translucent ice shell above four ice blocks at its feet, timed by age
 * in seconds. In plain ice mode the shell and victim sink and fade from 3.18 s. In shatter mode
 * the constructor also precomputes sixteen seeded shards. Cracks spread over the shell until
 * BREAK; from then on, the broken flag fires one burst of particles and a camera shake, and the
 * shell is replaced by shards that fly, fall and shrink. draw supplies the block, shell and victim
 * vertex buffers to drawScene, whose duration check matches the one passed to the superclass.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import java.util.Random;

import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4588;

/**
 * Ice kill effect: the victim is frozen inside a translucent ice shell with ice
 * blocks at its feet. In shatter mode the shell cracks and breaks apart into
 * tumbling plates.
 */
final class KillIce extends Shapes.Shape {

    /**
     * FREEZE ends the shell growth; BREAK is when shatter mode swaps the shell for flying shards.
     */
    static final float FREEZE = 0.46F, BREAK = 1.53F;
    static final float ICE_DURATION = 4.65F, SHATTER_DURATION = 3.55F;
    private static final class_2960 ICE = KillBlock.texture("ice");
    private static final class_2960 PACKED_ICE = KillBlock.texture("packed_ice");
    private static final int WHITE = 0xFFF4FCFF;
    /**
     * Zigzag crack path as (fraction of the shell width across, fraction of the height), running
     * from top to bottom; it is drawn on each visible side.
     */
    private static final float[][] CRACK = {
            {-0.44F, 1.0F}, {-0.22F, 0.75F}, {0.1F, 0.69F}, {-0.02F, 0.48F},
            {0.3F, 0.38F}, {0.22F, 0.21F}, {0.48F, 0F}
    };

    private final class_243 feet, base;
    private final KillVictim victim;
    private final float w, h, s, v;
    private final int tint;
    private final boolean shatter;
    /**
     * Filled only in shatter mode and read only on that path.
     */
    private final Shard[] shards = new Shard[16];
    /**
     * Latches on the first frame at or after BREAK, so the burst and shake happen once.
     */
    private boolean broken;

    KillIce(class_243 feet, float torsoH, float torsoW, float s, float v, int tint,
            boolean shatter, KillVictim victim) {
        super(shatter ? SHATTER_DURATION : ICE_DURATION);
        this.feet = feet; this.s = s; this.v = v; this.tint = tint; this.shatter = shatter;
        this.victim = victim;
        // The base sits just above the ground found under the feet, and every shell, block and
        // shard is placed relative to it.
        base = new class_243(feet.field_1352, KillVoxels.ground(feet) + 0.018, feet.field_1350);
        w = Math.max(torsoW * 1.54F, torsoH * 0.72F) + s * 0.15F;
        // The shell spans from the base up past the torso, so it includes any gap between the feet
        // and the ground.
        h = (float) (feet.field_1351 - base.field_1351) + torsoH * 1.16F + 0.11F * s;
        if (!shatter) return;

        // Seeded from the feet position, so shard motion is repeatable for a given spot.
        Random rng = new Random(Double.doubleToLongBits(feet.field_1352) ^ Double.doubleToLongBits(feet.field_1350) ^ 0x17bL);
        for (int i = 0; i < shards.length; i++) {
            // i%4 picks one of four sides, and row = i/4 gives four rows per side.
            double azimuth = i % 4 * Math.PI / 2;
            class_243 outward = new class_243(Math.sin(azimuth), 0, Math.cos(azimuth));
            class_243 right = new class_243(outward.field_1350, 0, -outward.field_1352);
            int row = i / 4;
            class_243 origin = base.method_1019(outward.method_1021(w * 0.47))
                    .method_1019(right.method_1021(w * (row % 2 == 0 ? 0.22 : -0.22)))
                    .method_1031(0, h * (0.23 + row / 2 * 0.49), 0);
            class_243 flight = outward.method_1021((0.78 + rng.nextDouble() * 1.23) * s)
                    .method_1019(right.method_1021((rng.nextDouble() - 0.5) * 1.02 * s))
                    .method_1031(0, (0.42 + rng.nextDouble()) * s, 0);
            shards[i] = new Shard(origin, flight, w * (0.19F + rng.nextFloat() * 0.06F),
                    h * (0.14F + rng.nextFloat() * 0.071F),
                    0.048F * s + w * 0.035F, (rng.nextFloat() - 0.5F) * 5F, row * 0.018F);
        }
    }

    @Override
    protected void draw(Shapes.Ctx ctx, float age, float progress) {
        class_4588 victimVertices = victim == null ? null : victim.vertices(ctx);
        drawScene(ctx, ctx.blocks(Mc.capeLayer(PACKED_ICE)),
                ctx.shells(Mc.skinLayer(ICE)), victimVertices, age);
    }

    void drawScene(Shapes.Ctx ctx, class_4588 opaque, class_4588 shells,
                   class_4588 victimVertices, float age) {
        if (age >= duration()) return;
        float grow = Easing.outCubic(range(age, 0.06F, FREEZE));
        // Only plain ice mode sinks and fades, over 3.18 s to its full duration.
        float freeze = shatter ? 0F : Easing.smooth(range(age, 3.18F, ICE_DURATION));
        // The feet blocks retract in both modes, but shatter mode starts earlier, at 2.01 s.
        float retract = shatter ? Easing.smooth(range(age, 2.01F, SHATTER_DURATION)) : freeze;
        feetIce(ctx, opaque, grow * (1F - retract));
        if (shatter && age >= BREAK) {
            if (!broken) {
                broken = true; CameraFx.shake(0.76F * v);
                // Eighteen sparks spread evenly in a ring, with heights and lifts cycling via i%5
                // and i%4.
                for (int i = 0; i < 18; i++) {
                    double azimuth = Math.PI * 2 * i / 18;
                    Fx.spawn().at(base.field_1352, base.field_1351 + h * (0.24 + 0.13 * (i % 5)), base.field_1350)
                            .vel(Math.sin(azimuth) * 1.65 * s, 0.55 + 0.30 * (i % 4), Math.cos(azimuth) * 1.65 * s)
                            .gravity(5F).drag(0.94F).sprite(Sprite.PIXEL_PLUS)
                            .size(0.047F * s, 0F).life(0.52F + i % 3 * 0.08F)
                            .color(WHITE).fade(0F, 0.56F);
                }
            }
            float tumble = age - BREAK;
            for (int i = 0; i < shards.length; i++) {
                Shard shard = shards[i];
                float local = Math.max(0F, tumble - shard.delay);
                // Each shard shrinks to nothing between 0.67 and 1.58 s after its delay.
                float alive = 1F - Easing.smooth(range(local, 0.67F, 1.58F));
                if (alive <= 0F) continue;
                // The outward slide factor local*(1-0.28*local) peaks near 1.79 s, after the shard
                // has faded, so shards never drift back; the vertical term adds gravity.
                class_243 center = shard.start
                        .method_1019(shard.slide.method_1021(local * (1 - 0.28 * local)))
                        .method_1031(0, -3.52 * local * local, 0);
                // A shard that reaches the ground is held at its half-depth above the base and
                // tipped a quarter turn to lie flat.
                boolean settled = center.field_1351 < base.field_1351 + shard.d;
                if (settled) center = new class_243(center.field_1352, base.field_1351 + shard.d, center.field_1350);
                KillBlock.draw(shells, shells, ctx.cam, center, shard.w * alive, shard.h * alive,
                        shard.d * alive, i % 4 * (float) Math.PI / 2F + shard.turn * local,
                        settled ? 1.57F : shard.turn * local, local * 0.59F,
                        Colors.fade(WHITE, 0.84F * alive), true);
            }
            KillStormFlash.wave(ctx, base, tumble, 0.58F, w * 2.28F, WHITE, 0.40F);
            // After the break, neither the victim nor the intact shell is drawn.
            return;
        }

        float absorb = Easing.smooth(range(age, 0.08F, FREEZE));
        if (victim != null) {
            // The victim lifts slightly as it is absorbed, then sinks by h*freeze in plain ice
            // mode.
            class_243 sculpture = feet.method_1031(0, 0.024 * absorb - h * freeze, 0);
            victim.draw(ctx, victimVertices, sculpture, 1F, 0.10F * absorb,
                    -0.11F * absorb, 0.05F * absorb, 0.31F * absorb, base.field_1351 - 0.03,
                    1F - freeze, Colors.lerp(0xFFFFFFFF, WHITE, 0.23F * absorb));
        }
        float shellHeight = h * grow * (1F - freeze);
        // The shell's half-width widens from 0.42w to 0.5w as the victim is absorbed.
        float shellWidth = w * (0.42F + 0.08F * absorb);
        class_243 shellCenter = base.method_1031(0, shellHeight * 0.5F, 0);
        // The glass takes 16% of tint, with opacity up to 0.6 that follows growth and fades with
        // freezing.
        int glassTint = Colors.fade(Colors.lerp(0xFFFFFFFF, tint, 0.16F), grow * (1F - freeze) * 0.60F);
        KillBlock.draw(shells, shells, ctx.cam, shellCenter,
                shellWidth, shellHeight * 0.5F, shellWidth, 0, 0, 0, glassTint, true);
        outlines(ctx, shellWidth, shellHeight, grow * (1F - freeze));
        // Cracks spread from 0.73 s and are fully drawn at BREAK.
        if (shatter) cracks(ctx, Easing.outCubic(range(age, 0.73F, BREAK)), shellWidth, shellHeight);
    }

    private void feetIce(Shapes.Ctx ctx, class_4588 vertices, float strength) {
        for (int i = 0; i < 4; i++) {
            // The blocks sit on the four diagonals, at 45°, 135° and so on, alternating small and
            // large.
            double azimuth = (i + 0.5) * Math.PI / 2;
            float pillar = s * (i % 2 == 0 ? 0.23F : 0.31F) * strength;
            // Lifting the centre by the half-height 0.62*pillar rests each block on the base;
            // strength 0 collapses them to nothing.
            class_243 center = base.method_1031(Math.sin(azimuth) * w * 0.56, pillar * 0.62,
                    Math.cos(azimuth) * w * 0.56);
            KillBlock.draw(vertices, vertices, ctx.cam, center, pillar * 1.23F, pillar * 0.62F,
                    pillar, WHITE);
        }
    }

    private void outlines(Shapes.Ctx ctx, float radius, float height, float alpha) {
        // Skips outlines while the shell is still too short to show.
        if (height < 0.02F) return;
        int line = Colors.fade(WHITE, alpha * 0.65F);
        for (int i = 0; i < 4; i++) {
            class_243 bottom = base.method_1031(i == 0 || i == 3 ? -radius : radius, 0,
                    i < 2 ? -radius : radius);
            class_243 top = bottom.method_1031(0, height, 0);
            // Each top edge runs to the next corner, (-r,-r) → (r,-r) → (r,r) → (-r,r) → (-r,-r),
            // closing the top square.
            class_243 ring = top.method_1031(i % 2 == 0 ? i == 0 ? 2F * radius : -2F * radius : 0, 0,
                    i % 2 == 0 ? 0 : i == 1 ? 2F * radius : -2F * radius);
            ctx.ribbon(bottom, top, 0.015F * s, 0.013F * s, Colors.fade(line, 0.56F), line);
            ctx.ribbon(top, ring, 0.012F * s, 0.012F * s, line, line);
        }
    }

    private void cracks(Shapes.Ctx ctx, float reveal, float radius, float height) {
        if (reveal <= 0F) return;
        int line = Colors.fade(WHITE, reveal);
        for (int side = 0; side < 4; side++) {
            double azimuth = side * Math.PI * 0.5;
            class_243 outward = new class_243(Math.sin(azimuth), 0, Math.cos(azimuth));
            class_243 right = new class_243(outward.field_1350, 0, -outward.field_1352);
            // The crack plane sits just outside the shell face, so the lines are not hidden inside
            // the glass.
            class_243 plane = base.method_1019(outward.method_1021(radius + 0.008));
            // Skips faces pointing away from the camera.
            if (ctx.cam.method_1020(plane).method_1026(outward) <= 0) continue;
            for (int i = 1; i < CRACK.length; i++) {
                // The six segments appear one after another; reveal 0.5 gives 3 segment-widths, so
                // segments 1 to 3 are full and segment 4 has not started.
                float local = Easing.clamp01(reveal * (CRACK.length - 1) - (i - 1));
                if (local <= 0F) continue;
                class_243 a = plane.method_1019(right.method_1021(CRACK[i - 1][0] * radius * 2F))
                        .method_1031(0, height * CRACK[i - 1][1], 0);
                class_243 b = plane.method_1019(right.method_1021(CRACK[i][0] * radius * 2F))
                        .method_1031(0, height * CRACK[i][1], 0);
                ctx.ribbon(a, a.method_35590(b, local), 0.026F * s, 0.014F * s, line,
                        Colors.fade(line, 0.85F));
                // Short side branches split off at the third and fifth joints.
                if (i == 3 || i == 5) {
                    class_243 branch = b.method_1019(right.method_1021((i == 3 ? -0.29 : 0.29) * radius))
                            .method_1031(0, -height * 0.14, 0);
                    ctx.ribbon(b, b.method_35590(branch, local), 0.014F * s,
                            0.006F * s, line, Colors.fade(line, 0.45F));
                }
            }
        }
    }

    private float duration() { return shatter ? SHATTER_DURATION : ICE_DURATION; }

    /**
     * Maps t linearly so start gives 0 and end gives 1, clamped outside that span.
     */
    private static float range(float t, float start, float end) {
        return Easing.clamp01((t - start) / (end - start));
    }

    private record Shard(class_243 start, class_243 slide, float w, float h, float d,
                         float turn, float delay) {}
}
