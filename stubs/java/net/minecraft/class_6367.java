// Stand-in for Minecraft's SimpleFramebuffer (class_6367): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_6367 extends class_276 {
    public class_6367(String name, int width, int height, boolean useDepth) {
        super(name, useDepth);
        method_1234(width, height);
    }
}
