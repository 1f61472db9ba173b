// Stand-in for Minecraft's Blocks (class_2246): not served by any registry; the blocks the mod names.
package net.minecraft;

public class class_2246 {
    public static final class_2248 field_10124 = new class_2248(false, 0); // air
    public static final class_2248 field_10340 = new class_2248(true, 0x707070); // stone
    public static final class_2248 field_10219 = new class_2248(true, 0x7FB238); // grass block
    public static final class_2248 field_10161 = new class_2248(true, 0x8F7748); // oak planks
    public static final class_2248 field_9980 = new class_2248(true, 0x8F7748); // crafting table
    public static final class_2248 field_10504 = new class_2248(true, 0x8F7748); // bookshelf
    public static final class_2248 field_10295 = new class_2248(true, 0xA0A0FF); // ice
    /**
     * Real chain collision is a thin post, not the full cube this stub gives.
     */
    public static final class_2248 field_23985 = new class_2248(true, 0xA7A7A7); // chain
}
