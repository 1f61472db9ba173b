// Stand-in for Minecraft's BlockRenderType (class_2464): not served by any registry; members written from the mod's calls.
package net.minecraft;

public enum class_2464 {
    field_11455, // invisible
    field_11458  // model
}
