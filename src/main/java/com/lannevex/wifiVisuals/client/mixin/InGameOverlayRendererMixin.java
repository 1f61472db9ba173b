/*
 * Hides or lowers the overlay drawn by method_23070, according to the active LowFire module. The
 * HEAD hook either cancels the draw or pushes the matrix stack and shifts it down by height. The
 * RETURN hook pops only in the case that did not hide, so pushes and pops stay balanced.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.world.LowFire;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * First-person fire overlay — hidden, or pushed down out of view.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4603.class)
public abstract class InGameOverlayRendererMixin {

    @Inject(method = "method_23070", at = @At("HEAD"),
            cancellable = true)
    private static void wifi$fireStart(class_4587 matrices, class_4597 vertexConsumers,
                                       class_1058 sprite, CallbackInfo ci) {
        LowFire f = LowFire.active();
        if (f == null) return;
        if (f.hide.on()) {
            ci.cancel();
            return;
        }
        matrices.method_22903();
        // Negative y moves the overlay down; e.g. a height of 0.3 shifts it 0.3 units lower.
        matrices.method_46416(0f, -f.height.f(), 0f);
    }

    @Inject(method = "method_23070", at = @At("RETURN"))
    private static void wifi$fireEnd(class_4587 matrices, class_4597 vertexConsumers,
                                     class_1058 sprite, CallbackInfo ci) {
        LowFire f = LowFire.active();
        // Pops only when HEAD pushed; the hidden case cancelled before pushing, and a method
        // cancelled at HEAD never reaches its RETURN hook.
        if (f != null && !f.hide.on()) matrices.method_22909();
    }
}
