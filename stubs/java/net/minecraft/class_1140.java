// Stand-in for Minecraft's SoundSystem (class_1140): not served by any registry; the mod names it and its play result.
package net.minecraft;

public class class_1140 {
    public enum class_11518 {
        field_60956
    }
}
