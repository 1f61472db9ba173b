/*
 * Builds three kill effects as Shapes.Shape subclasses: a lightning strike, a salvo of five small
 * strikes, and a three-plane dismemberment of a voxel body. Each constructor computes all random
 * geometry once, either as polylines from jagged or as per-voxel piece assignments and per-piece
 * motion, so draw only animates stored data against the age it is given. Both lightning effects
 * build their paths with jagged and draw them through KillStormFlash helpers, while bolt draws a
 * polyline directly as three stacked ribbons. Per-instance flags make camera shakes, sounds,
 * slashes and the burst fire once, on the first draw at or past their time, so draw must see ages
 * that rise over time.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Sounds;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.class_243;

/**
 * The environmental finishers — a jagged bolt descending from the sky, a fast multi-stroke mini-storm,
 * and a three-cut dismemberment where the pieces are carved from the voxel body, slide along the cuts,
 * then fly apart and settle on the ground.
 */
final class KillStrikes {
    private KillStrikes() {}

    /**
     * Shared random source. Each lightning effect takes one long from it to seed its own Random,
     * so all of a bolt's geometry comes from a single seed. Dismember draws from it directly,
     * including every frame while it spawns burst sparks.
     */
    private static final Random R = new Random();

    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

    /* =============================================================
     *                              LIGHTNING
     * ============================================================= */

    static List<class_243> jagged(class_243 a, class_243 b, int depth, double spread, Random r) {
        List<class_243> pts = new ArrayList<>();
        pts.add(a);
        pts.add(b);
        for (int i = 0; i < depth; i++) {
            List<class_243> np = new ArrayList<>(pts.size() * 2);
            for (int j = 0; j < pts.size() - 1; j++) {
                class_243 p0 = pts.get(j);
                // x and z offsets range over ±spread/2 and y over ±0.225·spread. spread shrinks to
                // 0.56 of itself after each pass, so early passes set the overall path and later
                // ones add fine kinks.
                class_243 mid = p0.method_1019(pts.get(j + 1)).method_1021(0.5)
                        .method_1031((r.nextDouble() - 0.5) * spread, (r.nextDouble() - 0.5) * spread * 0.45, (r.nextDouble() - 0.5) * spread);
                np.add(p0);
                np.add(mid);
            }
            // The inner loop adds only the left point of each pair, so the final endpoint has to
            // be appended here once. Without this line b would drop out of the path.
            np.add(pts.get(pts.size() - 1));
            pts = np;
            spread *= 0.56;
        }
        return pts;
    }

    /**
     * Draws the first full points of pts, three ribbons per segment: a wide halo at 9× radius
     * faded by 0.10·fade, a 3.2× layer at 0.38·fade, and a core of col mixed 85% toward white at
     * full fade. Nothing is drawn with fewer than two points or with fade at or below 0.004.
     */
    static void bolt(Shapes.Ctx ctx, List<class_243> pts, int full, float rc, int col, float fade, float tr) {
        int count = Math.min(full, pts.size());
        if (count < 2 || fade <= 0.004f) return;
        int hot = Colors.mixWhite(col, 0.85f);
        for (int i = 1; i < count; i++) {
            class_243 a = pts.get(i - 1), b = pts.get(i);
            float ta = i - 1, tb = i;
            // The taper uses the whole list length, not count, so a partly revealed bolt already
            // has the radii it will have when complete. The radius goes from rc at the first point
            // to rc·(1 − tr) at the last; e.g. rc 1 and tr 0.5 on 33 points give 0.75 at point 16.
            float span = (pts.size() - 1f);
            float ra = rc * (1f - tr * (ta / span)), rb = rc * (1f - tr * (tb / span));
            ctx.ribbon(a, b, ra * 9f, rb * 9f, Colors.fade(col, 0.10f * fade), Colors.fade(col, 0.10f * fade));
            ctx.ribbon(a, b, ra * 3.2f, rb * 3.2f, Colors.fade(col, 0.38f * fade), Colors.fade(col, 0.38f * fade));
            ctx.ribbon(a, b, ra, rb, Colors.fade(hot, fade), Colors.fade(hot, fade));
        }
    }

    /**
     * A jagged bolt from the sky with fork branches, a ground fan, and repeated return-stroke pulses.
     */
    static final class Lightning extends Shapes.Shape {
        /**
         * Timeline in age values: the trunk grows until STRIKE, the echo branch flares at ECHO,
         * and a second wave with embers starts at SURGE.
         */
        static final float STRIKE = 0.18f, ECHO = 0.46f, SURGE = 0.93f;
        /**
         * Ages at which the return stroke brightens again: STRIKE, an extra pulse at 0.30, ECHO
         * and SURGE.
         */
        private static final float[] PULSES = {0.18f, 0.30f, 0.46f, 0.93f};
        /**
         * The fade-out driven by clear runs from post-strike age 1.02 to LIVE.
         */
        private static final float LIVE = 1.48f;
        private final class_243 feet;
        private final float s;
        private final float shake;
        private final int c0, c1;
        private final List<class_243> trunk, echo;
        private final List<List<class_243>> forks = new ArrayList<>();
        private final List<List<class_243>> ground;
        /**
         * Set on the first draw at or past STRIKE so the camera shake fires only once.
         */
        private boolean struck;

