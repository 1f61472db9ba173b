// Stand-in for Minecraft's KeyBinding (class_304): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A named binding with a default and a bound key; pressed is settable state. */
public class class_304 {
    public static final List<class_304> ALL = new ArrayList<>();
    public final String translationKey;
    private final class_3675.class_306 defaultKey;
    private class_3675.class_306 boundKey;
    private boolean pressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.defaultKey = type.method_1447(code);
        this.boundKey = defaultKey;
        // Duplicate translation keys both stay listed here, whereas Minecraft keys its bindings by
        // translation key, so a later one replaces the earlier.
        ALL.add(this);
    }

    public class_3675.class_306 boundKey() {
        return boundKey;
    }

    public void method_1422(class_3675.class_306 key) {
        boundKey = key;
    }

    public boolean method_1415() {
        return boundKey.equals(class_3675.field_16237);
    }

    public boolean method_1427() {
        return boundKey.equals(defaultKey);
    }

    public String method_1428() {
        return boundKey.method_1441();
    }

    public class_2561 method_16007() {
        return boundKey.method_27445();
    }

    public boolean method_1434() {
        return pressed;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    public static void method_1424() {
        for (class_304 binding : ALL) binding.pressed = false;
    }

    /** Rebuilds the key-to-binding lookup; this stand-in looks bindings up directly, so nothing is cached. */
    public static void method_1426() {
    }

    public static final class class_11900 {
        public final class_2960 id;

        private class_11900(class_2960 id) {
            this.id = id;
        }

        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
