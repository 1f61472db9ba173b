/*
 * Waits for the game font to be rebuilt from the test resources' providers. Then checks the glyph
 * advances and that the provider with a missing texture is left out.
 */
package com.lannevex.wifiVisuals.client.render.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import org.junit.jupiter.api.Test;

class MinecraftFontTest {
    @Test
    void theGameFontIsRebuiltFromItsProvidersSkippingTheBrokenOnes() throws InterruptedException {
        TestGame.start(); // the game's font: src/test/resources/assets/minecraft/font/default.json
        SdfFont font = Fonts.minecraft();
        // Polls at most 200 times at 50 ms each, about 10 s, and stops as soon as a font exists.
        for (int i = 0; i < 200 && font == null; i++) { // built on a worker thread
            Thread.sleep(50);
            font = Fonts.minecraft();
        }
        assertNotNull(font, "the font builds past a missing file and a missing texture");
        assertTrue(font.glyph('m').visible(), "the referenced sheet's glyphs are drawn");
        assertEquals(0.6f, font.glyph('m').adv(), 1e-6);
        assertEquals(0.2f, font.glyph('i').adv(), 1e-6);
        assertEquals(0.3f, font.glyph(' ').adv(), 1e-6, "the space provider's advance");
        assertFalse(font.has('a'), "the provider whose texture is missing");
    }
}
