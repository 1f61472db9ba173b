/*
 * Replaces the values returned by method_8532, method_8430 and method_8478 on class_1937 while the
 * Ambience module is enabled. Each injection runs at the method's return, takes the computed
 * vanilla value and, only for class_638 instances, swaps in what the matching Ambience override
 * derives from it.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.ambience.Ambience;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1937.class)
public abstract class WorldMixin {

    @Inject(method = "method_8532", at = @At("RETURN"), cancellable = true)
    private void wifi$time(CallbackInfoReturnable<Long> cir) {
        // The instanceof check limits the change to class_638 objects; other class_1937 instances
        // keep their own result.
        if ((Object) this instanceof class_638 && Ambience.active()) {
            cir.setReturnValue(Ambience.get().timeOverride(cir.getReturnValueJ()));
        }
    }

    @Inject(method = "method_8430", at = @At("RETURN"), cancellable = true)
    private void wifi$rain(float tickProgress, CallbackInfoReturnable<Float> cir) {
        if ((Object) this instanceof class_638 && Ambience.active()) {
            // Ambience blends toward its weather target from this vanilla value, and it stores the
            // blend that the thunder override reads later.
            cir.setReturnValue(Ambience.get().rainOverride(cir.getReturnValueF()));
        }
    }

    @Inject(method = "method_8478", at = @At("RETURN"), cancellable = true)
    private void wifi$thunder(float tickProgress, CallbackInfoReturnable<Float> cir) {
        if ((Object) this instanceof class_638 && Ambience.active()) {
            // thunderOverride reads the blend left by the last rainOverride call, so the thunder
            // value depends on method_8430 having been overridden first.
            cir.setReturnValue(Ambience.get().thunderOverride(cir.getReturnValueF()));
        }
    }
}
