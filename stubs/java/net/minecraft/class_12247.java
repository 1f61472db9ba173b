// Stand-in for Minecraft's render setup (class_12247): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.function.Supplier;

public class class_12247 {
    public final RenderPipeline pipeline;
    public final boolean translucent;

    private class_12247(RenderPipeline pipeline, boolean translucent) {
        this.pipeline = pipeline;
        this.translucent = translucent;
    }

    public static class_12248 method_75927(RenderPipeline pipeline) {
        return new class_12248(pipeline);
    }

    // Builder.
    public static class class_12248 {
        private final RenderPipeline pipeline;
        private boolean translucent;

        private class_12248(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        // Binds a texture (with its sampler) to a sampler name; textures are not bound here.
        public class_12248 method_76560(String sampler, class_2960 texture, Supplier<class_12137> samplerSupplier) {
            return this;
        }

        // Uses the light map.
        public class_12248 method_75928() {
            return this;
        }

        // Sorted as translucent geometry.
        public class_12248 method_75937() {
            translucent = true;
            return this;
        }

        public class_12247 method_75938() {
            return new class_12247(pipeline, translucent);
        }
    }
}
