// Stand-in for Minecraft's Arm (class_1306): not served by any registry; members written from the mod's calls.
package net.minecraft;

public enum class_1306 {
    /** LEFT */
    field_6182,
    /** RIGHT */
    field_6183
}
