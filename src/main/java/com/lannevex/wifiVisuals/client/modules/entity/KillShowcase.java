/*
 * Plays two scripted kill finishers (an ascension and a three-cut assassination) and provides the
 * shared pieces they use, all driven each frame by an elapsed time t. Puppet turns model-space
 * points on six part boxes into world points and emits skin-textured quads, with optional
 * dissolve, clipping and a glow pass. Seraph poses one each frame and reads points off it to
 * anchor its wings, halo and back glow. Seraph and Assassin each keep flags or counters so
 * one-shot bursts fire once as t crosses fixed times, in the order their draw methods call them.
 * All random rolls come from one shared static Random.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_243;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

/** Shared helpers and self-contained draw routines for the showcase kill finishers. */
final class KillShowcase {

    /**
     * Private and empty, so the outer holder cannot be instantiated; only its static members and
     * nested classes are used.
     */
    private KillShowcase() {
    }

    /**
     * One default-seeded generator shared by every effect here, so particle layouts differ from
     * run to run.
     */
    private static final Random R = new Random();
    private static final class_243 UP = new class_243(0.0, 1.0, 0.0);

    /** Clamps a value to the 0..1 range. */
    static float clamp01(float value) {
        // Below 0 gives 0, otherwise min(1, value): -0.2 gives 0, 0.4 stays 0.4, 1.7 gives 1. A
        // NaN input fails the first test and Math.min passes it through as NaN.
        return value < 0f ? 0f : Math.min(1f, value);
    }

    /** A uniformly random direction on the unit sphere. */
    private static class_243 randomDir() {
        // Height uniform in [-1, 1] plus angle uniform around the vertical axis gives a uniform
        // direction, because every slice of equal height on a sphere has equal area.
        double y = R.nextDouble() * 2.0 - 1.0;
        double ang = R.nextDouble() * Math.PI * 2.0;
        // The ring radius keeps the result at length 1: for y = 0.6, ring = sqrt(1 - 0.36) = 0.8,
        // and 0.8² + 0.6² = 1.
        double ring = Math.sqrt(1.0 - y * y);
        return new class_243(Math.cos(ang) * ring, y, Math.sin(ang) * ring);
    }

    /**
     * The hit flash: spark core, rotating cross-glints, a burst of sparks
     * thrown upward and a ground ring. {@code sharp} uses stars and streaked
     * dots for the burst; otherwise it is made of pixel shards.
     */
    static void impact(class_243 at, float hitAlt, float scale, int color) {
        // Defaults to the pixel-shard burst.
        impact(at, hitAlt, scale, color, false);
    }

    static void impact(class_243 at, float hitAlt, float scale, int color, boolean sharp) {
        // The flash sits 60% of hitAlt above the given point; for example, hitAlt 1.5 raises it by
        // 0.9.
        double y = at.field_1351 + hitAlt * 0.6;
        // Hot accent colour: the input mixed 35% toward white. It tints the second glint, every
        // third spark and the ground ring.
        int hot = Colors.mixWhite(color, 0.35f);
        Fx.spawn().at(at.field_1352, y, at.field_1350).sprite(Sprite.CORE).size(0.15f * scale, 1.6f * scale).life(0.22f).color(0xFFFFFFFF).fade(0.0f, 1.0f);
        Fx.spawn().at(at.field_1352, y, at.field_1350).sprite(Sprite.GLINT).size(0.4f * scale, 1.5f * scale).life(0.32f).color(0xFFFFFFFF).spin(0.0f, 2.5f).fade(0.0f, 0.8f);
        Fx.spawn().at(at.field_1352, y, at.field_1350).sprite(Sprite.GLINT).size(0.3f * scale, 1.1f * scale).life(0.38f).color(hot).spin(0.785f, -2.0f).fade(0.0f, 0.8f);
        // Ten sparks. Even p get the larger sprite and odd p the smaller one, and p % 3 == 0 (p =
        // 0, 3, 6, 9) takes the hot colour instead of white.
        for (int p = 0; p < 10; p++) {
            // Speed is random between 2.2 and 4.7. The vel calls below add 0.8 to the vertical
            // part so the burst leans upward.
            class_243 d = randomDir().method_1021(2.2 + R.nextDouble() * 2.5);
            if (sharp) {
                Fx.spawn().at(at.field_1352, y, at.field_1350).vel(d.field_1352, d.field_1351 + 0.8, d.field_1350).drag(0.9f).gravity(3.0f)
                    .sprite(p % 2 == 0 ? Sprite.STAR : Sprite.DOT).size((p % 2 == 0 ? 0.13f : 0.035f) * scale, 0.0f)
                    .life(0.45f + R.nextFloat() * 0.35f).color(p % 3 == 0 ? hot : 0xFFFFFFFF).flicker(0.3f);
                // Only the odd sparks (the small dots) get a second, streaked dot. It has the same
                // start, velocity, drag and gravity, so both follow one path.
                if (p % 2 == 1) {
                    Fx.spawn().at(at.field_1352, y, at.field_1350).vel(d.field_1352, d.field_1351 + 0.8, d.field_1350).drag(0.9f).gravity(3.0f)
                        .streak(0.1f).sprite(Sprite.DOT).size(0.03f * scale, 0.0f).life(0.35f).color(0xFFFFFFFF);
                }
            } else {
                // Pixel shards.
                Fx.spawn().at(at.field_1352, y, at.field_1350).vel(d.field_1352, d.field_1351 + 0.8, d.field_1350).drag(0.9f).gravity(3.0f)
                    .sprite(p % 2 == 0 ? Sprite.PIXEL_STAR : Sprite.PIXEL_PLUS).size((0.07f + R.nextFloat() * 0.05f) * scale, 0.0f)
                    .life(0.45f + R.nextFloat() * 0.35f).color(p % 3 == 0 ? hot : 0xFFFFFFFF).flicker(0.3f);
            }
        }
        // The ring lies flat just 0.04 above the original point, not at flash height. Its colour
        // is the hot tint at 80% alpha.
        Fx.spawn().at(at.field_1352, at.field_1351 + 0.04, at.field_1350).mode(Fx.Mode.FLAT).sprite(Sprite.RING_THIN)
            .size(0.3f * scale, 1.9f * scale).life(0.45f).color(Colors.withAlpha(hot, 0.8f)).fade(0.0f, 0.8f).drag(1.0f);
    }

    /** A single twinkling four-point glint at a world position. */
    static void glint(double x, double y, double z, float size, int color) {
        // Life (0.35 to 0.65) and starting spin (0 to 0.6) are randomised so glints spawned
        // together do not pulse in step.
        Fx.spawn().at(x, y, z).sprite(Sprite.GLINT).size(size * 0.2f, size).life(0.35f + R.nextFloat() * 0.3f).color(color).spin(R.nextFloat() * 0.6f, 0.8f).fade(0.25f, 0.6f);
    }

    /**
     * A posable player model drawn with the player's skin: six parts, each
     * rotated about its pivot by per-part yaw/pitch/roll, then the whole figure
     * by the {@code root*} angles. One instance is reused across frames.
     */
    static final class Puppet {
        /**
         * Indices into parts and into the per-part angle arrays. randomPoint depends on exactly
         * these six values.
         */
        static final int HEAD = 0;
        static final int BODY = 1;
        static final int RARM = 2;
        static final int LARM = 3;
        static final int RLEG = 4;
        static final int LLEG = 5;

        /**
         * Basis for drawPart. While it is non-null, toWorld and face place the part by this frame
         * and ignore pivots, part angles and root angles.
         */
        private record Rigid(class_243 center, class_243 right, class_243 up, class_243 forward) { }

        // Part boxes and per-frame rotations, all in model units (8-unit head).
        private final float[][] parts;
        /**
         * Rotations in radians, applied about each part's pivot in the order yaw, pitch, roll.
         * Callers write them directly each frame; nothing here resets them.
         */
        final float[] yaw = new float[6];
        final float[] pitch = new float[6];
        final float[] roll = new float[6];
        /**
         * Whole-figure rotations applied after the part rotations. toWorld turns them about model
         * Y 12, the top of the leg boxes, so the figure pivots around its middle rather than its
         * feet.
         */
        float rootYaw;
        float rootPitch;
        float rootRoll;

        /**
         * World anchor from place. Only the horizontal components of the right and forward axes
         * are kept, so model Y always maps straight onto world Y before the root turn.
         */
        private double ox;
        private double oy;
        private double oz;
        private double rx;
        private double rz;
        private double fx;
        private double fz;
        /**
         * World units added to every Y after scaling; Seraph passes its rise plus bob here.
         */
        private double lift;
        private float px;
        /**
         * Dissolve line in world Y. The -1e9 default lies far below any vertex, so nothing fades.
         */
        private double level = -1e9;
        private double bandY = -1e9;
        /**
         * Clip band in model px. The infinite defaults keep every face whole.
         */
        private float clipPixels = Float.NEGATIVE_INFINITY;
        private float clipTop = Float.POSITIVE_INFINITY;
        private float alpha = 1f;
        /**
         * glow is a uniform glow-pass strength; band is the peak of a Gaussian centred at bandY
         * that is bandW wide.
         */
        private float glow;
        private float band;
        private float bandW = 0.12f;
        /**
         * RGB only, with no alpha byte. vertex ORs in an alpha computed per vertex.
         */
        private int tint = 0xFFFFFF;
        private int glowTint = 0xF2F09D;

        // Scratch space for transformed points and normals (no allocation).
        private final double[] w = new double[3];
        private final float[] n = new float[3];
        private Rigid rigid;

        /**
         * slim narrows each arm box from 4 to 3 model px. The right arm spans from x = 4 outward
         * and the left from x = -4 outward, so both stay flush with the body.
         */
        Puppet(boolean slim) {
            // Row layout: pivot, box min/max on each axis, base UV, overlay UV, and how far the
            // overlay box is grown. Feet sit at Y 0, the legs reach 12, the body 24 and the head
            // 32, so the figure is 32 model px tall.
            float ax = slim ? 3f : 4f; // arm width (model px)
            // {pivotX, pivotY, pivotZ, minX, maxX, minY, maxY, minZ, maxZ, u, v, overlayU, overlayV, grow}
            this.parts = new float[][] {
                {0, 24, 0, -4, 4, 24, 32, -4, 4, 0, 0, 32, 0, 0.5f},               // head
                {0, 24, 0, -4, 4, 12, 24, -2, 2, 16, 16, 16, 32, 0.25f},           // body
                {5, 22, 0, 4, 4 + ax, 12, 24, -2, 2, 40, 16, 40, 32, 0.25f},       // right arm
                {-5, 22, 0, -4 - ax, -4, 12, 24, -2, 2, 32, 48, 48, 48, 0.25f},    // left arm
                {1.9f, 12, 0, -0.1f, 3.9f, 0, 12, -2, 2, 0, 16, 0, 32, 0.25f},     // right leg
                {-1.9f, 12, 0, -3.9f, 0.1f, 0, 12, -2, 2, 16, 48, 0, 48, 0.25f},   // left leg
            };
        }

        /** Anchors the puppet to a world transform and pixel scale. */
        void place(class_243 origin, class_243 right, class_243 forward, float pixel, double lift) {
            // Only stores values. Call it before draw, point, lowestY or randomPoint in a frame,
            // since they all read this anchor. drawPart overwrites px, so call place again after
            // using it.
            this.ox = origin.field_1352;
            this.oy = origin.field_1351;
            this.oz = origin.field_1350;
            this.rx = right.field_1352;
            this.rz = right.field_1350;
            this.fx = forward.field_1352;
            this.fz = forward.field_1350;
            this.px = pixel;
            this.lift = lift;
        }

        /** Per-frame body look: alpha, dissolve level, glow strength and tint. */
        void look(float alpha, double dissolveY, float embers, float bandStrength, int hot) {
            // Puts the glow band on the dissolve line and resets its width to 0.12, so glowBand
            // must be called after look to move it. A dissolveY of -1e9 leaves every vertex fully
            // kept.
            this.alpha = alpha;
            this.level = dissolveY;
            this.glow = embers;
            this.band = bandStrength;
            this.bandY = dissolveY;
            this.bandW = 0.12f;
            this.tint = hot & 0xFFFFFF;
        }

        /** Clips everything below {@code y} (model px). Negative infinity disables. */
        void clipBelow(float y) {
            // Compared with the part's model-space Y before rotation, so the cut stays fixed to
            // the part as it turns. For example, clipBelow(18) keeps only the upper half of the
            // body box (12 to 24).
            this.clipPixels = y;
        }

        /** Clips everything above {@code y} (model px). Positive infinity disables. */
        void clipAbove(float y) {
            this.clipTop = y;
        }

        /** Moves the glow band without touching alpha. */
        void glowBand(double y, float width, float strength) {
            this.bandY = y;
            // Width is floored at 0.01 because vertex divides by it.
            this.bandW = Math.max(0.01f, width);
            this.band = strength;
        }

        /** The colour of the glow pass. */
        void glowColor(int hot) {
            this.glowTint = hot & 0xFFFFFF;
        }

