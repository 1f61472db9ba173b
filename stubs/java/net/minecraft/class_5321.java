// Stand-in for Minecraft's RegistryKey (class_5321): not served by any registry; a named key compared by identity.
package net.minecraft;

public class class_5321<T> {
    public final String name;

    public class_5321(String name) {
        this.name = name;
    }
}
