// Stand-in for Minecraft's BlockTags (class_3481): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_3481 {
    public static final class_6862<class_2248> field_15490 = new class_6862<>(); // leaves
}
