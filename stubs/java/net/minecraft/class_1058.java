// Stand-in for Minecraft's Sprite (class_1058): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_1058 {
    private final class_2960 atlas;
    private final float u0, v0, u1, v1;

    public class_1058(class_2960 atlas, float u0, float v0, float u1, float v1) {
        this.atlas = atlas;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public class_2960 method_45852() {
        return atlas;
    }

    public float method_4594() {
        return u0;
    }

    public float method_4593() {
        return v0;
    }

    public float method_4577() {
        return u1;
    }

    public float method_4575() {
        return v1;
    }
}
