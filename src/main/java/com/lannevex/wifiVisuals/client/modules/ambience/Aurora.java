/*
 * Draws an aurora over the overworld sky through CustomSky.drawOverlay, passing the style as a
 * fraction, a scaled speed, the coverage, and an intensity carried in the alpha of a tint colour.
 * renderOverlay() finds the enabled module and scales intensity by the night fraction (unless
 * "always"), by rain and by the intensity setting before drawing. The preview draws with the
 * setting capped at 1.
 */
package com.lannevex.wifiVisuals.client.modules.ambience;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.SkyState;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class Aurora extends com.lannevex.wifiVisuals.client.core.module.Module {

    public final ModeSetting style = add(new ModeSetting("style", "classic",
            "classic", "arctic", "crimson", "violet", "pastel", "rainbow", "fire", "custom"));
    public final ModeSetting when = add(new ModeSetting("when", "night", "always", "night"));
    public final NumberSetting intensity = add(new NumberSetting("intensity", 1.0, 0.2, 2.0, 0.05));
    public final NumberSetting speed = add(new NumberSetting("speed", 1.0, 0.2, 3.0, 0.05));
    public final NumberSetting coverage = add(new NumberSetting("coverage", 0.5, 0.0, 1.0, 0.05));

    public final ColorSetting tint = (ColorSetting) add(new ColorSetting("tint", 0xFF7DFFC4))
            .visibleIf(this::isCustom);

    public Aurora() {
        super("aurora", Category.AMBIENCE, "aurora");
    }

    private boolean isCustom() {
        return style.is("custom");
    }

    @Override public String suffix() { return style.modeName(style.get()); }
    @Override public Play preview() {
        return new Plays.Over(Plays.sky(this)) {
            @Override
            public void sky(Stage s) { Aurora.this.draw(Math.min(1f, Aurora.this.intensity.f())); }
        };
    }

    private void draw(float intensity) {
        // Non-custom styles pass white, so only the alpha carries intensity.
        int tc = isCustom() ? tint.color() : 0xFFFFFFFF;
        // Alpha is capped at 1 even though the setting goes up to 2.
        int tint = Colors.argb(Math.min(1f, intensity),
                Colors.red(tc) / 255f, Colors.green(tc) / 255f, Colors.blue(tc) / 255f);
        // The style index divided by 8 maps classic to 0 and custom to 0.875; a negative index is
        // treated as 0, and speed is divided by 4.
        CustomSky.drawOverlay(99, tint, Math.max(0, style.index()) / 8f,
                speed.f() / 4f, coverage.f());
    }

    /** Draws the aurora over the overworld sky when the module is enabled. */
    public static void renderOverlay() {
        Aurora a = Wifi.modules() == null ? null : Wifi.modules().get(Aurora.class);
        if (a == null || !a.isEnabled() || !SkyState.overworldSky) return;
        // In "night" mode, SkyState.night() scales the aurora; "always" starts at full intensity.
        float intensity = a.when.is("always") ? 1f : SkyState.night();
        intensity *= 1f - SkyState.rainGradient * 0.8f;
        intensity *= a.intensity.f();
        // Skips drawing when rain and night leave almost nothing, for example full rain at
        // intensity 0.05 gives 0.01.
        if (intensity <= 0.01f) return;
        a.draw(intensity);
    }
}
