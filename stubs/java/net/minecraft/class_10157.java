// Stand-in for Minecraft (not served by any registry): members written from the mod's calls.
package net.minecraft;

public class class_10157 {
    public static class class_10158 {
    }
    public static class class_10159 {
    }
}
