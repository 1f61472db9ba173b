package com.lannevex.wifiVisuals.client.hud;

import com.google.gson.JsonObject;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.modules.client.Theme;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/**
 * A {@link Module} drawn on the HUD, placed relative to a screen anchor.
 */
@Environment(EnvType.CLIENT)
public abstract class HudModule extends Module {

    // ---- anchors -----------------------------------------------------------

    public static final int TOP_LEFT = 0;
    public static final int TOP_RIGHT = 1;
    public static final int BOTTOM_LEFT = 2;
    public static final int BOTTOM_RIGHT = 3;
    public static final int TOP_CENTER = 4;
    public static final int BOTTOM_CENTER = 5;
    public static final int CENTER = 6;

    // ---- scale -------------------------------------------------------------

    /** Size multiplier applied to the natural width and height. */
    public final NumberSetting scale = add((NumberSetting) new NumberSetting("scale", 1.0, 0.5, 2.0, 0.05)
            .section("wifi.section.layout"));
    private ModeSetting surface;

    /** Give a HUD the normal/liquid style setting. */
    protected final void usePanelStyle() {
        surface = add((ModeSetting) new ModeSetting("hud_surface", "hud_theme", "hud_theme", "hud_normal", "hud_liquid")
                .section("wifi.section.hud"));
    }

    /** Follow the global Theme unless this HUD has an explicit normal/liquid override. */
    protected final boolean liquidGlass() {
        // Without usePanelStyle() there is no surface setting, so the HUD follows the global
        // Theme, exactly as with the "hud_theme" choice.
        return surface == null || surface.is("hud_theme") ? Theme.liquidHud() : surface.is("hud_liquid");
    }

    /** Draw with the glass style this module resolves to, restoring the previous style afterwards. */
    public final void drawStyled(class_332 ctx, float tickDelta, boolean editor) {
        // The style that was active before is put back in finally, so an exception in draw cannot
        // leave this HUD's style applied to whatever is drawn next.
        boolean before = Glass.setLiquid(liquidGlass());
        try { draw(ctx, tickDelta, editor); }
        finally { Glass.setLiquid(before); }
    }

    // ---- layout ------------------------------------------------------------

    /** Default anchor, used by {@link #resetLayout()}. */
    private final int defaultAnchor;
    private final float defaultX, defaultY;

    /** Where the HUD hangs from a screen corner or centre. */
    protected int anchor;
    /** Offset from that attachment point, in GUI pixels. */
    protected float offX, offY;

    /** Natural size in GUI pixels, before {@link #scale}. */
    protected float width = 40, height = 12;

    private boolean docked;

    // ---- construction ------------------------------------------------------

    protected HudModule(String name, String icon, int anchor, float offX, float offY) {
        super(name, Category.HUD, icon);
        this.defaultAnchor = anchor;
        this.anchor = anchor;
        this.defaultX = offX;
        this.offX = offX;
        this.defaultY = offY;
        this.offY = offY;
    }

    // ---- drawing -----------------------------------------------------------

    /**
     * Draw this HUD.
     *
     * @param editing true inside the HUD editor.
     */
    public abstract void draw(class_332 ctx, float partialTick, boolean editing);

    /** Hook called ahead of drawing; does nothing by default. */
    public void prepareDraw(class_332 ctx, boolean editing) {
    }

    /** Set the natural size. */
    protected void size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    // ---- geometry ----------------------------------------------------------

    public float scaledWidth() {
        return width * scale.f();
    }

    public float scaledHeight() {
        return height * scale.f();
    }

    /** Whether this HUD should be drawn this frame. Default {@code true}. */
    public boolean shouldRender() {
        return true;
    }

    /** Left edge, resolved against the current screen width. */
    public float screenX(float screenW) {
        float w = scaledWidth();
        return switch (anchor) {
            // Right anchors measure offX from the screen's right edge to the HUD's right edge:
            // screenW 480, offX 4, width 60 gives x 416.
            case TOP_RIGHT, BOTTOM_RIGHT -> screenW - offX - w;
            // Centre anchors treat offX as the distance from the screen centre to the HUD's
            // centre.
            case TOP_CENTER, BOTTOM_CENTER, CENTER -> screenW * 0.5f + offX - w * 0.5f;
            default -> offX;
        };
    }

