/*
 * Plays a kill effect that turns a voxelised body into flying cubes, in a scan or burst mode
 * chosen by the burst flag. The constructor samples up to 164 or 148 body voxels into Pixel pieces
 * with fixed start times, directions and speeds. Each frame, draw fetches the skin vertex consumer
 * while the victim is visible and calls drawScene. drawScene draws the intact victim, then either
 * the burst ring with a one-time camera shake or the scan markers, then every piece alive at that
 * age. In scan mode pieces leave as the scan passes their height; in burst mode they all leave
 * just after POP.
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
 * Breaks a kill's body into pixels, either dissolved bottom-up by a scan or blown apart in a burst.
 */
@Environment(EnvType.CLIENT)
final class KillPixels extends Shapes.Shape {
    private static final int WHITE = -1;
    /**
     * Age of the pop: before it the victim swells, after it the pieces fly.
     */
    static final float POP = 0.26f;
    /**
     * Scan mode computes scan = (age - SCAN_IN) / SCAN_TIME, so scan reaches 1 at age 0.18 + 0.97
     * = 1.15.
     */
    private static final float SCAN_IN = 0.18f;
    private static final float SCAN_TIME = 0.97f;

    private final KillVoxels.Kill kill;
    private final Voxels.Body body;
    private final KillPlayerSkin skin;
    private final KillShowcase.Puppet player;
    private final Pixel[] pieces;
    private final float scale;
    private final double floor;
    private final boolean burst;
    /**
     * Set on the first burst frame at or after POP so the camera shake fires only once.
     */
    private boolean popped;

    @Environment(EnvType.CLIENT)
    private record Pixel(
        class_243 point,
        float delay,
        float life,
        float size,
        int color,
        double angle,
        float speed,
        float lift,
        float turn
    ) {}

    KillPixels(KillVoxels.Kill kill, KillPlayerSkin skin, boolean burst) {
        super(burst ? 2.65f : 2.6f);
        this.kill = kill;
        this.skin = skin;
        this.burst = burst;
        body = kill.body();
        player = skin == null ? null : skin.model();
        scale = kill.s();
        floor = KillVoxels.ground(kill.pos());

        // Seeded from the body's position and yaw so the same body always scatters the same way.
        Random r = new Random(Double.doubleToLongBits(body.origin.field_1352 * 19.7 + body.origin.field_1350 * 40.1) ^ Float.floatToIntBits(body.yaw));
        int count = Math.min(burst ? 164 : 148, body.count);
        pieces = new Pixel[count];
        for (int j = 0; j < count; j++) {
            // Stratified pick: piece j takes a random voxel from the j-th of count equal slices of
            // the voxel list, so pieces cover the whole body, and since j + r < count, i stays
            // below body.count; with 300 voxels and 148 pieces, j = 10 lands on i 20, 21 or 22.
            int i = (int) ((j + r.nextDouble()) / count * body.count);
            // Burst directions step by the golden angle (about 137.5 degrees) with slight jitter,
            // spreading pieces evenly around the body; scan pieces head within 0.95 rad either
            // side of the body's yaw.
            double a = burst ? j * 2.399963 + r.nextDouble() * 0.36 : body.yaw + r.nextDouble() * 1.9 - 0.95;
            class_243 pos = body.origin.method_1019(body.right.method_1021(body.lr[i]))
                .method_1019(body.forward.method_1021(body.lf[i])).method_1031(0, body.lu[i], 0);
            // Burst pieces leave at POP, staggered in five groups up to 0.068 later; scan pieces
            // leave when the scan reaches their hy, plus up to 0.095 jitter, so hy 0.5 gives 0.18
            // + 0.485 = 0.665.
            float delay = burst ? POP + j % 5 * 0.017f : SCAN_IN + body.hy[i] * SCAN_TIME + r.nextFloat() * 0.095f;
            float life = burst ? 1.04f + r.nextFloat() * 1.02f : 0.68f + r.nextFloat() * 0.68f;
            float size = body.pixel * (0.35f + r.nextFloat() * (burst ? 0.68f : 0.6f)) * Math.max(0.8f, scale);
            float speed = (burst ? 1.06f + r.nextFloat() * 2.86f : 0.35f + r.nextFloat() * 0.93f) * scale;
            float lift = (burst ? 0.72f + r.nextFloat() * 2.94f : 0.42f + r.nextFloat() * 1.35f) * scale;
            // Every ninth piece is pulled 56% toward a whitened kill colour, the rest 16%.
            int color = Colors.lerp(body.color[i], Colors.mixWhite(kill.c0(), 0.28f), j % 9 == 0 ? 0.56f : 0.16f);
            pieces[j] = new Pixel(pos, delay, life, size, color, a, speed, lift, r.nextFloat() * 12f - 6f);
        }
    }

