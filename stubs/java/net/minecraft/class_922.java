// Stand-in for Minecraft's LivingEntityRenderer (class_922): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_922 extends class_897 {
    // Entity textures are not shipped: no texture is known.
    public class_2960 method_3885(class_10042 state) {
        return null;
    }
}
