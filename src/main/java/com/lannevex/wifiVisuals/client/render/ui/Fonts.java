package com.lannevex.wifiVisuals.client.render.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The fonts the interface draws, by role.
 */
@Environment(EnvType.CLIENT)
public final class Fonts {
    private Fonts() {}

    public static final SdfFont REGULAR = new SdfFont("inter_medium");

    public static final SdfFont BOLD = new SdfFont("inter_semibold");

    public static final SdfFont DISPLAY = new SdfFont("inter_display");

    public static final SdfFont POPPINS = new SdfFont("poppins_bold");

    public static final SdfFont SERIF = new SdfFont("lora_bold");

    public static final SdfFont ITALIC = new SdfFont("lora_italic");

    /**
     * The game's own font, built from its font providers as a distance field.
     * May be null until the first build has finished.
     */
    public static SdfFont minecraft() {
        // Each call may also start a background build or upload a finished one, so it does more
        // than a lookup.
        return MinecraftFont.get();
    }
}
