// Stand-in for Minecraft's UniformType (class_10789): not served by any registry; members written from the mod's calls.
package net.minecraft;

public enum class_10789 {
    field_60031 // uniform buffer
}
