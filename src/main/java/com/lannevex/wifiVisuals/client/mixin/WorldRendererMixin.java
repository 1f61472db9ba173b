/*
 * Hooks class_761 so that PostFx and TargetHud are fed during each method_22710 pass. At the head
 * of that method the position and basic projection matrices go to PostFx and TargetHud opens its
 * follow pass. Each return of method_72914 in between hands the entity and its class_10017 result
 * to TargetHud. The pass is closed at method_22710's return. Inside method_62214, PostFx is told
 * just before the method_73002 call and again before the "translucent" string call, which brackets
 * the work done between those two points.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.lannevex.wifiVisuals.client.modules.hud.TargetHud;
import com.lannevex.wifiVisuals.client.render.post.PostFx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_4184;
import net.minecraft.class_761;
import net.minecraft.class_9779;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class WorldRendererMixin {
    @Inject(method = "method_72914", at = @At("RETURN"))
    private void wifi$captureTargetPose(
        class_1297 entity,
        float tickDelta,
        CallbackInfoReturnable<class_10017> cir
    ) {
        TargetHud.registerFollowState(entity, cir.getReturnValue());
    }

    @Inject(method = "method_22710", at = @At("RETURN"))
    private void wifi$finishFollowWorld(CallbackInfo ci) {
        TargetHud.finishFollowWorld();
    }

    /**
     * Pairs with the RETURN hook above, so beginFollowWorld and finishFollowWorld wrap every
     * registerFollowState call made during the same pass.
     */
    @Inject(method = "method_22710", at = @At("HEAD"))
    private void wifi$captureMatrices(
        class_9922 allocator,
        class_9779 tickCounter,
        boolean renderBlockOutline,
        class_4184 camera,
        Matrix4f positionMatrix,
        Matrix4f basicProjectionMatrix,
        Matrix4f projectionMatrix,
        GpuBufferSlice fogBuffer,
        Vector4f fogColor,
        boolean renderSky,
        CallbackInfo ci
    ) {
        PostFx.capture(positionMatrix, basicProjectionMatrix);
        TargetHud.beginFollowWorld();
    }

    /**
     * With require = 0 the mixin still applies when the target call is missing, and this hook then
     * simply never runs.
     */
    @Inject(
        method = "method_62214",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11684;method_73002()V"),
        require = 0
    )
    private void wifi$beforeEntityDraw(CallbackInfo ci) {
        PostFx.beforeEntities(true);
    }

    /**
     * INVOKE_STRING with ldc=translucent matches only the method_15396 call whose constant
     * argument is "translucent". If that call is absent, afterEntities is not called.
     */
    @Inject(
        method = "method_62214",
        at = @At(
            value = "INVOKE_STRING",
            target = "Lnet/minecraft/class_3695;method_15396(Ljava/lang/String;)V",
            args = "ldc=translucent"
        ),
        require = 0
    )
    private void wifi$afterEntityDraw(CallbackInfo ci) {
        PostFx.afterEntities();
    }
}
