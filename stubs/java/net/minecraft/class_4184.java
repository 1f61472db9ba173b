// Stand-in for Minecraft's Camera (class_4184): not served by any registry; members written from the mod's calls.
package net.minecraft;

import org.joml.Quaternionf;

// Holds the view the game loop sets: position, yaw/pitch (degrees), the rotation they give, and the fluid around it.
public class class_4184 {
    private class_243 pos = class_243.field_1353;
    private float yaw, pitch;
    private final Quaternionf rotation = new Quaternionf();
    public class_5636 submersion = class_5636.field_27888;

    public void method_19327(double x, double y, double z) {
        pos = new class_243(x, y, z);
    }

    // The rotation turns -Z (forward) into the look direction: yaw 0 faces +Z, positive pitch looks down.
    public void method_19325(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yaw), -(float) Math.toRadians(pitch), 0.0F);
    }

    public class_243 method_71156() {
        return pos;
    }

    public float method_19330() {
        return yaw;
    }

    public float method_19329() {
        return pitch;
    }

    public Quaternionf method_23767() {
        return rotation;
    }

    /**
     * Gives whatever the public field holds, while Minecraft's camera works this out from the
     * fluid at its position.
     */
    public class_5636 method_19334() {
        return submersion;
    }
}
