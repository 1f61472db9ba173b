package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.gui.PinnedServerList;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4267;
import net.minecraft.class_500;
import net.minecraft.class_641;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the pinned server in the multiplayer list: its name is drawn as a
 * gold {@code ★} with a tooltip, and the reorder logic treats the pin as
 * fixed in slot 0.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4267.class_4270.class)
public abstract class PinnedServerEntryMixin {

    private static final int WIFI_GOLD = 0xFFFFD45A; // opaque gold

    @Shadow @Final private class_500 field_19118;          // screen
    @Shadow @Final private class_642 field_19120;       // server

    /**
     * Draws a star instead of the server name for the pinned entry; hovering
     * the star shows a tooltip with the server's name. Other rows keep the
     * vanilla name draw.
     */
    @Redirect(method = "method_25343",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_25303(Lnet/minecraft/class_327;Ljava/lang/String;III)V"))
    private void wifi$drawPinnedName(class_332 context, class_327 font,
                                     String text, int x, int y, int color,
                                     class_332 context2,
                                     int mouseX, int mouseY, boolean hovered, float dt) {
        // The parameters after color are method_25343's own arguments, appended by the redirect;
        // hovered and the mouse position come from there.
        if (field_19118.method_2529() instanceof PinnedServerList pinned
                && pinned.isPinned(field_19120)) {
            String star = "★";
            context.method_25303(font, star, x, y, WIFI_GOLD);
            // Hover box: the glyph plus one pixel of slack, 9px line height.
            if (hovered && mouseX >= x - 1 && mouseX <= x + font.method_1727(star) && mouseY >= y - 1
                    && mouseY < y + 9 + 1) {
                // Example: x=40, y=10 and a 7px-wide star give a hover box of mouseX 39..47 and
                // mouseY 9..19.
                context.method_71276(class_2561.method_43469("wifi.server.pinned.tooltip",
                        field_19120.field_3761), mouseX, mouseY);
            }
            return; // glyph instead of name for the pinned row
        }
        // Every other row draws its own name with the original arguments.
        context.method_25303(font, text, x, y, color);
    }

    /**
     * With a pinned list the pin occupies slot 0, so rows report their index
     * as if the pin weren't there.
     */
    @Redirect(method = "method_25343",
            at = @At(value = "INVOKE", target = "Ljava/util/List;indexOf(Ljava/lang/Object;)I"))
    private int wifi$reorderIndex(List<?> entries, Object self) {
        int i = entries.indexOf(self);
        // Assumes the pin sits at index 0: a row at index 3 reports 2, and both the pin and an
        // absent entry (-1) report 0.
        return field_19118.method_2529() instanceof PinnedServerList ? Math.max(0, i - 1) : i;
    }

    /**
     * With a pinned list, the pinned row reports a size of 1 and the other
     * rows report the size without the pin.
     */
    @Redirect(method = "method_25343",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_641;method_2984()I"))
    private int wifi$reorderSize(class_641 serverList) {
        if (serverList instanceof PinnedServerList pinned) {
            if (pinned.isPinned(field_19120)) return 1;
            // Example: with 5 entries including the pin, other rows see 4 and the pinned row sees
            // index 0 of size 1.
            return serverList.method_2984() - 1;
        }
        return serverList.method_2984();
    }

    // Never move anything into or out of the pinned slot.
    @Inject(method = "method_22110", at = @At("HEAD"), cancellable = true)
    private void wifi$preventMovingPin(int indexA, int indexB, CallbackInfo ci) {
        // Only under a PinnedServerList; plain lists swap any indices vanilla asks for.
        if ((indexA == 0 || indexB == 0)
                && this.field_19118.method_2529() instanceof PinnedServerList) {
            ci.cancel();
        }
    }
}
