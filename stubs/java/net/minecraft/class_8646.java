// Stand-in for Minecraft's ScoreboardDisplaySlot (class_8646): not served by any registry; members written from the mod's calls.
package net.minecraft;

public enum class_8646 {
    /** BELOW_NAME */
    field_45158
}
