/*
 * Exposes two private fields of class_1796 to the mod's code through generated getters.
 */
package com.lannevex.wifiVisuals.client.mixin;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1796;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The map is typed with wildcards, so callers must cast its keys and values themselves.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1796.class)
public interface ItemCooldownAccessor {
    /** field_8024 — the cooldown entries. */
    @Accessor("field_8024")
    Map<?, ?> wifi$getEntries();

    /** field_8025 — the current tick. */
    @Accessor("field_8025")
    int wifi$getTick();
}
