package com.lannevex.wifiVisuals.client.render.ui;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.modules.world.ColorGrading;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

/**
 * The shared UI toolkit. Everything draws through two GPU pipelines:
 *
 * <ul>
 *   <li><b>SDF font</b> ({@link SdfFont}) for every glyph — resolution-independent text,
 *       glows and mid-string gradients.</li>
 *   <li><b>Shape pipeline</b> ({@link UiPipelines#SHAPE}) for all geometry — rounded rectangles,
 *       gradients, strokes, drop shadows, inner glows, arcs and specular sweeps.</li>
 * </ul>
 *
 * <p>Every primitive accepts layout-space coordinates and an <em>unmultiplied</em> ARGB colour;
 * the ambient alpha stack (animations, transition fades) is multiplied in automatically.</p>
 */
@Environment(EnvType.CLIENT)
public final class Ui {
    private Ui() {}

    /**
     * Saved alpha values for pushAlpha. Nesting deeper than 64 levels without popAlpha runs off
     * the end of this array.
     */
    private static final float[] ALPHA_STACK = new float[64];
    private static int alphaDepth = 0;
    private static float alpha = 1f;

    /**
     * When enabled, every colour emitted below runs through
     * {@link ColorGrading#vividHudColor} before the ambient alpha is applied. Callers enable it
     * around their own drawing and restore the previous state afterwards.
     */
    private static boolean vividHud = false;

    /** Enables/disables vivid HUD grading; returns the previous state so callers can restore it. */
    public static boolean setVividHud(boolean on) {
        boolean prev = vividHud;
        vividHud = on;
        return prev;
    }

    /** Multiplies the ambient alpha by {@code a} until {@link #popAlpha()}. */
    public static void pushAlpha(float a) {
        // Saving the previous value lets popAlpha restore it exactly, even after a zero factor
        // that could not be divided back out.
        ALPHA_STACK[alphaDepth++] = alpha;
        alpha *= Math.max(0f, Math.min(1f, a));
    }

    public static void popAlpha() {
        // A pop without a matching push is ignored.
        if (alphaDepth > 0) alpha = ALPHA_STACK[--alphaDepth];
    }

    /** The current ambient alpha (0..1). Callers fading their own geometry can read it. */
    public static float alpha() { return alpha; }

    /** Forgets ambient widget state that must never leak between independent screens. */
    public static void resetState() {
        // Also drops any pushes that were never popped.
        alpha = 1f;
        alphaDepth = 0;
        vividHud = false;
        com.lannevex.wifiVisuals.client.compat.Gui.reset();
    }

    // =========================================================================
    // Transforms
    // =========================================================================

    public static void pushScissor(class_332 ctx, float x, float y, float w, float h) {
        com.lannevex.wifiVisuals.client.compat.Gui.pushScissor(ctx, x, y, w, h);
    }

    public static void popScissor(class_332 ctx) {
        com.lannevex.wifiVisuals.client.compat.Gui.popScissor(ctx);
    }

    public static void push(class_332 ctx) { com.lannevex.wifiVisuals.client.compat.Gui.push(ctx); }
    public static void pop(class_332 ctx) { com.lannevex.wifiVisuals.client.compat.Gui.pop(ctx); }
    public static void translate(class_332 ctx, float x, float y) { com.lannevex.wifiVisuals.client.compat.Gui.translate(ctx, x, y); }
    public static void scale(class_332 ctx, float sx, float sy) { com.lannevex.wifiVisuals.client.compat.Gui.scale(ctx, sx, sy); }
    public static void scale(class_332 ctx, float s) { com.lannevex.wifiVisuals.client.compat.Gui.scale(ctx, s, s); }
    public static void rotate(class_332 ctx, float radians) { com.lannevex.wifiVisuals.client.compat.Gui.rotate(ctx, radians); }

    /** Applies vivid grading (if enabled) and the ambient alpha to an unmultiplied color. */
    private static int col(int c) {
        // Grading comes before the alpha fade, so it sees the caller's own alpha byte.
        if (vividHud) c = ColorGrading.vividHudColor(c);
        // Near-opaque ambient alpha skips the fade.
        if (alpha >= 0.999f) return c;
        return Colors.fade(c, alpha);
    }

    // =========================================================================
    // Shapes
    // =========================================================================

