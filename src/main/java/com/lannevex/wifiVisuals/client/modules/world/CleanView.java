/*
 * Holds on/off switches for five camera overlays. The static active() hands back the enabled
 * instance or null, so callers test one value before reading a flag.
 */
package com.lannevex.wifiVisuals.client.modules.world;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Hides selected camera overlays: vignette, pumpkin, portal, nausea and,
 * optionally, the spyglass scope.
 */
@Environment(EnvType.CLIENT)
public class CleanView extends com.lannevex.wifiVisuals.client.core.module.Module {
    public final BoolSetting vignette = add(new BoolSetting("vignette", true));
    public final BoolSetting pumpkin  = add(new BoolSetting("pumpkin", true));
    public final BoolSetting portal   = add(new BoolSetting("portal", true));
    public final BoolSetting nausea   = add(new BoolSetting("nausea", true));
    public final BoolSetting spyglass = add(new BoolSetting("spyglass", false));

    public CleanView() { super("clean_view", Category.WORLD, "eye"); }

    /** Returns the module when it is enabled, otherwise {@code null}. */
    public static CleanView active() {
        // Returns null while the module registry is not set up yet, or when this module is absent
        // from it.
        CleanView m = Wifi.modules() == null ? null
                : Wifi.modules().get(CleanView.class);
        return m != null && m.isEnabled() ? m : null;
    }
}
