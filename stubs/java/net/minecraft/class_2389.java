// Stand-in for Minecraft's see-through block kind (class_2389, e.g. glass): not served by any registry.
package net.minecraft;

public class class_2389 extends class_2248 {
    public class_2389(int rgb) {
        super(true, rgb);
    }
}
