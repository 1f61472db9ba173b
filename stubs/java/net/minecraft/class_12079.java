// Stand-in for Minecraft's AssetInfo (class_12079): not served by any registry; members written from the mod's calls.
package net.minecraft;

public final class class_12079 {
    /** A texture asset: the texture's id. */
    public record class_12081(class_2960 comp_3627) {
    }
}
