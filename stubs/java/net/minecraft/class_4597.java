// Stand-in for Minecraft's VertexConsumerProvider (class_4597): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public interface class_4597 {
    class_4588 method_73477(class_1921 layer);

    static class_4598 method_22991(class_9799 allocator) {
        return new class_4598();
    }

    // Hands out one counting consumer per layer; method_22993 flushes them.
    class class_4598 implements class_4597 {
        public static long drawnVertices;
        private final Map<class_1921, class_4588.Counter> open = new LinkedHashMap<>();

        @Override
        public class_4588 method_73477(class_1921 layer) {
            return open.computeIfAbsent(layer, l -> new class_4588.Counter());
        }

        /**
         * Flushing only adds up the counts here, while Minecraft's immediate provider draws the
         * buffered layers.
         */
        public void method_22993() {
            for (class_4588.Counter c : open.values()) drawnVertices += c.vertices;
            open.clear();
        }
    }
}
