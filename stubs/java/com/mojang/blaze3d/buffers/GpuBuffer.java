// Stand-in for Mojang's blaze3d GpuBuffer: not served by any registry; members written from the mod's calls. Holds only its size.
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
    private final long size;

    public GpuBuffer(long size) {
        this.size = size;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    /**
     * Releases nothing: no GPU memory is held.
     */
    @Override
    public void close() {
    }
}
