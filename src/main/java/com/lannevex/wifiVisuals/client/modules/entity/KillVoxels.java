/*
 * Shared pieces for the voxel kill effects, plus the anvil effect. The Kill record holds a victim
 * captured at death, and ground finds the floor beneath a point for placing effects. range turns a
 * time window into a 0..1 weight used throughout. ground reads the preview stage's floor in
 * previews and the client world's block collision shapes otherwise. Anvil works out its fall curve
 * from t on every frame, fires land once through its landed flag, and squashes the voxel body by
 * scaling cell heights toward the floor.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;

/** The kill every voxel style is built from, the ground probe they share, and the anvil style. */
@Environment(EnvType.CLIENT)
final class KillVoxels {
    /**
     * Shared, unseeded random for particle jitter.
     */
    private static final Random R = new Random();

    private KillVoxels() {
    }

    /**
     * Y of the ground at or below pos: the first block top (or the preview floor) found within
     * six blocks down that is not above pos. Without a world, or with nothing found, pos.y.
     */
    static double ground(class_243 pos) {
        // Previews never read the world; outside a preview with no loaded world, pos.y comes back
        // unchanged.
        boolean preview = Scene.preview();
        class_638 world = preview ? null : class_310.method_1551().field_1687;
        if (!preview && world == null) return pos.field_1351;
        // One mutable block position reused by every probe.
        class_2338.class_2339 at = new class_2338.class_2339();
        // Seven probes at pos.y, pos.y - 1 … pos.y - 6. For example, a victim standing at y 64.0
        // on a block at 63 gets air (NaN) at the first probe, then that block's top 64.0 at the
        // second.
        for (int i = 0; i <= 6; i++) {
            double y = pos.field_1351 - i;
            double top = preview ? Scene.floorTop(y) : top(world, at, pos.field_1352, y, pos.field_1350);
            // A small tolerance so a victim standing a hair below a block top still counts as on it.
            if (!Double.isNaN(top) && top <= pos.field_1351 + 0.01) return top;
        }
        return pos.field_1351;
    }

    /** Top of the collision box of the block containing (x, y, z), or NaN when it has none. */
    private static double top(class_638 world, class_2338.class_2339 at, double x, double y, double z) {
        // Flooring each coordinate selects the block that contains the point.
        at.method_10102(Math.floor(x), Math.floor(y), Math.floor(z));
        class_2680 state = world.method_8320(at);
        // Air returns NaN without asking for its shape.
        if (state.method_26215()) return Double.NaN;
        class_265 shape = state.method_26220(world, at);
        // A block with an empty collision shape gives NaN; otherwise the result is the block's y
        // plus the top of its shape, so partial blocks give partial tops.
        return shape.method_1110() ? Double.NaN : at.method_10264() + shape.method_1107().field_1325;
    }

    /** A victim captured at death: voxel body, place, size, direction to the player, look. */
    @Environment(EnvType.CLIENT)
    record Kill(Voxels.Body body, class_243 pos, float h, float w, class_243 toPlayer, String name,
                float s, int c0, int c1, float shake, float volume) {
        /** Horizontal unit vector from the player to the victim; (0, 0, -1) when the player is straight above or below. */
        class_243 away() {
            // The reversed toPlayer, flattened and normalised; toPlayer (3, 1, 4) gives (-0.6, 0,
            // -0.8).
            double x = -toPlayer.field_1352, z = -toPlayer.field_1350;
            double len = Math.sqrt(x * x + z * z);
            return len < 1e-6 ? new class_243(0, 0, -1) : new class_243(x / len, 0, z / len);
        }
    }

    /**
     * An anvil drops on the victim, lands at LAND (with the "kill.anvil" cue), flattens the voxel
     * body into a pancake, bounces, then sinks into the ground while the pancake fades.
     */
    @Environment(EnvType.CLIENT)
    static final class Anvil extends Shapes.Shape {
        /**
         * Seconds from the start until the anvil lands.
         */
        static final float LAND = 0.55f;
        private static final float DUR = 3.4f;
        private static final int IRON = 0xFF3B3E45, STEEL = 0xFF5C616B, DUST = 0xFFB9B1A4;

