// Stand-in for Mojang's blaze3d Std140Builder: not served by any registry; members written from the mod's calls. Writes std140 rows into a buffer.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;

public class Std140Builder {
    private final ByteBuffer buf;

    private Std140Builder(ByteBuffer buf) {
        this.buf = buf;
    }

    public static Std140Builder onStack(MemoryStack stack, int size) {
        return new Std140Builder(stack.malloc(size));
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        buf.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    /**
     * Adds no std140 alignment padding, unlike the real builder.
     */
    public Std140Builder putMat4f(Matrix4f m) {
        m.get(buf.position(), buf);
        buf.position(buf.position() + 64);
        return this;
    }

    public ByteBuffer get() {
        return buf.flip();
    }
}
