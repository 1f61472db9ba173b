// Stand-in for Minecraft's FogRenderer (class_758): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

// Fog parameters are not uploaded: each fog kind maps to its slice of one buffer.
public class class_758 {
    private static final int SLICE = 64;
    private final GpuBuffer buffer = new GpuBuffer((long) SLICE * class_4596.values().length);

    public GpuBufferSlice method_71109(class_4596 kind) {
        return new GpuBufferSlice(buffer, (long) kind.ordinal() * SLICE, SLICE);
    }

    public enum class_4596 {
        field_60101
    }
}
