// Stand-in for Minecraft's Sound (class_1111): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** One sound file of a sound event, as listed in sounds.json. */
public class class_1111 {
    private final class_2960 id;
    private final float volume;
    private final float pitch;
    public final int weight;
    private final boolean stream;

    public class_1111(class_2960 id, float volume, float pitch, int weight, boolean stream) {
        this.id = id;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.stream = stream;
    }

    /** The file: sounds/<path>.ogg in the sound's namespace. */
    public class_2960 method_4766() {
        return class_2960.method_60655(id.method_12836(), "sounds/" + id.method_12832() + ".ogg");
    }

    public class_6017 method_4771() {
        return random -> volume;
    }

    public class_6017 method_4772() {
        return random -> pitch;
    }

    public boolean method_4769() {
        return stream;
    }
}
