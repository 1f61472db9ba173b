/*
 * Redirects every method_22905(FFF) call inside class_953's method_62550 so each of its three
 * arguments is multiplied by a factor from BigPearls before the matrix receives it.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.entity.BigPearls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10072;
import net.minecraft.class_1299;
import net.minecraft.class_4587;
import net.minecraft.class_953;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Environment(EnvType.CLIENT)
@Mixin(class_953.class)
public abstract class BigPearlsMixin {

    /**
     * The trailing class_10072 parameter captures the target method's first argument, so the state
     * is available inside the redirect handler.
     */
    @Redirect(
            method = "method_62550(Lnet/minecraft/class_10072;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_4587;method_22905(FFF)V"))
    private void wifi$pearlScale(class_4587 matrix, float x, float y, float z,
                                  class_10072 state) {
        // The flag given to BigPearls.scale is whether field_58171 is class_1299.field_6082; a
        // factor of 2 turns (0.5, 0.5, 0.5) into (1, 1, 1).
        float scale = BigPearls.scale(state.field_58171 == class_1299.field_6082);
        matrix.method_22905(x * scale, y * scale, z * scale);
    }
}
