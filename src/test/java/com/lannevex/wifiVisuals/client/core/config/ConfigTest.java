/*
 * Tests config loading, migration and saving, starting the game on a version 1 file written before
 * start. Methods run in name order: the migration check sees the untouched legacy values first,
 * then the save test changes Trails and stops the host, and the broken-file test runs last on its
 * own ConfigManager. file is the config.json the host reads and writes, and saved and settings
 * parse it back.
 */
package com.lannevex.wifiVisuals.client.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.entity.TargetEsp;
import com.lannevex.wifiVisuals.client.modules.entity.Trails;
import com.lannevex.wifiVisuals.client.modules.hud.TargetHud;
import com.lannevex.wifiVisuals.client.modules.hud.Watermark;
import host.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_156;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.MethodName.class)
class ConfigTest {
    static ExampleHost host;
    static Path file;

    /** A version 1 file is on disk before the game starts. */
    @BeforeAll
    static void startOnLegacyFile() throws Exception {
        // The folder is chosen here rather than in TestGame.start so that the legacy file exists
        // before the game first reads it; start then keeps this property.
        if (System.getProperty("fabric.configDir") == null)
            System.setProperty("fabric.configDir", Files.createTempDirectory("wifi-config").toString());
        file = TestGame.configDir().resolve("config.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
            {"modules": {
              "click_gui": {"key": 80, "settings": {"style": "window"}},
              "trails": {"enabled": true, "settings": {"style": "rainbow", "natural_colors": false}},
              "target_esp": {"settings": {"mode": "soup", "speed": 2.0}},
              "target_hud": {"settings": {"through_walls": false}},
              "server_ip": {"enabled": false}
            }}""");
        host = TestGame.start();
    }

    static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void legacyFileIsMigratedAndStartFinishesIt() throws Exception {
        var mods = Wifi.modules();
        assertEquals("window", mods.get(ClickGuiModule.class).style.get());
        Trails trails = mods.get(Trails.class);
        assertTrue(trails.isEnabled());
        // The legacy style rainbow is carried through two migrations into the rgb toggle.
        assertTrue(trails.rgb.on(), "v7 rainbow -> trail_rgb, v8 -> rgb");
        TargetEsp esp = mods.get(TargetEsp.class);
        // The mode soup no longer exists and falls back to ring, while speed 2.0 is kept.
        assertEquals("ring", esp.mode.get(), "v4 drops soup");
        assertEquals(2.0, esp.speed.d());
        assertTrue(mods.get(TargetHud.class).throughWalls.on(), "v12");
        assertTrue(mods.byId("server_ip").isEnabled(), "v7 switches server_ip on");
        // CLIENT_STARTED rebinds the menu to the legacy key and writes the file at the new version
        assertEquals("key.keyboard.p", KeyBindingHelper.getBoundKeyOf(ClickGuiModule.OPEN_MENU).method_1441());
        JsonObject root = saved();
        // The rewritten file carries version 13 and holds the migrated rgb value in trails' saved
        // settings.
        assertEquals(13, root.get("version").getAsInt());
        assertTrue(root.getAsJsonObject("modules").getAsJsonObject("trails").getAsJsonObject("settings").get("rgb").getAsBoolean());
    }

    @Test
    void savedAfterOneAndAHalfSecondsAndOnStop() throws Exception {
        Trails trails = Wifi.modules().get(Trails.class);
        // This change makes the config dirty, and the tick that follows starts the save delay.
        trails.length.set(2.5);
        host.tick();
        class_156.skipped += 800_000_000L;
        trails.width.set(2.0); // a later change does not push the save back
        host.tick();
        // After 800_000_000 of skipped time the file still holds the default length 1.0. A further
        // 850_000_000 brings the total to 1_650_000_000, past the 1.5 s delay, and both the length
        // and the later width then appear.
        assertEquals(1.0, settings("trails").get("length").getAsDouble(), "not saved before 1.5 s");
        class_156.skipped += 850_000_000L;
        host.tick();
        assertEquals(2.5, settings("trails").get("length").getAsDouble());
        assertEquals(2.0, settings("trails").get("width").getAsDouble());

        // This change gets no tick, so only the stop hook can write it.
        trails.length.set(0.5);
        host.stop();
        assertEquals(0.5, settings("trails").get("length").getAsDouble(), "CLIENT_STOPPING saves");
    }

    static JsonObject settings(String id) throws Exception {
        return saved().getAsJsonObject("modules").getAsJsonObject(id).getAsJsonObject("settings");
    }

    @Test
    void unreadableFileIsKeptAndDefaultsLoad() throws Exception {
        var mods = Wifi.modules();
        // A separate ConfigManager over the same modules reads the same config.json and leaves the
        // host's manager alone.
        ConfigManager config = new ConfigManager(mods);
        Watermark watermark = mods.get(Watermark.class);
        // Watermark is switched off first, so finding it on afterwards proves the defaults were
        // applied.
        watermark.setEnabled(false);
        // The JSON is cut off in the middle of an object, so parsing fails.
        Files.writeString(file, "{\"version\": 13, \"modules\": {");
        config.load(mods);
        assertTrue(watermark.isEnabled(), "watermark is on in the defaults");
        // The unreadable text is copied to config.broken.json, and config.json itself is left as
        // it was.
        assertEquals("{\"version\": 13, \"modules\": {", Files.readString(file.resolveSibling("config.broken.json")));
        assertEquals("{\"version\": 13, \"modules\": {", Files.readString(file), "left until the next save");

        // a module entry that is not an object ends in the defaults too
        Files.writeString(file, "{\"version\": 5, \"modules\": {\"player_esp\": 3}}");
        watermark.setEnabled(false);
        // A number where a module object is expected also counts as broken, and its text
        // overwrites the earlier config.broken.json.
        config.load(mods);
        assertTrue(watermark.isEnabled());
        assertEquals("{\"version\": 5, \"modules\": {\"player_esp\": 3}}", Files.readString(file.resolveSibling("config.broken.json")));
    }
}
