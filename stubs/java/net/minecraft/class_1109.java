// Stand-in for Minecraft's PositionedSoundInstance (class_1109): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** A sound event with pitch, volume and a position (a UI sound is relative, at 0,0,0). */
public class class_1109 implements class_1113 {
    public final class_3414 sound;
    public final float pitch;
    public final float volume;
    private final boolean relative;
    private final double x, y, z;

    public class_1109(class_3414 sound, float volume, float pitch, boolean relative, double x, double y, double z) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
        this.relative = relative;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound, volume, pitch, true, 0, 0, 0);
    }

    @Override
    public class_2960 method_4775() {
        return sound.comp_3319();
    }

    @Override
    public boolean method_4787() {
        return relative;
    }

    @Override
    public double method_4784() {
        return x;
    }

    @Override
    public double method_4779() {
        return y;
    }

    @Override
    public double method_4778() {
        return z;
    }
}
