/*
 * Turns a chosen aspect ratio into a stretch factor measured against the current window shape.
 * target maps each ratio mode to its width-over-height number, or reads the custom number. stretch
 * divides the window's own ratio by that target and blends the result toward 1 by the amount
 * setting. suffix gives the label for the chosen ratio.
 */
package com.lannevex.wifiVisuals.client.modules.camera;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;

@Environment(EnvType.CLIENT)
public class ViewRatio extends Module {
    /**
     * Modes are written as width_height pairs with "4_3" as the default; target treats "4_3" and
     * any unlisted mode the same way.
     */
    public final ModeSetting ratio =
            add(new ModeSetting("ratio", "4_3", "4_3", "5_4", "3_2", "16_10", "1_1", "21_9", "custom"));
    public final NumberSetting custom =
            (NumberSetting) add(new NumberSetting("custom_ratio", 1.33, 0.5, 3.6, 0.01)).visibleIf(() -> ratio.is("custom"));
    /**
     * Blend weight for stretch: 1.0 applies the full stretch, and lower values pull the factor
     * toward 1.
     */
    public final NumberSetting amount =
            add(new NumberSetting("amount", 1.0, 0.1, 1.0, 0.05));

    public ViewRatio() {
        super("view_ratio", Category.CAMERA, "monitor");
    }

    @Override
    public String suffix() {
        // Locale.ROOT keeps a dot as the decimal separator, so a custom 1.333 shows as "1.33"
        // whatever the user's locale.
        return ratio.is("custom") ? String.format(Locale.ROOT, "%.2f", custom.d()) : ratio.modeName(ratio.get());
    }

    public float target() {
        return switch (ratio.get()) {
            case "5_4" -> 1.25F;
            case "3_2" -> 1.5F;
            case "16_10" -> 1.6F;
            case "1_1" -> 1.0F;
            case "21_9" -> 2.3333333F;
            case "custom" -> custom.f();
            default -> 1.3333334F;
        };
    }

    public static float stretch() {
        ViewRatio module = Wifi.modules() == null ? null : Wifi.modules().get(ViewRatio.class);
        // Falls back to 1 (no stretch) when the module is missing or disabled.
        if (module == null || !module.isEnabled()) return 1.0F;
        class_1041 window = mc.method_22683();
        // A window with a zero or negative divisor would give an infinite or negative ratio, so it
        // also falls back to 1.
        if (window == null || window.method_4506() <= 0) return 1.0F;
        float screen = (float) window.method_4489() / window.method_4506();
        // The 0.2 floor keeps the divisor positive. Example: a 1920x1080 window (1.7778) with 4_3
        // (1.3333) gives 1.3333, and an amount of 0.5 gives 1 + 0.3333 * 0.5 = 1.1667.
        float stretch = screen / Math.max(0.2F, module.target());
        return 1.0F + (stretch - 1.0F) * module.amount.f();
    }
}
