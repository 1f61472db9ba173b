// Stand-in for Mojang's blaze3d RenderSystem: not served by any registry; members written from the mod's calls. No GPU is used.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.class_10366;
import net.minecraft.class_12136;
import org.joml.Matrix4fStack;

public class RenderSystem {
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final class_12136 SAMPLERS = new class_12136();
    private static GpuBufferSlice projection, savedProjection, shaderFog;
    private static class_10366 projectionType, savedProjectionType;

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static class_12136 getSamplerCache() {
        return SAMPLERS;
    }

    public static void setProjectionMatrix(GpuBufferSlice slice, class_10366 type) {
        projection = slice;
        projectionType = type;
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
        savedProjectionType = projectionType;
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
        projectionType = savedProjectionType;
    }

    public static GpuBufferSlice getShaderFog() {
        return shaderFog;
    }

    public static void setShaderFog(GpuBufferSlice fog) {
        shaderFog = fog;
    }

    /**
     * Returns a new holder on every call, whatever the mode; the game keeps one shared holder per
     * mode.
     */
    public static class_5590 getSequentialBuffer(VertexFormat.class_5596 mode) {
        return new class_5590();
    }

    // Shared sequential index buffer for a draw mode.
    public static class class_5590 {
        private int count;

        /**
         * Makes a fresh buffer of four bytes per index on each call, even when the short index
         * type is reported.
         */
        public GpuBuffer method_68274(int indexCount) {
            count = indexCount;
            return new GpuBuffer(indexCount * 4L);
        }

        public VertexFormat.class_5595 method_31924() {
            return count < 65536 ? VertexFormat.class_5595.field_27372 : VertexFormat.class_5595.field_27373;
        }
    }
}