    /** Top edge, resolved against the current screen height. */
    public float screenY(float screenH) {
        float h = scaledHeight();
        return switch (anchor) {
            // Bottom anchors measure offY from the screen's bottom edge up to the HUD's bottom
            // edge.
            case BOTTOM_LEFT, BOTTOM_RIGHT, BOTTOM_CENTER -> screenH - offY - h;
            case CENTER -> screenH * 0.5f + offY - h * 0.5f;
            default -> offY;
        };
    }

    /** The current anchor. */
    public int anchor() {
        return anchor;
    }

    public boolean docked() {
        return docked;
    }

    public void setDocked(boolean docked) {
        this.docked = docked;
    }

    /**
     * Move the HUD so its corner lands at ({@code x}, {@code y}), re-deriving the anchor from
     * the screen region it now sits in.
     */
    public void setScreenPos(float x, float y, float screenW, float screenH) {
        float w = scaledWidth(), h = scaledHeight();
        float cx = x + w * 0.5f, cy = y + h * 0.5f;

        // The screen is split at 38% and 62% of its width: left of 38% is left, right of 62% is
        // right, and anything between is the middle column.
        boolean right = cx > screenW * 0.62f, left = cx < screenW * 0.38f;
        boolean bottom = cy > screenH * 0.5f;

        // CENTER is chosen only for the middle column and the 35–65% height band, with both
        // offsets taken from the screen centre to the HUD centre.
        if (!left && !right && cy > screenH * 0.35f && cy < screenH * 0.65f) {
            anchor = CENTER;
            offX = cx - screenW * 0.5f;
            offY = cy - screenH * 0.5f;
            Wifi.markDirty();
            return;
        }

        if (!left && !right) {
            anchor = bottom ? BOTTOM_CENTER : TOP_CENTER;
            offX = cx - screenW * 0.5f;
        } else if (right) {
            anchor = bottom ? BOTTOM_RIGHT : TOP_RIGHT;
            // These offsets invert screenX/screenY, so after the move screenX(screenW) returns x
            // and screenY(screenH) returns y again.
            offX = screenW - x - w;
        } else {
            anchor = bottom ? BOTTOM_LEFT : TOP_LEFT;
            offX = x;
        }
        offY = bottom ? screenH - y - h : y;
        Wifi.markDirty();
    }

    /**
     * Restores the default scale as well as the position, but leaves the docked flag as it is.
     */
    public void resetLayout() {
        anchor = defaultAnchor;
        offX = defaultX;
        offY = defaultY;
        scale.reset();
    }

    /** Should this HUD's content be laid out right-aligned? */
    protected boolean alignRight() {
        return anchor == TOP_RIGHT || anchor == BOTTOM_RIGHT;
    }

    /** Should the first row hang from the bottom edge? */
    protected boolean alignBottom() {
        return anchor == BOTTOM_LEFT || anchor == BOTTOM_RIGHT || anchor == BOTTOM_CENTER;
    }

    // ---- persisted layout --------------------------------------------------

    /** The position fields written for this HUD. */
    public JsonObject writeLayout() {
        JsonObject o = new JsonObject();
        o.addProperty("anchor", anchor);
        o.addProperty("x", offX);
        o.addProperty("y", offY);
        // docked is written only when true; readLayout reads a missing key as false.
        if (docked) o.addProperty("docked", true);
        return o;
    }

    /** Restore the position fields; falls back to the default layout when any is missing or invalid. */
    public void readLayout(JsonObject o) {
        try {
            // A missing key makes get return null and the call throw, and a wrong type also
            // throws. The anchor is not range-checked, so an unknown value falls to the top-left
            // branches of screenX/screenY.
            anchor = o.get("anchor").getAsInt();
            offX = o.get("x").getAsFloat();
            offY = o.get("y").getAsFloat();
            docked = o.has("docked") && o.get("docked").getAsBoolean();
        } catch (RuntimeException ignored) {
            // Any fields already assigned before the failure are overwritten here, and scale is
            // reset too.
            resetLayout();
        }
    }
}
