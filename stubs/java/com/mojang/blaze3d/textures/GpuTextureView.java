// Stand-in for Mojang's blaze3d GpuTextureView: not served by any registry; members written from the mod's calls.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public int getWidth(int mip) {
        return Math.max(1, texture.width >> mip);
    }

    public int getHeight(int mip) {
        return Math.max(1, texture.height >> mip);
    }

    @Override
    public void close() {
    }
}
