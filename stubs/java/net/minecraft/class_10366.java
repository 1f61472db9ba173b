// Stand-in for Minecraft's ProjectionType (class_10366): not served by any registry; members written from the mod's calls.
package net.minecraft;

public enum class_10366 {
    field_54953
}
