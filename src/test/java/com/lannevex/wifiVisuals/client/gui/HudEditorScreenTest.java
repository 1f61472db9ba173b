/*
 * Exercises the HUD editor with direct mouse and key events on a 960x540 screen. Results are read
 * back through screenX and screenY and from the written JSON files. drag presses at an element's
 * centre, moves by a delta and releases. The first test checks that a dragged element's position
 * survives closing the editor and a fresh ConfigManager load. The second covers snapping to the
 * centre line, wheel scaling, hiding with Delete, the footer reset, docking into the floating
 * island, and moving the side panel, whose choice lands in hud-editor.json.
 */
package com.lannevex.wifiVisuals.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Input;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.config.ConfigManager;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.hud.FloatingHud;
import com.lannevex.wifiVisuals.client.modules.hud.HealthHud;
import com.lannevex.wifiVisuals.client.modules.hud.ModuleListHud;
import com.lannevex.wifiVisuals.client.modules.hud.TargetHud;
import com.lannevex.wifiVisuals.client.modules.hud.Watermark;
import host.ExampleHost;
import java.nio.file.Files;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_437;
import org.junit.jupiter.api.Test;

class HudEditorScreenTest {
    static final ExampleHost host = TestGame.start();
    /**
     * Screen size passed to screenX and screenY; every expected pixel value below assumes it.
     */
    static final float W = 960, H = 540;

    static class_437 screen() {
        return host.client.field_1755;
    }

    static class_11909 at(double x, double y, int button) {
        return new class_11909(x, y, new class_11910(button, 0));
    }

    static void click(double x, double y, int button) {
        TestGame.click(screen(), x, y, button);
    }

    /** Presses on the element's centre, drags it by (dx, dy) and lets go. */
    static void drag(HudModule h, float dx, float dy) {
        // Centre of the element's scaled box, so the press lands on it whatever its anchor.
        float x = h.screenX(W) + h.scaledWidth() / 2, y = h.screenY(H) + h.scaledHeight() / 2;
        screen().method_25402(at(x, y, 0), false);
        // The drag event carries both the new point and the delta (dx, dy).
        screen().method_25403(at(x + dx, y + dy, 0), dx, dy);
        screen().method_25406(at(x + dx, y + dy, 0));
    }

    static JsonObject read(String file) throws Exception {
        return JsonParser.parseString(Files.readString(TestGame.configDir().resolve(file))).getAsJsonObject();
    }

    @Test
    void draggedElementKeepsItsPlaceThroughSaveAndLoad() throws Exception {
        Input.keyPressed(ClickGuiModule.DEFAULT_KEY, 0);
        class_437 menu = screen();
        // What the menu's HUD editor button runs.
        host.client.method_1507(new HudEditorScreen(menu));
        assertTrue(host.frame(0.5f).field_59826.simple.size() > 100, "the editor draws the HUD and its panel");

        // The target card (a demo card here) sits in the middle, clear of the side panel.
        HudModule card = Wifi.modules().get(TargetHud.class);
        // 100 right and 100 up; the expected 516, 212 mean the card began at 416, 312.
        drag(card, 100, -100);
        assertEquals(516, card.screenX(W), 0.01);
        assertEquals(212, card.screenY(H), 0.01);
        // 256 is Escape; config.json is read only after the editor has closed.
        screen().method_25404(new class_11908(256, 0, 0));
        assertSame(menu, screen(), "Escape goes back to the menu");

        JsonObject layout = read("config.json").getAsJsonObject("modules").getAsJsonObject("target_hud").getAsJsonObject("hud");
        // Dropped in the middle area, the card keeps its CENTER anchor in the saved layout.
        assertEquals(HudModule.CENTER, layout.get("anchor").getAsInt());
        // Resetting first means the position checked next can only come from the file.
        card.resetLayout();
        new ConfigManager(Wifi.modules()).load(Wifi.modules());
        assertEquals(516, card.screenX(W), 0.01);
        assertEquals(212, card.screenY(H), 0.01);
    }

    @Test
    void snapScaleHideResetDockAndPanelPrefs() throws Exception {
        // The panel opens on the side with less HUD under it: the right, once the module list is off.
        Wifi.modules().get(ModuleListHud.class).setEnabled(false);
        HudModule mark = Wifi.modules().get(Watermark.class);
        // The reset puts the watermark at its default x of 6, the same value the footer reset is
        // checked against below.
        mark.resetLayout();
        host.client.method_1507(new HudEditorScreen(null));
        host.frame(0.5f);
        float w = mark.scaledWidth();
        // 2 px right of the centre line snaps onto it; the anchor becomes the top centre.
        drag(mark, W / 2 - w / 2 + 2 - mark.screenX(W), 150);
        // The element's left edge lands exactly at the centre minus half its width.
        assertEquals(W / 2 - w / 2, mark.screenX(W), 0.01);
        assertEquals(HudModule.TOP_CENTER, mark.anchor());

        float cx = mark.screenX(W) + 5, cy = mark.screenY(H) + 5;
        // One wheel notch up scales by 1.05 from 1.0.
        screen().method_25401(cx, cy, 0, 1);
        assertEquals(1.05, mark.scale.get(), 1e-9, "the wheel scales the element");
        // Selects the element so the Delete key (261) acts on it.
        click(cx, cy, 0);
        screen().method_25404(new class_11908(261, 0, 0));
        assertFalse(mark.isEnabled(), "Delete hides the selected element");
        assertEquals("3 of 12 shown", Lang.get("wifi.ui.hud_shown", 3L, 12)); // the head's count, as the editor passes it

        // The panel's footer "reset" puts every element back.
        click(802 + 20, 8 + 524 - 44 + 22, 0);
        assertEquals(6, mark.screenX(W), 0.01);
        assertEquals(1.0, mark.scale.get(), 1e-9);

        FloatingHud island = Wifi.modules().get(FloatingHud.class);
        HudModule health = Wifi.modules().get(HealthHud.class);
        // Both are turned on so the island exists as a drop target for the health bar.
        island.setEnabled(true);
        health.setEnabled(true);
        host.frame(0.5f);
        float hx = health.screenX(W);
        // The delta carries the health bar's centre onto the island's centre.
        drag(health, island.screenX(W) + island.scaledWidth() / 2 - hx - health.scaledWidth() / 2,
                island.screenY(H) + island.scaledHeight() / 2 - health.screenY(H) - health.scaledHeight() / 2);
        assertTrue(FloatingHud.holds(health), "dropped on the island, the health bar docks into it");
        assertEquals(hx, health.screenX(W), 0.01, "a docked element keeps its own layout");

        // The head's side button moves the panel to the left and remembers the choice.
        click(802 + 150 - 35 + 7, 8 + 20, 0);
        // The panel side is kept in its own file, apart from config.json.
        JsonObject prefs = read("hud-editor.json");
        assertFalse(prefs.get("dockRight").getAsBoolean());
        // dockSet becomes true once the side button has been used.
        assertTrue(prefs.get("dockSet").getAsBoolean());
    }
}
