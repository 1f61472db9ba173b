/*
 * Draws a box of half-sizes hx, hy, hz, rotated by yaw, pitch and roll, as six shaded quads placed
 * relative to the camera. Side faces go to sideVc and top and bottom to capVc, so each can carry
 * its own texture; texture builds a vanilla block texture id. Optional culling drops faces turned
 * away from the camera.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;

import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class KillBlock {
    /**
     * Bits 0, 1 and 2 of a corner index select +hx, +hy, +hz, so face 0 {3, 2, 0, 1} is the -z
     * face; entries 0-3 are sides, 4 top, 5 bottom, matching NORMALS and LIGHT.
     */
    private static final int[][] FACES = {
            {3, 2, 0, 1}, {7, 3, 1, 5}, {6, 7, 5, 4},
            {2, 6, 4, 0}, {2, 3, 7, 6}, {4, 5, 1, 0}
    };
    private static final int[][] NORMALS = {
            {0, 0, -1}, {1, 0, 0}, {0, 0, 1}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}
    };
    /**
     * Fixed shade per face: top 1, bottom 0.60, z faces 0.85, x faces 0.76.
     */
    private static final float[] LIGHT = {0.85f, 0.76f, 0.85f, 0.76f, 1f, 0.60f};

    private KillBlock() {}

    static class_2960 texture(String name) {
        return class_2960.method_60655("minecraft", "textures/block/" + name + ".png");
    }

    static void draw(class_4588 sideVc, class_4588 capVc, class_243 cam, class_243 pos,
                     float hx, float hy, float hz, int argb) {
        draw(sideVc, capVc, cam, pos, hx, hy, hz, 0f, 0f, 0f, argb, false);
    }

    static void draw(class_4588 sideVc, class_4588 capVc, class_243 cam, class_243 pos,
                     float hx, float hy, float hz, float yaw, float pitch, float roll,
                     int argb, boolean cull) {
        // Any half-size at or below 0.001, or alpha under 3, draws nothing.
        if (hx <= 0.001f || hy <= 0.001f || hz <= 0.001f || Colors.alpha(argb) < 3) return;
        Quaternionf quaternionf = new Quaternionf().rotationYXZ(yaw, pitch, roll);
        Vector3f vector3f = new Vector3f();
        Vector3f vector3f1 = new Vector3f();
        class_243 rel = pos.method_1020(cam);
        for (int face = 0; face < FACES.length; face++) {
            int[] normal = NORMALS[face];
            quaternionf.transform(vector3f1.set(normal[0], normal[1], normal[2]));
            // reach is the half-size along this face's axis; the face is visible only when the
            // camera lies farther than that along the rotated normal.
            double reach = Math.abs(normal[0]) * hx
                    + Math.abs(normal[1]) * hy + Math.abs(normal[2]) * hz;
            // Skip faces the camera cannot see.
            if (cull && -(rel.field_1352 * vector3f1.x + rel.field_1351 * vector3f1.y
                    + rel.field_1350 * vector3f1.z) <= reach) {
                continue;
            }
            class_4588 vc = face < 4 ? sideVc : capVc;
            int brightness = Colors.brightness(argb, LIGHT[face]);
            for (int corner = 0; corner < 4; corner++) {
                int vertex = FACES[face][corner];
                quaternionf.transform(vector3f.set(
                        (vertex & 1) == 0 ? -hx : hx,
                        (vertex & 2) == 0 ? -hy : hy,
                        (vertex & 4) == 0 ? -hz : hz));
                // u is 0 on corners 0 and 3 and v is 0 on corners 0 and 1, so each face maps the
                // whole texture once.
                vc.method_22912(
                                (float) (rel.field_1352 + vector3f.x),
                                (float) (rel.field_1351 + vector3f.y),
                                (float) (rel.field_1350 + vector3f.z))
                        .method_39415(brightness)
                        .method_22913(corner == 0 || corner == 3 ? 0f : 1f, corner < 2 ? 0f : 1f)
                        .method_22922(class_4608.field_21444).method_60803(0xF000F0)
                        .method_22914(vector3f1.x, vector3f1.y, vector3f1.z);
            }
        }
    }
}
