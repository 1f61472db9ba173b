/*
 * Draws a captured victim in a pose, either through the skin's puppet or as its voxel cubes. From
 * the caller's yaw, relative to the body's captured yaw, draw builds a horizontal frame of face
 * and right. It then either sets the puppet's root and arm angles and lets the puppet draw, or
 * turns each voxel offset about the hips and places it as an oriented cube whose axes come from
 * axis. The scratch vector v is shared by the voxel loop and axis, so one instance must not draw
 * twice at once.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_4588;

/**
 * A captured victim drawn in a pose: as a skinned puppet when it has a skin, else as its voxels.
 * Both follow the puppet's conventions: yaw turns from the captured facing, pitch leans back,
 * roll leans left, both about the hips (12 of 30.7 model px up), and arms raise both arms
 * forward and out. Everything below clipY is cut away.
 */
@Environment(EnvType.CLIENT)
final class KillVictim {
    private static final float MODEL = 30.7f; // puppet px per body height
    /**
     * Pivot height for the root pitch and roll, in puppet pixels above the feet.
     */
    private static final float HIP = 12f;

    private final Voxels.Body body;
    private final KillPlayerSkin skin;
    private final KillShowcase.Puppet puppet;
    /**
     * Used only by the voxel path, to decide whether arm cells swing.
     */
    private final boolean humanoid;
    /**
     * Scratch vector reused by every cell and axis to avoid allocation.
     */
    private final double[] v = new double[3];

    KillVictim(Voxels.Body body, KillPlayerSkin skin) {
        this.body = body;
        this.skin = skin;
        puppet = skin == null ? null : skin.model();
        // Same test as KillSmite: humanoid bodies are laid out 30.7 cells tall.
        humanoid = Math.abs(body.height / body.pixel - MODEL) < 0.6f;
    }

    boolean skinned() {
        return skin != null;
    }

    class_4588 vertices(Shapes.Ctx ctx) {
        return skin == null ? null : skin.vertices(ctx);
    }

    /**
     * Shorthand for full opacity and no tint (-1).
     */
    void draw(Shapes.Ctx ctx, class_243 feet, float scale, float yaw, float pitch, float roll, float arms, double clipY) {
        draw(ctx, feet, scale, yaw, pitch, roll, arms, clipY, 1f, -1);
    }

    void draw(Shapes.Ctx ctx, class_243 feet, float scale, float yaw, float pitch, float roll, float arms, double clipY,
              float alpha, int tint) {
        // vertices gives null for an unskinned victim, which the main draw accepts.
        draw(ctx, vertices(ctx), feet, scale, yaw, pitch, roll, arms, clipY, alpha, tint);
    }