        Lightning(class_243 victim, float sx, float s, int c0, int c1, float shake) {
            super(2.55f);
            this.s = s;
            this.c0 = c0;
            this.c1 = c1;
            this.shake = shake;
            // Strike point on the ground directly under the victim, 0.018 above the surface that
            // KillVoxels.ground reports.
            feet = new class_243(victim.field_1352, KillVoxels.ground(victim) + 0.018, victim.field_1350);
            // Own seed, so every random choice below comes from one stream in a fixed order.
            Random r = new Random(R.nextLong());
            // Bolt height is the larger of 14·s and 4.8·sx; e.g. s 1 and sx 4 give max(14, 19.2) =
            // 19.2.
            float hh = Math.max(14f * s, 4.8f * sx);
            // The trunk starts up to ±2.5·s off the feet horizontally at height hh and ends
            // exactly at feet. Depth 5 gives 33 points, which the fork loop indexes.
            trunk = jagged(feet.method_1031((r.nextDouble() - 0.5) * 5.0 * s, hh, (r.nextDouble() - 0.5) * 5.0 * s), feet, 5, hh * 0.27, r);
            // The echo is a shorter path of 17 points. It starts 0.43 of the height up, 2.6·s to a
            // random side in x and 1.9·s along z, and also ends at feet.
            echo = jagged(feet.method_1031((r.nextBoolean() ? 1 : -1) * 2.6 * s, hh * 0.43, 1.9 * s), feet, 4, hh * 0.11, r);
            for (int k = 0; k < 7; k++) {
                // The forks start at trunk points 8, 11, …, 26, all inside the 33 points of a
                // depth-5 trunk. A trunk depth under 5 would push these indexes out of range.
                class_243 jp = trunk.get(8 + k * 3);
                // 2.399963 rad is the golden angle, so successive forks spread around the trunk
                // without lining up.
                double ang = k * 2.399963;
                // Horizontal reach cycles through 1.8·s, 2.62·s and 3.44·s as k % 3 goes 0, 1, 2.
                double rr = (1.8 + (k % 3) * 0.82) * s;
                // Each fork drops 2.3·s or 4.3·s on alternate k, capped so its end stays at least
                // 0.12 above the feet.
                class_243 end = jp.method_1031(Math.cos(ang) * rr, -Math.min(jp.field_1351 - feet.field_1351 - 0.12, (2.3 + (k % 2) * 2.0) * s), Math.sin(ang) * rr);
                forks.add(jagged(jp, end, 3, rr * 0.47, r));
            }
            // Ten ground forks of reach 4·s around the feet, drawn from the same random stream
            // after the air forks.
            ground = KillStormFlash.groundForks(feet, 4f * s, 10, r);
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float age, float progress) {
            // Leader phase: the trunk is revealed from the sky down, n going from 1 to all 33
            // points as age eases toward STRIKE. A sprite marks the current tip. The early return
            // keeps every post-strike layer from drawing.
            if (age < STRIKE) {
                int n = 1 + (int) (Easing.outCubic(age / STRIKE) * (trunk.size() - 1));
                KillStormFlash.channel(ctx, trunk, n, s * 0.036f, c0, 0.56f, 0.17f);
                class_243 tip = trunk.get(n - 1);
                ctx.sprite(Sprite.PIXEL_PLUS, tip.field_1352, tip.field_1351, tip.field_1350, s * 0.18f, 0f, Colors.mixWhite(c0, 0.35f));
                return;
            }
            // post counts from the moment of the strike. The shake fires on the first frame at or
            // past it, scaled up by 12%.
            float post = age - STRIKE;
            if (!struck) {
                struck = true;
                CameraFx.shake(shake * 1.12f);
            }
            // clear stays 1 until post 1.02, then eases down to 0 at post 1.48, fading every layer
            // that uses it.
            float clear = 1f - Easing.smooth(clamp01((post - 1.02f) / (LIVE - 1.02f)));
            // Base brightness flickers between 0.42·clear and 0.60·clear. Each pulse that has
            // started adds an exponential spike with time constant 0.135, weighted 1, 0.925, 0.85
            // and 0.775 in order, and the brightest value wins. E.g. at age 0.30 the second pulse
            // gives 0.925, while the first has decayed to about 0.41.
            float power = clear * (0.51f + 0.09f * (float) Math.sin(post * 24f));
            for (int i = 0; i < PULSES.length; i++) {
                float dt = age - PULSES[i];
                if (dt >= 0f) power = Math.max(power, (float) Math.exp(-dt / 0.135f) * (1f - 0.075f * i));
            }
            // Trunk radius grows with power and falls toward half as clear goes to 0.
            KillStormFlash.returnStroke(ctx, trunk, s * (0.087f + 0.11f * power) * (0.5f + clear * 0.5f), c0, power, 0.15f);
            KillStormFlash.travel(ctx, trunk, post, s * 0.12f, c0, clear);
            for (int i = 0; i < forks.size(); i++) {
                List<class_243> f = forks.get(i);
                // Later forks are dimmer and thinner (radius 0.066·s down to 0.030·s). Each
                // flickers at a phase offset by its index.
                float fa = power * (0.86f - i * 0.055f) * (0.75f + 0.25f * (float) Math.cos(post * 17f - i));
                KillStormFlash.channel(ctx, f, f.size(), s * (0.066f - i * 0.006f), c1, fa, 0.77f);
            }
            float ea = age - ECHO;
            // The echo flashes at ECHO and decays with time constant 0.10. It is drawn only for
            // 0.58 after that.
            if (ea >= 0f && ea < 0.58f) {
                float p = 0.77f * (float) Math.exp(-ea / 0.10f);
                KillStormFlash.returnStroke(ctx, echo, 0.087f * s, c1, p, 0.31f);
            }
            KillStormFlash.groundDischarge(ctx, ground, post, 1.34f * s, c0);
            // Ground forks light in turn, the first 0.12 after the strike and each next one 0.045
            // later, all at two thirds of clear.
            for (int i = 0; i < ground.size(); i++) {
                KillStormFlash.travel(ctx, ground.get(i), post - 0.12f - i * 0.045f, 0.077f * s, c1, clear * 0.66f);
            }
            // The surge wave and embers are timed from SURGE; the wave and embers further down are
            // timed from the strike itself.
            KillStormFlash.wave(ctx, feet, age - SURGE, 0.84f, 2.9f * s, c1, 0.45f);
            KillStormFlash.embers(ctx, feet, age - SURGE, s * 1.08f, c1, 29, 1.4f);
            // The ground flash star lasts 0.65 after the strike, with its size and brightness
            // following power.
            if (post < 0.65f) {
                ctx.sprite(Sprite.PIXEL_STAR, feet.field_1352, feet.field_1351 + 0.24 * s, feet.field_1350, s * (0.70f + power * 0.81f), 0f,
                        Colors.fade(Colors.mixWhite(c0, 0.82f), power * 0.85f));
            }
            KillStormFlash.wave(ctx, feet, post, 0.71f, 4.02f * s, c0, 0.24f);
            KillStormFlash.wave(ctx, feet.method_1031(0, 0.005, 0), post - 0.13f, 0.89f, 3.05f * s, c1, 0.09f);
            KillStormFlash.embers(ctx, feet, post, s * 1.61f, c0, 52, 0f);
        }
    }

