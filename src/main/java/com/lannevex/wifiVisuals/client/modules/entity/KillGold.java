/*
 * Casts a killed body into a gold statue that cracks and bursts into ingots, all driven by the
 * effect's age t in seconds. The constructor precomputes a gold colour for every body voxel and a
 * seeded set of ingots. Each frame, draw hands the skin vertex buffer (only before t 0.97) to
 * drawScene, which runs a fixed timeline: the plinth rises, a casting front sweeps up, replacing
 * skin with gold voxels, then the top splits while a zigzag fault glows and ingots fly from t
 * 2.02. The crackFired flag persists across frames, so the camera shake fires once per instance.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_4588;

/**
 * Gold kill effect: the victim's skin is cast into a gold statue standing on a
 * plinth, the statue cracks open and bursts into a spray of ingots.
 */
@Environment(EnvType.CLIENT)
final class KillGold extends Shapes.Shape {

    /**
     * Time in seconds when the fault appears, the statue blooms outward and the one-time camera
     * shake fires.
     */
    static final float CRACK  = 1.82F; // statue splits open
    private static final float DUR = 4.22F;
    /**
     * Delay before the ingots launch, and also their maximum flight time, so ingots are drawn only
     * between t 2.02 and 4.04.
     */
    private static final float FLIGHT = 2.02F;
    private static final int AMBER = 0xFFAA5B1D, GOLD = 0xFFF2B63D, PALE = 0xFFFFE9A2;
    private static final BlockbenchEffectModel MODEL = new BlockbenchEffectModel("gold_statue");
    private static final BlockbenchEffectModel.Part PLINTH = MODEL.part("plinth");
    private static final BlockbenchEffectModel.Part INGOT = MODEL.part("ingot");

    private final KillVoxels.Kill kill;
    private final Voxels.Body body;
    private final double floor;
    private final float s, v;
    /**
     * Per-voxel gold colour built once in the constructor and blended toward PALE each frame.
     */
    private final int[] mismatch;
    private final KillPlayerSkin skin;
    private final KillShowcase.Puppet puppet;
    private final Ingot[] ingots;
    /**
     * Set on the first frame at or after CRACK and never reset, so the shake happens once per
     * instance.
     */
    private boolean crackFired;

    KillGold(KillVoxels.Kill kill, KillPlayerSkin skin) {
        super(DUR);
        this.kill = kill;
        this.skin = skin;
        puppet = skin == null ? null : skin.model();
        body = kill.body();
        floor = KillVoxels.ground(kill.pos());
        s = kill.s();
        // Scale for the statue and its props; for example, height 1.8 and w 0.6 give max(0.528,
        // 1.0) = 1.0, and s 0.5 raises the factor to 0.7, so v = 0.7.
        v = Math.max(kill.w() * 0.88F, body.height / 1.8F) * Math.max(0.7F, s);
        mismatch = new int[body.count];
        for (int i = 0; i < body.count; i++) {
            int rgb = body.color[i];
            // Luminance weights sum to 1, giving 0..1; the next step lifts it by 0.37 and adds a
            // term growing with lf, so a white voxel (1*0.65 + 0.37 = 1.02) clamps to PALE and
            // dark voxels stay toward AMBER.
            float lum = (0.28F * Colors.red(rgb) + 0.53F * Colors.green(rgb) + 0.19F * Colors.blue(rgb)) / 255F;
            lum = Easing.clamp01(lum * 0.65F + 0.37F + body.lf[i] * 0.32F / body.height);
            int smooth = Colors.lerp(AMBER, PALE, lum);
            mismatch[i] = smooth;
        }
        // Seeded from the body position, so the same spot yields the same ingot layout on every
        // construction.
        Random rng = new Random(Double.doubleToLongBits(body.origin.field_1352 * 35.1 + body.origin.field_1350 * 7.7));
        // At most 46 ingots, fewer when the body has fewer voxels.
        ingots = new Ingot[Math.min(46, body.count)];
        for (int i = 0; i < ingots.length; i++) {
            // Spreads source voxels evenly across the body with jitter; since i + nextDouble <
            // ingots.length, src stays below body.count (for example, i 0 of 46 with jitter 0.5
            // and 100 voxels gives index 1).
            int src = (int) ((i + rng.nextDouble()) / ingots.length * body.count);
            class_243 start = body.origin
                    .method_1019(body.right.method_1021(body.lr[src]))
                    .method_1019(body.forward.method_1021(body.lf[src]))
                    .method_1031(0.0, body.lu[src] + v * 0.34, 0.0);
            ingots[i] = new Ingot(start, (0.15F + rng.nextFloat() * 0.42F) * v,
                    0.28F + rng.nextFloat() * 1.56F, 0.24F + rng.nextFloat() * 1.62F,
                    i * 2.399963F, rng.nextFloat() * 8F - 4F, rng.nextFloat() * 0.27F);
        }
    }

