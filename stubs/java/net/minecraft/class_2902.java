// Stand-in for Minecraft's Heightmap (class_2902): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_2902 {
    public enum class_2903 {
        field_13197 // motion blocking: solid or fluid
    }
}
