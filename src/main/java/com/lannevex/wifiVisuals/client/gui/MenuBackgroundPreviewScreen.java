/*
 * Shows a full-screen preview of the background currently selected in the MenuBackground module,
 * in place of the normal screen background. A rounded label near the bottom names the mode, or
 * says no files are present when the module reports no preview for it. One Done button returns to
 * the parent screen.
 */
package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.compat.CompatScreen;
import com.lannevex.wifiVisuals.client.modules.client.MenuBackground;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;

/** Fullscreen menu-background preview. */
@Environment(EnvType.CLIENT)
public final class MenuBackgroundPreviewScreen extends CompatScreen {
    /**
     * The button's top edge is 39 pixels above the screen bottom; the 16-pixel label pill at
     * height - 61 ends 6 pixels above it.
     */
    private static final int BUTTON_Y_FROM_BOTTOM = 39;

    private final class_437 parent;
    private final MenuBackground module;

    public MenuBackgroundPreviewScreen(class_437 parent, MenuBackground module) {
        super(class_2561.method_43471("wifi.module.menu_background.preview"));
        this.parent = parent;
        this.module = module;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_5244.field_24334, button -> method_25419())
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 - BUTTON_Y_FROM_BOTTOM, 100, 20)
                .method_46431());
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float ticks) {
        Ui.resetState();
        // The whole screen is the preview area, and the mode is read again each frame, so a
        // changed selection shows up at once.
        this.module.drawPreview(ctx, this.module.background.get(), 0, 0, this.field_22789, this.field_22790);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float ticks) {
        super.method_25394(ctx, mouseX, mouseY, ticks);
        String mode = this.module.background.get();
        // hasPreview decides between the mode's display name and the translated no-files message.
        String label = this.module.hasPreview(mode) ? this.module.background.modeName(mode)
                : class_2561.method_43471("wifi.mode.no_files").getString();
        // The 20 extra pixels leave 10 pixels of padding on each side of the text.
        int labelWidth = this.field_22793.method_1727(label) + 20;
        Ui.rect(ctx, (this.field_22789 - labelWidth) * 0.5f, this.field_22790 - 61,
                labelWidth, 16, 8, 0xBB080B11);
        ctx.method_25300(this.field_22793, label, this.field_22789 / 2, this.field_22790 - 57, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }
}
