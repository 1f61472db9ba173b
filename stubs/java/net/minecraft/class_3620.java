// Stand-in for Minecraft's MapColor (class_3620): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_3620 {
    public final int field_16011;

    public class_3620(int rgb) {
        field_16011 = rgb;
    }
}
