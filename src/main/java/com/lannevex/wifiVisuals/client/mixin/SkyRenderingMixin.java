/*
 * Adds hooks to class_9975. One RETURN hook copies the finished sky render state into static
 * SkyState fields so other code can read them. Several HEAD hooks cancel individual vanilla draws.
 * This class keeps no state of its own, and each cancel decision comes from a fresh static
 * CustomSky query on every call. The glow band and the dark overdraw share replacesVanilla(). The
 * top sky uses renderSky(), so it can be suppressed under a different condition. The sun and moon
 * share hidesSun().
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.ambience.Ambience;
import com.lannevex.wifiVisuals.client.modules.ambience.CustomSky;
import com.lannevex.wifiVisuals.client.render.world.SkyState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12076;
import net.minecraft.class_12131;
import net.minecraft.class_2874;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sky Modifier hooks: captures the sky render state into {@link SkyState}
 * (after the Ambience tint), and lets {@link CustomSky} cancel the vanilla
 * sky, glow, dark overdraw, stars, sun and moon.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_9975.class)
public abstract class SkyRenderingMixin {

    /**
     * RETURN, so the state fields already hold vanilla's computed values when they are tinted and
     * copied.
     */
    @Inject(method = "method_74926", at = @At("RETURN"))
    private void wifi$capture(class_638 world, float renderTickProgress, class_4184 camera,
            class_12076 state, CallbackInfo ci) {
        // Ambience tints before the capture, so SkyState sees the tinted color.
        if (Ambience.active()) {
            // The tinted color is written back into the state object itself, not only into
            // SkyState, so it replaces vanilla's value there.
            state.field_63097 = Ambience.get()
                    .tintSky(state.field_63097);
        }

        SkyState.skyColor = state.field_63097;
        SkyState.starBrightness = state.field_63094;
        SkyState.rainGradient = state.field_63093;
        // Reference comparison against that single constant; any other value gives false.
        SkyState.overworldSky = state.field_64464 == class_2874.class_12326.field_64386;
    }

    @Inject(method = "method_62302", at = @At("HEAD"), cancellable = true)
    private void wifi$topSky(int skyColor, CallbackInfo ci) {
        // When renderSky() reports true, vanilla's top sky is skipped entirely for this call.
        if (CustomSky.renderSky()) ci.cancel();
    }

    /** The glowing sky band. */
    @Inject(method = "method_62306", at = @At("HEAD"), cancellable = true)
    private void wifi$glowingSky(class_4587 matrices, float angle, int skyColor, CallbackInfo ci) {
        if (CustomSky.replacesVanilla()) ci.cancel();
    }

    /** The dark lower-half overdraw. */
    @Inject(method = "method_62305", at = @At("HEAD"), cancellable = true)
    private void wifi$skyDark(CallbackInfo ci) {
        if (CustomSky.replacesVanilla()) ci.cancel();
    }

    @Inject(method = "method_62310", at = @At("HEAD"), cancellable = true)
    private void wifi$stars(float brightness, class_4587 matrices, CallbackInfo ci) {
        // Brightness is not consulted, so stars are hidden even at full brightness.
        if (CustomSky.hidesStars()) ci.cancel();
    }

    @Inject(method = "method_62303", at = @At("HEAD"), cancellable = true)
    private void wifi$sun(float brightness, class_4587 matrices, CallbackInfo ci) {
        if (CustomSky.hidesSun()) ci.cancel();
    }

    /** Every moon phase, not one. */
    @Inject(method = "method_62304", at = @At("HEAD"), cancellable = true)
    private void wifi$moon(class_12131 moonPhase, float brightness, class_4587 matrices,
            CallbackInfo ci) {
        // Reuses hidesSun(), so the moon is hidden exactly when the sun is, and moonPhase is
        // ignored.
        if (CustomSky.hidesSun()) ci.cancel();
    }
}
