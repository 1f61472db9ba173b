// Stand-in for Minecraft's Style (class_2583): not served by any registry; members written from the mod's calls.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null);
    final class_124 formatting;

    class_2583(class_124 formatting) {
        this.formatting = formatting;
    }

    // The font; null is the game's default font, the only one this stand-in has.
    public class_2960 method_27708() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && s.formatting == formatting;
    }

    @Override
    public int hashCode() {
        return formatting == null ? 0 : formatting.hashCode();
    }
}
