/*
 * Draws a HUD card for the track reported by a shared MediaWatcher. It shows either a full card
 * (cover, title, artist, optional animated bars, transport buttons and an optional progress rail)
 * or one of four compact layouts. Each frame, prepareDraw picks the size and sets the small flag,
 * which draw then reads to choose the compact or expanded form. While drawing, the buttons record
 * their centres and hit radii in fields that a later click call reads, so only buttons drawn with
 * a pointer in the last frame can be clicked. Package-level methods give a docked host a slot
 * width, slot drawing, slot clicks and the full docked layout. Text is ellipsized through small
 * caches that re-fit only when the string, size or width changes.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.hud.CoverArt;
import com.lannevex.wifiVisuals.client.hud.Glass;
import com.lannevex.wifiVisuals.client.hud.HudClicks;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.lyrics.MediaWatcher;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.SdfFont;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/** Media card with a full layout, several compact layouts and a docked slot. */
@Environment(EnvType.CLIENT)
public class MediaCard extends HudModule implements HudClicks.Clickable {
    /**
     * Only the "spotify" choice makes track() pass true to MediaWatcher.current.
     */
    public final ModeSetting source =
            add((ModeSetting) new ModeSetting("source", "any_player", "spotify", "any_player").section("wifi.section.content"));
    public final BoolSetting compact = add(new BoolSetting("compact", false));
    /**
     * Hidden while compact is on, because compact already forces the small form.
     */
    public final BoolSetting compactWhenIdle =
            (BoolSetting) add(new BoolSetting("compact_when_idle", false)).visibleIf(() -> !compact.on());
    public final ModeSetting compactLayout = (ModeSetting) add(
            new ModeSetting("compact_layout", "media_mini", "media_mini", "media_cover", "media_controls", "media_title"))
                    .visibleIf(() -> compact.on() || compactWhenIdle.on());
    public final BoolSetting progress = add(new BoolSetting("progress", true));
    public final BoolSetting bars = add(new BoolSetting("bars", true));

    /**
     * For the docked slot, a LEAD is the offset from the slot's x to where the title starts, past
     * the cover or icon, and a MAX caps the title width.
     */
    private static final float FULL_WIDTH = 197f, DOCK_TITLE_SIZE = 6.8f,
            DOCK_TITLE_MAX = 80f, DOCK_MINI_MAX = 90f,
            DOCK_TITLE_LEAD = 12f, DOCK_MINI_LEAD = 18f, DOCK_CONTROLS_WIDTH = 54f;

    private final MediaWatcher media = MediaWatcher.shared();
    /**
     * Both arrays are indexed 0 = previous, 1 = play/pause and 2 = next; a radius of 0 means that
     * button cannot be clicked this frame.
     */
    private final float[] buttonX = new float[3];
    private final float[] buttonR = new float[3];
    private final FittedText fullTitle = new FittedText(), fullArtist = new FittedText();
    private final FittedText miniTitle = new FittedText(), dockTitle = new FittedText();
    /**
     * A single shared row centre, used by all three buttons and by the hit test in click.
     */
    private float buttonY;
    /**
     * Written by prepareDraw and read by draw in the same frame.
     */
    private boolean small;

    public MediaCard() {
        super("media_card", "music", 1, 6, 40);
        usePanelStyle();
    }

    @Override public void onTick() { media.keepRunning(); }
    /**
     * A null result makes shouldRender hide the card.
     */
    MediaWatcher.Track track() { return media.current(source.is("spotify")); }

    @Override public boolean shouldRender() { return track() != null; }

    @Override public void prepareDraw(class_332 g, boolean editor) {
        // Because the hover test uses the card's current size, hovering the small card grows it to
        // full size, and the larger box keeps the pointer inside, so the card stays expanded until
        // the pointer leaves.
        float[] m = !editor && HudClicks.active() && compactWhenIdle.on() ? HudClicks.mouse(this) : null;
        boolean over = m != null && Ui.hover(m[0], m[1], 0, 0, width, height);
        small = compact.on() || (compactWhenIdle.on() && !over);
        // The expanded height comes from dockHeight: 74 with the progress rail and 61 without it.
        size(small ? compactWidth() : FULL_WIDTH, small ? compactHeight() : dockHeight());
    }

    @Override public void draw(class_332 g, float delta, boolean editor) {
        MediaWatcher.Track t = track();
        // In the editor a null track is still drawn, using the placeholder title and artist.
        if (t == null && !editor) return;
        CoverArt.update(t);
        // Without a pointer every button radius stays 0, so nothing is clickable.
        float[] m = !editor && HudClicks.active() ? HudClicks.mouse(this) : null;
        if (small) drawCompact(g, t, m);
        else drawExpanded(g, t, m);
    }

