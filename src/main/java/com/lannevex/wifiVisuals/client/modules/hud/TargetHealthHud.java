/*
 * Feeds a HealthHud with the current Combat target, offset -26, returning null when the world or
 * player is missing, the target is the player, or method_5858 exceeds 256.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.core.Combat;

import net.minecraft.class_1309;

public final class TargetHealthHud extends HealthHud {
    public TargetHealthHud() { super("target_health", -26); }

    @Override protected class_1309 subject() {
        if (mc.field_1687 == null || mc.field_1724 == null) return null;
        class_1309 target = Combat.target(5000L, true);
        return target == null || target == mc.field_1724 || target.method_5858(mc.field_1724) > 256 ? null : target;
    }
}
