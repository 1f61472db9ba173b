/*
 * Tests how Input dispatches keys and mouse buttons to modules and to the menu binding, on a host
 * started once for the class. A bound key toggles its module, returns false so the key is not
 * consumed, and posts a toast through Notifications. The menu key or a bound mouse button opens
 * the screen chosen by ClickGuiModule's style. Key bindings, settings and toasts changed here stay
 * on the shared modules, so each test sets what it relies on.
 */
package com.lannevex.wifiVisuals.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.gui.ClickGuiScreen;
import com.lannevex.wifiVisuals.client.gui.DeckScreen;
import com.lannevex.wifiVisuals.client.hud.Notifications;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.entity.Trails;
import com.lannevex.wifiVisuals.client.modules.hud.NotificationsModule;
import host.ExampleHost;
import net.minecraft.class_3675;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class InputTest {
    static ExampleHost host;

    @BeforeAll
    static void start() {
        host = TestGame.start();
    }

    @Test
    void boundKeyTogglesItsModulesWithAToast() {
        Trails trails = Wifi.modules().get(Trails.class);
        // Trails is bound to K and starts disabled here, so the first press turns it on.
        trails.setKey(GLFW.GLFW_KEY_K);
        assertFalse(Input.keyPressed(GLFW.GLFW_KEY_K, 0), "module keys are not eaten");
        assertTrue(trails.isEnabled());
        // The toast read at index 0 must carry the module's display name as its title.
        var toast = Notifications.list().get(0);
        assertEquals(trails.displayName(), toast.title);
        host.frame(0.5f);
        // The toast's y stays NaN until a frame draws it, so a number after one frame shows that
        // NotificationsModule drew it.
        assertFalse(Float.isNaN(toast.y), "NotificationsModule draws the toast");

        Input.keyPressed(GLFW.GLFW_KEY_K, 0);
        assertFalse(trails.isEnabled());
        // The second press posts a toast with the same title, which replaces the first, leaving a
        // single toast.
        assertEquals(1, Notifications.list().size(), "the same title replaces its toast");
        // J is bound to nothing, so Trails stays off.
        Input.keyPressed(GLFW.GLFW_KEY_J, 0);
        assertFalse(trails.isEnabled());

        // the always-on menu module ignores its key; the toggles setting silences toasts
        ClickGuiModule menu = Wifi.modules().get(ClickGuiModule.class);
        // The menu and Trails now share K. The press toggles Trails back on while the menu module
        // stays enabled, and with toggles off no toast is posted and no screen opens.
        menu.setKey(GLFW.GLFW_KEY_K);
        Wifi.modules().get(NotificationsModule.class).toggles.set(false);
        Notifications.list().clear();
        Input.keyPressed(GLFW.GLFW_KEY_K, 0);
        assertTrue(trails.isEnabled() && menu.isEnabled());
        assertTrue(Notifications.list().isEmpty());
        assertNull(host.client.field_1755);
    }

    @Test
    void menuKeyAndBoundMouseButtonOpenTheStyledMenu() {
        ClickGuiModule menu = Wifi.modules().get(ClickGuiModule.class);
        // The O press is consumed (true), and with the style left as it is, it opens a DeckScreen.
        assertTrue(Input.keyPressed(GLFW.GLFW_KEY_O, 0));
        assertInstanceOf(DeckScreen.class, host.client.field_1755);

        host.client.method_1507(null);
        menu.style.set("window");
        assertTrue(Input.keyPressed(GLFW.GLFW_KEY_O, 0));
        assertInstanceOf(ClickGuiScreen.class, host.client.field_1755);

        host.client.method_1507(null);
        // Binding OPEN_MENU to mouse button 4 frees O, so O now returns false. A release of the
        // button returns false and opens nothing; a press opens the window-styled menu.
        ClickGuiModule.OPEN_MENU.method_1422(class_3675.class_307.field_1672.method_1447(GLFW.GLFW_MOUSE_BUTTON_4));
        assertFalse(Input.keyPressed(GLFW.GLFW_KEY_O, 0));
        assertFalse(Input.mouseButton(GLFW.GLFW_MOUSE_BUTTON_4, false), "a release opens nothing");
        assertNull(host.client.field_1755);
        assertTrue(Input.mouseButton(GLFW.GLFW_MOUSE_BUTTON_4, true));
        assertInstanceOf(ClickGuiScreen.class, host.client.field_1755);

        // a key with no code is matched by its scancode
        host.client.method_1507(null);
        // The binding becomes scancode 100. A press that has a real key code along with scancode
        // 100 does not match, while key code -1 with scancode 100 does.
        ClickGuiModule.OPEN_MENU.method_1422(class_3675.class_307.field_1671.method_1447(100));
        assertFalse(Input.keyPressed(GLFW.GLFW_KEY_D, 100));
        assertTrue(Input.keyPressed(-1, 100));
        host.client.method_1507(null);
    }
}
