// Stand-in for Minecraft's RenderLayers factory (class_12249): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

public class class_12249 {
    /**
     * All three layers share one pipeline here, whereas Minecraft gives the solid, translucent and
     * eyes layers each their own.
     */
    private static final RenderPipeline ENTITY = RenderPipeline.builder(class_10799.field_60127)
            .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382).build();

    private static class_1921 layer(String name, class_2960 texture, boolean translucent) {
        class_12247.class_12248 setup = class_12247.method_75927(ENTITY).method_76560("Sampler0", texture, null);
        if (translucent) setup.method_75937();
        return class_1921.method_75940(name, setup.method_75938());
    }

    public static class_1921 method_75994(class_2960 texture) {
        return layer("entity_solid", texture, false);
    }

    public static class_1921 method_76000(class_2960 texture) {
        return layer("entity_translucent", texture, true);
    }

    public static class_1921 method_76014(class_2960 texture) {
        return layer("eyes", texture, true);
    }
}
