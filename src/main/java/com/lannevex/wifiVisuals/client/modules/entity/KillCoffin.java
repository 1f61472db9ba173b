/*
 * Draws a coffin kill as a timed shape lasting 4.3 seconds: the basin rises beneath the victim,
 * the victim is carried and turned into it, the lid swings shut at SLAM, a lock flares, and the
 * model then sinks and shrinks away. The constructor fixes all geometry once from the kill: size,
 * yaw, and a center set back behind the body. Each frame, draw passes the skin vertex buffer only
 * before SLAM and hands the age to drawScene, which times every part with range windows. The
 * slammed flag makes the closing shake and particle burst fire once, on the first frame at or
 * after SLAM.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_4588;

/** Coffin that rises, pulls the victim in and slams its lid shut. */
@Environment(EnvType.CLIENT)
final class KillCoffin extends Shapes.Shape {
    static final float SLAM = 1.82F;
    private static final float DUR = 4.3F;
    private static final int PALE = 0xFFAEECE9;
    private static final int TEAL = 0xFF63C5C8;
    private static final BlockbenchEffectModel MODEL = new BlockbenchEffectModel("coffin");
    private static final BlockbenchEffectModel.Part BASIN = MODEL.part("basin");
    private static final BlockbenchEffectModel.Part LID = MODEL.part("lid");
    private static final BlockbenchEffectModel.Part LOCK = MODEL.part("lock");
    private final KillVoxels.Kill kill;
    private final Voxels.Body body;
    private final KillPlayerSkin skin;
    private final KillShowcase.Puppet player;
    private final class_243 forward;
    private final class_243 left;
    private final class_243 center;
    private final float size;
    private final float yaw;
    private boolean slammed;

    KillCoffin(KillVoxels.Kill kill, KillPlayerSkin skin) {
        super(DUR);
        this.kill = kill;
        this.skin = skin;
        player = skin == null ? null : skin.model();
        body = kill.body();
        forward = kill.away().method_22882();
        left = new class_243(-forward.field_1350, 0.0, forward.field_1352);
        yaw = (float) Math.atan2(forward.field_1352, forward.field_1350);
        // Example: body height 1.8, w 0.6 and s 1 give limits max(1.029, 0.786) = 1.029; s*0.79 is
        // under 1, so the factor stays 1 and size is 1.029. 0.64 is the floor.
        float limits = Math.max(body.height / 1.75F, kill.w() * 1.31F);
        size = Math.max(0.64F, limits) * Math.max(1.0F, kill.s() * 0.79F);
        double ground = KillVoxels.ground(kill.pos());
        // The center never sits higher than ground + 0.43 and lies size*0.63 behind the body,
        // opposite forward, near where placeVictim carries the victim.
        center = new class_243(body.origin.field_1352, Math.min(body.origin.field_1351, ground + 0.43), body.origin.field_1350).method_1020(forward.method_1021(size * 0.63));
    }

    @Override
    protected void draw(Shapes.Ctx ctx, float age, float progress) {
        class_4588 skinOut = skin != null && age < SLAM ? skin.vertices(ctx) : null;
        drawScene(ctx, ctx.blocks(MODEL.layer()), skinOut, age);
    }

    void drawScene(Shapes.Ctx ctx, class_4588 out, class_4588 skinOut, float t) {
        float rise = Easing.outCubic(range(t, 0.05F, 0.62F));
        float seal = Easing.inOutCubic(range(t, 2.89F, 4.08F));
        // sink is 1.83*size while rise is 0, reaches 0 once the basin is up, then grows by up to
        // 2.32*size while seal runs from 2.89 to 4.08 s.
        double sink = size * (1.83 * (1.0F - rise) + 2.32 * seal);
        double y = center.field_1351 - sink;
        float scaleY = size * (0.28F + 0.72F * rise) * (1.0F - seal * 0.3F);
        if (rise > 0.0F && seal < 1.0F) {
            BASIN.draw(out, ctx.cam, center.field_1352, y, center.field_1350, yaw, 0, 0, size, scaleY, -1);
            float swing = Easing.inOutCubic(range(t, 1.28F, 1.82F));
            // open is 1 until 1.28 s and 0 from 1.82 s, turning the lid from 1.84 rad off yaw back
            // to yaw exactly at SLAM.
            float open = 1.0F - swing;
            // Damped bounce of the lid right after it slams shut
            float bounce = t < SLAM ? 0.0F : (float) Math.abs(Math.sin((t - SLAM) * 31.0F)) * (float) Math.exp((SLAM - t) * 18.0F);
            class_243 hinge = new class_243(center.field_1352, y, center.field_1350).method_1019(left.method_1021(size * 0.40625)).method_1019(forward.method_1021(size * 0.24625));
            // 0.05 s after SLAM the bounce is about |sin 1.55|*e^-0.9 ≈ 0.41, tilting the lid by
            // about 0.037 rad; by 0.25 s it has fallen near 0.011.
            LID.draw(out, ctx.cam, hinge.field_1352, hinge.field_1351, hinge.field_1350, yaw + open * 1.84F + bounce * 0.09F, 0, 0, size, scaleY, -1);
            drawGround(ctx, t);
            if (t >= SLAM) {
                drawSeal(ctx, out, t, y + scaleY * 1.04);
            }
        }
        // The victim is drawn only before SLAM; the first frame at or after it sets slammed and
        // calls close, so the shake and particles happen once while later frames skip both.
        if (t < SLAM) {
            placeVictim(ctx, skinOut, t);
        } else if (!slammed) {
            slammed = true;
            close();
        }
    }

