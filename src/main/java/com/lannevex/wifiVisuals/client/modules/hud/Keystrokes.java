/*
 * Draws a keyboard-style tile grid: W over A S D, an optional LMB/RMB row and an optional space
 * bar, each tile lit while its binding's method_1434() is true. registerClick records clicks into
 * two static timestamp queues. The CPS shown on the mouse tiles is the count of stamps from the
 * last second, pruned both when a click arrives and when the count is read. prepareDraw sets the
 * size from the same tile constants and toggles that draw uses for layout.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.SdfFont;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;
import net.minecraft.class_332;

/**
 * Keystrokes — each key lights while held (vanilla binding state), WASD with optional LMB/RMB (+ per-second
 * click counts) and a space bar.
 */
@Environment(EnvType.CLIENT)
public class Keystrokes extends HudModule {

    public final BoolSetting mouse = add((BoolSetting) new BoolSetting("mouse", true).section("wifi.section.content"));
    public final BoolSetting cps = (BoolSetting) add(new BoolSetting("cps", true)).visibleIf(this::mouseOn);
    private boolean mouseOn() {
        return mouse.on();
    }
    public final BoolSetting space = add(new BoolSetting("space", true));
    /** Background opacity of unpressed keys. */
    public final NumberSetting opacity = add((NumberSetting) new NumberSetting("opacity", 0.55, 0.1, 1.0, 0.05).section("wifi.section.style"));

    /**
     * Click timestamps in nanoseconds, oldest first, shared by all instances; LEFT holds button 0
     * and RIGHT button 1.
     */
    private static final Deque<Long> LEFT = new ArrayDeque<>();
    private static final Deque<Long> RIGHT = new ArrayDeque<>();

    // Square design-px keys.
    private static final float TILE = 21f, GAP = 2.5f, SPACE = 10.5f;

    public Keystrokes() {
        super("keystrokes", "keyboard", 2, 6f, 60f);
        usePanelStyle();
    }

    /** Records a click; clicks from the last second feed the CPS readout. */
    public static void registerClick(int button) {
        // Clicks are counted only while the registered Keystrokes module exists and is enabled, so
        // the queues stay untouched while it is off.
        Keystrokes k = Wifi.modules() == null ? null : Wifi.modules().get(Keystrokes.class);
        if (k == null || !k.isEnabled()) return;
        // 0 = left button, 1 = right button
        Deque<Long> clicks = button == 0 ? LEFT
                : button == 1 ? RIGHT : null;
        // Any button other than 0 or 1 is ignored.
        if (clicks == null) return;
        // nanoTime is monotonic, so wall-clock changes cannot stretch or shrink the one-second
        // window.
        long now = System.nanoTime();
        // Pruning before appending keeps each queue bounded to the last second of clicks.
        prune(clicks, now);
        clicks.addLast(now);
    }

    private static int cps(Deque<Long> q) {
        // Pruning on read lets the count fall back to 0 after clicking stops, even with no new
        // clicks.
        prune(q, System.nanoTime());
        return q.size();
    }

    /**
     * Stamps are appended in increasing order, so dropping from the head until one is under a
     * second old leaves exactly the last second; the subtraction form stays correct across
     * nanoTime overflow.
     */
    private static void prune(Deque<Long> q, long now) {
        while (!q.isEmpty() && now - q.peekFirst() >= 1_000_000_000L) q.removeFirst();
    }

    @Override
    public void prepareDraw(class_332 g, boolean editor) {
        // Width is three tiles and two gaps, 68. Height is 44 for the two key rows, plus 23 for
        // the mouse row and 13 for the space bar, so 80 with both.
        size(TILE * 3 + GAP * 2,
                (TILE + GAP) + TILE
                        + (mouse.on() ? TILE + GAP : 0) + (space.on() ? GAP + SPACE : 0));
    }

