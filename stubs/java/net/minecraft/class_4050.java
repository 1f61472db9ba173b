// Stand-in for Minecraft's EntityPose (class_4050): not served by any registry; members written from the mod's calls.
package net.minecraft;

/**
 * Only three poses are listed here, while Minecraft's pose enum has more, such as crouching.
 */
public enum class_4050 {
    /** STANDING */
    field_18076,
    /** SLEEPING */
    field_18078,
    /** SWIMMING */
    field_18079
}