    @Override
    protected void draw(Shapes.Ctx c, float age, float progress) {
        // The skin consumer is fetched only below the cutoff age; with no skin, victim stays null
        // and drawVictim falls back to voxel cubes.
        class_4588 victim = skin != null && age < (burst ? POP : 1.2700001f) ? skin.vertices(c) : null;
        drawScene(c, victim, age);
    }

    void drawScene(Shapes.Ctx c, class_4588 victim, float age) {
        float scan = (age - SCAN_IN) / SCAN_TIME;
        // In scan mode the victim is drawn until scan reaches 1.11, at age 0.18 + 1.11 * 0.97,
        // about 1.257.
        if (burst ? age < POP : scan < 1.11f) drawVictim(c, victim, age, scan);

        if (burst) {
            if (age >= POP) {
                if (!popped) CameraFx.shake(0.41f * kill.shake());
                popped = true;
                // The front gets its age measured from the pop.
                drawBurstFront(c, age - POP);
            }
        } else if (scan > 0f && scan < 1.14f) {
            drawScan(c, scan, age);
        }
        drawPixels(c, age);
    }

    private void drawVictim(Shapes.Ctx c, class_4588 victim, float age, float scan) {
        // bloat eases from 0 to 1 before the pop and stays 0 in scan mode; it tilts the puppet,
        // rolls two limbs apart and tints it toward the kill colour.
        float bloat = burst ? Easing.inOutCubic(Easing.clamp01(age / POP)) : 0f;
        if (victim != null) {
            player.place(body.origin, body.right, body.forward, body.height / 30.7f, 0);
            player.rootPitch = 0.18f * bloat;
            player.roll[2] = 0.33f * bloat;
            player.roll[3] = -0.38f * bloat;
            player.look(1f, -1_000_000_000.0, 0f, 0f, Colors.lerp(-1, kill.c0(), bloat * 0.32f));
            // The same 30.7 used to scale the puppet converts scan into puppet units, so the clip
            // height follows the scan fraction of the body's height.
            if (!burst) player.clipBelow(scan * 30.7f);
            player.draw(victim, null, c.cam);
            return;
        }
        for (int i = 0; i < body.count; i++) {
            // Without a skin, scan mode skips voxels whose hy is below scan, so the body vanishes
            // from the bottom up; burst mode keeps every voxel and whitens it by up to 74% with
            // bloat.
            if (!burst && body.hy[i] < scan) continue;
            int color = Colors.mixWhite(body.color[i], bloat * 0.74f);
            c.cube(body.x[i], body.y[i], body.z[i], body.pixel * 0.5f, body.yaw, 0f, color);
        }
    }

    private void drawScan(Shapes.Ctx c, float height, float age) {
        // out holds at 1 until height 0.99 and falls to 0 at 1.14, the point at which drawScene
        // stops calling this.
        float out = 1f - Easing.clamp01((height - 0.99f) / 0.15f);
        double y = body.origin.field_1351 + height * body.height;
        // Markers sit at least 0.3 body heights out, or 0.82 of the kill width if that is larger.
        double radius = Math.max(kill.w() * 0.82, body.height * 0.3);
        for (int i = 0; i < 4; i++) {
            // Four markers at 45, 135, 225 and 315 degrees, turned with the body's yaw; odd ones
            // sit 0.031 higher, each has three dashes across its direction with the centre dash
            // longer and whiter, and even ones add a sprite.
            double a = Math.PI * 0.25 + i * Math.PI * 0.5 - body.yaw;
            class_243 along = new class_243(Math.sin(a), 0, Math.cos(a));
            class_243 across = new class_243(along.field_1350, 0, -along.field_1352);
            class_243 mid = new class_243(body.origin.field_1352 + along.field_1352 * radius, y + (i % 2) * 0.031, body.origin.field_1350 + along.field_1350 * radius);
            for (int j = -1; j <= 1; j++) {
                class_243 p = mid.method_1019(across.method_1021(j * radius * 0.4));
                float length = (j == 0 ? 0.13f : 0.075f) * scale;
                int col = Colors.fade(Colors.mixWhite(kill.c0(), j == 0 ? 0.65f : 0.21f), out);
                c.ribbon(p.method_1019(across.method_1021(-length)), p.method_1019(across.method_1021(length)), 0.021f * scale, 0.021f * scale, col, col);
            }
            if (i % 2 == 0) c.sprite(Sprite.PIXEL_PLUS, mid.field_1352, mid.field_1351, mid.field_1350, 0.11f * scale, age, Colors.fade(kill.c1(), out * 0.87f));
        }
    }

