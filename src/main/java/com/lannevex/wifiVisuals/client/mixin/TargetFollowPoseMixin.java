/*
 * Injects into class_898's method_72976 just after its first method_22904 call on the matrix
 * stack. It then passes the render state, the current top pose matrix, and the state's two fields
 * to TargetHud.captureFollowPose. The hook never cancels, so vanilla rendering continues unchanged
 * after the capture.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.hud.TargetHud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_4587;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands {@link TargetHud} the entity's pose matrix right after the render
 * dispatcher's first translate, together with the state's
 * {@code field_53329}/{@code field_53330} values.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public abstract class TargetFollowPoseMixin {

    /**
     * ordinal = 0 selects only the first method_22904 call, and Shift.AFTER runs the hook once it
     * returns. The captured matrix therefore includes that translate but none of the transforms
     * applied later in the method.
     */
    @Inject(method = "method_72976(Lnet/minecraft/class_10017;Lnet/minecraft/class_12075;DDDLnet/minecraft/class_4587;Lnet/minecraft/class_11659;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_22904(DDD)V",
                    ordinal = 0, shift = At.Shift.AFTER))
    private void wifi$captureTargetPose(class_10017 state, class_12075 camera, double x, double y,
                                        double z, class_4587 matrices,
                                        class_11659 queue, CallbackInfo ci) {
        // Captured right after the first translate.
        TargetHud.captureFollowPose(state,
                matrices.method_23760().method_23761(),
                state.field_53329, state.field_53330);
    }
}