    private void placeVictim(Shapes.Ctx ctx, class_4588 out, float t) {
        float fall = Easing.inOutCubic(range(t, 0.47F, 1.52F));
        float impact = (float)Math.sin(Math.PI * fall);
        double drop = center.field_1351 + size * 3.4 / 16.0;
        // Height eases from the body's own height to center.y + size*3.4/16, while impact,
        // sin(π*fall), adds an arc that peaks at 0.13*size halfway through.
        double y = (drop - body.origin.field_1351) * fall + size * impact * 0.13;
        class_243 origin = body.origin.method_1020(forward.method_1021(size * 0.61 * fall)).method_1031(0.0, y, 0.0);
        // IEEEremainder keeps the turn within ±π, so the victim turns the short way: body.yaw 0
        // and yaw 4.0 give a turn of 4 - 2π ≈ -2.28 rad, not +4.
        float heading = -body.yaw + (float)Math.IEEEremainder(yaw + body.yaw, Math.PI * 2.0) * fall;
        if (out != null) {
            class_243 face = new class_243(Math.sin(heading), 0.0, Math.cos(heading));
            player.place(origin, new class_243(-face.field_1350, 0.0, face.field_1352), face, body.height / 30.7F, 0.0);
            player.rootPitch = 0.23F * impact;
            player.roll[2] = 0.42F * impact;
            player.roll[3] = -0.31F * impact;
            player.pitch[5] = 0.17F * impact;
            player.look(1.0F, -1.0E9, 0.0F, 0.0F, -1);
            player.draw(out, null, ctx.cam);
        } else {
            // Without skin vertices the voxel body is drawn cube by cube at the same position and
            // heading, leaning by -0.23*impact.
            EffectBodyPose pose = new EffectBodyPose(origin.field_1352, origin.field_1351, origin.field_1350, 0.0F, 0.0F, 0.0F, heading, -0.23F * impact, 0.0F);
            for (int i = 0; i < body.count; i++) {
                pose.draw(ctx, body, i, body.pixel * 0.5F, body.color[i]);
            }
        }
    }

    private void drawSeal(Shapes.Ctx ctx, class_4588 out, float t, double y) {
        float p = range(t, SLAM, 2.49F);
        if (p >= 1.0F) {
            return;
        }
        class_243 pos = new class_243(center.field_1352, y, center.field_1350).method_1019(forward.method_1021(size * (0.34 + 0.22 * p)));
        // scale grows, then falls to 0 at p = 1; at p = 0.5 it is size*(0.36 + 0.725)*0.75 ≈
        // 0.81*size.
        float scale = size * (0.36F + 1.45F * p) * (1.0F - p * p);
        LOCK.draw(out, ctx.cam, pos.field_1352, pos.field_1351, pos.field_1350, yaw, 0.0F, p * 2.7F, scale, scale, -1);
        ctx.sprite(Sprite.PIXEL_PLUS, pos.field_1352, pos.field_1351, pos.field_1350, size * (0.23F + p * 0.54F), p * 1.6F, Colors.fade(PALE, 0.79F * (1.0F - p)));
    }

    private void drawGround(Shapes.Ctx ctx, float t) {
        float open = Easing.outCubic(range(t, 0.05F, 0.58F));
        float fade = range(t, 3.18F, 4.08F);
        int color = Colors.fade(TEAL, open * (1.0F - fade) * 0.66F);
        // Once per side, an L runs from a, out sideways by open*0.24*size, then back along forward
        // by open*0.58*size; it fades in with open and out between 3.18 and 4.08 s, never above
        // 0.66 alpha.
        for (int side : new int[]{-1, 1}) {
            class_243 a = center.method_1019(left.method_1021(size * 0.4 * side)).method_1019(forward.method_1021(size * 0.37));
            class_243 b = a.method_1019(left.method_1021(open * side * size * 0.24));
            class_243 c = b.method_1019(forward.method_1021(-open * size * 0.58));
            ctx.groundLine(a.field_1352, a.field_1350, b.field_1352, b.field_1350, center.field_1351 + 0.025, size * 0.024F, size * 0.018F, color, color);
            ctx.groundLine(b.field_1352, b.field_1350, c.field_1352, c.field_1350, center.field_1351 + 0.025, size * 0.018F, size * 0.012F, color, color);
        }
    }

    private void close() {
        CameraFx.shake(kill.shake() * 0.51F);
        for (int i = 0; i < 15; i++) {
            double side = i % 2 == 0 ? -1.0 : 1.0;
            class_243 pos = center.method_1019(left.method_1021(side * size * 0.42)).method_1019(forward.method_1021(size * 0.28)).method_1031(0.0, size * (0.24 + i * 0.12), 0.0);
            class_243 vel = left.method_1021(side * (1.0 + i % 4 * 0.38)).method_1031(0.0, 0.6, 0.0);
            Fx.spawn().at(pos.field_1352, pos.field_1351, pos.field_1350).vel(vel.field_1352, vel.field_1351, vel.field_1350).drag(0.92F).sprite(Sprite.PIXEL_PLUS).size(0.081F * size, 0.01F).life(0.4F + i % 4 * 0.06F).color(i % 3 == 0 ? PALE : TEAL).fade(0.0F, 0.68F);
        }
    }

    private static float range(float t, float a, float b) {
        // Fraction of the way from a to b, passed through Easing.clamp01; range(0.335, 0.05, 0.62)
        // gives 0.5. a and b must differ.
        return Easing.clamp01((t - a) / (b - a));
    }
}
