/*
 * Holds the mod menu's ARGB palette and two drawing helpers built on Ui. The pill switch eases its
 * track tint, glow, outline and knob position on one progress value k from 0 (off) to 1 (on). The
 * caps helper draws uppercase text one character at a time, adding tracking after each. capsWidth
 * sums the same per-character widths, so layout can size a label before drawing it. The accent
 * colors are recomputed from Theme on every call, so they follow theme changes.
 */
package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.SdfFont;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/**
 * Shared visual language for the mod menu: colors, the pill switch and
 * letterspaced caps labels.
 */
@Environment(EnvType.CLIENT)
final class MenuStyle {
    static final int WINDOW_TOP = 0xF70E0F13;
    static final int WINDOW_BOTTOM = 0xFA0A0A0E;
    static final int WINDOW_MID = 0xFA0B0B10;

    static final int BORDER = 0x17FFFFFF;
    static final int LINE = 0x0CFFFFFF;

    static final int CARD = 0x07FFFFFF;
    static final int CARD_BORDER = 0x09FFFFFF;
    static final int FIELD = 0x0BFFFFFF;
    static final int FIELD_HOVER = 0x13FFFFFF;

    static final int TEXT = 0xFFF1F0F8;
    static final int TEXT_2 = 0xFFA3A2B6;
    static final int TEXT_3 = 0xFF706F84;
    static final int MUTED = 0xFF4F4E60;
    static final int ICON_OFF = 0xFF57566B;
    static final int NAME_OFF = 0xFF6F6E82;

    static final int SWITCH_OFF = 0xFF1E1E26;
    static final int KNOB_ON = 0xFFF8F7FF;
    static final int KNOB_OFF = 0xFF58576C;
    /** Active-state tint derived from the shared Theme accent. */
    static int windowAccent() {
        // Takes Theme's mix at 0.30, then moves it 19% toward white.
        return Colors.mixWhite(Theme.mix(0.30f), 0.19f);
    }

    /** Muted selection/icon tint derived from the shared Theme accent. */
    static int windowAccentDim() {
        int muted = 0xFF706F84;
        // Goes 52% of the way from the muted gray (same value as TEXT_3) toward the accent.
        return Colors.lerp(muted, windowAccent(), 0.52f);
    }

    /** Pill switch: quiet tint, smooth knob, soft glow when on. */
    static void toggle(class_332 ctx, float x, float y, float w, float h, float k, float hover) {
        // With the radius at half the height, both ends are full semicircles.
        float r = h / 2f;
        int on = windowAccent();

        // The glow is skipped when nearly off, and its alpha grows as 0.20 * k.
        if (k > 0.01f) Ui.shadow(ctx, x, y, w, h, r, 5f, Colors.withAlpha(on, 0.20f * k));

        Ui.rect(ctx, x, y, w, h, r, Colors.lerp(SWITCH_OFF, on, k));
        // A faint outline fades out as the switch turns on.
        if (k < 0.99f) Ui.stroke(ctx, x, y, w, h, r, 1f, Colors.withAlpha(0x00FFFFFF, 0.05f * (1f - k)));
        if (hover > 0.01f) Ui.rect(ctx, x, y, w, h, r, Colors.withAlpha(0x00FFFFFF, 0.06f * hover));

        float kr = r - 1.7f;
        // The knob center moves from x + r to x + w - r; for w = 20 and h = 10 it travels 10
        // pixels, eased.
        float kx = x + r + (w - 2f * r) * Easing.smooth(k);
        Ui.circle(ctx, kx, y + r, kr, Colors.lerp(KNOB_OFF, KNOB_ON, k));
    }

    /** All-caps letterspaced label — the menu display type.
     *  {@code tracking} is added per character. Returns the drawn width. */
    static float caps(class_332 ctx, SdfFont font, String s, float x,
                      float cy, float size, float tracking, int color) {
        String u = s.toUpperCase(Locale.ROOT);
        float cx = x;
        for (int i = 0; i < u.length(); i++) {
            cx += Ui.textMid(ctx, font, String.valueOf(u.charAt(i)), cx, cy, size, color) + tracking;
        }
        // The tracking added after the last character is removed: widths 5 and 6 with tracking 1
        // give 13 - 1 = 12. An empty string gives 0, not -tracking.
        return u.isEmpty() ? 0f : (cx - x - tracking);
    }

    static float caps(class_332 ctx, String s, float x, float cy, float size, float tracking, int color) {
        return caps(ctx, Fonts.BOLD, s, x, cy, size, tracking, color);
    }

    /** Widths matching {@link #caps}. */
    static float capsWidth(SdfFont font, String s, float size, float tracking) {
        String u = s.toUpperCase(Locale.ROOT);
        float w = 0f;
        // Must match caps step for step, or measured labels won't line up with drawn ones.
        for (int i = 0; i < u.length(); i++) w += Ui.width(font, String.valueOf(u.charAt(i)), size) + tracking;
        return u.isEmpty() ? 0f : (w - tracking);
    }

    static float capsWidth(String s, float size, float tracking) {
        return capsWidth(Fonts.BOLD, s, size, tracking);
    }

    private MenuStyle() {}
}
