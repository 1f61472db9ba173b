/*
 * Builds and draws the typed rows of the settings deck, with of() picking one row class for each
 * setting type. Each row reports its height, renders from the setting's current value on every
 * frame, and turns clicks and drags into setting changes. The setting stays the source of truth,
 * so a row holds only easing state, layout caches and, for colours, a working HSV copy. Rows are
 * placed by their inherited x, y and w fields. A slider or picker drag begins in mouseClicked,
 * follows mouseDragged while isDragging reports true, and ends at mouseReleased.
 */
package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.FileSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.setting.Setting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.core.util.Spring;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/**
 * The typed rows the deck renders for settings: booleans as a switch,
 * numbers as a draggable slider with a value readout, modes as chips or a
 * drop-down, colours as an in-place picker.
 *
 * Motion is eased ({@link Anim}, {@link Spring}) and all fills are the shared
 * {@link Ui} primitives.
 */
@Environment(EnvType.CLIENT)
final class DeckRows {

    /**
     * Height of a single-line row, shared by the switch, the mode chip and drop-down headers and
     * the collapsed colour swatch.
     */
    static final float ROW = 17f;
    /**
     * Label font size, also used by Mode.layoutChips so the measured label width matches what
     * label() draws.
     */
    static final float LABEL = 6.5f;

    /**
     * Never instantiated; the class only groups the row types and their shared helpers.
     */
    private DeckRows() {}

    /** Shared row base: subtle hover wash + a hook for the disclosure reveal. */
    @Environment(EnvType.CLIENT)
    abstract static class Row extends SettingRow {
        final Anim reveal;
        /**
         * Eased 0..1 hover amount, fed into the background wash and into label and control
         * brightness.
         */
        final Anim hover = new Anim(14f);

        Row(Setting<?> setting) {
            super(setting);
            this.reveal = new Anim(setting.isVisible() ? 1f : 0f, 13f);
        }

        /** Soft tinted wash behind a hovered row. */
        void background(class_332 ctx, float h, float hv) {
            // Skips the fill while the hover ease is nearly zero, so an unhovered row draws no
            // wash at all.
            if (hv > 0.01f) {
                // The wash reaches 5 px past each side of the row and is inset half a pixel top
                // and bottom.
                Ui.rect(ctx, x - 5, y + 0.5f, w + 10, h - 1f, 5f, DeckStyle.white(0.04f * hv));
            }
        }

        boolean over(float mx, float my, float h) {
            // Uses the same widened box as the wash, so the clickable area matches what lights up.
            return Ui.hover(mx, my, x - 5, y, w + 10, h);
        }
    }

    /** Build the row matching the setting's type, or null if none fits. */
    static Row of(Setting<?> s) {
        // Each type gets its own row class; the order of these checks decides which row a setting
        // gets if it matches more than one type.
        if (s instanceof BoolSetting b)   return new Bool(b);
        if (s instanceof NumberSetting n) return new Number(n);
        if (s instanceof ModeSetting m)   return new Mode(m);
        if (s instanceof ColorSetting c)  return new Color(c);
        // Any other setting type has no row here, so callers must handle a null result.
        return null;
    }

    // =========================================================================
    // Label helper (muted, ellipsized, never collides with the control)
    // =========================================================================

    private static void label(class_332 ctx, String text, float x, float cy, float maxW, float lit) {
        // The width is clamped to at least 10 so the ellipsis still has room when the control
        // takes most of the row. The colour blends between two fixed colours by lit, where 0 is
        // muted and 1 is full.
        Ui.textMid(ctx, Fonts.REGULAR, Ui.ellipsize(Fonts.REGULAR, text, LABEL, Math.max(10, maxW)), x, cy, LABEL,
                Colors.lerp(-4866870, -788999, lit));
    }

    // =========================================================================
    // Boolean — an eased-knob switch
    // =========================================================================

    @Environment(EnvType.CLIENT)
    static final class Bool extends Row {
        private final BoolSetting s;
        /**
         * Starts at the current state so a switch that is already on does not slide in when the
         * deck opens.
         */
        private final Anim knob;

        Bool(BoolSetting s) {
            super(s);
            this.s = s;
            this.knob = new Anim(s.on() ? 1f : 0f, 15f);
        }

        @Override public float height(float width) { return ROW; }

