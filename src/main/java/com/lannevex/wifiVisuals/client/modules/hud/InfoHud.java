/*
 * Builds icon-and-text rows each frame from the enabled settings: block coordinates, optional
 * scaled coordinates for the other dimension, facing, and horizontal speed. It then sizes the
 * element to the widest row and draws all rows in one glass panel; smoothSpeed is the only state
 * kept between frames.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.hud.Glass;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Corner info readouts — coordinates, facing and speed. Each row gets its own accent-tinted icon (coords pin,
 * facing compass, speed gauge) inside one glass panel.
 */
@Environment(EnvType.CLIENT)
public class InfoHud extends HudModule {

    public final BoolSetting coords = add((BoolSetting) new BoolSetting("coords", true).section("wifi.section.content"));
    /**
     * The nether toggle is offered only while coordinates are shown, and its row is added only
     * under coords.
     */
    public final BoolSetting nether = (BoolSetting) add(new BoolSetting("nether", false)).visibleIf(this::coordsOn);
    private boolean coordsOn() {
        return coords.on();
    }
    public final BoolSetting facing = add(new BoolSetting("facing", true));
    public final BoolSetting speed = add(new BoolSetting("speed", true));

    /**
     * Exponentially smoothed horizontal speed, carried across draw calls.
     */
    private float smoothSpeed;

    public InfoHud() {
        super("info_hud", "pin", 2, 6f, 6f);
        usePanelStyle();
    }

    @Override
    public void draw(class_332 g, float tickDelta, boolean editor) {
        // With no player nothing is measured, so the element keeps its size from an earlier frame.
        if (mc.field_1724 == null) return;

        List<String[]> lines = new ArrayList<>(); // [iconId, text]
        double x = mc.field_1724.method_23317(), y = mc.field_1724.method_23318(), z = mc.field_1724.method_23321();
        if (coords.on()) {
            // Flooring rounds negative positions down, so -0.5 shows -1.
            lines.add(new String[]{"pin", String.format(Locale.ROOT, "%d  %d  %d",
                    (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z))});
            if (nether.on()) {
                boolean theNether = mc.field_1687 != null
                        && mc.field_1687.method_27983() == class_1937.field_25180;
                // For example, in the nether x 100 shows 800, while anywhere else x 800 shows 100.
                double f = theNether ? 8.0 : 0.125; // nether ↔ overworld coordinate scaling
                lines.add(new String[]{"layers", String.format(Locale.ROOT, "%d  %d",
                        (int) Math.floor(x * f), (int) Math.floor(z * f))});
            }
        }
        if (facing.on()) {
            float ry = class_3532.method_15393(mc.field_1724.method_36454());
            String[] dirs = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
            // Each 45° sector maps to one of 8 labels, and floorMod wraps negatives: 0 gives S, 90
            // gives W, 180 gives N, and -90 rounds to -2, wraps to index 6 and gives E.
            String d = dirs[Math.floorMod(Math.round(ry / 45f), 8)];
            lines.add(new String[]{"compass", String.format(Locale.ROOT, "%s  %.1f°", d, ry)});
        }
        if (speed.on()) {
            // Only x and z changes since Mc.lastX/lastZ count, so vertical movement is ignored.
            double dx = x - Mc.lastX(mc.field_1724), dz = z - Mc.lastZ(mc.field_1724);
            float bps = (float) Math.sqrt(dx * dx + dz * dz) * 20f; // blocks/sec (horizontal)
            // Each draw call moves the value 15% of the way toward the new reading, so from 0
            // toward a steady 10 it shows 1.5, then 2.78; it advances per draw call rather than
            // per tick.
            smoothSpeed += (bps - smoothSpeed) * 0.15f;
            lines.add(new String[]{"gauge", String.format(Locale.ROOT, "%.2f b/s", smoothSpeed)});
        }

        float size = 6.8f, rowH = 11f, w = 0f;
        // Width is the widest text plus 22, since text starts at 17 and 5px are left on the right.
        for (String[] l : lines) w = Math.max(w, Ui.width(Fonts.BOLD, l[1], size) + 22f);
        float h = lines.size() * rowH + 6f;
        // The element size is kept at least 40×12, but the panel below uses the unclamped w and h.
        size(Math.max(w, 40f), Math.max(h, 12f));
        // With every row switched off, the element keeps that minimal size and draws nothing.
        if (lines.isEmpty()) return;
        Glass.panel(g, 0f, 0f, w, h, 6f);

        float yy = 3f;
        for (int i = 0; i < lines.size(); i++) {
            String[] l = lines.get(i);
            // Each row's 7px icon starts 2px below the row top, and its accent shifts by 0.15 per
            // row index so rows get distinct tints.
            Ui.icon(g, l[0], 6f, yy + 2f, 7f, Theme.accent(i * 0.15f));
            Ui.textMid(g, Fonts.BOLD, l[1], 17f, yy + rowH / 2f, size, 0xFFB4BFCD);
            yy += rowH;
        }
    }
}
