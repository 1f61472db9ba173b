package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.core.Events;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.modules.camera.CameraTweaks;
import com.lannevex.wifiVisuals.client.modules.camera.HandShader;
import com.lannevex.wifiVisuals.client.modules.camera.ViewRatio;
import com.lannevex.wifiVisuals.client.modules.camera.Zoom;
import com.lannevex.wifiVisuals.client.render.post.PostFx;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/** Frame pipeline hooks + camera/view mods around the world and hand render. */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererMixin {

    /** Start of every frame: close any open hand pass, then tick the frame clock. */
    @Inject(method = "method_3192", at = @At("HEAD"))
    private void wifi$frame(class_9779 tickCounter, boolean tick, CallbackInfo ci) {
        // Runs before Frame.tick so the new frame's tick never happens while a hand pass is open.
        HandShader.endHandRender(); // defensive: never start a frame inside a hand pass
        Frame.tick();
    }

    /** Widescreen stretch on the x scale of the projection matrix. */
    @Inject(method = "method_22973", at = @At("RETURN"), require = 0)
    private void wifi$viewRatio(float fov, CallbackInfoReturnable<Matrix4f> cir) {
        // A stretch of exactly 1 leaves the matrix alone. With require = 0 the mixin still loads
        // if method_22973 cannot be matched.
        float s = ViewRatio.stretch();
        if (s != 1f && cir.getReturnValue() != null) {
            // Scales only m00, the horizontal term. For example, s = 1.25 turns m00 = 1.0 into
            // 1.25 and leaves vertical scale as it was.
            cir.getReturnValue().m00(cir.getReturnValue().m00() * s);
        }
    }

    /**
     * The two multipliers compose. Zoom 0.25 with a camera-effect 0.8 gives 0.2, so a returned 70
     * becomes 14. A product of exactly 1 keeps the original value.
     */
    @Inject(method = "method_3196",
            at = @At("RETURN"), cancellable = true)
    private void wifi$zoom(class_4184 camera, float tickProgress, boolean changingFov,
                           CallbackInfoReturnable<Float> cir) {
        float mul = Zoom.fovMultiplier() * CameraFx.fovMultiplier();
        if (mul != 1f) cir.setReturnValue(cir.getReturnValueF() * mul);
    }

    /**
     * Shake is applied before the hurt-cam check, so it still runs when the vanilla tilt is
     * cancelled.
     */
    @Inject(method = "method_3198", at = @At("HEAD"),
            cancellable = true)
    private void wifi$noHurtCam(class_4587 matrices, float tickProgress, CallbackInfo ci) {
        CameraFx.applyShake(matrices);
        CameraTweaks c = CameraTweaks.active();
        if (c != null && c.noHurtCam.on()) ci.cancel();
    }

    /** After the hand pass: close it and notify the post chain. */
    @Inject(method = "method_3172", at = @At("RETURN"))
    private void wifi$handRendered(CallbackInfo ci) {
        // Paired with beginHandRender at HEAD. When wifi$hideHand cancels, this RETURN hook does
        // not run, so nothing was opened.
        HandShader.endHandRender();
        PostFx.handRendered();
    }

    /** Hide the first-person hand while zoomed; otherwise open the hand pass. */
    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void wifi$hideHand(float tickProgress, boolean sleeping, Matrix4f positionMatrix,
                               CallbackInfo ci) {
        // A cancelled hand render never calls beginHandRender, so no pass is left open.
        if (Zoom.hidesHand()) ci.cancel();
        else HandShader.beginHandRender();
    }

    /** Capture the hand projection parameters. */
    @ModifyArgs(method = "method_3188", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_11279;method_71095(IIF)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"))
    private void wifi$captureHandProjection(Args args) {
        // Arguments are only read and pass through unchanged. The casts follow the target's (IIF)
        // signature.
        HandShader.setPerspective((Integer) args.get(0), (Integer) args.get(1), (Float) args.get(2));
    }

    /**
     * RETURN runs after the whole method, including the hand projection captured above.
     */
    @Inject(method = "method_3188", at = @At("RETURN"))
    private void wifi$afterHand(class_9779 tickCounter, CallbackInfo ci) {
        PostFx.afterHand();
    }

    /** Right after the world render: run the world post pass and the after-post listeners. */
    @Inject(method = "method_3188",
            at = @At(value = "INVOKE", target =
                    "Lnet/minecraft/class_761;method_22710(Lnet/minecraft/class_9922;Lnet/minecraft/class_9779;ZLnet/minecraft/class_4184;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lorg/joml/Vector4f;Z)V",
                    shift = At.Shift.AFTER))
    private void wifi$afterWorld(class_9779 tickCounter, CallbackInfo ci) {
        // Shift AFTER places this just after the method_22710 call. The world post pass always
        // runs before the after-post listeners.
        PostFx.afterWorld(tickCounter.method_60637(true));
        Events.onAfterPost(tickCounter.method_60637(true));
    }
}
