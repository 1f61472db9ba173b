/*
 * Passes incoming packets to the client trackers. Time packets sample ServerTickRate. Equipment
 * packets give EatTracker the old and new stack per slot. Sound packets go to EatSounds at the
 * head and are checked at the tail for one sound. Both method_11146 hooks wrap the same handler,
 * so when the head hook cancels, the tail hook never runs for that packet.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.mojang.datafixers.util.Pair;
import com.lannevex.wifiVisuals.client.core.EatTracker;
import com.lannevex.wifiVisuals.client.core.ServerTickRate;
import com.lannevex.wifiVisuals.client.modules.entity.EatSounds;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2744;
import net.minecraft.class_2761;
import net.minecraft.class_2767;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_634;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerMixin {

    @Inject(method = "method_11079", at = @At("TAIL"))
    private void wifi$serverTime(class_2761 packet, CallbackInfo ci) {
        // Runs after vanilla has applied the packet, so the sampled world already reflects it;
        // with no world, nothing is sampled.
        class_638 world = class_310.method_1551().field_1687;
        if (world != null) ServerTickRate.sample(world);
    }

    @Inject(method = "method_11146", at = @At("HEAD"), cancellable = true)
    private void wifi$eatFinishSound(class_2767 packet,
                                      CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // Every condition must hold before EatSounds is consulted: category
        // class_3419.field_15254, method_11891 exactly 1.0F, method_18854 true and a loaded world;
        // only a true result from handleFinishPacket cancels vanilla handling.
        if (packet.method_11888() == class_3419.field_15254
                && packet.method_11891() == 1.0F
                && mc.method_18854()
                && mc.field_1687 != null
                && EatSounds.handleFinishPacket(packet)) ci.cancel();
    }

    @Inject(method = "method_11151", at = @At("HEAD"))
    private void wifi$equipment(class_2744 packet, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // The entity lookup needs a world, so the hook stops early when none is loaded or
        // method_18854 is false.
        if (!mc.method_18854() || mc.field_1687 == null) return;
        // Runs at the head, before vanilla applies the packet, so method_6118 below still returns
        // each slot's stack from before this update.
        class_1297 e = mc.field_1687.method_8469(packet.method_11820());
        if (!(e instanceof class_1309 living)) return;
        // Each slot pair makes one EatTracker call with the entity id, the slot, the previous
        // stack and the incoming stack.
        for (Pair<class_1304, class_1799> p : packet.method_30145()) {
            EatTracker.equipment(living.method_5628(), p.getFirst(),
                    living.method_6118(p.getFirst()), p.getSecond());
        }
    }

    @Inject(method = "method_11146", at = @At("TAIL"))
    private void wifi$sound(class_2767 packet, CallbackInfo ci) {
        // Compares the sound's reference from comp_349 with class_3417.field_19149 and passes
        // method_11890, method_11889 and method_11893 unchanged.
        if (packet.method_11894().comp_349() == class_3417.field_19149)
            EatTracker.burp(packet.method_11890(), packet.method_11889(), packet.method_11893());
    }
}
