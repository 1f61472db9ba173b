/*
 * Opens the Kill Effects drawer of the deck once for the whole class. The O key opens the deck, 60
 * frames let it settle, and a click on the entity dock tile then one on the module's gear reach
 * the drawer. openRow finds a drawer row by setting id through the deck's private groups and rows,
 * clicks it, and requires the gallery to be active. The tests pick a card after typing a search,
 * close by clicking outside, play a sound without picking, pick by name, open the custom sounds
 * folder and close with Escape. The deck and the KillEffects settings are shared, so picks stay
 * set across tests.
 */
package com.lannevex.wifiVisuals.client.gui;

import static com.lannevex.wifiVisuals.TestGame.field;
import static com.lannevex.wifiVisuals.TestGame.frames;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Input;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.util.CustomSounds;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.modules.entity.KillEffects;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;
import host.ExampleHost;
import java.util.List;
import net.minecraft.class_1109;
import net.minecraft.class_11684;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_156;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The option gallery opened from a mode row of the deck drawer. At 960x540 the gallery panel is
 * 900x490 at (30, 25); cards start at (46, 85).
 */
class OptionGalleryTest {
    static ExampleHost host;
    static DeckScreen deck;
    static KillEffects kills;

    @BeforeAll
    static void openKillEffectsDrawer() {
        host = TestGame.start();
        kills = Wifi.modules().get(KillEffects.class);
        Input.keyPressed(GLFW.GLFW_KEY_O, 0);
        deck = (DeckScreen) host.client.field_1755;
        frames(60);
        float center = (float) field(field(deck, "dockCenter"), "value");
        // Dock tiles start 9 past the dock's left edge (centre minus 357 / 2) and are 33 apart;
        // +13 lands inside the entity tile.
        click(center - 357 / 2f + 9 + Category.ENTITY.ordinal() * 33 + 13, 506, 0);
        int i = Wifi.modules().in(Category.ENTITY).indexOf(kills);
        // Tiles sit five to a row, 148 by 108, from (115, 98), and +120, +82 hits the gear; for i
        // = 7 that is (531, 288).
        click(115 + i % 5 * 148 + 120, 98 + i / 5 * 108 + 82, 0);
    }

    static void click(float x, float y, int button) {
        TestGame.click(deck, x, y, button);
        // 60 frames after each click let animations finish before the next step reads positions.
        frames(60);
    }

    /** Opens the gallery of a drawer row: a mode row with more than nine options is one button. */
    static void openRow(String id) {
        for (Object g : (List<?>) field(deck, "groups"))
            for (Object r : (List<?>) field(g, "rows"))
                if (r instanceof DeckRows.Row row && row.setting.id.equals(id)) click(row.x + 20, row.y + 8, 0);
        assertTrue(OptionGallery.active());
    }

    @Test
    void aCardPickSetsTheMode() throws Exception {
        openRow("effect");
        // drawnModels is a running counter, so the difference covers only the next five frames.
        int models = class_11684.drawnModels;
        frames(5);
        assertTrue(class_11684.drawnModels - models >= 5 * 10, "the twelve cards in view play their style on their own stages");
        Thread.sleep(160);                                       // past the deck's open-key grace
        "crater".codePoints().forEach(c -> deck.method_25400(new class_11905(c, 0)));
        frames(30);
        click(150, 150, 0);                                      // the first (only) card left
        assertEquals("crater", kills.effect.get());
        assertFalse(OptionGallery.active(), "a pick closes the gallery");

        openRow("effect");
        // x 10 lies left of the panel, which starts at x 30.
        click(10, 300, 0);                                       // outside the panel closes
        assertFalse(OptionGallery.active());
        // Closing without a pick leaves crater set.
        assertEquals("crater", kills.effect.get());
    }

    @Test
    void soundRowsPlayPickAndOpenTheFolder() {
        openRow("sound");                                        // seven rows of 30 a line; "auto" first
        // Seven cells share 868 px with six 6 px gaps: (868 − 36) / 7 ≈ 118.86 each.
        float w = (868 - 6 * 6) / 7f;
        int played = host.client.sounds.played.size();
        // Second cell, 16 in from its right edge: 46 + 124.86 + 102.86 ≈ 273.7.
        click(46 + (w + 6) + w - 16, 85 + 15, 0);                // the play button of "vine_boom"
        assertEquals(played + 1, host.client.sounds.played.size());
        // The id path of the sound just queued.
        assertEquals("kill.vine_boom", ((class_1109) host.client.sounds.played.get(played)).method_4775().method_12832());
        assertTrue(OptionGallery.active(), "playing does not pick");
        assertEquals("auto", kills.sound.get());

        // Third cell, 10 in from its left edge: 46 + 249.71 + 10 ≈ 305.7.
        click(46 + 2 * (w + 6) + 10, 85 + 15, 0);                // the name of "stationary" picks it
        assertEquals("stationary", kills.sound.get());

        openRow("sound");
        // The button is its label width at size 6.5 plus 14 wide.
        float fw = Ui.width(Fonts.REGULAR, Lang.get("wifi.module.hit_sounds.open_folder"), 6.5f) + 14;
        click(892 - 168 - fw / 2, 52, 0);                        // "open folder" left of the search field
        // The last path handed to OPENED must be the custom sounds folder.
        assertEquals(CustomSounds.folder(), class_156.class_158.OPENED.get(class_156.class_158.OPENED.size() - 1));
        deck.method_25404(new class_11908(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertFalse(OptionGallery.active());
    }
}