        @Override
        public void render(class_332 ctx, float mx, float my, boolean hoverAllowed) {
            // Steers the knob ease toward 1 when on and 0 when off, and reads back the eased
            // position for this frame.
            float k = knob.to(s.on() ? 1f : 0f);
            float hv = hover.to(hoverAllowed && over(mx, my, ROW) ? 1f : 0f);
            background(ctx, ROW, hv);

            float cy = y + ROW / 2f;
            // The label brightens with whichever is larger, hover or 65% of the knob, so an on
            // switch reads brighter even without hover. w - 30 keeps the label clear of the 20 px
            // track.
            label(ctx, s.displayName(), x, cy, w - 30, Math.max(hv, k * 0.65f));

            // The 20x10 track is right-aligned and centred vertically on the row's midline.
            float tw = 20, th = 10, tx = x + w - tw, ty = cy - th / 2f;
            DeckStyle.toggle(ctx, tx, ty, tw, th, k, hv);
        }

        @Override
        public boolean mouseClicked(float mx, float my, int button) {
            // A left click anywhere on the row toggles. The click sound then gets the new state.
            if (button == 0 && over(mx, my, ROW)) { s.toggle(); ClickGuiScreen.click(s.on()); return true; }
            return false;
        }
    }

    // =========================================================================
    // Number — gradient slider on a hairline track + a filled tick
    // =========================================================================

    @Environment(EnvType.CLIENT)
    static final class Number extends Row {
        /**
         * Label line on top and slider track near the bottom; a press only starts a drag from 12
         * px down.
         */
        private static final float H = 27f; // label over a full-width slider — never collides

        private final NumberSetting s;
        private final Anim fill;
        /**
         * Set by a press on the slider area, cleared only by mouseReleased.
         */
        private boolean dragging;

        Number(NumberSetting s) {
            super(s);
            this.s = s;
            // Starts the fill at the current value so the slider does not sweep from zero on first
            // render.
            this.fill = new Anim(norm(), 20f);
        }

        private float norm() {
            float n = (float) s.normalized();
            // Clamps to 0..1 and maps a NaN or infinite ratio to 0, so the fill and knob stay on
            // the track. For example, 1.3 becomes 1.
            return Float.isFinite(n) ? Math.max(0f, Math.min(1f, n)) : 0f;
        }

        @Override public float height(float width) { return H; }

        @Override
        public void render(class_332 ctx, float mx, float my, boolean hoverAllowed) {
            // The eased value is clamped again so whatever the ease returns, the fill width and
            // knob stay within the row.
            float t = Math.max(0f, Math.min(1f, fill.to(norm())));
            // Hover is held at 1 while dragging, even when the cursor leaves the row.
            float hv = hover.to((hoverAllowed && over(mx, my, H)) || dragging ? 1f : 0f);
            background(ctx, H, hv);

            float cy = y + 8.5f;
            String val = s.format();
            // Readout chip sized to the current value and right-aligned; the
            // label is ellipsized so it can't run under it.
            float vw = Ui.width(Fonts.BOLD, val, 5.9f) + 10;
            // The label gets whatever the readout leaves. For example, with w 120 and a value 20
            // px wide, vw is 30 and the label may use 82 px.
            label(ctx, s.displayName(), x, cy, w - vw - 8, hv * 0.7f);
            DeckStyle.chip(ctx, x + w - vw, cy - 5.5f, vw, 11, hv);
            // The readout switches to the accent colour while the value is being dragged.
            Ui.textCenter(ctx, Fonts.BOLD, val, x + w - vw / 2f, cy, 5.9f,
                    dragging ? Theme.accent(0) : Colors.lerp(-4866870, -788999, hv));

            // Slider: hairline track, gradient-filled to the value, glowing tick.
            float ty = y + H - 8, th = 3;
            // A 3 px track sits 8 px above the row bottom; a radius of half its height gives it
            // fully round ends.
            Ui.rect(ctx, x, ty, w, th, th / 2f, DeckStyle.white(0.09f + 0.03f * hv));
            if (t > 0.004f) {
                // Below a fill of 0.004 nothing is drawn. Otherwise the fill is at least as wide
                // as the track is tall, so the rounded fill never collapses below its own caps.
                float fw = Math.max(th, w * t);
                Ui.shadow(ctx, x, ty, fw, th, th / 2f, 4f, DeckStyle.accent(0, 0.16f + 0.2f * hv));
                Ui.gradH(ctx, x, ty, fw, th, th / 2f, Theme.accent(0), Theme.accent(0.35f));
            }
            float kx = x + w * t, ky = ty + th / 2f;
            // The knob radius is 3.2, grows to 4.1 at full hover and to 4.6 while dragging.
            float kr = 3.2f + 0.9f * hv + (dragging ? 0.5f : 0);
            Ui.circleGlow(ctx, kx, ky, kr, 4f + 3f * hv, DeckStyle.accent(0.35f, 0.2f + 0.3f * hv));
            Ui.circle(ctx, kx, ky, kr, 0xFFFFFFFF);
            // The inner dot is 42% of the knob radius, in the second accent stop.
            Ui.circle(ctx, kx, ky, kr * 0.42f, Theme.accent(0.35f));
        }

