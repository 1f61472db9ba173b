package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.core.util.CustomSounds;
import com.lannevex.wifiVisuals.client.modules.entity.HitSounds;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1113;
import net.minecraft.class_1140;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mutes: sounds that {@link HitSounds} says to mute never start playing, and
 * {@link CustomSounds} is invalidated whenever all sounds stop.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1140.class)
public abstract class SoundSystemMixin {

    /**
     * Not cancellable: vanilla's stop always runs after the cache is invalidated.
     */
    @Inject(method = "method_4856()V", at = @At("HEAD"))
    private void wifi$stop(CallbackInfo ci) {
        // All sounds are stopping; drop cached custom sounds.
        CustomSounds.invalidate();
    }

    @Inject(method = "method_4854(Lnet/minecraft/class_1113;)Lnet/minecraft/class_1140$class_11518;",
            at = @At("HEAD"), cancellable = true)
    private void wifi$mute(class_1113 sound, CallbackInfoReturnable<class_1140.class_11518> cir) {
        // A null sound is never checked against HitSounds and goes on to vanilla.
        if (sound != null && HitSounds.mutes(sound)) {
            // The vanilla body is skipped and this constant returned in its place.
            cir.setReturnValue(class_1140.class_11518.field_60956);
        }
    }
}
