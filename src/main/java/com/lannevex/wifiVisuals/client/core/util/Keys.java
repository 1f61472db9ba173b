/*
 * Turns a GLFW key code into a short label for display. Non-positive codes give "-", and a fixed
 * switch names the common keys. Function-key and keypad-digit ranges are numbered by arithmetic.
 * Every other key is named by the game's key lookup and tidied, or becomes "#" and the code if
 * that lookup throws.
 */
package com.lannevex.wifiVisuals.client.core.util;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/** GLFW key code to display name. Uses a built-in table for common keys, Minecraft's localized name otherwise. */
@Environment(EnvType.CLIENT)
public final class Keys {

    private Keys() {}

    /** Human label for a GLFW key code; "-" for none. */
    public static String name(int key) {
        if (key <= 0) return "-";
        switch (key) {
            case GLFW.GLFW_KEY_SPACE: return "Space";
            case GLFW.GLFW_KEY_GRAVE_ACCENT: return "`";
            case GLFW.GLFW_KEY_TAB: return "Tab";
            case GLFW.GLFW_KEY_UP: return "↑";
            case GLFW.GLFW_KEY_DOWN: return "↓";
            case GLFW.GLFW_KEY_LEFT: return "←";
            case GLFW.GLFW_KEY_RIGHT: return "→";
            case GLFW.GLFW_KEY_INSERT: return "Ins";
            case GLFW.GLFW_KEY_DELETE: return "Del";
            case GLFW.GLFW_KEY_HOME: return "Home";
            case GLFW.GLFW_KEY_END: return "End";
            case GLFW.GLFW_KEY_PAGE_UP: return "PgUp";
            case GLFW.GLFW_KEY_PAGE_DOWN: return "PgDn";
            case GLFW.GLFW_KEY_CAPS_LOCK: return "Caps";
            case GLFW.GLFW_KEY_LEFT_SHIFT: return "LShift";
            case GLFW.GLFW_KEY_RIGHT_SHIFT: return "RShift";
            case GLFW.GLFW_KEY_LEFT_CONTROL: return "LCtrl";
            case GLFW.GLFW_KEY_RIGHT_CONTROL: return "RCtrl";
            case GLFW.GLFW_KEY_LEFT_ALT: return "LAlt";
            case GLFW.GLFW_KEY_RIGHT_ALT: return "RAlt";
        }
        // GLFW numbers F1 to F25 and keypad 0 to 9 consecutively, so the offset gives the label,
        // e.g. F1 plus 4 gives "F5".
        if (key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F25) return "F" + (key - GLFW.GLFW_KEY_F1 + 1);
        if (key >= GLFW.GLFW_KEY_KP_0 && key <= GLFW.GLFW_KEY_KP_9) return "Num" + (key - GLFW.GLFW_KEY_KP_0);
        try {
            String raw = class_3675.class_307.field_1668.method_1447(key).method_27445().getString();
            // A one-letter name such as "a" becomes "A" under Locale.ROOT, independent of the
            // user's locale; longer names are cut to their first 8 characters.
            if (raw.length() == 1) return raw.toUpperCase(Locale.ROOT);
            return raw.length() > 8 ? raw.substring(0, 8) : raw;
        } catch (RuntimeException ex) {
            return "#" + key;
        }
    }
}
