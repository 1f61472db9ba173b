// Stand-in for Mojang's blaze3d GpuDevice: not served by any registry; members written from the mod's calls. Hands out plain objects, no GPU.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.function.Supplier;

public class GpuDevice {
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(size);
    }

    /**
     * Keeps only width and height; format, usage, layers and mips are ignored.
     */
    public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height, int depth, int mips) {
        return new GpuTexture(width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }
}
