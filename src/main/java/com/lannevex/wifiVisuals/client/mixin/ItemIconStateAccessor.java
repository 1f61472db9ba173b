package com.lannevex.wifiVisuals.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10444;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** class_10444: an item render state — its layers and layer count. */
@Environment(EnvType.CLIENT)
@Mixin(class_10444.class)
public interface ItemIconStateAccessor {
    /**
     * The array can have more slots than are in use. Read only the first getWifiLayerCount
     * entries.
     */
    @Accessor("field_55340")
    class_10444.class_10446[] getWifiIconLayers();

    /** field_55339: the number of layers in use. */
    @Accessor("field_55339")
    int getWifiLayerCount();
}