        @Override
        public boolean mouseClicked(float mx, float my, int button) {
            if (!over(mx, my, H)) return false;
            // A right click anywhere on the row resets the value, including on the label line.
            if (button == 1) { s.reset(); ClickGuiScreen.click(true); return true; }
            // A left press starts a drag and immediately applies the cursor position, so a press
            // alone jumps the value there.
            if (button == 0 && my >= y + 12) { dragging = true; mouseDragged(mx, my, false); return true; }
            return false; // label clicks and other buttons are not handled
        }

        @Override
        public void mouseDragged(float mx, float my, boolean shift) {
            if (!dragging) return;
            // Maps the cursor to a 0..1 ratio of the track. For example, with x 100, w 120 and mx
            // 160, t is 0.5. Clamping pins drags past either end to 0 or 1.
            float t = (mx - x) / w;
            s.setNormalized(Math.max(0f, Math.min(1f, t)));
        }

        @Override public void mouseReleased() { dragging = false; }
        @Override public boolean isDragging() { return dragging; }
    }

    // =========================================================================
    // Mode — chips under a sliding highlight for 2–9 options; otherwise a
    // drop-down list, or the option gallery where it supports the setting.
    // =========================================================================

    @Environment(EnvType.CLIENT)
    static final class Mode extends Row {
        /**
         * Chip text size, chip height, gap between chips, line pitch when chips stack, and
         * drop-down item height.
         */
        private static final float CHIP = 5.8f, CHIP_H = 12, CHIP_GAP = 3, LINE = 15, ITEM = 12.5f;

        private final ModeSetting s;
        /**
         * These three springs carry the highlight pill's x, y and width, so it sweeps and resizes
         * between chips.
         */
        private final Spring selX = new Spring(0, 340, 30);
        private final Spring selY = new Spring(0, 340, 30);
        private final Spring selW = new Spring(0, 340, 30);
        private final Anim open = new Anim(14f);
        private boolean expanded;
        /**
         * Set until the first chip render, which snaps the springs straight to the selected chip.
         */
        private boolean first = true;
        /** Laid-out chips: {x, y, w} relative to the row, valid for {@code laidW}. */
        private float[][] chips = new float[0][];
        /**
         * True when the chips fit on the label line; false when they stack below it.
         */
        private boolean inline;
        private int chipRows = 1;
        /**
         * The layout cache keys are width and option count; -1 forces a layout on first use.
         */
        private float laidW = -1;
        private int laidN = -1;

        Mode(ModeSetting s) {
            super(s);
            this.s = s;
        }

        /** Non-file settings with 2 to 9 options are shown as a row of chips. */
        private boolean asChips() {
            // A FileSetting never takes this path, whatever its option count.
            int n = s.modes.size();
            return !(s instanceof FileSetting) && n >= 2 && n <= 9;
        }

        private void layoutChips(float width) {
            int n = s.modes.size();
            // The layout is rebuilt only when the width or option count changes since the last
            // call.
            if (width == laidW && n == laidN) return;
            laidW = width;
            laidN = n;
            chips = new float[n][3];
            float total = 0;
            for (int i = 0; i < n; i++) {
                // Each chip is its bold name width plus 11 px of padding. Total counts a gap
                // between chips but none before the first. For example, chips of 30, 40 and 30
                // give a total of 106.
                chips[i][2] = Ui.width(Fonts.BOLD, s.modeName(s.modes.get(i)), CHIP) + 11;
                total += chips[i][2] + (i > 0 ? CHIP_GAP : 0);
            }
            // Inline only when the chips leave a full, legible line for the label.
            float labelW = Ui.width(Fonts.REGULAR, s.displayName(), LABEL);
            // Example: with width 200 and a 60 px label, 130 px are free, so a 106 px chip run
            // goes inline.
            inline = total <= width - labelW - 10;
            if (inline) {
                // Inline chips are right-aligned and sit 2.5 px down, which centres the 12 px
                // chips in the 17 px row.
                float cx = width - total;
                for (int i = 0; i < n; i++) { chips[i][0] = cx; chips[i][1] = 2.5f; cx += chips[i][2] + CHIP_GAP; }
                chipRows = 1;
                return;
            }
            // Stacked chips start one line below the label. A chip wraps when it would pass the
            // width, unless it is first on its line (cx > 0), so an oversized chip is still
            // placed.
            float cx = 0, cy = LINE;
            chipRows = 1;
            for (int i = 0; i < n; i++) {
                if (cx > 0 && cx + chips[i][2] > width) { cx = 0; cy += LINE; chipRows++; }
                chips[i][0] = cx; chips[i][1] = cy; cx += chips[i][2] + CHIP_GAP;
            }
        }

