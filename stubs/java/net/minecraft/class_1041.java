// Stand-in for Minecraft's Window (class_1041): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** Framebuffer size and GUI scale are settable; the scaled size follows from them. */
public class class_1041 {
    /**
     * The handle is a fixed 1 here, whereas Minecraft's Window holds a real GLFW window pointer.
     */
    public long handle = 1L;
    public int width = 1920;
    public int height = 1080;
    public int scale = 2;

    public long method_4490() {
        return handle;
    }

    public int method_4489() {
        return width;
    }

    public int method_4506() {
        return height;
    }

    public int method_4495() {
        return scale;
    }

    public int method_4486() {
        return (width + scale - 1) / scale;
    }

    public int method_4502() {
        return (height + scale - 1) / scale;
    }
}