    /* =============================================================
     *                              MINI STORM
     * ============================================================= */

    /** A fast salvo of five small strikes around the victim, the last one landing at the centre. */
    static final class MiniStorm extends Shapes.Shape {
        private static final int BLUE = 0xFF6C9EFF, ICE = 0xFFDAF6FF;
        /** Five hits on a circle — the fifth lands at dead centre (the big one). */
        private static final float[] TIME = {0.10f, 0.33f, 0.57f, 0.81f, 1.10f};
        /**
         * Passed to the Shape constructor. The core hit at 1.10 stays drawn until 1.10 + 1.16 =
         * 2.26, inside this span.
         */
        private static final float SPAN = 2.42f;
        private final float s, shake, sfx;
        /**
         * hit holds the strike's ground origin, not the point taken from the channel in the
         * constructor. channel is the sky-to-ground path, arm is a side branch near the ground,
         * and link arcs from the previous spark's origin (empty for the first).
         */
        private record Spark(class_243 hit, List<class_243> channel, List<class_243> arm, List<class_243> link) {}
        private final Spark[] sparks = new Spark[TIME.length];
        /**
         * One flag per spark, so each plays its shake and sound once.
         */
        private final boolean[] struck = new boolean[TIME.length];
        private final List<List<class_243>> finale;

        MiniStorm(class_243 player, float sx, float s, float shake, float sfx) {
            super(SPAN);
            this.s = s;
            this.shake = shake;
            this.sfx = sfx;
            double gy = KillVoxels.ground(player);
            Random r = new Random(R.nextLong());
            double ang0 = r.nextDouble() * Math.PI * 2;
            for (int i = 0; i < sparks.length; i++) {
                // Angles step by quarter turns from a random start, so sparks 0 to 3 sit at four
                // points around the player. The fifth reuses spark 0's angle, but at radius 0.06·s
                // it lands essentially at the centre.
                double a = ang0 + i * Math.PI * 0.5;
                boolean core = i == sparks.length - 1;
                // Outer sparks sit 1.04·s to 1.46·s from the player.
                double rr = core ? 0.06 * s : (1.04 + r.nextDouble() * 0.42) * s;
                class_243 origin = new class_243(player.field_1352 + Math.cos(a) * rr, gy + 0.022, player.field_1350 + Math.sin(a) * rr);
                double cx = Math.sin(a) * 0.62 * s, cz = Math.cos(a) * 0.62 * s;
                // Channel tops are 7.2·s high for the core and 4.45·s, 4.88·s, 5.31·s, 5.74·s for
                // the others, plus 0.21·sx. Each top is also shifted 0.62·s by (sin a, cos a).
                double cy = (core ? 7.2 : 4.45 + i * 0.43) * s + sx * 0.21;
                List<class_243> ch = jagged(origin.method_1031(cx, cy, cz), origin, 4, 1.65 * s, r);
                // Depth 4 gives 17 points. Point 5 lies about a third of the way down, and the arm
                // forks off there.
                class_243 hit = ch.get(5);
                double armLen = core ? 2.15 * s : 1.35 * s;
                // The arm runs from that channel point to a spot armLen from the origin along the
                // spark's angle, 0.16·s above ground.
                List<class_243> arm = jagged(hit, origin.method_1031(Math.cos(a) * armLen, 0.16 * s, Math.sin(a) * armLen), 3, 0.38 * s, r);
                // The link joins the previous spark's origin to this one, chaining the salvo. It
                // relies on sparks being filled in index order.
                List<class_243> link = i == 0 ? List.of() : jagged(sparks[i - 1].hit.method_1031(0, 0.09, 0), origin.method_1031(0, 0.08, 0), 3, 0.36 * s, r);
                sparks[i] = new Spark(origin, ch, arm, link);
            }
            // The closing ground forks radiate from the core spark's origin.
            finale = KillStormFlash.groundForks(sparks[sparks.length - 1].hit, 2.8f * s, 8, r);
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float age, float progress) {
            for (int i = 0; i < sparks.length; i++) {
                Spark sp = sparks[i];
                float t = age - TIME[i];
                // Each spark is live from 0.085 before its TIME until 1.16 after; e.g. the core at
                // 1.10 shows from 1.015 to 2.26.
                if (t < -0.085f || t >= 1.16f) continue;
                boolean core = i == sparks.length - 1;
                // Outer channel radii are 0.092·s, 0.105·s, 0.118·s and 0.131·s by index; the
                // core's is 0.174·s.
                float rc = s * (core ? 0.174f : 0.092f + i * 0.013f);
                if (t < 0f) {
                    // Leader phase: n grows linearly from 1 at t = −0.085 to the full channel at t
                    // = 0.
                    int n = 1 + (int) (clamp01(1f + t / 0.085f) * (sp.channel.size() - 1));
                    KillStormFlash.channel(ctx, sp.channel, n, rc * 0.69f, BLUE, 0.45f, 0.25f);
                } else {
                    // After t = 0.11, outer strikes clear over 0.29 and the core over 0.53.
                    float clear = 1f - Easing.smooth(clamp01((t - 0.11f) / (core ? 0.53f : 0.29f)));
                    // power starts at 1 from the exponential flash, then settles into a fast
                    // flicker of at most 0.79·clear.
                    float power = Math.max((0.63f + 0.16f * (float) Math.cos(t * 33f)) * clear, (float) Math.exp(-t / 0.13f));
                    KillStormFlash.returnStroke(ctx, sp.channel, rc, BLUE, power, 0.19f);
                    KillStormFlash.travel(ctx, sp.channel, t, rc * 0.80f, ICE, clear);
                    if (!struck[i]) {
                        struck[i] = true;
                        // Only the first spark and the core shake the camera. Each spark plays its
                        // sound once when sfx is positive, with the second argument rising 0.11
                        // per index for outer sparks.
                        if (i == 0 || core) CameraFx.shake((core ? 0.61f : 0.25f) * shake);
                        if (sfx > 0f) Sounds.playLoud(core ? "kill.thunder" : "hit.zap", core ? 1.29f : 1.22f + i * 0.11f, sfx * (core ? 0.79f : 0.69f));
                    }
                    KillStormFlash.channel(ctx, sp.arm, sp.arm.size(), s * (core ? 0.078f : 0.058f), ICE, power * 0.91f, 0.81f);
                    // Link arcs fade out linearly over 0.47 after the hit.
                    if (i > 0) KillStormFlash.channel(ctx, sp.link, sp.link.size(), s * 0.05f, BLUE, (1f - clamp01(t / 0.47f)) * 0.92f, 0.40f);
                    KillStormFlash.wave(ctx, sp.hit, t, 0.66f, (core ? 3.05f : 1.24f) * s, BLUE, i * 0.44f);
                    ctx.sprite(Sprite.PIXEL_STAR, sp.hit.field_1352, sp.hit.field_1351 + 0.10 * s, sp.hit.field_1350, s * (core ? 1.26f : 0.64f) * power, i * 0.4f, Colors.fade(ICE, power));
                    KillStormFlash.embers(ctx, sp.hit, t, s * (core ? 1.18f : 0.65f), ICE, core ? 30 : 12, i * 0.67f);
                    if (core) KillStormFlash.groundDischarge(ctx, finale, t, 0.86f * s, ICE);
                }
            }
        }
    }