        /** A random world point inside a random part's box; body and head are
         *  picked twice as often as the limbs. */
        class_243 randomPoint(Random r) {
            // Eight slots: 0 to 5 map to themselves, 6 to BODY and 7 to HEAD. Head and body
            // therefore come up 2/8 of the time and each limb 1/8. The point is uniform inside the
            // ungrown, unrotated box and is then posed through point.
            int idx = r.nextInt(8);
            int part = idx >= 6 ? (idx == 6 ? BODY : HEAD) : idx;
            float[] d = parts[part];
            return point(part,
                d[3] + (d[4] - d[3]) * r.nextFloat(),
                d[5] + (d[6] - d[5]) * r.nextFloat(),
                d[7] + (d[8] - d[7]) * r.nextFloat());
        }

        /**
         * Rotates v in place: yaw mixes x and z, then pitch mixes y and z, then roll mixes x and
         * y. Example: yaw π/2 on (1,0,0) gives x1 = 0 and z1 = -1, so +X swings to -Z.
         */
        private static void turn(double[] v, float yaw, float pitch, float roll) {
            double x = v[0];
            double y = v[1];
            double z = v[2];
            double cr = Math.cos(yaw);
            double sr = Math.sin(yaw);
            double x1 = cr * x + sr * z;
            double z1 = -sr * x + cr * z;
            double cp = Math.cos(pitch);
            double sp = Math.sin(pitch);
            double y1 = cp * y + sp * z1;
            double z2 = -sp * y + cp * z1;
            double cl = Math.cos(roll);
            double sl = Math.sin(roll);
            v[0] = cl * x1 - sl * y1;
            v[1] = sl * x1 + cl * y1;
            v[2] = z2;
        }

        /** Transforms a model-space point of a part into world coordinates (fills {@code w}). */
        private void toWorld(int i, double mx, double my, double mz) {
            float[] d = parts[i];
            // Free path: the point is measured from the box centre, scaled by px and laid along
            // the rigid basis, so the box middle lands exactly on center.
            if (rigid != null) {
                // Free-floating part: centred on its box, placed by the rigid basis.
                double dx = (mx - (d[3] + d[4]) * 0.5) * px;
                double dy = (my - (d[5] + d[6]) * 0.5) * px;
                double dz = (mz - (d[7] + d[8]) * 0.5) * px;
                w[0] = rigid.center.field_1352 + dx * rigid.right.field_1352 + dy * rigid.up.field_1352 + dz * rigid.forward.field_1352;
                w[1] = rigid.center.field_1351 + dx * rigid.right.field_1351 + dy * rigid.up.field_1351 + dz * rigid.forward.field_1351;
                w[2] = rigid.center.field_1350 + dx * rigid.right.field_1350 + dy * rigid.up.field_1350 + dz * rigid.forward.field_1350;
                return;
            }
            // Posed path: move the pivot to the origin, turn by the part angles and move back.
            // Then shift down 12 so the root turn pivots at model Y 12.
            w[0] = mx - d[0];
            w[1] = my - d[1];
            w[2] = mz - d[2];
            turn(w, yaw[i], pitch[i], roll[i]);
            w[0] += d[0];
            w[1] += d[1] - 12f;
            w[2] += d[2];
            turn(w, rootYaw, rootPitch, rootRoll);
            // Worked example, head top (0,32,0) with all angles zero: 32 - 24 = 8, back to 32,
            // down to 20, then 20 + 12 = 32 model px. With px 0.06 that lands 1.92 above the
            // origin, plus lift.
            double dx = w[0] * px;
            double dy = (w[1] + 12.0) * px;
            double dz = w[2] * px;
            // Model X runs along the right axis and model Z along forward. Model Y is added
            // straight to the origin height.
            w[0] = ox + rx * dx + fx * dz;
            w[1] = oy + dy + lift;
            w[2] = oz + rz * dx + fz * dz;
        }

        /** World point for a model-space point on an animated part. */
        class_243 point(int part, double localX, double localY, double localZ) {
            // Copies out of the shared w before any later transform overwrites it.
            toWorld(part, localX, localY, localZ);
            return new class_243(w[0], w[1], w[2]);
        }

        /** Lowest world-space Y over every corner of every part, grow included. */
        double lowestY() {
            // Visits the 8 corners of every grown box through the current pose. Bits 0, 1 and 2 of
            // c choose min or max on x, y and z. It uses the stored anchor and angles, so pose and
            // place the puppet first.
            double min = Double.POSITIVE_INFINITY;
            for (int i = 0; i < parts.length; i++) {
                float[] d = parts[i];
                float g = d[13];
                for (int c = 0; c < 8; c++) {
                    float cx = (c & 1) == 0 ? d[3] - g : d[4] + g;
                    float cy = (c & 2) == 0 ? d[5] - g : d[6] + g;
                    float cz = (c & 4) == 0 ? d[7] - g : d[8] + g;
                    toWorld(i, cx, cy, cz);
                    min = Math.min(min, w[1]);
                }
            }
            return min;
        }

        /** Draws every part: base layer, overlay layer and, when glowing, a glow
         *  pass into {@code glowQuads} (may be null). */
        void draw(class_4588 quads, class_4588 glowQuads, class_243 camera) {
            // For each part: the base skin layer at its true size, then the overlay from its own
            // UV origin, grown by the row's amount so it wraps the base. When either glow strength
            // exceeds 0.003, a base-UV copy also goes to the glow buffer.
            for (int i = 0; i < 6; i++) {
                float[] p = parts[i];
                cube(quads, camera, i, p[9], p[10], 0f, false);
                cube(quads, camera, i, p[11], p[12], p[13], false);
                if (glowQuads != null && (glow > 0.003f || band > 0.003f)) {
                    cube(glowQuads, camera, i, p[9], p[10], 0f, true);
                }
            }
        }

        /** Model-space box of one part, grow included, multiplied by {@code scale}. */
        class_243[] bounds(int part, float scale) {
            // Grow is subtracted from the min corner and added to the max, matching the overlay
            // box that cube draws.
            float[] d = parts[part];
            float g = d[13];
            return new class_243[]{
                new class_243(d[3] - g, d[5] - g, d[7] - g).method_1021(scale),
                new class_243(d[4] + g, d[6] + g, d[8] + g).method_1021(scale)};
        }

        /** Draws one part on its own, centred on {@code center} and oriented by
         *  the (right, up, forward) basis instead of the posed body. */
        void drawPart(class_4588 quads, class_243 camera, int part,
                      class_243 center, class_243 right, class_243 up, class_243 forward, float pixel, float alpha, int anchor) {
            // Overwrites px and the look state: the given alpha, dissolve off, glow and band at
            // zero, tint from anchor. A later posed draw therefore needs place and look again.
            this.px = pixel;
            look(alpha, -1e9, 0f, 0f, anchor);
            this.rigid = new Rigid(center, right, up, forward);
            try {
                float[] d = parts[part];
                cube(quads, camera, part, d[9], d[10], 0f, false);
                cube(quads, camera, part, d[11], d[12], d[13], false);
            } finally {
                this.rigid = null;
            }
        }

        private final float[] q = new float[12];

        // Emits the six faces of one part box (+Z, -Z, +X, -X, +Y, -Y), inflated
        // by grow, with skin UVs laid out from (u0, v0).
        private void cube(class_4588 quads, class_243 camera, int part, float u0, float v0, float grow, boolean glow) {
            // UVs follow the 64x64 skin unwrap for a box of width wu, height hv and depth du. Top
            // and bottom use the first du rows; the sides use the next hv rows in the order right,
            // front, left, back. Example: the head at (0,0), 8x8x8, puts the front at u 8 to 16, v
            // 8 to 16. UVs use the ungrown sizes, so the grown overlay stretches the same texels.
            float[] d = parts[part];
            float x0 = d[3] - grow; float x1 = d[4] + grow;
            float y0 = d[5] - grow; float y1 = d[6] + grow;
            float z0 = d[7] - grow; float z1 = d[8] + grow;
            float wu = d[4] - d[3];
            float hv = d[6] - d[5];
            float du = d[8] - d[7];
            // Side faces are split into one slice per 2 model px of height.
            int segs = Math.max(1, Math.round(hv / 2f));
            face(quads, camera, part, glow, segs,
                x1, y1, z1, x0, y1, z1, x0, y0, z1, x1, y0, z1,
                u0 + du, v0 + du, u0 + du + wu, v0 + du + hv, 0f, 0f, 1f);   // +Z front
            face(quads, camera, part, glow, segs,
                x0, y1, z0, x1, y1, z0, x1, y0, z0, x0, y0, z0,
                u0 + 2f * du + wu, v0 + du, u0 + 2f * du + 2f * wu, v0 + du + hv, 0f, 0f, -1f); // -Z back
            face(quads, camera, part, glow, segs,
                x1, y1, z0, x1, y1, z1, x1, y0, z1, x1, y0, z0,
                u0, v0 + du, u0 + du, v0 + du + hv, 1f, 0f, 0f);              // +X right
            face(quads, camera, part, glow, segs,
                x0, y1, z1, x0, y1, z0, x0, y0, z0, x0, y0, z1,
                u0 + du + wu, v0 + du, u0 + 2f * du + wu, v0 + du + hv, -1f, 0f, 0f); // -X left
            face(quads, camera, part, glow, 1,
                x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1,
                u0 + du, v0, u0 + du + wu, v0 + du, 0f, 1f, 0f);              // +Y top
            face(quads, camera, part, glow, 1,
                x1, y0, z1, x0, y0, z1, x0, y0, z0, x1, y0, z0,
                u0 + du + wu, v0 + du, u0 + du + 2f * wu, v0, 0f, -1f, 0f);  // -Y bottom
        }

        /** One box face, sliced in height into {@code segs} quads and clipped to
         *  the clipBelow/clipAbove band. */
        private void face(class_4588 quads, class_243 camera, int part, boolean glow, int segs,
                          float c00x, float c00y, float c00z, float c01x, float c01y, float c01z,
                          float c11x, float c11y, float c11z, float c10x, float c10y, float c10z,
                          float uA, float vA, float uB, float vB, float gnx, float gny, float gnz) {
            // World-space face normal, blended toward straight up for softer shading.
            double adsx;
            double adsy;
            double adsz;
            // Under rigid, the normal is taken straight into the given basis. Otherwise it goes
            // through the same part and root turns as the vertices, minus translation.
            if (rigid != null) {
                adsx = gnx * rigid.right.field_1352 + gny * rigid.up.field_1352 + gnz * rigid.forward.field_1352;
                adsy = gnx * rigid.right.field_1351 + gny * rigid.up.field_1351 + gnz * rigid.forward.field_1351;
                adsz = gnx * rigid.right.field_1350 + gny * rigid.up.field_1350 + gnz * rigid.forward.field_1350;
            } else {
                w[0] = gnx; w[1] = gny; w[2] = gnz;
                turn(w, yaw[part], pitch[part], roll[part]);
                turn(w, rootYaw, rootPitch, rootRoll);
                adsx = rx * w[0] + fx * w[2];
                adsy = w[1];
                adsz = rz * w[0] + fz * w[2];
            }
            // The world normal is scaled by 0.55, added to straight up and normalised. Example:
            // (1,0,0) becomes (0.55,1,0)/1.141 ≈ (0.48,0.88,0). A bottom face (0,-1,0) becomes
            // (0,0.45,0), which normalises to straight up.
            double adx = adsx * 0.55;
            double ady = adsy * 0.55 + 1.0;
            double adz = adsz * 0.55;
            double adl = Math.sqrt(adx * adx + ady * ady + adz * adz);
            n[0] = (float) (adx / adl);
            n[1] = (float) (ady / adl);
            n[2] = (float) (adz / adl);
            // For side faces c00y is the top edge and c10y the bottom. Top and bottom faces have
            // both equal, so they are either drawn whole or dropped here.
            if (clipPixels > c00y || clipTop < c10y) {
                return; // face entirely outside the kept band
            }
            // tB and tT are fractions of the way down from the top edge where the top and bottom
            // clips fall. The c00y > c10y guard avoids dividing by zero on flat faces. Example:
            // top 24, bottom 12, clipBelow 18 gives tT = 0.5, so with 6 slices only the first
            // three survive.
            float tB = (clipTop < c00y && c00y > c10y) ? (c00y - clipTop) / (c00y - c10y) : 0f;
            float tT = (clipPixels > c10y && c00y > c10y) ? (c00y - clipPixels) / (c00y - c10y) : 1f;
            for (int i = 0; i < segs; i++) {
                float ta = Math.max(tB, (float) i / segs);
                float tb = Math.min(tT, (float) (i + 1) / segs);
                if (tb <= ta) continue;
                // V uses the same fractions as the positions, so the texture is cut off rather
                // than squashed.
                float va = vA + (vB - vA) * ta;
                float vb = vA + (vB - vA) * tb;
                // Four vertices per slice in a fixed winding: upper-left, upper-right,
                // lower-right, lower-left.
                vertex(quads, camera, part, glow, c00x + (c10x - c00x) * ta, c00y + (c10y - c00y) * ta, c00z + (c10z - c00z) * ta, uA, va);
                vertex(quads, camera, part, glow, c01x + (c11x - c01x) * ta, c01y + (c11y - c01y) * ta, c01z + (c11z - c01z) * ta, uB, va);
                vertex(quads, camera, part, glow, c01x + (c11x - c01x) * tb, c01y + (c11y - c01y) * tb, c01z + (c11z - c01z) * tb, uB, vb);
                vertex(quads, camera, part, glow, c00x + (c10x - c00x) * tb, c00y + (c10y - c00y) * tb, c00z + (c10z - c00z) * tb, uA, vb);
            }
        }

