/*
 * Exposes the comp_3084 int of the nested class_1796$class_1797 to code that casts an entry to
 * this interface.
 */
package com.lannevex.wifiVisuals.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_1796$class_1797")
public interface CooldownEntryAccessor {
    @Accessor("comp_3084") int wifi$getEndTick();
}
