/*
 * Lets the hand shader force an item stack's boolean method_7958 to return true; otherwise the
 * vanilla check decides as usual.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.camera.HandShader;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1799.class)
public abstract class HandItemGlintMixin {
    @Inject(method = "method_7958", at = @At("HEAD"),
            cancellable = true)
    private void wifi$handGlint(CallbackInfoReturnable<Boolean> cir) {
        // The double cast turns the mixin instance into the target stack. A false from glints
        // leaves the vanilla answer untouched, so this hook can add glints but never remove them.
        if (HandShader.glints((class_1799) (Object) this))
            cir.setReturnValue(true);
    }
}