        private void vertex(class_4588 quads, class_243 camera, int part, boolean glow, float mx, float my, float mz, float u, float v) {
            toWorld(part, mx, my, mz);
            // Base alpha fades in over 0.16 world units above the dissolve level. With level 10, a
            // vertex at 10.08 gets half of alpha, and any vertex at or below 10 gets none.
            float keep = clamp01((float) ((w[1] - level) / 0.16)) * alpha;
            int color;
            if (glow) {
                // Glow alpha combines the uniform glow and band·exp(-d²), where d counts bandWs
                // from bandY (one width away gives about 0.37 of band). That sum is multiplied by
                // a factor that is 1 at or above the dissolve line and reaches 0 at 0.05 below it,
                // then by alpha, and clamped.
                double d = (w[1] - bandY) / bandW;
                float a = clamp01((this.glow + band * (float) Math.exp(-d * d)) * clamp01((float) ((w[1] - level) / 0.05 + 1.0)) * alpha);
                // RGB is scaled by the same alpha as the alpha byte, so a faint glow is also
                // darker in colour.
                int g = (int) (255.0f * a) << 24
                    | ((int) (((glowTint >> 16) & 0xFF) * a)) << 16
                    | ((int) (((glowTint >> 8) & 0xFF) * a)) << 8
                    | ((int) ((glowTint & 0xFF) * a));
                color = g;
            } else {
                // Only alpha carries the fade here; the tint's RGB goes out unscaled.
                int a = (int) (255.0f * keep) << 24;
                color = a | tint;
            }
            // Positions are sent relative to the camera. UVs are divided by 64 to turn skin pixels
            // into 0 to 1. All four vertices of a face share the normal that face stored in n.
            quads.method_22912((float) (w[0] - camera.field_1352), (float) (w[1] - camera.field_1351), (float) (w[2] - camera.field_1350))
                .method_39415(color).method_22913(u / 64.0f, v / 64.0f).method_22922(class_4608.field_21444)
                .method_60803(15728880).method_22914(n[0], n[1], n[2]);
        }
    }

    /**
     * The ascension finisher: a holy circle opens under the victim, wings and a
     * halo grow, the body rises while the wings beat, then flashes and launches
     * skyward, shedding feathers.
     */
    static final class Seraph extends Shapes.Shape {
        /**
         * Timeline in seconds of t: circle 0.06, halo 0.18, wings 0.22, rise from 0.35, crouch
         * from 2.0, flash and launch at 2.25, all inside the 3.7 s duration.
         */
        static final float DUR = 3.7f;
        static final float SIGIL = 0.06f;   // ground circle opens
        static final float HALO = 0.18f;    // halo appears
        static final float WINGS = 0.22f;   // wings unfold
        static final float RISE0 = 0.35f;   // body starts rising
        static final float PRE = 2.0f;      // crouch before the flash
        static final float FLASH = 2.25f;   // flash and launch
        /**
         * Three downstroke times, 0.6 s apart, the same period as the flap phase. Each fires one
         * ring and two feathers in events and a brightness pulse in drawCircle.
         */
        private static final float[] BEATS = {0.42f, 1.02f, 1.62f}; // wing beat pulses
        /**
         * Packed colours with alpha in the top byte, as lit reads them. The wing gradients, halo,
         * circle and particles all draw from this palette.
         */
        private static final int T2 = -6050858;
        private static final int T3 = -2892559;
        private static final int T4 = -1117194;
        private static final int T5 = -327961;
        private static final int WHITE = 0xFFFFFFFF;
        private static final int G0 = -4294869;
        private static final int G1 = -1523344;
        private static final int G2 = -467805;
        private static final int HOLY = 0xFFF2F09D;
        private static final int SKY = -5710593;
        private static final int TIP0 = -792890;
        private static final int TIP1 = -1324154;
        // Light direction for shading the wing and halo meshes.
        private static final float LX = 0.25f;
        private static final float LY = 0.83f;
        private static final float LZ = -0.5f;
        /**
         * Parallel per-feather arrays filled once in the static block. NF is their shared length:
         * 9 + 8 + 4 + 12 + 14 = 47.
         */
        private static final int NF;
        private static final int[] F_SEG;
        private static final int[] F_TIER;
        private static final int[] F_GRP;
        private static final float[] F_T;
        private static final float[] F_ANG;
        private static final float[] F_LEN;
        private static final float[] F_W;
        private static final float[] F_RANK;
        // Stations along a feather and its width profile at each.
        private static final float[] TS = {0.0f, 0.12f, 0.26f, 0.4f, 0.54f, 0.67f, 0.78f, 0.87f, 0.94f, 1.0f};
        private static final float[] PROF = new float[TS.length];
        // Per feather group: fill and edge colour at each station.
        private static final int[][] GCOL = new int[5][TS.length];
        private static final int[][] GEDGE = new int[5][TS.length];
        final KillVoxels.Kill kill;
        final Voxels.Body b;
        final float s;
        final float half;
        final float kk;
        final float u;
        final double floor;
        final Puppet puppet;
        /**
         * Capacity of the loose-feather arrays. A shed spawns at most nine per wing, 18 in all.
         */
        static final int FEATHERS = 36;

        private static double sq(double v) {
            return v * v;
        }

        /** Scales a colour's RGB by {@code shade} and its alpha by {@code alpha}. */
        private static int lit(int color, float shade, float alpha) {
            // Each RGB channel is capped at 255 when shade exceeds 1. alpha multiplies the
            // colour's own alpha byte, so an opaque colour at alpha 0.5 gets 127.
            int r = Math.min(255, (int) (((color >> 16) & 0xFF) * shade));
            int g = Math.min(255, (int) (((color >> 8) & 0xFF) * shade));
            int bl = Math.min(255, (int) ((color & 0xFF) * shade));
            return (int) (((color >>> 24) & 0xFF) * clamp01(alpha)) << 24 | r << 16 | g << 8 | bl;
        }

        // Loose feathers shed at the launch.
        final double[] fx = new double[FEATHERS];
        final double[] fy = new double[FEATHERS];
        final double[] fz = new double[FEATHERS];
        final float[] fvx = new float[FEATHERS];
        final float[] fvy = new float[FEATHERS];
        final float[] fvz = new float[FEATHERS];
        final float[] frot = new float[FEATHERS];
        final float[] fphase = new float[FEATHERS];
        final float[] fsize = new float[FEATHERS];
        int feathers;
        /**
         * One-shot flags that flip once and are never reset, so an instance plays only once.
         * started triggers opening, popped the wing-pop burst, flashed the launch burst, and
         * twinkled the vanishing twinkle.
         */
        boolean started;
        boolean popped;
        boolean flashed;
        boolean twinkled;
        // Launch point, captured at the flash.
        double lx;
        double ly;
        double lz;
        /**
         * Parallel to BEATS; marks which beats have fired.
         */
        final boolean[] beaten = new boolean[BEATS.length];
        static final int TRAIL = 14;
        /**
         * Per wing, the last TRAIL tip positions stored three doubles each, newest first. trailN
         * counts the filled entries, up to TRAIL.
         */
        final double[][] trail = new double[2][TRAIL * 3];
        final int[] trailN = new int[2];
        float trailClock;
        // Wing joint positions (in the wing plane) and segment angles.
        private final double[] px2 = new double[4];
        private final double[] py2 = new double[4];
        private final double[] th = new double[3];
        // Scratch world points for the mesh faces.
        private final double[] sx3 = new double[TS.length * 3 + 1];
        private final double[] sy3 = new double[TS.length * 3 + 1];
        private final double[] sz3 = new double[TS.length * 3 + 1];
        private final int[] hc = new int[4];
        // Current wing frame: outward axis, depth axis, shoulder and cupping.
        private double wox;
        private double woz;
        private double wnx;
        private double wnz;
        private double wsx;
        private double wsz;
        private double wshY;
        private double wspan;
        private double wcup;

        static {
            // Feather rows: {segment, position along segment, angle (deg), length,
            // width, tier, rank, colour group}.
            List<float[]> list = new ArrayList<>();
            // Primaries: nine feathers on the hand segment (2). Their angle runs from -98° at i =
            // 0 to -38° at i = 8, and the middle ones are longest. Rank counts down from 8, so the
            // first one sits furthest along the depth axis.
            int[] primaryLen = {16, 18, 19, 20, 21, 21, 20, 18, 15};
            for (int i = 0; i < 9; i++) {
                float k = i / 8.0f;
                list.add(new float[]{2f, 0.05f + 0.93f * k, -(98f - 60f * k), primaryLen[i], 6f, 0f, 8 - i, 0f});
            }
            // Secondaries: eight on the forearm (segment 1), angled -100° to about -94°. Ranks 16
            // down to 9 lie beyond every primary rank, placing them deeper.
            int[] secondaryLen = {13, 14, 14, 15, 15, 15, 15, 16};
            for (int i = 0; i < 8; i++) {
                float k = i / 7.0f;
                list.add(new float[]{1f, 0.02f + 0.96f * k, -(100f - 6f * k), secondaryLen[i], 6f, 0f, 9 + (7 - i), 1f});
            }
            // Four tier-1 feathers on the upper arm (segment 0), at 0.2, 0.45, 0.7 and 0.95 along
            // it, all at -110°.
            int[] innerLen = {9, 11, 12, 12};
            for (int i = 0; i < 4; i++) {
                list.add(new float[]{0f, 0.2f + 0.25f * i, -110f, innerLen[i], 5.5f, 1f, 3 - i, 2f});
            }
            // Twelve tier-1 coverts spread over all three segments. k splits at 0.2 and 0.55, and
            // along is rescaled within each span, reaching at most 0.9 on the hand. Example: i = 3
            // gives k ≈ 0.27, segment 1, along ≈ 0.21. Past k = 0.55 the angle eases from -98°
            // toward -63°.
            for (int i = 0; i < 12; i++) {
                float k = i / 11.0f;
                int seg = k < 0.2f ? 0 : k < 0.55f ? 1 : 2;
                float along = seg == 0 ? k / 0.2f : seg == 1 ? (k - 0.2f) / 0.35f : (k - 0.55f) / 0.45f * 0.9f;
                list.add(new float[]{seg, along, -(98f - 35f * Math.max(0f, k - 0.55f) / 0.45f), 8f, 5f, 1f, 11 - i, 3f});
            }
            // Fourteen short tier-2 coverts, spread the same way with splits at 0.25 and 0.6, all
            // at -80°. Tier 2 gives them the largest depth offset.
            for (int i = 0; i < 14; i++) {
                float k = i / 13.0f;
                int seg = k < 0.25f ? 0 : k < 0.6f ? 1 : 2;
                float along = seg == 0 ? k / 0.25f : seg == 1 ? (k - 0.25f) / 0.35f : (k - 0.6f) / 0.4f * 0.85f;
                list.add(new float[]{seg, along, -80f, 5f, 4f, 2f, 13 - i, 4f});
            }
            // Copies the rows into the parallel arrays; angles are converted to radians here.
            NF = list.size();
            F_SEG = new int[NF];
            F_TIER = new int[NF];
            F_GRP = new int[NF];
            F_T = new float[NF];
            F_ANG = new float[NF];
            F_LEN = new float[NF];
            F_W = new float[NF];
            F_RANK = new float[NF];
            for (int i = 0; i < NF; i++) {
                float[] row = list.get(i);
                F_SEG[i] = (int) row[0];
                F_T[i] = row[1];
                F_ANG[i] = (float) Math.toRadians(row[2]);
                F_LEN[i] = row[3];
                F_W[i] = row[4];
                F_TIER[i] = (int) row[5];
                F_RANK[i] = row[6];
                F_GRP[i] = (int) row[7];
            }
            for (int i = 0; i < TS.length; i++) {
                float k = TS[i];
                // The width rises linearly from 0.72 to 1 over the first 40%, then follows a
                // quarter ellipse to 0 at the tip. Example: k = 0.78 gives sqrt(1 - (0.38/0.6)²) ≈
                // 0.77.
                PROF[i] = k < 0.4f ? 0.72f + 0.28f * (k / 0.4f)
                    : (float) Math.sqrt(Math.max(0.0, 1.0 - sq((k - 0.4) / 0.6)));
            }
            // Four colour stops per group at the positions in at. The two flight-feather groups
            // share one gradient; the covert groups stay near T5.
            int[][] stops = {{T5, T4, TIP0, TIP1}, {T5, T4, TIP0, TIP1},
                {T5, T5, T4, T3}, {T5, T5, T5, T4},
                {T5, T5, T5, T5}};
            float[][] at = {{0f, 0.5f, 0.82f, 1f}, {0f, 0.5f, 0.82f, 1f}, {0f, 0.3f, 0.6f, 1f},
                {0f, 0.4f, 0.7f, 1f}, {0f, 0.3f, 0.6f, 1f}};
            for (int g = 0; g < 5; g++) {
                for (int j = 0; j < TS.length; j++) {
                    float k = TS[j];
                    int stop;
                    // The empty loop advances stop while k is past the next position, capped at
                    // the last of three spans. Example, group 2 at k = 0.4: 0.4 > 0.3 makes stop 1
                    // and mix = (0.4 - 0.3)/0.3 ≈ 0.33.
                    for (stop = 0; stop < 2 && k > at[g][stop + 1]; stop++) { }
                    float mix = clamp01((k - at[g][stop]) / Math.max(0.0001f, at[g][stop + 1] - at[g][stop]));
                    GCOL[g][j] = Colors.lerp(stops[g][stop], stops[g][stop + 1], mix);
                    // Edge colours are the fill blended 22% toward T2, giving each feather darker
                    // borders.
                    GEDGE[g][j] = Colors.lerp(GCOL[g][j], T2, 0.22f);
                }
            }
        }

