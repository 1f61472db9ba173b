/*
 * Changes class_758's fog in two places. After method_62185 computes the color, CustomSky and then
 * Fog receive it. At the head of method_71110, two float arguments are replaced when Fog or
 * Atmosphere asks to hide vanilla fog. Both replacements ask hidden(), so start and end move
 * together.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.ambience.Atmosphere;
import com.lannevex.wifiVisuals.client.modules.ambience.CustomSky;
import com.lannevex.wifiVisuals.client.modules.ambience.Fog;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_758;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_758.class)
public abstract class FogRendererMixin {

    /** lets CustomSky and Fog adjust the vanilla fog color. */
    @Inject(method = "method_62185", at = @At("RETURN"))
    private void wifi$fogColor(class_4184 camera, float tickProgress,
                               class_638 world, int viewDistance,
                               float skyDarkness,
                               CallbackInfoReturnable<Vector4f> cir) {
        // Both receive the same returned Vector4f in this order, so any in-place change stays in
        // the result and Fog sees CustomSky's changes.
        CustomSky.tintVanillaFog(cir.getReturnValue(), camera);
        Fog.onVanillaFogColor(cir.getReturnValue(), camera);
    }

    /** whether vanilla's render-distance fog should be pushed out of view. */
    private static boolean hidden() {
        // True if either module asks, and both modules are checked separately on every call.
        return Fog.hidesVanillaFog() || Atmosphere.hidesVanillaFog();
    }

    @ModifyVariable(method = "method_71110(Ljava/nio/ByteBuffer;ILorg/joml/Vector4f;FFFFFF)V",
                    at = @At("HEAD"), ordinal = 2, argsOnly = true)
    private float wifi$renderDistanceStart(float v, ByteBuffer b, int i, Vector4f f,
            float ee, float ef, float rs, float re) {
        // ordinal 2 is the third float argument and re is the fourth; when hidden, the start
        // becomes 0.985 times re, so 256 gives 252.16.
        return hidden() ? re * 0.985f : v;
    }

    @ModifyVariable(method = "method_71110(Ljava/nio/ByteBuffer;ILorg/joml/Vector4f;FFFFFF)V",
                    at = @At("HEAD"), ordinal = 3, argsOnly = true)
    private float wifi$renderDistanceEnd(float v) {
        // The fourth float argument becomes a fixed 100001 whatever vanilla passed.
        return hidden() ? 100001f : v;
    }
}