    /* =============================================================
     *                     PERPENDICULAR DISMEMBERMENT
     * ============================================================= */

    /**
     * Three cutting planes split the frozen voxel body into pieces. Voxels near a cut glow, the pieces
     * slide along the cuts, then burst apart, tumble, settle on the ground and dissolve.
     */
    static final class Dismember extends Shapes.Shape {
        /**
         * Ages of the three cuts, in the same index order as cutN and cutP.
         */
        static final float[] CUT_AT = {0.045f, 0.20f, 0.37f};
        /**
         * Age at which the slide is dropped and the pieces start flying under step.
         */
        static final float BURST = 0.82f;
        /** Time at which the pieces start sliding along the cuts. */
        private static final float SLIDE = 0.41f;
        /**
         * Base age at which voxels start to vanish. Each voxel adds up to 0.7 of random delay and
         * then takes 0.45, so all are gone by about 3.64, inside the 3.72 passed to the Shape
         * constructor.
         */
        private static final float DISSOLVE = 2.49f;
        final KillVoxels.Kill kill;
        final Voxels.Body b;
        /**
         * Half a voxel edge. It is the cube half-extent and is used to find the bottom face of
         * each piece's lowest voxel.
         */
        final float half;
        final double floor;
        /**
         * Cut planes in the body's local (right, up, forward) frame: a unit normal and a point on
         * each plane.
         */
        final float[][] cutN = new float[3][], cutP = new float[3][];
        final int[] piece;
        /**
         * Each voxel's rest offset from its piece centre in world axes; rot[p] turns it as the
         * piece spins.
         */
        final float[] ox, oy, oz;
        /**
         * Index of the cut a voxel lies within 1.1 voxel widths of, or −1. It drives the seam glow
         * and burst sparks.
         */
        final byte[] seam;
        final float[] dissolveAt;
        final int pieces;
        /**
         * Per-piece state: centre, velocity, angle change per unit of dt fed to rotate, a
         * row-major 3×3 rotation, and the offset applied while sliding.
         */
        final double[] px, py, pz;
        final float[] vx, vy, vz, wx, wy, wz;
        final float[][] rot;
        final float[] slideX, slideY, slideZ;
        final boolean[] slashed = new boolean[3];
        final int hot;
        boolean burst;

        final int c0;

