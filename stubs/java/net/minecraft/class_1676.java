// Stand-in for Minecraft's ProjectileEntity (class_1676): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_1676 extends class_1297 {
    public class_1676(class_1937 world) {
        super(world);
        setDimensions(0.25F, 0.25F, 0.2125F);
    }
}
