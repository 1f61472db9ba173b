// Stand-in for Minecraft's I18n (class_1074): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.IllegalFormatException;
import java.util.Locale;

public class class_1074 {
    public static boolean method_4663(String key) {
        return class_2477.method_10517().get(key) != null;
    }

    // The translation with its arguments filled in (%s, %1$s ...); a missing key gives the key itself.
    public static String method_4662(String key, Object... args) {
        String pattern = class_2477.method_10517().get(key);
        if (pattern == null) return key;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) plain[i] = args[i] instanceof class_2561 t ? t.getString() : args[i];
        try {
            return String.format(Locale.ROOT, pattern, plain);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
