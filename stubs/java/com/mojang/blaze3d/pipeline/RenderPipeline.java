// Stand-in for Mojang's blaze3d RenderPipeline: not served by any registry; members written from the mod's calls. Keeps its vertex format and draw mode; no shader is compiled.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.class_10789;
import net.minecraft.class_2960;

public class RenderPipeline {
    private final VertexFormat format;
    private final VertexFormat.class_5596 mode;

    private RenderPipeline(VertexFormat format, VertexFormat.class_5596 mode) {
        this.format = format;
        this.mode = mode;
    }

    public VertexFormat getVertexFormat() {
        return format;
    }

    public VertexFormat.class_5596 getVertexFormatMode() {
        return mode;
    }

    /**
     * Snippets are ignored here, unlike the game, where they seed the builder's settings.
     */
    public static Builder builder(Snippet... snippets) {
        return new Builder();
    }

    // A shared part of pipelines.
    public static class Snippet {
    }

    public static class Builder {
        private VertexFormat format;
        private VertexFormat.class_5596 mode;

        /**
         * Every setter but withVertexFormat drops its value here.
         */
        public Builder withLocation(class_2960 location) {
            return this;
        }

        public Builder withVertexShader(class_2960 id) {
            return this;
        }

        public Builder withVertexShader(String id) {
            return this;
        }

        public Builder withFragmentShader(class_2960 id) {
            return this;
        }

        public Builder withFragmentShader(String id) {
            return this;
        }

        public Builder withSampler(String name) {
            return this;
        }

        public Builder withUniform(String name, class_10789 type) {
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            return this;
        }

        public Builder withDepthTestFunction(DepthTestFunction function) {
            return this;
        }

        public Builder withDepthWrite(boolean write) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) {
            this.format = format;
            this.mode = mode;
            return this;
        }

        /**
         * Builds even with no location or shaders, which the game's builder refuses.
         */
        public RenderPipeline build() {
            return new RenderPipeline(format, mode);
        }
    }
}
