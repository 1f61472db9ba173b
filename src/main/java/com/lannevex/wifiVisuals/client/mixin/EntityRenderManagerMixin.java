/*
 * Makes class_898's method_3950 return false at its head for any entity KillEffects.hides reports,
 * so vanilla's checks never run for it.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.entity.KillEffects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public abstract class EntityRenderManagerMixin {

    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private <E extends class_1297> void wifi$hideVictim(E entity,
            class_4604 frustum, double x, double y, double z,
            CallbackInfoReturnable<Boolean> cir) {
        // Only a true result cancels; otherwise vanilla's frustum and position logic decides as
        // usual.
        if (KillEffects.hides(entity)) cir.setReturnValue(false);
    }
}
