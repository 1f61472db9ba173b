// Stand-in for Minecraft's BlockRenderManager (class_776): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.List;
import org.joml.Vector3f;

/**
 * No model loading: every full-cube block (the solid ones of the stand-in world) has one part with a
 * quad on each of its six sides, the face as its cull side; air and the rest have no parts.
 */
public class class_776 {
    private static final class_1058 SPRITE = new class_1058(class_2960.method_60656("textures/atlas/blocks.png"), 0, 0, 1, 1);
    // Per side, in class_2350's order: four corners (x, y, z) in block space, anticlockwise seen from outside.
    private static final int[][] CORNERS = {
            {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1},
            {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
            {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0},
            {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1},
            {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1},
            {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0}};

    public class_1087 method_3349(class_2680 state) {
        if (!state.method_26204().solid) return random -> List.of();
        class_10889 part = side -> side == null ? List.of() : List.of(quad(state, side));
        return random -> List.of(part);
    }

    private static class_777 quad(class_2680 state, class_2350 side) {
        int[] c = CORNERS[side.ordinal()];
        Vector3f[] corners = new Vector3f[4];
        for (int i = 0; i < 4; i++) corners[i] = new Vector3f(c[3 * i], c[3 * i + 1], c[3 * i + 2]);
        // Grass is tinted on its top only.
        int tint = state.method_27852(class_2246.field_10219) && side == class_2350.field_11036 ? 0 : -1;
        return new class_777(corners, tint, side, SPRITE);
    }
}
