package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.ambience.Fullbright;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_7172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fullbright: intercepts the gamma option's value getter and replaces the
 * value with {@link Fullbright#gamma} when that differs.
 *
 * <p>Identity ({@code ==}), not {@code equals}: only this exact option
 * instance is overridden.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_7172.class)
public abstract class SimpleOptionMixin<T> {

    /**
     * Runs at RETURN so the vanilla value is read first and handed to Fullbright.gamma.
     */
    @Inject(method = "method_41753", at = @At("RETURN"), cancellable = true)
    private void wifi$gamma(CallbackInfoReturnable<T> cir) {
        final class_310 mc = class_310.method_1551();
        // Null-guard before touching the options.
        if (mc == null || mc.field_1690 == null) return;
        // Every class_7172 instance shares this hook; only the one method_42473 returns is
        // changed.
        if ((Object) this != mc.field_1690.method_42473()) return;

        final T value = cir.getReturnValue();
        // Only Double values are adjusted.
        if (value instanceof Double d) {
            final double lifted = Fullbright.gamma(d);
            // An unchanged value leaves vanilla's return object in place.
            if (lifted != d) {
                // The cast holds because the value was already a Double, so T is Double here.
                @SuppressWarnings("unchecked")
                final T overridden = (T) Double.valueOf(lifted);
                cir.setReturnValue(overridden);
            }
        }
    }
}
