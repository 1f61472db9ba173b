/*
 * Hooks the first-person held-item renderer in three groups. Each method_3228 item render is
 * bracketed by HandShader.beginItem at HEAD and endItem at RETURN, so glow sampling sees the
 * current hand, stack and swing progress. The swing and view-model hooks let SwingAnimations and
 * ViewModel replace or add to the arm transforms. The smooth-eating hooks tick SmoothEating once
 * per method_3220 call, then route vanilla's using, time-left, hand and pose queries through its
 * latch, so eating keeps its pose without a re-equip.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.core.util.SmoothEating;
import com.lannevex.wifiVisuals.client.modules.camera.HandShader;
import com.lannevex.wifiVisuals.client.modules.camera.SwingAnimations;
import com.lannevex.wifiVisuals.client.modules.camera.ViewModel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Swing animation hooks + masks for the smooth-eating fake-use latch; hand
 *  glow sampling brackets for held-item renders. */
@Environment(EnvType.CLIENT)
@Mixin(class_759.class)
public abstract class HeldItemRendererMixin {
    /**
     * Stack the renderer last showed for the first slot; compared below with method_6047 and
     * replaced when only eating changed it.
     */
    @Shadow
    private class_1799 field_4047;
    /**
     * Stack the renderer last showed for the second slot; compared below with method_6079.
     */
    @Shadow
    private class_1799 field_4048;

    /** Hand glow samples the held stack for each first-person item render. */
    @Inject(method = "method_3228",
            at = @At("HEAD"))
    private void wifi$beginSwingSample(class_742 player, float tickDelta, float pitch,
                                       class_1268 hand, float swingProgress, class_1799 item,
                                       float equipProgress, class_4587 matrices,
                                       class_11659 queue, int light, CallbackInfo ci) {
        // Opens the per-item sample; it pairs with endItem at RETURN of the same method, so begin
        // and end must stay in step.
        HandShader.beginItem(hand, item, swingProgress);
    }

    @Inject(method = "method_3228",
            at = @At("RETURN"))
    private void wifi$endSwingSample(CallbackInfo ci) {
        HandShader.endItem();
    }

    @Inject(method = "method_3224",
            at = @At("TAIL"), require = 0)
    private void wifi$viewModel(class_4587 matrices, class_1306 arm,
                                float equipProgress, CallbackInfo ci) {
        // Runs at TAIL, after the vanilla arm transform, so ViewModel's changes stack on top of it
        // rather than being overwritten.
        ViewModel.apply(matrices, arm);
    }

    /** Custom swing animations; the vanilla swing transform is skipped when one applies. */
    @Inject(method = "method_65816",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void wifi$swing(float swingProgress, class_4587 matrices, int arm,
                            class_1306 side, CallbackInfo ci) {
        SwingAnimations s = SwingAnimations.active();
        // Cancels only when apply returns true; a null active module, or a false from apply, lets
        // the vanilla swing transform run.
        if (s != null && s.apply(swingProgress, matrices, arm, side)) ci.cancel();
    }

    /** Keeps the held item from dipping while swing animations block it. */
    @Redirect(method = "method_3220",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_75194(F)F"), require = 0)
    private float wifi$noDip(class_746 player, float tickDelta) {
        // While blocksDip is true, a fixed 1 replaces the value the player would report, so the
        // dip computed from it never changes.
        if (SwingAnimations.blocksDip()) return 1f;
        return player.method_75194(tickDelta);
    }

    /** Smooth eating: adopt the new held stacks when they only differ by being
     *  eaten, so no re-equip animation plays. */
    @Inject(method = "method_3220", at = @At("HEAD"), require = 0)
    private void wifi$smoothEating(CallbackInfo ci) {
        // A null local player leaves the renderer untouched and skips ticking the latch.
        class_746 p = class_310.method_1551().field_1724;
        if (p == null) return;
        // Ticks the latch once per method_3220 call, before the stacks are compared.
        SmoothEating.tick(p);
        // Storing the player's current stack makes vanilla see no change, so no re-equip starts
        // when the stacks differ only by being eaten.
        if (SmoothEating.onlyEaten(field_4047, p.method_6047())) field_4047 = p.method_6047();
        if (SmoothEating.onlyEaten(field_4048, p.method_6079())) field_4048 = p.method_6079();
    }

    @Redirect(method = "method_3228",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_742;method_6115()Z",
                    ordinal = 1), require = 0)
    private boolean wifi$eatingUsing(class_742 player) {
        // Only the second method_6115 call (ordinal 1) is redirected; it reports true while either
        // vanilla says so or the smooth-eating latch holds.
        return player.method_6115() || SmoothEating.holding(player);
    }

    @Redirect(method = "method_3228",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_742;method_6014()I",
                    ordinal = 2), require = 0)
    private int wifi$eatingTimeLeft(class_742 player) {
        // Only the third method_6014 call is redirected; while the latch holds, it returns 1 in
        // place of the player's real value.
        return SmoothEating.holding(player) ? 1 : player.method_6014();
    }

    /** Keeps the eating hand while the smooth-eating latch holds. */
    @Redirect(method = "method_3228",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_742;method_6058()Lnet/minecraft/class_1268;",
                    ordinal = 1), require = 0)
    private class_1268 wifi$eatingHand(class_742 player) {
        // The latched hand replaces the player's current hand only while the latch holds.
        return SmoothEating.holding(player) ? SmoothEating.hand() : player.method_6058();
    }

    /** The use time feeding the eating pose goes through the smooth-eating latch. */
    @Redirect(method = "method_3218",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1657;method_6014()I"), require = 0)
    private int wifi$eatingPose(class_1657 player) {
        // useTimeLeft receives vanilla's value and decides what the eating pose sees.
        return SmoothEating.useTimeLeft(player, player.method_6014());
    }
}
