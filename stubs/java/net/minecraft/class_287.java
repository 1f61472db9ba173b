// Stand-in for Minecraft's BufferBuilder (class_287): not served by any registry; members written from the mod's calls.
// Counts the vertices it receives (as the counting consumer does); method_60794 hands back their draw parameters.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

public class class_287 extends class_4588.Counter {
    private final VertexFormat.class_5596 mode;

    public class_287(class_9799 allocator, VertexFormat.class_5596 mode, VertexFormat format) {
        this.mode = mode;
    }

    // The finished buffer, or null when no vertex was given.
    public class_9801 method_60794() {
        if (vertices == 0) return null;
        int indices = mode == VertexFormat.class_5596.field_27382 ? vertices / 4 * 6 : vertices;
        return new class_9801(new class_9801.class_4574(vertices, indices));
    }
}
