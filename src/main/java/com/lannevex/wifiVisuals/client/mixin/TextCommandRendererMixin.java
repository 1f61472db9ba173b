package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.render.world.HologramText;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11691;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets {@code method_73017}: {@link HologramText} window 2 is open while
 * it runs and reset to 0 when it returns, so {@link TextRendererMixin} knows
 * which text draws come from that pass.
 *
 * <p>{@code require = 0}: if the method can't be found, the hooks are skipped
 * and vanilla text keeps rendering.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_11691.class)
public abstract class TextCommandRendererMixin {

    /**
     * Both hooks target the same method, so with require = 0 they are applied or skipped together.
     */
    @Inject(method = "method_73017", at = @At("HEAD"), require = 0)
    private void wifi$textsStart(CallbackInfo ci) {
        HologramText.window(2);
    }

    @Inject(method = "method_73017", at = @At("RETURN"), require = 0)
    private void wifi$textsEnd(CallbackInfo ci) {
        // 0 closes the window; TextRendererMixin reports nothing at 0.
        HologramText.window(0);
    }
}