        private float dropW() {
            float max = 0;
            for (String m : s.modes) max = Math.max(max, Ui.width(Fonts.BOLD, s.modeName(m), 6));
            // The widest name at size 6 plus 22 px for padding and the icon, at least 46, but
            // never over 60% of the row. The cap wins, so with w 100 the chip is at most 60 wide.
            return Math.min(w * 0.6f, Math.max(46, max + 22));
        }

        @Override
        public float height(float width) {
            if (asChips()) {
                layoutChips(width);
                // Stacked height is one label line, one line per chip row, and 2 px. For example,
                // two chip rows give 15 + 30 + 2 = 47.
                return inline ? ROW : LINE + chipRows * LINE + 2;
            }
            if (OptionGallery.supports(s)) return ROW; // opens the gallery, no inline list
            float o = open.get();
            // A non-finite open ease is snapped back to closed so it cannot poison the layout.
            if (!Float.isFinite(o)) { open.snap(0); o = 0; }
            // The list grows with the open ease. For example, four options fully open give 17 + 4
            // * 12.5 + 6 = 73.
            return ROW + o * (s.modes.size() * ITEM + 6);
        }

        @Override
        public void render(class_332 ctx, float mx, float my, boolean hoverAllowed) {
            float cy = y + 8.5f;

            if (asChips()) {
                // Lays out again for the current w, since height may have been asked for another
                // width.
                layoutChips(w);
                // Inline puts the label left of the chips; stacked puts it on
                // its own line above them (chips start at y+15).
                label(ctx, s.displayName(), x, inline ? cy : y + 8, inline ? chips[0][0] - 8 : w, 0);

                int cur = s.index();
                float tx = chips[cur][0], ty = chips[cur][1], tw = chips[cur][2];
                // The snap happens only once; later selections glide via the springs.
                if (first) { selX.snap(tx); selY.snap(ty); selW.snap(tw); first = false; }
                // Order matters: chip bases first, then the highlight over them, then the text on
                // top of both.
                for (float[] c : chips) Ui.rect(ctx, x + c[0], y + c[1], c[2], CHIP_H, 5, 0x0FFFFFFF);
                // The highlight rides between chips with an eased, sweeping pill.
                float px = x + selX.to(tx), py = y + selY.to(ty), pw = Math.max(6, selW.to(tw));
                Ui.shadow(ctx, px, py, pw, CHIP_H, 5, 5f, DeckStyle.accent(0, 0.3f));
                Ui.gradH(ctx, px, py, pw, CHIP_H, 5, Theme.accent(0), Theme.accent(0.35f));
                for (int i = 0; i < chips.length; i++) {
                    float[] c = chips[i];
                    boolean hv = hoverAllowed && Ui.hover(mx, my, x + c[0], y + c[1], c[2], CHIP_H);
                    // Darken text as the value glides over it for full contrast.
                    float covered = Math.max(0, Math.min(1, 1 - Math.abs(px - x - c[0]) / Math.max(8, c[2] * 0.6f)
                            - Math.abs(py - y - c[1]) / (CHIP_H * 0.7f)));
                    // Covered is 1 when the pill sits on the chip. It falls off with horizontal
                    // distance over max(8, 60% of chip width) and with vertical distance over 70%
                    // of chip height. For example, on a 40 px chip the pill 12 px away gives 1 -
                    // 12/24 = 0.5, so the text is halfway to the dark colour.
                    int col = Colors.lerp(hv ? -788999 : -4866870, -16314344, covered);
                    Ui.textCenter(ctx, Fonts.BOLD, s.modeName(s.modes.get(i)),
                            x + c[0] + c[2] / 2f, y + c[1] + 6f, CHIP, col);
                }
                // The chip path ends here so it never falls through into the drop-down drawing
                // below.
                return;
            }

            boolean gallery = OptionGallery.supports(s);
            if (gallery) expanded = false; // galleries never show the inline list
            // Eases the list's open amount toward the expanded flag; closing animates instead of
            // vanishing.
            float o = open.to(expanded ? 1f : 0f);
            // The drop-down chip is right-aligned, and its width comes from the longest option
            // name.
            float cw = dropW(), cx = x + w - cw;
            boolean hv = hoverAllowed && Ui.hover(mx, my, cx, cy - 5.5f, cw, 11);
            label(ctx, s.displayName(), x, cy, cx - x - 8, 0);
            DeckStyle.chip(ctx, cx, cy - 5.5f, cw, 11, hv || expanded ? 1f : 0f);
            // An empty option list shows the localized "none" text instead of asking for a name
            // for s.get().
            String cur = s.modes.isEmpty() ? Lang.get("wifi.ui.none") : s.modeName(s.get());
            // The name is ellipsized to leave 20 px on the right for the icon.
            Ui.textMid(ctx, Fonts.BOLD, Ui.ellipsize(Fonts.BOLD, cur, 6, cw - 20), cx + 6, cy, 6, -788999);
            if (gallery) {
                Ui.icon(ctx, "layers", cx + cw - 11, cy - 3.5f, 7, hv ? Theme.accent(0) : -8485226);
            } else {
                Ui.push(ctx);
                // Moves the origin to the icon centre so the rotation turns the chevron in place.
                // A fully open list turns it 90 degrees; the 6 px icon is drawn at -3,-3 to centre
                // it.
                Ui.translate(ctx, cx + cw - 8, cy);
                Ui.rotate(ctx, (float) (o * Math.PI / 2d));
                Ui.icon(ctx, "chevron_right", -3, -3, 6, Colors.lerp(-8485226, Theme.accent(0), o));
                // Restores the transform so the rotation does not leak into later drawing.
                Ui.pop(ctx);
            }

            if (o > 0.01f) {
                // Fades the whole list with the open ease; the popAlpha below must balance this
                // push.
                Ui.pushAlpha(o);
                // Item spacing is scaled by the ease, so rows slide together as the list opens or
                // closes. Fully open, the panel is n * 12.5 + 4 tall.
                float ly = y + ROW + 1f, lh = s.modes.size() * ITEM * o + 4f;
                Ui.rect(ctx, x, ly, w, lh, 6, DeckStyle.white(0.04f));
                Ui.stroke(ctx, x, ly, w, lh, 6, 1, DeckStyle.white(0.05f));
                for (int i = 0; i < s.modes.size(); i++) {
                    String mode = s.modes.get(i);
                    float ry = ly + 2 + i * ITEM * o;
                    boolean h2 = hoverAllowed && Ui.hover(mx, my, x, ry, w, ITEM);
                    boolean sel = s.is(mode);
                    if (h2) Ui.rect(ctx, x + 2, ry, w - 4, ITEM, 4, 0x0FFFFFFF);
                    Ui.textMid(ctx, Fonts.REGULAR, Ui.ellipsize(Fonts.REGULAR, s.modeName(mode), 6.3f, w - 26),
                            x + 8, ry + ITEM / 2f, 6.3f, sel ? -788999 : -4866870);
                    // The selected option gets bright text and an accent check mark at the right
                    // edge.
                    if (sel) Ui.icon(ctx, "check", x + w - 13, ry + ITEM / 2f - 3, 6, Theme.accent(0));
                }
                Ui.popAlpha();
            }
        }

