/*
 * Intercepts class_853's method_8320 so that positions marked in HiddenBlocks return
 * class_2246.field_10124's default state in place of the real one.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.render.world.HiddenBlocks;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_853;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// hidden blocks read as air in the chunk-compiler's block lookup.
@Environment(EnvType.CLIENT)
@Mixin(class_853.class)
public abstract class ChunkRendererRegionMixin {

    /**
     * Positions are matched by their packed long from method_10063; setReturnValue ends vanilla's
     * lookup, and require = 0 keeps a missing target from failing the load.
     */
    @Inject(method = "method_8320", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void wifi$hidden(class_2338 pos,
                             CallbackInfoReturnable<class_2680> cir) {
        // cheap flag check before the per-position lookup
        if (HiddenBlocks.any && HiddenBlocks.hidden(pos.method_10063()))
            cir.setReturnValue(class_2246.field_10124.method_9564());
    }
}
