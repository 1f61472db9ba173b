// Stand-in for Minecraft's ActionResult (class_1269): not served by any registry; members written from the mod's calls.
package net.minecraft;

public enum class_1269 {
    /** PASS */
    field_5811
}
