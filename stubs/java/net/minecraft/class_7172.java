// Stand-in for Minecraft's SimpleOption (class_7172): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** A settable option value. */
public class class_7172<T> {
    public T value;

    public class_7172(T value) {
        this.value = value;
    }

    public T method_41753() {
        return value;
    }
}