        @Override
        public boolean mouseClicked(float mx, float my, int button) {
            float cy = y + 8.5f;
            if (asChips()) {
                layoutChips(w);
                for (int i = 0; i < chips.length; i++) {
                    float[] c = chips[i];
                    // Each chip's hit box is one pixel larger on every side than the drawn chip.
                    if (Ui.hover(mx, my, x + c[0] - 1, y + c[1] - 1, c[2] + 2, CHIP_H + 2)) {
                        // Clicking the chip that is already selected still consumes the click, but
                        // plays no sound.
                        if (s.index() != i) { s.set(s.modes.get(i)); ClickGuiScreen.click(true); }
                        return true;
                    }
                }
                return false;
            }
            float cw = dropW();
            boolean gallery = OptionGallery.supports(s);
            // A hit is on the drop-down chip, or for a gallery setting, a left click anywhere on
            // the row.
            if (Ui.hover(mx, my, x + w - cw, cy - 6, cw, 12)
                    || (gallery && button == 0 && over(mx, my, ROW))) {
                // A right click cycles to the next option in both modes; a left click opens the
                // gallery or toggles the inline list.
                if (button == 1) s.cycle(1);
                else if (gallery) OptionGallery.open(s);
                else expanded = !expanded;
                ClickGuiScreen.click(true);
                return true;
            }
            if (expanded) {
                float ly = y + ROW + 1f;
                // Hit rows use the full ITEM pitch of the open list. Picking one also closes the
                // list.
                for (int i = 0; i < s.modes.size(); i++) {
                    if (Ui.hover(mx, my, x, ly + 2 + i * ITEM, w, ITEM)) {
                        s.set(s.modes.get(i)); expanded = false; ClickGuiScreen.click(true); return true;
                    }
                }
            }
            return false; // clicks elsewhere are not ours
        }
    }

