/*
 * Packs and unpacks ARGB ints and derives new colours from them. Every builder ends in argb(), so
 * each channel is clamped to 0..255 before packing, and float inputs become channels through
 * unit(), which clamps to 0..1 and scales by 255.
 */
package com.lannevex.wifiVisuals.client.core.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** ARGB colour arithmetic: channels are 0..255, factors 0..1. */
@Environment(EnvType.CLIENT)
public final class Colors {
    private Colors() {}

    public static int alpha(int c) {
        // >>> shifts in zeros, so an alpha of 0xFF gives 255 rather than -1.
        return c >>> 24;
    }

    public static int red(int c) {
        return c >> 16 & 0xFF;
    }

    public static int green(int c) {
        return c >> 8 & 0xFF;
    }

    public static int blue(int c) {
        return c & 0xFF;
    }

    /** Packs four channels, each clamped to 0..255. */
    public static int argb(int a, int r, int g, int b) {
        // argb(300, -5, 128, 0) clamps to 255, 0, 128, 0 and gives 0xFF008000.
        return channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    /** Packs four 0..1 channels, each clamped, so 1.6 counts as 1. */
    public static int argb(float a, float r, float g, float b) {
        return argb(unit(a), unit(r), unit(g), unit(b));
    }

    /** 0xRRGGBB made opaque. */
    public static int rgb(int rgb) {
        return rgb | 0xFF000000;
    }

    public static int withAlpha(int c, int alpha) {
        return channel(alpha) << 24 | c & 0xFFFFFF;
    }

    public static int withAlpha(int c, float alpha) {
        return withAlpha(c, unit(alpha));
    }

    /** Multiplies the alpha by a factor clamped to 0..1, so a fade never raises it. */
    public static int fade(int c, float factor) {
        return withAlpha(c, Math.round(alpha(c) * Easing.clamp01(factor)));
    }

    /** Blends all four channels; t is clamped to 0..1. */
    public static int lerp(int from, int to, float t) {
        float k = Easing.clamp01(t);
        // Black to white at 0.5 gives 127.5 per channel, rounded to 128, so 0xFF808080.
        return argb(mix(alpha(from), alpha(to), k), mix(red(from), red(to), k),
                mix(green(from), green(to), k), mix(blue(from), blue(to), k));
    }

    /** Moves the RGB toward white by t; alpha is kept. */
    public static int mixWhite(int c, float t) {
        // c | 0xFFFFFF keeps c's alpha, so the alpha blends with itself and stays put.
        return lerp(c, c | 0xFFFFFF, t);
    }

    /** Scales the RGB by factor (above 1 brightens, capped at 255); alpha is kept. */
    public static int brightness(int c, float factor) {
        return argb(alpha(c), Math.round(red(c) * factor), Math.round(green(c) * factor), Math.round(blue(c) * factor));
    }

    /** Hue in turns (wraps, so 1.25 and -0.75 are 0.25), saturation and value 0..1, alpha 0..255. */
    public static int hsv(float h, float s, float v, int alpha) {
        // Taking away the floor keeps the fraction, so 1.25 gives 0.25, scaled to 1.5: sector 1
        // with f 0.5, which at full saturation and value gives red 128, green 255, blue 0.
        float hue = (h - (float) Math.floor(h)) * 6f;
        float sat = Easing.clamp01(s), val = Easing.clamp01(v);
        // A tiny negative h can round h - floor(h) up to exactly 1, making hue 6; the % 6 sends
        // that to sector 0 with f 0 instead of the default case.
        int sector = (int) hue % 6;
        float f = hue - (int) hue;
        float p = val * (1 - sat), q = val * (1 - sat * f), t = val * (1 - sat * (1 - f));
        float r, g, b;
        switch (sector) {
            case 0 -> { r = val; g = t; b = p; }
            case 1 -> { r = q; g = val; b = p; }
            case 2 -> { r = p; g = val; b = t; }
            case 3 -> { r = p; g = q; b = val; }
            case 4 -> { r = t; g = p; b = val; }
            default -> { r = val; g = p; b = q; }
        }
        return argb(alpha, unit(r), unit(g), unit(b));
    }

    /** {hue 0..1, saturation, value}; a grey has hue 0. */
    public static float[] toHsv(int c) {
        float r = red(c) / 255f, g = green(c) / 255f, b = blue(c) / 255f;
        float max = Math.max(r, Math.max(g, b)), d = max - Math.min(r, Math.min(g, b));
        float h = 0;
        if (d > 0) {
            if (max == r) h = (g - b) / d;
            else if (max == g) h = (b - r) / d + 2;
            else h = (r - g) / d + 4;
            h /= 6;
            // Magenta (red 1, green 0, blue 1) takes the red branch with h = -1, which divides to
            // -1/6 and wraps to about 0.833.
            if (h < 0) h += 1;
        }
        // For black max is 0, so saturation is set to 0 rather than dividing by it.
        return new float[] {h, max > 0 ? d / max : 0, max};
    }

    private static int mix(int a, int b, float t) {
        return Math.round(a + (b - a) * t);
    }

    private static int unit(float x) {
        return Math.round(Easing.clamp01(x) * 255);
    }

    private static int channel(int x) {
        return Math.max(0, Math.min(255, x));
    }
}