    @Override
    public void draw(class_332 g, float tickDelta, boolean editor) {
        // Rows run down from y 0 in steps of TILE plus GAP, and the three columns sit at x 0, 23.5
        // and 47, which puts W above S.
        float k = TILE, g2 = GAP, w = width;
        float y = 0f;
        // Top row — W alone, centered over S.
        key(g, k + g2, y, k, k, bound(mc.field_1690.field_1894), null, mc.field_1690.field_1894);
        y += k + g2;
        // A S D row.
        key(g, 0f, y, k, k, bound(mc.field_1690.field_1913), null, mc.field_1690.field_1913);
        key(g, k + g2, y, k, k, bound(mc.field_1690.field_1881), null, mc.field_1690.field_1881);
        key(g, (k + g2) * 2, y, k, k, bound(mc.field_1690.field_1849), null, mc.field_1690.field_1849);
        y += k + g2;
        if (mouse.on()) {
            // The two mouse tiles split the full width around one gap: (68 − 2.5) / 2 = 32.75
            // each.
            float mw = (w - g2) / 2f;
            key(g, 0f, y, mw, k, "LMB", cps.on() ? cps(LEFT) + " CPS" : null, mc.field_1690.field_1886);
            key(g, mw + g2, y, mw, k, "RMB", cps.on() ? cps(RIGHT) + " CPS" : null, mc.field_1690.field_1904);
            y += k + g2;
        }
        // The space bar gets no label, so key draws a bar instead of text.
        if (space.on()) key(g, 0f, y, w, SPACE, null, null, mc.field_1690.field_1903);
    }

    /** The key's display label — its bound key name, upper-cased. */
    private static String bound(class_304 binding) {
        // The ROOT locale keeps upper-casing independent of the system language.
        return binding.method_16007().getString().toUpperCase(Locale.ROOT);
    }

    /** One key: high-contrast pill that flips to white while pressed, optional label + CPS line. */
    private void key(class_332 g, float x, float y, float w, float h, String label, String detail, class_304 binding) {
        // Pressed state comes from the binding itself, so the tile follows whatever key or button
        // is bound to it.
        boolean down = binding.method_1434();
        if (down) {
            Ui.rect(g, x, y, w, h, 4f, 0xFFFFFFFF);
        } else if (liquidGlass()) {
            int tint = Theme.mix(0.32f); float alpha = opacity.f();
            Ui.gradV(g, x, y, w, h, 5f, Colors.withAlpha(Colors.lerp(0xFF344359, tint, 0.29f), alpha),
                    Colors.withAlpha(0x000A1020, alpha));
            Ui.stroke4(g, x,y,w,h,5f,0.70f, 0x96FFFFFF, Colors.withAlpha(tint, 0.52f),
                    0x35FFFFFF, Colors.withAlpha(tint, 0.42f));
        } else {
            Ui.gradV(g, x, y, w, h, 4f, Colors.withAlpha(0x0025334B, opacity.f()), Colors.withAlpha(0x000B1120, opacity.f()));
            Ui.stroke(g, x, y, w, h, 4f, 0.55f, 0x2B9AB4D6);
        }
        // Text colour flips to dark on pressed keys.
        int tc = down ? 0xFF202634 : 0xFFF4F8FF;
        float cx = x + w / 2f, cy = y + h / 2f;
        // A null label draws a 22×1.5 bar centred on the tile.
        if (label == null) {
            Ui.rect(g, cx - 11f, cy - 0.75f, 22f, 1.5f, 0.75f, tc);
        } else {
            SdfFont pixel = Fonts.minecraft();
            // Falls back to the bold design font when Fonts.minecraft() is null.
            SdfFont font = pixel == null ? Fonts.BOLD : pixel;
            // With a CPS line the label grows to 8.8 and moves up to y+7, leaving y+15.2 for the
            // 5.1-size detail; without one it stays centred at 8.2.
            float cap = detail == null ? 8.2f : 8.8f;
            // Long labels are ellipsized to the tile width minus 2px on each side.
            Ui.textCenter(g, font, Ui.ellipsize(font, label, cap, w - 4f),
                    cx, detail == null ? cy : y + 7f, cap, tc);
            // The detail colour also darkens on pressed tiles so it stays readable on white.
            if (detail != null) Ui.textCenter(g, font, detail, cx, y + 15.2f, 5.1f,
                    down ? 0xFF354158 : 0xFFD6E5F7);
        }
    }
}
