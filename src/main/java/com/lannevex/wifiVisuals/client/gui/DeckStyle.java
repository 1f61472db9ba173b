package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/**
 * Shared drawing helpers for the glass deck: colours, the tile surface, the
 * icon beacon, glass panels, toggles and chips. Everything is a pure function
 * of its position, size and state arguments.
 */
@Environment(EnvType.CLIENT)
final class DeckStyle {
    /** Text ladder: bright for labels/values, secondary for metadata, tertiary
     * for dim or disabled controls. */
    static final int TEXT = 0xFFF3F5F9;
    static final int TEXT_2 = 0xFFB5BCCA;
    static final int TEXT_3 = 0xFF7E8696;
    static final int MUTED = 0xFF555C6A;
    static final int ON_ACCENT = 0xFF071018;
    /** Two-stop glass fill (top lighter → bottom near-black). */
    static final int GLASS_TOP = 0x00161C27;
    static final int GLASS_BOTTOM = 0x000B0F17;
    /** Field fill, raised on hover. */
    static final int FIELD = 0x0FFFFFFF;
    static final int FIELD_HOVER = 0x1AFFFFFF;
    static final int HAIRLINE = 0x16FFFFFF;
    static final int TRACK = 0xFF232A36;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private DeckStyle() { }

    static int accent(float fraction, float alpha) { return Colors.withAlpha(Theme.accent(fraction), alpha); }
    static int white(float alpha) { return Colors.withAlpha(0xFFFFFF, alpha); }
    static int black(float alpha) { return Colors.withAlpha(0, alpha); }

    /** Shared tile surface behind cards: an offset drop shadow that deepens with
     * {@code lift}, an accent bloom scaled by {@code active} and {@code focus},
     * the glass gradient, and an accent tint while {@code active}. */
    static void tileBackdrop(class_332 ctx, float x, float y, float w, float h, float radius, float lift, float active, float focus) {
        // Lift 0 draws the shadow 3px down with a 12px blur, and lift 1 draws it 5px down with an
        // 18px blur.
        Ui.shadow(ctx, x, y + 3F + 2F * lift, w, h, radius, 12F + 6F * lift, black(0.36F + 0.1F * lift));
        // For example, a chosen card (active 0.63) that is hovered (lift 1) gets (0.17+0.1)*0.63 ≈
        // 0.17. Values at or below 0.01 skip the draw entirely.
        final float bloom = (0.17F + 0.1F * lift + 0.4F * focus) * active;
        if (bloom > 0.01F)
            Ui.shadow(ctx, x, y, w, h, radius, 10F + 5F * lift + 14F * focus, accent(0F, bloom));
        Ui.gradV(ctx, x, y, w, h, radius, Colors.withAlpha(0x161C27, 0.9F), Colors.withAlpha(0x0B0F17, 0.93F));
        if (active > 0.01F) {
            final int accent = Theme.accent(0F);
            final float tint = 0.2F * active;
            // The corners run full, half, zero, half, so the tint fades across the tile toward one
            // corner.
            Ui.rect4(ctx, x, y, w, h, radius, Colors.withAlpha(accent, tint), Colors.withAlpha(accent, tint * 0.5F),
                    Colors.withAlpha(accent, 0F), Colors.withAlpha(accent, tint * 0.5F));
        }
    }

    /** Beacon behind a tile/row icon: a 26px chip whose accent fill and
     * matching glow flood in as {@code active} climbs. */
    static void tileIcon(class_332 ctx, float x, float y, String icon, int idle, float active) {
        // The neutral chip is always drawn; the accent layers fade in with active.
        if (active > 0.01F) Ui.shadow(ctx, x, y, 26F, 26F, 8F, 7F, accent(0F, 0.45F * active));
        Ui.rect(ctx, x, y, 26F, 26F, 8F, white(0.06F));
        Ui.stroke(ctx, x, y, 26F, 26F, 8F, 1F, white(0.05F));
        if (active > 0.01F) {
            // Each pushAlpha must be matched by popAlpha, or the alpha leaks into later draws.
            Ui.pushAlpha(active);
            Ui.rect4(ctx, x, y, 26F, 26F, 8F, Theme.accent(0F), Theme.accent(0.2F), Theme.accent(0.4F), Theme.accent(0.2F));
            Ui.popAlpha();
        }
        // (26-13)/2 = 6.5 centres the 13px icon. Its colour moves from idle to ON_ACCENT as active
        // rises.
        Ui.icon(ctx, icon, x + 6.5F, y + 6.5F, 13F, Colors.lerp(idle, ON_ACCENT, active));
    }

