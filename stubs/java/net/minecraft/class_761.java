// Stand-in for Minecraft's WorldRenderer (class_761): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_761 {
    // Block boxes marked for rebuild (min x, y, z, max x, y, z); nothing is rebuilt.
    public final java.util.List<int[]> dirty = new java.util.ArrayList<>();

    // Packed light at a position: sky level in bits 20..23, block level in bits 4..7.
    public static int method_23794(class_638 world, class_2338 pos) {
        return world.method_8314(class_1944.field_9284, pos) << 20 | world.method_8314(class_1944.field_9282, pos) << 4;
    }

    public void method_18146(int x0, int y0, int z0, int x1, int y1, int z1) {
        dirty.add(new int[] {x0, y0, z0, x1, y1, z1});
    }
}
