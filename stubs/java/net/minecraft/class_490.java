// Stand-in for Minecraft's InventoryScreen (class_490): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_490 {
    // Draws a living entity into a GUI rect (counted on the context).
    public static void method_2486(class_332 ctx, int x1, int y1, int x2, int y2, int size, float yOffset,
            float mouseX, float mouseY, class_1309 entity) {
        ctx.draws++;
    }
}
