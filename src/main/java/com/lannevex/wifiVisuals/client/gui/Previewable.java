package com.lannevex.wifiVisuals.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public interface Previewable {
    /// The preview's height at the given content width.
    float previewHeight(float width);

    /// Paints the preview inside the given content bounds.
    void drawPreview(class_332 ctx, float x, float y, float width, float height);

    /// Optional click handling. Returns true if it handled the click.
    default boolean mouseClicked(float mx, float my) { return false; }
}
