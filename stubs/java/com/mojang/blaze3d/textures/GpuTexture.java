// Stand-in for Mojang's blaze3d GpuTexture: not served by any registry; members written from the mod's calls. Holds only its size.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    public final int width, height;

    public GpuTexture(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void close() {
    }
}
