// Stand-in for Minecraft's EntityType (class_1299): not served by any registry; members written from the mod's calls.
package net.minecraft;

public final class class_1299 {
    /** ender_pearl */
    public static final class_1299 field_6082 = new class_1299();
}
