package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.ambience.AmbientParticles;
import com.lannevex.wifiVisuals.client.modules.ambience.BetterRain;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12077;
import net.minecraft.class_243;
import net.minecraft.class_4597;
import net.minecraft.class_9976;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets Better Rain and Ambient Particles replace vanilla precipitation by
 * clearing vanilla's rain and snow lists before they are drawn.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_9976.class)
public abstract class WeatherRenderingMixin {

    /**
     * Runs at HEAD, so BetterRain.render is called on every pass before either list is cleared.
     */
    @Inject(method = "method_62320", at = @At("HEAD"))
    private void wifi$precipitation(class_4597 vertexConsumers, class_243 cameraPos,
            class_12077 weatherState, CallbackInfo ci) {
        // Better Rain draws its own precipitation; when it does, vanilla rain is cleared.
        boolean apply = BetterRain.render(cameraPos, weatherState.field_63103);
        // apply is computed first because the snow rule below only counts replacesSnow when Better
        // Rain applied.
        if (apply) weatherState.field_63101.clear();
        // Vanilla snow goes when ambient particles hide it, or when Better Rain replaces it.
        if (AmbientParticles.hidesVanillaSnow() || (apply && BetterRain.replacesSnow())) weatherState.field_63102.clear();
    }
}
