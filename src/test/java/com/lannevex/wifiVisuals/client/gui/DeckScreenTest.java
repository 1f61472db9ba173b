/*
 * Drives the deck-style menu through TestGame.click at screen pixels, which at 960x540 equal deck
 * units. The helpers repeat the deck's layout: the 5-column tile grid, the dock whose centre is
 * read from a private animated field, and the drawer's setting rows found by id. Every open()
 * lands on AMBIENCE because the deck remembers the last category. The tests assert on module
 * state, the autosaved config.json and the deck's private drawer, filter and search fields. The
 * host and deck are shared statics, and every click or key is followed by 30 frames.
 */
package com.lannevex.wifiVisuals.client.gui;

import static com.lannevex.wifiVisuals.TestGame.field;
import static com.lannevex.wifiVisuals.TestGame.frames;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Input;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.modules.world.HitColor;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;
import host.ExampleHost;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.class_156;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The deck menu at 960x540 (scale 1: screen pixels are deck units), driven where it lays out. */
class DeckScreenTest {
    static ExampleHost host;
    static DeckScreen deck;

    @BeforeAll
    static void start() {
        host = TestGame.start();
    }

    static void open() {
        Input.keyPressed(GLFW.GLFW_KEY_O, 0); // style "deck" is the default
        deck = assertInstanceOf(DeckScreen.class, host.client.field_1755);
        frames(60);
        // Clicking AMBIENCE undoes whatever category the previous test left, so tile indexes mean
        // the same thing in every test.
        dock(Category.AMBIENCE.ordinal()); // the deck reopens on the last category
    }

    static void click(float x, float y, int button) {
        TestGame.click(deck, x, y, button);
        frames(30);
    }

    static void key(int key) {
        deck.method_25404(new class_11908(key, 0, 0));
        frames(30);
    }

    /** Tile i of the 5-column grid (no drawer): x 115 + col * 148, y 98 + row * 108; 138x98. */
    static void tile(int i, float dx, float dy, int button) {
        // Tile 7 is column 2, row 1, so it is clicked at x 115 + 296 + dx, y 98 + 108 + dy.
        click(115 + i % 5 * 148 + dx, 98 + i / 5 * 108 + dy, button);
    }

    /** Dock item k (0-5 categories, 6 separator, 7 HUD editor, 8 profiles, 9 theme, 10 menu), unmagnified. */
    static void dock(int k) {
        // Reads the current value of the private dockCenter field, the dock's horizontal centre at
        // this frame.
        float center = (float) field(field(deck, "dockCenter"), "value");
        // The unmagnified dock is 357 wide, with 9 of padding and 33 per item. Items after the
        // separator count from offset 223, so item 9, the theme, sits 223 + 66 = 289 from the
        // padded left edge.
        float left = center - 357 / 2f + 9 + (k < 6 ? k * 33 : 223 + (k - 7) * 33);
        // 13 right of the item's left edge at y 506 puts the click on the item in the bottom dock.
        click(left + 13, 506, 0);
    }

    static DeckRows.Row row(String id) {
        for (Object g : (List<?>) field(deck, "groups"))
            for (Object r : (List<?>) field(g, "rows"))
                if (((DeckRows.Row) r).setting.id.equals(id)) return (DeckRows.Row) r;
        throw new AssertionError(id);
    }

    @Test
    void tileClickTogglesItsModuleAndTheChangeIsSaved() throws Exception {
        open();
        Module first = Wifi.modules().in(Category.AMBIENCE).get(0);
        boolean was = first.isEnabled();
        tile(0, 40, 40, 0);
        assertEquals(!was, first.isEnabled());
        // The star is at 138 - 45 + 7 = 100 across and 82 down inside the 138x98 tile.
        tile(0, 138 - 45 + 7, 75 + 7, 0);   // the star left of the gear
        assertTrue(first.isFavorite());
        tile(0, 40, 40, 2);                 // middle click arms the key capture
        key(GLFW.GLFW_KEY_J);
        assertEquals(GLFW.GLFW_KEY_J, first.key());

        // 1_600_000_000 ns is 1.6 s, just past the 1.5 s delay, so the next tick writes the file.
        class_156.skipped += 1_600_000_000L; // the autosave runs 1.5 s after the first change
        host.tick();
        JsonObject saved = JsonParser.parseString(Files.readString(TestGame.configDir().resolve("config.json")))
                .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject(first.id);
        assertEquals(!was, saved.get("enabled").getAsBoolean());
        assertTrue(saved.get("favorite").getAsBoolean());
        assertEquals(GLFW.GLFW_KEY_J, saved.get("key").getAsInt());

        // With no drawer open, Escape closes the deck, and 60 frames later no screen remains.
        key(GLFW.GLFW_KEY_ESCAPE);
        frames(60);
        assertNull(host.client.field_1755);
    }

