/*
 * Cancels class_972's method_4177 at its head whenever Capes.replacesVanilla is true for the
 * state's field_53528, so no part of that method runs for that state.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.entity.Capes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_972;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_972.class)
public abstract class CapeFeatureRendererMixin {

    /**
     * With require = 0, an unmatched signature is not an error at startup; the hook is simply
     * absent, and vanilla's method always runs.
     */
    @Inject(method = "method_4177(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10055;FF)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void wifi$cloth(class_4587 matrices, class_11659 queue, int light,
            class_10055 state, float limbAngle, float limbDistance, CallbackInfo ci) {
        // skip vanilla's cape when Capes replaces it
        if (Capes.replacesVanilla(state.field_53528)) ci.cancel();
    }
}
