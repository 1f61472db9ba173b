// Stand-in for Mojang's blaze3d CommandEncoder: not served by any registry; members written from the mod's calls. Commands do nothing; buffer writes are counted.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;

public class CommandEncoder {
    /**
     * Targets and clear values are ignored; the game's pass binds and clears them.
     */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clearColor) {
        return new RenderPass();
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass();
    }

    public void clearColorAndDepthTextures(GpuTexture color, int argb, GpuTexture depth, double clearDepth) {
    }

    // Buffer uploads (uniform blocks), over the run.
    public static int writes;

    /**
     * Uploads nothing; only the static tally grows.
     */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        writes++;
    }

    public void copyTextureToTexture(GpuTexture src, GpuTexture dst, int mip, int dstX, int dstY, int srcX, int srcY, int width, int height) {
    }
}