    @Test
    void drawerRowsChangeTheModulesSettings() {
        open();
        dock(Category.WORLD.ordinal());
        HitColor hit = Wifi.modules().get(HitColor.class);
        int at = Wifi.modules().in(Category.WORLD).indexOf(hit);
        // The gear is at 120 across and 82 down inside the tile, 20 right of the star.
        tile(at, 138 - 25 + 7, 75 + 7, 0);  // the gear opens the settings drawer
        assertSame(hit, field(deck, "drawer"));

        boolean was = hit.isEnabled();
        // The state row is 30 high and ends 2 above listTop, so a click 12 into it at x 720
        // toggles the module.
        click(720, (float) field(deck, "listTop") - 2 - 30 + 12, 0); // the state row above the list
        assertEquals(!was, hit.isEnabled());

        DeckRows.Row armor = row("armor");
        click(armor.x + 4, armor.y + 8, 0);
        assertFalse(hit.armor.on());
        DeckRows.Row strength = row("strength");
        // The slider spans the whole row, so its right end maps to the top value 1.0.
        click(strength.x + strength.w, strength.y + 20, 0); // the right end of the full-width slider
        assertEquals(1.0, hit.strength.get(), 1e-9);
        click(strength.x + 4, strength.y + 20, 1);           // right click resets
        // Right click restores 0.6, the setting's default.
        assertEquals(0.6, hit.strength.get(), 1e-9);

        DeckRows.Row mode = row("color_mode");                // three chips; the last one is at the right end
        click(mode.x + mode.w - 3, mode.y + 8, 0);
        assertEquals("pastel_rainbow", hit.colorMode.get());
        frames(30);
        assertFalse(row("color").visible(), "the colour only shows for a single colour");
        // Moving left by the last chip's label width plus 20 lands in the chip before it, rainbow.
        click(mode.x + mode.w - 3 - Ui.width(Fonts.BOLD, hit.colorMode.modeName("pastel_rainbow"), 5.8f) - 20, mode.y + 8, 0);
        assertEquals("rainbow", hit.colorMode.get());
        // Goes back to single so the colour row shows again.
        hit.colorMode.set("single");
        frames(30);

        DeckRows.Row color = row("color");
        click(color.x + 4, color.y + 8, 0);                   // unfold the picker
        float qy = color.y + 17 + 2 + 54 + 6 + 11 + 12;       // presets row: theme a, theme b, then 8 fixed
        // Ten presets share the width, so 3.5 tenths is the centre of the fourth, the second fixed
        // colour after the two theme presets.
        click(color.x + color.w / 10 * 3.5f, qy + 4, 0);
        // Only the low 24 bits are compared, so the preset's alpha does not matter.
        assertEquals(0xFF4D6D, hit.color.get() & 0xFFFFFF);
        assertFalse(hit.color.followsTheme());

        key(GLFW.GLFW_KEY_ESCAPE);                            // Escape closes the drawer first
        assertNull(field(deck, "drawer"));
        assertSame(deck, host.client.field_1755);
    }

    @Test
    void dockOpensMenuAndThemeDrawersProfilesAndHudEditor() {
        open();
        dock(10);
        assertSame(Wifi.modules().get(ClickGuiModule.class), field(deck, "drawer"));
        dock(9);
        assertSame(Wifi.modules().get(Theme.class), field(deck, "drawer"));
        dock(8);
        assertTrue((boolean) field(deck, "configsOpen"));
        assertNull(field(deck, "drawer"), "profiles close the drawer");
        // Picking a category leaves the profiles view.
        dock(Category.CAMERA.ordinal());
        assertEquals(Category.CAMERA, field(deck, "category"));
        assertFalse((boolean) field(deck, "configsOpen"));
        dock(7);
        assertInstanceOf(HudEditorScreen.class, host.client.field_1755);
    }

    @Test
    void searchAndFiltersNarrowTheGrid() throws Exception {
        open();
        Thread.sleep(160);                 // characters within 150 ms of opening belong to the opening key
        "hit color".codePoints().forEach(c -> deck.method_25400(new class_11905(c, 0)));
        frames(30);
        tile(0, 40, 40, 1);                // right click opens the drawer of the only match
        assertSame(Wifi.modules().get(HitColor.class), field(deck, "drawer"));
        // Checks the localized count format for one result, not the drawn header itself.
        assertEquals("1 found", Lang.get("wifi.ui.results_count", 1)); // the header under "Results"
        key(GLFW.GLFW_KEY_ESCAPE);         // the first Escape clears the search...
        assertEquals("", field(deck, "search"));
        assertNotEquals(null, field(deck, "drawer"));

        // Filter segments at the right of the grid header: all, on, favourites.
        float[] w = new float[3];
        float seg = 4;
        // Each filter segment is its bold 6 label width plus 12, and seg starts at 4, so it ends
        // as the strip's total width plus 4.
        for (ModuleFilter f : ModuleFilter.values()) seg += w[f.ordinal()] = Ui.width(Fonts.BOLD, f.label(), 6f) + 12;
        key(GLFW.GLFW_KEY_ESCAPE);         // ...the second closes the drawer, so the grid is full width again
        // Without a drawer the grid spans x 115 to 845, and the strip is right-aligned with 2 to
        // spare. Adding w[0] + w[1] + w[2] / 2 reaches the centre of the favourites segment.
        float segX = 115 + 730 - seg + 2;
        // Clearing every favourite leaves the HUD module as the only starred one, so it becomes
        // tile 0 of the filtered grid.
        Wifi.modules().all().stream().filter(Module::isFavorite).forEach(Module::toggleFavorite);
        Module star = Wifi.modules().in(Category.HUD).get(1);
        star.toggleFavorite();
        click(segX + w[0] + w[1] + w[2] / 2, 70, 0);
        assertEquals(ModuleFilter.FAVORITED, field(deck, "filter"));
        boolean was = star.isEnabled();
        tile(0, 40, 40, 0);                // favourites come from every category
        assertEquals(!was, star.isEnabled());
    }
}
