package com.lannevex.wifiVisuals.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4224;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the private static factory {@code method_19638} of {@code class_4224}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4224.class)
public interface SourceInvoker {

    @Invoker("method_19638")
    static class_4224 wifi$create() {
        // Mixin replaces this body; reaching it means the invoker wasn't applied.
        throw new AssertionError();
    }
}
