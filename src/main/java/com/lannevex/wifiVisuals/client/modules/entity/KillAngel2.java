/*
 * Animates a kill effect lasting 3.2 seconds around a dead entity's body. It draws a ground seal
 * and clouds, then wings, a halo and orbiting crystals while the body crouches, floats and
 * launches upward. At FLASH the body and wings stop drawing, and a flare and 18 scattering
 * feathers take over at a fixed summit. The constructor captures the kill's position, axes and
 * sizes and seeds the feathers. Each frame, draw picks vertex consumers and calls drawScene, which
 * fires one-shot camera shakes and then calls the part drawers in a fixed order. Timing windows
 * all go through range, and local offsets become world coordinates through worldX and worldZ along
 * right and forward.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_4588;

@Environment(EnvType.CLIENT)
final class KillAngel2 extends Shapes.Shape {
    /**
     * Keyframe ages in seconds, compared with the age given to draw. FLASH also ends the body,
     * wings and halo, because drawScene draws them only while age is below it.
     */
    static final float OPEN = 0.64F;
    static final float LAUNCH = 1.84F;
    static final float FLASH = 2.22F;
    /**
     * Total lifetime handed to the Shapes.Shape constructor.
     */
    private static final float DURATION = 3.2F;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PEARL = 0xFFE6F8FF;
    private static final int PALE_BLUE = 0xFFADC9F6;
    private static final int IRIS = 0xFFC1B4F5;
    /**
     * The model and its parts are resolved once when the class loads and are shared by every
     * instance.
     */
    private static final BlockbenchEffectModel MODEL = new BlockbenchEffectModel("angel_2");
    private static final BlockbenchEffectModel.Part[] WINGS = new BlockbenchEffectModel.Part[] {
            MODEL.part("wing_left"), MODEL.part("wing_right")
    };
    private static final BlockbenchEffectModel.Part[] TAILS = new BlockbenchEffectModel.Part[] {
            MODEL.part("tail_left"), MODEL.part("tail_right")
    };
    private static final BlockbenchEffectModel.Part HALO = MODEL.part("halo");
    private static final BlockbenchEffectModel.Part CLOUD = MODEL.part("cloud");
    private static final BlockbenchEffectModel.Part SEAL = MODEL.part("seal");
    private static final BlockbenchEffectModel.Part STAR = MODEL.part("star");
    private static final BlockbenchEffectModel.Part GLINT = MODEL.part("glint");
    private static final BlockbenchEffectModel.Part CRYSTAL = MODEL.part("halo_shard");
    private static final BlockbenchEffectModel.Part FEATHER = MODEL.part("loose_feather");
    private static final BlockbenchEffectModel.Part TRAIL = MODEL.part("trail");

    private final Voxels.Body body;
    private final KillShowcase.Puppet puppet;
    private final class_243 origin;
    private final class_243 forward;
    private final class_243 right;
    private final double floor;
    private final float scale;
    private final float size;
    private final float yaw;
    private final float shake;
    private final boolean impact;
    /**
     * Built once in the constructor and read only by drawFinale, which never draws a feather
     * before its start, and every start is at or after FLASH.
     */
    private final List<Drift> feathers = new ArrayList<>();
    /**
     * These flags make each camera shake fire once per instance, even though drawScene runs every
     * frame and age passes a threshold between frames rather than landing on it.
     */
    private boolean opened;
    private boolean launched;

    @Environment(EnvType.CLIENT)
    private record Drift(float angle, float radius, float start, float life, float size, float turn) {}

    KillAngel2(KillVoxels.Kill kill, boolean impact) {
        super(DURATION);
        body = kill.body();
        // No puppet when the body has no skin, so drawScene falls back to drawMob.
        puppet = body.skin == null ? null : new KillShowcase.Puppet(body.slim);
        origin = body.origin;
        forward = kill.away().method_22882();
        // Rotates forward a quarter turn in the horizontal plane: components (a, ·, b) become (−b,
        // 0, a), whose dot product with forward is −ab + ba = 0.
        right = new class_243(-forward.field_1350, 0, forward.field_1352);
        yaw = (float) Math.atan2(forward.field_1352, forward.field_1350);
        // Raises the seal 0.031 above the ground height under the kill position.
        floor = KillVoxels.ground(kill.pos()) + 0.031;
        shake = kill.shake();
        // Clamps the body's height relative to 1.8 into 0.75..1.30. Height 1.8 gives 1.0, 0.9
        // gives 0.5 clamped to 0.75, and 3.6 gives 2.0 clamped to 1.30. size keeps the unclamped
        // kill.s() for the wing mount depth.
        scale = kill.s() * Math.max(0.75F, Math.min(1.30F, body.height / 1.8F));
        size = kill.s();
        this.impact = impact;
        // Seeded from the origin coordinates, so two kills at the same spot get the same feather
        // layout.
        Random random = new Random(Double.doubleToLongBits(origin.field_1352 * 21 + origin.field_1350 * 31));
        for (int i = 0; i < 18; i++) {
            // Each feather takes slot i of 18 plus a jitter below 0.72 of a slot, so i + 0.72·r
            // stays under i + 1 and the angles remain ordered.
            float angle = (float) (Math.PI * 2.0 * (i + 0.72 * random.nextFloat()) / 18.0);
            // Start falls in FLASH..FLASH+0.11, life in 0.55..0.87 s, size in 0.34..0.91 and turn
            // within ±3.8.
            feathers.add(new Drift(angle,
                    0.65F + random.nextFloat() * 1.10F,
                    FLASH + random.nextFloat() * 0.11F,
                    0.55F + random.nextFloat() * 0.32F,
                    0.34F + random.nextFloat() * 0.57F,
                    (random.nextFloat() - 0.5F) * 7.6F));
        }
    }

    @Override
    protected void draw(Shapes.Ctx ctx, float age, float progress) {
        class_4588 models = ctx.blocks(MODEL.layer());
        // A skin consumer is requested only while a puppet exists and before FLASH. After that it
        // is null, and the body is not drawn anyway.
        class_4588 skin = puppet == null || age >= FLASH ? null : ctx.blocks(Mc.skinLayer(body.skin));
        drawScene(ctx, models, skin, age);
    }

    /**
     * Package-visible entry that takes its consumers from the caller. A null skin makes the body
     * draw as voxels even when a puppet exists.
     */
    void drawScene(Shapes.Ctx geometry, class_4588 models, class_4588 skin, float age) {
        if (!opened && age >= OPEN) {
            opened = true;
            // Shake strength scales with kill.shake(), and a zero value skips it.
            if (shake > 0.0F) CameraFx.shake(0.30F * shake);
        }
        if (!launched && age >= LAUNCH) {
            launched = true;
            if (shake > 0.0F) CameraFx.shake(0.62F * shake);
        }

        class_243 cam = geometry.cam;
        // Ground pieces and sparks come first, the body layers only before FLASH, and the finale
        // last.
        drawSeal(models, cam, age);
        drawClouds(models, cam, age);
        drawFlashes(models, cam, age);
        if (age < FLASH) {
            float lift = lift(age);
            float bank = bank(age);
            drawWings(models, cam, age, lift, bank);
            drawHalo(models, cam, age, lift, bank);
            // The player path needs both the puppet and a skin consumer; otherwise drawMob renders
            // the voxel body.
            if (puppet != null && skin != null) drawPlayer(skin, cam, age, lift, bank);
            else drawMob(geometry, age, lift, bank);
        }
        drawFinale(models, cam, age);
    }

    /**
     * Sums a crouch dip, an eased float-up, a hover wobble and a quadratic launch. At age 0.245
     * the crouch is sin(π·0.5) = 1 and the float has not started, giving −0.16·scale. By FLASH the
     * float and flight terms contribute 0.78 + 1.04 plus the hover.
     */
    private float lift(float age) {
        float crouch = (float) Math.sin(Math.PI * range(age, 0.0F, 0.49F));
        float floatUp = Easing.outCubic(range(age, 0.32F, 1.20F));
        float flight = range(age, LAUNCH, FLASH);
        // Hover has a 0.84 s period and 0.068 amplitude. It is zero until age 0.24, because fold
        // weights it.
        float hover = fold(age) * (float) Math.sin((age - OPEN) * Math.PI * 2.0 / 0.84) * 0.068F;
        return scale * (-0.16F * crouch + 0.78F * floatUp + hover + 1.04F * flight * flight);
    }

    /**
     * The wing spread factor rises with easing over ages 0.24 to 0.78 and is shared by lift, bank,
     * drawWings and drawPlayer.
     */
    private static float fold(float age) {
        return Easing.inOutCubic(range(age, 0.24F, 0.78F));
    }

    private static float bank(float age) {
        // The sway weight follows the wing spread and is cut back to zero over LAUNCH..FLASH, so
        // the body sits level at the flash.
        float hover = fold(age) * (1.0F - range(age, LAUNCH, FLASH));
        return (float) Math.sin((age - OPEN) * Math.PI * 2.0 / 1.10) * 0.13F * hover;
    }

    private void drawSeal(class_4588 vc, class_243 cam, float age) {
        float open = Easing.outCubic(range(age, 0.02F, 0.44F));
        float close = Easing.inOutCubic(range(age, 1.94F, 2.62F));
        // Nothing is drawn before the seal starts opening at 0.02 or once it has fully closed at
        // 2.62.
        if (open == 0.0F || close == 1.0F) return;
        // The spread grows from 0.37 to 1.11 of scale while opening, and closing then cuts it to
        // 30%.
        float spread = scale * (0.37F + 0.74F * open) * (1.0F - 0.70F * close);
        int tint = Colors.lerp(WHITE, 0xFF716498, close);
        place(SEAL, vc, cam, 0, floor, 0, yaw + 0.34F * open + 0.52F * close, 0, 0, spread, scale, tint);
    }

    private void drawClouds(class_4588 vc, class_243 cam, float age) {
        for (int i = 0; i < 5; i++) {
            // The five clouds have staggered windows: cloud 0 lives over 0.09–1.43 and cloud 4
            // over 0.422–2.01.
            float t = range(age, 0.09F + i * 0.083F, 1.43F + i * 0.145F);
            if (t == 0.0F || t == 1.0F) continue;
            float open = Easing.outCubic(Math.min(1.0F, t * 5.0F));
            float radius = scale * (0.12F + 0.89F * Easing.outCubic(t));
            double a = i * Math.PI * 2.0 / 5.0 + 0.45;
            // open saturates at t = 0.2, while the (1 − t²) factor shrinks the width to zero at
            // the end of the window.
            float width = scale * (0.34F + 0.46F * open) * (1.0F - t * t);
            float height = width * (0.65F - t * 0.22F);
            double y = floor + scale * (0.07 + Math.sin(Math.PI * t) * (0.13 + i * 0.018));
            place(CLOUD, vc, cam, Math.cos(a) * radius, y, Math.sin(a) * radius,
                    yaw + (float) a + t * 0.31F, 0, 0, width, height, WHITE);
        }
    }

    private void drawWings(class_4588 vc, class_243 cam, float age, float lift, float bank) {
        float appear = Easing.outCubic(range(age, 0.19F, 0.46F));
        if (appear == 0.0F) return;
        float spread = fold(age);
        // launch ramps from 1.70 to FLASH; it damps the wing beat and adds a steady forward force.
        float launch = range(age, 1.70F, FLASH);
        float beat = (float) Math.sin((age - OPEN) * Math.PI * 2.0 / 0.79)
                * spread * (1.0F - launch);
        float thrust = (float) Math.sin(Math.PI * range(age, 1.74F, 2.05F));
        // Combines the beat, a short backward thrust pulse over 1.74–2.05 and the launch term.
        float force = beat * 0.18F - thrust * 0.31F + launch * 0.18F;
        float retract = Easing.inOutCubic(range(age, 2.1100001F, FLASH));
        float width = scale * appear * (0.79F + 0.21F * spread) * (1.0F - 0.44F * retract);
        float height = scale * appear * (0.80F + 0.20F * spread) * (1.0F - 0.27F * retract);
        // The mount spacing is clamped to 0.15..0.37; a body height of 1.8 gives 0.261.
        float mountWidth = Math.min(0.37F, Math.max(0.15F, body.height * 0.145F));
        double mountY = origin.field_1351 + lift + body.height * 0.72;
        for (int i = 0; i < 2; i++) {
            // side is −1 for index 0 and +1 for index 1, so each tail's index must match its
            // wing's index to mirror with it.
            float side = i * 2 - 1;
            double x = side * mountWidth;
            double z = -0.21 * size;
            // A folded wing (spread 0) is hinged 1.18 rad per side, mirrored by side.
            float hinge = side * ((1.0F - spread) * 1.18F + force);
            float roll = bank + side * (-0.57F * (1.0F - spread)
                    + beat * 0.16F + thrust * 0.38F);
            place(WINGS[i], vc, cam, x, mountY, z, yaw + hinge,
                    0.08F + beat * 0.11F, roll, width, height, WHITE);
            // Tails grow in between ages 0.50 and 0.90 and reuse the wing's hinge and roll.
            float under = Easing.outCubic(range(age, 0.50F, 0.90F));
            if (under > 0.0F) {
                place(TAILS[i], vc, cam, x * 0.82, mountY - 0.20 * scale, z - 0.12 * scale,
                        yaw + hinge + side * (0.22F + beat * 0.12F), -0.10F, roll - side * 0.10F,
                        width * under * 0.92F, height * under, WHITE);
            }
        }
    }

    private void drawHalo(class_4588 vc, class_243 cam, float age, float lift, float bank) {
        float open = Easing.outCubic(range(age, 0.20F, 0.63F));
        if (open == 0.0F) return;
        // pop falls from 1 to 0 over 2.145..FLASH. It also scales the crystal orbit, so the
        // crystals shrink away before the flash.
        float pop = 1.0F - Easing.inOutCubic(range(age, 2.145F, FLASH));
        float width = scale * open * (0.96F + 0.11F * pop);
        float rise = open * 0.29F * scale;
        double y = origin.field_1351 + lift + body.height + rise;
        place(HALO, vc, cam, 0, y, 0, yaw + (float) Math.sin(age * 3.3F) * 0.26F,
                0.17F + 0.12F * (1.0F - open), bank * 0.75F, width, scale * open, WHITE);

        float orbit = Easing.outCubic(range(age, 0.59999996F, 0.88F)) * pop;
        float crystalSize = scale * orbit * 0.67F;
        // Three crystals spaced 120° apart circle at 2.9 rad/s. The middle one is tinted IRIS, and
        // place hides them while crystalSize is under 0.022.
        for (int i = 0; i < 3; i++) {
            double angle = age * 2.9 + i * Math.PI * 2.0 / 3.0;
            double radius = scale * (0.57 + 0.26 * orbit);
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            double height = y + scale * (0.14 + 0.15 * Math.sin(angle + age));
            place(CRYSTAL, vc, cam, x, height, z, facing(cam, x, z), 0,
                    (float) Math.sin(angle) * 0.28F, crystalSize, crystalSize,
                    i == 1 ? IRIS : WHITE);
        }
    }

    private void drawPlayer(class_4588 skin, class_243 cam, float age, float lift, float bank) {
        float open = fold(age);
        float crouch = (float) Math.sin(Math.PI * range(age, 0.0F, 0.50F));
        float flight = Easing.inOutCubic(range(age, 1.71F, FLASH));
        float bob = (float) Math.sin(age * 5.0F) * open * (1.0F - flight);

        // The puppet's pose fields are rewritten from age on every call, so no pose carries over
        // between frames.
        puppet.rootPitch = 0.45F * crouch - 0.30F * flight;
        puppet.rootRoll = bank;
        puppet.yaw[0] = bob * 0.10F;
        puppet.pitch[0] = -0.29F * crouch - 0.25F * flight;
        puppet.roll[2] = 0.18F + open * 0.68F - flight * 0.63F + bob * 0.14F;
        puppet.roll[3] = -0.18F - open * 0.58F + flight * 0.55F + bob * 0.11F;
        puppet.pitch[2] = 0.40F * crouch + 0.15F * open - 0.49F * flight;
        puppet.pitch[3] = 0.30F * crouch + 0.10F * open - 0.33F * flight;
        puppet.pitch[4] = -0.33F * crouch + 0.20F * open + 0.20F * flight;
        puppet.pitch[5] = 0.26F * crouch - 0.16F * open + 0.17F * flight;

        // Ramps over the last 0.12 s before FLASH, lowering the first look argument from 1 to 0.12
        // and tinting toward PEARL.
        float flash = range(age, 2.1000001F, FLASH);
        puppet.place(origin, right, forward, body.pixel, lift);
        puppet.look(1.0F - flash * flash * 0.88F, -1.0E9, 0.0F, 0.0F,
                Colors.lerp(WHITE, PEARL, flash));
        puppet.draw(skin, null, cam);
    }

    private void drawMob(Shapes.Ctx ctx, float age, float lift, float bank) {
        // Pitches forward during the early crouch and back by 0.33 rad over the launch.
        float pitch = 0.40F * (float) Math.sin(Math.PI * range(age, 0.0F, 0.52F))
                - 0.33F * range(age, LAUNCH, FLASH);
        float fade = range(age, 2.1100001F, FLASH);
        // By FLASH the voxels shrink to 44%, shift toward PEARL and fade to alpha factor 0.14 (1 −
        // 0.86·fade²).
        float half = body.pixel * 0.5F * (1.0F - 0.56F * fade);
        // Rotations pivot at 47% of the body height.
        float pivot = body.height * 0.47F;
        float cp = (float) Math.cos(pitch);
        float sp = (float) Math.sin(pitch);
        float cr = (float) Math.cos(bank);
        float sr = (float) Math.sin(bank);
        float ax = (float) right.field_1352;
        float az = (float) right.field_1350;
        float fx = (float) forward.field_1352;
        float fz = (float) forward.field_1350;
        for (int i = 0; i < body.count; i++) {
            float h = body.lu[i] - pivot;
            // lu minus the pivot and lf are rotated by pitch, and the result is then rotated with
            // lr by bank. The three edge vectors passed to cube apply the same two rotations to
            // the unit axes, scaled by half.
            float up = h * cp - body.lf[i] * sp;
            float front = body.lf[i] * cp + h * sp;
            float side = body.lr[i] * cr - up * sr;
            double x = origin.field_1352 + ax * side + fx * front;
            double z = origin.field_1350 + az * side + fz * front;
            double y = origin.field_1351 + lift + pivot + up * cr + body.lr[i] * sr;
            int color = Colors.fade(Colors.lerp(body.color[i], PEARL, fade),
                    1.0F - fade * fade * 0.86F);
            ctx.cube(x, y, z,
                    ax * cr * half, sr * half, az * cr * half,
                    (-ax * sr * cp + fx * sp) * half, cr * cp * half,
                    (-az * sr * cp + fz * sp) * half,
                    (ax * sr * sp + fx * cp) * half, -cr * sp * half,
                    (az * sr * sp + fz * cp) * half, color);
        }
    }

    private void drawFlashes(class_4588 vc, class_243 cam, float age) {
        // The impact star shows only on an impact kill and only during the first 0.24 s.
        if (impact && age < 0.24F) {
            float t = range(age, 0.0F, 0.24F);
            pulse(STAR, vc, cam, 0, origin.field_1351 + body.height * 0.55,
                    0.10 * scale, 0.55F, t, 0.14F);
        }
        for (int i = 0; i < 6; i++) {
            // Six sparks start at OPEN, each 0.032 s after the previous one. They alternate sides
            // by sign, and every third one, starting with the first, is a STAR.
            float t = range(age, 0.64F + i * 0.032F, 1.04F + i * 0.032F);
            if (t == 0.0F || t == 1.0F) continue;
            double sign = i % 2 == 0 ? -1.0 : 1.0;
            double x = sign * scale * (0.81 + i * 0.13 + t * 0.64);
            double y = origin.field_1351 + lift(age)
                    + body.height * (0.67 + (i % 3) * 0.14) + 0.31 * t * scale;
            pulse(i % 3 == 0 ? STAR : GLINT, vc, cam, x, y, -0.16 * scale,
                    0.46F, t, i * 0.19F);
        }
    }

    private void drawFinale(class_4588 vc, class_243 cam, float age) {
        // Fixed at the height of the flight at FLASH, so the flare and feathers stay put while age
        // keeps increasing.
        double summit = origin.field_1351 + body.height * 0.60 + lift(FLASH);
        float surge = range(age, LAUNCH, 2.44F);
        if (surge > 0.0F && surge < 1.0F) {
            float fade = range(age, 2.2450001F, 2.44F);
            // Clamping age to FLASH holds the trail at its final height after the body stops
            // drawing.
            double y = origin.field_1351 + body.height * 0.27 + lift(Math.min(age, FLASH));
            float trailWidth = scale * (0.55F + 0.56F * surge) * (1.0F - fade);
            float trailHeight = scale * (0.51F + 0.50F * surge);
            int tint = Colors.lerp(WHITE, PALE_BLUE, fade);
            place(TRAIL, vc, cam, 0, y - 1.16 * scale, -0.18 * scale, yaw, 0, 0,
                    trailWidth, trailHeight, tint);
            // The second trail is turned a quarter turn (π/2) to form a cross with the first.
            place(TRAIL, vc, cam, 0, y - 1.16 * scale, -0.18 * scale,
                    yaw + 1.5707964F, 0, 0, trailWidth, trailHeight, tint);
        }
        // The flare and feathers below appear only from FLASH onward.
        if (age < FLASH) return;
        float flare = range(age, FLASH, 2.65F);
        if (flare < 1.0F) {
            pulse(STAR, vc, cam, 0, summit, -0.18 * scale, 1.70F, flare, flare * 0.25F);
            pulse(GLINT, vc, cam, 0, summit, -0.16 * scale, 0.88F, flare, 0.74F + flare * 0.53F);
        }
        for (int i = 0; i < feathers.size(); i++) {
            Drift f = feathers.get(i);
            float t = range(age, f.start, f.start + f.life);
            // Skips feathers outside their own window.
            if (t == 0.0F || t == 1.0F) continue;
            double distance = scale * (0.28F + f.radius * Easing.outCubic(t));
            double x = Math.cos(f.angle) * distance;
            double z = Math.sin(f.angle) * distance;
            // Each feather arcs up through the sine term and then falls with −1.36·t². (i % 4 −
            // 1.5)·0.12 spreads the feathers over four height offsets.
            double y = summit + scale * (0.58 * Math.sin(Math.PI * t) - 1.36 * t * t
                    + (i % 4 - 1.5) * 0.12);
            float width = scale * f.size * (1.0F - t * t);
            float twist = f.turn * t + i * 0.35F;
            // Every fifth feather is a glint. Tints cycle by i % 3: plain white, or easing toward
            // PALE_BLUE or IRIS.
            BlockbenchEffectModel.Part part = i % 5 == 0 ? GLINT : FEATHER;
            int tint = i % 3 == 1 ? WHITE : Colors.lerp(WHITE, i % 3 == 0 ? PALE_BLUE : IRIS, t * 0.75F);
            place(part, vc, cam, x, y, z, facing(cam, x, z),
                    0.23F * (float) Math.sin(t * 6.0F), twist, width, width, tint);
        }
    }

    private void pulse(BlockbenchEffectModel.Part part, class_4588 vc, class_243 cam,
            double x, double y, double z, float width, float t, float twist) {
        // Rises over the first fifth of t, then decays by (1 − t²); at t = 0.5 the decay factor is
        // 0.75.
        float peak = Easing.outCubic(Math.min(1.0F, t * 5.0F)) * (1.0F - t * t);
        float pixel = scale * width * peak;
        int tint = Colors.lerp(WHITE, PEARL, t * 0.55F);
        place(part, vc, cam, x, y, z, facing(cam, x, z), 0, twist, pixel, pixel, tint);
    }

    private void place(BlockbenchEffectModel.Part part, class_4588 vc, class_243 cam,
            double x, double y, double z, float yaw, float pitch, float roll,
            float width, float height, int tint) {
        // Parts under 0.022 in width or height are skipped, which also hides every piece whose
        // size factor is zero.
        if (width < 0.022F || height < 0.022F) return;
        part.draw(vc, cam, worldX(x, z), y, worldZ(x, z), yaw, pitch, roll,
                width, height, tint);
    }

    /**
     * Yaw from the part's world position toward the camera, using the same atan2 argument order as
     * the yaw field.
     */
    private float facing(class_243 cam, double x, double z) {
        return (float) Math.atan2(cam.field_1352 - worldX(x, z),
                cam.field_1350 - worldZ(x, z));
    }

    /**
     * Local x runs along negative right and local z along forward; local (1, 0) maps to origin −
     * right.
     */
    private double worldX(double x, double z) {
        return origin.field_1352 - right.field_1352 * x + forward.field_1352 * z;
    }

    private double worldZ(double x, double z) {
        return origin.field_1350 - right.field_1350 * x + forward.field_1350 * z;
    }

    /**
     * Linear fraction of the window, clamped with Easing.clamp01; range(1.0, 0.64, 1.04) = 0.36 /
     * 0.40 = 0.9.
     */
    private static float range(float t, float start, float end) {
        return Easing.clamp01((t - start) / (end - start));
    }
}
