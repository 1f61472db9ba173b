/*
 * Caches sound events by id and plays them as UI sounds through the game's sound manager, with
 * pitch clamped to 0.5–2.0. In preview, play skips when the stage is muted and otherwise plays at
 * 60% volume. A null sound, non-positive volume or missing sound manager plays nothing. playLoud
 * first tries a bundled .ogg through CustomSounds and falls back to play.
 */
package com.lannevex.wifiVisuals.client.core.util;

import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;

/** UI sound helper for the mod's own and vanilla sound events. */
@Environment(EnvType.CLIENT)
public final class Sounds {

    private Sounds() {}

    /**
     * Each id is turned into a sound event once, in the mod's namespace for OWN and the default
     * namespace for VANILLA, then reused.
     */
    private static final Map<String, class_3414> OWN = new HashMap<>();
    private static final Map<String, class_3414> VANILLA = new HashMap<>();
    private static boolean playingOwn;

    public static class_3414 own(String id) {
        return OWN.computeIfAbsent(id, key -> class_3414.method_47908(WifiVisualsClient.id(key)));
    }

    public static class_3414 vanilla(String id) {
        return VANILLA.computeIfAbsent(id, key -> class_3414.method_47908(class_2960.method_60656(key)));
    }

    public static void play(class_3414 sound, float pitch, float volume) {
        class_310 mc = class_310.method_1551();
        if (Scene.preview()) {
            if (Stage.muted()) return;
            volume *= 0.6f;
        }
        if (sound == null || volume <= 0f || mc.method_1483() == null) return;
        // playingOwn is true only while the sound is handed over; the finally block resets it even
        // if playing throws.
        playingOwn = true;
        try {
            mc.method_1483().method_4873(Mc.uiSound(sound, Math.max(0.5f, Math.min(2.0f, pitch)), volume));
        } finally {
            playingOwn = false;
        }
    }

    public static void play(String ownId, float pitch, float volume) {
        play(own(ownId), pitch, volume);
    }

    /** Loud variant: plays sounds/<group>/<name>.ogg through CustomSounds when possible, else the regular sound at most at full volume. */
    public static void playLoud(String ownId, float pitch, float volume) {
        if (volume <= 0f) return;
        int dot = ownId.indexOf('.');
        // An id "ui.click" maps to sounds/ui/click.ogg; with no dot, or a dot first, file is null
        // and the regular sound plays.
        class_2960 file = dot > 0
                ? WifiVisualsClient.id("sounds/" + ownId.substring(0, dot) + "/" + ownId.substring(dot + 1) + ".ogg")
                : null;
        if (file == null || !CustomSounds.playResource(file, Math.max(0.5f, Math.min(2.0f, pitch)), volume)) {
            play(ownId, pitch, Math.min(1.0f, volume));
        }
    }

    public static boolean playingOwn() {
        return playingOwn;
    }

    /** Multiplies a playback pitch by a semitone offset, staying within the sound-engine range. */
    public static float semitones(float base, float semis) {
        // Each semitone multiplies by the twelfth root of two, then octaves fold it back into
        // range, e.g. base 1.0 plus 13 semitones gives about 2.12, halved to about 1.06.
        float pitch = base * (float) Math.pow(2.0, semis / 12.0);
        while (pitch > 2.0f) pitch *= 0.5f;
        while (pitch < 0.5f) pitch *= 2.0f;
        return pitch;
    }
}