        Seraph(KillVoxels.Kill kill) {
            super(DUR);
            this.kill = kill;
            this.b = kill.body();
            this.s = kill.s();
            // half is half a voxel edge, the cube size in the voxel fallback. kk compares height
            // with 1.8 but is never below 0.5, so a body 0.6 tall gets 0.5, not 0.33. u is the
            // feather length unit, 0.042 scaled by kk and s.
            this.half = b.pixel * 0.5f;
            this.kk = Math.max(0.5f, b.height / 1.8f);
            this.u = 0.042f * kk * s;
            this.floor = KillVoxels.ground(kill.pos());
            // A puppet only exists with a skin. Without one, drawBody draws voxels and every
            // anchor falls back to offsets from the origin.
            this.puppet = b.skin != null ? new Puppet(b.slim) : null;
        }

        /** Height of the body above its origin: slow rise, dip before the flash, then launch. */
        private float rise(float t) {
            // Lift eases from 0 to 1.25·s between t = 0.35 and 2.0. The dip is a half sine of
            // height 0.14·s over 2.0 to 2.25, and after FLASH the launch grows as 11·s·(t -
            // 2.25)².
            float lift = 1.25f * s * Easing.inOutCubic(clamp01((t - RISE0) / 1.65f));
            float dip = 0.14f * s * (float) Math.sin(Math.PI * clamp01((t - PRE) / 0.25f));
            float launch = Math.max(0f, t - FLASH);
            // Worked with s = 1: at t = 2.125 the dip peaks, giving 1.25 - 0.14 = 1.11. At t = 2.5
            // the dip is over and the launch adds 11 · 0.25² ≈ 0.69, giving about 1.94.
            return lift - dip + 11.0f * s * launch * launch;
        }

        /** Strength of the wing beat. */
        private static float beating(float t) {
            // Ramps in over 0.22 to 0.52 s and out over 2.0 to 2.2 s, so flapping and bobbing stop
            // for the crouch; it is 1 in between.
            return clamp01((t - 0.22f) / 0.3f) * (1f - Easing.smooth(clamp01((t - PRE) / 0.2f)));
        }

        /** 0 while visible, 1 once the launched body is gone. */
        private static float gone(float t) {
            // Body, wings and halo fade out between about 2.53 and 2.77 s.
            return Easing.smooth(clamp01((t - FLASH - 0.28f) / 0.24f));
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float t, float progress) {
            float dt = ctx.dt;
            float rise = rise(t);
            // Bob in step with the wing flap: 0.6 s period with the same 0.12 offset as the wing
            // phase, up to 0.06·s and scaled by beating. It is zero before the wings beat and
            // during the crouch.
            double bob = -Math.cos(2.0 * Math.PI * (t - 0.12) / 0.6) * 0.06 * s * beating(t);
            if (!started) {
                started = true;
                opening();
            }
            // The puppet must be posed and placed before anything reads points from it, such as
            // the back glow, shoulders and halo.
            if (puppet != null) {
                pose(t);
                puppet.place(b.origin, b.right, b.forward, b.pixel, rise + bob);
            }
            // events runs before drawing so anything it sets this frame, such as the launch point
            // at FLASH, is in place when drawLaunch and drawRays read it.
            events(t, rise);
            drawHeaven(ctx, t, rise, bob);
            drawCircle(ctx, t, dt);
            drawStreams(ctx, t, rise);
            drawBody(ctx, t, dt, rise, bob);
            drawWings(ctx, t, dt, rise, bob);
            drawHalo(ctx, t, rise, bob);
            drawRays(ctx, t, rise);
            drawLaunch(ctx, t, rise);
            drawFeathers(ctx, t, dt);
            // Clouds spawn only when time has passed, so a frame with zero dt adds none.
            if (dt > 0f) {
                clouds(t, dt, rise + bob);
            }
        }

        /** Cloud puffs and sparkles around the rising body. */
        private void clouds(float t, float dt, double lift) {
            // No clouds after the flash.
            if (t > FLASH) {
                return;
            }
            double baseY = b.origin.field_1351 + lift;
            // Spawn rate per second: 70 in the first half second, 60 once the crouch starts, 38 in
            // between.
            float rate = t < 0.5f ? 70f : t > PRE ? 60f : 38f;
            // The fractional part becomes a chance of one more. Example: dt 0.05 at rate 38 gives
            // 1.9, so one puff always and a second 90% of the time.
            int count = (int) (dt * rate) + (R.nextFloat() < dt * rate % 1.0f ? 1 : 0);
            for (int i = 0; i < count; i++) {
                double ang = R.nextDouble() * Math.PI * 2.0;
                double radius = (0.12 + R.nextDouble() * 0.3) * kk * s;
                double y = baseY + R.nextDouble() * b.height * 0.55;
                float speed = 0.25f + R.nextFloat() * 0.55f;
                Fx.spawn().at(b.origin.field_1352 + Math.cos(ang) * radius, y, b.origin.field_1350 + Math.sin(ang) * radius)
                    .vel(Math.cos(ang) * speed, -0.25 - R.nextDouble() * 0.35, Math.sin(ang) * speed)
                    .drag(0.9f).sprite(Sprite.SMOKE).additive(false)
                    .size((0.2f + R.nextFloat() * 0.14f) * kk * s, (0.5f + R.nextFloat() * 0.25f) * kk * s)
                    .life(0.8f + R.nextFloat() * 0.5f)
                    .color(R.nextInt(5) == 0 ? T4 : WHITE).fade(0.12f, 0.6f)
                    .spin(R.nextFloat() * 6.28f, (R.nextFloat() - 0.5f) * 1.5f);
            }
            // The sparkle chance per frame is dt·40 early on and dt·16 later, roughly that many
            // per second for small dt.
            if (R.nextFloat() < dt * (t < 0.5f ? 40f : 16f)) {
                double ang = R.nextDouble() * Math.PI * 2.0;
                double radius = (0.2 + R.nextDouble() * 0.5) * kk * s;
                int color = R.nextInt(3) == 0 ? -15124 : R.nextBoolean() ? HOLY : WHITE;
                Fx.spawn()
                    .at(b.origin.field_1352 + Math.cos(ang) * radius, baseY + R.nextDouble() * (b.height + 0.3), b.origin.field_1350 + Math.sin(ang) * radius)
                    .vel(0.0, 0.25, 0.0).drag(0.95f)
                    .sprite(R.nextInt(3) == 0 ? Sprite.GLINT : Sprite.STAR)
                    .size((0.12f + R.nextFloat() * 0.1f) * s, 0f)
                    .life(0.45f + R.nextFloat() * 0.35f).color(color)
                    .spin(R.nextFloat(), 1.5f).flicker(0.25f);
            }
        }

        /** The light beam trailing the launched body and the twinkle as it vanishes. */
        private void drawLaunch(Shapes.Ctx ctx, float t, float rise) {
            if (t < FLASH) {
                return;
            }
            float since = t - FLASH;
            // The beam stays full for 0.15 s after the flash, then fades to zero by 0.75 s.
            float beam = 1f - clamp01((since - 0.15f) / 0.6f);
            if (beam > 0f) {
                double top = b.origin.field_1351 + rise + b.height * 0.5;
                // The bottom climbs from the launch point at 1.5 per second but never passes the
                // top. Example: 0.4 s after launch it is 0.6 above the launch point.
                double bottom = ly + Math.min(top - ly, since * 1.5);
                float width = 0.16f * kk * s;
                // Two ribbons share the same ends: a narrow bright core and a sheath twice as wide
                // at 30%. Both are fully transparent at the bottom end.
                ctx.ribbon(lx, bottom, lz, lx, top, lz, width * 0.4f, width, Colors.fade(T5, 0f),
                    Colors.fade(HOLY, 0.85f * beam));
                ctx.ribbon(lx, bottom, lz, lx, top, lz, width * 1.6f, width * 3.0f, Colors.fade(HOLY, 0f),
                    Colors.fade(HOLY, 0.3f * beam));
            }
            // Fires once, 0.47 s after the launch, at the body's current mid height above the
            // launch column.
            if (!twinkled && since >= 0.47f) {
                twinkled = true;
                double y = b.origin.field_1351 + rise + b.height * 0.5;
                Fx.spawn().at(lx, y, lz).sprite(Sprite.STAR).size(0.1f * s, 1.9f * s).life(0.5f).color(WHITE)
                    .spin(0f, 3.0f).fade(0f, 0.7f);
                Fx.spawn().at(lx, y, lz).sprite(Sprite.GLINT).size(0.3f * s, 2.4f * s).life(0.4f).color(HOLY)
                    .spin(0.6f, -2.0f).fade(0f, 0.8f);
                Fx.spawn().at(lx, y, lz).sprite(Sprite.GLOW).size(0.4f * s, 2.0f * s).life(0.35f).color(T5)
                    .fade(0f, 1.0f);
            }
        }

        /** Ground ring, glow and a ring of smoke on the first frame. */
        private void opening() {
            // Runs once, from the first draw. Ring and glow lie flat just above the floor under
            // the body.
            double cx = b.origin.field_1352;
            double cz = b.origin.field_1350;
            Fx.spawn().at(cx, floor + 0.05, cz).mode(Fx.Mode.FLAT).sprite(Sprite.RING)
                .size(0.2f * s, 3.0f * kk * s).life(0.55f).color(Colors.withAlpha(HOLY, 0.85f)).fade(0f, 0.8f)
                .drag(1.0f);
            Fx.spawn().at(cx, floor + 0.04, cz).mode(Fx.Mode.FLAT).sprite(Sprite.GLOW)
                .size(0.5f * s, 2.6f * kk * s).life(0.5f).color(Colors.withAlpha(T5, 0.5f)).fade(0f, 0.9f)
                .drag(1.0f);
            for (int i = 0; i < 14; i++) {
                // Fourteen puffs spaced evenly around a circle with up to 0.3 rad of jitter,
                // pushed outward at 1.3 to 2.1.
                double ang = i * Math.PI * 2.0 / 14.0 + R.nextDouble() * 0.3;
                float speed = 1.3f + R.nextFloat() * 0.8f;
                Fx.spawn()
                    .at(cx + Math.cos(ang) * 0.25 * kk, floor + 0.15 + R.nextDouble() * 0.15, cz + Math.sin(ang) * 0.25 * kk)
                    .vel(Math.cos(ang) * speed, 0.15 + R.nextDouble() * 0.25, Math.sin(ang) * speed).drag(0.86f)
                    .sprite(Sprite.SMOKE).additive(false)
                    .size((0.35f + R.nextFloat() * 0.2f) * s, (0.8f + R.nextFloat() * 0.3f) * s)
                    .life(0.9f + R.nextFloat() * 0.5f)
                    .color(R.nextInt(4) == 0 ? T4 : WHITE).fade(0.1f, 0.6f)
                    .spin(R.nextFloat() * 6.28f, R.nextFloat() - 0.5f);
            }
        }

