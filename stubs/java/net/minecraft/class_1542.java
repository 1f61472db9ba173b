// Stand-in for Minecraft's ItemEntity (class_1542): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_1542 extends class_1297 {
    public class_1542(class_1937 world) {
        super(world);
        setDimensions(0.25F, 0.25F, 0.2125F);
    }
}
