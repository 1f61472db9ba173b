// Stand-in for Minecraft's VoxelShapes (class_259): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.List;

public class class_259 {
    private static final class_265 FULL = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));

    public static class_265 method_1077() {
        return FULL;
    }

    public interface class_260 {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
