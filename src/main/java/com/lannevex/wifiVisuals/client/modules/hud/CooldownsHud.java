package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.hud.CooldownTracker;
import com.lannevex.wifiVisuals.client.hud.Glass;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;

/** Animated stack of cooldown timers with a ring gauge. */
@Environment(EnvType.CLIENT)
public class CooldownsHud extends HudModule {

    public final BoolSetting fullNames = add(
            (BoolSetting) new BoolSetting("full_names", false).section("wifi.section.content"));

    private static final float BASE_WIDTH = 104, LABEL_SIZE = 6.6f, ROW_HEIGHT = 18;

    /** One row's animation state. Rows outlive their tracker entry until they
     *  have faded out; removal waits on the fade-out. */
    @Environment(EnvType.CLIENT)
    private static final class Row {
        CooldownTracker.Entry entry;
        final Anim in = new Anim(0f, 9f);
        final Anim y = new Anim(0f, 12f);
        boolean live;
        boolean placed;
    }

    /**
     * Insertion order keeps rows stacked the same way across frames. Keying by group lets a
     * returning cooldown reuse its row.
     */
    private final Map<class_2960, Row> rows = new LinkedHashMap<>();

    public CooldownsHud() {
        super("cooldowns", "hourglass", 1, 6, 150);
        usePanelStyle();
    }

    @Override
    public boolean shouldRender() {
        // Stays visible while retained rows are still fading out.
        return !rows.isEmpty() || (mc.field_1724 != null && !CooldownTracker.active(0f).isEmpty());
    }

    @Override
    public void prepareDraw(class_332 ctx, boolean editor) {
        // Without full_names the panel keeps its base width.
        if (!fullNames.on()) {
            size(BASE_WIDTH, height);
            return;
        }
        float w = BASE_WIDTH;
        for (CooldownTracker.Entry entry : CooldownTracker.active(0f))
            w = Math.max(w, rowWidth(entry));
        // Measure from retained rows too, so the panel never resizes mid fade-out.
        for (Row row : rows.values()) w = Math.max(w, rowWidth(row.entry));
        if (editor) w = Math.max(w, rowWidth(new CooldownTracker.Entry(
                new class_1799(class_1802.field_8634), null, 0.65f, 75)));
        // Clamped to the screen width in HUD-scaled units, minus 4px.
        size(Math.min(w, ctx.method_51421() / scale.f() - 4f), height);
    }

    private static float rowWidth(CooldownTracker.Entry entry) {
        // 48px of fixed room for the icon, gaps and ring, plus the name and timer text.
        return 48 + nameWidth(entry.stack().method_7964())
                + Ui.width(Fonts.REGULAR, CooldownTracker.format(entry.remaining()), 6.2f);
    }

    /** Width of an item name at {@link #LABEL_SIZE}; names the SDF font cannot draw
     *  are measured with the game font. */
    static float nameWidth(class_2561 name) {
        if (Ui.needsGameFont(Fonts.BOLD, name))
            return mc.field_1772.method_27525(name)
                    * Fonts.BOLD.cap() * LABEL_SIZE / 7f;
        return Ui.width(Fonts.BOLD, name.getString(), LABEL_SIZE);
    }

    /** Item name at {@link #LABEL_SIZE}. With {@code full} it is shrunk to fit {@code room}
     *  pixels when too long; otherwise it is ellipsized to the room. */
    static void drawName(class_332 ctx, class_2561 name,
                         float x, float cy, float room, boolean full) {
        // No room means nothing is drawn, which also keeps shrink and ellipsize away from zero or
        // negative widths.
        if (room <= 0) return;
        float size = LABEL_SIZE;
        if (full) {
            float measured = nameWidth(name);
            // The 0.8px margin lands the text just under the room. For example, measured 120 in
            // room 100 gives 6.6 × 100 / 120.8 ≈ 5.46.
            if (measured > room) size *= room / (measured + 0.8f);
        }
        if (Ui.needsGameFont(Fonts.BOLD, name))
            // No width cap when full: the size already fits the room.
            Ui.gameTextMid(ctx, Fonts.BOLD, name, x, cy, size,
                    full ? Float.POSITIVE_INFINITY : room, 0xFFE9EEF5);
        else {
            String label = name.getString();
            Ui.textMid(ctx, Fonts.BOLD, full ? label : Ui.ellipsize(Fonts.BOLD, label, size, room),
                    x, cy, size, 0xFFE9EEF5);
        }
    }

