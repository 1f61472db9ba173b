// Stand-in for Minecraft's PlayerInventory (class_1661): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.Arrays;

/** 36 main slots (0-8 the hotbar), then feet, legs, chest, head and off hand as 36..40. */
public class class_1661 {
    private static final class_1304[] EQUIPMENT = {
            class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169, class_1304.field_6171
    };
    private final class_1657 player;
    private final class_1799[] main = new class_1799[36];
    private int selected;

    public class_1661(class_1657 player) {
        this.player = player;
        Arrays.fill(main, class_1799.field_8037);
    }

    public int method_5439() { return main.length + EQUIPMENT.length; }

    public class_1799 method_5438(int slot) {
        return slot < main.length ? main[slot] : player.method_6118(EQUIPMENT[slot - main.length]);
    }

    public void setStack(int slot, class_1799 stack) {
        if (slot < main.length) main[slot] = stack;
        else player.method_5673(EQUIPMENT[slot - main.length], stack);
    }

    public int method_67532() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }
}
