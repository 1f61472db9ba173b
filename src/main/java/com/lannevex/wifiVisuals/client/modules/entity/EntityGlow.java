/*
 * Holds the settings for an entity glow and answers two questions for callers: whether a given
 * living entity should glow, and which two colors to use as 0–1 RGB arrays. Colors come from the
 * theme accent or from the two color settings.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.Combat;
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
import net.minecraft.class_1309;
import net.minecraft.class_1657;

@Environment(EnvType.CLIENT)
public class EntityGlow extends com.lannevex.wifiVisuals.client.core.module.Module {
    public final ModeSetting style = add(new ModeSetting("style", "flame", "neon", "flame", "electric", "hologram", "crystal"));
    public final BoolSetting self = add((BoolSetting) new BoolSetting("self", true).section("wifi.section.targets"));
    public final BoolSetting players = add(new BoolSetting("players", true));
    public final BoolSetting mobs = add(new BoolSetting("mobs", false));
    public final BoolSetting targetOnly = add(new BoolSetting("target_only", false));
    public final BoolSetting themeColor = add((BoolSetting) new BoolSetting("theme_color", false).section("wifi.section.colors"));
    public final ColorSetting color = (ColorSetting) add(new ColorSetting("color", 0xFFFF3B2F)).visibleIf(() -> !themeColor.on());
    public final ColorSetting color2 = (ColorSetting) add(new ColorSetting("color2", 0xFFFFB347)).visibleIf(() -> !themeColor.on());
    public final NumberSetting width = add((NumberSetting) new NumberSetting("width", 4, 1, 10, 0.1).section("wifi.section.details"));
    public final NumberSetting intensity = add(new NumberSetting("intensity", 1.2, 0.2, 3.0, 0.05));
    public final NumberSetting fill = add(new NumberSetting("fill", 0.15, 0, 1.0, 0.01));
    public final NumberSetting speed = add(new NumberSetting("speed", 1.0, 0.2, 3.0, 0.05));

    public EntityGlow() {
        super("entity_glow", Category.ENTITY, "sparkle");
    }

    /**
     * The suffix shows the display name of the current style.
     */
    @Override
    public String suffix() {
        return style.modeName(style.get());
    }

    @Override
    public Play preview() {
        return Plays.hits(this);
    }

    /**
     * target_only overrides the other toggles, so only the entity returned by Combat.target(4000L,
     * true) glows, whatever self, players and mobs say. Otherwise both the player and the camera
     * entity count as self.
     */
    public boolean applies(class_1309 e) {
        if (targetOnly.on()) return e == Combat.target(4000L, true);
        if (e == mc.field_1724 || e == mc.method_1560()) return self.on();
        if (e instanceof class_1657) return players.on();
        return mobs.on();
    }

    /**
     * The theme option samples the accent at 0 for the first color and at 0.5 for the second
     * color.
     */
    public float[] rgb() {
        return themeColor.on() ? floats(Theme.accent(0f)) : floats(color.color());
    }

    public float[] rgb2() {
        return themeColor.on() ? floats(Theme.accent(0.5f)) : floats(color2.color());
    }

    /**
     * Alpha is dropped; 0xFFFF3B2F becomes about 1.0, 0.231 and 0.184.
     */
    private static float[] floats(int argb) {
        return new float[]{((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f};
    }
}
