// Stand-in for Minecraft's BufferAllocator (class_9799): not served by any registry; members written from the mod's calls.
// No memory is reserved: the stand-in builders keep no vertex bytes.
package net.minecraft;

public class class_9799 implements AutoCloseable {
    public class_9799(int size) {
    }

    @Override
    public void close() {
    }
}
