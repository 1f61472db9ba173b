package com.lannevex.wifiVisuals.client.hud;

import com.lannevex.wifiVisuals.client.compat.Gui;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/**
 * A module panel in a glass style, shared by the HUD modules.
 */
@Environment(EnvType.CLIENT)
public final class Glass {
    private Glass() {}

    // Whether panels default to the liquid-glass look; switched through setLiquid.
    private static boolean liquid;

    /**
     * Returns the old value so a caller can restore it afterwards.
     */
    static boolean setLiquid(boolean next) {
        boolean old = liquid;
        liquid = next;
        return old;
    }

    public static void panel(class_332 ctx, float x, float y, float w, float h, float r) {
        panel(ctx, x, y, w, h, r, true);
    }

    public static void panel(class_332 ctx, float x, float y, float w, float h, float r, boolean effects) {
        panel(ctx, x, y, w, h, r, effects, liquid);
    }

    /** Panel with an explicit look; {@code effects} adds the shadow and the shine. */
    public static void panel(class_332 ctx, float x, float y, float w, float h, float r,
                             boolean effects, boolean liquid) {
        float op = Theme.glassOpacity();
        if (effects && Theme.shadows()) {
            // The shadow is offset 1.5 px down, and its strength follows the theme's glass
            // opacity.
            Ui.shadow(ctx, x, y + 1.5f, w, h, r, 9, Colors.withAlpha(0, 0.42f * op));
        }
        if (liquid) {
            int accent2 = Theme.mix(0.36f);
            int top = Colors.withAlpha(Colors.lerp(0xFF313D50, accent2, 0.26f), 0.68f * op);
            int bottom = Colors.withAlpha(0x080C17, 0.88f * op);
            Ui.gradV(ctx, x, y, w, h, r, top, bottom);
            Ui.stroke4(ctx, x, y, w, h, r, 1, 0xA6FFFFFF,
                    Colors.withAlpha(accent2, 0.52f), 0x2AFFFFFF, Colors.withAlpha(accent2, 0.43f));
            // The inner highlight is inset 1.2 px on each side, so it is drawn only on panels over
            // 5 px. Its radius never drops below 1.
            if (h > 5 && w > 5) Ui.stroke(ctx, x + 1.2f, y + 1.2f, w - 2.4f, h - 2.4f,
                    Math.max(1, r - 1.2f), 0.6f, 0x33FFFFFF);
        } else {
            Ui.gradV(ctx, x, y, w, h, r,
                    Colors.withAlpha(0x141C27, 0.86f * op), Colors.withAlpha(0x0B1018, 0.9f * op));
            Ui.stroke(ctx, x, y, w, h, r, 1, Colors.withAlpha(0xFFFFFF, 0.075f));
        }
        if (effects) shine(ctx, x, y, w, h, r);
    }

    /**
     * A light band sweeping across the screen, drawn where it crosses this
     * panel. {@link Theme#shineAt()} gives the band position in screen space;
     * it is mapped into the panel's local coordinate, where -1 and 1 are the
     * panel's edges.
     */
    public static void shine(class_332 ctx, float x, float y, float w, float h, float r) {
        float at = Theme.shineAt();
        if (Float.isNaN(at) || w < 4 || h < 4) return;

        float[] a = Gui.toScreen(ctx, x, y + h * 0.5f);
        float[] b = Gui.toScreen(ctx, x + w, y + h * 0.5f);
        // Example: a 100 px panel spanning 200 screen px gives scale 2.
        float scale = (b[0] - a[0]) / w;   // Screen pixels per logical px.
        // A collapsed or zero-scale transform would divide by almost zero below.
        if (Math.abs(scale) < 1e-4f) return;
        float screenW = (float) ctx.method_51421();
        // at runs from 0 to 1 across -0.15 to 1.15 of the screen width. The band therefore enters
        // and leaves off-screen; on a 1000 px screen, at 0 is x = -150.
        float screenX = screenW * (-0.15f + 1.3f * at);

        float tilt = 0.55f;
        // The tilt term widens the range, so u = ±1 still reaches the far corners of the slanted
        // band.
        float span = 0.5f * w + 0.5f * h * tilt;
        float mid = 0.5f * (a[0] + b[0]);
        float u = (screenX - mid) / scale / span;
        // The band is 2.2 screen px wide, converted into u units.
        float width = 2.2f * (1f / Math.abs(scale) / span);
        // Skip while the band is well outside the panel.
        float margin = width * 4;
        // A margin of four band widths keeps the band's soft edge from being cut when it is just
        // outside the panel.
        if (u < -1 - margin || u > 1 + margin) return;

        Ui.shine(ctx, x, y, w, h, r, u, width, tilt, Colors.withAlpha(0xFFFFFF, 0.9f));
    }

    /** A panel with a thin accent gloss strip across the top. */
    public static void accentPanel(class_332 ctx, float x, float y, float w, float h, float r) {
        panel(ctx, x, y, w, h, r);
        // The padding is capped at 30% of the width so the strip never inverts on narrow panels.
        float pad = Math.min(r + 2, w * 0.3f);
        // Two halves: the first fades in towards the centre and the second fades out from it.
        Ui.gradH(ctx, x + pad, y, (w - pad * 2) * 0.5f, 1.2f, 0.6f, Colors.withAlpha(Theme.accent(0), 0), Theme.accent(0));
        Ui.gradH(ctx, x + w * 0.5f, y, (w - pad * 2) * 0.5f, 1.2f, 0.6f, Theme.accent(0.5f), Colors.withAlpha(Theme.accent(0.5f), 0));
    }
}
