/*
 * Drives the hotbar key screen through real input events. open() presses the menu key, sets
 * HotbarCustomizer's editKeys flag and ticks, so the screen opens over the menu. click() and key()
 * send events to whatever screen is current, and texts() reads one frame. The first test rebinds
 * slot 1, then checks both the key binding and the options.txt written near the config folder. The
 * second checks that Escape and Backspace act differently while a slot listens, that a mouse
 * button can be bound, and that Escape when idle returns to the very menu object.
 */
package com.lannevex.wifiVisuals.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Input;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.hud.HotbarCustomizer;
import host.ExampleHost;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_437;
import org.junit.jupiter.api.Test;

class HotbarKeysScreenTest {
    static final ExampleHost host = TestGame.start();

    /** Opens the menu and presses HotbarCustomizer's "edit keys"; the next tick opens the screen over the menu. */
    static class_437 open() {
        Input.keyPressed(ClickGuiModule.DEFAULT_KEY, 0);
        // Kept so the second test can check that Escape returns to this same instance.
        class_437 menu = host.client.field_1755;
        Wifi.modules().get(HotbarCustomizer.class).editKeys.set(true);
        // Without this tick the menu would still be the current screen.
        host.tick();
        assertInstanceOf(HotbarKeysScreen.class, host.client.field_1755);
        return menu;
    }

    static void click(double x, double y, int button) {
        // The event goes to the current screen, so after a screen change it reaches the new one.
        host.client.field_1755.method_25402(new class_11909(x, y, new class_11910(button, 0)), false);
    }

    static void key(int key) {
        host.client.field_1755.method_25404(new class_11908(key, 0, 0));
    }

    static List<String> texts() {
        return host.frame(0.5f).texts;
    }

    @Test
    void rebindsAHotbarKeyAndWritesTheOptions() throws Exception {
        open();
        List<String> shown = texts();
        // The slot grid is 330 wide, centred on the 960x540 screen, from y 205.
        assertTrue(shown.containsAll(List.of("Hotbar Keys", "Pick a slot to rebind", "Slot 1: 1", "Slot 9: 9", "Offhand: f")), shown.toString());
        // (320, 210) falls in the first column: the 330 wide grid starts at (960 − 330) / 2 = 315.
        click(320, 210, 0);
        // The ellipsis marks the slot as waiting for its next key.
        assertTrue(texts().contains("Slot 1: …"));
        // 'R' is 82, the GLFW code for R; the label shows it lowercased.
        key('R');
        assertTrue(texts().contains("Slot 1: r"));
        // Index 0 of field_1852 holds slot 1's binding, matching the key.hotbar.1 line checked
        // below.
        assertEquals("key.keyboard.r", host.client.field_1690.field_1852[0].method_1428());
        // options.txt is resolved as a sibling of the config directory's parent.
        List<String> options = Files.readAllLines(TestGame.configDir().getParent().resolveSibling("options.txt"));
        assertTrue(options.contains("key_key.hotbar.1:key.keyboard.r"), options.toString());
    }

    @Test
    void escapeCancelsBackspaceUnbindsAndAMouseButtonBinds() {
        class_437 menu = open();
        // Columns are 111 apart, so +111 is slot 2 and +222 is slot 3.
        click(320 + 111, 210, 0);
        // 256 is Escape; while listening it only cancels, so slot 2 keeps key 2.
        key(256);
        assertInstanceOf(HotbarKeysScreen.class, host.client.field_1755, "Escape only stops listening");
        assertTrue(texts().contains("Slot 2: 2"));
        click(320 + 111, 210, 0);
        // 259 is Backspace, which clears the binding, shown as a dash.
        key(259);
        assertTrue(texts().contains("Slot 2: —"));
        click(320 + 222, 210, 0);
        // Button 2 is the middle button; even at (0, 0) the press binds instead of hitting
        // anything.
        click(0, 0, 2);
        // Slot 3's binding is index 2.
        assertEquals("key.mouse.middle", host.client.field_1690.field_1852[2].method_1428());
        key(256);
        assertSame(menu, host.client.field_1755, "Escape while not listening goes back to the menu");
    }
}
