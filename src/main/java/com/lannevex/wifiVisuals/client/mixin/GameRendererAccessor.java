/*
 * Exposes class_757's field_60793 as a class_758 getter for code that casts a class_757 to this
 * interface.
 */
package com.lannevex.wifiVisuals.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public interface GameRendererAccessor {
    @Accessor("field_60793") class_758 getWifiFogRenderer();
}