    private void drawBurstFront(Shapes.Ctx c, float age) {
        // The front lasts 0.46 after the pop: a star sprite grows and fades over the first 0.25,
        // while a ring of cubes expands from 0.32 to 2.97 times scale and shrinks to nothing.
        float life = 0.46f;
        if (age >= life) return;
        float t = age / life;
        double y = body.origin.field_1351 + body.height * 0.5 + t * 0.22 * scale;
        if (age < 0.25f) c.sprite(Sprite.PIXEL_STAR, body.origin.field_1352, y, body.origin.field_1350, (0.28f + t * 1.8f) * scale, 0f, Colors.fade(Colors.mixWhite(kill.c0(), 0.66f), 1f - age / 0.25f));
        double r = (0.32 + Easing.outCubic(t) * 2.65) * scale;
        for (int i = 0; i < 24; i++) {
            // Every fourth slot is skipped, leaving 18 of 24 cubes, and sin(a*4) ripples their
            // height more as t grows.
            if (i % 4 == 3) continue;
            double a = i * Math.PI * 2 / 24 + body.yaw * 0.8;
            float size = (i % 2 == 0 ? 0.058f : 0.037f) * scale * (1f - t);
            c.cube(body.origin.field_1352 + Math.sin(a) * r, y + Math.sin(a * 4) * 0.18 * t, body.origin.field_1350 + Math.cos(a) * r, size, (float) a, 0f, Colors.mixWhite(kill.c0(), 0.62f));
        }
    }

    private void drawPixels(Shapes.Ctx c, float age) {
        for (int i = 0; i < pieces.length; i++) {
            Pixel p = pieces[i];
            float time = age - p.delay;
            float t = time / p.life;
            // Pieces before their delay or past their life are skipped.
            if (t < 0f || t >= 1f) continue;
            float size = p.size * (1f - Easing.inOutCubic(t));
            double a = p.angle + (burst ? 0 : 1.85 * t);
            // Burst drift climbs fast and flattens, reaching about 0.61*speed at time 1 and
            // approaching speed/0.65; scan drift grows as 1.75*time² while the angle swirls 1.85
            // rad over the life and the piece slides toward kill.toPlayer() by up to 0.42*scale,
            // reached after about 1.35.
            double drift = p.speed * (burst ? time / (1.0 + time * 0.65) : time * time * 1.75);
            double fan = burst ? 0 : Math.min(time * 0.31, 0.42f) * scale;
            double x = p.point.field_1352 + Math.cos(a) * drift + kill.toPlayer().field_1352 * fan;
            double z = p.point.field_1350 + Math.sin(a) * drift + kill.toPlayer().field_1350 * fan;
            // Burst pieces follow a parabola, lift*time - 4.6*time², held at floor + size; scan
            // pieces only rise, up to 1.9 times the linear rate by the end.
            double lift = burst ? p.lift * time - 4.6 * time * time : p.lift * time * (1f + 0.9f * t);
            double y = burst ? Math.max(floor + size, p.point.field_1351 + lift) : p.point.field_1351 + lift;
            // Exact equality marks a piece held at the floor; it then gets a small hop of up to
            // 0.065 that dies out with t, phase-shifted by i so resting pieces don't bob in step.
            if (burst && y == floor + size) y += (float) Math.abs(Math.sin(time * 12f + i)) * (1f - t) * 0.065f;

            // Every sixth piece starts brighter and the whitening fades with t; every ninth also
            // gets a plus sprite 3.8 times its size.
            int color = Colors.mixWhite(p.color, (i % 6 == 0 ? 0.6f : 0.18f) * (1f - t));
            c.cube(x, y, z, size, body.yaw + p.turn * time, p.turn * time * 0.7f, color);
            if (i % 9 == 0) {
                c.sprite(Sprite.PIXEL_PLUS, x, y, z, size * 3.8f, a > Math.PI ? 1f : 0f, Colors.fade(Colors.mixWhite(color, 0.33f), (1f - t) * 0.58f));
            }
        }
    }
}