    /** The shared opaque glass surface: an optional offset drop shadow, the
     * two-stop glass fill, a hairline border, and a top sheen brightest at the
     * centre. */
    static void glass(class_332 ctx, float x, float y, float w, float h, float radius, float alpha, float lift) {
        if (lift > 0.01F) Ui.shadow(ctx, x, y + 3F, w, h, radius, 16F, black(0.42F * lift));
        // The bottom stop is 0.04 more opaque, capped at 1.
        Ui.gradV(ctx, x, y, w, h, radius, Colors.withAlpha(0x161C27, alpha), Colors.withAlpha(0x0B0F17, Math.min(1F, alpha + 0.04F)));
        Ui.stroke(ctx, x, y, w, h, radius, 1F, HAIRLINE);
        // The sheen starts past the corner curve but never beyond 30% of the width, so both halves
        // stay positive. For example, w=182 and r=11 give s=15 and halves of 76.
        final float s = Math.min(radius + 4F, w * 0.3F);
        final float half = (w - 2F * s) / 2F;
        Ui.gradH(ctx, x + s, y, half, 1F, 0.5F, white(0F), white(0.13F));
        Ui.gradH(ctx, x + s + half, y, half, 1F, 0.5F, white(0.13F), white(0F));
    }

    /** Accent toggle switch; {@code fill} (0..1) fades in the accent track and
     * slides the knob, which stretches mid-travel. */
    static void toggle(class_332 ctx, float x, float y, float w, float h, float fill, float hover) {
        // A radius of h/2 makes the track a pill.
        final float radius = h / 2F;
        if (fill > 0.01F)
            Ui.shadow(ctx, x, y, w, h, radius, 5F, accent(0F, 0.34F * fill));
        Ui.rect(ctx, x, y, w, h, radius, TRACK);
        if (fill < 0.99F)
            Ui.stroke(ctx, x, y, w, h, radius, 1F, white(0.07F * (1F - fill)));
        if (fill > 0.01F) {
            Ui.pushAlpha(fill);
            Ui.gradH(ctx, x, y, w, h, radius, Theme.accent(0F), Theme.accent(0.35F));
            Ui.popAlpha();
        }
        if (hover > 0.01F)
            Ui.rect(ctx, x, y, w, h, radius, white(0.07F * hover));

        final float kr = radius - 1.8F;
        final float travel = w - 2F * radius;
        // sin(pi*fill) is zero at both ends and peaks at fill 0.5. For w=28 and h=16, travel is 12
        // and the peak stretch is 5.04.
        final float stretch = (float) Math.sin(Math.PI * Easing.clamp01(fill)) * travel * 0.42F;
        // Position follows the eased fill, while the knob colour follows the raw fill.
        final float center = x + radius + travel * Easing.smooth(fill);
        Ui.shadow(ctx, center - kr - stretch / 2F, y + radius - kr + 0.6F,
                kr * 2F + stretch, kr * 2F, kr, 2.5F, black(0.35F));
        Ui.rect(ctx, center - kr - stretch / 2F, y + radius - kr,
                kr * 2F + stretch, kr * 2F, kr, Colors.lerp(0xFF8C94A3, 0xFFFFFFFF, fill));
    }

    /** Small-radius chip whose fill brightens with {@code hover}. */
    static void chip(class_332 ctx, float x, float y, float w, float h, float hover) {
        // The radius is capped at h/2 so short chips stay rounded without overlapping corners.
        Ui.rect(ctx, x, y, w, h, Math.min(4F, h / 2F), Colors.lerp(FIELD, FIELD_HOVER, hover));
        Ui.stroke(ctx, x, y, w, h, Math.min(4F, h / 2F), 1F, white(0.05F));
    }
}
