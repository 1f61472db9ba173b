/*
 * Hooks both ends of class_572's method_17087 so PlayerAnimations can change limb motion for
 * class_10055 states. At the head it may zero field_53451 before vanilla reads it. At the tail,
 * after vanilla has posed the model, it hands the four shadowed parts to PlayerAnimations.pose.
 * Both hooks call wifi$special, so for a given state the stop decision and the pose get the same
 * flag.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.entity.PlayerAnimations;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_1306;
import net.minecraft.class_4050;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * applies PlayerAnimations to the arm and leg parts of player models.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_572.class)
public abstract class BipedEntityModelMixin {

    /**
     * The four parts are passed to PlayerAnimations.pose in this order, which has to match its
     * parameter order.
     */
    @Shadow @Final public class_630 field_3401;
    @Shadow @Final public class_630 field_27433;
    @Shadow @Final public class_630 field_3392;
    @Shadow @Final public class_630 field_3397;

    /** clears the walk swing when PlayerAnimations asks for it. */
    @Inject(method = "method_17087(Lnet/minecraft/class_10034;)V", at = @At("HEAD"))
    private void wifi$noWalk(class_10034 state, CallbackInfo ci) {
        // States that are not class_10055 pass through untouched; the write happens before vanilla
        // runs, so vanilla reads 0 for field_53451 in this call.
        if (state instanceof class_10055 p
                && PlayerAnimations.stopsWalk(p.field_53528, wifi$special(p)))
            p.field_53451 = 0.0F;
    }

    @Inject(method = "method_17087(Lnet/minecraft/class_10034;)V",
            at = @At("TAIL"))
    private void wifi$pose(class_10034 state, CallbackInfo ci) {
        // Runs after vanilla has set the part rotations, so what PlayerAnimations.pose writes is
        // not overwritten by vanilla within this call; the handedness check is reduced to a
        // boolean.
        if (state instanceof class_10055 p)
            PlayerAnimations.pose(p.field_53528, wifi$special(p),
                    p.field_53328, p.field_63604, p.field_53408 == class_1306.field_6183,
                    field_3401, field_27433, field_3392, field_3397);
    }

    /** states and poses that PlayerAnimations treats specially. */
    @Unique
    private static boolean wifi$special(class_10055 p) {
        // True when either boolean field is set or method_62613 reports class_4050.field_18078.
        return p.field_53412 || p.field_53411 || p.method_62613(class_4050.field_18078);
    }
}
