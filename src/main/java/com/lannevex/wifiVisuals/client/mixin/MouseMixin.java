package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.core.Input;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.hud.HudClicks;
import com.lannevex.wifiVisuals.client.modules.camera.Zoom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two GLFW mouse hooks, dispatched by whether a screen is open:
 *
 * <p>In game (no screen): buttons go to {@link Input} first, which may
 * consume them. Scroll drives Zoom while zooming.
 *
 * <p>Screen open: the HUD editor grabs the left click while it is active.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public abstract class MouseMixin {

    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void wifi$onMouseButton(long window, class_11910 input, int action, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // Events from any other window are ignored and reach vanilla untouched.
        if (window != mc.method_22683().method_4490()) return;

        if (mc.field_1755 == null) {
            // Action 1 is GLFW_PRESS, so releases reach Input as false; buttons Input doesn't
            // consume still fall through to vanilla.
            if (Input.mouseButton(input.comp_4801(), action == 1)) ci.cancel();
            return;
        }
        // Screen open: the HUD editor grabs the left click.
        if (action == 1 && input.comp_4801() == 0 && HudClicks.active()
                && HudClicks.click(mc.field_1729.method_68879(mc.method_22683()),
                        mc.field_1729.method_68883(mc.method_22683()))) {
            // Only a press of button 0 (GLFW left) that click accepts is swallowed; releases and
            // other buttons reach the screen.
            ci.cancel();
        }
    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void wifi$onScroll(long window, double horizontalAmount, double verticalAmount, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // Scroll is left alone while a screen is open or before modules exist.
        if (mc.field_1755 != null || Wifi.modules() == null) return;

        Zoom zoom = Wifi.modules().get(Zoom.class);
        // Without an active zoom, or when onScroll declines, vanilla scroll handling runs.
        if (zoom != null && zoom.isZooming() && zoom.onScroll(verticalAmount)) ci.cancel();
    }
}
