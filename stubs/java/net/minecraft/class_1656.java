// Stand-in for Minecraft's PlayerAbilities (class_1656): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_1656 {
    /** Flying. */
    public boolean field_7479;
}
