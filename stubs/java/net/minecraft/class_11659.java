// Stand-in for Minecraft's OrderedRenderCommandQueue (class_11659): not served by any registry; members written from the mod's calls.
package net.minecraft;

import org.joml.Matrix4f;

public interface class_11659 {
    // Queues one model (an entity or an item) at the given pose.
    void submit(Matrix4f pose);
}
