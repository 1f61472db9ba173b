// Stand-in for Minecraft's RenderLayer (class_1921): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

// A named layer; pipelines are not modelled, so every layer builds position/texture/colour quads.
public class class_1921 {
    // Built meshes handed to method_60895, over the run.
    public static int drawnMeshes;
    // Built meshes drawn in this layer.
    public int meshes;
    public final String name;
    public final class_12247 setup;

    public class_1921(String name, class_12247 setup) {
        this.name = name;
        this.setup = setup;
    }

    public static class_1921 method_75940(String name, class_12247 setup) {
        return new class_1921(name, setup);
    }

    public VertexFormat method_23031() {
        return class_290.field_1575;
    }

    public VertexFormat.class_5596 method_23033() {
        return VertexFormat.class_5596.field_27382;
    }

    /**
     * Only counts the mesh; the game uploads it and draws it.
     */
    public void method_60895(class_9801 built) {
        drawnMeshes++;
        meshes++;
    }

    @Override
    public String toString() {
        return name;
    }
}