    boolean compactSlot() {
        return compact.on() || compactWhenIdle.on();
    }

    float dockWidth() {
        return FULL_WIDTH;
    }

    float dockHeight() {
        return progress.on() ? 74 : 61;
    }

    /**
     * The title layouts measure the fitted title. For example, a title that measures 50 in
     * media_title gives 12 + 50 = 62, and the width never exceeds the LEAD plus the MAX.
     */
    float compactSlotWidth(MediaWatcher.Track t) {
        return switch (compactLayout.get()) {
            case "media_cover" -> 15;
            case "media_controls" -> DOCK_CONTROLS_WIDTH;
            case "media_title" -> DOCK_TITLE_LEAD + dockTextWidth(t, DOCK_TITLE_MAX);
            default -> DOCK_MINI_LEAD + dockTextWidth(t, DOCK_MINI_MAX);
        };
    }

    /**
     * Fits first, so that measuredWidth reflects this track's title and this cap.
     */
    private float dockTextWidth(MediaWatcher.Track t, float max) {
        fitDockTitle(t, max);
        return dockTitle.measuredWidth(Fonts.BOLD);
    }

    /**
     * Shares the dockTitle cache with drawDockedSlot, which passes the same cap for the same
     * layout, so drawing after measuring does not re-fit.
     */
    private String fitDockTitle(MediaWatcher.Track t, float max) {
        return dockTitle.fit(Fonts.BOLD, title(t).strip(), DOCK_TITLE_SIZE, max);
    }

    void drawDockedSlot(class_332 g, MediaWatcher.Track t, float x, float cy) {
        switch (compactLayout.get()) {
            case "media_cover" -> cover(g, t, x, cy - 7, 14, 4);
            case "media_controls" -> {
                // The icons sit in three 18-unit thirds of the 54-wide slot, which matches the x /
                // 18 division in clickDockedSlot.
                Ui.icon(g, "prev", x + 5, cy - 4, 8, 0xFFB4BFCD);
                Ui.icon(g, playing(t) ? "pause" : "play", x + 22.5f, cy - 4.5f, 9, Theme.accent(0));
                Ui.icon(g, "next", x + 41, cy - 4, 8, 0xFFB4BFCD);
            }
            default -> {
                boolean mini = compactLayout.is("media_mini");
                if (mini) cover(g, t, x, cy - 7, 14, 4);
                else Ui.icon(g, "music", x, cy - 4.5f, 9, Theme.accent(0));
                Ui.textMid(g, Fonts.BOLD, fitDockTitle(t, mini ? DOCK_MINI_MAX : DOCK_TITLE_MAX),
                        x + (mini ? DOCK_MINI_LEAD : DOCK_TITLE_LEAD), cy, DOCK_TITLE_SIZE, 0xFFE9EEF5);
            }
        }
    }

    /**
     * Here x is relative to the slot's left edge. For example, x = 30 gives 30 / 18 = 1, which
     * toggles play; any x in [0, 54) maps to 0 to 2.
     */
    boolean clickDockedSlot(float x) {
        if (!compactLayout.is("media_controls") || x < 0 || x >= DOCK_CONTROLS_WIDTH || track() == null) return false;
        return transport((int) (x / 18f));
    }

    void drawDocked(class_332 g, MediaWatcher.Track t, float[] pointer) {
        drawExpanded(g, t, pointer);
    }

    private float compactWidth() {
        return switch (compactLayout.get()) {
            case "media_cover" -> 34;
            case "media_controls" -> 82;
            case "media_title" -> 119;
            default -> 132;
        };
    }

    private float compactHeight() {
        return switch (compactLayout.get()) {
            case "media_cover" -> 34;
            case "media_controls", "media_title" -> 22;
            default -> 31;
        };
    }

