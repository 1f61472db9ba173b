package com.lannevex.wifiVisuals.client.core.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1074;

/** Translation lookup with a readable English fallback if a key is missing. */
@Environment(EnvType.CLIENT)
public final class Lang {

    private Lang() {}

    /** Translated text for key; generated English if missing. */
    public static String get(String key) {
        // A missing key never shows raw. Its last dotted segment is turned into title text
        // instead.
        return class_1074.method_4663(key) ? class_1074.method_4662(key) : fallback(key);
    }

    public static String get(String key, Object... args) {
        // The fallback drops args, since the generated text has no placeholders.
        return class_1074.method_4663(key) ? class_1074.method_4662(key, args) : fallback(key);
    }

    /** Translated text if present, else the supplied fallback. */
    public static String getOr(String key, String fallback) {
        return class_1074.method_4663(key) ? class_1074.method_4662(key) : fallback;
    }

    public static boolean has(String key) {
        return class_1074.method_4663(key);
    }

    /** "effect_preset.glass_shard" to "Glass Shard". */
    private static String fallback(String key) {
        int dot = key.lastIndexOf('.');
        String last = dot >= 0 ? key.substring(dot + 1) : key;
        StringBuilder out = new StringBuilder();
        boolean up = true;
        for (char c : last.toCharArray()) {
            // Each underscore becomes a space and capitalizes the next character. Other characters
            // keep their case, so "x_ray" gives "X Ray".
            if (c == '_') { out.append(' '); up = true; }
            else { out.append(up ? Character.toUpperCase(c) : c); up = false; }
        }
        return out.toString();
    }
}
