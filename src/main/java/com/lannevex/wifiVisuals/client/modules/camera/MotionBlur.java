/*
 * Holds the motion blur settings, maps the quality mode to a sample count and the max_blur value
 * to a length, and scripts a two-actor preview scene in which the hero sweeps its view back and
 * forth.
 */
package com.lannevex.wifiVisuals.client.modules.camera;

import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;

/** Screen motion blur. Settings only. */
@Environment(EnvType.CLIENT)
public class MotionBlur extends com.lannevex.wifiVisuals.client.core.module.Module {
    public final NumberSetting strength = add(new NumberSetting("strength", 0.6, 0.1, 1.5, 0.05));
    public final ModeSetting quality = add(new ModeSetting("quality", "medium", "low", "medium", "high"));
    /**
     * With the default of 6, maxLength() returns 0.06; the full range of 1 to 15 maps to 0.01 to
     * 0.15.
     */
    public final NumberSetting maxBlur = add(new NumberSetting("max_blur", 6.0, 1.0, 15.0, 0.5));

    public MotionBlur() { super("motion_blur", Category.CAMERA, "blur"); }

    @Override
    public Play preview() {
        return new Play() {
            public void start(Stage s) {
                s.eyes(true);
                s.hero().at(-1.6, 0, 0.2).face(-90).pitch = 6;
                s.foe().at(1.4, 0, 0).face(90);
            }

            public void tick(Stage s, int t) {
                // Yaw swings 65 degrees either side of -90, one full cycle roughly every 48 ticks
                // (2π / 0.13).
                s.hero().yaw = -90 + 65 * (float) Math.sin(t * 0.13);
                // Fires once every 30 ticks, at t = 12, 42, 72 and so on.
                if (t % 30 == 12) s.foe().entity.method_6104(class_1268.field_5808);
            }
        };
    }

    /** Sample count per quality tier. */
    public int samples() {
        // Any mode other than low or high, including medium, yields 11 samples.
        return switch (quality.get()) {
            case "low" -> 6;
            case "high" -> 18;
            default -> 11;
        };
    }

    /** Max blur length: the max_blur setting divided by 100. */
    public float maxLength() { return maxBlur.f() / 100f; }
}
