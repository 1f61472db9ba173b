/*
 * Draws a capsule-shaped HUD bar, rebuilt each frame in draw(). Enabled readouts are first
 * gathered into Item records, with FPS and ping smoothed over time. Each item is then measured,
 * with one eased width per item key. The bar is painted as a glass panel with a periodic light
 * sweep, a breathing logo tile, an optional brand label and icon-plus-text chips clipped to the
 * panel. Eased state (the widths map, total, shownFps, shownPing) persists between frames, so draw
 * must run once per frame for the easing to advance smoothly.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.hud.Glass;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/**
 * HUD capsule with the logo tile, an optional brand label and the selected
 * live readouts.
 */
@Environment(EnvType.CLIENT)
public class Watermark extends HudModule {

    public final BoolSetting ping   = add((BoolSetting) new BoolSetting("ping", true).section("wifi.section.content"));
    public final BoolSetting fps    = add(new BoolSetting("fps", true));
    public final BoolSetting tps    = add(new BoolSetting("tps", false));
    public final BoolSetting server = add(new BoolSetting("server", true));
    public final BoolSetting nick   = add(new BoolSetting("nick", true));
    public final BoolSetting coords = add(new BoolSetting("coords", false));
    public final BoolSetting clock  = add(new BoolSetting("clock", false));
    public final BoolSetting brand  = add(new BoolSetting("brand", false));

    /**
     * Fixed bar height; the panel radius is H / 2, so both ends are fully rounded.
     */
    private static final float H = 20f;

    /**
     * Keyed by Item.key, so a chip keeps its eased width while its text length changes; keys of
     * chips not shown this frame are pruned right after measuring.
     */
    private final Map<String, Anim> widths = new HashMap<>();
    private final Anim total = new Anim(60f, 10f);
    /**
     * -1 means no reading yet, so the first real value is shown as is instead of easing up from
     * zero.
     */
    private float shownFps = -1, shownPing = -1;

    public Watermark() {
        super("watermark", "logo", 0, 6, 6);
        usePanelStyle();
    }

    @Environment(EnvType.CLIENT)
    private record Item(String key, String icon, String text) {}

