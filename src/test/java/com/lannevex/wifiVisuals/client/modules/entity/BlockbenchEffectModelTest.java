/*
 * Loads the two_cubes Blockbench model from the test resources and checks the vertices
 * BlockbenchEffectModel bakes per group. It covers vertex counts, positions in blocks, UVs divided
 * by the texture size, and a rotation about a pivot. Vertex fields are read through
 * TestGame.field.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lannevex.wifiVisuals.TestGame;
import java.util.List;
import org.junit.jupiter.api.Test;

class BlockbenchEffectModelTest {
    static float at(Object vertex, String name) {
        return (float) TestGame.field(vertex, name);
    }

    @Test
    void cubesBakeIntoQuadsPerGroup() {
        // models/effects/two_cubes in the test resources: a 32x64 texture, groups at (8, 0, 8).
        BlockbenchEffectModel model = new BlockbenchEffectModel("two_cubes");
        List<?> block = (List<?>) TestGame.field(model.part("block"), "vertices");
        // Each face has four vertices: five textured faces give 20, and the turned cube's six
        // faces give 24.
        assertEquals(20, block.size(), "a full cube with its bottom face untextured");
        Object corner = block.get(0); // north face, first corner: x and y at "to", z at "from"
        assertEquals(List.of(0.5f, 1f, -0.5f), List.of(at(corner, "x"), at(corner, "y"), at(corner, "z")));
        // u and v are pixels divided by the 32×64 resolution: 4 / 32 = 0.125 and 8 / 64 = 0.125.
        assertEquals(List.of(4 / 32f, 8 / 64f), List.of(at(corner, "u"), at(corner, "v")), "uv over the resolution");
        assertEquals(List.of(20 / 32f, 24 / 64f), List.of(at(block.get(2), "u"), at(block.get(2), "v")));

        // (8, 0, 0)..(16, 4, 2) turned 90 degrees about y around its pivot (8, 0, 8): x -8..-6, z -8..0 px.
        List<?> turned = (List<?>) TestGame.field(model.part("turned"), "vertices");
        assertEquals(24, turned.size());
        for (Object v : turned) {
            // x from -8 to -6 px is -0.5 to -0.375 blocks, centre -0.4375 with half-width 0.0625.
            // z from -8 to 0 px is -0.5 to 0, centre -0.25 with half-width 0.25. These give the
            // two tolerances.
            assertEquals(-0.4375f, at(v, "x"), 0.0626f);
            assertEquals(-0.25f, at(v, "z"), 0.2501f);
        }
        // Asking for a group the model lacks throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> model.part("wing"));
    }
}
