// Stand-in for Minecraft's AnimalEntity (class_1429): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_1429 extends class_1309 {
    public class_1429(class_1937 world) {
        super(world);
    }
}