    @Override
    public void draw(class_332 ctx, float td, boolean preview) {
        float dt = Frame.delta();

        // ---- gather live values ----
        List<Item> items = new ArrayList<>();
        if (ping.on()) {
            int raw = HudReadout.latency();
            // A negative raw latency passes straight through and resets the smoothing; otherwise
            // shownPing moves a fraction min(1, dt*6) of the way to raw, e.g. shown 100, raw 140,
            // dt 0.05 gives factor 0.3 and 112.
            shownPing = raw < 0 || shownPing < 0 ? raw : shownPing + (raw - shownPing) * Math.min(1f, dt * 6f);
            // With no latency (raw < 0) the text comes from HudReadout.value instead of a
            // millisecond figure.
            items.add(new Item("ping", "wifi",
                    raw < 0 ? HudReadout.value(HudReadout.Kind.PING, preview) : Math.round(shownPing) + " ms"));
        }
        if (fps.on()) {
            int raw = mc.method_47599();
            // Same easing as ping with factor dt*5; the min(1, …) cap makes a long frame jump
            // straight to the raw FPS rather than overshoot.
            shownFps = shownFps < 0 ? raw : shownFps + (raw - shownFps) * Math.min(1f, dt * 5f);
            items.add(new Item("fps", "monitor", Math.round(shownFps) + " FPS"));
        }
        if (tps.on()) {
            items.add(new Item("tps", "gauge", HudReadout.value(HudReadout.Kind.TPS, preview)));
        }
        if (server.on()) {
            items.add(new Item("server", "cloud", HudReadout.serverAddress()));
        }
        if (nick.on()) {
            items.add(new Item("nick", "user", mc.method_1548().method_1676()));
        }
        // Skipped while there is no player; floor keeps negative positions correct, so x = -0.5
        // shows -1 rather than the 0 an int cast would give.
        if (coords.on() && mc.field_1724 != null) {
            items.add(new Item("coords", "pin", String.format(Locale.ROOT, "%d, %d, %d",
                    (int) Math.floor(mc.field_1724.method_23317()),
                    (int) Math.floor(mc.field_1724.method_23318()),
                    (int) Math.floor(mc.field_1724.method_23321()))));
        }
        if (clock.on()) {
            items.add(new Item("clock", "clock", HudReadout.time()));
        }

        // ---- measure ----
        float logo = 14, pad = 3, gap = 7;
        float x = pad + logo;
        // Brand slot is a 5 px gap plus the label width at the same font and size used when
        // drawing it.
        float brandW = brand.on() ? 5 + Ui.width(Fonts.DISPLAY, "wifi", 8.5f) : 0;
        float contentX = x + brandW + gap;
        float target = contentX;

        float[] iw = new float[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            // 11 covers the icon and its gap (text is drawn at cx + 11), plus the text width, plus
            // 9 px trailing space before the next chip.
            float base = 11 + Ui.width(Fonts.BOLD, it.text(), 6.8f) + 9f;
            // A chip seen for the first time gets an Anim built from its current base width.
            Anim a = widths.computeIfAbsent(it.key(), k -> new Anim(base, 12f));
            iw[i] = a.to(base);
            // target sums the raw widths, so the panel width eases separately through total while
            // chips advance by their own eased widths in iw.
            target += base;
        }
        // Drops animations for chips that are no longer enabled, so a chip that reappears gets a
        // fresh Anim.
        widths.keySet().removeIf(k -> items.stream().noneMatch(it -> it.key().equals(k)));

        // total.to returns the eased panel width; size() reports the current width and height for
        // this frame.
        float W = total.to(target);
        size(W, H);

        // ---- body ----
        Glass.panel(ctx, 0, 0, W, H, H / 2f);

        // Short light sweep along the top edge, once every 7 seconds.
        double sweepPhase = Frame.time() % 7.0;
        // Sweep runs for the first 1.4 s of each 7 s cycle: p goes 0 to 1, sx travels from -30 to
        // W + 30, and alpha follows sin(pi*p), peaking at 0.8 when p = 0.5.
        if (sweepPhase < 1.4) {
            float p = (float) (sweepPhase / 1.4);
            float sx = -30 + (W + 60) * p;
            float a = (float) Math.sin(Math.PI * p) * 0.8f;
            // Two 18 px gradients meet at sx: this one fades in behind the head and is kept at x ≥
            // 4; the next fades out ahead of it.
            Ui.gradH(ctx, Math.max(4f, sx - 18), 0, 18, 1f, 0.5f,
                    Colors.withAlpha(Theme.accent(0.3f), 0f), Colors.withAlpha(Theme.accent(0.3f), a));
            Ui.gradH(ctx, sx, 0, 18, 1f, 0.5f,
                    Colors.withAlpha(Theme.accent(0.3f), a), Colors.withAlpha(Theme.accent(0.3f), 0f));
        }

        // ---- logo tile ----
        float breathe = 0.5f + 0.5f * (float) Math.sin(Frame.time() * 1.8);
        // Centres the tile vertically: (20 - 14) / 2 = 3.
        float tx = pad, ty = (H - logo) / 2f;
        // breathe oscillates between 0 and 1 at 1.8 rad/s, widening the shadow from 5 to 7 and
        // raising its alpha from 0.35 to 0.55.
        Ui.shadow(ctx, tx, ty, logo, logo, 4.5f, 5f + breathe * 2f,
                Colors.withAlpha(Theme.accent(0f), 0.35f + 0.2f * breathe));
        Ui.rect4(ctx, tx, ty, logo, logo, 4.5f,
                Theme.accent(0.0f), Theme.accent(0.3f), Theme.accent(0.6f), Theme.accent(0.3f));
        Ui.icon(ctx, "logo", tx + 2.5f, ty + 2.5f, logo - 5f, 0xFFFFFFFF);

        // ---- brand ----
        float cx = tx + logo + 5;
        // Chip start must match contentX from measuring: with brand off, 3 + 14 + 5 + 2 = 24 = 17
        // + 0 + 7; with brand on, both come to 29 plus the label width.
        if (brand.on()) {
            Ui.textMidGrad(ctx, Fonts.DISPLAY, "wifi", cx, 10, 8.5f,
                    0xFFE9EEF5, Colors.mixWhite(Theme.accent(0.4f), 0.55f));
            cx += Ui.width(Fonts.DISPLAY, "wifi", 8.5f) + gap;
        } else {
            cx += 2;
        }

        // ---- chips ----
        Ui.pushScissor(ctx, 0, 0, W - 4, H);
        // The scissor at W - 4 clips chips that reach past the panel while total is still catching
        // up to the wider target.
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            // Accent hue shifts by 0.12 per chip index, so neighbouring icons differ in tint.
            Ui.icon(ctx, it.icon(), cx, 6, 8f, Theme.accent(i * 0.12f));
            Ui.textMid(ctx, Fonts.BOLD, it.text(), cx + 11, 10, 6.8f, 0xFFE9EEF5);
            // Advances by the eased width, so a chip whose text changes length slides its
            // neighbours smoothly.
            cx += iw[i];
        }
        Ui.popScissor(ctx);
    }
}
