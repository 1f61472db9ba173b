// Stand-in for Minecraft's FluidState (class_3610): not served by any registry; a fluid surface height (0 = no fluid).
package net.minecraft;

public class class_3610 {
    private final float height;

    public class_3610(float height) {
        this.height = height;
    }

    public boolean method_15769() {
        return height <= 0;
    }

    public float method_15763(class_1937 world, class_2338 pos) {
        return height;
    }
}
