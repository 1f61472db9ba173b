/*
 * Draws a timed cold-kill shape lasting 3.25 seconds around a victim's feet. An icicle ribbon
 * falls from high above and reaches the ground at FRONT, when draw shakes the camera once. From
 * then a six-armed snowflake of ground lines grows and branches, twelve four-sided ice prisms rise
 * in staggered groups, and 24 flakes spiral outward, while the victim, if given, is lifted and
 * tinted toward ice. rotation is seeded from the feet's x and z, so one spot always gets the same
 * orientation.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import java.util.Random;

import net.minecraft.class_243;

/** Falling icicle strike, ice prisms and a ground snowflake for cold kills. */
final class KillCold extends Shapes.Shape {
    static final float FRONT = 0.29F;
    private static final float DURATION = 3.25F;
    private final class_243 base;
    private final class_243 feet;
    private final KillVictim victim;
    private final float h;
    private final float width;
    private final float scale;
    private final float shake;
    private final int ice;
    private final int white;
    private final double rotation;
    private boolean struck;

    KillCold(class_243 feet, float h, float width, float scale, float shake, int ice, int white, KillVictim victim) {
        super(DURATION);
        this.victim = victim;
        this.h = h;
        this.width = width;
        this.scale = scale;
        this.shake = shake;
        this.ice = ice;
        this.white = white;
        this.feet = feet;
        // base keeps the feet's x and z but sits 0.034 above the ground found under them;
        // snowflake lines are drawn at this height.
        base = new class_243(feet.field_1352, KillVoxels.ground(feet) + 0.034, feet.field_1350);
        rotation = new Random(Double.doubleToLongBits(feet.field_1352 * 89.0 + feet.field_1350 * 23.0)).nextDouble() * Math.PI * 2.0;
    }

    @Override
    protected void draw(Shapes.Ctx ctx, float age, float t) {
        if (age >= DURATION) {
            return;
        }
        frost(ctx, age);
        // struck makes the shake fire once, on the first frame at or after FRONT.
        if (!struck && age >= FRONT) {
            struck = true;
            CameraFx.shake(0.49F * shake);
        }
    }

    private void frost(Shapes.Ctx ctx, float age) {
        float grow = Easing.outCubic(range(age, FRONT, 1.12F));
        float linger = 1.0F - Easing.smooth(range(age, 2.02F, 3.07F));
        float engulf = Easing.smooth(range(age, FRONT, 0.72F));
        // The icicle starts 8.7*scale + h above base, offset a little sideways, and its tip
        // reaches base exactly at FRONT.
        class_243 ceiling = base.method_1031(-0.74 * scale, 8.7 * scale + h, 0.41 * scale);
        // meltIn is 1 until 0.35 s and 0 from 0.68 s; at 0 the icicle is skipped.
        float meltIn = 1.0F - Easing.smooth(range(age, 0.35F, 0.67999995F));
        if (meltIn > 0.0F) {
            class_243 tip = ceiling.method_35590(base, Easing.outCubic(range(age, 0.0F, FRONT)));
            ctx.ribbon(ceiling, tip, 0.05F * scale * meltIn, 0.27F * scale * meltIn, Colors.fade(ice, 0.57F * meltIn), Colors.fade(white, meltIn));
            ctx.sprite(Sprite.PIXEL_STAR, tip.field_1352, tip.field_1351 + 0.07, tip.field_1350, scale * meltIn, 0.18F, Colors.fade(white, meltIn));
        }
        if (victim != null) {
            // sin(engulf*π) is 0 at both ends of engulf, so the victim rises to 0.1*h and returns.
            class_243 lift = feet.method_1031(0.0, 0.1 * h * (float)Math.sin(engulf * Math.PI), 0.0);
            victim.draw(ctx, lift, 1.0F, 0.1F * engulf, -0.16F * engulf, 0.19F * engulf, 0.44F * engulf, Double.NEGATIVE_INFINITY, 1.0F - Easing.smooth(range(age, 1.04F, 1.7F)), Colors.lerp(-1, ice, engulf * 0.58F));
        }
        // Example: width 0.6 and scale 1 give a radius of 2.0 + 0.282 = 2.282.
        float radius = (2.0F + width * 0.47F) * scale;
        snowflake(ctx, radius, grow, linger);
        for (int i = 0; i < 12; i++) {
            // Prisms come in three groups by i%3, starting at 0.34, 0.49 and 0.64 s and finishing
            // at 0.76, 0.94 and 1.12 s; linger then shrinks them from 2.02 s.
            float phase = Easing.outCubic(range(age, 0.34F + i % 3 * 0.15F, 0.76F + i % 3 * 0.18F)) * linger;
            if (phase < 0.02F) {
                continue;
            }
            double angle = rotation + Math.PI * 2.0 * i / 12.0;
            // Even prisms stand at 0.57 of the radius and grow taller (0.67), odd ones at 0.96
            // (0.38).
            double zone = i % 2 == 0 ? 0.57 * radius : 0.96 * radius;
            class_243 start = polar(base, angle, zone, 0.0);
            class_243 end = polar(base, angle, zone + 0.27 * phase * scale, (i % 2 == 0 ? 0.67 : 0.38) * phase * scale);
            prism(ctx, start, end, 0.106F * scale * phase, angle, ice, white);
        }
        for (int i = 0; i < 24; i++) {
            float phase = range(age, FRONT + i * 0.046F, 1.1F + i * 0.068F);
            // Each flake shows only inside its own window, from FRONT + i*0.046 to 1.1 + i*0.068;
            // flake 23 appears near 1.35 s and is gone after 2.66 s.
            if (phase <= 0.0F || phase >= 1.0F) {
                continue;
            }
            double angle = rotation + i * 2.399963 + phase * 0.86;
            // Each flake spirals out from 0.22 to 1.14 of the radius, rising and falling with
            // sin(phase*π) while it shrinks.
            class_243 pos = polar(base, angle, radius * (0.22 + phase * 0.92), scale * (0.15 + Math.sin(phase * Math.PI) * (0.31 + i % 4 * 0.2)));
            ctx.sprite(i % 3 == 0 ? Sprite.FLAKE : Sprite.PIXEL_PLUS, pos.field_1352, pos.field_1351, pos.field_1350, scale * 0.22F * (1.0F - phase * phase), phase * 3.0F + i, Colors.fade(i % 2 == 0 ? white : ice, (float)Math.sin(phase * Math.PI)));
        }
    }

