package com.lannevex.wifiVisuals.client.modules.world;

import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.modules.client.Theme;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Glowing edge outlines for the world and the held item, with optional animated interior patterns.
 */
@Environment(EnvType.CLIENT)
public class EdgeGlow extends com.lannevex.wifiVisuals.client.core.module.Module {

    /**
     * styleId() hands out the index of the chosen mode, so reordering these modes changes the id
     * each style maps to.
     */
    public final ModeSetting style = add(new ModeSetting("style", "outline",
        "outline",
        "marble", "circuit"));

    // which layers the glow is allowed to trace
    public final BoolSetting world     = add(new BoolSetting("world",   true));
    public final BoolSetting hand      = add(new BoolSetting("hand",    true));
    /**
     * targetId() passes this mode's index, so the order "all", "blocks", "players" fixes the ids.
     */
    public final ModeSetting targets   = add(new ModeSetting("targets", "all",
        "all", "blocks", "players"));

    // glow strength and reach; the top of the distance range means unlimited
    public final NumberSetting opacity  = add(new NumberSetting("opacity",   1.00, 0.05, 1.00, 0.01));
    /**
     * The maximum, 520, is also the "unlimited" stop. format() shows the infinity sign there
     * instead of the number.
     */
    public final NumberSetting distance = add(new NumberSetting("max_distance", 520.0, 12.0, 520.0, 4.0) {
        @Override public String format() { return EdgeGlow.this.unlimited() ? "\u221e" : super.format(); }
    });

    // colour: either the theme accent or a custom colour
    public final BoolSetting themeColor = add((BoolSetting) new BoolSetting("theme_color", false).section("wifi.section.colors"));
    public final ColorSetting color     = (ColorSetting) add(new ColorSetting("color",      0xFFFFC14D))
        .visibleIf(() -> !themeColor.on());

    // glow thickness + fragment intensity
    public final NumberSetting width     = add(new NumberSetting("width",     1.5, 0.5, 4.0, 0.1));
    public final NumberSetting intensity = add(new NumberSetting("intensity", 1.4, 0.2, 3.0, 0.05));

    // how much the rest of the scene is dimmed
    public final NumberSetting darken    = add(new NumberSetting("darken",    0.35, 0.0, 0.85, 0.01));

    // fill strength for the first-person held item
    public final NumberSetting handFill  = add((NumberSetting) new NumberSetting("hand_fill", 0.60, 0.0, 1.0, 0.01).section("wifi.section.details"));

    // pattern settings, only shown for the patterned styles
    public final NumberSetting patternScale = (NumberSetting) add(new NumberSetting("pattern_scale", 0.30, 0.08, 1.0, 0.01)).visibleIf(this::patterned);
    public final NumberSetting patternSpeed = (NumberSetting) add(new NumberSetting("pattern_speed", 0.50, 0.0, 2.0, 0.05)).visibleIf(this::patterned);
    public final NumberSetting patternStrength = (NumberSetting) add(new NumberSetting("pattern_strength", 0.85, 0.0, 1.0, 0.01)).visibleIf(this::patterned);

    public EdgeGlow() { super("edge_glow", Category.WORLD, "sparkle"); }
    @Override public String suffix() { return style.modeName(style.get()); }
    @Override public Play preview() {
        return Plays.hits(this);
    }

    public boolean marble() { return style.is("marble"); }
    public boolean patterned() { return !style.is("outline"); }
    public float styleId() { return style.index(); }
    /**
     * Anything within half a unit of the maximum counts as the top stop. With a step of 4, only
     * 520 is unlimited and 516 still limits.
     */
    public boolean unlimited() { return distance.d() >= distance.max - 0.5; }
    /**
     * Unlimited is reported as a finite 1,000,000, not as infinity.
     */
    public float range() { return unlimited() ? 1_000_000f : distance.f(); }
    public float targetId() { return targets.index(); }
    public float[] rgb() {
        int c = themeColor.on() ? Theme.accent(0f) : color.color();
        // Unpacks to 0..1 channels and drops alpha. For example, 0xFFFFC14D gives {1.0, 193/255 ≈
        // 0.757, 77/255 ≈ 0.302}.
        return new float[]{((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f};
    }
}
