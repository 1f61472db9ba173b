// Stand-in for Minecraft's UseAction (class_1839): not served by any registry; members written from the mod's calls.
package net.minecraft;

public enum class_1839 {
    /** NONE */
    field_8952,
    /** EAT */
    field_8950,
    /** BLOCK */
    field_8949
}
