/*
 * Lets MenuBackground draw the background of the class_3928 screen, cancelling vanilla's
 * background only when render reports that it drew one.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.client.MenuBackground;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_3928;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the custom menu background on the loading screen when it renders one. */
@Environment(EnvType.CLIENT)
@Mixin(class_3928.class)
public abstract class LoadingBackgroundMixin {
    @Inject(method = "method_25420",
            at = @At("HEAD"), cancellable = true)
    private void wifi$loadingBackground(class_332 context, int mouseX, int mouseY,
                                        float deltaTicks, CallbackInfo ci) {
        // A false return lets the vanilla background draw as usual; the mouse position and delta
        // arguments are not used.
        if (MenuBackground.render(context)) ci.cancel();
    }
}
