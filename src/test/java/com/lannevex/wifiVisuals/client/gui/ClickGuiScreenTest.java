/*
 * Drives the window-style menu the way a player would. The O key opens it, and clicks, drags, keys
 * and typed characters are sent at points of its 560x312 window space, converted to screen pixels
 * through the screen's private scale and origin fields. The helpers repeat the screen's own layout
 * arithmetic for tabs, sidebar rows, setting rows and mode segments to find each control. The
 * tests then assert on module state, the saved config.json and which screen is open. The host and
 * screen are shared statics, so each test reopens the menu and ends it with Escape.
 */
package com.lannevex.wifiVisuals.client.gui;

import static com.lannevex.wifiVisuals.TestGame.field;
import static com.lannevex.wifiVisuals.TestGame.frames;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Input;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.entity.JumpCircles;
import com.lannevex.wifiVisuals.client.modules.world.HitColor;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;
import host.ExampleHost;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The window menu, driven by clicks and keys at the places the screen lays its controls out. */
class ClickGuiScreenTest {
    static ExampleHost host;
    static ClickGuiScreen screen;

    @BeforeAll
    static void start() {
        host = TestGame.start();
        // The menu style is shared module state; setting it here makes the O key open the window
        // screen.
        Wifi.modules().get(ClickGuiModule.class).style.set("window");
    }

    static void open() {
        Input.keyPressed(GLFW.GLFW_KEY_O, 0);
        screen = assertInstanceOf(ClickGuiScreen.class, host.client.field_1755);
        // Seventy frames run before any input, so later clicks meet the screen after its opening
        // frames rather than partway through them.
        frames(70);
    }

    /** Press and release at a point of the 560x312 window space. */
    static void click(float x, float y, int button) {
        // A window point maps to screen pixels as origin plus point times scale; at scale 2 with
        // origin (100, 50), window (10, 20) lands at (120, 90).
        float s = (float) field(screen, "scale"), ox = (float) field(screen, "originX"), oy = (float) field(screen, "originY");
        TestGame.click(screen, ox + x * s, oy + y * s, button);
        host.frame(0.5f);
    }

    static void drag(float x, float y) {
        float s = (float) field(screen, "scale"), ox = (float) field(screen, "originX"), oy = (float) field(screen, "originY");
        screen.method_25403(new class_11909(ox + x * s, oy + y * s, new class_11910(0, 0)), 0, 0);
    }

    static void key(int key) {
        screen.method_25404(new class_11908(key, 0, 0));
        host.frame(0.5f);
    }

    static void type(String text) throws InterruptedException {
        Thread.sleep(160); // characters within 150 ms of opening belong to the opening key
        text.codePoints().forEach(c -> screen.method_25400(new class_11905(c, 0)));
        host.frame(0.5f);
    }

