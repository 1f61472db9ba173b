/*
 * Tests ConfigProfiles both through the window-style menu and by direct calls: saving, applying,
 * resetting to Default, importing dropped files, and refusing bad names and files. The first test
 * drives the menu with clicks in window space, which click converts to pixels with the screen's
 * originX, originY and scale, drawing a frame after each click so the panel reacts. Static fields
 * hold the host, the open screen, the profile store and Trails for both tests, and profiles
 * written by one test stay in the profiles folder for the other.
 */
package com.lannevex.wifiVisuals.client.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Input;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.gui.ClickGuiScreen;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.entity.Trails;
import host.ExampleHost;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ProfilesTest {
    static ExampleHost host;
    static ClickGuiScreen screen;
    static ConfigProfiles profiles;
    static Trails trails;

    @BeforeAll
    static void start() {
        host = TestGame.start();
        profiles = Wifi.profiles();
        trails = Wifi.modules().get(Trails.class);
        // The window style makes the menu key open ClickGuiScreen, whose fields click reads.
        Wifi.modules().get(ClickGuiModule.class).style.set("window");
    }

    /** A click at a point of the menu's 560x312 window space. */
    static void click(float x, float y) {
        // For example, with scale 2 and origin (40, 20), the window point (485, 18) becomes the
        // pixel (1010, 56).
        float s = (float) TestGame.field(screen, "scale");
        TestGame.click(screen, (float) TestGame.field(screen, "originX") + x * s, (float) TestGame.field(screen, "originY") + y * s, 0);
        host.frame(0.5f);
    }

    /** The profile panel lays out at (14,46): cards of 138x98 from y 84, 148 apart; tools column from x 382. */
    @Test
    void savedProfileAppliesFromTheMenuAndDefaultResets() throws Exception {
        // Trails is set to values unlike its defaults (on, length 2.5), so the saved profile and
        // the later reset can be told apart.
        trails.setEnabled(true);
        trails.length.set(2.5);
        Input.keyPressed(GLFW.GLFW_KEY_O, 0);
        screen = assertInstanceOf(ClickGuiScreen.class, host.client.field_1755);
        // Seventy frames run before the first click so the menu's layout is settled.
        for (int i = 0; i < 70; i++) host.frame(0.5f);
        click(485, 18);                          // profiles
        click(420, 58);                          // new
        "Night".codePoints().forEach(c -> screen.method_25400(new class_11905(c, 0)));
        // The characters typed one by one fill the name field, and Enter saves Night.json under
        // profiles with the current length 2.5.
        screen.method_25404(new class_11908(GLFW.GLFW_KEY_ENTER, 0, 0));
        Path night = TestGame.configDir().resolve("profiles/Night.json");
        assertTrue(Files.readString(night).contains("\"length\":2.5"));

        // Trails is moved away from the profile's values before applying it, so the effect of the
        // apply shows in the values.
        trails.setEnabled(false);
        trails.length.set(1.2);
        host.frame(0.5f);
        click(230, 165);                         // apply on the selected Night card
        assertTrue(trails.isEnabled());
        assertEquals(2.5, trails.length.d());
        // Applying writes config.json at once instead of waiting for the save delay; note the
        // space after the colon here, unlike the profile file's format.
        assertTrue(Files.readString(TestGame.configDir().resolve("config.json")).contains("\"length\": 2.5"), "saved at once");

        click(80, 120);                          // select Default
        click(80, 165);                          // apply it
        // Applying Default restores Trails to off and length 1.0, while the menu style stays
        // window.
        assertFalse(trails.isEnabled());
        assertEquals(1.0, trails.length.d());
        assertEquals("window", Wifi.modules().get(ClickGuiModule.class).style.get(), "reset keeps the menu style");

        // files dropped on the open panel are imported, the bad one is refused
        Path outside = Files.createTempDirectory("drop");
        // A file name containing a colon is imported under the cleaned name my_cfg.
        Files.copy(night, outside.resolve("my:cfg.json"));
        // bad.json names a format other than the one expected, so the import refuses it.
        Files.writeString(outside.resolve("bad.json"), "{\"format\":\"other\",\"modules\":{}}");
        screen.method_29638(List.of(outside.resolve("my:cfg.json"), outside.resolve("bad.json")));
        var names = profiles.list().stream().map(ConfigProfiles::name).toList();
        assertTrue(names.contains("my_cfg") && !names.contains("bad"), names.toString());
        // The configs panel's status reports how many files were imported and how many failed.
        assertEquals("Imported 1, 1 failed", TestGame.field(TestGame.field(screen, "configs"), "status"));
    }

    @Test
    void namesCopiesAndRefusedFiles() throws Exception {
        // Names are trimmed, and a second save under the same name gets a (2) suffix. default is
        // numbered even on its first save.
        assertEquals("Dusk.json", profiles.save(" Dusk ").getFileName().toString());
        assertEquals("Dusk (2).json", profiles.save("Dusk").getFileName().toString());
        assertEquals("default (2).json", profiles.save("default").getFileName().toString());
        // Refused names are: empty, reserved device names with or without an extension, a path
        // separator, a trailing dot, and a 49-character name.
        for (String bad : List.of("", "CON", "nul.txt", "a/b", "end.", "x".repeat(49)))
            assertThrows(IllegalArgumentException.class, () -> profiles.save(bad), bad);

        Path dir = Files.createTempDirectory("p");
        Files.writeString(dir.resolve("nan.json"), "{\"modules\":{\"trails\":{\"settings\":{\"length\":\"NaN\"}}}}");
        Files.writeString(dir.resolve("hud.json"), "{\"modules\":{\"watermark\":{\"hud\":{\"x\":\"Infinity\"}}}}");
        Files.writeString(dir.resolve("key.json"), "{\"modules\":{\"trails\":{\"key\":\"k\"}}}");
        Files.writeString(dir.resolve("list.json"), "[]");
        Files.writeString(dir.resolve("a.txt"), "{\"modules\":{}}");
        // Import rejects each of these with IOException: a non-finite number, a hud coordinate of
        // Infinity, a key given as text, a top-level array, and a non-json extension.
        for (String bad : List.of("nan.json", "hud.json", "key.json", "list.json", "a.txt"))
            assertThrows(IOException.class, () -> profiles.importFile(dir.resolve(bad)), bad);
        // apply on the array file throws IllegalArgumentException instead.
        assertThrows(IllegalArgumentException.class, () -> profiles.apply(dir.resolve("list.json")));

        // an old profile migrates and its click_gui key becomes the menu key
        Files.writeString(dir.resolve("old.json"), "\ufeff{\"version\":1,\"modules\":{\"click_gui\":{\"key\":344},"
                + "\"trails\":{\"enabled\":true,\"settings\":{\"style\":\"rainbow\"}}}}");
        // The binding is set to P first, so the final name key.keyboard.o shows that applying the
        // profile replaced it.
        ClickGuiModule.OPEN_MENU.method_1422(net.minecraft.class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_P));
        profiles.apply(profiles.importFile(dir.resolve("old.json")));
        assertTrue(trails.isEnabled() && trails.rgb.on());
        assertEquals("key.keyboard.o", ClickGuiModule.OPEN_MENU.method_1428());
    }
}