    /** One shape-shader emission. {@code pad} outsets the fill quad for AA/strokes. */
    private static void shape(class_332 ctx, float x, float y, float w, float h, float r, int mode,
                              float param, float pad, float ex, float ey,
                              int tl, int tr, int br, int bl) {
        // Zero or negative size draws nothing.
        if (w <= 0 || h <= 0) return;
        tl = col(tl); tr = col(tr); br = col(br); bl = col(bl);
        // Skips the draw when all four corners end up with alpha 0 after grading and fading.
        if (((tl | tr | br | bl) >>> 24) == 0) return;
        // Only the quad is outset by pad. Centre, half-extents and radius still describe the
        // unpadded rect, so the shader measures from the true edge.
        float x0 = x - pad, y0 = y - pad, x1 = x + w + pad, y1 = y + h + pad;
        com.lannevex.wifiVisuals.client.compat.Gui.shape(ctx, x0, y0, x1, y1,
                x + w * 0.5f, y + h * 0.5f, w * 0.5f, h * 0.5f, Math.max(0f, r),
                mode, param, ex, ey,
                tl, tr, br, bl);
    }

    /** Filled rounded rectangle (radius in px). */
    public static void rect(class_332 ctx, float x, float y, float w, float h, float r, int color) {
        shape(ctx, x, y, w, h, r, 0, 0, 1, 0, 0, color, color, color, color);
    }

    /**
     * Full menu background in one shape-shader pass (mode 6). The ambient alpha and the low 24
     * bits of {@code millis} are packed into the corner colour; style, rainbow flag and
     * brightness are packed into the shader parameter, hue and saturation into the extra
     * parameters remapped to -1..1.
     */
    public static void menuBackdrop(class_332 ctx, float x, float y, float w, float h,
                                    int style, float dim, long millis, float hue,
                                    float saturation, float brightness, boolean rainbow) {
        // This colour bypasses col: there is no vivid grading, and the ambient alpha is packed as
        // a byte instead of fading the colour. The low 24 bits of millis wrap every 16,777,216 ms,
        // about 4.7 hours.
        int encoded = Math.round(alpha * 255.0f) << 24 | (int) millis & 0xFFFFFF;
        // Brightness fills bits 0..7 and must stay within 0..1. Otherwise it spills into the
        // rainbow bit (256) and the style (multiples of 512). Example: style 2, rainbow,
        // brightness 0.5 → 1024 + 256 + 128 = 1408, sent as 176.
        int palette = style * 512 + (rainbow ? 256 : 0) + Math.round(brightness * 255.0f);
        // Unlike shape(), there is no padding and no size check, and dim travels in the radius
        // slot.
        com.lannevex.wifiVisuals.client.compat.Gui.shape(ctx, x, y, x + w, y + h,
                x + w * 0.5f, y + h * 0.5f, w * 0.5f, h * 0.5f, dim,
                6, palette / 8.0f, hue * 2.0f - 1.0f, saturation * 2.0f - 1.0f,
                encoded, encoded, encoded, encoded);
    }

    /** Rounded rectangle with four independent corner colours (tl, tr, br, bl). */
    public static void rect4(class_332 ctx, float x, float y, float w, float h, float r, int tl, int tr, int br, int bl) {
        shape(ctx, x, y, w, h, r, 0, 0, 1, 0, 0, tl, tr, br, bl);
    }

    /** Vertical gradient (top → bottom). */
    public static void gradV(class_332 ctx, float x, float y, float w, float h, float r, int top, int bottom) {
        shape(ctx, x, y, w, h, r, 0, 0, 1, 0, 0, top, top, bottom, bottom);
    }

    /** Horizontal gradient (left → right). */
    public static void gradH(class_332 ctx, float x, float y, float w, float h, float r, int left, int right) {
        shape(ctx, x, y, w, h, r, 0, 0, 1, 0, 0, left, right, right, left);
    }

    /** Anti-aliased outline of {@code width} px. */
    public static void stroke(class_332 ctx, float x, float y, float w, float h, float r, float width, int color) {
        shape(ctx, x, y, w, h, r, 1, width, 1, 0, 0, color, color, color, color);
    }

    /** Stroke with four independent corner colours. */
    public static void stroke4(class_332 ctx, float x, float y, float w, float h, float r, float width, int tl, int tr, int br, int bl) {
        shape(ctx, x, y, w, h, r, 1, width, 1, 0, 0, tl, tr, br, bl);
    }

