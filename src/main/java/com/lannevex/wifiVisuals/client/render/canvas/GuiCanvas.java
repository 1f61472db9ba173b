/*
 * Adapts the Canvas interface to one GUI context fixed at construction. Transform, shape, text and
 * icon calls pass that context straight to Ui or Glass. Opacity goes through Ui's alpha calls,
 * which take no context. Items, stack overlays and entity models cannot be drawn partly
 * transparent, so they are drawn only when alpha is above 0.5. Player heads instead fold the
 * current alpha into their tint. Each of these methods, and iconFill, wraps its work in a push/pop
 * or scissor pair so its translation, scale or clip does not leak to the caller.
 */
package com.lannevex.wifiVisuals.client.render.canvas;

import com.lannevex.wifiVisuals.client.compat.Gui;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.hud.Glass;
import com.lannevex.wifiVisuals.client.render.ui.SdfFont;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_332;

/**
 * The {@link Canvas} adapter over the GUI: every method forwards to {@link Ui}, {@link Gui} or {@link Glass}.
 */
@Environment(EnvType.CLIENT)
public final class GuiCanvas implements Canvas {

    private final class_332 ctx;

    /**
     * Every drawing call goes through the context held here.
     */
    public GuiCanvas(class_332 ctx) {
        this.ctx = ctx;
    }

    /** The backing GUI context. */
    public class_332 ctx() { return ctx; }

    @Override public boolean world() { return false; }

    @Override public void push() { Ui.push(ctx); }

    @Override public void pop() { Ui.pop(ctx); }

    @Override public void translate(float x, float y) { Ui.translate(ctx, x, y); }

    @Override public void scale(float sx, float sy) { Ui.scale(ctx, sx, sy); }

    @Override public void rotate(float radians) { Ui.rotate(ctx, radians); }

    /**
     * Opacity is kept by Ui rather than by ctx, so every GuiCanvas sees the same alpha level, and
     * pushes and pops must pair across all of them.
     */
    @Override
    public void pushAlpha(float a) { Ui.pushAlpha(a); }

    @Override
    public void popAlpha() { Ui.popAlpha(); }

    @Override
    public float alpha() { return Ui.alpha(); }

    @Override public void rect(float x, float y, float w, float h, float r, int c) { Ui.rect(ctx, x, y, w, h, r, c); }
    @Override public void gradV(float x, float y, float w, float h, float r, int top, int bot) { Ui.gradV(ctx, x, y, w, h, r, top, bot); }
    @Override public void gradH(float x, float y, float w, float h, float r, int left, int right) { Ui.gradH(ctx, x, y, w, h, r, left, right); }
    @Override public void stroke(float x, float y, float w, float h, float r, float lw, int c) { Ui.stroke(ctx, x, y, w, h, r, lw, c); }
    @Override public void shadow(float x, float y, float w, float h, float r, float blur, int c) { Ui.shadow(ctx, x, y, w, h, r, blur, c); }
    @Override public void innerGlow(float x, float y, float w, float h, float r, float lw, int c) { Ui.innerGlow(ctx, x, y, w, h, r, lw, c); }
    @Override public void shine(float x, float y, float w, float h, float r) { Glass.shine(ctx, x, y, w, h, r); }
    @Override public void circle(float cx, float cy, float d, int c) { Ui.circle(ctx, cx, cy, d, c); }
    @Override public void circleGlow(float cx, float cy, float d, float blur, int c) { Ui.circleGlow(ctx, cx, cy, d, blur, c); }
    @Override public void ring(float cx, float cy, float d, float lw, int c) { Ui.ring(ctx, cx, cy, d, lw, c); }
    @Override public void arc(float cx, float cy, float r, float lw, float a0, float a1, int c) { Ui.arc(ctx, cx, cy, r, lw, a0, a1, c); }
    @Override public float textMid(SdfFont f, String s, float x, float cy, float size, int c) { return Ui.textMid(ctx, f, s, x, cy, size, c); }
    @Override public float textCenter(SdfFont f, String s, float cx, float cy, float size, int c) { return Ui.textCenter(ctx, f, s, cx, cy, size, c); }
    @Override public float textShadow(SdfFont f, String s, float x, float baseline, float size, int c) { return Ui.textShadow(ctx, f, s, x, baseline, size, c); }
    @Override public void icon(String id, float x, float y, float size, int c) { Ui.icon(ctx, id, x, y, size, c); }

    @Override public void iconFill(String id, float x, float y, float size, int c, float level) {
        // A level of 0.003 or less draws nothing at all, so an empty fill skips the scissor push.
        if (level <= 0.003f) return;
        // clip the icon from the fill level downwards
        float top = y + size * (0.97f - 0.85f * Math.min(1f, level));
        // The clip is one pixel wider on each side and runs one pixel past the icon bottom, so the
        // icon's edges are not cut off.
        Ui.pushScissor(ctx, x - 1f, top, size + 2f, y + size + 1f - top);
        Ui.icon(ctx, id, x, y, size, c);
        Ui.popScissor(ctx);
    }

    @Override public void item(class_1799 stack, float x, float y) {
        if (alpha() <= 0.5f) return;   // items cannot be faded
        Ui.push(ctx);
        Ui.translate(ctx, x, y);
        // The position goes into the matrix, so the item is drawn at 0,0, and the pop restores the
        // caller's transform.
        ctx.method_51427(stack, 0, 0);
        Ui.pop(ctx);
    }

    @Override public void stackOverlay(class_1799 stack, float x, float y) {
        if (alpha() <= 0.5f) return;
        Ui.push(ctx);
        Ui.translate(ctx, x, y);
        Gui.stackOverlay(ctx, stack, 0, 0);
        Ui.pop(ctx);
    }

    @Override public void playerHead(class_1297 e, float x, float y, float size, int argb) {
        // The threshold is much lower here than for items because the head can fade through its
        // tint.
        if (alpha() <= 0.02f) return;
        Ui.push(ctx);
        Ui.translate(ctx, x, y);
        Ui.scale(ctx, size / 32f, size / 32f);   // the helper draws the 32px head
        // The size of 32 matches the scale set above. For size=16 the scale is 0.5, so the head
        // renders 16px wide.
        Gui.playerHead(ctx, e, 0, 0, 32, Colors.fade(argb, alpha()));
        Ui.pop(ctx);
    }

    @Override public boolean entityModel(class_1309 e, float x, float y, float size) {
        if (alpha() <= 0.5f) return false;   // the model cannot be faded
        try {
            // Both box corners pass through Gui.toScreen and are rounded to ints before being
            // handed to Gui.entity.
            float[] a = Gui.toScreen(ctx, x, y);
            float[] b = Gui.toScreen(ctx, x + size, y + size);
            int x1 = Math.round(a[0]), y1 = Math.round(a[1]);
            int x2 = Math.round(b[0]), y2 = Math.round(b[1]);
            // Fit the larger of the entity's height and width into 80% of the box height.
            float hgt = Math.max(0.5f, Math.max(e.method_17682(), e.method_17681()));
            // For a 100px box and an entity 1.8 tall, the scale is round(80/1.8)=44. The minimum
            // of 4 keeps a tiny box from giving a zero or near-zero scale.
            int scale = Math.max(4, Math.round((y2 - y1) * 0.8f / hgt));
            // The model looks toward a point right of centre and 30% down the box.
            Gui.entity(ctx, x1, y1, x2, y2, scale, 0.0625f, (x1 + x2) / 2f + 40, y1 + (y2 - y1) * 0.3f, e);
            return true;
        } catch (RuntimeException ignored) {
            return false;   // unrenderable entity — nothing drawn
        }
    }
}