    static void tab(Category c) {
        float[][] tabs;
        try {
            // tabLayout is private, so it is called reflectively, and any lookup or call failure
            // becomes an AssertionError that fails the test.
            var m = ClickGuiScreen.class.getDeclaredMethod("tabLayout");
            m.setAccessible(true);
            tabs = (float[][]) m.invoke(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Each tab entry starts with its left x, so 4 units in at y 18 puts the click inside that
        // tab in the top bar.
        click(tabs[c.ordinal()][0] + 4, 18, 0);
    }

    /** Sidebar row i: name at x 40, star at 118, switch at 140. */
    static void row(int i, float x, int button) {
        // Rows start at y 63 and are 17 high, so +8 is mid-row; row 2 is clicked at y 105.
        click(x, 63 + i * 17 + 8, button);
    }

    static SettingRow settingRow(String id) {
        // Searches every group's rows for the setting id; an unknown id fails with the id as the
        // message.
        for (Object g : (List<?>) field(screen, "groups"))
            for (Object r : (List<?>) field(g, "rows"))
                if (((SettingRow) r).setting.id.equals(id)) return (SettingRow) r;
        throw new AssertionError(id);
    }

    /** The middle of a segment in a segmented mode row (the segments sit at the row's right end). */
    static float segment(SettingRow row, ModeSetting s, String mode) {
        float total = 0, before = 0;
        // Each segment is its bold 5.8 label width plus 11, and the strip ends 1.5 short of the
        // row's right edge. With widths 30, 40 and 50, the middle segment's centre is row.x +
        // row.w - 120 - 1.5 + 50.
        for (String m : s.modes) {
            float w = Ui.width(Fonts.BOLD, s.modeName(m), 5.8f) + 11;
            if (m.equals(mode)) before = total + w / 2;
            total += w;
        }
        return row.x + row.w - total - 1.5f + before;
    }

    @Test
    void tabsRowsHeaderSwitchKeyCaptureAndFavouriteAreSavedOnClose() throws Exception {
        open();
        HitColor hit = Wifi.modules().get(HitColor.class);
        tab(Category.WORLD);
        // The sidebar lists the category's modules in the order in() returns, so the module's
        // index is its row.
        int at = Wifi.modules().in(Category.WORLD).indexOf(hit);
        row(at, 40, 0);             // select
        click(533, 124, 0);         // header switch
        assertTrue(hit.isEnabled());
        row(at, 40, 2);             // middle click arms key capture; Backspace unbinds
        key(GLFW.GLFW_KEY_BACKSPACE);
        assertEquals(-1, hit.key());
        row(at, 40, 2);
        key(GLFW.GLFW_KEY_K);
        assertEquals(GLFW.GLFW_KEY_K, hit.key());
        click(533 - 30, 124, 0);    // the header keycap left of the switch; Escape cancels
        key(GLFW.GLFW_KEY_ESCAPE);
        assertEquals(GLFW.GLFW_KEY_K, hit.key());
        // Escape during key capture only cancels the capture; the menu stays open.
        assertInstanceOf(ClickGuiScreen.class, host.client.field_1755);
        row(at, 118, 0);            // star
        assertTrue(hit.isFavorite());
        row(at, 140, 0);            // row switch
        assertFalse(hit.isEnabled());
        row(at, 140, 1);            // right click toggles too
        assertTrue(hit.isEnabled());

        key(GLFW.GLFW_KEY_ESCAPE);  // close: saves at once, then animates out
        // The file is read right after the closing Escape, before any closing frames run, which
        // shows the save does not wait for the animation.
        JsonObject saved = JsonParser.parseString(Files.readString(TestGame.configDir().resolve("config.json")))
                .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject("hit_color");
        assertTrue(saved.get("enabled").getAsBoolean());
        assertTrue(saved.get("favorite").getAsBoolean());
        assertEquals(GLFW.GLFW_KEY_K, saved.get("key").getAsInt());
        // After 60 more frames the closing animation is over and no screen is open.
        frames(60);
        assertNull(host.client.field_1755);
    }

    @Test
    void settingRowsSwitchSlideCycleAndPickColour() {
        open();
        HitColor hit = Wifi.modules().get(HitColor.class);
        tab(Category.WORLD);
        row(Wifi.modules().in(Category.WORLD).indexOf(hit), 40, 0);

        SettingRow armor = settingRow("armor");
        click(armor.x + 5, armor.y + 8, 0);
        assertFalse(hit.armor.on());

        SettingRow strength = settingRow("strength"); // track: right 40% of the row, capped at 78
        // For a row 250 wide the track is capped at 78 rather than 100, and it starts at x + 250 -
        // 78 - 3 = x + 169.
        float tw = Math.min(78, strength.w * 0.4f), tx = strength.x + strength.w - tw - 3;
        float s = (float) field(screen, "scale"), ox = (float) field(screen, "originX"), oy = (float) field(screen, "originY");
        // The press is sent on its own so the button stays held during the drag, and the same
        // event is reused for the release.
        class_11909 down = new class_11909(ox + (tx + tw / 2) * s, oy + (strength.y + 8) * s, new class_11910(0, 0));
        screen.method_25402(down, false);
        // The middle of the track maps to 0.1 + 0.5 × 0.9 = 0.55.
        assertEquals(0.55, hit.strength.get(), 1e-9); // the middle of 0.1..1
        drag(tx + tw + 30, strength.y + 8);             // past the end clamps
        screen.method_25406(down);
        assertEquals(1.0, hit.strength.get(), 1e-9);

        SettingRow color = settingRow("color");
        click(color.x + 5, color.y + 8, 0);             // unfold the picker
        frames(30);
        click(color.x + color.w / 2, color.y + 18 + 25, 0); // middle of the saturation/value square
        assertFalse(hit.color.followsTheme(), "touching a knob stops following the theme");
        // Saturation and value both land near 0.5 because the click hit the square's centre; the
        // 0.02 tolerance allows for pixel rounding.
        float[] hsv = Colors.toHsv(hit.color.get());
        assertEquals(0.5, hsv[1], 0.02);
        assertEquals(0.5, hsv[2], 0.02);

        // The colour mode is a segmented row of three; "rainbow" hides the colour and shows the speed.
        SettingRow mode = settingRow("color_mode");
        click(segment(mode, hit.colorMode, "rainbow"), mode.y + 8, 0);
        assertEquals("rainbow", hit.colorMode.get());
        assertFalse(color.visible());
        assertTrue(settingRow("rainbow_speed").visible());
        key(GLFW.GLFW_KEY_ESCAPE);
        frames(60);
    }

    @Test
    void searchAndFiltersNarrowTheList() throws Exception {
        open();
        JumpCircles circles = Wifi.modules().get(JumpCircles.class);
        boolean was = circles.isEnabled();
        type("jump circles");           // typing focuses the search; it looks across categories
        // The search leaves one match in row 0, and x 140 is its switch.
        row(0, 140, 0);
        assertEquals(!was, circles.isEnabled());
        click(460, 18, 0);              // the clear button at the right end of the field
        assertEquals("", field(screen, "search"));

        tab(Category.ENTITY);
        click(7 + 48 + 10, 48, 0);      // filter "on": only the enabled entity modules are listed
        // This is taken after the filter applies, so it is the module listed in row 0.
        Module firstOn = Wifi.modules().in(Category.ENTITY).stream().filter(Module::isEnabled).findFirst().orElseThrow();
        row(0, 140, 0);
        assertFalse(firstOn.isEnabled());

        // Clearing every favourite first leaves the chosen module as the only starred one, so it
        // alone fills row 0 under the favourites filter.
        Wifi.modules().all().stream().filter(Module::isFavorite).forEach(Module::toggleFavorite);
        Module favourite = Wifi.modules().in(Category.CAMERA).get(0);
        boolean on = favourite.isEnabled();
        favourite.toggleFavorite();
        click(7 + 96 + 10, 48, 0);      // favourites look across categories
        row(0, 118, 0);                 // unstarring drops it from the list
        assertFalse(favourite.isFavorite());
        row(0, 140, 0);
        assertEquals(on, favourite.isEnabled(), "no row is left to toggle");
        key(GLFW.GLFW_KEY_ESCAPE);
        frames(60);
    }

    @Test
    void topButtonsOpenHudEditorProfilesAndPlayerPreview() throws Exception {
        open();
        click(510, 18, 0);
        assertInstanceOf(HudEditorScreen.class, host.client.field_1755);

        open();
        tab(Category.ENTITY);
        row(0, 40, 0);
        click(480, 47, 0);              // the "player preview" entry of entity modules
        assertInstanceOf(PlayerPreviewScreen.class, host.client.field_1755);
        host.client.field_1755.method_25404(new class_11908(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        // Escape in the preview returns to a menu screen, which is stored again because later
        // clicks read its layout fields.
        screen = assertInstanceOf(ClickGuiScreen.class, host.client.field_1755, "back to the menu");

        click(485, 18, 0);              // profiles take over the body
        assertTrue((boolean) field(screen, "configsOpen"));
        key(GLFW.GLFW_KEY_ESCAPE);
        // Escape closes the profiles view first, while the menu itself stays open.
        assertFalse((boolean) field(screen, "configsOpen"));

        ClickGuiModule menu = Wifi.modules().get(ClickGuiModule.class);
        type("click gui");              // the menu's own settings: its style row swaps the screen
        // The search narrows the list to the menu's own module, so row 0 opens its settings.
        row(0, 40, 0);
        SettingRow style = settingRow("style");
        click(segment(style, menu.style, "deck"), style.y + 8, 0);
        assertInstanceOf(DeckScreen.class, host.client.field_1755);
        // Restores the window style so that later tests opening with O get this screen again.
        menu.style.set("window");
    }
}