        Dismember(KillVoxels.Kill kill) {
            super(3.72f);
            this.kill = kill;
            this.b = kill.body();
            half = b.pixel * 0.5f;
            floor = KillVoxels.ground(kill.pos());
            c0 = kill.c0();
            hot = Colors.mixWhite(kill.c0(), 0.65f);

            // Three planes at 80%, 60% and 40% of the body height with jittered normals.
            float h = b.height;
            // side mirrors the whole cut layout left or right at random.
            float side = R.nextBoolean() ? 1f : -1f;
            // The top cut is near-horizontal with a small tilt. The middle cut leans 32° to 48°
            // the opposite way, and the bottom cut is near-horizontal again. Every normal has a
            // positive up component.
            cutN[0] = norm(side * 0.22f, 1f, (R.nextFloat() - 0.5f) * 0.40f);
            cutP[0] = new float[]{0f, h * 0.80f, 0f};
            float ang = (float) Math.toRadians(32 + R.nextFloat() * 16);
            cutN[1] = norm(-side * (float) Math.sin(ang), (float) Math.cos(ang), (R.nextFloat() - 0.5f) * 0.30f);
            cutP[1] = new float[]{0f, h * 0.60f, 0f};
            cutN[2] = norm(side * (R.nextFloat() - 0.30f) * 0.35f, 1f, (R.nextFloat() - 0.5f) * 0.30f);
            cutP[2] = new float[]{0f, h * 0.40f, 0f};

            // Bit c of a voxel's mask is set when it lies strictly on the normal side of cut c,
            // that is above it. A distance of exactly 0 counts as below.
            int n = b.count;
            piece = new int[n];
            seam = new byte[n];
            ox = new float[n];
            oy = new float[n];
            oz = new float[n];
            dissolveAt = new float[n];
            int[] mask = new int[n];
            for (int i = 0; i < n; i++) {
                int m = 0;
                float best = Float.MAX_VALUE;
                int bestIx = -1;
                for (int c = 0; c < 3; c++) {
                    float d = dist(c, b.lr[i], b.lu[i], b.lf[i]);
                    if (d > 0f) m |= 1 << c;
                    // The cut nearest in absolute distance is kept for the seam test below.
                    float a2 = Math.abs(d);
                    if (a2 < best) {
                        best = a2;
                        bestIx = c;
                    }
                }
                // Bit 3 splits the part below the lowest cut into its right and left side.
                if ((m & 4) == 0 && b.lr[i] > 0f) m |= 8;
                mask[i] = m;
                seam[i] = (byte) (best < b.pixel * 1.10f ? bestIx : -1);
                // Dissolve times are spread per voxel so the body crumbles rather than vanishing
                // at once.
                dissolveAt[i] = DISSOLVE + R.nextFloat() * 0.7f;
            }

            // Merge groups with too few voxels into the group whose centroid is nearest.
            int[] bucketCount = new int[16];
            // Four mask bits give at most 16 groups. Counts and centroids are taken in local
            // coordinates.
            double[][] centroid = new double[16][3];
            for (int i = 0; i < n; i++) {
                bucketCount[mask[i]]++;
                centroid[mask[i]][0] += b.lr[i];
                centroid[mask[i]][1] += b.lu[i];
                centroid[mask[i]][2] += b.lf[i];
            }
            for (int m = 0; m < 16; m++) {
                if (bucketCount[m] > 0) {
                    for (int c = 0; c < 3; c++) centroid[m][c] /= bucketCount[m];
                }
            }
            // A group under 14 voxels is folded into the group whose centroid is nearest, among
            // those with at least 14. Counts and centroids are not updated during the merge, so
            // the result does not depend on voxel order. If no group reaches 14, each voxel keeps
            // its own mask.
            int minimum = 14;
            for (int i = 0; i < n; i++) {
                if (bucketCount[mask[i]] >= minimum) continue;
                int target = mask[i];
                double best = Double.MAX_VALUE;
                for (int m = 0; m < 16; m++) {
                    if (bucketCount[m] < minimum) continue;
                    double dr = b.lr[i] - centroid[m][0];
                    double du = b.lu[i] - centroid[m][1];
                    double df = b.lf[i] - centroid[m][2];
                    double d = dr * dr + du * du + df * df;
                    if (d < best) {
                        best = d;
                        target = m;
                    }
                }
                mask[i] = target;
            }
            // Mask values are renumbered into dense piece indexes 0..pieces−1, in order of first
            // appearance.
            int[] mapped = new int[16];
            Arrays.fill(mapped, -1);
            int pieceCount = 0;
            for (int i = 0; i < n; i++) {
                if (mapped[mask[i]] < 0) mapped[mask[i]] = pieceCount++;
                piece[i] = mapped[mask[i]];
            }
            pieces = pieceCount;

            // Each piece is centred on the mean of its voxels; the voxels keep their offset from it.
            double[] sx = new double[pieceCount], sy = new double[pieceCount], sz = new double[pieceCount];
            int[] sc = new int[pieceCount];
            for (int i = 0; i < n; i++) {
                int p = piece[i];
                sx[p] += b.x[i];
                sy[p] += b.y[i];
                sz[p] += b.z[i];
                sc[p]++;
            }
            px = new double[pieceCount];
            py = new double[pieceCount];
            pz = new double[pieceCount];
            vx = new float[pieceCount];
            vy = new float[pieceCount];
            vz = new float[pieceCount];
            wx = new float[pieceCount];
            wy = new float[pieceCount];
            wz = new float[pieceCount];
            slideX = new float[pieceCount];
            slideY = new float[pieceCount];
            slideZ = new float[pieceCount];
            rot = new float[pieceCount][];
            for (int p = 0; p < pieceCount; p++) {
                px[p] = sx[p] / Math.max(1, sc[p]);
                py[p] = sy[p] / Math.max(1, sc[p]);
                pz[p] = sz[p] / Math.max(1, sc[p]);
                // Rotation starts as identity.
                rot[p] = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
            }
            for (int i = 0; i < n; i++) {
                int p = piece[i];
                ox[i] = (float) (b.x[i] - px[p]);
                oy[i] = (float) (b.y[i] - py[p]);
                oz[i] = (float) (b.z[i] - pz[p]);
            }
            class_243 away = kill.away();
            for (int i = 0; i < n; i++) {
                int p = piece[i];
                // The first voxel seen for a piece sets its motion. vy is always at least 2, so an
                // all-zero velocity reliably marks a piece not yet set.
                if (vx[p] != 0f || vy[p] != 0f || vz[p] != 0f) continue;
                // Fly off along the cut normals on the piece's side of each cut; the split lower part
                // is also pushed to its own side.
                double emergeX = 0, emergeY = 0, emergeZ = 0;
                for (int c = 0; c < 3; c++) {
                    // bit points toward the piece's side of each cut, so summing the signed world
                    // normals gives the direction leading out of the cuts.
                    float bit = (mask[i] & (1 << c)) != 0 ? 1f : -1f;
                    class_243 nw = world(cutN[c]);
                    emergeX += nw.field_1352 * bit;
                    emergeY += nw.field_1351 * bit;
                    emergeZ += nw.field_1350 * bit;
                }
                if ((mask[i] & 8) != 0) {
                    emergeX += b.right.field_1352 * 0.8;
                    emergeZ += b.right.field_1350 * 0.8;
                } else if ((mask[i] & 4) == 0) {
                    emergeX -= b.right.field_1352 * 0.8;
                    emergeZ -= b.right.field_1350 * 0.8;
                }
                // The 0.2 floor keeps a nearly cancelled sum from producing a huge velocity.
                double mag = Math.max(0.2, Math.sqrt(emergeX * emergeX + emergeY * emergeY + emergeZ * emergeZ));
                // Speed ranges over 1.6..3.0 times kill.s(). Horizontal velocity adds 1.1 ×
                // kill.away() and ±0.3 of jitter.
                float speed = (1.6f + R.nextFloat() * 1.4f) * kill.s();
                vx[p] = (float) (emergeX / mag * speed + away.field_1352 * 1.1 + (R.nextFloat() - 0.5f) * 0.6f);
                // Only the upward part of the escape direction counts, at 60%, on top of a base
                // lift of 2.0..4.2, so every piece is thrown upward.
                vy[p] = (float) (Math.max(0, emergeY / mag) * speed * 0.6 + 2.0 + R.nextFloat() * 2.2);
                vz[p] = (float) (emergeZ / mag * speed + away.field_1350 * 1.1 + (R.nextFloat() - 0.5f) * 0.6f);
                // Random spin up to ±5.5 about x and z and ±4 about y.
                wx[p] = (R.nextFloat() - 0.5f) * 11f;
                wy[p] = (R.nextFloat() - 0.5f) * 8f;
                wz[p] = (R.nextFloat() - 0.5f) * 11f;
                // Before the burst, a piece slides down along every cut plane it lies above.
                class_243 slide = class_243.field_1353;
                for (int c = 0; c < 3; c++) {
                    if ((mask[i] & (1 << c)) == 0) continue;
                    class_243 downFall = world(cutN[c]);
                    class_243 down = new class_243(0, -1, 0);
                    // Down minus its component along the cut normal leaves the downhill direction
                    // within the plane. Each cut the piece lies above adds a 0.1·s step that way,
                    // however gentle the slope, unless the projection is near zero.
                    class_243 tangent = down.method_1020(downFall.method_1021(down.method_1026(downFall)));
                    if (tangent.method_1027() > 1e-4) slide = slide.method_1019(tangent.method_1029().method_1021(0.1 * kill.s()));
                }
                slideX[p] = (float) slide.field_1352;
                slideY[p] = (float) slide.field_1351;
                slideZ[p] = (float) slide.field_1350;
            }
        }