        /** One-shot effects: wing pop, beat rings, and the flash burst. */
        private void events(float t, float rise) {
            class_243 right = b.right;
            class_243 forward = b.forward;
            // Shoulder height tracks the rise. The bob is left out, so bursts start from the
            // unbobbed height.
            double shoulderY = b.origin.field_1351 + b.height * 0.72 + rise;
            // Wing pop at 0.26 s, just after the wings start opening: a glow behind the back and
            // six feathers. i % 2 alternates their side; each is thrown outward, up and slightly
            // back.
            if (!popped && t >= 0.26f) {
                popped = true;
                double px = b.origin.field_1352 - forward.field_1352 * 0.25 * kk;
                double pz = b.origin.field_1350 - forward.field_1350 * 0.25 * kk;
                Fx.spawn().at(px, shoulderY, pz).sprite(Sprite.GLOW).size(0.3f * s, 1.4f * kk * s).life(0.35f).color(T5)
                    .fade(0f, 1.0f);
                for (int i = 0; i < 6; i++) {
                    int side = i % 2 == 0 ? 1 : -1;
                    Fx.spawn().at(px + right.field_1352 * side * 0.3, shoulderY, pz + right.field_1350 * side * 0.3)
                        .vel(right.field_1352 * side * (1.5 + R.nextDouble()) - forward.field_1352 * 0.6,
                            0.8 + R.nextDouble(),
                            right.field_1350 * side * (1.5 + R.nextDouble()) - forward.field_1350 * 0.6)
                        .drag(0.88f).gravity(0.5f).sprite(Sprite.FEATHER).additive(false).size(0.16f * s, 0.12f * s)
                        .life(1.0f + R.nextFloat() * 0.4f).color(T5)
                        .spin(R.nextFloat() * 6.28f, (R.nextFloat() - 0.5f) * 5.0f)
                        .fade(0f, 0.4f);
                }
            }
            // Each beat is checked every frame and marked once fired. A long frame that steps past
            // two beat times fires both.
            for (int i = 0; i < BEATS.length; i++) {
                if (!beaten[i] && t >= BEATS[i]) {
                    beaten[i] = true;
                    double ringY = b.origin.field_1351 + rise + 0.05;
                    Fx.spawn().at(b.origin.field_1352, ringY, b.origin.field_1350).mode(Fx.Mode.FLAT)
                        .sprite(Sprite.RING_THIN).size(0.3f * s, 2.2f * kk * s).life(0.5f)
                        .color(Colors.withAlpha(T5, 0.75f)).fade(0f, 0.9f).drag(1.0f);
                    for (int j = 0; j < 2; j++) {
                        int side = j == 0 ? 1 : -1;
                        double wx = b.origin.field_1352 + right.field_1352 * side * 0.8 * kk - forward.field_1352 * 0.3;
                        double wz = b.origin.field_1350 + right.field_1350 * side * 0.8 * kk - forward.field_1350 * 0.3;
                        Fx.spawn().at(wx, shoulderY - 0.2, wz)
                            .vel(right.field_1352 * side * 0.6, -0.2, right.field_1350 * side * 0.6).drag(0.9f)
                            .gravity(0.35f).sprite(Sprite.FEATHER).additive(false).size(0.15f * s, 0.12f * s)
                            .life(1.3f).color(T5)
                            .spin(R.nextFloat() * 6.28f, (R.nextFloat() - 0.5f) * 3.0f)
                            .fade(0f, 0.35f);
                    }
                }
            }
            // Stores the launch point at mid-body height first. drawLaunch and drawRays stay
            // anchored there while the body flies on upward.
            if (!flashed && t >= FLASH) {
                flashed = true;
                double cx = b.origin.field_1352;
                double cy = b.origin.field_1351 + b.height * 0.5 + rise;
                double cz = b.origin.field_1350;
                lx = cx;
                ly = cy;
                lz = cz;
                Fx.spawn().at(cx, cy, cz).sprite(Sprite.CORE).size(0.2f * s, 2.4f * kk * s).life(0.35f)
                    .color(WHITE).fade(0f, 1.0f);
                Fx.spawn().at(cx, cy, cz).sprite(Sprite.STAR).size(0.5f * s, 3.0f * kk * s).life(0.5f)
                    .color(HOLY).spin(0f, 0.8f).fade(0f, 0.9f);
                glint(cx, cy, cz, 1.6f * s, T5);
                Fx.spawn().at(cx, floor + 0.05, cz).mode(Fx.Mode.FLAT).sprite(Sprite.RING)
                    .size(0.5f * s, 3.6f * kk * s).life(0.6f).color(Colors.withAlpha(HOLY, 0.8f))
                    .fade(0f, 0.85f).drag(1.0f);
                Fx.spawn().at(cx, cy - b.height * 0.4, cz).mode(Fx.Mode.FLAT).sprite(Sprite.RING_THIN)
                    .size(0.3f * s, 2.6f * kk * s).life(0.45f).color(Colors.withAlpha(WHITE, 0.9f)).fade(0f, 0.9f)
                    .drag(1.0f);
                // Twenty-six smoke puffs spaced evenly around the body, with up to 0.2 rad of
                // jitter.
                for (int i = 0; i < 26; i++) {
                    double ang = i * Math.PI * 2.0 / 26.0 + R.nextDouble() * 0.2;
                    float speed = 1.6f + R.nextFloat() * 1.2f;
                    Fx.spawn()
                        .at(cx + Math.cos(ang) * 0.2, cy - b.height * 0.25 + R.nextDouble() * 0.4, cz + Math.sin(ang) * 0.2)
                        .vel(Math.cos(ang) * speed, -0.2 + R.nextDouble() * 0.5, Math.sin(ang) * speed)
                        .drag(0.85f).sprite(Sprite.SMOKE).additive(false)
                        .size((0.3f + R.nextFloat() * 0.2f) * kk * s, (0.8f + R.nextFloat() * 0.3f) * kk * s)
                        .life(1.1f + R.nextFloat() * 0.5f).color(WHITE).fade(0.05f, 0.65f)
                        .spin(R.nextFloat() * 6.28f, R.nextFloat() - 0.5f);
                }
                // Forty-six sparks: i % 4 picks the colour and i % 3 the sprite. The vertical
                // speed is |y|·0.6 + 0.4, so none start downward.
                for (int i = 0; i < 46; i++) {
                    class_243 dir = randomDir().method_1021(0.6 + R.nextDouble() * 1.6);
                    int color = i % 4 == 0 ? SKY : i % 4 == 1 ? -6224 : i % 4 == 2 ? HOLY : T5;
                    Fx.spawn().at(cx, cy, cz)
                        .vel(dir.field_1352, Math.abs(dir.field_1351) * 0.6 + 0.4, dir.field_1350)
                        .drag(0.9f).gravity(0.55f)
                        .sprite(i % 3 == 0 ? Sprite.GLINT : i % 3 == 1 ? Sprite.STAR : Sprite.DOT)
                        .size((i % 3 == 2 ? 0.05f : 0.13f + R.nextFloat() * 0.07f) * s, 0f)
                        .life(1.2f + R.nextFloat() * 0.6f).color(color)
                        .spin(R.nextFloat(), 2.0f).flicker(0.35f).fade(0f, 0.4f);
                }
                // Shake only when the kill carries a positive strength.
                if (kill.shake() > 0f) {
                    CameraFx.shake(0.4f * kill.shake());
                }
            }
        }

        /** A glowing arc on the ground from angle {@code from} to {@code to}. */
        private static void groundArc(Shapes.Ctx ctx, double cx, double y, double cz, double radius, double from, double to,
                                      float width, int color) {
            // Skips radii of 0.002 or less and colours whose alpha byte is below 2, which covers
            // the circle before it opens or after it fades.
            if (radius <= 0.002 || color >>> 24 < 2) {
                return;
            }
            // At least 4 steps, growing with arc length. Example: a full circle of radius 1.05
            // gives 6.28 · 14.7 ≈ 92 segments.
            int steps = Math.max(4, (int) (Math.abs(to - from) * Math.max(6.0, radius * 14.0)));
            int halo = Colors.fade(color, 0.28f);
            double x0 = cx + Math.cos(from) * radius;
            double z0 = cz + Math.sin(from) * radius;
            for (int i = 1; i <= steps; i++) {
                double a = from + (to - from) * i / steps;
                double x1 = cx + Math.cos(a) * radius;
                double z1 = cz + Math.sin(a) * radius;
                // A halo three times wider at 28% of the colour's alpha goes underneath; the core
                // is raised 0.001 so it sits on top.
                ctx.groundLine(x0, z0, x1, z1, y, width * 3.0f, width * 3.0f, halo, halo);
                ctx.groundLine(x0, z0, x1, z1, y + 0.001, width, width, color, color);
                x0 = x1;
                z0 = z1;
            }
        }

        /** A straight glowing line on the ground. */
        private static void groundStroke(Shapes.Ctx ctx, double x0, double z0, double x1, double z1, double y, float width,
                                         int color) {
            ctx.groundLine(x0, z0, x1, z1, y, width * 3.0f, width * 3.0f, Colors.fade(color, 0.28f), Colors.fade(color, 0.28f));
            ctx.groundLine(x0, z0, x1, z1, y + 0.001, width, width, color, color);
        }

        /** The holy circle on the ground: three counter-rotating rings, star polygons and diamonds. */
        private void drawCircle(Shapes.Ctx ctx, float t, float dt) {
            // outBack can overshoot 1. The radii use the overshoot, so the circle briefly grows
            // past full size, while alpha is clamped to at most 1.
            float open = Easing.outBack(clamp01((t - SIGIL) / 0.4f));
            float trace = Easing.outCubic(clamp01((t - SIGIL) / 0.55f));
            // The circle fades out between 3.0 and 3.6 s.
            float out = 1f - Easing.smooth(clamp01((t - 3.0f) / 0.6f));
            float alpha = Math.min(1f, Math.max(0f, open)) * out;
            if (alpha <= 0.01f) {
                return;
            }
            float pulse = 0f;
            for (float beat : BEATS) {
                // A Gaussian pulse about 0.09 s wide at each beat time. After the flash a pulse of
                // 1 decays over 0.4 s.
                pulse = Math.max(pulse, (float) Math.exp(-sq((t - beat) / 0.09)));
            }
            if (t >= FLASH) {
                pulse = Math.max(pulse, 1f - clamp01((t - FLASH) / 0.4f));
            }
            float bright = 0.75f + 0.25f * pulse;
            double cx = b.origin.field_1352;
            double y = floor + 0.02;
            double cz = b.origin.field_1350;
            // Radii: outer is 1.05·kk·s times open, mid 90% and inner 50% of it. spinA and spinB
            // turn the rings in opposite directions.
            double outer = 1.05 * kk * s * open;
            double mid = outer * 0.9;
            double inner = outer * 0.5;
            double spinA = t * 0.4;
            double spinB = -t * 0.6;
            float width = 0.028f * kk * s;
            groundArc(ctx, cx, y, cz, outer, spinA, spinA + 2.0 * Math.PI * trace, width,
                Colors.fade(G1, alpha * bright));
            groundArc(ctx, cx, y + 0.002, cz, mid, -spinA, -spinA - 2.0 * Math.PI * trace, width * 0.45f,
                Colors.fade(T5, 0.85f * alpha * bright));
            groundArc(ctx, cx, y + 0.004, cz, inner, spinB, spinB + 2.0 * Math.PI * trace, width * 0.6f,
                Colors.fade(G2, alpha * bright));
            // Each chord joins a point to the one three steps on, forming an eight-point star on
            // the mid ring. A chord appears only once trace passes (i+1)/8, so the star draws in
            // with the rings.
            for (int i = 0; i < 8 && trace >= (i + 1) / 8.0f; i++) {
                double a0 = spinA + i * Math.PI / 4.0;
                double a1 = spinA + (i + 3) * Math.PI / 4.0;
                groundStroke(ctx, cx + Math.cos(a0) * mid, cz + Math.sin(a0) * mid,
                    cx + Math.cos(a1) * mid, cz + Math.sin(a1) * mid, y + 0.006, width * 0.4f,
                    Colors.fade(HOLY, 0.7f * alpha * bright));
            }
            // Joining points two steps apart gives two overlapping squares on the inner ring,
            // which spins the other way.
            for (int i = 0; i < 8 && trace >= (i + 1) / 8.0f; i++) {
                double a0 = spinB + i * Math.PI / 4.0;
                double a1 = spinB + (i + 2) * Math.PI / 4.0;
                groundStroke(ctx, cx + Math.cos(a0) * inner, cz + Math.sin(a0) * inner,
                    cx + Math.cos(a1) * inner, cz + Math.sin(a1) * inner, y + 0.008, width * 0.35f,
                    Colors.fade(T5, 0.6f * alpha * bright));
            }
            // Eight diamonds outside the outer ring at 1.13 times its radius. They light up in
            // turn from 0.35 s, one every 0.07 s, each taking 0.1 s.
            for (int i = 0; i < 8; i++) {
                double a = spinA + i * Math.PI / 4.0 + 0.39269908169872414;
                double r = outer * 1.13;
                float on = clamp01((t - 0.35f - i * 0.07f) / 0.1f);
                int color = Colors.lerp(G0, HOLY, on);
                ctx.flat(Sprite.DIAMOND, cx + Math.cos(a) * r, y + 0.01, cz + Math.sin(a) * r,
                    0.11f * kk * s * open, (float) -a, Colors.fade(color, (0.35f + 0.65f * on) * alpha * bright));
            }
            ctx.flat(Sprite.GLOW, cx, y + 0.012, cz, (float) outer * 2.4f, 0f,
                Colors.fade(HOLY, 0.28f * alpha * bright));
            // Rising dots spawn from the ring's edge until 2.9 s, at roughly 22 per second for
            // small dt.
            if (dt > 0f && t < 2.9f && R.nextFloat() < dt * 22.0f) {
                double a = R.nextDouble() * Math.PI * 2.0;
                Fx.spawn().at(cx + Math.cos(a) * outer, floor + 0.05, cz + Math.sin(a) * outer)
                    .vel(0.0, 1.1 + R.nextDouble() * 0.8, 0.0).drag(0.98f).sprite(Sprite.DOT)
                    .streak(0.14f).size(0.03f * s, 0f).life(0.8f)
                    .color(R.nextInt(3) == 0 ? SKY : HOLY).fade(0.1f, 0.6f);
            }
        }

