// Stand-in for Minecraft's RegistryEntry (class_6880): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** A registered value; constants hold one entry each, so entries compare by identity. */
public interface class_6880<T> {
    T comp_349();
}