        /**
         * Every caller passes a non-zero up component, so m is never zero here.
         */
        private static float[] norm(float x, float y, float z) {
            float m = (float) Math.sqrt(x * x + y * y + z * z);
            return new float[]{x / m, y / m, z / m};
        }

        /**
         * Signed distance from a local point to cut c, positive on the side the normal points to.
         * It is a true distance because the normals are unit length.
         */
        private float dist(int c, float lx, float ly, float lz) {
            float[] n = cutN[c], p = cutP[c];
            return n[0] * (lx - p[0]) + n[1] * (ly - p[1]) + n[2] * (lz - p[2]);
        }

        /**
         * Maps a local (right, up, forward) vector to world space, taking up as world y.
         */
        private class_243 world(float[] v) {
            return b.right.method_1021(v[0]).method_1031(0, v[1], 0).method_1019(b.forward.method_1021(v[2]));
        }

        private class_243 worldPoint(float[] v) { return b.origin.method_1019(world(v)); }

        @Override
        protected void draw(Shapes.Ctx ctx, float t, float k) {
            // dt is capped at 0.05 so a long frame cannot move pieces far in a single step.
            float dt = Math.min(ctx.dt, 0.05f);
            // Each cut calls slash once on its first frame, then draws its arc while the cut is
            // young.
            for (int c = 0; c < 3; c++) {
                float cut = t - CUT_AT[c];
                if (cut < 0f) continue;
                if (!slashed[c]) {
                    slashed[c] = true;
                    slash(c);
                }
                drawCut(ctx, c, cut);
            }
            if (!burst && t >= BURST) {
                burst = true;
                CameraFx.shake(0.5f * kill.shake());
                // The burst flash sits at 55% of the body height above its origin.
                class_243 heart = b.origin.method_1031(0, b.height * 0.55, 0);
                Fx.spawn().at(heart.field_1352, heart.field_1351, heart.field_1350).sprite(Sprite.PIXEL_STAR).size(0.70f * kill.s(), 1.65f * kill.s())
                        .life(0.26f).color(Colors.mixWhite(c0, 0.68f)).fade(0f, 1f);
            }
            // Physics runs only after the burst. Before it, pieces stay at their rest centres and
            // only the slide offset moves them.
            if (burst && dt > 0f) step(dt);

            // slide eases from 0 to 1 between SLIDE and 2·SLIDE = 0.82, finishing exactly at
            // BURST, when it stops being applied.
            float slide = t < SLIDE ? 0f : Easing.outCubic(clamp01((t - SLIDE) / SLIDE));
            // Cube half-axes are the body's right and forward directions with y dropped, plus
            // world up, each scaled to half a voxel and then rotated with the piece.
            float[] r = {(float) b.right.field_1352 * half, 0f, (float) b.right.field_1350 * half};
            float[] u = {0f, half, 0f};
            float[] f = {(float) b.forward.field_1352 * half, 0f, (float) b.forward.field_1350 * half};
            for (int i = 0; i < b.count; i++) {
                int p = piece[i];
                float[] m = rot[p];
                float wox = m[0] * ox[i] + m[1] * oy[i] + m[2] * oz[i];
                float woy = m[3] * ox[i] + m[4] * oy[i] + m[5] * oz[i];
                float woz = m[6] * ox[i] + m[7] * oy[i] + m[8] * oz[i];
                double cx = px[p] + wox, cy = py[p] + woy, cz = pz[p] + woz;
                if (!burst) {
                    cx += slideX[p] * slide;
                    cy += slideY[p] * slide;
                    cz += slideZ[p] * slide;
                }
                int col = b.color[i];
                byte sm = seam[i];
                // A seam voxel starts 48% toward white when its cut happens and decays with time
                // constant 0.90. Only voxel indexes divisible by 8 add a glow sprite, and only
                // while glow is above 0.25, about 1.25 after the cut.
                if (sm >= 0 && t >= CUT_AT[sm]) {
                    float glow = (float) Math.exp(-(t - CUT_AT[sm]) / 0.90f);
                    col = Colors.mixWhite(col, glow * 0.48f);
                    if (glow > 0.25f && (i & 7) == 0) {
                        ctx.sprite(Sprite.GLOW, cx, cy, cz, half * 9f, 0f, Colors.fade(hot, 0.35f * glow));
                    }
                }
                float keep = 1f;
                // finalK runs from 0 to 1 over 0.45 after the voxel's dissolve time. At 1 the
                // voxel is skipped; before that it shrinks by keep, lightens and rises by up to
                // 0.15.
                float finalK = clamp01((t - dissolveAt[i]) / 0.45f);
                if (finalK >= 1f) continue;
                if (finalK > 0f) {
                    keep = 1f - finalK;
                    col = Colors.mixWhite(col, finalK * 0.46f);
                    if ((i % 6) == 0) ctx.sprite(Sprite.GLOW, cx, cy + finalK * 0.20, cz, half * 6f * (1f - finalK), 0f,
                            Colors.fade(c0, 0.5f * (1f - finalK)));
                }
                ctx.cube(cx, cy + (finalK > 0f ? finalK * 0.15 : 0), cz,
                        (m[0] * r[0] + m[1] * r[1] + m[2] * r[2]) * keep,
                        (m[3] * r[0] + m[4] * r[1] + m[5] * r[2]) * keep,
                        (m[6] * r[0] + m[7] * r[1] + m[8] * r[2]) * keep,
                        (m[0] * u[0] + m[1] * u[1] + m[2] * u[2]) * keep,
                        (m[3] * u[0] + m[4] * u[1] + m[5] * u[2]) * keep,
                        (m[6] * u[0] + m[7] * u[1] + m[8] * u[2]) * keep,
                        (m[0] * f[0] + m[1] * f[1] + m[2] * f[2]) * keep,
                        (m[3] * f[0] + m[4] * f[1] + m[5] * f[2]) * keep,
                        (m[6] * f[0] + m[7] * f[1] + m[8] * f[2]) * keep, col, true);
            }
            // For 0.65 after the burst, three random voxels are picked per frame. Only seam voxels
            // shed a spark, which takes 30% of its piece's velocity with an extra 0.5 downward.
            if (burst && t < BURST + 0.65f && dt > 0f && b.count > 0) {
                for (int s = 0; s < 3; s++) {
                    int i = R.nextInt(b.count);
                    if (seam[i] < 0) continue;
                    int p = piece[i];
                    float[] m = rot[p];
                    double cx = px[p] + m[0] * ox[i] + m[1] * oy[i] + m[2] * oz[i];
                    double cy = py[p] + m[3] * ox[i] + m[4] * oy[i] + m[5] * oz[i];
                    double cz = pz[p] + m[6] * ox[i] + m[7] * oy[i] + m[8] * oz[i];
                    Fx.spawn().at(cx, cy, cz).vel(vx[p] * 0.3, vy[p] * 0.3 - 0.5, vz[p] * 0.3).drag(0.95f).gravity(6f)
                            .sprite(Sprite.DOT).size(0.030f * kill.s(), 0f).life(0.5f + R.nextFloat() * 0.4f)
                            .color(hot, c0);
                }
            }
        }

