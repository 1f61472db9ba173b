/*
 * Plays a knockout fall for a captured victim body. The constructor fixes the travel distance (cut
 * short by a ray cast against the world), the arc height, the floor and the yaw the body turns to.
 * Each frame, draw derives the position, height, tumble and twitch from the time since the strike.
 * It then poses the skin puppet when one exists and a vertex consumer is given, or draws the
 * captured voxels as cubes. landing reports the resting point for dust and stars.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4588;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// Arcade KO fall: an arc away from the hit, a couple of bounces and a tumbling
// pose. Without a skin model the captured voxels are drawn as cubes instead.
final class KillFall {
    private final Voxels.Body body;
    private final KillShowcase.Puppet actor;
    private final class_243 away;
    /**
     * distance is the horizontal travel after the obstacle check, flight the seconds spent in the
     * air, loft the arc height scaled by the kill's s(), and faceAwayFromFall the yaw that draw
     * eases in over the flight.
     */
    private final float distance, flight, loft, faceAwayFromFall;
    /**
     * Ground height under the kill position; groundAt falls back to it when its probe finds
     * nothing else.
     */
    private final double floor;

    KillFall(KillVoxels.Kill kill, KillPlayerSkin skin,
            float reachBodies, float flightSeconds, float loftBodies) {
        body = kill.body();
        actor = skin == null ? null : skin.model();
        away = kill.away();
        floor = KillVoxels.ground(kill.pos());
        distance = clearDistance(reachBodies * kill.s(), kill.w());
        flight = flightSeconds;
        loft = loftBodies * kill.s();
        // Angle between the body's forward axis and the reverse of the fall direction, built from
        // that direction's components along right and forward, so the body ends up facing away
        // from where it flies.
        faceAwayFromFall = (float) Math.atan2(-away.method_1026(body.right), -away.method_1026(body.forward));
    }

    // Ray cast along the fall direction: the body never travels farther than
    // the first obstacle in its way.
    private float clearDistance(float intended, float skin) {
        if (Scene.preview()) {
            return intended; // preview frames must never touch the live world
        }
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) {
            return intended;
        }
        // The ray starts at 46% of body height, so a low step under the feet does not stop the
        // fall.
        class_243 shoulder = body.origin.method_1031(0, body.height * 0.46, 0);
        // The ray runs 0.31·skin past the intended distance, so a wall just beyond the target
        // still counts.
        class_3965 hit = client.field_1687.method_17742(new class_3959(
                shoulder, shoulder.method_1019(away.method_1021(intended + skin * 0.31)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724));
        // With no hit the full distance is kept. Otherwise the hit distance is reduced by the same
        // margin and clamped to [0, intended]; for example, intended 2, skin 0.5 and a hit 1.5
        // from the shoulder give 1.5 − 0.155 = 1.345.
        return hit.method_17783() == class_239.class_240.field_1333
                ? intended : Math.max(0, Math.min(intended, (float) shoulder.method_1022(hit.method_17784()) - skin * 0.31f));
    }

    // Where the body finally lies
    class_243 landing() {
        // Uses the full distance, which draw's roll curve only approaches, so this is the limit
        // the body settles toward.
        class_243 p = body.origin.method_1019(away.method_1021(distance));
        return new class_243(p.field_1352, groundAt(p), p.field_1350);
    }

    private double groundAt(class_243 p) {
        // The probe starts 0.28 above the higher of the floor and the body origin, so ground
        // slightly above the start is still found.
        class_243 probe = new class_243(p.field_1352, Math.max(floor, body.origin.field_1351) + 0.28, p.field_1350);
        double g = KillVoxels.ground(probe);
        // A result equal to the probe height is taken as no ground found, and the stored floor is
        // used instead.
        return g == probe.field_1351 ? floor : g;
    }

    void draw(Shapes.Ctx ctx, class_4588 consumer, float t, float popFrame, float alpha) {
        if (alpha < 0.026f) {
            return;
        }
        // t is negative before the strike; elapsed clamps it to 0. p runs from 0 to 1 over the
        // flight, and bounceT starts counting only once the flight ends.
        float elapsed = Math.max(0, t);
        float p = Easing.clamp01(elapsed / flight);
        float bounceT = Math.max(0, elapsed - flight);
        // Fixed-exponent speed curve: the body travels most of the distance
        // quickly and settles — an impact, not a slide
        float roll = 1f - (float) Math.exp(-2.65f * elapsed);
        // roll is about 0.71 at elapsed 0.47 and 0.93 at elapsed 1, so most of the distance is
        // covered during the flight.
        class_243 pos = body.origin.method_1019(away.method_1021(distance * roll));
        // Before the strike the ground is not probed and the floor is used.
        double surface = t <= 0 ? floor : groundAt(pos);
        // A parabola in p that is 0 at take-off and landing and reaches loft at p = 0.5.
        float arc = loft * 4f * p * (1f - p);
        // Two bounces after landing: the first over 0–0.28 s peaks at 0.29·loft, the second over
        // 0.28–0.43 s peaks at 0.1·loft.
        float bounces = hop(bounceT, 0f, 0.28f) * loft * 0.29f
                + hop(bounceT, 0.28f, 0.43f) * loft * 0.1f;
        // Height blends from the origin to the ground surface as p goes from 0 to 1, with the arc
        // and bounces added on top.
        double y = body.origin.field_1351 + (surface - body.origin.field_1351) * p + arc + bounces;

        // fighting swings between 0 and 1 about every 0.63 s. spasm stays at 1 in the air, because
        // bounceT is 0 there, and decays after landing.
        float fighting = 0.5f + 0.5f * (float) Math.cos(elapsed * 10.0f);
        float spasm = (float) Math.exp(-5.2f * bounceT);
        float throe = Easing.outCubic(p);
        // At full throe the body is pitched 1.56 rad. Early on, popFrame adds a small backward
        // lean of up to 0.1 rad that fades as throe grows.
        float tumble = 1.56f * throe - popFrame * 0.1f * (1f - throe);
        float tumbleRoll = throe * 0.31f * (float) Math.sin(elapsed * 12.0f) * spasm;
        double yawT = faceAwayFromFall * Easing.smooth(p);
        // s holds the cosine and c the sine of the eased yaw.
        double s = Math.cos(yawT), c = Math.sin(yawT);
        // Rotates the body's right and forward axes about the vertical by yawT; both results stay
        // perpendicular.
        class_243 yawedRight = body.right.method_1021(s).method_1020(body.forward.method_1021(c));
        class_243 yawedFront = body.forward.method_1021(s).method_1019(body.right.method_1021(c));

        if (actor == null) {
            drawCaptured(ctx, pos, y, yawedRight, yawedFront, throe, tumble, tumbleRoll, alpha);
            return;
        }
        if (consumer == null) {
            return;
        }
        // Tumbling pose: limbs flail while the twitch decays after landing
        actor.rootPitch = tumble;
        actor.rootRoll = tumbleRoll;
        float streamed = throe * spasm;
        actor.pitch[0] = throe * 0.17f - streamed * 0.53f * fighting;
        actor.pitch[2] = -throe * 0.21f - streamed * (0.67f + 0.92f * fighting);
        actor.pitch[3] = throe * 0.26f + streamed * (1.25f - 0.43f * fighting);
        actor.roll[2] = (0.56f + 0.33f * spasm) * throe;       // arms spread in the airstream
        actor.roll[3] = -(0.22f + 0.62f * spasm) * throe;
        actor.pitch[4] = -throe * 0.16f - 0.91f * fighting * streamed;
        actor.pitch[5] = throe * 0.31f + (0.55f - 0.82f * fighting) * streamed;
        actor.roll[5] = -throe * 0.3f;
        // Root at the tumbling pivot, scaled with the victim, then shifted so
        // the lowest point of the model rests on the ground
        class_243 root = new class_243(pos.field_1352, y, pos.field_1350);
        // Placed twice: the first pass only measures the posed model's lowest point, and the
        // second lifts the root by rest·throe so that, once fully fallen, that point sits at y.
        float rig = body.height / 30.7f;
        actor.place(root, yawedRight, yawedFront, rig, 0);
        double rest = y - actor.lowestY();
        actor.place(root, yawedRight, yawedFront, rig, rest * throe);
        actor.look(alpha, -1e9, 0f, 0f, 0xFFFFFFFF);
        actor.draw(consumer, null, ctx.cam);
    }

    private static float hop(float t, float from, float to) {
        // A unit parabola over [from, to]: 0 outside the window and 1 at its middle; for example,
        // t = 0.14 in [0, 0.28] gives 1. It needs to > from.
        float u = Easing.clamp01((t - from) / (to - from));
        return 4f * u * (1f - u);
    }

    // Fallback without a skin model: the captured voxels drawn as cubes,
    // lowered by their farthest reach under the current roll and pitch
    private void drawCaptured(Shapes.Ctx ctx, class_243 pos, double y, class_243 yawedRight, class_243 yawedFront,
            float throe, float tumble, float tumbleRoll, float alpha) {
        // Roll about Z is applied after the pitch about X, the same order as the puppet's root
        // pitch and roll.
        Quaternionf pose = new Quaternionf().rotationZ(tumbleRoll).rotateX(-tumble);
        Vector3f ex = pose.transform(new Vector3f(1, 0, 0));
        Vector3f ey = pose.transform(new Vector3f(0, 1, 0));
        Vector3f ez = pose.transform(new Vector3f(0, 0, 1));
        float voxelHalf = body.pixel * 0.5f;
        float feetY = body.height * 0.38f;
        // Half the vertical extent of one rotated voxel cube, i.e. how far its bottom hangs below
        // its centre.
        float reach = voxelHalf * (Math.abs(ex.y) + Math.abs(ey.y) + Math.abs(ez.y));
        double drop = 0.0;
        for (int i = 0; i < body.count; i++) {
            // drop is the lowest cube bottom relative to the ground-level origin and is never
            // above 0. Subtracting drop·throe later lifts the cubes so that, at full throe, that
            // bottom lands exactly at y.
            drop = Math.min(drop, body.lr[i] * ex.y + (body.lu[i] - feetY) * ey.y + body.lf[i] * ez.y + feetY - reach);
        }
        class_243 voxelEx = world(ex, yawedRight, yawedFront).method_1021(voxelHalf);
        class_243 voxelEy = world(ey, yawedRight, yawedFront).method_1021(voxelHalf);
        class_243 voxelEz = world(ez, yawedRight, yawedFront).method_1021(voxelHalf);
        Vector3f scratch = new Vector3f();
        for (int i = 0; i < body.count; i++) {
            // Each voxel is rotated about a pivot at feetY (38% of the body height), then mapped
            // onto the yawed horizontal axes.
            pose.transform(scratch.set(body.lr[i], body.lu[i] - feetY, body.lf[i]));
            class_243 offset = world(scratch, yawedRight, yawedFront);
            ctx.cube(pos.field_1352 + offset.field_1352, y + offset.field_1351 + feetY - drop * throe, pos.field_1350 + offset.field_1350,
                    (float) voxelEx.field_1352, (float) voxelEx.field_1351, (float) voxelEx.field_1350,
                    (float) voxelEy.field_1352, (float) voxelEy.field_1351, (float) voxelEy.field_1350,
                    (float) voxelEz.field_1352, (float) voxelEz.field_1351, (float) voxelEz.field_1350,
                    Colors.fade(body.color[i], alpha));
        }
    }

    private static class_243 world(Vector3f local, class_243 yawedRight, class_243 yawedFront) {
        // Local x maps along yawedRight and local z along yawedFront in the horizontal plane.
        // Local y passes through as world height, so only the x and z components of the axes are
        // used.
        return new class_243(yawedRight.field_1352 * local.x + yawedFront.field_1352 * local.z,
                local.y,
                yawedRight.field_1350 * local.x + yawedFront.field_1350 * local.z);
    }
}
