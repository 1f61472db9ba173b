// Stand-in for Minecraft's ItemCooldownManager (class_1796): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Cooldowns per group (the item's id), counted in ticks. */
// The mod's accessor mixins are woven into the game class; the stand-in implements them directly.
public class class_1796 implements com.lannevex.wifiVisuals.client.mixin.ItemCooldownAccessor {
    public Map<?, ?> wifi$getEntries() {
        return field_8024;
    }

    public int wifi$getTick() {
        return field_8025;
    }

    /** A cooldown from its start tick to its end tick. */
    public record class_1797(int comp_3083, int comp_3084) implements com.lannevex.wifiVisuals.client.mixin.CooldownEntryAccessor {
        public int wifi$getEndTick() {
            return comp_3084;
        }

    }

    public final Map<class_2960, class_1797> field_8024 = new HashMap<>();
    public int field_8025;

    public class_2960 method_62836(class_1799 stack) {
        // Every stack is keyed by its item id; the game uses the stack's use-cooldown group first
        // when it has one.
        return class_2960.method_60656(stack.method_7909().id);
    }

    public void set(class_1799 stack, int ticks) {
        if (ticks > 0) field_8024.put(method_62836(stack), new class_1797(field_8025, field_8025 + ticks));
    }

    /** Share of the cooldown still to run: 1 just started, 0 over or none. */
    public float method_7905(class_1799 stack, float delta) {
        class_1797 e = field_8024.get(method_62836(stack));
        if (e == null) return 0.0F;
        float left = e.comp_3084() - (field_8025 + delta);
        return Math.max(0.0F, Math.min(1.0F, left / (e.comp_3084() - e.comp_3083())));
    }

    public void tick() {
        field_8025++;
        field_8024.values().removeIf(e -> e.comp_3084() <= field_8025);
    }
}