    private void drawCompact(class_332 g, MediaWatcher.Track t, float[] m) {
        // Clears the radii left from the last frame, so layouts without buttons (media_cover,
        // media_title) leave nothing clickable.
        Arrays.fill(buttonR, 0);
        float w = compactWidth(), h = compactHeight();
        panel(g, w, h, 7.5f);
        switch (compactLayout.get()) {
            case "media_cover" -> {
                cover(g, t, 4, 4, 26, 5.5f);
                // A small dot at the cover's corner shows the play state.
                Ui.circle(g, 27, 27, 2.2f, playing(t) ? Theme.accent(0.25f) : 0xFF8D99AA);
            }
            case "media_controls" -> controls(g, t, w * 0.5f, h * 0.5f, 23, m);
            case "media_title" -> {
                Ui.icon(g, "music", 7, 6.5f, 9, Theme.accent(0));
                Ui.textMid(g, Fonts.BOLD, miniTitle.fit(Fonts.BOLD, title(t), 7.4f, w - 28), 21, h * 0.5f, 7.4f, 0xFFE9EEF5);
            }
            default -> {
                cover(g, t, 5, 5, 21, 5);
                // With w = 132, a text width of 71 starting at x = 32 ends before the play button
                // at w - 13.5 = 118.5.
                Ui.textMid(g, Fonts.BOLD, miniTitle.fit(Fonts.BOLD, title(t), 7.8f, w - 61), 32, 11.5f, 7.8f, 0xFFE9EEF5);
                Ui.textMid(g, Fonts.REGULAR, fullArtist.fit(Fonts.REGULAR, artist(t), 6, w - 61), 32, 21, 6, 0xFF8D99AA);
                buttonY = h / 2;
                // A null track gets no pointer, so the placeholder cannot be hovered or clicked.
                button(g, 1, w - 13.5f, 6.8f, playing(t) ? "pause" : "play", t == null ? null : m);
            }
        }
    }

    private void drawExpanded(class_332 g, MediaWatcher.Track t, float[] m) {
        Arrays.fill(buttonR, 0);
        float w = FULL_WIDTH, h = dockHeight();
        panel(g, w, h, 10);
        cover(g, t, 8, 8, 39, 6.5f);
        // With w = 197, the title gets 131, or 117 when the bars are on, because the bars share
        // the title row at y = 18; the artist always gets 131.
        float textW = w - 66 - (bars.on() ? 14 : 0);
        Ui.textMid(g, Fonts.BOLD, fullTitle.fit(Fonts.BOLD, title(t), 9.3f, textW), 57, 18, 9.3f, 0xFFE9EEF5);
        Ui.textMid(g, Fonts.REGULAR, fullArtist.fit(Fonts.REGULAR, artist(t), 6.8f, w - 66), 57, 32, 6.8f, 0xFF8D99AA);
        if (bars.on()) {
            double time = System.nanoTime() * 1.0e-9;
            for (int i = 0; i < 3; i++) {
                // While playing, each bar's height swings between 2 and 6 at its own rate (5, 6 or
                // 7) and phase; when paused it stays at 2.
                float hh = playing(t) ? 2 + 4 * (float) Math.abs(Math.sin(time * (5 + i) + i * 2)) : 2;
                Ui.rect(g, w - 16 + i * 3, 18 - hh / 2, 1.6f, hh, 0.8f, Theme.accent(i / 3f));
            }
        }
        // The button row lands at y = 49 either way: 74 - 25 with the progress rail, 61 - 12
        // without it.
        controls(g, t, 122, h - (progress.on() ? 25 : 12), 20, m);
        if (progress.on()) drawProgress(g, t, w, h);
    }

    private void panel(class_332 g, float w, float h, float radius) {
        // The liquid-glass path returns early and skips the gradient and the stroke.
        if (liquidGlass()) { Glass.panel(g, 0, 0, w, h, radius, true, true); return; }
        float chrome = Theme.glassOpacity();
        Ui.gradV(g, 0, 0, w, h, radius,
                Colors.withAlpha(Colors.lerp(0xFF161F30, Theme.accent(0.1f), 0.09f), 0.91f * chrome),
                Colors.withAlpha(0x000B101A, 0.95f * chrome));
        Ui.stroke(g, 0, 0, w, h, radius, 0.65f, Colors.withAlpha(0x00BDCCE3, 0.19f));
    }

    private static void cover(class_332 g, MediaWatcher.Track t, float x, float y, float s, float r) {
        // Art is drawn only when the track names art and CoverArt reports an image; otherwise a
        // gradient tile with a music icon is drawn, inset by 28% and sized at 44%, which centres
        // it.
        if (t != null && !t.art().isEmpty() && CoverArt.has()) {
            CoverArt.draw(g, x, y, s, Ui.alpha());
        } else {
            Ui.gradH(g, x, y, s, s, r, Theme.accent(0.08f), Theme.accent(0.58f));
            Ui.icon(g, "music", x + s * 0.28f, y + s * 0.28f, s * 0.44f, 0xFFFFFFFF);
        }
    }

    private void controls(class_332 g, MediaWatcher.Track t, float mid, float y, float gap, float[] m) {
        buttonY = y;
        // A null track also disables hover and clicks for all three buttons.
        if (t == null) m = null;
        button(g, 0, mid - gap, 6, "prev", m);
        button(g, 1, mid, 7.6f, playing(t) ? "pause" : "play", m);
        button(g, 2, mid + gap, 6, "next", m);
    }

