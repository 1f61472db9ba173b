package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.entity.SeeThrough;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1007;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gear Hider: forces {@code method_62606} to {@code false} for player states
 * whose {@link SeeThrough#fade} value means their gear should be hidden.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class PlayerEntityRendererMixin {

    /**
     * The full descriptor pins the one overload that takes class_10055.
     */
    @Inject(method = "method_62606(Lnet/minecraft/class_10055;)Z", at = @At("HEAD"), cancellable = true)
    private void wifi$hideGear(class_10055 state, CallbackInfoReturnable<Boolean> cir) {
        // Only a hiding fade forces false; otherwise vanilla computes the result as usual. The six
        // state fields feed fade in this order.
        if (SeeThrough.hidesGear(SeeThrough.fade(state.field_53528, state.field_53325, state.field_53326,
                state.field_53327, state.field_53329, state.field_53330))) cir.setReturnValue(false);
    }
}
