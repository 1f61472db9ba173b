// Stand-in for Minecraft's projection-matrix buffer (class_11286): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4f;

public class class_11286 implements AutoCloseable {
    private final GpuBuffer buffer = new GpuBuffer(64);

    public class_11286(String name) {
    }

    public GpuBufferSlice method_71123(Matrix4f projection) {
        // The matrix is ignored here, whereas Minecraft writes it into the buffer.
        return buffer.slice();
    }

    @Override
    public void close() {
    }
}
