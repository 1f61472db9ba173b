/*
 * Adds a per-instance boolean to class_10072 so it implements BigPearls.RenderState, stored
 * through wifi$setPearl and read through wifi$isPearl.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.entity.BigPearls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10072;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Environment(EnvType.CLIENT)
@Mixin(class_10072.class)
public abstract class PearlRenderStateMixin implements BigPearls.RenderState {
    @Unique
    private boolean wifi$pearl;

    @Override
    public boolean wifi$isPearl() {
        // Stays false until wifi$setPearl is called.
        return this.wifi$pearl;
    }

    @Override
    public void wifi$setPearl(boolean pearl) {
        this.wifi$pearl = pearl;
    }
}
