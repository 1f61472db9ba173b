package com.lannevex.wifiVisuals.client.core;

import com.lannevex.wifiVisuals.client.gui.ClickGuiScreen;
import com.lannevex.wifiVisuals.client.gui.DeckScreen;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.hud.Keystrokes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Key and mouse routing: opens the menu on its bind and passes other keys to
 * the modules.
 */
@Environment(EnvType.CLIENT)
public final class Input {
    private Input() {}

    /** free-standing key press; true if it opened a menu and should be eaten */
    public static boolean keyPressed(int key, int scancode) {
        class_310 mc = class_310.method_1551();
        // Before a player exists or before init, keys pass through untouched.
        if (mc.field_1724 == null || Wifi.modules() == null) {
            return false;
        }
        // The menu bind is checked first, so that key never reaches the modules.
        if (ClickGuiModule.matchesKey(key, scancode)) {
            return openMenu(mc);
        }
        Wifi.modules().keyPressed(key);
        // other keys are passed on, not eaten
        return false;
    }

    /** free-standing mouse button; true opens a menu and should be eaten */
    public static boolean mouseButton(int button, boolean pressed) {
        // every press counts for keystrokes, whatever happens next
        if (pressed) {
            Keystrokes.registerClick(button);
        }
        class_310 mc = class_310.method_1551();
        // The menu only opens on a press; releases are never eaten.
        return pressed && mc.field_1724 != null && Wifi.modules() != null
                && ClickGuiModule.matchesMouse(button) && openMenu(mc);
    }

    private static boolean openMenu(class_310 mc) {
        ClickGuiModule gui = Wifi.modules().get(ClickGuiModule.class);
        // the style setting picks the deck or the classic screen
        mc.method_1507(gui.style.is("deck")
                ? new DeckScreen()
                : new ClickGuiScreen());
        ClickGuiScreen.whoosh();
        // Always true, so the input that opened the menu goes no further.
        return true;
    }
}