    // =========================================================================
    // Colour — a swatch that expands in place into a saturation/value square,
    // hue and alpha strips, presets and a "follow theme" switch.
    // =========================================================================

    @Environment(EnvType.CLIENT)
    static final class Color extends Row {
        /**
         * PICK_H is the saturation/value square's height. EXTRA is the height added when fully
         * open, enough for the square, both strips, the presets and the theme switch.
         */
        private static final float PICK_H = 54, EXTRA = PICK_H + 60;
        /**
         * Fixed preset colours, shown after the two theme colours.
         */
        private static final int[] PRESETS = {
                0xFFFFFFFF, 0xFFFF4D6D, 0xFFFF9F43, 0xFFFFD93D, 0xFF4ADE80, 0xFF22D3EE, 0xFF6E8BFF, 0xFFC084FC};

        private final ColorSetting s;
        private final Anim open = new Anim(14f);
        private boolean expanded;
        /** 1 = SV square, 2 = hue strip, 3 = alpha strip. */
        private int drag;
        /**
         * The working HSV components, each 0..1. Kept apart from the int colour so dragging one
         * does not lose the others. At value 0, for example, hue and saturation cannot be read
         * back from black.
         */
        private float hue, sat, val;

        Color(ColorSetting s) {
            super(s);
            this.s = s;
            // Seeds the picker from the setting's current colour.
            syncFromSetting();
        }

        private void syncFromSetting() {
            float[] hsv = Colors.toHsv(s.get());
            hue = hsv[0]; sat = hsv[1]; val = hsv[2];
        }

        private static int preset(int i) {
            // Slots 0 and 1 read the theme colours live; later slots index PRESETS shifted by two.
            return i == 0 ? Theme.a() : i == 1 ? Theme.b() : PRESETS[i - 2];
        }

        /**
         * Two theme slots plus every fixed preset.
         */
        private static int presetCount() { return PRESETS.length + 2; }

        @Override
        public float height(float width) {
            float o = open.get();
            // A non-finite open ease counts as closed, so the row falls back to its header height.
            return ROW + (Float.isFinite(o) ? o : 0) * EXTRA;
        }

