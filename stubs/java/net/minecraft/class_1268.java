// Stand-in for Minecraft's Hand (class_1268): not served by any registry; members written from the mod's calls.
package net.minecraft;

public enum class_1268 {
    /** MAIN_HAND */
    field_5808,
    /** OFF_HAND */
    field_5810
}
