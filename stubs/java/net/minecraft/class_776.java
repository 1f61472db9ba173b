// Stand-in for Minecraft's BlockRenderManager (class_776): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.List;

/** No block models are baked here: every state's model has no parts. */
public class class_776 {
    public class_1087 method_3349(class_2680 state) {
        return random -> List.of();
    }
}