        /**
         * Gravity 14 is applied to velocity before position moves, then spin turns the matrix.
         * Next, each piece's lowest voxel bottom is found, and any piece below floor is lifted
         * exactly onto it. A landing faster than 1.5 downward bounces at 28% (vy −5 becomes 1.4),
         * loses some slide and spin, and may puff dust. Slower contact clears downward speed and
         * damps the rest by exp(−5·dt), so pieces come to rest.
         */
        private void step(float dt) {
            for (int p = 0; p < pieces; p++) {
                vy[p] -= 14f * dt;
                px[p] += vx[p] * dt;
                py[p] += vy[p] * dt;
                pz[p] += vz[p] * dt;
                rotate(rot[p], wx[p] * dt, wy[p] * dt, wz[p] * dt);
            }
            double[] minY = new double[pieces];
            Arrays.fill(minY, Double.MAX_VALUE);
            for (int i = 0; i < b.count; i++) {
                int p = piece[i];
                float[] m = rot[p];
                double y = py[p] + m[3] * ox[i] + m[4] * oy[i] + m[5] * oz[i] - half;
                if (y < minY[p]) minY[p] = y;
            }
            for (int p = 0; p < pieces; p++) {
                // minY still at MAX_VALUE means no voxel was found for the piece.
                if (minY[p] == Double.MAX_VALUE || minY[p] >= floor) continue;
                py[p] += floor - minY[p];
                if (vy[p] < -1.5f) {
                    vy[p] = -vy[p] * 0.28f;
                    vx[p] *= 0.6f;
                    vz[p] *= 0.6f;
                    wx[p] *= 0.5f;
                    wy[p] *= 0.6f;
                    wz[p] *= 0.5f;
                    if (R.nextFloat() < 0.5f) Fx.spawn().at(px[p], floor + 0.05, pz[p]).vel(0, 0.3, 0).drag(0.9f)
                            .sprite(Sprite.SMOKE).additive(false).size(0.20f * kill.s(), 0.5f * kill.s()).life(0.6f)
                            .color(0x55807870).fade(0.05f, 0.7f);
                } else {
                    vy[p] = Math.max(0f, vy[p]);
                    float d = (float) Math.exp(-5f * dt);
                    vx[p] *= d;
                    vz[p] *= d;
                    wx[p] *= d;
                    wy[p] *= d;
                    wz[p] *= d;
                }
            }
        }

