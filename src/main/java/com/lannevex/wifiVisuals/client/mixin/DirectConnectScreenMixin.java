/*
 * Adds a DirectServerPreview row to class_420 when ClickGuiModule's directServerPreview setting is
 * on. method_25426 builds the preview and moves buttons to make room, method_2169 copies the
 * address text into it, method_25393 ticks it, method_25394 draws it and method_25432 closes it.
 * The preview field is the shared state: null turns the other hooks into no-ops, and it is closed
 * and cleared before each rebuild so a re-init never leaves two open previews.
 */
package com.lannevex.wifiVisuals.client.mixin;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.gui.DirectServerPreview;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_420;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_420.class)
public abstract class DirectConnectScreenMixin extends class_437 {

    @Shadow private class_342 field_2463;
    @Shadow private class_4185 field_2462;

    /**
     * Null while the setting is off or after removal; every hook checks it before use.
     */
    @Unique
    private DirectServerPreview wifi$preview;
    /**
     * Top y of the preview, set at init and read only when drawing.
     */
    @Unique
    private int wifi$previewY;

    protected DirectConnectScreenMixin(class_2561 title) { super(title); }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void wifi$addServerRow(CallbackInfo ci) {
        ClickGuiModule settings = Wifi.modules().get(ClickGuiModule.class);
        wifi$removePreview();
        if (!settings.directServerPreview.on()) return;

        // Leaves a 10-pixel margin per side, clamped to 1..305; a 200-wide screen gives 180, a
        // 500-wide one gives 305.
        int width = Math.max(1, Math.min(305, field_22789 - 20));
        wifi$preview = new DirectServerPreview(field_22787, width);
        wifi$preview.setAddress(field_2463.method_1882());
        // Screens under 230 tall place the preview at y 52 and skip the button shift; taller ones
        // place it 10 below method_55443 of the address field.
        boolean shortScreen = field_22790 < 230;
        wifi$previewY = shortScreen ? 52 : field_2463.method_55443() + 10;
        if (shortScreen) return;

        // Buttons may start 44 pixels below the preview's top; previewY 100 gives 144, and with
        // field_2462 at y 130 the shift is 14, applied to every button on the screen.
        int previewBottom = wifi$previewY + 36 + 8;
        int shift = Math.max(0, previewBottom - field_2462.method_46427());
        for (class_364 element : method_25396()) {
            if (element instanceof class_4185 button)
                button.method_46419(button.method_46427() + shift);
        }
    }

    @Inject(method = "method_2169", at = @At("TAIL"))
    private void wifi$updateAddress(CallbackInfo ci) {
        if (wifi$preview != null) wifi$preview.setAddress(field_2463.method_1882());
    }

    /**
     * Calls super first so vanilla's tick still runs, then ticks the preview.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        if (wifi$preview != null) wifi$preview.tick();
    }

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void wifi$renderPreview(class_332 context, int mouseX, int mouseY,
                                    float delta, CallbackInfo ci) {
        if (wifi$preview != null)
            wifi$preview.render(context, field_22793, field_22789 / 2, wifi$previewY, mouseX, mouseY);
    }

    /**
     * Closing on removal and nulling the field keeps the tick and render hooks away from a closed
     * preview.
     */
    @Inject(method = "method_25432", at = @At("TAIL"))
    private void wifi$onRemoved(CallbackInfo ci) {
        wifi$removePreview();
    }

    @Unique
    private void wifi$removePreview() {
        if (wifi$preview != null) {
            wifi$preview.close();
            wifi$preview = null;
        }
    }
}