    @Override
    public void draw(class_332 ctx, float tickDelta, boolean editor) {
        float w = width, h = 18, gap = 3;

        List<CooldownTracker.Entry> now = CooldownTracker.active(tickDelta);

        // Editor sample: one demo row so there is something to drag, scale, and theme.
        if (now.isEmpty() && editor && rows.isEmpty()) {
            // The demo row is not stored in rows, so nothing is left to fade when real cooldowns
            // appear.
            drawRow(ctx, 0, w, h, new CooldownTracker.Entry(
                    new class_1799(class_1802.field_8634), null, 0.65f, 75f), 1f);
            size(w, h);
            return;
        }

        // Every row is marked dead, then the groups still active are revived. The others fade with
        // their last entry.
        for (Row r : rows.values()) r.live = false;
        for (CooldownTracker.Entry e : now) {
            Row r = rows.computeIfAbsent(e.group(), k -> new Row());
            r.entry = e;
            r.live = true;
        }

        // Fade-out keeps the group's last entry.
        float y = 0, total = 0;
        Iterator<Row> it = rows.values().iterator();
        while (it.hasNext()) {
            Row r = it.next();
            float a = r.in.to(r.live ? 1f : 0f);
            // Rows are removed only once unlive and below 0.02 alpha.
            if (!r.live && a < 0.02f) { it.remove(); continue; }
            // A new row snaps to its slot, so it fades in place instead of sliding down from 0.
            if (!r.placed) { r.y.snap(y); r.placed = true; }
            float ry = r.y.to(y);
            drawRow(ctx, ry, w, h, r.entry, a);
            // Collapse an exiting row's slot while it fades, so the rest slide up.
            y += (h + gap) * Easing.outCubic(a);
            // Height follows the animated positions, so the panel shrinks along with sliding rows.
            total = Math.max(total, ry + h);
        }
        size(w, Math.max(h, total));
    }

    private void drawRow(class_332 ctx, float y, float w, float h, CooldownTracker.Entry e, float a) {
        float k = Easing.outCubic(a);
        Ui.push(ctx);
        // Rows slide in 14px from the side the HUD is aligned to.
        Ui.translate(ctx, (1f - k) * (alignRight() ? 14 : -14), y);
        Ui.pushAlpha(k);

        Glass.panel(ctx, 0, 0, w, h, 6f);

        // item icon, small
        Ui.push(ctx);
        Ui.translate(ctx, 4, 2);
        Ui.scale(ctx, .875f, .875f);
        ctx.method_51427(e.stack(), 0, 0);
        Ui.pop(ctx);

        // time, and a caption limited to the column left beside it
        // (full_names shrinks; classic mode ellipsizes).
        String t = CooldownTracker.format(e.remaining());
        float timerWidth = Ui.width(Fonts.REGULAR, t, 6.2f);
        // The name starts at 22 and the timer ends at w - 17, so w - 43 - timerWidth leaves a 4px
        // gap.
        drawName(ctx, e.stack().method_7964(), 22, h / 2f, w - 43 - timerWidth,
                fullNames.on());
        Ui.textRight(ctx, Fonts.REGULAR, t, w - 17, h / 2f, 6.2f, 0xFFB4BFCD);

        // ring gauge; pulses toward white during the last second
        float cx = w - 9, cy = h / 2f;
        // Negative remaining is excluded from the pulse. sin(t / 90) gives a period of about 565
        // ms.
        boolean last = e.remaining() >= 0 && e.remaining() < 1f;
        int ring = last
                ? Colors.lerp(Theme.accent(0f), 0xFFFFFFFF, (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 90.0)))
                : Theme.accent(0f);
        Ui.ring(ctx, cx, cy, 4.6f, 1.4f, 0x16FFFFFF);
        Ui.arc(ctx, cx, cy, 4.6f, 1.4f, -0.25f, Math.max(0.001f, e.progress()), ring);

        Ui.popAlpha();
        Ui.pop(ctx);
    }
}
