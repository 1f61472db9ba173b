package com.lannevex.wifiVisuals.client.render.canvas;

import com.lannevex.wifiVisuals.client.render.ui.SdfFont;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;

/**
 * A drawing surface for widgets, implemented by the GUI and by other render media.
 */
@Environment(EnvType.CLIENT)
public interface Canvas {

    /** True when this canvas draws in the world rather than on the GUI. */
    boolean world();

    // --- transform ---
    void push();
    /**
     * Must pair with a preceding push() on the same canvas.
     */
    void pop();
    void translate(float x, float y);
    void scale(float sx, float sy);
    /**
     * Uniform scale, the same factor on both axes.
     */
    default void scale(float s) { scale(s, s); }
    void rotate(float radians);

    // --- opacity ---
    void pushAlpha(float a);
    /**
     * Must pair with a preceding pushAlpha().
     */
    void popAlpha();

    /** The current opacity factor. */
    float alpha();

    // --- SDF surfaces (color fields are ARGB) ---
    void rect(float x, float y, float w, float h, float r, int color);
    void gradV(float x, float y, float w, float h, float r, int top, int bottom);
    void gradH(float x, float y, float w, float h, float r, int left, int right);
    void stroke(float x, float y, float w, float h, float r, float lw, int color);
    void shadow(float x, float y, float w, float h, float r, float blur, int color);
    void innerGlow(float x, float y, float w, float h, float r, float lw, int color);
    /** Glass highlight, the canvas twin of {@code Glass.shine}. */
    void shine(float x, float y, float w, float h, float r);
    void circle(float cx, float cy, float d, int color);
    /** The canvas twin of {@code Ui.circleGlow}. */
    void circleGlow(float cx, float cy, float d, float blur, int color);
    void ring(float cx, float cy, float d, float lw, int color);
    void arc(float cx, float cy, float r, float lw, float a0, float a1, int color);

    // --- text ---
    float textMid(SdfFont font, String s, float x, float cy, float size, int color);
    float textCenter(SdfFont font, String s, float cx, float cy, float size, int color);
    /** The canvas twin of {@code Ui.textShadow}. */
    float textShadow(SdfFont font, String s, float x, float baseline, float size, int color);

    // --- icons ---
    void icon(String id, float x, float y, float size, int color);
    /**
     * level is the filled fraction. The GUI version draws nothing at 0.003 or below and treats
     * values above 1 as 1.
     */
    void iconFill(String id, float x, float y, float size, int color, float level);

    // --- items ---
    void item(class_1799 stack, float x, float y);
    /** The item's count/overlay, the canvas twin of {@code Gui.stackOverlay}. */
    void stackOverlay(class_1799 stack, float x, float y);

    // --- entities ---
    /** A {@code size}px player head at (x,y), tinted {@code argb}. */
    void playerHead(class_1297 e, float x, float y, float size, int argb);
    /** True when the entity model was drawn; false = nothing drawn. */
    boolean entityModel(class_1309 e, float x, float y, float size);

}
