// Stand-in for Minecraft's PlaySoundS2CPacket (class_2767): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_2767 {
    private final class_6880<class_3414> sound;
    private final class_3419 category;
    private final double x, y, z;
    private final float volume, pitch;
    private final long seed;

    /**
     * Coordinates are kept exactly here, whereas Minecraft's packet stores each as (int)(value *
     * 8), so its getters return eighths of a block, rounded toward zero.
     */
    public class_2767(class_6880<class_3414> sound, class_3419 category, double x, double y, double z,
            float volume, float pitch, long seed) {
        this.sound = sound;
        this.category = category;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

    public class_6880<class_3414> method_11894() {
        return sound;
    }

    public class_3419 method_11888() {
        return category;
    }

    public double method_11890() {
        return x;
    }

    public double method_11889() {
        return y;
    }

    public double method_11893() {
        return z;
    }

    public float method_11891() {
        return volume;
    }

    public float method_11892() {
        return pitch;
    }

    public long method_43236() {
        return seed;
    }
}
