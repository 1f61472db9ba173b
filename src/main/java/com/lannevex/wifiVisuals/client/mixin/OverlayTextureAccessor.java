/*
 * Mixin accessor: casting a class_4608 instance to this interface lets code read its private
 * field_21013 texture.
 */
package com.lannevex.wifiVisuals.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1043;
import net.minecraft.class_4608;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the overlay texture's private backing texture.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4608.class)
public interface OverlayTextureAccessor {

    /**
     * Mixin generates this getter, and the string must match the target field's name.
     */
    @Accessor("field_21013")
    class_1043 getWifiTexture();
}
