// Stand-in for Minecraft's BuiltBuffer (class_9801): not served by any registry; members written from the mod's calls.
// Holds the draw parameters of a finished buffer; no vertex bytes are kept.
package net.minecraft;

import java.nio.ByteBuffer;

public class class_9801 implements AutoCloseable {
    private final class_4574 parameters;

    public class_9801(class_4574 parameters) {
        this.parameters = parameters;
    }

    public class_4574 method_60822() {
        return parameters;
    }

    public ByteBuffer method_60818() {
        return ByteBuffer.allocate(0);
    }

    @Override
    public void close() {
    }

    // Draw parameters: how many vertices and indices the draw takes.
    public record class_4574(int vertexCount, int comp_751) {
    }
}
