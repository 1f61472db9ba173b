package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.client.MenuBackground;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_420;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Paints a custom backdrop behind menu screens when one is configured.
 *
 * <p>Applies when no world is loaded, and on {@code class_420} and
 * {@code class_412} screens even over a world. If {@link MenuBackground}
 * drew something, the vanilla background is cancelled.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_437.class)
public abstract class MenuScreenBackgroundMixin {

    @Inject(method = "method_25420", at = @At("HEAD"), cancellable = true)
    private void wifi$menuBackground(class_332 context, int mouseX, int mouseY, float deltaTicks,
            CallbackInfo ci) {
        // The double cast is needed because the compiler doesn't see this mixin class as a
        // class_437.
        class_437 self = (class_437) (Object) this;
        boolean menu = class_310.method_1551().field_1687 == null
                || self instanceof class_420
                || self instanceof class_412;
        // render is only called for menu screens; if it returns false, the vanilla background
        // still draws.
        if (menu && MenuBackground.render(context)) {
            ci.cancel();
        }
    }
}