    private void snowflake(Shapes.Ctx ctx, float radius, float grow, float alpha) {
        if (alpha <= 0.01F || grow <= 0.02F) {
            return;
        }
        int light = Colors.fade(white, alpha);
        int dark = Colors.fade(ice, alpha * 0.58F);
        for (int arm = 0; arm < 6; arm++) {
            double angle = rotation + Math.PI * 2.0 * arm / 6.0;
            class_243 a = polar(base, angle, radius * 0.085, 0.0);
            class_243 b = polar(base, angle, radius * grow, 0.0);
            ctx.groundLine(a.field_1352, a.field_1350, b.field_1352, b.field_1350, base.field_1351, scale * 0.042F, scale * 0.015F, dark, light);
            // Branches wait until the arm reaches 0.39 of the radius, so the pair at 0.38 sprouts
            // just as the arm passes; the pair at 0.64 starts at grow 0.63.
            if (grow < 0.39F) {
                continue;
            }
            for (int side = -1; side <= 1; side += 2) {
                for (int branch = 0; branch < 2; branch++) {
                    double zone = radius * (0.38 + 0.26 * branch);
                    float d = Easing.outCubic(range(grow, 0.39F + branch * 0.24F, 0.75F + branch * 0.24F));
                    if (d <= 0.015F) {
                        continue;
                    }
                    class_243 parent = polar(base, angle, zone, 0.0);
                    // Branches leave the arm 60 degrees to either side; the outer pair is shorter,
                    // 0.183 against 0.23 of radius*d.
                    class_243 child = polar(parent, angle + side * Math.PI / 3.0, radius * d * (0.23 - branch * 0.047), 0.0);
                    ctx.groundLine(parent.field_1352, parent.field_1350, child.field_1352, child.field_1350, base.field_1351, scale * 0.025F, scale * 0.008F, light, dark);
                }
            }
        }
    }

    private static void prism(Shapes.Ctx ctx, class_243 from, class_243 tip, float radius, double angle, int color, int glint) {
        class_243 vector = tip.method_1020(from);
        // Thin or zero-length prisms are skipped, since a near-zero vector cannot be normalized
        // for the basis.
        if (radius < 0.003F || vector.method_1027() < 0.000001) {
            return;
        }
        class_243[] axes = Shapes.basis(vector.method_1029());
        class_243 shoulder = from.method_35590(tip, 0.71);
        // Four faces a quarter turn apart: each is a band widening from 0.58 of the radius at from
        // to the full radius at the shoulder, 71% along, then a quad whose last two corners are
        // both tip, closing to a point.
        for (int i = 0; i < 4; i++) {
            double a = angle + Math.PI * i / 2.0;
            double b = a + Math.PI / 2.0;
            class_243 u = axes[0].method_1021(Math.cos(a) * radius).method_1019(axes[1].method_1021(Math.sin(a) * radius));
            class_243 v = axes[0].method_1021(Math.cos(b) * radius).method_1019(axes[1].method_1021(Math.sin(b) * radius));
            // shade moves toward glint by 0.13, 0.36, 0.59 and 0.82 across the faces; the tip
            // faces move a further 0.43.
            int shade = Colors.lerp(color, glint, 0.13F + 0.23F * i);
            quad(ctx, from.method_1019(u.method_1021(0.58)), from.method_1019(v.method_1021(0.58)), shoulder.method_1019(v), shoulder.method_1019(u), shade);
            quad(ctx, shoulder.method_1019(u), shoulder.method_1019(v), tip, tip, Colors.lerp(shade, glint, 0.43F));
        }
    }

    private static void quad(Shapes.Ctx ctx, class_243 a, class_243 b, class_243 c, class_243 d, int color) {
        ctx.quad(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350, c.field_1352, c.field_1351, c.field_1350, d.field_1352, d.field_1351, d.field_1350, color);
    }

    private static class_243 polar(class_243 o, double angle, double r, double rise) {
        // Angle 0 points along +z and π/2 along +x; rise is added to height unchanged.
        return o.method_1031(Math.sin(angle) * r, rise, Math.cos(angle) * r);
    }

    private static float range(float t, float a, float b) {
        return Easing.clamp01((t - a) / (b - a));
    }
}
