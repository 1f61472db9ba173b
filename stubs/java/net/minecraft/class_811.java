// Stand-in for Minecraft's ItemDisplayContext (class_811): not served by any registry; members written from the mod's calls.
package net.minecraft;

public enum class_811 {
    field_4317
}
