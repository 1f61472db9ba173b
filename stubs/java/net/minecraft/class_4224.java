// Stand-in for Minecraft's Source (class_4224): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** An audio source: records what it plays and reports playing for the clip's length (scaled by pitch). */
public class class_4224 {
    public static final List<class_4231> PLAYED = new ArrayList<>();
    private class_4231 buffer;
    private boolean looping;
    private float pitch = 1F;
    private long startedAt = -1;
    public float volume = 1F;

    public static class_4224 method_19638() {
        return new class_4224();
    }

    public void method_19642(class_4231 sound) {
        buffer = sound;
    }

    public void method_19645(boolean looping) {
        this.looping = looping;
    }

    /**
     * This setter and the next two do nothing here, while Minecraft's source passes these settings
     * to OpenAL.
     */
    public void method_19649(boolean relative) {
    }

    public void method_19657() {
    }

    public void method_19641(class_243 pos) {
    }

    public void method_19639(float pitch) {
        this.pitch = pitch;
    }

    public void method_19647(float volume) {
        this.volume = volume;
    }

    public void method_19650() {
        if (buffer == null) return;
        PLAYED.add(buffer);
        startedAt = class_156.method_658();
    }

    public void method_19655() {
        startedAt = -1;
    }

    public boolean method_35598() {
        return startedAt >= 0 && (looping || class_156.method_658() - startedAt < buffer.seconds() * 1000 / pitch);
    }

    public boolean method_19656() {
        return !method_35598();
    }

    public void method_19646() {
        method_19655();
        buffer = null;
    }
}
