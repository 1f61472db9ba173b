/*
 * Head hook on a static class_641 method that vanilla skips for the built-in server; other servers
 * pass through untouched.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.gui.PinnedServerList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_641;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the built-in server from being written into the saved server list.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_641.class)
public abstract class PinnedServerPersistenceMixin {

    /**
     * Static because method_2986 is static; the handler takes the same server argument plus the
     * callback.
     */
    @Inject(method = "method_2986", at = @At("HEAD"), cancellable = true)
    private static void wifi$keepBuiltInServerTransient(class_642 server, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method body, so isBuiltIn alone decides which entries
        // are left out.
        if (PinnedServerList.isBuiltIn(server)) ci.cancel();
    }
}
