// Stand-in for Minecraft's ZombieEntity (class_1642): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_1642 extends class_1309 implements class_1569 {
    public class_1642(class_1937 world) {
        super(world);
        name = "Zombie";
        setDimensions(0.6F, 1.95F, 1.74F);
    }
}