    private void button(class_332 g, int id, float cx, float r, String icon, float[] m) {
        buttonX[id] = cx;
        // The hit radius is the visual radius plus 1.7 of padding.
        buttonR[id] = m == null ? 0 : r + 1.7f;
        boolean hot = m != null && Ui.hover(m[0], m[1], cx - r - 1.7f, buttonY - r - 1.7f,
                (r + 1.7f) * 2, (r + 1.7f) * 2);
        // The play button (id 1) is always filled with the accent; previous and next get only a
        // faint circle while hovered.
        if (id == 1) Ui.circle(g, cx, buttonY, r, hot ? Colors.mixWhite(Theme.accent(0), 0.22f) : Theme.accent(0));
        else if (hot) Ui.circle(g, cx, buttonY, r, 0x28FFFFFF);
        Ui.icon(g, icon, cx - 4, buttonY - 4, 8, id == 1 || hot ? 0xFFFFFFFF : 0xFFB4BFCD);
    }

    private static void drawProgress(class_332 g, MediaWatcher.Track t, float w, float h) {
        // Requiring a positive duration keeps the division below from dividing by zero.
        boolean has = t != null && t.durMs() > 0;
        long pos = has ? t.positionNow() : 0;
        // The rail runs from x = 30 to w - 30 (137 wide at 197), leaving room for the times at
        // both ends.
        float y = h - 8, x = 30, rail = w - 60;
        Ui.rect(g, x, y - 1.1f, rail, 2.2f, 1.1f, 0x25FFFFFF);
        if (has && pos > 0) {
            // The fill is clamped to the full rail if the position passes the duration.
            Ui.gradH(g, x, y - 1.1f, rail * Math.min(1, (float) pos / t.durMs()), 2.2f, 1.1f,
                    Theme.accent(0), Theme.accent(0.5f));
        }
        Ui.textMid(g, Fonts.REGULAR, time(pos), 8, y, 5.8f, 0xFFB4BFCD);
        Ui.textRight(g, Fonts.REGULAR, has ? time(t.durMs()) : "—", w - 8, y, 5.8f, 0xFF8D99AA);
    }

    /**
     * Uses a square test (|dx| < r and |dy| < r) against the positions from the last draw, and
     * returns true only when a transport action ran.
     */
    @Override public boolean click(float mx, float my) {
        if (track() == null) return false;
        for (int i = 0; i < 3; i++) {
            float r = buttonR[i];
            if (r <= 0 || Math.abs(mx - buttonX[i]) >= r || Math.abs(my - buttonY) >= r) continue;
            return transport(i);
        }
        return false;
    }

    /**
     * Ids outside 0 to 2 return false without acting.
     */
    private boolean transport(int id) {
        switch (id) {
            case 0 -> media.previous();
            case 1 -> media.togglePlay();
            case 2 -> media.next();
            default -> { return false; }
        }
        return true;
    }

    private static String title(MediaWatcher.Track t) {
        return t == null ? Lang.get("wifi.hud.track_title") : t.title();
    }

    private static String artist(MediaWatcher.Track t) {
        return t == null ? Lang.get("wifi.hud.track_artist") : t.artist();
    }

    /**
     * A null track counts as playing, so the editor preview shows the pause icon and moving bars.
     */
    private static boolean playing(MediaWatcher.Track t) {
        return t == null || t.playing();
    }

    /**
     * For example, 125000 ms gives s = 125 and the text "2:05"; a negative value shows "0:00".
     */
    private static String time(long ms) {
        long s = Math.max(0, ms / 1000);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    /**
     * Caches one ellipsized string and re-fits only when the input, size or width changes; the
     * measured width is computed lazily and reset on each re-fit.
     */
    @Environment(EnvType.CLIENT)
    private static final class FittedText {
        private String input;
        private String fitted;
        private float max, size, measured = -1f;

        String fit(SdfFont font, String value, float textSize, float maxWidth) {
            // The value must be non-null, because equals is called on it.
            if (!value.equals(input) || max != maxWidth || size != textSize) {
                input = value;
                max = maxWidth;
                size = textSize;
                fitted = Ui.ellipsize(font, value, size, maxWidth);
                measured = -1f;
            }
            return fitted;
        }

        float measuredWidth(SdfFont font) {
            // fit must run before this method, because fitted is null until then. The result is
            // capped at the fit width.
            if (measured < 0f) measured = Ui.width(font, fitted, size);
            return Math.min(max, measured);
        }
    }
}
