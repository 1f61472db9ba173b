/*
 * Adds two HEAD hooks on class_327's text-draw overloads. Each reads HologramText's current window
 * number, which other code sets, and forwards the draw's arguments only when that number matches:
 * 1 for the class_2561 overload, 2 for the class_5481 one. Neither hook cancels, so vanilla still
 * draws the text. vertexConsumers and backgroundColor are received but not forwarded. With require
 * = 0, a target that cannot be found leaves its hook unapplied instead of failing the mixin.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.render.world.HologramText;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_4597;
import net.minecraft.class_5481;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports text draws to {@link HologramText}: {@code class_2561} labels while
 * window 1 is open, {@code class_5481} text while window 2 is open.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_327.class)
public abstract class TextRendererMixin {

    /**
     * The full descriptor pins one exact overload, and the handler's parameters must mirror it,
     * followed by the callback.
     */
    @Inject(method = "method_27522(Lnet/minecraft/class_2561;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)V",
            at = @At("HEAD"), require = 0)
    private void wifi$noteLabel(class_2561 text, float x, float y, int color,
                                boolean shadow, Matrix4f matrix,
                                class_4597 vertexConsumers,
                                final class_327.class_6415 translucent,
                                final int backgroundColor,
                                int packedLight, CallbackInfo ci) {
        // Any other window value, including the 0 restored after method_73017 returns, skips
        // recording.
        if (HologramText.window() == 1)
            HologramText.noteLabel(text, x, y, color, shadow, matrix, translucent, packedLight);
    }

    /**
     * Same shape as the label hook, but for the class_5481 overload.
     */
    @Inject(method = "method_22942(Lnet/minecraft/class_5481;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)V",
            at = @At("HEAD"), require = 0)
    private void wifi$noteText(class_5481 text, float x, float y, int color,
                               boolean shadow, Matrix4f matrix,
                               class_4597 vertexConsumers,
                               final class_327.class_6415 translucent,
                               final int backgroundColor,
                               int packedLight, CallbackInfo ci) {
        // Window 2 is open only while method_73017 runs, so only class_5481 draws made inside that
        // call are recorded.
        if (HologramText.window() == 2)
            HologramText.noteText(text, x, y, color, shadow, matrix, translucent, packedLight);
    }
}
