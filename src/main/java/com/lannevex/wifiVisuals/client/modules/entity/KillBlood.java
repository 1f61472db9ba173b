/*
 * Spawns and draws kill blood effects from one palette of three reds. cut is a one-shot call: it
 * adds a slash shape, sprays droplets whose count, spread and size grow with scale and full, and
 * adds a short splat at the origin, handing all of them to Shapes and Fx. pool keeps nothing
 * between calls; it must be called each frame with a rising grow and an alpha and redraws flat
 * patches through ctx.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import net.minecraft.class_243;

/** Blood slash, spray and ground pool effects for kills. */
final class KillBlood {
    private static final int RED = 0xFFE91841;
    private static final int DEEP = 0xFF811327;
    private static final int WET = 0xFFFF4A5D;
    private static final class_243 UP = new class_243(0.0, 1.0, 0.0);

    private KillBlood() {
    }

    static void cut(class_243 origin, class_243 dir, float angle, float scale, boolean full) {
        // side is dir turned a quarter turn in the horizontal plane; tip tilts it upward by angle,
        // so angle 0 gives a level slash and π/2 an upright one.
        class_243 side = new class_243(-dir.field_1350, 0.0, dir.field_1352);
        class_243 tip = side.method_1021(Math.cos(angle)).method_1019(UP.method_1021(Math.sin(angle)));
        class_243 normal = dir.method_1036(tip).method_1029();
        class_243 center = origin.method_1019(dir.method_1021(0.14 * scale));
        Shapes.add(new Shapes.Slash(center, tip, normal, (full ? 1.16F : 0.87F) * scale, 3.4243362F,
                (full ? 0.102F : 0.056F) * scale, full ? 0.34F : 0.25F, RED, 0xFFFFD7D5));
        int amount = full ? 52 : 23;
        for (int i = 0; i < amount; i++) {
            // For i = 1, seed is 2.399963 and cos(seed) ≈ -0.737, so that droplet spawns about
            // 0.125*scale below origin and its edge push of -0.44*scale points against tip.
            double seed = i * 2.399963;
            double forward = (0.85 + i % 8 * 0.39) * scale;
            double edge = (0.36 + i % 7 * 0.24) * Math.cos(seed) * scale;
            class_243 spawn = origin.method_1019(side.method_1021(scale * 0.19 * Math.sin(seed)))
                    .method_1031(0.0, Math.cos(seed) * 0.17 * scale, 0.0);
            // Every seventh droplet (i = 0, 7, 14, ...) moves with dir at 0.35 of forward; all
            // others are thrown back against dir at 0.62.
            class_243 velocity = dir.method_1021(forward * (i % 7 == 0 ? 0.35 : -0.62))
                    .method_1019(tip.method_1021(edge)).method_1031(0.0, scale * (0.47 + i % 6 * 0.43), 0.0);
            float size = (0.034F + 0.012F * (i % 6)) * scale;
            // Color tests i%5 before i%3, so i = 15 is WET, not DEEP.
            Fx.spawn().at(spawn.field_1352, spawn.field_1351, spawn.field_1350).vel(velocity.field_1352, velocity.field_1351, velocity.field_1350).gravity(8.6F).drag(0.96F).sprite(i % 9 == 0 ? Sprite.SPLAT : Sprite.SQUARE).additive(false).size(size, size * 0.78F).life(0.86F + 0.19F * (i % 7)).color(i % 5 == 0 ? WET : i % 3 == 0 ? DEEP : RED).spin((float) seed, i % 4 - 1.5F).stick().fade(0.0F, 0.48F);
        }
        Fx.spawn().at(origin.field_1352, origin.field_1351, origin.field_1350).sprite(Sprite.SPLAT).additive(false).size(0.22F * scale, (full ? 1.04F : 0.63F) * scale).life(0.22F).color(RED).fade(0.02F, 0.65F);
    }

    static void pool(Shapes.Ctx ctx, class_243 center, class_243 dir, float grow, float scale, float alpha) {
        float progress = Easing.outCubic(Easing.clamp01(grow / 0.85F));
        if (progress <= 0.01F || alpha <= 0.02F) {
            return;
        }
        class_243 side = new class_243(dir.field_1350, 0.0, -dir.field_1352);
        for (int i = 0; i < 20; i++) {
            double seed = i * 2.399963;
            // When i%7 is 0 there is no forward spread, and when i%6 is 0 there is no sideways
            // spread, so patch 0 stays 0.1*scale ahead of center however far the pool grows.
            double forward = 0.1 + progress * (i % 7) * 0.115 * Math.cos(seed);
            double edge = progress * (i % 6) * 0.104 * Math.sin(seed);
            class_243 point = center.method_1019(dir.method_1021(forward * scale)).method_1019(side.method_1021(edge * scale));
            float size = (i < 5 ? 0.36F : 0.12F + 0.042F * (i % 5)) * progress * scale;
            // Each patch sits 0.00035 higher than the one before, so overlapping flat sprites
            // never share a plane; their alpha runs from 0.6 to 0.96 of alpha.
            ctx.solidFlat(i % 5 == 0 ? Sprite.SPLAT : Sprite.SQUARE, point.field_1352, center.field_1351 + 0.012 + i * 0.00035, point.field_1350, size, (float) seed, Colors.fade(i % 7 == 0 ? RED : DEEP, alpha * (0.6F + i % 4 * 0.12F)));
        }
    }
}
