// Stand-in for Minecraft (not served by any registry): members written from the mod's calls.
package net.minecraft;

public class class_10141 {
    public static class class_282 {
    }
}
