/*
 * Brackets method_73014 by setting HologramText's window to 1 on entry and back to 0 on return, so
 * hologram code can tell whether it is running inside that method.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.render.world.HologramText;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11689;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens the hologram text window around label rendering. require=0: a missing
 * target method is skipped instead of failing.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_11689.class)
public abstract class LabelCommandRendererMixin {

    @Inject(method = "method_73014",
            at = @At("HEAD"), require = 0)
    private void wifi$labelsStart(CallbackInfo ci) {
        // Set before any of the label work runs, so every call made inside the method sees 1.
        HologramText.window(1);
    }

    @Inject(method = "method_73014",
            at = @At("RETURN"), require = 0)
    private void wifi$labelsEnd(CallbackInfo ci) {
        // Resets to 0 on a normal return, so code outside the method sees 0 again.
        HologramText.window(0);
    }
}
