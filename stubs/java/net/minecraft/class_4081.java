// Stand-in for Minecraft's StatusEffectCategory (class_4081): not served by any registry; members written from the mod's calls.
package net.minecraft;

/**
 * Minecraft's category enum also has a neutral value, which is absent here.
 */
public enum class_4081 {
    /** BENEFICIAL */
    field_18271,
    /** HARMFUL */
    field_18272
}