        @Override
        public void render(class_332 ctx, float mx, float my, boolean hoverAllowed) {
            float o = open.to(expanded ? 1f : 0f);
            float cy = y + ROW / 2f;
            float hv = hover.to(hoverAllowed && over(mx, my, ROW) ? 1f : 0f);
            background(ctx, ROW, hv);
            label(ctx, s.displayName(), x, cy, w - 64, Math.max(hv, o * 0.7f));

            float sw = 20, sh = 10, sx = x + w - sw, sy = cy - sh / 2f;
            // The swatch draws s.color(0), while the hex text, strips and presets work from
            // s.get().
            int shown = s.color(0);
            // The shadow fades with the colour's own alpha. For example, alpha 128 gives a shadow
            // alpha of 0.3 * 0.5 = 0.15.
            Ui.shadow(ctx, sx, sy, sw, sh, 4, 4f, Colors.withAlpha(shown, 0.3f * (Colors.alpha(shown) / 255f)));
            // The checker goes under the swatch so a translucent colour shows as translucent.
            checker(ctx, sx, sy, sw, sh);
            Ui.rect(ctx, sx, sy, sw, sh, 4, shown);
            Ui.stroke(ctx, sx, sy, sw, sh, 4, 1, DeckStyle.white(0.22f));
            if (s.followsTheme()) {
                Ui.icon(ctx, "palette", sx - 11, cy - 3.5f, 7, Theme.accent(0));
            } else {
                // Masks off alpha, so the header shows only six RGB digits.
                Ui.textRight(ctx, Fonts.BOLD, String.format("#%06X", s.get() & 0xFFFFFF), sx - 6, cy,
                        5.2f, -11182998);
            }

            // Returns before pushAlpha, so a collapsed row never leaves an unbalanced alpha push.
            if (o < 0.01f) return;
            Ui.pushAlpha(o);
            float py = y + ROW + 2;
            // Saturation–value square over the current hue.
            int hueColor = Colors.hsv(hue, 1f, 1f, 255);
            // Left to right runs white to the pure hue (saturation), and the vertical layer
            // darkens toward black (value).
            Ui.gradH(ctx, x, py, w, PICK_H, 6, 0xFFFFFFFF, hueColor);
            Ui.gradV(ctx, x, py, w, PICK_H, 6, 0x00000000, 0xFF000000);
            Ui.stroke(ctx, x, py, w, PICK_H, 6, 1, DeckStyle.white(0.14f));
            // The marker sits at sat across and (1 - val) down, so full value is the top edge.
            float kx = x + sat * w, ky = py + (1f - val) * PICK_H;
            Ui.ring(ctx, kx, ky, 4.8f, 0.8f, DeckStyle.black(0.4f));
            Ui.ring(ctx, kx, ky, 3.4f, 1.5f, 0xFFFFFFFF);

            // Hue strip.
            float hy = py + PICK_H + 6;
            // The hue strip is six segments, each blending between neighbouring hue stops. Only
            // the end segments are rounded, and the 0.5 px overlap hides seams between them.
            int segs = 6;
            for (int i = 0; i < segs; i++) {
                float a0 = (float) i / segs, a1 = (float) (i + 1) / segs;
                Ui.gradH(ctx, x + a0 * w, hy, w / segs + 0.5f, 5, i == 0 || i == segs - 1 ? 2.5f : 0,
                        Colors.hsv(a0, 1f, 1f, 255), Colors.hsv(a1, 1f, 1f, 255));
            }
            Ui.circle(ctx, x + hue * w, hy + 2.5f, 3.8f, 0xFFFFFFFF);
            Ui.circle(ctx, x + hue * w, hy + 2.5f, 2.4f, hueColor);

            // Alpha strip.
            float ay = hy + 11;
            checker(ctx, x, ay, w, 5);
            // The current colour forced opaque. The strip fades from the same RGB at zero alpha to
            // fully opaque.
            int base = (s.get() | 0xFF000000);
            Ui.gradH(ctx, x, ay, w, 5, 2.5f, base & 0xFFFFFF, base);
            // The alpha marker sits at alpha/255 of the width.
            float ax = x + Colors.alpha(s.get()) / 255f * w;
            Ui.circle(ctx, ax, ay + 2.5f, 3.8f, 0xFFFFFFFF);
            Ui.circle(ctx, ax, ay + 2.5f, 2.4f, base);

            // Presets + the theme switch.
            float qy = ay + 12;
            int n = presetCount();
            // The presets split the width into equal cells, each with its own centred dot. For
            // example, w 150 with 10 presets gives 15 px cells, the first centred at x + 7.5.
            float step = w / n;
            for (int i = 0; i < n; i++) {
                float cx = x + step * i + step / 2f;
                boolean hq = hoverAllowed && Ui.hover(mx, my, cx - step / 2f, qy - 1, step, 11);
                int c = preset(i);
                if (hq) Ui.circleGlow(ctx, cx, qy + 4.5f, 4.4f, 4f, Colors.withAlpha(c, 0.5f));
                Ui.circle(ctx, cx, qy + 4.5f, hq ? 4.6f : 3.9f, c);
                // Only the two theme slots get an outer ring, setting them apart from the fixed
                // presets.
                if (i < 2) Ui.ring(ctx, cx, qy + 4.5f, 5.6f, 0.7f, DeckStyle.white(0.35f));
            }
            float fy = qy + 15;
            boolean ft = s.followsTheme();
            Ui.rect(ctx, x, fy, 10, 10, 3, ft ? Theme.accent(0) : 0x1AFFFFFF);
            if (ft) Ui.icon(ctx, "check", x + 2, fy + 2, 6, -16314344);
            Ui.textMid(ctx, Fonts.REGULAR, Lang.get("wifi.ui.follow_theme"), x + 14, fy + 5, 6.2f,
                    -4866870);
            // Full ARGB hex, alpha included, unlike the header readout.
            Ui.textRight(ctx, Fonts.BOLD, String.format("#%08X", s.get()), x + w, fy + 5, 5.6f, -8485226);
            Ui.popAlpha();
        }

