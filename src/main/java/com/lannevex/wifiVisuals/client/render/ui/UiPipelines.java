package com.lannevex.wifiVisuals.client.render.ui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lannevex.wifiVisuals.client.WifiVisualsClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_290;

/**
 * The shared UI render pipelines: one for the shape shader and one for the SDF font.
 */
@Environment(EnvType.CLIENT)
public final class UiPipelines {
    /**
     * Both pipelines share one base snippet, vertex format and draw mode. They differ only in the
     * shader pair and the SDF pipeline's sampler. "Sampler0" must match the sampler name the
     * ui_sdf shader reads.
     */
    private UiPipelines() {}

    /** Rounded-rect/ring/shadow/gradient primitive shader. */
    public static final RenderPipeline SHAPE = RenderPipeline.builder(new RenderPipeline.Snippet[]{class_10799.field_56863})
            .withLocation(WifiVisualsClient.id("pipeline/ui_shape"))
            .withVertexShader(WifiVisualsClient.id("core/ui_shape"))
            .withFragmentShader(WifiVisualsClient.id("core/ui_shape"))
            .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
            .build();

    /** SDF glyph shader, sampling the font atlas from {@code Sampler0}. */
    public static final RenderPipeline SDF = RenderPipeline.builder(new RenderPipeline.Snippet[]{class_10799.field_56863})
            .withLocation(WifiVisualsClient.id("pipeline/ui_sdf"))
            .withVertexShader(WifiVisualsClient.id("core/ui_sdf"))
            .withFragmentShader(WifiVisualsClient.id("core/ui_sdf"))
            .withSampler("Sampler0")
            .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
            .build();
}
