// Stand-in for Minecraft's LightType (class_1944): not served by any registry; members written from the mod's calls.
package net.minecraft;

public enum class_1944 {
    field_9284, // sky
    field_9282  // block
}