        /** Light shafts falling from above and the glow behind the back. */
        private void drawHeaven(Shapes.Ctx ctx, float t, float rise, double bob) {
            // Fades in over 0.05 to 0.45 s and out between FLASH + 0.3 and FLASH + 0.9.
            float alpha = Easing.smooth(clamp01((t - 0.05f) / 0.4f))
                * (1f - Easing.smooth(clamp01((t - FLASH - 0.3f) / 0.6f)));
            if (alpha <= 0f) {
                return;
            }
            double cx = b.origin.field_1352;
            double cz = b.origin.field_1350;
            double top = floor + 9.0 * s;
            double inner = 0.45 * kk * s;
            double outer = 1.12 * kk * s;
            // Eight shafts slope from a small ring 9·s above the floor down to a wider ring on it,
            // turning at 0.25 rad per second. Each has a tinted outer ribbon and a white core.
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4.0 + t * 0.25;
                float shimmer = 0.75f + 0.25f * (float) Math.sin(t * 2.3 + i * 1.7);
                double x0 = cx + Math.cos(a) * inner;
                double z0 = cz + Math.sin(a) * inner;
                double x1 = cx + Math.cos(a) * outer;
                double z1 = cz + Math.sin(a) * outer;
                ctx.ribbon(x0, top, z0, x1, floor + 0.05, z1, 0.06f * s, 0.2f * kk * s, Colors.fade(HOLY, 0f),
                    Colors.fade(i % 2 == 0 ? HOLY : T5, 0.2f * alpha * shimmer));
                ctx.ribbon(x0, top, z0, x1, floor + 0.05, z1, 0.02f * s, 0.05f * kk * s, Colors.fade(WHITE, 0f),
                    Colors.fade(WHITE, 0.32f * alpha * shimmer));
            }
            float gone = gone(t);
            // The back glow grows from WINGS over 0.5 s and shrinks with gone. With a puppet it
            // sits 6 model px behind the body at Y 20.
            if (gone < 1f && t > WINGS) {
                class_243 back = puppet != null ? puppet.point(Puppet.BODY, 0.0, 20.0, -6.0)
                    : new class_243(cx - b.forward.field_1352 * 0.3,
                        b.origin.field_1351 + b.height * 0.6 + rise + bob, cz - b.forward.field_1350 * 0.3);
                float grow = Easing.outCubic(clamp01((t - WINGS) / 0.5f)) * (1f - gone);
                ctx.sprite(Sprite.GLOW, back.field_1352, back.field_1351, back.field_1350, 2.0f * kk * s * grow,
                    0f, Colors.fade(HOLY, 0.22f * grow));
                ctx.sprite(Sprite.STAR, back.field_1352, back.field_1351, back.field_1350, 2.6f * kk * s * grow,
                    t * 0.3f, Colors.fade(T5, 0.14f * grow));
            }
        }

        /** Three light streams spiralling up around the body. */
        private void drawStreams(Shapes.Ctx ctx, float t, float rise) {
            // Visible from 0.3 s, full by 0.6 s, gone between 2.1 and 2.5 s.
            float alpha = clamp01((t - 0.3f) / 0.3f) * (1f - clamp01((t - 2.1f) / 0.4f));
            if (alpha <= 0f) {
                return;
            }
            double height = b.height + rise + 0.5;
            int segs = 14;
            for (int k = 0; k < 3; k++) {
                int color = k == 0 ? G1 : k == 1 ? T5 : SKY;
                // Each head loops from floor to top every 1/0.75 ≈ 1.33 s, and the three streams
                // are offset by a third of a loop.
                float head = ((t - 0.3f) * 0.75f + k / 3.0f) % 1.0f;
                double px = 0.0;
                double py = 0.0;
                double pz = 0.0;
                for (int j = 0; j <= segs; j++) {
                    // Points trail the head by 0.022 each. The loop stops at p < 0, so just after
                    // a stream wraps its tail is short.
                    float p = head - j * 0.022f;
                    if (p < 0f) {
                        break;
                    }
                    double a = k * 2.094 + p * 9.0 + t * 0.5;
                    // The spiral tightens on the way up, from 0.62 to 0.37 times kk·s. The top 20%
                    // of the height fades out.
                    double r = (0.62 - 0.25 * p) * kk * s;
                    double x = b.origin.field_1352 + Math.cos(a) * r;
                    double y = floor + 0.05 + p * height;
                    double z = b.origin.field_1350 + Math.sin(a) * r;
                    float fadeTop = 1f - Easing.smooth(clamp01((p - 0.8f) / 0.2f));
                    if (j == 0) {
                        // The head is a glow sprite; each later point adds a ribbon whose width
                        // and alpha taper toward the tail.
                        ctx.sprite(Sprite.GLOW, x, y, z, 0.22f * kk * s, 0f, Colors.fade(color, 0.6f * alpha * fadeTop));
                    } else {
                        float w0 = 1f - (float) (j - 1) / segs;
                        float w1 = 1f - (float) j / segs;
                        ctx.ribbon(px, py, pz, x, y, z, 0.035f * w0 * kk * s, 0.035f * w1 * kk * s,
                            Colors.fade(color, 0.85f * alpha * w0 * fadeTop), Colors.fade(color, 0.85f * alpha * w1 * fadeTop));
                    }
                    px = x;
                    py = y;
                    pz = z;
                }
            }
        }

        /** Keyframes the puppet: recoil, hovering with arms spread, crouch, then spinning launch. */
        private void pose(float t) {
            Puppet puppet = this.puppet;
            // Blend weights: rebound is a half sine over the first 0.3 s, settle eases in from 0.1
            // to 0.45 s, crouch and launch follow PRE and FLASH. hover is what is left of settle
            // while neither crouch nor launch has started.
            float settle = Easing.smooth(clamp01((t - 0.1f) / 0.35f));
            float rebound = (float) Math.sin(Math.PI * clamp01(t / 0.3f));
            float crouch = Easing.smooth(clamp01((t - PRE) / 0.25f));
            float launch = Easing.outCubic(clamp01((t - FLASH) / 0.18f));
            float beat = beating(t);
            float flap = (float) Math.sin(2.0 * Math.PI * (t - 0.12) / 0.6 - 0.5);
            float hover = settle * (1f - crouch) * (1f - launch);
            // The root recoils back, sways while hovering, leans into the crouch and tips slightly
            // at launch. At launch the yaw adds 5 rad per second of spin.
            puppet.rootPitch = -0.25f * rebound * (1f - settle) + hover * 0.1f * (float) Math.sin(t * 2.7)
                + 0.25f * crouch * (1f - launch) - 0.1f * launch;
            puppet.rootRoll = hover * 0.13f * (float) Math.sin(t * 2.2);
            puppet.rootYaw = hover * 0.38f * (float) Math.sin(t * 1.6) + launch * (t - FLASH) * 5.0f;
            for (int i = 0; i < 2; i++) {
                float side = i == 0 ? 1f : -1f;
                int arm = i == 0 ? Puppet.RARM : Puppet.LARM;
                int leg = i == 0 ? Puppet.RLEG : Puppet.LLEG;
                // Arm spread swings with the wing flap and a slower wobble. side mirrors the roll
                // so both arms lift outward, and launch raises them by 2.85 rad.
                float spread = 1.05f + 0.5f * beat * flap + 0.12f * (float) Math.sin(t * 3.3 + i * 2.1);
                puppet.roll[arm] = side * (0.55f * rebound * (1f - settle) + hover * spread + crouch * (1f - launch) * 0.35f
                    + launch * 2.85f);
                puppet.pitch[arm] = -0.4f * rebound * (1f - settle)
                    + hover * (0.2f + 0.3f * (float) Math.sin(t * 3.1 + i * 2.4)) + crouch * (1f - launch) * 0.5f;
                puppet.yaw[arm] = 0f;
                // The legs kick in opposite phase (i·π apart) while hovering and tuck for the
                // crouch.
                puppet.pitch[leg] = 0.3f * rebound * (1f - settle)
                    + hover * 0.45f * (float) Math.sin(t * 3.4 + i * Math.PI)
                    + crouch * (1f - launch) * 0.55f - launch * 0.12f;
                puppet.roll[leg] = side * (0.08f * hover + 0.02f * launch);
            }
            puppet.pitch[Puppet.HEAD] = 0.45f * rebound * (1f - settle) + hover * (0.15f + 0.2f * (float) Math.sin(t * 2.0))
                + 0.1f * crouch + 0.45f * launch;
            puppet.yaw[Puppet.HEAD] = hover * 0.32f * (float) Math.sin(t * 1.3 + 0.5);
            puppet.roll[Puppet.HEAD] = hover * 0.1f * (float) Math.sin(t * 1.9);
        }

