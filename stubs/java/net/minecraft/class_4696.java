// Stand-in for Minecraft's block render layer lookup (class_4696): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_4696 {
    private static final class_1921 ENTITY_BLOCKS = new class_1921("entity_blocks", null);

    // Block models are not modelled: every state draws in one entity block layer.
    public static class_1921 method_23683(class_2680 state) {
        return ENTITY_BLOCKS;
    }
}
