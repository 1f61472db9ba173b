// Stand-in for Minecraft's RenderPipelines (class_10799): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

public class class_10799 {
    /**
     * These snippets are empty, whereas Minecraft's carry shaders, uniforms and blend settings.
     */
    public static final RenderPipeline.Snippet field_60127 = new RenderPipeline.Snippet(); // matrices, fog, projection
    public static final RenderPipeline.Snippet field_56863 = new RenderPipeline.Snippet(); // GUI
    public static final RenderPipeline.Snippet field_56856 = new RenderPipeline.Snippet(); // matrices and fog
    public static final RenderPipeline.Snippet field_56848 = new RenderPipeline.Snippet(); // fog
    public static final RenderPipeline field_56883 = RenderPipeline.builder(field_56863)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382).build(); // GUI textured
}
