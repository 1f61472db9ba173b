// Stand-in for Minecraft's PlayerSkinDrawer (class_7532): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_7532 {
    public static void method_44443(class_332 ctx, class_8685 skin, int x, int y, int size, int color) {
        ctx.draws++;
    }
}
