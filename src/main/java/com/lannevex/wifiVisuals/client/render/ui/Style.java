/*
 * Colour constants for the UI chrome, packed as 0xAARRGGBB so the top byte is alpha. The text
 * colours are opaque and step down in brightness from TEXT to MUTED, while the dividers, hairlines
 * and fills are white at low alpha, so they lighten whatever lies beneath them.
 */
package com.lannevex.wifiVisuals.client.render.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The shell chrome's paint, as 0xAARRGGBB.
 */
@Environment(EnvType.CLIENT)
public final class Style {
    private Style() {}

    /** primary text. */
    public static final int TEXT = 0xFFE9EEF5;
    /** secondary text: quieter than TEXT. */
    public static final int TEXT_2 = 0xFFB4BFCD;
    /**
     * Third text tier, opaque and between TEXT_2 and MUTED in brightness.
     */
    public static final int TEXT_3 = 0xFF8D99AA;
    /** muted text. */
    public static final int MUTED = 0xFF5F6B7B;
    /** idle chrome icon. */
    public static final int ICON_IDLE = 0xFF6C7889;
    /** the section dividers. */
    public static final int DIVIDER = 0x0DFFFFFF;
    // thin outlines.
    public static final int HAIRLINE = 0x14FFFFFF;
    /**
     * FILL_1 to FILL_3 are white with rising alpha, FILL_3 being the most opaque.
     */
    public static final int FILL_1 = 0x08FFFFFF;
    public static final int FILL_2 = 0x0FFFFFFF;
    public static final int FILL_3 = 0x16FFFFFF;
    // The window background's gradient stops, top and bottom.
    public static final int WINDOW_TOP = 0xF0131B26;
    public static final int WINDOW_BOTTOM = 0xF20A0F16;
    /** the window's drop shadow. */
    public static final int SHADOW = 0x99000000;

    /** Text resting on an accent fill. */
    public static final int ON_ACCENT = 0xFF061F1E;

}