        /** The body: skinned puppet, or the voxel cubes when there is no skin. */
        private void drawBody(Shapes.Ctx ctx, float t, float dt, float rise, double bob) {
            float bloom = Easing.smooth(clamp01((t - 0.1f) / 1.0f));
            float flash = 1f - clamp01(t / 0.12f);
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * 9.0f);
            float gone = gone(t);
            if (gone >= 1f) {
                return;
            }
            // A burst of 1 at the flash, fading over 0.5 s.
            float burst = t >= FLASH ? 1f - clamp01((t - FLASH) / 0.5f) : 0f;
            if (puppet != null) {
                // Glow strength mixes a slow bloom, a pulse from sin(9t), 0.85 at t = 0 fading by
                // 0.12 s, and 0.55 after the flash. The dissolve is off; alpha follows gone.
                puppet.look(1f - gone, -1e9, 0.12f * bloom + 0.05f * bloom * pulse + 0.85f * flash + 0.55f * burst, 0f,
                    Colors.lerp(WHITE, -2330, bloom));
                class_4588 quads = ctx.blocks(Mc.skinLayer(b.skin));
                class_4588 glowQuads = ctx.blocks(Mc.skinGlowLayer(b.skin));
                puppet.draw(quads, glowQuads, ctx.cam);
            } else {
                // Voxel fallback: each cube shifts toward T5 with the bloom and burst and toward
                // white in the first 0.12 s, then moves up with rise and bob.
                for (int i = 0; i < b.count; i++) {
                    int color = Colors.lerp(b.color[i], T5, 0.3f * bloom + 0.5f * burst);
                    if (flash > 0f) {
                        color = Colors.lerp(color, WHITE, flash);
                    }
                    ctx.cube(b.x[i], b.y[i] + rise + bob, b.z[i], half, b.yaw, 0f, Colors.fade(color, 1f - gone));
                }
            }
            // A glow sprite at 55% of body height, growing with the pulse and the burst.
            double glowY = b.origin.field_1351 + b.height * 0.55 + rise + bob;
            float glowAlpha = bloom * (1f - gone);
            if (glowAlpha > 0f) {
                ctx.sprite(Sprite.GLOW, b.origin.field_1352, glowY, b.origin.field_1350,
                    (0.9f + 0.15f * pulse + 0.6f * burst) * kk * s, 0f, Colors.fade(HOLY, (0.22f + 0.3f * burst) * glowAlpha));
            }
        }

        /** Stores a wing-plane point (along the wing, up, depth) as world point {@code i}. */
        private void put(int i, double along, double up, double depth) {
            // Cupping bends the wing along depth by wcup times (along/wspan)². The tip (along =
            // wspan) moves by the full wcup, the middle by a quarter, and points at along ≤ 0 not
            // at all.
            double out = depth + wcup * sq(Math.max(0.0, along) / wspan);
            sx3[i] = wsx + wox * along + wnx * out;
            sy3[i] = wshY + up;
            sz3[i] = wsz + woz * along + wnz * out;
        }

        /** A shaded quad through four stored points. */
        private void face(Shapes.Ctx ctx, int i0, int i1, int i2, int i3, int c0, int c1, int c2, int c3, float alpha) {
            // The normal is the cross product of the two diagonals, which also works for quads
            // that are not flat.
            double ax = sx3[i2] - sx3[i0];
            double ay = sy3[i2] - sy3[i0];
            double az = sz3[i2] - sz3[i0];
            double bx = sx3[i3] - sx3[i1];
            double by = sy3[i3] - sy3[i1];
            double bz = sz3[i3] - sz3[i1];
            double nx = ay * bz - az * by;
            double ny = az * bx - ax * bz;
            double nz = ax * by - ay * bx;
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Shade runs from 0.74 edge-on to 1.0 facing the light. A degenerate quad with no
            // normal gets 0.9.
            float shade = len < 1e-12 ? 0.9f
                : 0.74f + 0.26f * (float) Math.abs((nx * LX + ny * LY + nz * LZ) / len);
            ctx.quad(sx3[i0], sy3[i0], sz3[i0], sx3[i1], sy3[i1], sz3[i1], sx3[i2], sy3[i2], sz3[i2], sx3[i3], sy3[i3],
                sz3[i3], lit(c0, shade, alpha), lit(c1, shade, alpha), lit(c2, shade, alpha), lit(c3, shade, alpha));
        }

        /** Both wings: three-segment arm with feathers, joint glows and tip trails. */
        private void drawWings(Shapes.Ctx ctx, float t, float dt, float rise, double bob) {
            // outBack can overshoot 1, so the whole wing briefly grows past full size as it opens.
            float open = Easing.outBack(clamp01((t - WINGS) / 0.3f));
            if (open <= 0f) {
                return;
            }
            float gone = gone(t);
            // Shedding happens only on frames from FLASH on while no loose feather exists yet. The
            // first frame that spawns any ends it.
            boolean shed = feathers == 0 && t >= FLASH;
            if (gone >= 1f && !shed) {
                return;
            }
            float spread = Easing.outCubic(clamp01((t - WINGS) / 0.5f));
            // Wing phase shares the 0.6 s period and 0.12 offset with the bob.
            double phase = 2.0 * Math.PI * (t - 0.12) / 0.6;
            float fold = Easing.smooth(clamp01((t - PRE) / 0.25f));
            float rake = Easing.outCubic(clamp01((t - FLASH) / 0.14f));
            float flapAmp = 0.55f * beating(t) + 0.22f * rake;
            if (t > FLASH) {
                // Continue from the beat phase at the flash, flapping faster.
                phase = 22.30530784048753 + (t - FLASH) * 2.0f * Math.PI * 3.2;
            }
            // The sweep folds the wings for the crouch, then rakes them hard at the flash; most of
            // the rake relaxes over the next 0.2 s.
            double sweep = 0.85 * fold - 1.25 * rake * (1.0 - 0.6 * clamp01((t - FLASH - 0.14f) / 0.2f));
            // Segment angles chain, each adding a bend to the one before. The forearm and hand lag
            // the flap by 0.8 and 1.4 rad, so it ripples toward the tip. Example at full spread
            // with no flap or sweep: 57°, 45°, -3°.
            th[0] = Math.toRadians(-55f + 112f * spread) + flapAmp * Math.sin(phase) + sweep;
            th[1] = th[0] + Math.toRadians(-12f - 25f * (1f - spread)) + 0.5 * flapAmp * Math.sin(phase - 0.8)
                - 0.25 * fold;
            th[2] = th[1] + Math.toRadians(-48f - 30f * (1f - spread)) + 0.6 * flapAmp * Math.sin(phase - 1.4)
                + 0.2 * fold + 0.3 * rake;
            // The fan opens with the spread and breathes slightly with the flap.
            float fan = 0.35f + 0.65f * spread + 0.08f * (float) Math.cos(phase);
            float scale = open;
            float alpha = 1f - gone;
            // Arm, forearm and hand total 1.28·kk·s at full size. All scale with open, as does the
            // cup.
            double arm = 0.35 * kk * s * scale;
            double fore = 0.43 * kk * s * scale;
            double hand = 0.5 * kk * s * scale;
            px2[0] = 0.0;
            py2[0] = 0.0;
            px2[1] = arm * Math.cos(th[0]);
            py2[1] = arm * Math.sin(th[0]);
            px2[2] = px2[1] + fore * Math.cos(th[1]);
            py2[2] = py2[1] + fore * Math.sin(th[1]);
            px2[3] = px2[2] + hand * Math.cos(th[2]);
            py2[3] = py2[2] + hand * Math.sin(th[2]);
            wspan = arm + fore + hand;
            wcup = -0.22 * kk * s * scale;
            // The outward axis swings back by 1.3 rad when closed and 0.3 rad at full spread.
            double sweepBack = 1.3 - 1.0 * spread;
            class_243 right = b.right;
            class_243 forward = b.forward;
            // With a puppet, the shoulder is on the posed body, 3 model px behind at Y 22.
            // Otherwise it is a fixed fraction of height plus rise and bob.
            class_243 shoulder = puppet != null ? puppet.point(Puppet.BODY, 0.0, 22.0, -3.0) : null;
            wshY = shoulder != null ? shoulder.field_1351 : b.origin.field_1351 + b.height * 0.72 + rise + bob;
            float featherScale = u * scale;
            float trailAlpha = clamp01((t - 0.35f) / 0.2f) * (1f - gone);
            boolean sample = false;
            // The tip is sampled every 0.018 s of accumulated time. A frame with no time adds
            // nothing.
            if (dt > 0f) {
                trailClock += dt;
                if (trailClock >= 0.018f) {
                    trailClock = 0f;
                    sample = true;
                }
            }
            for (int wing = 0; wing < 2; wing++) {
                int side = wing == 0 ? -1 : 1;
                // Wing 0 uses side -1 (toward -right). The outward axis is right·side turned back
                // by sweepBack.
                wox = right.field_1352 * side * Math.cos(sweepBack) - forward.field_1352 * Math.sin(sweepBack);
                woz = right.field_1350 * side * Math.cos(sweepBack) - forward.field_1350 * Math.sin(sweepBack);
                wnx = -woz;
                wnz = wox;
                // Depth axis points backward.
                if (wnx * -forward.field_1352 + wnz * -forward.field_1350 < 0.0) {
                    wnx = -wnx;
                    wnz = -wnz;
                }
                if (shoulder != null) {
                    wsx = shoulder.field_1352 + right.field_1352 * side * 0.09 * kk;
                    wsz = shoulder.field_1350 + right.field_1350 * side * 0.09 * kk;
                } else {
                    wsx = b.origin.field_1352 - forward.field_1352 * 0.18 * kk + right.field_1352 * side * 0.09 * kk;
                    wsz = b.origin.field_1350 - forward.field_1350 * 0.18 * kk + right.field_1350 * side * 0.09 * kk;
                }
                if (alpha > 0.01f) {
                    for (int k = 0; k < NF; k++) {
                        int seg = F_SEG[k];
                        // The feather's root lies F_T of the way along its segment.
                        double bx = px2[seg] + (px2[seg + 1] - px2[seg]) * F_T[k];
                        double by = py2[seg] + (py2[seg + 1] - py2[seg]) * F_T[k];
                        // Feathers on the forearm and hand scale their angle by 0.35 to 1 with the
                        // fan, so they close up as the wing folds; upper-arm feathers keep their
                        // full angle.
                        double ang = th[seg] + F_ANG[k] * (seg > 0 ? 0.35 + 0.65 * fan : 1.0);
                        double cos = Math.cos(ang);
                        double sin = Math.sin(ang);
                        double len = F_LEN[k] * featherScale;
                        double halfW = F_W[k] * featherScale * 0.5;
                        // Tier and rank push each feather back along depth so overlapping feathers
                        // stack: 0.045 per tier and 0.0018 per rank.
                        double depth = (F_TIER[k] * 0.045 + F_RANK[k] * 0.0018) * kk * s * scale;
                        // The shaft also curves back along depth by 10% of its length times along
                        // squared.
                        double droop = -0.1 * len;
                        for (int j = 0; j < TS.length; j++) {
                            double along = TS[j];
                            double wid = halfW * PROF[j];
                            double z = depth + droop * along * along;
                            double x = bx + cos * len * along;
                            double y = by + sin * len * along;
                            // Three points per station: one edge, the midline raised 0.22 of the
                            // half-width, and the other edge. That makes a shallow ridge.
                            put(j * 3, x - sin * wid, y + cos * wid, z);
                            put(j * 3 + 1, x, y, z + 0.22 * wid);
                            put(j * 3 + 2, x + sin * wid, y - cos * wid, z);
                        }
                        int[] fill = GCOL[F_GRP[k]];
                        int[] edge = GEDGE[F_GRP[k]];
                        for (int j = 0; j < TS.length - 1; j++) {
                            int r0 = j * 3;
                            int r1 = j * 3 + 3;
                            // Two quads per pair of stations, one on each side of the ridge, with
                            // edge colours on the outside and fill on the midline.
                            face(ctx, r0, r1, r1 + 1, r0 + 1, edge[j], edge[j + 1], fill[j + 1], fill[j], alpha);
                            face(ctx, r0 + 1, r1 + 1, r1 + 2, r0 + 2, fill[j], fill[j + 1], edge[j + 1], edge[j], alpha);
                        }
                        // The shed drops the even feathers among the first 17 (the primaries and
                        // secondaries), nine per wing. Each leaves from index 16, the midline at
                        // station 5.
                        if (shed && k < 17 && k % 2 == 0) {
                            spawnFeather(sx3[16], sy3[16], sz3[16], side);
                        }
                    }
                    // Joint glows sit at the three outer joints and shrink toward the tip.
                    drawArm(ctx, alpha);
                    for (int j = 1; j <= 3; j++) {
                        put(30, px2[j], py2[j], 0.1 * kk * s * scale);
                        ctx.sprite(Sprite.GLOW, sx3[30], sy3[30], sz3[30], (0.34f - j * 0.04f) * kk * s * scale, 0f,
                            Colors.fade(HOLY, 0.24f * alpha));
                    }
                }
                // The tip point is computed even when the wing is invisible, so trail sampling
                // continues.
                put(30, px2[3], py2[3], 0.0);
                double[] tr = trail[wing];
                if (sample) {
                    // Shifts the 13 older entries back one slot (39 doubles), dropping the oldest,
                    // then writes the new tip at the front.
                    System.arraycopy(tr, 0, tr, 3, 39);
                    tr[0] = sx3[30];
                    tr[1] = sy3[30];
                    tr[2] = sz3[30];
                    trailN[wing] = Math.min(TRAIL, trailN[wing] + 1);
                }
                if (trailAlpha > 0f) {
                    // The ribbon tapers from the newest point toward the oldest; width and alpha
                    // fall by 1/14 per step.
                    for (int j = 1; j < trailN[wing]; j++) {
                        float w0 = 1f - (j - 1) / 14.0f;
                        float w1 = 1f - j / 14.0f;
                        ctx.ribbon(tr[(j - 1) * 3], tr[(j - 1) * 3 + 1], tr[(j - 1) * 3 + 2], tr[j * 3],
                            tr[j * 3 + 1], tr[j * 3 + 2], 0.05f * w0 * kk * s, 0.05f * w1 * kk * s,
                            Colors.fade(HOLY, 0.55f * w0 * trailAlpha), Colors.fade(T5, 0.55f * w1 * trailAlpha));
                    }
                }
            }
        }

        /** The wing's bone: a hexagonal tube along each of the three segments. */
        private void drawArm(Shapes.Ctx ctx, float alpha) {
            // The bone radius scales with the current span against 1.28·kk·s. A fully open wing
            // gets 0.026·kk·s; half span gets half that.
            double radius = 0.026 * kk * s * (wspan / (1.28 * kk * s));
            for (int i = 0; i < 3; i++) {
                double x0 = px2[i];
                double y0 = py2[i];
                double x1 = px2[i + 1];
                double y1 = py2[i + 1];
                double len = Math.hypot(x1 - x0, y1 - y0);
                if (len < 1e-06) {
                    continue;
                }
                // Unit normal to the segment within the wing plane. Zero-length segments were
                // skipped above, so the division is safe.
                double nx = -((y1 - y0) / len);
                double ny = (x1 - x0) / len;
                for (int k = 0; k < 6; k++) {
                    double a0 = k * Math.PI / 3.0;
                    double a1 = (k + 1) * Math.PI / 3.0;
                    double c0 = Math.cos(a0);
                    double s0 = Math.sin(a0);
                    double c1 = Math.cos(a1);
                    double s1 = Math.sin(a1);
                    // The tube is offset by half a radius along that normal and lifted 0.06·kk·s
                    // along depth, so it sits in front of the feather roots.
                    double offset = radius * 0.5;
                    double lift = 0.06 * kk * s;
                    put(0, x0 + nx * (offset + radius * c0), y0 + ny * (offset + radius * c0), lift + radius * s0);
                    put(1, x1 + nx * (offset + radius * c0), y1 + ny * (offset + radius * c0), lift + radius * s0);
                    put(2, x1 + nx * (offset + radius * c1), y1 + ny * (offset + radius * c1), lift + radius * s1);
                    put(3, x0 + nx * (offset + radius * c1), y0 + ny * (offset + radius * c1), lift + radius * s1);
                    // Faces toward the normal blend toward T5, the others toward G0, giving a
                    // rounded highlight.
                    int col0 = c0 > 0.0 ? Colors.lerp(G1, T5, (float) c0 * 0.75f)
                        : Colors.lerp(G1, G0, (float) -c0);
                    int col1 = c1 > 0.0 ? Colors.lerp(G1, T5, (float) c1 * 0.75f)
                        : Colors.lerp(G1, G0, (float) -c1);
                    face(ctx, 0, 1, 2, 3, col0, col0, col1, col1, alpha);
                }
            }
        }

        /** Releases a loose feather flying outward from the body. */
        private void spawnFeather(double x, double y, double z, int side) {
            // New feathers past capacity are dropped.
            if (feathers >= FEATHERS) {
                return;
            }
            int i = feathers++;
            fx[i] = x;
            fy[i] = y;
            fz[i] = z;
            double dx = x - b.origin.field_1352;
            double dz = z - b.origin.field_1350;
            // Horizontal distance from the body, floored at 0.05 so a feather right above the
            // centre does not get a huge outward speed.
            double dist = Math.max(0.05, Math.hypot(dx, dz));
            float speed = 1.2f + R.nextFloat() * 1.4f;
            fvx[i] = (float) (dx / dist * speed) + (R.nextFloat() - 0.5f) * 0.6f;
            fvz[i] = (float) (dz / dist * speed) + (R.nextFloat() - 0.5f) * 0.6f;
            fvy[i] = 0.6f + R.nextFloat() * 1.2f;
            frot[i] = R.nextFloat() * 6.28f;
            fphase[i] = R.nextFloat() * 6.28f;
            fsize[i] = (0.17f + R.nextFloat() * 0.1f) * kk * s;
        }

        /** Simulates and draws the loose feathers; landed ones lie flat on the ground. */
        private void drawFeathers(Shapes.Ctx ctx, float t, float dt) {
            if (feathers == 0) {
                return;
            }
            // All loose feathers fade out between 3.05 and 3.65 s.
            float alpha = 1f - clamp01((t - 3.05f) / 0.6f);
            if (alpha <= 0f) {
                return;
            }
            // Per-frame damping 0.86^(20·dt), which does not depend on frame rate: two 0.025 s
            // frames damp the same as one 0.05 s frame.
            float damp = dt > 0f ? (float) Math.pow(0.86, dt * 20.0f) : 1f;
            for (int i = 0; i < feathers; i++) {
                // A feather counts as landed once it reaches floor + 0.02. It is clamped there and
                // never moves again.
                boolean landed = fy[i] <= floor + 0.02;
                if (dt > 0f && !landed) {
                    fvx[i] *= damp;
                    fvz[i] *= damp;
                    // Fall speed is capped at 0.6 under a pull of 3 per second squared, so
                    // feathers drift down.
                    fvy[i] = Math.max(-0.6f, fvy[i] * damp - 3.0f * dt);
                    fphase[i] += dt * 3.4f;
                    // Sideways flutter driven by each feather's own phase, on top of its damped
                    // velocity.
                    fx[i] += (fvx[i] + Math.cos(fphase[i]) * 0.35) * dt;
                    fz[i] += (fvz[i] + Math.sin(fphase[i] * 0.7) * 0.25) * dt;
                    fy[i] = Math.max(floor + 0.02, fy[i] + fvy[i] * dt);
                }
                // Airborne feathers rock with the flutter phase; landed ones lie flat at their
                // last rotation.
                float rot = frot[i] + (landed ? 0f : 0.6f * (float) Math.sin(fphase[i]));
                int color = Colors.fade(i % 4 == 0 ? TIP0 : T5, alpha);
                if (landed) {
                    ctx.solidFlat(Sprite.FEATHER, fx[i], floor + 0.02, fz[i], fsize[i], frot[i], color);
                } else {
                    ctx.solid(Sprite.FEATHER, fx[i], fy[i], fz[i], fsize[i], rot, color);
                    ctx.sprite(Sprite.GLOW, fx[i], fy[i], fz[i], fsize[i] * 1.3f, 0f,
                        Colors.fade(HOLY, 0.18f * alpha));
                }
            }
        }

        /** The halo: a tilted torus above the head with orbiting stars. */
        private void drawHalo(Shapes.Ctx ctx, float t, float rise, double bob) {
            float appear = clamp01((t - HALO) / 0.4f);
            if (appear <= 0f) {
                return;
            }
            float gone = gone(t);
            if (gone >= 1f) {
                return;
            }
            float alpha = 1f - gone;
            float lift = 0f;
            // drop starts at 1 and eases through a small overshoot to 0, so the halo falls from
            // 0.9·kk·s above into place.
            float drop = 1f - Easing.outBack(appear);
            double cx = b.origin.field_1352;
            double cz = b.origin.field_1350;
            double cy = b.origin.field_1351 + b.height + 0.3 * kk * s + rise + bob;
            if (puppet != null) {
                // With a puppet, the halo centres 4 model px above the top of the head, which ends
                // at 32.
                class_243 top = puppet.point(Puppet.HEAD, 0.0, 36.0, 0.0);
                cx = top.field_1352;
                cy = top.field_1351;
                cz = top.field_1350;
            }
            double y = cy + (0.025 * Math.sin(t * 2.4) + drop * 0.9 * kk * s + lift * lift * 2.5);
            float radius = 0.2f * kk * s * (0.6f + 0.4f * Easing.outCubic(appear)) * (1f + lift * 0.8f);
            float tube = 0.022f * kk * s * (1f - lift * 0.5f);
            class_243 right = b.right;
            class_243 forward = b.forward;
            double tilt = 0.22;
            // The ring's plane is spanned by right and u, which is forward tipped down by 0.22
            // rad. v is perpendicular to both and gives the tube's up direction.
            double ux = forward.field_1352 * Math.cos(tilt);
            double uy = -Math.sin(tilt);
            double uz = forward.field_1350 * Math.cos(tilt);
            double vx = forward.field_1352 * Math.sin(tilt);
            double vy = Math.cos(tilt);
            double vz = forward.field_1350 * Math.sin(tilt);
            int around = 28;
            int sides = 6;
            for (int i = 0; i < around; i++) {
                for (int j = 0; j < sides; j++) {
                    for (int corner = 0; corner < 4; corner++) {
                        // The corners run (i,j), (i+1,j), (i+1,j+1), (i,j+1) around one cell of
                        // the 28-by-6 torus grid.
                        int ia = i + (corner != 1 && corner != 2 ? 0 : 1);
                        int ib = j + (corner >= 2 ? 1 : 0);
                        double ta = ia * Math.PI * 2.0 / around;
                        double tb = ib * Math.PI * 2.0 / sides;
                        double ox = right.field_1352 * Math.cos(ta) + ux * Math.sin(ta);
                        double oy = uy * Math.sin(ta);
                        double oz = right.field_1350 * Math.cos(ta) + uz * Math.sin(ta);
                        double tx = ox * Math.cos(tb) + vx * Math.sin(tb);
                        double ty = oy * Math.cos(tb) + vy * Math.sin(tb);
                        double tz = oz * Math.cos(tb) + vz * Math.sin(tb);
                        sx3[corner] = cx + ox * radius + tx * tube;
                        sy3[corner] = y + oy * radius + ty * tube;
                        sz3[corner] = cz + oz * radius + tz * tube;
                        // Colour comes from the tube normal's vertical part: upper surfaces blend
                        // toward T5, lower ones toward G0.
                        int color = ty > 0.0 ? Colors.lerp(G1, T5, (float) Math.min(1.0, ty * 0.9 + 0.2))
                            : Colors.lerp(G1, G0, (float) -ty);
                        if (lift > 0f) {
                            color = Colors.lerp(color, T5, lift);
                        }
                        hc[corner] = color;
                    }
                    face(ctx, 0, 1, 2, 3, hc[0], hc[1], hc[2], hc[3], alpha);
                }
            }
            ctx.sprite(Sprite.GLOW, cx, y, cz, radius * 3.4f, 0f, Colors.fade(HOLY, 0.4f * alpha));
            // Three stars orbit just outside the ring at 2.6 rad per second, each twinkling at its
            // own offset; the middle one is SKY.
            for (int i = 0; i < 3; i++) {
                double a = i * Math.PI * 2.0 / 3.0 + t * 2.6;
                float twinkle = 0.5f + 0.5f * (float) Math.sin(t * 9.0f + i * 2);
                double ox = Math.cos(a) * radius * 1.3;
                double oz = Math.sin(a) * radius * 1.3;
                ctx.sprite(Sprite.STAR, cx + right.field_1352 * ox + forward.field_1352 * oz, y + 0.03,
                    cz + right.field_1350 * ox + forward.field_1350 * oz,
                    0.13f * kk * s * (0.6f + 0.4f * twinkle), t * 2.0f,
                    Colors.fade(i == 1 ? SKY : T5, alpha * (0.5f + 0.5f * twinkle)));
            }
        }

        /** Light rays bursting from the launch point after the flash. */
        private void drawRays(Shapes.Ctx ctx, float t, float rise) {
            if (t < FLASH) {
                return;
            }
            // The rays last 0.45 s from the flash.
            float k = (t - FLASH) / 0.45f;
            if (k >= 1f) {
                return;
            }
            // Reach eases to 1.9·kk·s within the first 0.25 s of the 0.45.
            float reach = Easing.outCubic(clamp01(k * 1.8f)) * 1.9f * kk * s;
            float fade = 1f - k;
            double lx = this.lx;
            double ly = this.ly;
            double lz = this.lz;
            // Twelve rays spaced π/6 apart, alternately tilted up 0.55 rad and down 0.2 rad. Every
            // third ray is full length; the rest reach 75%.
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6.0 + 0.2;
                double pitch = i % 2 == 0 ? 0.55 : -0.2;
                double dx = Math.cos(a) * Math.cos(pitch);
                double dy = Math.sin(pitch);
                double dz = Math.sin(a) * Math.cos(pitch);
                double len = reach * (i % 3 == 0 ? 1.0 : 0.75);
                ctx.ribbon(lx, ly, lz, lx + dx * len, ly + dy * len, lz + dz * len, 0.09f * kk * s * fade, 0f,
                    Colors.fade(i % 4 == 0 ? SKY : HOLY, 0.8f * fade), Colors.fade(T5, 0f));
            }
        }
    }

    /**
     * The assassin finisher: three cuts stagger the victim, then it falls as a
     * ragdoll, a blood pool spreads where it lands and a skull rises.
     */
    static final class Assassin extends Shapes.Shape {
        private static final float DUR = 3.95f;
        private static final float DROP = 0.45f;   // victim becomes a ragdoll
        /**
         * Cut times in seconds. DROP comes after the last, so all three land while the victim is
         * still standing.
         */
        private static final float[] CUTS = {0.05f, 0.18f, 0.33f};
        private final KillVoxels.Kill kill;
        private final KillVictim victim;
        private final KillPlayerSkin skin;
        private final class_243 feet;
        private final class_243 toward;
        private final float h;
        private final float s;
        /**
         * cut counts the cuts applied. body and pool are created lazily after DROP and at landing,
         * and poolStart is the time the pool began.
         */
        private int cut;
        private KillRagdoll body;
        private class_243 pool;
        private float poolStart;

        Assassin(KillVoxels.Kill kill, KillPlayerSkin skin) {
            super(DUR);
            this.kill = kill;
            this.skin = skin;
            this.victim = new KillVictim(kill.body(), skin);
            this.feet = kill.body().origin;
            // toward is derived from kill.away() and sets the direction of the cuts and the blood
            // pool.
            this.toward = kill.away().method_1021(-1.0);
            this.h = kill.body().height;
            this.s = kill.s();
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float t, float progress) {
            // Without a skin, drawScene gets a null vertex buffer.
            drawScene(ctx, skin == null ? null : skin.vertices(ctx), t);
        }

        void drawScene(Shapes.Ctx ctx, class_4588 quads, float t) {
            if (t >= DUR) {
                return;
            }
            // A while loop, so a frame that steps past several cut times still applies each cut
            // once, in order.
            while (cut < CUTS.length && t >= CUTS[cut]) {
                float angle = cut == 0 ? 0.42f : cut == 1 ? -0.58f : 0.05f;
                // The cut height steps down each time: 0.69, 0.54 and 0.39 of h. The last cut gets
                // the flag and the heavier 0.63 shake.
                KillBlood.cut(feet.method_1031(0.0, h * (0.69f - cut * 0.15f), 0.0), toward, angle, s, cut == 2);
                CameraFx.shake(kill.shake() * (cut == 2 ? 0.63f : 0.18f));
                cut++;
            }
            if (t < DROP) {
                // Recoil from the latest cut, alternating sides.
                float recoil = cut == 0 ? 0f
                    : 1f - Easing.smooth(clamp01((t - CUTS[cut - 1]) / 0.11f));
                float lean = cut % 2 == 0 ? -0.17f : 0.17f;
                victim.draw(ctx, quads, feet, 1f, 0.18f * recoil, -0.1f * recoil, lean * recoil, recoil * 0.38f,
                    Double.NEGATIVE_INFINITY, 1f, -1);
                return;
            }
            // The ragdoll is built on the first frame at or after DROP and advanced by time since
            // DROP.
            if (body == null) {
                body = new KillRagdoll(kill, skin, false, 0.54f + 0.14f * s);
            }
            body.advance(t - DROP);
            class_243 landing = body.takeLanding();
            if (landing != null) {
                class_243 center = body.center();
                // The ground probe starts above the higher of the body centre + 0.14 and the
                // landing point + 0.05. The pool uses the ground found below the probe, otherwise
                // the landing height.
                class_243 probe = new class_243(center.field_1352,
                    Math.max(center.field_1351 + 0.14, landing.field_1351 + 0.05), center.field_1350);
                double ground = KillVoxels.ground(probe);
                pool = new class_243(probe.field_1352, ground < probe.field_1351 ? ground : landing.field_1351,
                    probe.field_1350);
                poolStart = t;
                // The skull starts 0.29 above the pool and rises at 0.76.
                Fx.spawn().at(pool.field_1352, pool.field_1351 + 0.29, pool.field_1350).vel(0.0, 0.76, 0.0).drag(0.97f)
                    .sprite(Sprite.SKULL).additive(false).size(0.23f * s, 0.4f * s).life(1.32f).color(-9509)
                    .fade(0.14f, 0.44f);
            }
            // Body and pool fade together from 2.85 s until DUR at 3.95 s.
            float fade = 1f - Easing.smooth(clamp01((t - 2.85f) / 1.1f));
            body.draw(ctx, quads, fade, -1);
            if (pool != null) {
                KillBlood.pool(ctx, pool, toward, t - poolStart, s, fade);
            }
        }
    }
}