    /** vc is the skin's consumer; a skinned victim fetches its own when given null. */
    void draw(Shapes.Ctx ctx, class_4588 vc, class_243 feet, float scale, float yaw, float pitch, float roll, float arms,
              double clipY, float alpha, int tint) {
        // Nearly invisible or zero-size poses draw nothing.
        if (alpha < 0.01f || scale < 0.001f) return;
        // Heading 0 keeps the captured facing: face = (0, 0, 1) and right = (-1, 0, 0).
        double heading = yaw - body.yaw;
        class_243 face = new class_243(Math.sin(heading), 0, Math.cos(heading));
        class_243 right = new class_243(-face.field_1350, 0, face.field_1352);
        // Metres per puppet pixel; a 1.8 m body at scale 1 gives 1.8 / 30.7 ≈ 0.0586.
        float px = body.height / MODEL * scale;
        if (puppet != null) {
            if (vc == null) vc = skin.vertices(ctx);
            puppet.place(feet, right, face, px, 0);
            puppet.rootPitch = pitch;
            puppet.rootRoll = roll;
            // Arms pitch 1.25 * arms rad and roll 0.45 * arms rad outward. The voxel path below
            // uses the same numbers, so both paths pose alike.
            puppet.pitch[KillShowcase.Puppet.RARM] = puppet.pitch[KillShowcase.Puppet.LARM] = 1.25f * arms;
            puppet.roll[KillShowcase.Puppet.RARM] = 0.45f * arms;
            puppet.roll[KillShowcase.Puppet.LARM] = -0.45f * arms;
            // Turns the world clip height into puppet pixels above the feet.
            puppet.clipBelow((float) ((clipY - feet.field_1351) / px));
            puppet.look(alpha, -1e9, 0f, 0f, tint);
            puppet.draw(vc, null, ctx.cam);
            return;
        }
        // Voxels: cell offsets in metres, turned like the puppet, then scaled onto the frame.
        float cell = body.height / MODEL; // metres per puppet px at scale 1
        // Half the edge of one voxel cube at this scale.
        float half = body.pixel * 0.5f * scale;
        float[] ax = axis(1, 0, 0, pitch, roll, right, face, half);
        float[] ay = axis(0, 1, 0, pitch, roll, right, face, half);
        // right x up = -face, so the third axis is flipped to keep the faces wound outward.
        float[] az = axis(0, 0, -1, pitch, roll, right, face, half);
        // lr, lu and lf are each cell's offsets to the right, up and forward from the feet, in
        // metres.
        for (int i = 0; i < body.count; i++) {
            v[0] = body.lr[i];
            v[1] = body.lu[i];
            v[2] = body.lf[i];
            // Arm cells (outside the 4 px torso, between 12 and 24 px up) swing about their shoulder.
            if (humanoid && arms != 0f && Math.abs(v[0]) > 4 * cell && v[1] > HIP * cell && v[1] < 24 * cell) {
                // The shoulder pivot sits 5 px out on the cell's side and 22 px up. The cell is
                // moved to it, turned, and moved back, and the roll sign follows the side.
                double sx = Math.signum(v[0]) * 5 * cell, sy = 22 * cell;
                v[0] -= sx;
                v[1] -= sy;
                turn(v, 1.25f * arms, (float) Math.signum(sx) * 0.45f * arms);
                v[0] += sx;
                v[1] += sy;
            }
            // The root pose turns every cell about the hips, 12 px up, not about the feet.
            v[1] -= HIP * cell;
            turn(v, pitch, roll);
            v[1] += HIP * cell;
            // Local right and forward offsets are laid onto the world frame and scaled; up stays
            // vertical.
            double x = feet.field_1352 + (right.field_1352 * v[0] + face.field_1352 * v[2]) * scale;
            double y = feet.field_1351 + v[1] * scale;
            double z = feet.field_1350 + (right.field_1350 * v[0] + face.field_1350 * v[2]) * scale;
            // Only the cell's centre is tested, so a cube straddling clipY is kept or dropped
            // whole.
            if (y < clipY) continue;
            ctx.cube(x, y, z, ax[0], ax[1], ax[2], ay[0], ay[1], ay[2], az[0], az[1], az[2],
                    Colors.fade(multiply(body.color[i], tint), alpha));
        }
    }

    /** A cube half-axis: the model axis turned by the root pose and laid onto the frame. */
    private float[] axis(double x, double y, double z, float pitch, float roll, class_243 right, class_243 face, float half) {
        // Applies the same turn as the cells, so each cube's faces follow the pose.
        v[0] = x;
        v[1] = y;
        v[2] = z;
        turn(v, pitch, roll);
        return new float[]{(float) (right.field_1352 * v[0] + face.field_1352 * v[2]) * half, (float) v[1] * half,
                (float) (right.field_1350 * v[0] + face.field_1350 * v[2]) * half};
    }

    /** Pitch about X, then roll about Z, as the puppet turns its parts. */
    private static void turn(double[] p, float pitch, float roll) {
        // Pitch first rotates (y, z) about X; roll then rotates (x, y) about Z using the pitched
        // y.
        double cp = Math.cos(pitch), sp = Math.sin(pitch);
        double y1 = cp * p[1] + sp * p[2];
        double z1 = -sp * p[1] + cp * p[2];
        double cr = Math.cos(roll), sr = Math.sin(roll);
        double x1 = cr * p[0] - sr * y1;
        p[1] = sr * p[0] + cr * y1;
        p[0] = x1;
        p[2] = z1;
    }

    /** Multiplies the RGB channels by the tint's; -1 leaves the colour as it is. */
    private static int multiply(int color, int tint) {
        if (tint == -1) return color;
        // Each channel is multiplied and divided by 255, rounding down, and alpha comes from
        // color; for example 200 * 128 / 255 = 100.
        int r = ((color >> 16) & 255) * ((tint >> 16) & 255) / 255;
        int g = ((color >> 8) & 255) * ((tint >> 8) & 255) / 255;
        int b = (color & 255) * (tint & 255) / 255;
        return (color & 0xFF000000) | r << 16 | g << 8 | b;
    }
}
