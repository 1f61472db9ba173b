// Stand-in for Mojang's blaze3d GpuBufferSlice: not served by any registry; members written from the mod's calls.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
