/*
 * Draws a 160x18 strip that scrolls with the yaw method_5705 returns for tickDelta. It places a
 * label every 45 degrees and a tick every 15 degrees, relative to a fixed centre pointer. Marks
 * are clipped to the panel and fade toward its edges.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.hud.Glass;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/** Scrolling compass with bearings. */
@Environment(EnvType.CLIENT)
public class CompassHud extends HudModule {

    private static final String[] NAMES = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};

    public CompassHud() {
        super("compass_hud", "compass", 4, 0, 6);
        usePanelStyle();
    }

    @Override
    public void draw(class_332 ctx, float tickDelta, boolean editor) {
        float w = 160, h = 18;
        size(w, h);
        if (mc.field_1724 == null) return;
        float yaw = mc.field_1724.method_5705(tickDelta);

        Glass.panel(ctx, 0, 0, w, h, 7f);
        Ui.pushScissor(ctx, 2, 0, w - 4, h);
        // About 150 degrees of bearing span the panel width.
        float pxPerDeg = w / 150f;
        float center = w / 2f;
        for (int deg = 0; deg < 360; deg += 15) {
            // Yaw is brought into 0..360 and rel into -180..180; yaw -30 gives 330, so deg 0 has
            // rel 30 and sits at x = 80 + 32 = 112.
            float rel = deg - ((yaw % 360) + 360) % 360;
            if (rel > 180) rel -= 360;
            if (rel < -180) rel += 360;
            float x = center + rel * pxPerDeg;
            if (x < -10 || x > w + 10) continue;
            // Fades from 1 at the pointer to 0 at 75 degrees away; labels keep at least a quarter
            // of their opacity.
            float edge = 1f - Math.min(1f, Math.abs(rel) / 75f);
            // NAMES runs from S at 0 degrees in 45-degree steps, so only multiples of 45 index it.
            int idx = (Math.floorMod(deg, 360)) / 45;

            if (Math.floorMod(deg, 45) == 0) {
                String n = NAMES[idx];
                boolean major = n.length() == 1;
                int c = n.equals("N") ? Theme.accent(0f) : (major ? 0xFFE9EEF5 : 0xFF8D99AA);
                Ui.textCenter(ctx, major ? Fonts.BOLD : Fonts.REGULAR, n, x, h / 2f, major ? 7.2f : 5.8f,
                        Colors.fade(c, 0.25f + 0.75f * edge));
            } else {
                Ui.rect(ctx, x - .4f, h / 2f - 2, .8f, 4, .4f, Colors.fade(0x55FFFFFF, edge));
            }
        }
        Ui.popScissor(ctx);

        // center pointer
        Ui.rect(ctx, center - .6f, 1.5f, 1.2f, 3, .6f, Theme.accent(0f));
        Ui.shadow(ctx, center - .6f, 1.5f, 1.2f, 3, .6f, 4f, Colors.withAlpha(Theme.accent(0f), 0.6f));
    }
}
