/*
 * Plays two kill effects on a victim's Voxels.Body, each a Shapes.Shape whose draw receives a
 * growing age. Soul sinks and fades the corpse, then lifts a tinted, shrinking copy of the player
 * model along forward and upward, wrapped in a glow sprite and falling motes. Without a skin, or
 * after ASCEND, that copy is a single cube. Disintegrate cuts the body away from the largest hy
 * down while precomputed ash flakes, each released on a delay tied to its source voxel's hy, blow
 * along a wind direction. Both pose a KillShowcase.Puppet when a KillPlayerSkin is given and draw
 * per-voxel cubes when it is null.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_4588;

@Environment(EnvType.CLIENT)
final class KillSpirit {

    private KillSpirit() {
    }

    @Environment(EnvType.CLIENT)
    static final class Soul extends Shapes.Shape {
        /**
         * GONE ends the corpse's removal ramp and ASCEND ends the soul's rise ramp; from ASCEND
         * on, the soul is drawn as a cube instead of a model.
         */
        private static final float GONE = 1.23F;
        private static final float ASCEND = 2.64F;

        private final Voxels.Body body;
        private final KillPlayerSkin skin;
        private final KillShowcase.Puppet bodyModel;
        private final KillShowcase.Puppet soulModel;
        private final class_243 forward;
        private final class_243 right;
        private final float s;
        private final int color;

        Soul(KillVoxels.Kill k, KillPlayerSkin skin, int color) {
            super(3.17F);
            this.body = k.body();
            this.skin = skin;
            this.bodyModel = skin == null ? null : skin.model();
            this.soulModel = skin == null ? null : skin.model();
            this.forward = k.away().method_22882();
            // Built from forward's first and third components with the middle one zeroed, so its
            // dot product with forward is zero; the soul's sideways sway runs along it.
            this.right = new class_243(-forward.field_1350, 0.0, forward.field_1352);
            this.s = k.s();
            this.color = color;
        }

        @Override
        protected void draw(Shapes.Ctx c, float age, float a) {
            // Skin vertices are fetched only before ASCEND, the only time drawScene poses a model.
            // The glow buffer is requested only after age 0.12, when the soul appears, and only if
            // a victim buffer exists.
            class_4588 victim = skin == null || age >= ASCEND ? null : skin.vertices(c);
            class_4588 glow = victim == null || age <= 0.12F ? null
                    : c.blocks(Mc.skinGlowLayer(skin.texture()));
            drawScene(c, victim, glow, age);
        }

        /**
         * Draws two overlapping phases from age alone: the corpse while remove is below 1, and the
         * soul strictly between 0.12 and 3.0100002. A null victim selects the cube path for both.
         */
        void drawScene(Shapes.Ctx c, class_4588 victim, class_4588 glow, float age) {
            // For example, at age 0.44 the raw release input is (0.44 - 0.12) / 0.64 = 0.5 before
            // easing.
            float release = Easing.inOutCubic(range(age, 0.12F, 0.76F));
            float remove = Easing.outCubic(range(age, 0.48F, GONE));
            if (remove < 1.0F) {
                // The corpse drops by 16% of its height through release and a further 24% through
                // removal, 40% once both ramps reach 1.
                double sink = body.height * 0.16 * release
                        + body.height * 0.24 * remove;
                if (victim != null) {
                    bodyModel.place(
                            body.origin.method_1031(0.0, -sink, 0.0),
                            body.right, body.forward,
                            body.height / 30.7F, 0.0);
                    bodyModel.rootPitch = -0.44F * release;
                    bodyModel.pitch[0] = 0.27F * release;
                    bodyModel.roll[2] = 0.38F * release;
                    bodyModel.roll[3] = -0.29F * release;
                    bodyModel.look(1.0F - remove,
                            body.origin.field_1351 - 0.04 - 0.12 * (1.0F - remove),
                            0.0F, 0.0F, -1);
                    bodyModel.draw(victim, null, c.cam);
                } else {
                    // Each voxel cube is lowered by the same sink and faded by 1 - remove, so this
                    // path tracks the model path.
                    for (int i = 0; i < body.count; i++) {
                        c.cube(body.x[i], body.y[i] - sink, body.z[i],
                                body.pixel * 0.5F, body.yaw, 0.0F,
                                Colors.fade(body.color[i], 1.0F - remove));
                    }
                }
            }
            if (age <= 0.12F || age >= 3.0100002F) {
                return;
            }
            float rise = Easing.inOutCubic(range(age, 0.52F, ASCEND));
            // out starts at 2.43 while rise runs on to ASCEND, so fading and climbing overlap from
            // 2.43 to 2.64.
            float out = Easing.outCubic(range(age, 2.43F, 3.0100002F));
            double lean = Math.sin(age * 4.1) * 0.105 * s * release;
            // The soul leaves the body origin, moves forward by 0.51 s when both ramps are 1,
            // sways by lean along right, and climbs along the middle component from 0.48 to 0.95
            // of body height plus 2.1 s times rise.
            class_243 p = body.origin
                    .method_1019(forward.method_1021((0.24 * release + 0.27 * rise) * s))
                    .method_1019(right.method_1021(lean))
                    .method_1031(0.0, body.height * (0.48 + release * 0.47)
                            + rise * s * 2.1, 0.0);
            float radius = (0.23F + 0.17F * release) * Math.max(0.7F, s);
            float alpha = release * (1.0F - out);
            if (victim != null && age < ASCEND) {
                // With release 1 and out 0 the model unit is 0.56 of the corpse's unit body.height
                // / 30.7.
                float unit = body.height / 30.7F
                        * (0.80F - 0.24F * release) * (1.0F - 0.65F * out);
                soulModel.place(
                        p.method_1031(0.0, -unit * 15.0F, 0.0),
                        right, forward, unit, 0.0);
                soulModel.rootPitch = -0.19F * release;
                soulModel.rootRoll = (float) lean * 0.78F;
                soulModel.roll[2] = 0.45F * release;
                soulModel.roll[3] = -0.52F * release;
                soulModel.pitch[5] = 0.35F * release;
                soulModel.look(alpha * 0.81F, -1.0e9,
                        0.18F + rise * 0.21F, 0.0F,
                        Colors.mixWhite(color, 0.58F));
                soulModel.glowColor(color);
                soulModel.draw(victim, glow, c.cam);
            } else {
                // After ASCEND, or with no skin, this one cube sized by radius and alpha stands in
                // for the model.
                c.cube(p.field_1352, p.field_1351, p.field_1350,
                        radius * 0.39F * alpha, age * 2.1F, 0.77F,
                        Colors.mixWhite(color, 0.78F));
            }
            c.sprite(Sprite.GLOW, p.field_1352, p.field_1351, p.field_1350,
                    radius * 3.10F, 0.0F, Colors.fade(color, alpha * 0.34F));
            drawMotes(c, p, radius, age, alpha);
        }

        private void drawMotes(Shapes.Ctx c, class_243 p,
                               float radius, float age, float alpha) {
            int motes = 24;
            for (int i = 0; i < motes; i++) {
                // Each mote's phase t loops about once per 1 / 0.97 of age; mote 12 runs half a
                // cycle ahead of mote 0.
                double t = (age * 0.97 + i / (double) motes) % 1.0;
                double a = age * 4.2 + i * 2.399963 + t * 3.3;
                // Over one cycle a mote widens from 0.30 to 1.60 radius around p and moves along
                // the middle component from 0.75 radius above p to 2.70 below.
                double r = radius * (0.30 + t * 1.30);
                double x = p.field_1352 + Math.cos(a) * r;
                double y = p.field_1351 + radius * (0.75 - t * 3.45);
                double z = p.field_1350 + Math.sin(a) * r;
                // power is zero at both ends of the cycle and equals alpha at t = 0.5.
                float power = (float) Math.sin(t * Math.PI) * alpha;
                // Every fifth mote is whiter and about twice as large; every seventh also gets a
                // plus sprite, so mote 0 gets both.
                int tint = Colors.fade(
                        Colors.mixWhite(color, i % 5 == 0 ? 0.84F : 0.38F), power);
                c.cube(x, y, z, radius * (i % 5 == 0 ? 0.125F : 0.06F) * power,
                        (float) a, (float) t, tint);
                if (i % 7 == 0) {
                    c.sprite(Sprite.PIXEL_PLUS, x, y, z, radius * 0.47F, 0.0F, tint);
                }
            }
        }

    }

    @Environment(EnvType.CLIENT)
    static final class Disintegrate extends Shapes.Shape {
        private static final float WIND = 0.14F;
        private static final float SWEEP = 1.05F;

        private final Voxels.Body body;
        private final KillPlayerSkin skin;
        private final KillShowcase.Puppet player;
        private final class_243 wind;
        private final class_243 side;
        private final Ash[] ash;
        private final int accent;
        private final float s;

        Disintegrate(KillVoxels.Kill k, KillPlayerSkin skin, int color) {
            super(3.0F);
            this.body = k.body();
            this.skin = skin;
            this.player = skin == null ? null : skin.model();
            this.s = k.s();
            this.accent = color;
            class_243 away = k.away();
            // wind mixes 0.89 of away turned a quarter in the first and third components with 0.46
            // of away itself before method_1029.
            this.wind = new class_243(away.field_1350, 0.0, -away.field_1352)
                    .method_1021(0.89)
                    .method_1019(away.method_1021(0.46))
                    .method_1029();
            this.side = new class_243(-wind.field_1350, 0.0, wind.field_1352);
            // The seed depends only on the body origin, so a kill at the same spot repeats the ash
            // layout; the random calls below must keep their order to reproduce it.
            long seed = Double.doubleToLongBits(
                    body.origin.field_1352 * 13.5 + body.origin.field_1350 * 72.0);
            Random r = new Random(seed);
            ash = new Ash[Math.min(190, body.count)];
            for (int j = 0; j < ash.length; j++) {
                // Stratified pick: flake j takes a random voxel from slice j. With 380 voxels and
                // 190 flakes, j = 10 picks voxel 20 or 21; with fewer than 190 voxels, j picks
                // voxel j. nextDouble stays below 1, so i stays below count.
                int i = (int) ((j + r.nextDouble()) / ash.length * body.count);
                class_243 p = body.origin
                        .method_1019(body.right.method_1021(body.lr[i]))
                        .method_1019(body.forward.method_1021(body.lf[i]))
                        .method_1031(0.0, body.lu[i], 0.0);
                // hy 1 gives 0.14 and hy 0 gives 1.19, plus up to 0.105 jitter, using the same
                // WIND and SWEEP that move the cut.
                float delay = WIND + (1.0F - body.hy[i]) * SWEEP
                        + (float) (r.nextDouble() * 0.105);
                int tint = Colors.lerp(body.color[i],
                        j % 6 == 0 ? Colors.mixWhite(color, 0.51F) : 0xFFB3A9A8,
                        0.47F + 0.38F * r.nextFloat());
                ash[j] = new Ash(p, delay,
                        0.74F + r.nextFloat() * 0.92F,
                        (0.028F + r.nextFloat() * 0.079F) * s,
                        (0.55F + r.nextFloat() * 1.85F) * s,
                        0.15F + r.nextFloat() * 0.76F,
                        j * 2.399963,
                        tint);
            }
        }

        @Override
        protected void draw(Shapes.Ctx c, float age, float a) {
            // The skin buffer is needed only while the cut moves, before WIND + SWEEP = 1.19.
            class_4588 victim = skin == null || age >= WIND + SWEEP
                    ? null : skin.vertices(c);
            drawScene(c, victim, age);
        }

        void drawScene(Shapes.Ctx c, class_4588 victim, float age) {
            // front is 0 until WIND and reaches 1 at 1.19, while height falls from 1.06 to 0. At
            // front 0.5, height is 1 + 0.03 - 0.53 = 0.5 at age 0.665, exactly when an hy 0.5
            // flake's base delay ends.
            float front = Math.max(0.0F, (age - WIND) / SWEEP);
            if (front < 1.0F) {
                float height = 1.0F + 0.06F * (1.0F - front) - front * 1.06F;
                if (victim != null) {
                    player.place(body.origin, body.right, body.forward,
                            body.height / 30.7F, 0.0);
                    player.look(1.0F, -1.0e9, 0.0F, 0.0F, -1);
                    // The clip is in model units, 30.7 per body height, matching the place scale.
                    player.clipAbove(height * 30.7F);
                    player.draw(victim, null, c.cam);
                } else {
                    for (int i = 0; i < body.count; i++) {
                        if (body.hy[i] <= height) {
                            c.cube(body.x[i], body.y[i], body.z[i],
                                    body.pixel * 0.5F, body.yaw, 0.0F,
                                    body.color[i]);
                        }
                    }
                }
                // Crumbs ring the cut only while it moves; drawCrumbs receives front as its age.
                if (front > 0.0F) {
                    drawCrumbs(c, front, height);
                }
            }
            for (int i = 0; i < ash.length; i++) {
                Ash p = ash[i];
                float ageOfAsh = age - p.delay;
                float t = ageOfAsh / p.life;
                // A t outside [0, 1) means the flake is not yet released or already spent.
                if (t < 0.0F || t >= 1.0F) {
                    continue;
                }
                // Drift along wind speeds up slightly over life, sideways sway grows with t and
                // varies by i % 4, and height climbs with rise plus a 0.23 s hump peaking at t =
                // 0.5.
                double drift = p.drift * ageOfAsh * (1.20 + t * 0.35);
                double offset = Math.sin(p.phase + ageOfAsh * 5.2) * t
                        * (0.41 + (i % 4) * 0.093) * s;
                double y = p.from.field_1351 + (ageOfAsh * p.rise
                        + Math.sin(t * Math.PI) * 0.23) * s;
                double x = p.from.field_1352 + wind.field_1352 * drift
                        + side.field_1352 * offset;
                double z = p.from.field_1350 + wind.field_1350 * drift
                        + side.field_1350 * offset;
                float size = p.size * (1.0F - t)
                        * (0.75F + 0.25F * (float) Math.sin(ageOfAsh * 11.0F + i));
                // Every fifth flake is an unfaded cube; the rest are square sprites fading to 15%
                // alpha.
                if (i % 5 == 0) {
                    c.cube(x, y, z, size * 0.59F,
                            (float) p.phase + t * 2.2F, t * 5.4F, p.color);
                } else {
                    c.solid(Sprite.SQUARE, x, y, z, size,
                            (float) p.phase + t * 3.4F,
                            Colors.fade(p.color, 1.0F - t * 0.85F));
                }
            }
        }

        /**
         * Eleven cubes circle the origin at 0.19 to 0.264 of body height on the cut level, turning
         * and fading out as front grows.
         */
        private void drawCrumbs(Shapes.Ctx c, float age, float height) {
            int tint = Colors.fade(Colors.mixWhite(accent, 0.65F),
                    (1.0F - age) * 0.85F);
            double level = body.origin.field_1351 + height * body.height;
            for (int i = 0; i < 11; i++) {
                double a = i * 2.399963 + age * 1.5;
                double r = body.height * (0.19 + (i % 3) * 0.037);
                double x = body.origin.field_1352 + Math.cos(a) * r;
                double z = body.origin.field_1350 + Math.sin(a) * r;
                c.cube(x, level + 0.06 * Math.sin(a * 4.0), z,
                        s * 0.018F, (float) a, 0.0F, tint);
            }
        }

        @Environment(EnvType.CLIENT)
        private record Ash(class_243 from, float delay, float life, float size,
                           float drift, float rise, double phase, int color) {
        }
    }

    /**
     * Maps start..end linearly onto 0..1 before Easing.clamp01; end must differ from start. For
     * example, range(0.44, 0.12, 0.76) = 0.5.
     */
    private static float range(float t, float start, float end) {
        return Easing.clamp01((t - start) / (end - start));
    }

}
