package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.camera.SwingAnimations;
import com.lannevex.wifiVisuals.client.modules.entity.KillEffects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swing duration override for the local player, and death hooks for kill effects.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1309.class)
public abstract class LivingEntityMixin {
    @Inject(method = "method_6028", at = @At("RETURN"),
            cancellable = true)
    private void wifi$swingDuration(CallbackInfoReturnable<Integer> cir) {
        SwingAnimations s = SwingAnimations.active();
        // Identity check: only the local player's duration changes. Other entities, or no local
        // player, keep the vanilla value.
        if (s != null && (Object) this == class_310.method_1551().field_1724)
            cir.setReturnValue(s.swingDuration(cir.getReturnValueI()));
    }

    /** Status 3 is the death status; everything else passes through untouched. */
    @Inject(method = "method_5711",
            at = @At("HEAD"))
    private void wifi$deathStatus(byte status, CallbackInfo ci) {
        if (status == 3) KillEffects.diedStatus((class_1309) (Object) this);
    }

    /** Skips the vanilla death effect for entities handled by kill effects. */
    @Inject(method = "method_36549",
            at = @At("HEAD"), cancellable = true)
    private void wifi$noDeathPoof(CallbackInfo ci) {
        // Cancelling at HEAD skips method_36549 entirely for entities KillEffects.hides accepts.
        if (KillEffects.hides((class_1309) (Object) this)) ci.cancel();
    }
}
