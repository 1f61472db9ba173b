// Stand-in for Minecraft's VoxelShape (class_265): not served by any registry; a list of boxes, members written from the mod's calls.
package net.minecraft;

import java.util.List;

public class class_265 {
    private final List<class_238> boxes;

    public class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean method_1110() {
        return boxes.isEmpty();
    }

    public List<class_238> method_1090() {
        return boxes;
    }

    // The bounds of all boxes; an empty shape has none.
    public class_238 method_1107() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape");
        double x1 = Double.MAX_VALUE, y1 = x1, z1 = x1, x2 = -x1, y2 = x2, z2 = x2;
        for (class_238 b : boxes) {
            x1 = Math.min(x1, b.field_1323); y1 = Math.min(y1, b.field_1322); z1 = Math.min(z1, b.field_1321);
            x2 = Math.max(x2, b.field_1320); y2 = Math.max(y2, b.field_1325); z2 = Math.max(z2, b.field_1324);
        }
        return new class_238(x1, y1, z1, x2, y2, z2);
    }

    public double method_1105(class_2350.class_2351 axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        class_238 b = method_1107();
        return switch (axis) {
            case field_11048 -> b.field_1320;
            case field_11052 -> b.field_1325;
            case field_11051 -> b.field_1324;
        };
    }

    public void method_1089(class_259.class_260 out) {
        for (class_238 b : boxes) out.consume(b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324);
    }

    // The 12 edges of every box.
    public void method_1104(class_259.class_260 out) {
        // Boxes that touch give repeated and inner edges here; Minecraft's VoxelShape traces only
        // the outline of the merged shape.
        for (class_238 b : boxes) {
            double[] xs = {b.field_1323, b.field_1320}, ys = {b.field_1322, b.field_1325}, zs = {b.field_1321, b.field_1324};
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    out.consume(xs[0], ys[i], zs[j], xs[1], ys[i], zs[j]);
                    out.consume(xs[i], ys[0], zs[j], xs[i], ys[1], zs[j]);
                    out.consume(xs[i], ys[j], zs[0], xs[i], ys[j], zs[1]);
                }
            }
        }
    }
}
