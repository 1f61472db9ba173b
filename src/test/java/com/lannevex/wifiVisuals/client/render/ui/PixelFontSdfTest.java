/*
 * Builds a distance-field atlas from one hand-made sheet. Checks the glyph set, the advances, and
 * the field's value inside and far outside the ink.
 */
package com.lannevex.wifiVisuals.client.render.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class PixelFontSdfTest {
    @Test
    void sheetGlyphsGetTheirInkWidthAndADistanceField() {
        // Three 8x8 cells: 'i' one pixel wide, 'm' five wide and 4 high, 'q' with no ink.
        int w = 24, h = 8;
        boolean[] on = new boolean[w * h];
        // The mask index is y * w + x; column 0, rows 1 to 6, is 'i'.
        for (int y = 1; y <= 6; y++) on[y * w] = true;
        for (int y = 3; y <= 6; y++) for (int x = 8; x <= 12; x++) on[y * w + x] = true;
        PixelFontSdf.Sheet sheet = new PixelFontSdf.Sheet(w, h, on, new int[][] {{'i', 'm', 'q'}}, 8, 7);
        PixelFontSdf.Atlas atlas = PixelFontSdf.build(List.of(sheet), 128, 64);

        assertEquals(Set.of((int) 'i', (int) 'm'), atlas.glyphs.keySet(), "an inkless cell and a code point off the sheet have no glyph");
        // 'i' is 1 + 1 = 2 design px and gives 0.2, and 'm' is 5 + 1 = 6 and gives 0.6, so one
        // design px is 0.1.
        assertEquals(0.2f, atlas.glyphs.get((int) 'i')[0], 1e-6, "ink width plus one design px");
        assertEquals(0.6f, atlas.glyphs.get((int) 'm')[0], 1e-6);
        float[] m = atlas.glyphs.get((int) 'm');
        int ax = Math.round(m[5] * atlas.width), ay = Math.round(m[6] * atlas.height);
        // The field pads the ink by 6 texels and scales a sheet pixel to 4: the ink's centre is 16, 14 in.
        assertTrue((atlas.alpha[(ay + 14) * atlas.width + ax + 16] & 0xFF) > 200, "inside the ink");
        assertTrue((atlas.alpha[ay * atlas.width + ax] & 0xFF) < 30, "far outside it");
    }
}
