/*
 * Skips or cancels vanilla HUD drawing based on the active CleanView and Crosshair settings. Each
 * overlay hook looks up CleanView.active() itself and does nothing when it is null, so with no
 * active module every overlay draws as in vanilla.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.lannevex.wifiVisuals.client.modules.world.CleanView;
import com.lannevex.wifiVisuals.client.modules.world.Crosshair;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hide toggles for vanilla HUD overlays and the vanilla crosshair.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class InGameHudMixin {

    /** Skip the vanilla crosshair sprite when a custom crosshair replaces it. */
    @Redirect(method = "method_1736",
            at = @At(value = "INVOKE", target =
                    "Lnet/minecraft/class_332;method_52706(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIII)V"), require = 0)
    private void wifi$hideVanillaCrosshair(class_332 ctx, RenderPipeline pipeline,
                                           class_2960 sprite, int x, int y, int w, int h) {
        // The sprite path is compared, so other sprites drawn through this call still render; e.g.
        // with hidesVanilla true, a sprite with path hud/crosshair is dropped while any other path
        // is drawn.
        if (Crosshair.hidesVanilla()
                && "hud/crosshair".equals(sprite.method_12832())) return;
        // Forwards the original arguments unchanged so that, apart from the skipped crosshair,
        // drawing matches vanilla.
        ctx.method_52706(pipeline, sprite, x, y, w, h);
    }

    /**
     * Cancelled at HEAD, so none of the vignette drawing runs while its toggle is on.
     */
    @Inject(method = "method_1735",
            at = @At("HEAD"), cancellable = true)
    private void wifi$vignette(class_332 context, class_1297 entity, CallbackInfo ci) {
        CleanView c = CleanView.active();
        if (c != null && c.vignette.on()) ci.cancel();
    }

    /**
     * Same pattern for the portal overlay; the nausea strength argument is not consulted.
     */
    @Inject(method = "method_1746", at = @At("HEAD"),
            cancellable = true)
    private void wifi$portal(class_332 context, float nauseaStrength, CallbackInfo ci) {
        CleanView c = CleanView.active();
        if (c != null && c.portal.on()) ci.cancel();
    }

    /**
     * Same pattern for the nausea overlay, driven by its own toggle.
     */
    @Inject(method = "method_61980",
            at = @At("HEAD"), cancellable = true)
    private void wifi$nausea(class_332 context, float nauseaStrength, CallbackInfo ci) {
        CleanView c = CleanView.active();
        if (c != null && c.nausea.on()) ci.cancel();
    }

    /**
     * Same pattern for the spyglass overlay; the scale argument is not consulted.
     */
    @Inject(method = "method_32598", at = @At("HEAD"), cancellable = true)
    private void wifi$spyglass(class_332 context, float scale, CallbackInfo ci) {
        CleanView c = CleanView.active();
        if (c != null && c.spyglass.on()) ci.cancel();
    }

    /** The carved-pumpkin overlay, matched by texture path. */
    @Inject(method = "method_31977",
            at = @At("HEAD"), cancellable = true)
    private void wifi$overlay(class_332 context, class_2960 texture,
                              float opacity, CallbackInfo ci) {
        CleanView c = CleanView.active();
        // Uses contains, not equals, so any texture path with pumpkin anywhere in it is cancelled,
        // while other textures drawn through method_31977 still render.
        if (c != null && c.pumpkin.on()
                && texture.method_12832().contains("pumpkin")) ci.cancel();
    }
}
