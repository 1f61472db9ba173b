/*
 * Forwards every call to class_638's method_8517 to BreakTracker.update with the same entity id,
 * position and progress, before vanilla handles it.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.core.BreakTracker;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
public abstract class ClientWorldMixin {

    @Inject(method = "method_8517", at = @At("HEAD"))
    private void wifi$breaking(int entityId, class_2338 pos, int progress, CallbackInfo ci) {
        // At the head, so BreakTracker gets the update even if vanilla's method returns early.
        BreakTracker.update(entityId, pos, progress);
    }
}
