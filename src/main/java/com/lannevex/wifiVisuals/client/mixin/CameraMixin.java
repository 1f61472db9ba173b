/*
 * Lets two features override the camera. At the end of class_4184's method_19321, LivePreview can
 * force rotation and position, and at the start of method_19318, CameraTweaks can replace the
 * distance argument. Both hooks read static state on every call, and this class stores nothing
 * itself.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.gui.preview.LivePreview;
import com.lannevex.wifiVisuals.client.modules.camera.CameraTweaks;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class CameraMixin {

    @Shadow protected abstract void method_19327(double x, double y, double z);
    @Shadow protected abstract void method_19325(float yaw, float pitch);

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void wifi$livePreview(CallbackInfo ci) {
        // A null array means no override; because this runs at the tail, the values set here
        // replace what vanilla computed.
        double[] c = LivePreview.camera();
        if (c == null) return;
        // live preview sets the rotation, and the position when flagged in c[5]
        method_19325((float) c[3], (float) c[4]);
        // The flag is compared against 0.5, so 1.0 moves the camera and 0.0 keeps vanilla's
        // position.
        if (c[5] > 0.5) method_19327(c[0], c[1], c[2]);
    }

    @ModifyVariable(method = "method_19318", at = @At("HEAD"), argsOnly = true)
    private float wifi$distance(float distance) {
        // With no active CameraTweaks the vanilla distance is returned unchanged; otherwise
        // c.distance's result is what method_19318 receives.
        CameraTweaks c = CameraTweaks.active();
        return c != null ? c.distance(distance) : distance;
    }
}