    /** Soft drop shadow behind the rounded rect (any offset baked into x/y). */
    public static void shadow(class_332 ctx, float x, float y, float w, float h, float r, float blur, int color) {
        // Padding grows with blur so the soft falloff is not clipped at the quad edge; blur 10
        // pads 17 px.
        shape(ctx, x, y, w, h, r, 2, blur, blur * 1.6f + 1f, 0, 0, color, color, color, color);
    }

    /** Inward-fading edge glow inside the rounded rect. */
    public static void innerGlow(class_332 ctx, float x, float y, float w, float h, float r, float width, int color) {
        shape(ctx, x, y, w, h, r, 3, width, 1, 0, 0, color, color, color, color);
    }

    /**
     * Specular sweep inside the rounded rect: a band across the rect at position {@code t}
     * (−2..2), with half-{@code width} and {@code slant} each clamped to {@code [0,1]}.
     */
    public static void shine(class_332 ctx, float x, float y, float w, float h, float r, float t, float width, float slant, int color) {
        if (t <= -2f || t >= 2f) return; // band is outside the rect: skip the quad
        // (t + 2) × 128 maps t from -2..2 onto 0..512, so t = 0 sends 256. Width has a floor of
        // 0.003.
        shape(ctx, x, y, w, h, r, 5, (t + 2f) * 128f, 1, Math.max(0.003f, Math.min(1f, width)),
                Math.max(0f, Math.min(1f, slant)), color, color, color, color);
    }

    /** Perfect SDF circle. */
    public static void circle(class_332 ctx, float cx, float cy, float radius, int color) {
        shape(ctx, cx - radius, cy - radius, radius * 2, radius * 2, radius, 0, 0, 1, 0, 0, color, color, color, color);
    }

    /** Soft circular glow centred at the given point. */
    public static void circleGlow(class_332 ctx, float cx, float cy, float radius, float blur, int color) {
        shadow(ctx, cx - radius, cy - radius, radius * 2, radius * 2, radius, blur, color);
    }

    /** Full ring of the given radius. */
    public static void ring(class_332 ctx, float cx, float cy, float radius, float width, int color) {
        arc(ctx, cx, cy, radius, width, 0f, 1f, color);
    }

    /**
     * Anti-aliased arc stroke. Angles are in turns (1.0 = 360°); the sweep is clamped to
     * {@code [0,1]}.
     */
    public static void arc(class_332 ctx, float cx, float cy, float radius, float width,
                           float startTurns, float sweepTurns, int color) {
        // The quad covers radius + width on every side so the whole stroke fits.
        float e = radius + width;
        // Start in half-turns, wrapped into [-1, 1).
        float start = startTurns * 2f;
        // Example: 0.75 turns → 1.5 half-turns → 1.5 − 2 = −0.5, the same as −0.25 turns.
        start -= 2f * (float) Math.floor((start + 1f) / 2f);
        shape(ctx, cx - e, cy - e, e * 2, e * 2, radius, 4, width, 1, start,
                Math.max(0f, Math.min(1f, sweepTurns)), color, color, color, color);
    }

