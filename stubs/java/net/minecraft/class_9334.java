// Stand-in for Minecraft's DataComponentTypes (class_9334): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** A data component type, used as the key of a stack's components. */
public final class class_9334 {
    /** dyed_color */
    public static final class_9334 field_49644 = new class_9334();
    /** trim */
    public static final class_9334 field_49607 = new class_9334();
}