    @Override
    protected void draw(Shapes.Ctx ctx, float t, float progress) {
        // The skin is needed only while it can still show below the casting front, so it is
        // fetched only before t 0.97.
        class_4588 skinVertices = skin != null && t < 0.97F ? skin.vertices(ctx) : null;
        drawScene(ctx, ctx.blocks(MODEL.layer()), skinVertices, t);
    }

    void drawScene(Shapes.Ctx ctx, class_4588 armor, class_4588 skinVertices, float t) {
        // rise eases in over t 0.03..0.48, and collapse runs over 3.27..4.05; for example, t 0.255
        // gives range 0.5 before easing.
        float rise = Easing.outCubic(range(t, 0.03F, 0.48F));
        float collapse = Easing.inOutCubic(range(t, 3.27F, 4.05F));
        double lift = v * 0.34 * rise;
        if (rise > 0F && collapse < 1F) {
            // The plinth starts v*0.34 below the origin and climbs with rise, while lift raises
            // the statue by the same amount; during collapse it sinks a further 0.25v and shrinks
            // to 10% scale.
            double plinthY = body.origin.field_1351 - v * 0.34 * (1F - rise) - collapse * 0.25 * v;
            float plinthS = v * (1F - collapse * 0.9F);
            PLINTH.draw(armor, ctx.cam, body.origin.field_1352, plinthY, body.origin.field_1350,
                    -body.yaw, 0F, 0F, plinthS, plinthS, 0xFFFFFFFF);
        }
        if (t < 2.35F) {
            // Scaled to 1.1 so the front overshoots the full body height, which ensures every
            // voxel is covered.
            float erected = 1.1F * Easing.inOutCubic(range(t, 0.12F, 0.95F));
            double sweep = body.origin.field_1351 + lift + body.height * erected;
            // The skin is drawn only until the front passes 1.065; past that it would be fully
            // hidden anyway.
            if (skinVertices != null && erected < 1.065F) {
                // Uses the same 30.7 divisor as clipBelow, so the clip height in puppet units
                // matches the front height.
                puppet.place(body.origin, body.right, body.forward, body.height / 30.7F, lift);
                puppet.look(1F, -1e9, 0F, 0F, 0xFFFFFFFF);
                // the skin is hidden below the casting front
                puppet.clipBelow(erected * 30.7F);
                puppet.draw(skinVertices, null, ctx.cam);
            }
            float split = range(t, 2.02F, 2.35F);
            float bloom = Easing.outCubic(range(t, 1.82F, 2.02F));
            // gold voxels replace the skin below the rising casting front and
            // drop away from the top once the statue collapses
            for (int i = 0; i < body.count; i++) {
                float fraction = body.hy[i];
                // While the skin is drawn, voxels above the front are left to the skin.
                if (fraction > erected && skinVertices != null) continue;
                // During the split, voxels vanish from the top down; at split 0.5, fractions above
                // 0.5 are skipped.
                if (split > 0F && fraction > 1F - split) continue;
                // A diagonal gleam band moves upward over time; it is non-zero only within 1/9 of
                // the band centre.
                float gleam = Easing.clamp01(1F - Math.abs(
                        (t - 0.48F) * 0.92F - (fraction + body.lr[i] / body.height * 0.54F)) * 9F);
                // phase is 0 right at the front and reaches 1 once the front is 0.04 above the
                // voxel, fading the fresh-cast glow into the travelling gleam.
                float phase = Easing.clamp01((erected - fraction) * 25F);
                int source = Colors.lerp(mismatch[i], PALE, (1F - phase) * 0.88F
                        + phase * gleam * 0.71F);
                // Without skin, voxels above the front keep their original colour.
                int rgb = fraction > erected ? body.color[i] : source;
                // During bloom, each voxel is pushed up to 0.035v sideways, away from a slanted
                // dividing line, which opens the statue along its crack.
                double spread = Math.signum(body.lr[i] - (fraction - 0.5F) * body.height * 0.37) * bloom * v * 0.035;
                double x = body.origin.field_1352 + body.right.field_1352 * (body.lr[i] + spread)
                        + body.forward.field_1352 * body.lf[i];
                // The split squashes the statue down to 38% of its height, and the cube size
                // shrinks to 47%.
                double y = body.origin.field_1351 + lift + body.lu[i] * (1F - split * 0.62F);
                double z = body.origin.field_1350 + body.right.field_1350 * (body.lr[i] + spread)
                        + body.forward.field_1350 * body.lf[i];
                ctx.cube(x, y, z, body.pixel * 0.5F * (1F - split * 0.53F), body.yaw, 0F,
                        rgb);
            }
            // sparkles circling the statue below the casting front
            if (t < CRACK && t > 0.29F) for (int i = 0; i < 4; i++) {
                // Each of the four sparkles cycles through a fade in and out about 1.8 times per
                // second, and the sparkles are offset by the golden angle around the statue.
                float p = (t * 1.8F + i * 0.78F) % 1F;
                double angle = i * 2.399963 + t * 1.8;
                double scanY = body.origin.field_1351 + lift + body.height * (0.16F + i * 0.22F);
                // Sparkles above the casting front are hidden, so they stay on the gold part.
                if (scanY > sweep) continue;
                float alpha = (float) Math.sin(Math.PI * p);
                ctx.sprite(Sprite.PIXEL_PLUS,
                        body.origin.field_1352 + Math.sin(angle) * v * 0.38, scanY,
                        body.origin.field_1350 + Math.cos(angle) * v * 0.38,
                        v * (0.12F + 0.11F * alpha), 0F, Colors.fade(PALE, alpha * 0.72F));
            }
        }
        if (t >= CRACK && t < 2.15F) {
            drawFault(ctx, t, lift);
        }
        if (t >= CRACK && !crackFired) {
            crackFired = true;
            CameraFx.shake(kill.shake() * 0.4F);
        }
        // Passes the age since launch; drawIngots returns early outside 0..FLIGHT.
        drawIngots(ctx, armor, t - FLIGHT);
    }

