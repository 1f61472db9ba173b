/*
 * Holds a batch of glyph rectangles together with the pipeline, texture setup, pose, clip and
 * bounds, and writes them out as vertices when method_70917 is called; the other overrides just
 * return the stored values.
 */
package com.lannevex.wifiVisuals.client.render.ui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * Text drawing item carrying its colors and the SDF pipeline.
 */
@Environment(EnvType.CLIENT)
public record GlyphElement(
        RenderPipeline pipeline,
        class_11231 textureSetup,
        Matrix3x2f pose,
        float[] quads,
        int[] colors,
        int count,
        int edge,
        int softness,
        @Nullable class_8030 scissorArea,
        @Nullable class_8030 bounds
) implements class_11244 {

    @Override
    public void method_70917(class_4588 v) {
        // Only the first count glyphs are read, so quads needs at least 8*count floats and colors
        // 2*count ints; glyph 2, for example, reads quads[16..23] and colors[4..5].
        for (int i = 0; i < count; i++) {
            int q = i * 8;
            float x0 = quads[q], y0 = quads[q + 1], x1 = quads[q + 2], y1 = quads[q + 3];
            float u0 = quads[q + 4], v0 = quads[q + 5], u1 = quads[q + 6], v1 = quads[q + 7];
            // The left color goes on both x0 corners and the right color on both x1 corners, so
            // color can change across a glyph from left to right.
            int cl = colors[i * 2], cr = colors[i * 2 + 1];
            put(v, x0, y0, u0, v0, cl);
            put(v, x0, y1, u0, v1, cl);
            put(v, x1, y1, u1, v1, cr);
            put(v, x1, y0, u1, v0, cr);
        }
    }

    private void put(class_4588 v, float x, float y, float u, float voff, int color) {
        // Every vertex is placed through pose and carries the same edge and softness values, so
        // all glyphs in one element share them.
        v.method_70815(pose, x, y).method_39415(color).method_22913(u, voff).method_60796(0, 0)
                .method_22921(edge, softness).method_22914(0, 0, 1);
    }

    @Override
    public RenderPipeline comp_4055() {
        return pipeline;
    }

    @Override
    public class_11231 comp_4056() {
        return textureSetup;
    }

    @Override
    @Nullable
    public class_8030 comp_4069() {
        return scissorArea;
    }

    @Override
    @Nullable
    public class_8030 comp_4274() {
        return bounds;
    }
}
