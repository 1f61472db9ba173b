// Stand-in for Minecraft's BlockState (class_2680): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.List;

public class class_2680 {
    private static final class_265 EMPTY = new class_265(List.of());
    private final class_2248 block;

    public class_2680(class_2248 block) {
        this.block = block;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 b) {
        return block == b;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return tag.members.contains(block);
    }

    public boolean method_26215() {
        return block == class_2246.field_10124;
    }

    public class_2464 method_26217() {
        return method_26215() ? class_2464.field_11455 : class_2464.field_11458;
    }

    public class_265 method_26218(class_1937 world, class_2338 pos) {
        // Every non-air block outlines as a full cube here; in Minecraft the shape depends on the
        // block and its state.
        return method_26215() ? EMPTY : class_259.method_1077();
    }

    public class_265 method_26220(class_1937 world, class_2338 pos) {
        return block.solid ? class_259.method_1077() : EMPTY;
    }

    public class_3610 method_26227() {
        return block.fluid;
    }

    public class_3620 method_26205(class_1937 world, class_2338 pos) {
        return block.color;
    }

    // A per-position seed for model variants.
    public long method_26190(class_2338 pos) {
        long h = pos.method_10063() * 0x9E3779B97F4A7C15L;
        return h ^ h >>> 29;
    }
}
