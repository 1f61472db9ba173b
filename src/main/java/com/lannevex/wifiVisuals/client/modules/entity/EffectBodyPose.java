/*
 * Places the voxel cubes of a body in world space under a fixed rotation. The constructor turns
 * yaw, pitch and roll (applied Y, X, Z) into right, up and forward basis vectors, where right
 * comes from negative X. draw takes a voxel's body-local coordinates relative to the pivot,
 * expresses them in that basis from the world anchor, and emits a cube whose half-axes follow the
 * same three vectors, so every cube turns with the body.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class EffectBodyPose {
    private final double x, y, z;
    private final float pivotX, pivotY, pivotZ;
    private final Vector3f right, up, forward;

    EffectBodyPose(double x, double y, double z, float pivotX, float pivotY, float pivotZ, float yaw, float pitch, float roll) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        Quaternionf rotation = new Quaternionf().rotationYXZ(yaw, pitch, roll);
        right = rotation.transform(new Vector3f(-1f, 0f, 0f));
        up = rotation.transform(new Vector3f(0f, 1f, 0f));
        forward = rotation.transform(new Vector3f(0f, 0f, 1f));
    }

    void draw(Shapes.Ctx ctx, Voxels.Body body, int index, float half, int color) {
        // lr, lu and lf hold each voxel's right, up and forward coordinates, read at the same
        // index.
        float lx = body.lr[index] - pivotX;
        float ly = body.lu[index] - pivotY;
        float lz = body.lf[index] - pivotZ;
        ctx.cube(x + lx * right.x + ly * up.x + lz * forward.x,
                y + lx * right.y + ly * up.y + lz * forward.y,
                z + lx * right.z + ly * up.z + lz * forward.z,
                half * right.x, half * right.y, half * right.z,
                half * up.x, half * up.y, half * up.z,
                half * forward.x, half * forward.y, half * forward.z, color);
    }
}
