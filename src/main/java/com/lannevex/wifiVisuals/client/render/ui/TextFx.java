package com.lannevex.wifiVisuals.client.render.ui;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/**
 * Per-character staggered transitions for SDF text.
 *
 * <p>Each glyph settles into its final spot with an overshoot curve, scale-in, alpha-in and a
 * colour sweep from near-white toward the resting gradient. Every char is drawn at its final
 * advanced x, so the resting positions match plain text drawn with the same {@link SdfFont}.</p>
 */
@Environment(EnvType.CLIENT)
public final class TextFx {
    private TextFx() {}

    /** Time span a single glyph takes to settle in / leave. */
    public static final float IN = 0.42f, OUT = 0.26f;

    /** Stagger between consecutive glyphs, scaled down for long strings so the whole animation
     *  ends in roughly the same time window regardless of length. */
    public static float stagger(int len) {
        // 0.65 / len clamped to 0.006..0.028. Strings of up to 23 chars use 0.028 and 50 chars get
        // 0.013. From 109 chars on it stays at 0.006, so very long strings take longer again.
        return Math.max(0.006f, Math.min(0.028f, 0.65f / Math.max(1, len)));
    }

    /** Flies {@code s} in; {@code firstGlyph} offsets the stagger (so a second line can follow the
     *  first). Returns the string's advance width. */
    public static float in(class_332 ctx, SdfFont font, String s, float x, float cy,
                           float size, int cl, int cr, float t, int firstGlyph, float stagger) {
        float total = Ui.width(font, s, size);
        int n = s.length();
        if (n == 0) return 0f;
        // Past this time every glyph has k = 1, so the whole-string draw gives the same pixels at
        // lower cost.
        if (t >= (firstGlyph + n) * stagger + IN) {          // fully settled → cheap static path
            Ui.textMidGrad(ctx, font, s, x, cy, size, cl, cr);
            return total;
        }
        for (int i = 0; i < n; i++) {
            char ch = s.charAt(i);
            if (Character.isWhitespace(ch)) continue;
            float lt = (t - (firstGlyph + i) * stagger) / IN;
            // Start times grow with i, so once one glyph has not begun, none after it has either.
            if (lt <= 0f) break;                             // not started yet (rest invisible)
            float k = Math.min(1f, lt);
            float rise = Easing.outBack(k), e = Easing.smooth(k);
            String g = String.valueOf(ch);
            float cw = Ui.width(font, g, size);
            // Prefix width minus the glyph's own width puts it where the whole-string draw puts
            // it, kerning included. This measures O(n²) characters per frame.
            float px = x + Ui.width(font, s.substring(0, i + 1), size) - cw;
            float u0 = total > 0f ? (px - x) / total : 0f;
            float u1 = total > 0f ? (px + cw - x) / total : 1f;
            float flash = 0.65f * (1f - e);                  // starts toward white, then settles
            int c0 = Colors.mixWhite(Colors.lerp(cl, cr, u0), flash);
            int c1 = Colors.mixWhite(Colors.lerp(cl, cr, u1), flash);

            Ui.push(ctx);
            // Pivots on the glyph centre. The glyph starts 0.6 × size below rest, and the
            // overshoot in rise briefly lifts it above.
            Ui.translate(ctx, px + cw * 0.5f, cy + (1f - rise) * size * 0.6f);
            // Keeps the scale positive; at k = 0 the glyph starts at 55% size.
            Ui.scale(ctx, Math.max(0.01f, 0.55f + 0.45f * rise));
            // Alpha reaches full at k = 0.625, well before the glyph settles.
            Ui.pushAlpha(Easing.outCubic(Math.min(1f, k * 1.6f)));
            // Drawn half a width left of the translated centre, so the scale pivots on the glyph's
            // middle.
            Ui.textMidGrad(ctx, font, g, -cw * 0.5f, 0f, size, c0, c1);
            Ui.popAlpha();
            Ui.pop(ctx);
        }
        return total;
    }

    /** {@link #in} with a length-scaled stagger. */
    public static float in(class_332 ctx, SdfFont font, String s, float x, float cy,
                           float size, int cl, int cr, float t) {
        return in(ctx, font, s, x, cy, size, cl, cr, t, 0, stagger(s.length()));
    }

    /** Smoothly dissolves {@code s} out (rise + fade), glyphs leaving left-to-right. */
    public static void out(class_332 ctx, SdfFont font, String s, float x, float cy,
                           float size, int cl, int cr, float t, int firstGlyph, float stagger) {
        int n = s.length();
        // Past this time every glyph's k is 1 and it has vanished, so nothing is drawn.
        if (n == 0 || t >= (firstGlyph + n) * stagger + OUT) return;   // already gone
        if (t <= 0f) {                                       // hasn't started → draw settled
            Ui.textMidGrad(ctx, font, s, x, cy, size, cl, cr);
            return;
        }
        float total = Ui.width(font, s, size);
        for (int i = 0; i < n; i++) {
            char ch = s.charAt(i);
            if (Character.isWhitespace(ch)) continue;
            float k = Math.max(0f, Math.min(1f, (t - (firstGlyph + i) * stagger) / OUT));
            // Earlier glyphs leave first, so finished ones are skipped instead of ending the loop.
            // Glyphs not yet leaving have k = 0 and draw at rest.
            if (k >= 1f) continue;
            String g = String.valueOf(ch);
            float cw = Ui.width(font, g, size);
            float px = x + Ui.width(font, s.substring(0, i + 1), size) - cw;
            float u0 = total > 0f ? (px - x) / total : 0f;
            float u1 = total > 0f ? (px + cw - x) / total : 1f;
            float e = Easing.smooth(k);
            Ui.push(ctx);
            Ui.translate(ctx, px + cw * 0.5f, cy - e * size * 0.7f);
            Ui.scale(ctx, 1f - 0.25f * e);
            Ui.pushAlpha(1f - e);
            Ui.textMidGrad(ctx, font, g, -cw * 0.5f, 0f, size, Colors.lerp(cl, cr, u0), Colors.lerp(cl, cr, u1));
            Ui.popAlpha();
            Ui.pop(ctx);
        }
    }

    /** {@link #out} with a short length-scaled stagger. */
    public static void out(class_332 ctx, SdfFont font, String s, float x, float cy,
                           float size, int cl, int cr, float t) {
        // Half the entry stagger makes the exit quicker than the entry.
        out(ctx, font, s, x, cy, size, cl, cr, t, 0, stagger(s.length()) * 0.5f);
    }
}
