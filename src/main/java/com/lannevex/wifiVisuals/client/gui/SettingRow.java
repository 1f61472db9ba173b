package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.core.setting.Setting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/// One setting control in the deck settings list.
@Environment(EnvType.CLIENT)
public abstract class SettingRow {
    public final Setting<?> setting;
    protected float x, y, w;
    protected float appear;

    protected SettingRow(Setting<?> setting) {
        this.setting = setting;
    }

    public boolean visible() {
        // A row without a setting is always visible.
        return setting == null || setting.isVisible();
    }

    /** Height this row needs at the given content width. */
    public abstract float height(float width);

    /** Records the cell this row currently occupies. */
    public final void layout(float x, float y, float w) {
        // Must run before render and click handling, which read these bounds.
        this.x = x;
        this.y = y;
        this.w = w;
    }

    public abstract void render(class_332 ctx, float mx, float my, boolean hoverAllowed);

    public boolean mouseClicked(float mx, float my, int button) {
        return false;
    }

    public void mouseDragged(float mx, float my, boolean shift) {
    }

    public void mouseReleased() {
    }

    public boolean mouseScrolled(float mx, float my, double amount) {
        return false;
    }

    /** Returns this row's tooltip while the pointer hovers its label area, else null. */
    public String tooltip(float mx, float my) {
        // The tooltip zone is the left 60% and the top 14 units. At w = 197 it ends 118.2 units
        // from x.
        return setting == null || mx < x || mx > x + w * 0.6f || my < y || my > y + 14 ? null : setting.tooltip();
    }

    /// True while this row holds a drag started by a click, so the owner keeps routing drag events to it.
    public boolean isDragging() {
        return false;
    }
}