        private final Kill kill;
        private final Voxels.Body body;
        private final double floor, start, rest;
        private final float s, size;
        private final class_243 side, front, feet;
        private boolean landed;

        Anvil(Kill kill) {
            super(DUR);
            this.kill = kill;
            body = kill.body();
            s = kill.s();
            floor = ground(kill.pos());
            feet = new class_243(body.origin.field_1352, floor, body.origin.field_1350);
            // The anvil is at least 0.75 before scaling; a kill width of 0.6 gives max(0.75, 0.87)
            // = 0.87.
            size = Math.max(0.75f, kill.w() * 1.45f) * s;
            front = kill.away();
            // side × up = front, so the boxes below wind outward.
            side = new class_243(front.field_1350, 0, -front.field_1352);
            // The anvil's landed bottom sits 1.2 voxel pixels above the floor, leaving room for
            // the pancake.
            rest = floor + body.pixel * 1.2;
            // The drop starts 7.5 * s above the body top or the floor, whichever is higher.
            start = Math.max(body.origin.field_1351 + body.height, floor) + 7.5 * s;
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float t, float progress) {
            if (t >= DUR) return;
            double bottom;
            if (t < LAND) {
                // Quadratic in time, so half the fall time covers a quarter of the distance.
                float f = t / LAND;
                bottom = start + (rest - start) * f * f; // falls with gravity
            } else {
                // After landing, a |sin| bounce of 0.12 * s decays as e^(-7·after). Between 2.7 s
                // and 3.3 s the anvil then sinks by 0.75 * size.
                float after = t - LAND;
                bottom = rest + 0.12 * s * Math.abs(Math.sin(after * 9f)) * Math.exp(-after * 7f)
                        - size * 0.75 * Easing.smooth(range(t, 2.7f, 3.3f));
            }
            // Checked after bottom is known, so land fires on the first frame at or past LAND.
            if (t >= LAND && !landed) {
                landed = true;
                land();
            }
            drawBody(ctx, t, bottom);
            drawAnvil(ctx, bottom, 1f - range(t, 3.05f, 3.35f));
            // The wave is keyed to the landing time and aligned to the front direction's angle.
            KillStormFlash.wave(ctx, feet, t - LAND, 0.7f, 2.6f * s, DUST, (float) Math.atan2(front.field_1352, front.field_1350));
            if (t < LAND) {
                // A shadow that darkens and tightens as the anvil nears.
                float near = range(t, 0f, LAND);
                // The shadow shrinks from 1.6 * size to 0.9 * size, and its alpha rises from 0.15
                // to 0.55.
                ctx.solidFlat(Sprite.DISC, feet.field_1352, floor + 0.02, feet.field_1350, size * (1.6f - 0.7f * near), 0f, Colors.fade(0xFF000000, 0.15f + 0.4f * near));
            }
        }

        /** The body squashes under the anvil's bottom and spreads; the pancake fades at the end. */
        private void drawBody(Shapes.Ctx ctx, float t, double bottom) {
            // The body top is kept at least 5 cm above the floor so the ratio below never divides
            // by zero.
            double top = Math.max(body.origin.field_1351 + body.height, floor + 0.05);
            // Share of the body height left under the anvil, clamped to 0.02..1. With the top 1.8
            // above the floor and the bottom 0.9 above it, q is 0.5 and spread is 1.45.
            float q = (float) Math.max(0.02, Math.min(1.0, (bottom - floor) / (top - floor)));
            float spread = 1f + (1f - q) * 0.9f;
            float alpha = 1f - range(t, 2.5f, 3.1f);
            if (alpha <= 0f) return;
            for (int i = 0; i < body.count; i++) {
                double x = feet.field_1352 + (body.x[i] - feet.field_1352) * spread;
                double z = feet.field_1350 + (body.z[i] - feet.field_1350) * spread;
                // Cell heights above the floor are scaled by q, then lifted by half a pixel as q
                // falls so the flattened cells stay above the floor; at q = 1 the captured y is
                // used.
                double y = q < 1f ? floor + (body.y[i] - floor) * q + body.pixel * 0.5 * (1f - q) : body.y[i];
                ctx.cube(x, y, z, body.pixel * 0.5f, body.yaw, 0f, Colors.fade(body.color[i], alpha));
            }
        }

