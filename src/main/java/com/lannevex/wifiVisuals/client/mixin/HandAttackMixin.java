/*
 * Forwards each call of method_2918 on class_636 to the hand shader before vanilla runs, passing
 * the acting player so the hand glow can start on an attack.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.camera.HandShader;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Triggers the hand glow when the player attacks. */
@Environment(EnvType.CLIENT)
@Mixin(class_636.class)
public abstract class HandAttackMixin {
    /**
     * HEAD injection that is not cancellable, so the vanilla method always runs afterwards; the
     * target entity is accepted only to match the signature and is not used.
     */
    @Inject(method = "method_2918", at = @At("HEAD"))
    private void wifi$triggerHandGlow(class_1657 player, class_1297 target, CallbackInfo ci) {
        HandShader.attacked(player);
    }
}