        private static void checker(class_332 ctx, float x, float y, float w, float h) {
            // A dark base fill, rounded to at most half the height.
            Ui.rect(ctx, x, y, w, h, Math.min(4, h / 2f), 0xFF2A2D36);
            // Two-tone check: alternating cells in the top or bottom half.
            int n = (int) (w / 3);
            // The 3 px cells alternate by index parity between the top and bottom halves, skipping
            // the first and last cell.
            for (int i = 1; i < n - 1; i++)
                if (i % 2 == 0) Ui.rect(ctx, x + i * 3, y, 3, h / 2f, 0, 0x22FFFFFF);
                else Ui.rect(ctx, x + i * 3, y + h / 2f, 3, h / 2f, 0, 0x22FFFFFF);
        }

        @Override
        public boolean mouseClicked(float mx, float my, int button) {
            if (over(mx, my, ROW)) {
                // Right-clicking the header resets and resyncs. A left click toggles the picker
                // and resyncs when it opens, so it reflects changes made elsewhere.
                if (button == 1) { s.reset(); syncFromSetting(); }
                else { expanded = !expanded; if (expanded) syncFromSetting(); }
                ClickGuiScreen.click(true);
                return true;
            }
            // A collapsed row takes no clicks outside its header.
            if (!expanded) return false;
            float py = y + ROW + 2;
            // These offsets must stay in step with the layout in render, or hits land on the wrong
            // part.
            float hy = py + PICK_H + 6, ay = hy + 11, qy = ay + 12, fy = qy + 15;
            // Picks the drag target. The strips get 3 px of slack on each side and above, so they
            // are easier to grab.
            if (Ui.hover(mx, my, x, py, w, PICK_H)) drag = 1;
            else if (Ui.hover(mx, my, x - 3, hy - 3, w + 6, 11)) drag = 2;
            else if (Ui.hover(mx, my, x - 3, ay - 3, w + 6, 11)) drag = 3;
            else if (Ui.hover(mx, my, x, qy - 1, w, 11)) {
                int n = presetCount();
                // The preset index comes from the cursor's cell. For example, w 150 and mx - x =
                // 47 give 47 / 15 = 3.13, so preset 3. The index is clamped into range.
                int i = Math.max(0, Math.min(n - 1, (int) ((mx - x) / (w / (float) n))));
                int a = Colors.alpha(s.get());
                // A preset replaces only the RGB; the current alpha is kept.
                s.set(Colors.withAlpha(preset(i), a));
                // Picking an explicit colour stops following the theme.
                if (s.followsTheme()) s.setFollowTheme(false);
                syncFromSetting();
                ClickGuiScreen.click(true);
                return true;
            } else if (Ui.hover(mx, my, x, fy, 96, 10)) {
                // The 96 px hit box covers both the check box and its label text.
                s.setFollowTheme(!s.followsTheme());
                ClickGuiScreen.click(s.followsTheme());
                return true;
            } else return false;
            // Reached only when a drag target was set; applies the press position at once, so a
            // click alone moves the marker.
            mouseDragged(mx, my, false);
            return true;
        }

        @Override
        public void mouseDragged(float mx, float my, boolean shift) {
            if (drag == 0) return;
            float py = y + ROW + 2;
            // Horizontal position as 0..1 of the width, shared by all three drag targets.
            float t = Math.max(0f, Math.min(1f, (mx - x) / w));
            int a = Colors.alpha(s.get());
            if (drag == 1) {
                sat = t;
                // Inverted, so the top edge is full value. For example, a cursor halfway down the
                // square gives val 0.5.
                val = 1f - Math.max(0f, Math.min(1f, (my - py) / PICK_H));
            } else if (drag == 2) hue = Math.min(0.999f, t);
            else a = Math.round(t * 255);
            // Rebuilds the colour from the working HSV. Alpha is kept unless the alpha strip is
            // the target, where it becomes round(t * 255). For example, t 0.5 gives 128. The hue
            // is capped just under 1, since hue 1 and hue 0 are the same colour.
            s.set(Colors.withAlpha(Colors.hsv(hue, sat, val, 255), a));
            // Any manual edit turns theme following off.
            if (s.followsTheme()) s.setFollowTheme(false);
        }

        /**
         * Ends every drag kind at once; later mouseDragged calls do nothing until a new press.
         */
        @Override public void mouseReleased() { drag = 0; }
        @Override public boolean isDragging() { return drag != 0; }
    }
}
