// Stand-in for Mojang's blaze3d VertexFormat: not served by any registry; members written from the mod's calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.buffers.GpuBuffer;
import java.nio.ByteBuffer;

public class VertexFormat {
    /**
     * Uploads nothing; returns a new size-only buffer.
     */
    public GpuBuffer uploadImmediateVertexBuffer(ByteBuffer data) {
        return new GpuBuffer(data.remaining());
    }

    // Draw mode.
    public enum class_5596 {
        field_27379, field_27382
    }

    // Index type.
    public enum class_5595 {
        field_27372, field_27373
    }
}