    // zigzag crack running down the statue's front
    private void drawFault(Shapes.Ctx ctx, float t, double lift) {
        // The fault grows from CRACK to 2.02, then fades out by 2.15 as the top splits.
        float reveal = range(t, 2.02F, 2.15F);
        float fade = 1F - reveal;
        float grow = Easing.outCubic(range(t, 1.82F, 2.02F));
        class_243 outward = kill.toPlayer().method_1021(v * 0.25);
        // The fault starts at 91% of the statue height, offset from the body by kill.toPlayer()
        // scaled by v*0.25.
        class_243 anchor = body.origin.method_1019(outward).method_1031(0F, lift + body.height * 0.91, 0F);
        class_243 previous = anchor;
        for (int i = 1; i <= 7; i++) {
            double segment = i / 7.0;
            // Even and odd joints swing to opposite sides, and the swing widens as grow rises.
            double zig = (i % 2 == 0 ? 0.22 : -0.47) * grow;
            class_243 point = anchor
                    .method_1019(body.right.method_1021(v * (segment * 0.38 + zig * 0.25)))
                    .method_1031(0F, -segment * body.height * grow * 0.8, 0F);
            ctx.ribbon(previous, point, 0.032F * v, 0.028F * v,
                    Colors.fade(PALE, fade), Colors.fade(GOLD, fade * 0.91F));
            previous = point;
        }
    }

    private void drawIngots(Shapes.Ctx ctx, class_4588 armor, float age) {
        // Ingots exist only from FLIGHT until 2*FLIGHT of total effect time.
        if (age < 0F || age > FLIGHT) return;
        for (int i = 0; i < ingots.length; i++) {
            Ingot d = ingots[i];
            float local = age - d.delay;
            if (local < 0F) continue;
            // Each ingot shrinks away from local 0.92 (staggered by 0.052 per i%5) until 1.73,
            // after which its scale is zero and it is skipped.
            float collapse = Easing.inOutCubic(range(local, 0.92F + i % 5 * 0.052F, 1.73F));
            float scale = d.size * (1F - collapse);
            if (scale <= 0F) continue;
            // ballistic fall, never tunnelling the floor
            double y = Math.max(floor + scale * 0.08, d.start.field_1351 + d.up * local - 5.3 * local * local);
            // The horizontal travel slows toward speed*v/2.1; at local 1 it is speed*v/3.1.
            double sx = d.speed * local / (1.0 + local * 2.1) * v;
            double x = d.start.field_1352 + Math.cos(d.angle) * sx;
            double z = d.start.field_1350 + Math.sin(d.angle) * sx;
            INGOT.draw(armor, ctx.cam, x, y, z, d.angle + d.spin * local,
                    d.spin * Math.min(local, 0.52F), 0.13F * d.spin, scale, scale, i % 4 == 0 ? PALE : 0xFFFFFFFF);
        }
    }

    /**
     * Maps t linearly so start gives 0 and end gives 1, clamped outside that span.
     */
    private static float range(float t, float start, float end) {
        return Easing.clamp01((t - start) / (end - start));
    }

    private record Ingot(class_243 start, float size, float speed, float up,
                         float angle, float spin, float delay) { }
}