        /** Base, waist, face and horn as iron boxes, bottom at the given height. */
        private void drawAnvil(Shapes.Ctx ctx, double bottom, float alpha) {
            if (alpha <= 0f) return;
            int iron = Colors.fade(IRON, alpha), steel = Colors.fade(STEEL, alpha);
            // The box arguments are centre height, offset along side and half-extents, all in
            // multiples of size; only the horn is offset, by 0.64 * size.
            box(ctx, bottom + 0.09 * size, 0, 0.42f, 0.09f, 0.28f, iron);
            box(ctx, bottom + 0.30 * size, 0, 0.16f, 0.12f, 0.14f, iron);
            box(ctx, bottom + 0.56 * size, 0, 0.50f, 0.14f, 0.22f, steel);
            box(ctx, bottom + 0.60 * size, 0.64f, 0.14f, 0.08f, 0.11f, steel);
        }

        private void box(Shapes.Ctx ctx, double y, float along, float hx, float hy, float hz, int color) {
            float x = hx * size, h = hy * size, z = hz * size;
            // Cube half-axes: side times the half width, vertical height, and front times the half
            // depth.
            ctx.cube(feet.field_1352 + side.field_1352 * along * size, y, feet.field_1350 + side.field_1350 * along * size,
                    (float) side.field_1352 * x, 0f, (float) side.field_1350 * x,
                    0f, h, 0f,
                    (float) front.field_1352 * z, 0f, (float) front.field_1350 * z, color);
        }

        private void land() {
            CameraFx.shake(0.9f * kill.shake());
            // Fourteen dust puffs in a ring at half the anvil's size, moving outward.
            for (int i = 0; i < 14; i++) {
                double a = i * Math.PI * 2 / 14;
                Fx.spawn().at(feet.field_1352 + Math.cos(a) * size * 0.5, floor + 0.08, feet.field_1350 + Math.sin(a) * size * 0.5)
                        .vel(Math.cos(a) * 2.4 * s, 0.35, Math.sin(a) * 2.4 * s).drag(0.9f)
                        .sprite(Sprite.SMOKE).additive(false).size(0.25f * s, 0.7f * s)
                        .life(0.7f + R.nextFloat() * 0.4f).color(Colors.fade(DUST, 0.7f)).fade(0f, 0.7f);
            }
            // The squashed body squirts out its own colours.
            for (int i = 0; i < Math.min(body.count, 50); i++) {
                // Up to 50 chunks in random body colours; an empty body skips the loop, so nextInt
                // never receives 0.
                double a = R.nextDouble() * Math.PI * 2;
                double v = (2.0 + R.nextDouble() * 3.0) * s;
                Fx.spawn().at(feet.field_1352, floor + 0.1, feet.field_1350)
                        .vel(Math.cos(a) * v, 1.5 + R.nextDouble() * 3.0, Math.sin(a) * v)
                        .gravity(9f).drag(0.97f).sprite(Sprite.SQUARE).additive(false)
                        .size(body.pixel * 1.3f, body.pixel * 0.6f).spin(R.nextFloat() * 6f, (R.nextFloat() - 0.5f) * 12f)
                        .life(0.8f + R.nextFloat() * 0.6f).color(body.color[R.nextInt(body.count)]).fade(0f, 0.3f);
            }
        }
    }

    /** Where t is in a..b, as 0..1. */
    static float range(float t, float a, float b) {
        // Linear and clamped: range(1.0, 0.5, 1.5) is 0.5, and times outside a..b give 0 or 1.
        return Easing.clamp01((t - a) / (b - a));
    }
}
