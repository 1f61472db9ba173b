/*
 * Always-on module holding the menu's appearance settings and the key binding that opens the menu.
 * matchesKey and matchesMouse turn a raw keyboard or mouse event into an input key and compare it
 * with the key currently bound to OPEN_MENU. This lets the menu key be detected from raw event
 * callbacks rather than only through the binding's own state.
 */
package com.lannevex.wifiVisuals.client.modules.client;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class ClickGuiModule extends Module {
    /**
     * Default binding for OPEN_MENU; the player can rebind it.
     */
    public static final int DEFAULT_KEY = GLFW.GLFW_KEY_O;
    public static final class_304 OPEN_MENU =
            KeyBindingHelper.registerKeyBinding(Mc.keyBinding("key.wifi-visuals.open_menu", DEFAULT_KEY));

    /**
     * Two styles are offered, with "deck" as the default.
     */
    public final ModeSetting style = add(new ModeSetting("style", "deck", "deck", "window"));
    private ModeSetting style() { return style; }
    public final BoolSetting aurora =
            (BoolSetting) add(new BoolSetting("aurora", true)).visibleIf(() -> style().is("deck"));
    /**
     * Range 0.7 to 1.5 in steps of 0.05.
     */
    public final NumberSetting scale = add(new NumberSetting("scale", 1.0, 0.7, 1.5, 0.05));
    public final BoolSetting blur = add(new BoolSetting("blur", true));
    public final BoolSetting dim = add(new BoolSetting("dim", true));
    public final BoolSetting sounds = add(new BoolSetting("sounds", true));
    /**
     * Range 0.4 to 2.5 in steps of 0.1.
     */
    public final NumberSetting animSpeed = add(new NumberSetting("anim_speed", 1.0, 0.4, 2.5, 0.1));
    public final BoolSetting tooltips = add(new BoolSetting("tooltips", true));
    public final BoolSetting directServerPreview = add(new BoolSetting("direct_server_preview", true));

    public ClickGuiModule() {
        super("click_gui", Category.CLIENT, "gear");
        // The module stays on, so these settings are always available.
        alwaysOn();
    }

    public static boolean matchesKey(int key, int scancode) {
        // When this check on the binding is true, no key ever matches.
        if (OPEN_MENU.method_1415()) return false;
        // An unknown key code (-1) is matched by its scancode instead
        class_3675.class_306 input = key == -1
                ? class_3675.class_307.field_1671.method_1447(scancode)
                : class_3675.class_307.field_1668.method_1447(key);
        // Compares by equals against the binding's current key, so a rebinding is picked up at
        // once without any caching.
        return input.equals(KeyBindingHelper.getBoundKeyOf(OPEN_MENU));
    }

    /**
     * Mouse buttons are checked on their own input type, so a key and a button with the same
     * number never match each other.
     */
    public static boolean matchesMouse(int button) {
        return class_3675.class_307.field_1672.method_1447(button)
                .equals(KeyBindingHelper.getBoundKeyOf(OPEN_MENU));
    }
}
