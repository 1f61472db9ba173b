// Stand-in for Minecraft's DimensionType (class_2874): not served by any registry; members written from the mod's calls.
package net.minecraft;

public record class_2874(boolean comp_642) { // comp_642: has sky light
    public enum class_12326 {
        field_64386 // overworld sky
    }
}
