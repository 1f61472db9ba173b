/*
 * Wraps each call of method_3926 on class_897 so HologramText.window(1) runs on entry and
 * HologramText.window(0) on return, giving HologramText a flag set only during that call.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.render.world.HologramText;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public abstract class EntityLabelMixin {
    /**
     * With require = 0, if the target method is not found, the injection is skipped without an
     * error.
     */
    @Inject(method = "method_3926", at = @At("HEAD"), require = 0)
    private void wifi$labelStart(CallbackInfo ci) {
        HologramText.window(1);
    }

    /**
     * RETURN injects before every return, but a thrown exception would skip this and leave window
     * at 1.
     */
    @Inject(method = "method_3926", at = @At("RETURN"), require = 0)
    private void wifi$labelEnd(CallbackInfo ci) {
        HologramText.window(0);
    }
}
