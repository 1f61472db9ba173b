// Stand-in for Minecraft's ScreenRect (class_8030): not served by any registry; members written from the mod's calls.
package net.minecraft;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public record class_8030(int x, int y, int width, int height) {
    public int method_49620() {
        return x;
    }

    public int method_49618() {
        return y;
    }

    // The overlap of both rects, or null when they do not overlap.
    public class_8030 method_49701(class_8030 o) {
        int x0 = Math.max(x, o.x), y0 = Math.max(y, o.y);
        int x1 = Math.min(x + width, o.x + o.width), y1 = Math.min(y + height, o.y + o.height);
        return x1 <= x0 || y1 <= y0 ? null : new class_8030(x0, y0, x1 - x0, y1 - y0);
    }

    // The integer bounds of this rect's corners moved through m.
    public class_8030 method_71523(Matrix3x2f m) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        Vector2f p = new Vector2f();
        for (int i = 0; i < 4; i++) {
            m.transformPosition(x + (i & 1) * width, y + (i >> 1) * height, p);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        int x0 = (int) Math.floor(minX), y0 = (int) Math.floor(minY);
        return new class_8030(x0, y0, (int) Math.ceil(maxX) - x0, (int) Math.ceil(maxY) - y0);
    }
}
