/*
 * Generated getter for the tint array of a class_10446 render layer, reached by casting the layer
 * to this interface.
 */
package com.lannevex.wifiVisuals.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10444;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Tint colors of one item render layer. */
@Environment(EnvType.CLIENT)
@Mixin(class_10444.class_10446.class)
public interface ItemIconLayerAccessor {
    /**
     * Returns the field's array itself, so writes to it change the layer's tints.
     */
    @Accessor("field_55349")
    int[] getWifiTints();
}
