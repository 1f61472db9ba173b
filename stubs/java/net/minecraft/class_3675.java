// Stand-in for Minecraft's InputUtil (class_3675): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/** Keys by type and code; "pressed" answers from the settable {@code PRESSED} set of key codes. */
public class class_3675 {
    public static final Set<Integer> PRESSED = new HashSet<>();
    public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);
    private static final String[] MOUSE = {"left", "right", "middle"};

    public static boolean method_15987(class_1041 window, int key) {
        return PRESSED.contains(key);
    }

    /** The key for a translation key made by {@link class_306#method_1441()}. */
    public static class_306 method_15981(String translationKey) {
        String k = translationKey;
        try {
            if (k.startsWith("scancode.")) return class_307.field_1671.method_1447(Integer.parseInt(k.substring(9)));
            if (k.startsWith("key.mouse.")) {
                String n = k.substring(10);
                for (int i = 0; i < MOUSE.length; i++) if (MOUSE[i].equals(n)) return class_307.field_1672.method_1447(i);
                return class_307.field_1672.method_1447(Integer.parseInt(n) - 1);
            }
            if (k.startsWith("key.keyboard.")) {
                String n = k.substring(13);
                if (n.equals("unknown")) return field_16237;
                if (n.equals("space")) return class_307.field_1668.method_1447(32);
                if (n.length() == 1) return class_307.field_1668.method_1447(Character.toUpperCase(n.charAt(0)));
                // Other keyboard keys go by their numeric code, unlike the real names such as
                // key.keyboard.left.shift, which this parser rejects.
                return class_307.field_1668.method_1447(Integer.parseInt(n));
            }
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("Unknown key name: " + translationKey);
    }

    public record class_306(class_307 type, int code) {
        public int method_1444() {
            return code;
        }

        public class_307 method_1442() {
            return type;
        }

        /** key.keyboard.(char|space|unknown|code), key.mouse.(left|right|middle|n), scancode.n */
        public String method_1441() {
            return switch (type) {
                case field_1671 -> "scancode." + code;
                case field_1672 -> "key.mouse." + (code >= 0 && code < MOUSE.length ? MOUSE[code] : String.valueOf(code + 1));
                case field_1668 -> "key.keyboard." + (code == -1 ? "unknown" : code == 32 ? "space"
                        : printable() ? String.valueOf(Character.toLowerCase((char) code)) : String.valueOf(code));
            };
        }

        private boolean printable() {
            return type == class_307.field_1668 && code > 32 && code < 127;
        }

        public class_2561 method_27445() {
            return printable() ? class_2561.method_43470(String.valueOf(Character.toLowerCase((char) code)))
                    : class_2561.method_43471(method_1441());
        }
    }

    public enum class_307 {
        field_1668, field_1671, field_1672;

        public class_306 method_1447(int code) {
            return new class_306(this, code);
        }
    }
}
