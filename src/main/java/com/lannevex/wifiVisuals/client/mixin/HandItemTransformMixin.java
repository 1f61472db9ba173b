/*
 * After the class_804 transform method returns, hands the transformed pose matrix to the hand
 * shader so it can sample where the held item is drawn.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.camera.HandShader;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_804;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Samples the held item's matrix once its transform has been applied. */
@Environment(EnvType.CLIENT)
@Mixin(class_804.class)
public abstract class HandItemTransformMixin {

    @Inject(method = "method_23075", at = @At("RETURN"))
    private void wifi$sampleHeldItem(boolean leftHand, class_4587.class_4665 entry,
                                     CallbackInfo ci) {
        // The matrix is read from the entry passed in, after the transform has already been
        // applied to it; the leftHand argument is ignored and false is always passed.
        HandShader.sampleItem(entry.method_23761(), false);
    }
}
