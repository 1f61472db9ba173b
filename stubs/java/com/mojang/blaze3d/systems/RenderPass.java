// Stand-in for Mojang's blaze3d RenderPass: not served by any registry; members written from the mod's calls. Draws are only counted.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.class_12137;

public class RenderPass implements AutoCloseable {
    /**
     * Counts draw calls over the run, shared by all passes; nothing reaches a GPU.
     */
    public static int draws;

    public void setPipeline(RenderPipeline pipeline) {
    }

    public void setUniform(String name, GpuBuffer buffer) {
    }

    public void bindTexture(String name, GpuTextureView view, class_12137 sampler) {
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.class_5595 type) {
    }

    public void draw(int first, int count) {
        draws++;
    }

    public void drawIndexed(int baseVertex, int firstIndex, int count, int instances) {
        draws++;
    }

    @Override
    public void close() {
    }
}
