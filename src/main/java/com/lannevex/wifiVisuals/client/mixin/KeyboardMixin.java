/*
 * Offers key presses to the mod's Input bindings before vanilla handles them, and cancels the
 * vanilla handler when a binding consumes the key.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.core.Input;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_309;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_309.class)
public abstract class KeyboardMixin {
    @Inject(method = "method_1466",
            at = @At("HEAD"), cancellable = true)
    private void wifi$onKey(long window, int action, class_11908 input, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // Only presses are offered, never releases or repeats, and only while field_1755 is null.
        if (action != GLFW.GLFW_PRESS || mc.field_1755 != null) return;
        // Events whose window handle is not the game window's method_4490 handle are ignored.
        if (window != mc.method_22683().method_4490()) return;
        if (Input.keyPressed(input.method_74228(), input.comp_4796())) {
            ci.cancel(); // key consumed by a binding
        }
    }
}