    /** Anti-aliased capsule line of {@code width} px between two points. */
    public static void line(class_332 ctx, float x0, float y0, float x1, float y1, float width, int color) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.sqrt(dx * dx + dy * dy);
        // Segments shorter than 0.001 px draw nothing.
        if (len < 1e-3f) return;
        push(ctx);
        translate(ctx, x0, y0);
        rotate(ctx, (float) Math.atan2(dy, dx));
        // Starting half a width before x0 and running len + width with radius width/2 gives round
        // caps centred on both end points.
        rect(ctx, -width * 0.5f, -width * 0.5f, len + width, width, width * 0.5f, color);
        pop(ctx);
    }

    /** Gradient line from {@code c0} to {@code c1}. */
    public static void lineGrad(class_332 ctx, float x0, float y0, float x1, float y1, float width, int c0, int c1) {
        float dx = x1 - x0, dy = y1 - y0, len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-3f) return;
        push(ctx);
        translate(ctx, x0, y0);
        rotate(ctx, (float) Math.atan2(dy, dx));
        // The gradient spans the caps too, so c0 and c1 land at the cap tips rather than exactly
        // at the end points.
        gradH(ctx, -width * 0.5f, -width * 0.5f, len + width, width, width * 0.5f, c0, c1);
        pop(ctx);
    }

    // =========================================================================
    // Text
    // =========================================================================

    /**
     * SDF edge threshold for a given text size: smaller on-screen text (size times the window's
     * GUI scale) gets a slightly lower edge so thin strokes stay visible.
     */
    private static float edgeFor(float size) {
        // Example: size 6 at GUI scale 2 is 12 px, giving edge 0.475. Size 4 is 8 px, giving
        // 0.455. 16 px and up use 0.5.
        float px = size * class_310.method_1551().method_22683().method_4495();
        return (px < 11f ? 0.455f : px < 16f ? 0.475f : 0.5f);
    }

    /** Advance width of {@code text} at {@code size} (no drawing). */
    public static float width(SdfFont font, String text, float size) {
        return font.width(text, size);
    }

    /** Draws single-colour SDF text with the baseline-left corner at ({@code x}, {@code baseline}). */
    public static float text(class_332 ctx, SdfFont font, String text, float x, float baseline, float size, int color) {
        return glyphs(ctx, font, text, x, baseline, size, color, color, edgeFor(size), 0f);
    }

    /** Draws SDF text with a horizontal gradient across the string. */
    public static float textGrad(class_332 ctx, SdfFont font, String text, float x, float baseline, float size, int cl, int cr) {
        return glyphs(ctx, font, text, x, baseline, size, cl, cr, edgeFor(size), 0f);
    }

    /** Single-colour text vertically centred on the cap line at {@code cy}. */
    public static float textMid(class_332 ctx, SdfFont font, String text, float x, float cy, float size, int color) {
        return text(ctx, font, text, x, cy + font.cap() * size * 0.5f, size, color);
    }

    /** Gradient text vertically centred at {@code cy}. */
    public static float textMidGrad(class_332 ctx, SdfFont font, String text, float x, float cy, float size, int cl, int cr) {
        return textGrad(ctx, font, text, x, cy + font.cap() * size * 0.5f, size, cl, cr);
    }

    /** Draws {@code text} horizontally centred on {@code cx} (cap-centred at {@code cy}); returns its width. */
    public static float textCenter(class_332 ctx, SdfFont font, String text, float cx, float cy, float size, int color) {
        float w = font.width(text, size);
        textMid(ctx, font, text, cx - w * 0.5f, cy, size, color);
        return w;
    }

    /**
     * True when {@code text} needs the game font: some part uses a non-default font, contains a
     * section sign, or has non-whitespace characters the SDF font cannot map.
     */
    public static boolean needsGameFont(SdfFont font, class_2561 text) {
        // The default style's font; any part whose font differs needs the game font.
        Object plain = class_2583.field_24360.method_27708();
        // The visit stops at the first non-empty result, so a present result means some part needs
        // the game font.
        return text.method_27658((style, s) -> {
            if (!Objects.equals(style.method_27708(), plain)) return Optional.of(Boolean.TRUE);
            for (int i = 0; i < s.length(); ) {
                // Walks code points so a surrogate pair is checked as one character.
                int cp = s.codePointAt(i);
                i += Character.charCount(cp);
                // The section sign starts a legacy formatting code. Whitespace passes even when
                // the SDF font lacks it.
                if (cp == 0xA7 || (!Character.isWhitespace(cp) && !font.has(cp)))
                    return Optional.of(Boolean.TRUE);
            }
            return Optional.empty();
        }, class_2583.field_24360).isPresent();
    }

    /**
     * Single-line text in the game font, scaled so its cap height matches the SDF font at
     * {@code size}, truncated with "..." to fit {@code maxWidth}, cap-centred at {@code cy}.
     */
    public static void gameTextMid(class_332 ctx, SdfFont font, class_2561 text,
                                   float x, float cy, float size, float maxWidth, int color) {
        class_327 tr = class_310.method_1551().field_1772;
        if (tr == null) return;
        // Only the ambient alpha is applied here, not vivid grading.
        int a = Math.round((color >>> 24 & 0xFF) * alpha());
        if (a < 5) return;
        // Example: cap 0.7 at size 10 gives k = 1, so game text draws at its native 7 px cap.
        float k = font.cap() * size / 7f;   // vanilla glyph cap = 7 px
        // maxWidth in unscaled game-font pixels, the unit the game renderer measures in.
        int max = (int) Math.floor(maxWidth / k);
        class_5348 shown = text;
        // Trims to leave room for "..."; max(0, …) keeps a very narrow limit from going negative.
        if (tr.method_27525(text) > max) {
            shown = class_5348.method_29433(new class_5348[]{
                    tr.method_1714(text, Math.max(0, max - tr.method_1727("..."))),
                    class_5348.method_29430("...")});
        }
        // Runs the text through the game language's reordering to get a drawable ordered line.
        class_5481 line = class_2477.method_10517().method_30934(shown);
        push(ctx);
        translate(ctx, x, cy - 3.5f * k);   // centre the 7 px cap row on cy
        scale(ctx, k, k);
        // Draws at the origin of the scaled frame without the game's text shadow, with the faded
        // alpha put back into the colour.
        ctx.method_51430(tr, line, 0, 0, a << 24 | (color & 0xFFFFFF), false);
        pop(ctx);
    }

    /** Right-aligned single-colour text ending at {@code rightX}; cap-centred at {@code cy}. */
    public static float textRight(class_332 ctx, SdfFont font, String text, float rightX, float cy, float size, int color) {
        float w = font.width(text, size);
        textMid(ctx, font, text, rightX - w, cy, size, color);
        return w;
    }

    /** Text with a soft glow layer underneath. */
    public static float textGlow(class_332 ctx, SdfFont font, String text, float x, float baseline, float size, int color, int glow) {
        // The glow pass goes first so the crisp text lands on top; softness 0.32 spreads it.
        glyphs(ctx, font, text, x, baseline, size, glow, glow, 0.5f, 0.32f);
        return text(ctx, font, text, x, baseline, size, color);
    }

    /** Text with a soft drop shadow for small/dense labels. */
    public static float textShadow(class_332 ctx, SdfFont font, String text, float x, float baseline, float size, int color) {
        // The offset scales with size and has a 0.4 px floor: size 10 gives 0.6 px.
        float o = Math.max(0.4f, size * 0.06f);
        // The fixed shadow colour still passes through col, so it fades and grades with the text.
        glyphs(ctx, font, text, x + o, baseline + o, size, 0x99000000, 0x99000000, 0.5f, 0.18f);
        return text(ctx, font, text, x, baseline, size, color);
    }

    /** Single-colour icon fitted into {@code size}². */
    public static void icon(class_332 ctx, String name, float x, float y, float size, int color) {
        iconImpl(ctx, name, x, y, size, color, 0.5f, 0f);
    }

    /** An icon with a soft same-shape glow underneath. */
    public static void iconGlow(class_332 ctx, String name, float x, float y, float size, int color, int glow) {
        iconImpl(ctx, name, x, y, size, glow, 0.5f, 0.3f);
        iconImpl(ctx, name, x, y, size, color, 0.5f, 0f);
    }

    /**
     * Emits one icon quad through the same glyph path as SDF text, using the icon atlas texture.
     */
    private static void iconImpl(class_332 ctx, String name, float x, float y, float size, int color, float edge, float soft) {
        color = col(color);
        if (color >>> 24 == 0) return;
        float[] uv = Icons.uv(name);
        if (uv == null) return;
        float full = size * uv[4];                 // uv[4] scales the quad beyond the nominal size
        // Grows the quad evenly about the centre of the nominal box.
        float ox = x - (full - size) * 0.5f, oy = y - (full - size) * 0.5f;
        float x1 = ox + full, y1 = oy + full;
        float[] quads = {ox, oy, x1, y1, uv[0], uv[1], uv[2], uv[3]};
        int[] colors = {color, color};
        // Edge and softness travel as thousandths.
        com.lannevex.wifiVisuals.client.compat.Gui.glyphs(ctx, Icons.texture(), quads, colors, 1,
                Math.round(edge * 1000f), Math.round(soft * 1000f), ox, oy, x1, y1);
    }

    /**
     * Builds and emits one SDF quad run. {@code cl}/{@code cr} are the gradient colours across
     * the string. Returns the advance width.
     */
    private static float glyphs(class_332 ctx, SdfFont font, String text, float x, float baseline, float size,
                                int cl, int cr, float edge, float soft) {
        if (text == null || text.isEmpty()) return 0f;
        cl = col(cl); cr = col(cr);
        // Fully transparent text still reports its width, so layout stays the same.
        if (((cl | cr) >>> 24) == 0) return font.width(text, size);
        int n = text.length();
        // Sized for every character; only the first out quads are sent.
        float[] quads = new float[n * 8];
        int[] colors = new int[n * 2];
        float total = cl == cr ? 0f : font.width(text, size); // identical colours never sample the gradient
        float cx = x, b0x = Float.MAX_VALUE, b0y = Float.MAX_VALUE, b1x = -Float.MAX_VALUE, b1y = -Float.MAX_VALUE;
        int out = 0;
        char prev = 0;
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            // Kerning against the previous character is added before this one is placed.
            if (prev != 0) cx += font.kern(prev, c) * size;
            SdfFont.Glyph g = font.glyph(c);
            // Invisible glyphs, such as spaces, emit no quad but still advance.
            if (g.visible()) {
                float gx0 = cx + g.pl() * size;
                // pt is measured upward from the baseline, so it is subtracted.
                float gy0 = baseline - g.pt() * size;
                float gx1 = gx0 + g.pw() * size;
                float gy1 = gy0 + g.ph() * size;
                int q = out * 8;
                quads[q] = gx0;     quads[q + 1] = gy0;
                quads[q + 2] = gx1; quads[q + 3] = gy1;
                quads[q + 4] = g.u0(); quads[q + 5] = g.v0();
                quads[q + 6] = g.u1(); quads[q + 7] = g.v1();
                // Each quad takes its left and right edge colours from its position across the
                // string width.
                if (total > 0f) {
                    colors[out * 2]     = Colors.lerp(cl, cr, (gx0 - x) / total);
                    colors[out * 2 + 1] = Colors.lerp(cl, cr, (gx1 - x) / total);
                } else {
                    colors[out * 2]     = cl;
                    colors[out * 2 + 1] = cl;
                }
                // The union of all emitted quads is passed along as the run's bounds.
                b0x = Math.min(b0x, gx0); b0y = Math.min(b0y, gy0);
                b1x = Math.max(b1x, gx1); b1y = Math.max(b1y, gy1);
                out++;
            }
            cx += g.adv() * size;
            prev = c;
        }
        if (out > 0) {
            com.lannevex.wifiVisuals.client.compat.Gui.glyphs(ctx, font.texture(),
                    quads, colors, out, Math.round(edge * 1000f),
                    Math.round(soft * 1000f), b0x, b0y, b1x, b1y);
        }
        // The returned width includes kerning and the last glyph's advance.
        return cx - x;
    }

    // =========================================================================
    // Text layout helpers
    // =========================================================================

    /** Truncates {@code text} with an ellipsis so it fits {@code maxWidth} at {@code size}. */
    public static String ellipsize(SdfFont font, String text, float size, float maxWidth) {
        if (text == null) return "";
        // Text that already fits is returned unchanged, with no ellipsis.
        if (font.width(text, size) <= maxWidth) return text;
        String ellipsis = "\u2026";
        float ew = font.width(ellipsis, size);
        // Drops characters from the end until prefix plus ellipsis fits. If none fit, only the
        // ellipsis is returned, which may itself be wider than maxWidth. Trailing whitespace is
        // stripped before the ellipsis.
        int len = text.length();
        while (len > 0 && font.width(text.substring(0, len), size) + ew > maxWidth) len--;
        return text.substring(0, len).stripTrailing() + ellipsis;
    }

    /** Word-wraps {@code text} into lines no wider than {@code maxWidth}. */
    public static List<String> wrap(SdfFont font, String text, float size, float maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        StringBuilder line = new StringBuilder();
        // Splits on single spaces, so runs of spaces give empty words that are kept in the joined
        // lines.
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            // A word wider than maxWidth still gets its own line, so a line can exceed the limit.
            if (font.width(candidate, size) > maxWidth && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(candidate);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    // =========================================================================
    // Misc helpers
    // =========================================================================

    /** Point-in-rect test in layout space. */
    public static boolean hover(double mx, double my, float x, float y, float w, float h) {
        // Half-open: the right and bottom edges count as outside.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }
}
