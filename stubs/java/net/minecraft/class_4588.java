// Stand-in for Minecraft's VertexConsumer (class_4588): not served by any registry; members written from the mod's calls.
package net.minecraft;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;

public interface class_4588 {
    class_4588 method_22912(float x, float y, float z);

    class_4588 method_39415(int argb);

    class_4588 method_22913(float u, float v);

    class_4588 method_60796(int u, int v);

    class_4588 method_22921(int u, int v);

    class_4588 method_22914(float x, float y, float z);

    default class_4588 method_22922(int overlay) {
        return method_60796(overlay & 0xFFFF, overlay >>> 16);
    }

    default class_4588 method_60803(int light) {
        return method_22921(light & 0xFFFF, light >>> 16);
    }

    // A GUI vertex: the point goes through the 2D pose, z is 0.
    default class_4588 method_70815(Matrix3x2f pose, float x, float y) {
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        return method_22912(p.x, p.y, 0.0F);
    }

    // A baked quad's four corners through the entry, tinted by (r, g, b, a).
    default void method_22919(class_4587.class_4665 entry, class_777 quad, float r, float g, float b, float a,
                              int light, int overlay) {
        Vector3f[] c = quad.corners();
        Vector3f n = new Vector3f(c[1]).sub(c[0]).cross(new Vector3f(c[2]).sub(c[0]));
        entry.normal.transform(n).normalize();
        int argb = (int) (a * 255) << 24 | (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (b * 255);
        Matrix4f m = entry.position;
        // No texture coordinates are sent for a corner here, while Minecraft also passes each
        // corner's UV from the quad.
        for (Vector3f corner : c) {
            Vector3f p = m.transformPosition(corner, new Vector3f());
            method_22912(p.x, p.y, p.z).method_39415(argb).method_22922(overlay).method_60803(light)
                    .method_22914(n.x, n.y, n.z);
        }
    }

    // A consumer that only counts the vertices it receives.
    class Counter implements class_4588 {
        public static long total;
        public int vertices;

        @Override public class_4588 method_22912(float x, float y, float z) {
            vertices++;
            total++;
            return this;
        }

        @Override public class_4588 method_39415(int argb) { return this; }
        @Override public class_4588 method_22913(float u, float v) { return this; }
        @Override public class_4588 method_60796(int u, int v) { return this; }
        @Override public class_4588 method_22921(int u, int v) { return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { return this; }
    }
}