        /**
         * Axis-angle rotation by the vector (rx, ry, rz), whose length is the angle. The delta is
         * multiplied on the left of m, so it turns the piece about world axes. The clone keeps
         * reads from seeing half-updated entries. Near-zero angles return early, which also avoids
         * dividing by zero.
         */
        private static void rotate(float[] m, float rx, float ry, float rz) {
            float a = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
            if (a < 1e-6f) return;
            float ax = rx / a, ay = ry / a, az = rz / a, c = (float) Math.cos(a), s = (float) Math.sin(a), cc = 1f - c;
            float d00 = cc * ax * ax + c, d01 = cc * ax * ay - s * az, d02 = cc * ax * az + s * ay;
            float d10 = cc * ax * ay + s * az, d11 = cc * ay * ay + c, d12 = cc * ay * az - s * ax;
            float d20 = cc * ax * az - s * ay, d21 = cc * ay * az + s * ax, d22 = cc * az * az + c;
            float[] n = m.clone();
            for (int r = 0; r < 3; r++) {
                m[r] = d00 * n[r] + d01 * n[3 + r] + d02 * n[6 + r];
                m[3 + r] = d10 * n[r] + d11 * n[3 + r] + d12 * n[6 + r];
                m[6 + r] = d20 * n[r] + d21 * n[3 + r] + d22 * n[6 + r];
            }
        }

        /**
         * The cross of the cut normal with the direction to the player gives a line lying in the
         * cut plane and across the player's view. If those two are parallel it uses world z
         * instead, then normalizes.
         */
        private class_243 sweepAxis(class_243 cut) {
            class_243 axis = cut.method_1036(kill.toPlayer());
            if (axis.method_1027() < 1e-4) axis = cut.method_1036(new class_243(0, 0, 1));
            return axis.method_1029();
        }

        /**
         * An arc is shown for 0.32 after each cut. The middle cut flips the normal's cut component
         * and the sweep direction, is larger (1.37 against 0.96) and uses c0 instead of c1, so it
         * crosses the other two. The arc centre is pushed 0.26·s toward the player.
         */
        private void drawCut(Shapes.Ctx ctx, int c, float age) {
            if (age >= 0.32f) return;
            class_243 cut = world(cutN[c]).method_1029(), sweep = sweepAxis(cut);
            class_243 normal = cut.method_1036(sweep).method_1021(0.57).method_1019(cut.method_1021(c == 1 ? -0.78 : 0.78)).method_1029();
            KillCutArc.draw(ctx, worldPoint(cutP[c]).method_1019(kill.toPlayer().method_1021(0.26 * kill.s())),
                    c == 1 ? sweep.method_22882() : sweep, normal, (c == 1 ? 1.37f : 0.96f) * kill.s(), age,
                    c == 1 ? c0 : kill.c1(), false);
        }

        /**
         * Burst at the cut point: a flash sprite plus 13 sparks spread ±0.45 along the sweep. Each
         * spark is thrown either way along it at 2 to 6, with up to ±1 along the cut normal and 1
         * upward.
         */
        private void slash(int c) {
            class_243 cut = world(cutN[c]).method_1029();
            class_243 hit = worldPoint(cutP[c]);
            class_243 sweep = sweepAxis(cut);
            Fx.spawn().at(hit.field_1352, hit.field_1351, hit.field_1350).sprite(Sprite.PIXEL_PLUS).size(0.19f, 0.71f * kill.s()).life(0.17f)
                    .color(Colors.mixWhite(c0, 0.76f)).fade(0f, 1f);
            for (int i = 0; i < 13; i++) {
                class_243 p = hit.method_1019(sweep.method_1021((R.nextDouble() - 0.5) * 0.9));
                class_243 v = sweep.method_1021((R.nextBoolean() ? 1 : -1) * (2.0 + R.nextDouble() * 4.0))
                        .method_1019(cut.method_1021((R.nextDouble() - 0.5) * 2.0)).method_1031(0, 1.0, 0);
                Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351, v.field_1350).drag(0.88f).gravity(8f).sprite(Sprite.SPARK)
                        .size(0.022f * kill.s()).streak(0.15f).life(0.3f + R.nextFloat() * 0.3f)
                        .color(Colors.mixWhite(c0, 0.60f));
            }
        }
    }
}
