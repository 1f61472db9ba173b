/*
 * Carries everything one analytic-SDF shape quad needs and writes it as four vertices.
 * method_70917 emits the corners as top-left, bottom-left, bottom-right, top-right, each through
 * put() with its own colour and the same shape parameters, packed into the integer fields
 * described above. The comp_ accessors hand back the pipeline, texture setup, scissor area and
 * bounds stored in the record.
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
 * One quad of an analytic-SDF shape draw. Each vertex carries the shape's parameters for the fragment shader:
 *
 * <pre>
 * texture coords → position relative to the shape centre (x - cx, y - cy)
 * first int pair → half-size px × 8, clamped to [0..32767]            (hw, hh)
 * second int pair → radius px × 8 clamped to [0..32767], mode × 4096 + clamp(param × 8, 0..4095)
 * float triple   → (ex, ey, 0)
 * </pre>
 */
@Environment(EnvType.CLIENT)
public record ShapeElement(RenderPipeline pipeline, class_11231 textureSetup, Matrix3x2f pose,
                           float x0, float y0, float x1, float y1,       // quad corners
                           float cx, float cy, float hw, float hh, float radius,
                           int mode, float param, float ex, float ey,    // mode and param are packed together; (ex,ey) = per-vertex payload
                           int cTL, int cTR, int cBR, int cBL,
                           @Nullable class_8030 scissorArea, @Nullable class_8030 bounds) implements class_11244 {
    @Override
    public void method_70917(class_4588 vertices) {
        // Each corner takes its matching colour, and put() runs once per corner in this fixed
        // order.
        put(vertices, x0, y0, cTL);
        put(vertices, x0, y1, cBL);
        put(vertices, x1, y1, cBR);
        put(vertices, x1, y0, cTR);
    }

    private void put(class_4588 v, float x, float y, int color) {
        // Mode takes the bits from 4096 upward and param × 8 the 12 bits below, so param is
        // clamped to 0..511.875 px; mode 2 with param 3.3 packs to 2 × 4096 + 26 = 8218.
        int packedParam = mode * 4096 + Math.max(0, Math.min(4095, Math.round(param * 8.0F)));
        // Only the first call receives pose; the centre-relative offset is taken from the
        // untransformed x and y.
        v.method_70815(pose, x, y)
                .method_39415(color)
                .method_22913(x - cx, y - cy)
                .method_60796(s16(hw * 8.0F), s16(hh * 8.0F))
                .method_22921(s16(radius * 8.0F), packedParam)
                .method_22914(ex, ey, 0f);
    }

    /**
     * Rounds and clamps to 0..32767, the non-negative 16-bit range; a half-width of 12.4 px
     * becomes 99, and sizes above about 4095.9 px saturate.
     */
    private static int s16(float v) {
        return Math.max(0, Math.min(32767, Math.round(v)));
    }

    public RenderPipeline comp_4055() {
        return pipeline;
    }

    public class_11231 comp_4056() {
        return textureSetup;
    }

    @Nullable
    public class_8030 comp_4069() {
        return scissorArea;
    }

    @Nullable
    public class_8030 comp_4274() {
        return bounds;
    }
}
