// Stand-in for Minecraft's Formatting (class_124): not served by any registry; members written from the mod's calls.
package net.minecraft;

public enum class_124 {
    field_1061, // red
    field_1075  // aqua
}
