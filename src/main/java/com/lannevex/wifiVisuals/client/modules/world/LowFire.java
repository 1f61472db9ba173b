/*
 * Holds the settings for the fire overlay: a height from 0.0 to 0.8 in 0.05 steps and a hide
 * switch. Callers reach them through active(), which returns the module only when it is enabled.
 */
package com.lannevex.wifiVisuals.client.modules.world;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Lowers or hides the fire overlay.
 */
@Environment(EnvType.CLIENT)
public class LowFire extends com.lannevex.wifiVisuals.client.core.module.Module {

    public final NumberSetting height = add(new NumberSetting("height", 0.35, 0.0, 0.8, 0.05));
    public final BoolSetting hide = add(new BoolSetting("hide", false));

    public LowFire() { super("low_fire", Category.WORLD, "flame"); }

    /** The enabled instance, or null when the module is off. */
    public static LowFire active() {
        // A null module registry is treated the same as a missing or disabled module, so callers
        // need only one null check.
        LowFire m = Wifi.modules() == null ? null : Wifi.modules().get(LowFire.class);
        return m != null && m.isEnabled() ? m : null;
    }
}
