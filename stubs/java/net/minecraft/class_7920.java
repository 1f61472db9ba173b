// Stand-in for Minecraft's player model type (class_7920): not served by any registry; members written from the mod's calls.
package net.minecraft;

// field_41122: slim arms.
public enum class_7920 {
    field_41122
}
