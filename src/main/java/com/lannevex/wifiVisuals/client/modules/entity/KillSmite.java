/*
 * Plays a kill effect in which a beam drops from high above a body and then bursts it into
 * tumbling voxel chunks. The constructor reads the voxel body from a KillVoxels.Kill, sorts its
 * voxels into chunks, and gives each chunk a centroid, a launch velocity, a spin and a fade time.
 * Each frame, draw is called with the elapsed time t. It draws the beam and ground effects, fires
 * explode exactly once when t first reaches BREAK, and afterwards advances chunk physics with step
 * before drawing every voxel through its chunk's rotation. Chunk state lives in parallel arrays
 * indexed by chunk id, and the per-voxel arrays point into them through chunk[].
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_243;

final class KillSmite {
    private KillSmite() {}

    /**
     * One Random shared by every Smite, used for beam placement, chunk launch values and burst
     * particles.
     */
    private static final Random R = new Random();

    /* ===== SMITE: a beam strikes the body, which bursts into tumbling chunks ===== */
    static final class Smite extends Shapes.Shape {
        /**
         * BREAK is the time when the beam reaches the feet and the body bursts; the waves, embers
         * and glow decay are all timed from it.
         */
        static final float BREAK = 0.085f;
        /**
         * The beam is drawn only while t is below BEAM; its fade reaches zero at exactly BREAK +
         * 0.275 = 0.36.
         */
        static final float BEAM = 0.36f;
        private static final int PINK = 0xFFFF6FD6;
        private static final int WARM = 0xFFFFF0DC;

        /**
         * chunk maps a voxel index to a chunk id, and ox/oy/oz hold that voxel's offset from its
         * chunk centroid in world axes.
         */
        final KillVoxels.Kill kill;
        final Voxels.Body b;
        final float s, half;
        final double floor;
        final class_243 feet, mid, top;
        final int[] chunk;
        final float[] ox, oy, oz;
        final int chunks;
        /**
         * Per-chunk centroid, velocity and angular velocity (w is an axis-angle rate, applied as
         * w*dt each step).
         */
        final double[] px, py, pz;
        final float[] vx, vy, vz;
        final float[] wx, wy, wz;
        /**
         * fadeAt is when a chunk starts shrinking, and the shrink lasts 0.3; rot holds a row-major
         * 3x3 rotation matrix per chunk.
         */
        final float[] fadeAt;
        final float[][] rot;
        /**
         * Set once when the body bursts; before that the body is drawn intact and no physics runs.
         */
        boolean burst;

        Smite(KillVoxels.Kill kill) {
            super(1.8f);
            this.kill = kill;
            b = kill.body();
            s = kill.s();
            // Half the voxel edge, used for cube half-axes and for finding each voxel's bottom in
            // collision.
            half = b.pixel * 0.5f;
            floor = KillVoxels.ground(kill.pos());
            // feet keeps the body's x/z but sits on the ground height, so ground effects and the
            // beam target land on the floor.
            feet = new class_243(b.origin.field_1352, floor, b.origin.field_1350);
            mid = b.origin.method_1031(0, b.height * 0.5, 0);
            // The beam's top sits 42 above the feet, shifted horizontally by up to ±1.75*s on each
            // axis, so it strikes at a slight slant.
            top = feet.method_1031((R.nextDouble() - 0.5) * s * 3.5, 42, (R.nextDouble() - 0.5) * s * 3.5);

            // A body whose height in pixels is within 0.6 of 30.7 takes a separate chunking scheme
            // below.
            boolean phantom = Math.abs(b.height / b.pixel - 30.7f) < 0.6f;
            int n = b.count;
            chunk = new int[n];
            ox = new float[n];
            oy = new float[n];
            oz = new float[n];
            // group voxels into chunks keyed by their cell in body-local pixel space
            Map<Long, Integer> map = new HashMap<>();
            for (int i = 0; i < n; i++) {
                // Voxel offsets along the body's right, up and forward axes, converted to pixel
                // units.
                float rn = b.lr[i] / b.pixel;
                float up = b.lu[i] / b.pixel;
                float fw = b.lf[i] / b.pixel;
                long key;
                // In that scheme, every voxel at or above 24 pixels up shares one key, so that
                // whole top part flies off as a single chunk.
                if (phantom && up >= 24) {
                    key = Long.MIN_VALUE;
                } else {
                    int ci, cj;
                    if (phantom) {
                        ci = (int) Math.floor(rn / 4);
                        cj = (int) Math.floor(up / 4);
                        // Along forward, cells are 8 pixels deep and shifted by 4: fw=3 gives seg
                        // 0.875 and cell 0, while fw=5 gives 1.125 and cell 1.
                        float seg = (fw + 4) / 8;
                        int ck = (int) Math.floor(seg);
                        // Packs the three cell indices, each offset by 512, into 20-bit fields of
                        // one long; for example ci=-1, cj=2, ck=0 gives (511<<40)|(514<<20)|512.
                        key = (((long) ci + 512) << 40) | (((long) cj + 512) << 20) | ((long) ck + 512);
                    } else {
                        // Cells are 4x4x4 pixels. floor, not truncation, keeps negative offsets in
                        // their own cell: rn=-0.5 gives floor(-0.125) = -1, not 0.
                        ci = (int) Math.floor(rn / 4);
                        cj = (int) Math.floor(up / 4);
                        int ck = (int) Math.floor(fw / 4);
                        key = (((long) ci + 512) << 40) | (((long) cj + 512) << 20) | ((long) ck + 512);
                    }
                }
                Integer id = map.get(key);
                if (id == null) {
                    // Ids are handed out densely in first-seen order, so they run 0..chunks-1 and
                    // the map's size is the chunk count.
                    id = map.size();
                    map.put(key, id);
                }
                chunk[i] = id;
            }
            chunks = map.size();
            px = new double[chunks];
            py = new double[chunks];
            pz = new double[chunks];
            vx = new float[chunks];
            vy = new float[chunks];
            vz = new float[chunks];
            wx = new float[chunks];
            wy = new float[chunks];
            wz = new float[chunks];
            fadeAt = new float[chunks];
            rot = new float[chunks][];
            int[] cnt = new int[chunks];
            // Sums voxel world positions per chunk; they are divided into centroids below.
            for (int i = 0; i < n; i++) {
                int c = chunk[i];
                px[c] += b.x[i];
                py[c] += b.y[i];
                pz[c] += b.z[i];
                cnt[c]++;
            }
            class_243 away = kill.away();
            for (int c = 0; c < chunks; c++) {
                // Each id was created for a voxel, so every count is at least 1 and the max only
                // keeps the division well-defined.
                px[c] /= Math.max(1, cnt[c]);
                py[c] /= Math.max(1, cnt[c]);
                pz[c] /= Math.max(1, cnt[c]);
                // Chunks start unrotated, so at first each voxel sits at centroid plus offset, its
                // original position.
                rot[c] = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
                // The chunk's horizontal offset from the body's middle gives its outward launch
                // direction.
                double dx = px[c] - mid.field_1352, dz = pz[c] - mid.field_1350, dy = py[c] - mid.field_1351;
                double rl = Math.sqrt(dx * dx + dz * dz);
                // A chunk centred on the vertical axis has no outward direction, so it gets a
                // random horizontal unit vector instead.
                if (rl < 0.001) {
                    double a = R.nextDouble() * Math.PI * 2;
                    dx = Math.cos(a);
                    dz = Math.sin(a);
                    rl = 1;
                }
                // Chunks of more than 120 voxels fly out at 0.75 speed, rise 10% higher and spin
                // within ±3.5 rather than ±6.5.
                boolean big = cnt[c] > 120;
                // Outward speed is 2.6 to 5.8 times s before the big-chunk factor.
                float speed = (2.6f + R.nextFloat() * 3.2f) * s * (big ? 0.75f : 1f);
                // Horizontal velocity is outward speed, plus 0.9 of the kill's away vector, plus
                // jitter of ±0.6 per axis.
                vx[c] = (float) (dx / rl * speed + away.field_1352 * 0.9 + (R.nextFloat() - 0.5f) * 1.2f);
                vz[c] = (float) (dz / rl * speed + away.field_1350 * 0.9 + (R.nextFloat() - 0.5f) * 1.2f);
                // Upward speed is 2.4 to 5.4 times s, plus 1.5 per unit the centroid sits above
                // the middle; chunks below the middle get no extra lift.
                vy[c] = (float) ((2.4f + R.nextFloat() * 3f) * s + Math.max(0, dy) * 1.5) * (big ? 1.1f : 1f);
                float sp = big ? 7 : 13;
                wx[c] = (R.nextFloat() - 0.5f) * sp;
                wy[c] = (R.nextFloat() - 0.5f) * sp;
                wz[c] = (R.nextFloat() - 0.5f) * sp;
                // Chunks begin fading between t=0.95 and t=1.3, which staggers their
                // disappearance.
                fadeAt[c] = 0.95f + R.nextFloat() * 0.35f;
            }
            // Offsets are taken only after the centroids are final, so rotating them about the
            // centroid keeps each chunk rigid.
            for (int i = 0; i < n; i++) {
                int c = chunk[i];
                ox[i] = (float) (b.x[i] - px[c]);
                oy[i] = (float) (b.y[i] - py[c]);
                oz[i] = (float) (b.z[i] - pz[c]);
            }
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float t, float pt) {
            // The physics step is capped at 0.05, so a long frame cannot throw chunks far or sink
            // them deep below the floor in one jump.
            float step = Math.min(ctx.dt, 0.05f);
            if (t < BEAM) beam(ctx, t);
            // The waves and embers get time measured from the burst; the pink wave starts 0.08
            // later and sits 0.006 above the warm one.
            KillStormFlash.wave(ctx, feet, t - BREAK, 0.76f, 3.08f * s, WARM, 0.32f);
            KillStormFlash.wave(ctx, feet.method_1031(0, 0.006, 0), t - BREAK - 0.08f, 0.91f, 4.42f * s, PINK, -0.07f);
            KillStormFlash.embers(ctx, feet, t - BREAK, s * 1.2f, WARM, 25, 0.63f);
            // The burst latch makes explode run exactly once, on the first frame where t reaches
            // BREAK.
            if (!burst && t >= BREAK) {
                burst = true;
                explode();
            }
            // The glow holds at 0.92 until the break and then decays with time constant 0.24; for
            // example, at 0.24 after the break it is 0.92/e, about 0.34.
            float glow = t < BREAK ? 0.92f : 0.92f * (float) Math.exp(-(t - BREAK) / 0.24f);
            // Before the burst, each voxel is a cube aligned to the body's right and forward axes,
            // with its vertical half-axis straight up.
            if (!burst) {
                for (int i = 0; i < b.count; i++) {
                    ctx.cube(b.x[i], b.y[i], b.z[i],
                            (float) b.right.field_1352 * half, 0, (float) b.right.field_1350 * half,
                            0, half, 0,
                            (float) b.forward.field_1352 * half, 0, (float) b.forward.field_1350 * half,
                            Colors.mixWhite(b.color[i], glow), true);
                }
                return;
            }
            // Chunk physics advances only after the burst, and only on frames with a positive dt.
            if (step > 0) step(step);
            // These are the same unrotated half-axes as the intact body; each chunk's matrix
            // rotates them below.
            float[] rr = {(float) b.right.field_1352 * half, 0, (float) b.right.field_1350 * half};
            float[] rf = {0, half, 0};
            float[] rm = {(float) b.forward.field_1352 * half, 0, (float) b.forward.field_1350 * half};
            for (int i = 0; i < b.count; i++) {
                int c = chunk[i];
                // k stays 1 until fadeAt, then eases to 0 over 0.3; fully faded voxels are
                // skipped.
                float k = 1f - Easing.smooth(clamp01((t - fadeAt[c]) / 0.3f));
                if (k <= 0) continue;
                float[] m = rot[c];
                // The world position is the centroid plus the chunk rotation applied to the
                // voxel's stored offset.
                double wx2 = px[c] + m[0] * ox[i] + m[1] * oy[i] + m[2] * oz[i];
                double wy2 = py[c] + m[3] * ox[i] + m[4] * oy[i] + m[5] * oz[i];
                double wz2 = pz[c] + m[6] * ox[i] + m[7] * oy[i] + m[8] * oz[i];
                // As a voxel shrinks it also whitens, up to 0.6 more than the glow at the end.
                int col = Colors.mixWhite(b.color[i], clamp01(glow + (1f - k) * 0.6f));
                float hr = k, hf = k, hm = k;
                ctx.cube(wx2, wy2, wz2,
                        (m[0] * rr[0] + m[1] * rr[1] + m[2] * rr[2]) * hr,
                        (m[3] * rr[0] + m[4] * rr[1] + m[5] * rr[2]) * hr,
                        (m[6] * rr[0] + m[7] * rr[1] + m[8] * rr[2]) * hr,
                        (m[0] * rf[0] + m[1] * rf[1] + m[2] * rf[2]) * hf,
                        (m[3] * rf[0] + m[4] * rf[1] + m[5] * rf[2]) * hf,
                        (m[6] * rf[0] + m[7] * rf[1] + m[8] * rf[2]) * hf,
                        (m[0] * rm[0] + m[1] * rm[1] + m[2] * rm[2]) * hm,
                        (m[3] * rm[0] + m[4] * rm[1] + m[5] * rm[2]) * hm,
                        (m[6] * rm[0] + m[7] * rm[1] + m[8] * rm[2]) * hm,
                        col, true);
            }
            for (int c = 0; c < chunks; c++) {
                float f = (t - fadeAt[c]) / 0.3f;
                // The window spans how far f moves in one capped step, so a glow puff spawns from
                // a chunk's centroid around the frame it reaches half fade.
                if (f > 0.5f && f < 0.5f + step / 0.3f + 1e-4f) {
                    Fx.spawn().at(px[c], py[c], pz[c]).vel(0, 0.6, 0).drag(0.9f)
                            .sprite(Sprite.GLOW).size(0.35f * s, 0).life(0.3f).color(0xCCFFFFFF);
                }
            }
        }

        // beam dropping from the sky onto the feet, with four converging streaks around it
        private void beam(Shapes.Ctx ctx, float t) {
            // g eases from 0 to 1 over BREAK, and the beam's lower end slides from the top to the
            // feet as it does.
            float g = Easing.outCubic(clamp01(t / BREAK));
            float fade = 1f - Easing.smooth(clamp01((t - BREAK) / 0.275f));
            // The radius grows from 0.16*s to 0.37*s as the beam lands, then shrinks with the
            // fade.
            float r = s * (0.16f + 0.21f * g) * fade;
            class_243 beamEnd = top.method_35590(feet, g);
            // The outer ribbon is a wide pink one; the inner runs warm to a white core.
            ctx.ribbon(top, beamEnd, r * 0.52f, r * 2f,
                    Colors.fade(PINK, 0.24f * fade), Colors.fade(PINK, 0.49f * fade));
            ctx.ribbon(top, beamEnd, r * 0.43f, r * 0.82f,
                    Colors.fade(WARM, 0.49f * fade), Colors.fade(0xFFFFFFFF, fade));
            // flare runs 0 to 1 across the beam's lifetime and pushes the streaks outward.
            float flare = t / BEAM;
            for (int i = 0; i < 4; i++) {
                // Four streaks 90 degrees apart, turned 0.39 radians off the body axes.
                double a = i * Math.PI / 2 + 0.39;
                // The streak distance starts at 0.82*s and closes to 0.41*s as the beam lands,
                // plus up to 0.31*s of flare.
                double r0 = s * (0.82 - 0.41 * g + 0.31 * flare);
                class_243 dOut = new class_243(r0 * Math.cos(a), 0, r0 * Math.sin(a));
                class_243 end = beamEnd.method_1019(dOut).method_1031(0, s * (0.77 - 0.59 * g), 0);
                // Each streak starts a third further out and 1.38 to 5.28 times s higher, the
                // extra height shrinking with g, so the streaks sweep down and inward onto the
                // impact.
                ctx.ribbon(end.method_1019(dOut.method_1021(0.33)).method_1031(0, s * (1.38 + 3.9 * (1f - g)), 0), end,
                        r * 0.12f, r * 0.45f,
                        Colors.fade(PINK, fade * 0.46f), Colors.fade(WARM, fade * 0.83f));
            }
            // After the break, a star flares at the body's middle and shrinks with the fade.
            if (t >= BREAK) {
                ctx.sprite(Sprite.PIXEL_STAR, mid.field_1352, mid.field_1351, mid.field_1350, s * (0.68f + 1.25f * fade),
                        0, Colors.fade(WARM, 0.81f * fade));
            }
        }

        // burst: flashes, smoke puffs, ground rings and ripple, slashes,
        // and a spray of hearts and stars.
        private void explode() {
            // Screen shake scales with the kill's own shake factor.
            CameraFx.shake(0.55f * kill.shake());
            Fx.spawn().at(mid.field_1352, mid.field_1351, mid.field_1350).sprite(Sprite.GLOW).size(2.1f * s, 0.5f * s)
                    .life(0.2f).color(0xFFFFFFFF).fade(0f, 1f);
            Fx.spawn().at(mid.field_1352, mid.field_1351, mid.field_1350).sprite(Sprite.GLOW).size(2.9f * s, 1.2f * s)
                    .life(0.34f).color(Colors.withAlpha(PINK, 0.55f)).fade(0f, 1f);
            Fx.spawn().at(mid.field_1352, mid.field_1351, mid.field_1350).sprite(Sprite.PUFF).additive(false)
                    .size(0.55f * s, 1.8f * s).life(0.32f).color(0xF4FFFFFF)
                    .spin(R.nextFloat() * 6, 1.5f).fade(0f, 0.65f);
            // Eleven smoke puffs start near the axis at 15% to 95% of body height and drift
            // outward and mostly upward.
            for (int i = 0; i < 11; i++) {
                double a = R.nextDouble() * Math.PI * 2, up = -0.15 + R.nextDouble() * 0.85;
                double sp = (2.4 + R.nextDouble() * 4.2) * s;
                double y = b.origin.field_1351 + b.height * (0.15 + R.nextDouble() * 0.8);
                Fx.spawn().at(mid.field_1352 + Math.cos(a) * 0.2, y, mid.field_1350 + Math.sin(a) * 0.2)
                        .vel(Math.cos(a) * sp, up * sp * 0.6 + 0.6, Math.sin(a) * sp)
                        .drag(0.8f).sprite(Sprite.PUFF).additive(false)
                        .size((0.45f + R.nextFloat() * 0.4f) * s, (1.1f + R.nextFloat() * 0.9f) * s)
                        .life(0.38f + R.nextFloat() * 0.3f).color(0xF0FFFFFF)
                        .spin(R.nextFloat() * 6, (R.nextFloat() - 0.5f) * 3).fade(0.02f, 0.6f);
            }
            // Seven smaller, faster puffs spray outward around the middle.
            for (int i = 0; i < 7; i++) {
                double a = R.nextDouble() * Math.PI * 2;
                double sp = (4.5 + R.nextDouble() * 3.5) * s;
                Fx.spawn().at(mid.field_1352, mid.field_1351 + (R.nextDouble() - 0.3) * b.height * 0.6, mid.field_1350)
                        .vel(Math.cos(a) * sp, 0.5 + R.nextDouble() * 2.5, Math.sin(a) * sp)
                        .drag(0.84f).sprite(Sprite.PUFF).additive(false)
                        .size((0.25f + R.nextFloat() * 0.2f) * s, (0.5f + R.nextFloat() * 0.3f) * s)
                        .life(0.45f + R.nextFloat() * 0.25f).color(0xE8FFFFFF)
                        .spin(R.nextFloat() * 6, 2f).fade(0.02f, 0.6f);
            }
            // Ground effects sit 0.04 above the floor.
            double gy = floor + 0.04;
            ring(gy, 0.35f, 3.6f, 0.75f, 0xFFFFFFFF, Sprite.RING);
            ring(gy, 0.25f, 2.4f, 0.9f, WARM, Sprite.RING_THIN);
            Fx.spawn().at(feet.field_1352, gy, feet.field_1350).mode(Fx.Mode.FLAT).sprite(Sprite.RIPPLE)
                    .size(0.5f * s, 2.9f * s).life(0.5f).color(Colors.withAlpha(WARM, 0.75f)).fade(0f, 0.8f);
            Shapes.add(new Shapes.Ring(new class_243(feet.field_1352, gy + 0.01, feet.field_1350),
                    new class_243(0, 1, 0), 0.3f * s, 3.9f * s, 0.06f * s, 0.85f, 0xFFFFFFFF));
            // A larger ring follows 0.08 later; the lambda captures gy.
            Shapes.later(0.08f, () -> ring(gy, 0.5f, 5.2f, 1.05f, WARM, Sprite.RING));
            // Two slashes cross the body at 25% and 65% of its height, the second longer.
            for (int i = 0; i < 2; i++) {
                double a = R.nextDouble() * Math.PI * 2;
                class_243 out = new class_243(Math.cos(a), 0, Math.sin(a));
                class_243 zv = new class_243(-Math.sin(a), (R.nextDouble() - 0.5) * 0.35, Math.cos(a)).method_1029();
                class_243 sc = b.origin.method_1031(0, b.height * (0.25 + 0.4 * i), 0);
                Shapes.add(new Shapes.Slash(sc, out, zv, (1.15f + 0.5f * i) * s, 3.2f,
                        0.06f * s, 0.5f, 0xFFFFFFFF, 0xFFFFFFFF));
            }
            // hearts and stars thrown out of the body, falling and bouncing on blocks
            for (int i = 0; i < 26; i++) {
                double a = R.nextDouble() * Math.PI * 2;
                double sp = (1.5 + R.nextDouble() * 3.5) * s;
                // i%3 picks the sprite and colour: 0 gives a heart and 1 and 2 give two star
                // colours, so 26 throws yield 9 hearts and 17 stars.
                boolean heart = i % 3 == 0;
                int c = heart ? 0xFFD7E6FF : (i % 3 == 1 ? 0xFFFFE14D : 0xFFFF8BDA);
                Fx.spawn().at(mid.field_1352, mid.field_1351, mid.field_1350)
                        .vel(Math.cos(a) * sp, 1.5 + R.nextDouble() * 3.5, Math.sin(a) * sp)
                        .drag(0.9f).gravity(7f).sprite(heart ? Sprite.HEART : Sprite.STAR)
                        .size((heart ? 0.13f : 0.1f) * s * (0.8f + R.nextFloat() * 0.5f))
                        .life(1.0f + R.nextFloat() * 0.6f).color(c)
                        .spin(R.nextFloat() * 6, (R.nextFloat() - 0.5f) * 6).collide()
                        .fade(0.04f, 0.35f);
            }
        }

        private void ring(double y, float r0, float r1, float life, int color, Sprite sprite) {
            Fx.spawn().at(feet.field_1352, y, feet.field_1350).mode(Fx.Mode.FLAT).sprite(sprite)
                    .size(r0 * s, r1 * s).life(life).color(color).fade(0f, 0.7f);
        }

        private void step(float dt) {
            for (int c = 0; c < chunks; c++) {
                // Gravity of 15 units per second squared pulls each chunk's vertical velocity
                // down.
                vy[c] -= 15f * dt;
                px[c] += vx[c] * dt;
                py[c] += vy[c] * dt;
                pz[c] += vz[c] * dt;
                rotate(rot[c], wx[c] * dt, wy[c] * dt, wz[c] * dt);
            }
            // cheap collision: per-chunk lowest voxel vs the floor plane
            double[] low = new double[chunks];
            Arrays.fill(low, Double.MAX_VALUE);
            for (int i = 0; i < b.count; i++) {
                int c = chunk[i];
                float[] m = rot[c];
                // Only the vertical row of the rotation is needed to find each voxel's height.
                double y = py[c] + m[3] * ox[i] + m[4] * oy[i] + m[5] * oz[i];
                // A voxel's bottom is taken as its centre height minus half, whatever the chunk's
                // rotation.
                if (y - half < low[c]) low[c] = y - half;
            }
            for (int c = 0; c < chunks; c++) {
                // Chunks whose lowest voxel is not below the floor are left as they are.
                if (low[c] == Double.MAX_VALUE || low[c] >= floor) continue;
                // Lifts the chunk so its lowest voxel bottom rests exactly on the floor.
                py[c] += floor - low[c];
                // A hard landing (falling faster than 1.5) bounces at 32% restitution, so vy -10
                // becomes 3.2, and loses horizontal speed and spin.
                if (vy[c] < -1.5f) {
                    vy[c] = -vy[c] * 0.32f;
                    vx[c] *= 0.6f;
                    vz[c] *= 0.6f;
                    wx[c] *= 0.5f;
                    wy[c] *= 0.6f;
                    wz[c] *= 0.5f;
                } else {
                    // A slow contact stops downward motion and applies friction exp(-6*dt); at dt
                    // 0.05 that keeps about 74% of speed and spin.
                    vy[c] = Math.max(0, vy[c]);
                    float k = (float) Math.exp(-6f * dt);
                    vx[c] *= k;
                    vz[c] *= k;
                    wx[c] *= k;
                    wy[c] *= k;
                    wz[c] *= k;
                }
            }
        }

        /**
         * Builds an axis-angle rotation from the vector (rx, ry, rz) and premultiplies it into the
         * row-major matrix, so spins act in world axes.
         */
        private static void rotate(float[] m, float rx, float ry, float rz) {
            float angle = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
            // Near-zero angles are skipped, which also avoids dividing by zero when normalizing
            // the axis.
            if (angle < 1e-6f) return;
            float ax = rx / angle, ay = ry / angle, az = rz / angle;
            float c = (float) Math.cos(angle), sn = (float) Math.sin(angle), t = 1 - c;
            float r00 = t*ax*ax + c, r01 = t*ax*ay - sn*az, r02 = t*ax*az + sn*ay;
            float r10 = t*ax*ay + sn*az, r11 = t*ay*ay + c, r12 = t*ay*az - sn*ax;
            float r20 = t*ax*az - sn*ay, r21 = t*ay*az + sn*ax, r22 = t*az*az + c;
            // The old matrix is copied because m is overwritten while its earlier values are still
            // needed.
            float[] o = m.clone();
            for (int col = 0; col < 3; col++) {
                m[col] = r00 * o[col] + r01 * o[3 + col] + r02 * o[6 + col];
                m[3 + col] = r10 * o[col] + r11 * o[3 + col] + r12 * o[6 + col];
                m[6 + col] = r20 * o[col] + r21 * o[3 + col] + r22 * o[6 + col];
            }
        }

        private static float clamp01(float v) {
            return Math.max(0, Math.min(1, v));
        }
    }

}
