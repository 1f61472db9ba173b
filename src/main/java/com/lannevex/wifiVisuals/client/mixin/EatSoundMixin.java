/*
 * Redirects the sound call in class_10124's method_62843: when comp_3086 is class_1839.field_8950,
 * EatSounds.playBite gets the sound; otherwise vanilla's call runs with the same sound, volume and
 * pitch.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.modules.entity.EatSounds;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10124;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_3414;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Environment(EnvType.CLIENT)
@Mixin(class_10124.class)
public abstract class EatSoundMixin {

    @Redirect(
            method = "method_62843",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_1309;method_5783(Lnet/minecraft/class_3414;FF)V"))
    private void wifi$eatSound(class_1309 eater, class_3414 sound, float volume, float pitch,
                        class_5819 random, class_1309 user, class_1799 stack, int particles) {
        // The cast through Object reaches this target instance; the handler's trailing parameters
        // capture the target's arguments, and only particles exactly 16 gives true.
        if (((class_10124) (Object) this).comp_3086() == class_1839.field_8950)
            EatSounds.playBite(eater, stack, sound, volume, pitch, particles == 16);
        else
            eater.method_5783(sound, volume, pitch);
    }
}
