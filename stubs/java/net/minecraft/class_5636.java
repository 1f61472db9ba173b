// Stand-in for Minecraft's CameraSubmersionType (class_5636): not served by any registry; members written from the mod's calls.
package net.minecraft;

/**
 * Only one value is listed here, while Minecraft's enum also has water, lava and powder snow.
 */
public enum class_5636 {
    field_27888
}
