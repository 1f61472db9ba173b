// Stand-in for Minecraft's render command dispatcher (class_11684): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;

public class class_11684 {
    // Models flushed by method_73002, over the run.
    public static int drawnModels;
    private final List<Matrix4f> queued = new ArrayList<>();
    private final class_11659 queue = pose -> queued.add(new Matrix4f(pose));

    public class_11659 method_73003() {
        return queue;
    }

    public void method_73002() {
        drawnModels += queued.size();
        queued.clear();
    }
}
