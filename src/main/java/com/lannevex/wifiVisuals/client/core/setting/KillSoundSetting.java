/*
 * Builds the sound dropdown from "auto", then one "file:" entry per file in the custom sound
 * folder, then the built-in names. refresh rebuilds the list only when the folder listing changed.
 * availableChoice falls back to "auto" when a chosen file has disappeared. fileName accepts only
 * "file:" entries with no path characters that end in .ogg or .wav, and modeName and sanitize both
 * rely on it.
 */
package com.lannevex.wifiVisuals.client.core.setting;

import com.lannevex.wifiVisuals.client.core.util.CustomSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The hit-sounds dropdown: the built-ins plus anything the user dropped in the config
 * sound folder, shown as "file:name.ext".
 */
public final class KillSoundSetting extends ModeSetting {
    private static final String FILE = "file:";

    private static final List<String> BUILT_IN = List.of(
        "vine_boom", "stationary", "knife", "fortnite", "announcer", "shocked", "bone_crack",
        "gunshot", "enrique", "scream", "undertale", "confirm", "impact", "orb", "crit", "gong",
        "anvil", "coins", "levelup", "laser", "bassdrop", "shine", "boom", "bell", "thunder",
        "shatter", "ascend", "ko", "glitch", "firework", "magic", "void", "slash",
        "smite", "seraph", "crystal", "assassin", "none");

    /**
     * Starts empty, so the constructor's first populate lists only "auto" and the built-ins until
     * refresh runs.
     */
    private List<String> uploaded = List.of();

    public KillSoundSetting() {
        super("sound", "auto", new ArrayList<>());
        populate();
        section("wifi.section.sound");
    }

    /** Re-reads the sounds folder and rebuilds the modes when it changed. */
    public void refresh() {
        List<String> now = CustomSounds.files();
        // An equal listing means nothing changed, so the modes are left as they are.
        if (uploaded.equals(now)) {
            return;
        }
        uploaded = now;
        populate();
    }

    private void populate() {
        // The resulting order is "auto" first, then the uploaded files, then the built-ins.
        modes.clear();
        modes.add("auto");
        for (String f : uploaded) {
            modes.add(FILE + f);
        }
        modes.addAll(BUILT_IN);
    }

    /** The selection if it still resolves, otherwise "auto". */
    public String availableChoice() {
        String s = get();
        // Built-in names need no folder check.
        if (!s.startsWith(FILE)) {
            return s;
        }
        // The folder is rescanned first, so a file added since the last scan counts and a removed
        // one yields "auto".
        refresh();
        return modes.contains(s) ? s : "auto";
    }

    /** "sound.ogg" from "file:sound.ogg", or null. */
    public static String fileName(String mode) {
        if (mode == null || !mode.startsWith(FILE)) {
            return null;
        }
        String name = mode.substring(FILE.length());
        // Separators are rejected, so "file:../x.ogg" gives null.
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0 || name.indexOf(0) >= 0) {
            return null;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // Requiring more than four characters rejects a bare extension: "file:.ogg" gives null,
        // "file:a.wav" gives "a.wav".
        return name.length() > 4 && (lower.endsWith(".ogg") || lower.endsWith(".wav")) ? name : null;
    }

    @Override
    public String modeName(String mode) {
        String file = fileName(mode);
        // Drops the four-character extension, e.g. "boom.wav" shows as "boom".
        return file == null ? super.modeName(mode) : file.substring(0, file.length() - 4);
    }

    @Override
    protected String sanitize(String v) {
        // Valid file entries are kept as they are; anything else is left to the parent's rules.
        return fileName(v) == null ? super.sanitize(v) : v;
    }
}
