/*
 * Draws a full-screen gallery of one mode setting's options and handles its mouse, scroll, key and
 * text input while active() is true. open() binds the setting and its owning module. Each frame,
 * render() recomputes the scale, panel and grid layout into static fields. The click, scroll, key
 * and text handlers read those same fields, so hit tests use the layout of the last rendered
 * frame. All state is static, so only one gallery exists at a time, and pick() and close() tear it
 * down.
 */
package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.compat.StageView;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.FileSetting;
import com.lannevex.wifiVisuals.client.core.setting.KillSoundSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.Setting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.CustomSounds;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.client.MenuBackground;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.modules.entity.KillEffects;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

// Full-screen picker for a mode setting: every option becomes a card, with a
// live preview where the owning module offers one and a plain tile otherwise.
// Sound settings get compact rows with a play button instead.
@Environment(EnvType.CLIENT)
public final class OptionGallery {

    private OptionGallery() {}

    /**
     * Virtual canvas that render() fits to the window; every layout constant below is in these
     * units before scaling by k.
     */
    private static final float BASE_W = 960f;
    private static final float BASE_H = 540f;

    /**
     * Minimum card width used only to work out the column count; the real width stretches to fill
     * the row.
     */
    private static final float CARD_MIN = 168f;
    private static final float GAP = 10f;
    private static final float LABEL_H = 21f;
    /**
     * Header height: the grid starts this far below the panel top, and the divider line sits 6
     * units above that.
     */
    private static final float HEAD = 56f;
    /**
     * Sound-row counterparts of CARD_MIN, card height and GAP, plus the square play button's side.
     */
    private static final float SOUND_MIN = 116f;
    private static final float SOUND_H = 30f;
    private static final float SOUND_GAP = 6f;
    private static final float PLAY_SIZE = 21f;

    /**
     * Non-null exactly while the gallery is open; every public handler returns early or reports
     * unhandled when it is null.
     */
    private static ModeSetting setting;
    private static Module owner;
    /**
     * Open progress, eased into the global alpha and the panel's slide.
     */
    private static final Anim open = new Anim(0f, 10f);
    /**
     * Frame time of the last open(), the zero point for the staggered card entrance.
     */
    private static double openedAt;
    /**
     * Only changeSearch assigns this, which also clears the edit selection and resets the scroll
     * target.
     */
    private static String search = "";
    private static final SearchEdit SEARCH_EDIT = new SearchEdit();

    // Live preview stages, held per mode while the gallery shows the same
    // setting, and released when it closes or switches to another one.
    private static final Map<String, Stage> STAGES = new HashMap<>();
    /**
     * Per-mode hover fades, created the first time a card is drawn.
     */
    private static final Map<String, Anim> HOVER = new HashMap<>();
    /**
     * Keyed by identity, so two settings that compare equal still map to their own module; only
     * get and put touch it, so entries outlive close().
     */
    private static final Map<Setting<?>, Module> OWNERS = new IdentityHashMap<>();
    @Environment(EnvType.CLIENT)
    private record SoundCue(double at, Runnable play) {}
    private static final List<SoundCue> SOUND_CUES = new ArrayList<>();

    /**
     * File settings are excluded, and a setting needs at least two modes, since with one there is
     * nothing to choose.
     */
    public static boolean supports(ModeSetting setting) {
        return setting != null && !(setting instanceof FileSetting) && setting.modes.size() >= 2;
    }

    public static void open(ModeSetting target) {
        if (!supports(target)) return;
        // The same dropdown, reopened. Keep whatever was already built.
        if (setting != target) {
            releaseStages();
            HOVER.clear();
        }
        setting = target;
        // ownerOf answers from its cache after the first successful scan, so this is cheap on
        // reopen.
        owner = ownerOf(target);
        changeSearch("");
        openedAt = Frame.time();
        // Snapping to at most 0.001 restarts the fade from nearly zero even if a previous opening
        // was still animating.
        open.snap(Math.min(open.get(), 0.001f));
        SOUND_CUES.clear();
        // Sound lists open at the top; other settings scroll to the current choice on the first
        // drawGrid pass.
        jumpToPick = !(target instanceof KillSoundSetting);
        if (!jumpToPick) {
            scrollTarget = 0f;
            scroll.snap(0f);
        }
        ClickGuiScreen.whoosh();
    }

    public static boolean active() {
        return setting != null;
    }

    public static void close() {
        if (setting == null) return;
        SOUND_CUES.clear();
        setting = null;
        owner = null;
        changeSearch("");
        releaseStages();
        HOVER.clear();
        // Cleared together with setting, so the card list never refers to a closed setting.
        shown.clear();
        open.snap(0f);
    }

    private static void releaseStages() {
        for (Stage stage : STAGES.values()) stage.release();
        STAGES.clear();
    }

    // Which module owns this setting, found by scanning every module and cached.
    private static Module ownerOf(Setting<?> setting) {
        Module cached = OWNERS.get(setting);
        if (cached != null) return cached;
        // Nothing is cached when modules aren't loaded yet or no module holds the setting, so a
        // later call scans again.
        if (Wifi.modules() == null) return null;
        for (Module module : Wifi.modules().all()) {
            for (Setting<?> child : module.settings()) {
                if (child == setting) {
                    OWNERS.put(setting, module);
                    return module;
                }
            }
        }
        return null;
    }

    @Environment(EnvType.CLIENT)
    private enum Kind { STAGE, HUD, SOUND, PALETTE, BACKDROP, PLAIN }

    /**
     * Decides how every card in the grid is drawn. The checks run in order: sound settings win
     * over everything. A setting whose id contains "sound" becomes PLAIN before the HUD check is
     * reached.
     */
    private static Kind kind() {
        if (setting instanceof KillSoundSetting) return Kind.SOUND;
        if (owner == null || setting == null) return Kind.PLAIN;
        if (owner instanceof MenuBackground menu && setting == menu.background) return Kind.BACKDROP;
        if (owner instanceof Theme theme && setting == theme.palette) return Kind.PALETTE;
        if (setting.id.contains("sound")) return Kind.PLAIN;
        if (owner instanceof HudModule) return Kind.HUD;
        // Previewable modules don't get a live stage here.
        if (owner instanceof Previewable) return Kind.PLAIN;
        // Only a module that offers a preview gets a live stage.
        try {
            // A preview() that throws is treated the same as no preview.
            return owner.preview() != null ? Kind.STAGE : Kind.PLAIN;
        } catch (RuntimeException ignored) {
            return Kind.PLAIN;
        }
    }

    // Scroll animates toward scrollTarget, which is clamped to the content every
    // frame so it can never end up past the bottom.
    private static final Anim scroll = new Anim(0f, 16f);
    private static float scrollTarget;
    /**
     * How far the content overflows the grid, or 0 when it fits; recomputed on every drawGrid.
     */
    private static float scrollMax;
    /**
     * Modes matching the search, in setting order. filtered() refills it each frame, and
     * mouseClicked and Enter index into it, so card indices match what was drawn.
     */
    private static final List<String> shown = new ArrayList<>();

    // Layout scratch, mirrored from render() for the input handlers.
    private static float k = 1f, lw = BASE_W, lh = BASE_H;
    /**
     * Panel rectangle in virtual units.
     */
    private static float px, py, pw, ph;
    /**
     * Grid rectangle and card geometry from the last drawGrid pass.
     */
    private static float gx, gy, gw, gh, cardW, cardH, previewH, gap;
    private static int cols = 3;

    // Hover fade for the close button.
    private static final Anim closeHover = new Anim(14f);

    // Scroll to the selected option on the next layout pass.
    private static boolean jumpToPick;

    /**
     * sr and sh are the window size, and mx and my the mouse, in unscaled units. Everything is
     * drawn in virtual units after scaling by k.
     */
    public static void render(class_332 ctx, float sr, float sh, float mx, float my) {
        if (setting == null) return;
        if (setting instanceof KillSoundSetting sounds) sounds.refresh();
        double now = Frame.time();
        // Fire the queued preview sounds whose time has come.
        SOUND_CUES.removeIf(cue -> {
            if (cue.at() > now) return false;
            // Removed in the same pass it runs, so each cue plays at most once.
            cue.play().run();
            return true;
        });
        ClickGuiModule click = Wifi.modules() != null ? Wifi.modules().get(ClickGuiModule.class) : null;
        // Animation speed follows the click GUI's setting and falls back to 1 when that module
        // isn't available.
        float rate = click != null ? click.animSpeed.f() : 1f;
        open.setSpeed(10f * rate);
        float p = open.to(1f);
        float e = Easing.outCubic(p);

        // Fit the window rather than stretching to it.
        float scale = click != null ? click.scale.f() : 1f;
        // At 1920 by 1080 with scale 1: min(2, 2) = 2, under the cap min(3.43, 3.18), so k = 2 and
        // the canvas is 960 by 540. At 800 by 400, k = 0.741 and the canvas becomes 1080 by 540.
        k = scale * Math.min(sr / BASE_W, sh / BASE_H);
        // The 0.30 floor stops tiny windows from shrinking the UI further. The cap keeps the
        // virtual canvas at least 560 by 340, so a large scale setting can't push the panel
        // off-screen.
        k = Math.max(0.30f, Math.min(k, Math.min(sr / 560f, sh / 340f)));
        lw = sr / k;
        lh = sh / k;
        // Mouse converted to virtual units so hover tests line up with what is drawn.
        float vmx = mx / k;
        float vmy = my / k;

        Ui.push(ctx);
        Ui.scale(ctx, k, k);
        Ui.pushAlpha(e);

        // Fullscreen dim behind the panel.
        Ui.gradV(ctx, 0, 0, lw, lh, 0f, DeckStyle.black(0.62f), DeckStyle.black(0.78f));

        // The panel itself, sliding up slightly as it opens.
        pw = Math.min(lw - 56f, 900f);
        ph = lh - 50f;
        px = (lw - pw) / 2f;
        py = 25f + (1f - e) * 14f;
        Ui.shadow(ctx, px, py, pw, ph, 18f, 30f, DeckStyle.accent(0f, 0.12f));
        DeckStyle.glass(ctx, px, py, pw, ph, 18f, 0.97f, 1.4f);
        // A thin accent line along the top edge, fading out toward the corners.
        float hl = (pw - 80f) / 2f;
        Ui.gradH(ctx, px + 40f, py, hl, 1.2f, 0.6f, DeckStyle.accent(0f, 0f), Theme.accent(0f));
        Ui.gradH(ctx, px + 40f + hl, py, hl, 1.2f, 0.6f, Theme.accent(0.4f), DeckStyle.accent(0.4f, 0f));

        // Filtered once per frame so the header count and the grid come from the same list.
        List<String> visible = filtered();
        drawHeader(ctx, vmx, vmy, visible.size());
        drawGrid(ctx, vmx, vmy, visible);

        Ui.popAlpha();
        Ui.pop(ctx);
    }

    private static List<String> filtered() {
        shown.clear();
        // A mode matches when the trimmed, lower-cased query is empty or appears in its display
        // name or its raw id. Locale.ROOT keeps case folding independent of the user's locale.
        String needle = search.trim().toLowerCase(Locale.ROOT);
        for (String mode : setting.modes) {
            if (needle.isEmpty()
                || setting.modeName(mode).toLowerCase(Locale.ROOT).contains(needle)
                || mode.toLowerCase(Locale.ROOT).contains(needle)) {
                shown.add(mode);
            }
        }
        return shown;
    }

    // "3 / 8" while searching. Spelled out when it would read the same either way.
    static String countLabel(int shown, int total) {
        if (shown != total) return shown + " / " + total;
        String key = "wifi.ui.gallery.count";
        // countLabel(3, 8) gives "3 / 8"; countLabel(8, 8) gives the translated count, or "8 to
        // choose from" when the language has no such key.
        return Lang.has(key) ? Lang.get(key, shown) : shown + " to choose from";
    }

    /**
     * mx and my arrive already in virtual units.
     */
    private static void drawHeader(class_332 ctx, float mx, float my, int shown) {
        float x = px + 20f;
        float y = py + 14f;
        String moduleName = owner != null ? owner.displayName() : "";
        Ui.circle(ctx, x + 2f, y + 5f, 1.6f, DeckStyle.accent(0f, 0.95f));
        MenuStyle.caps(ctx, moduleName, x + 7f, y + 5f, 4.8f, 1.2f, 0xFF7E8696);
        Ui.textMid(ctx, Fonts.BOLD, setting.displayName(), x, y + 22f, 11f, 0xFFF3F5F9);
        float nameW = Ui.width(Fonts.BOLD, setting.displayName(), 11f);
        String count = countLabel(shown, setting.modes.size());
        Ui.textMid(ctx, Fonts.REGULAR, count, x + nameW + 9f, y + 23f, 6.2f, 0xFF7E8696);

        // mouseClicked rebuilds this same square at py + 18, so both places must change together.
        float closeW = 18f;
        float closeX = px + pw - 20f - closeW;
        float closeY = y + 4f;
        boolean hc = Ui.hover(mx, my, closeX, closeY, closeW, closeW);
        float h = closeHover.to(hc ? 1f : 0f);
        Ui.circle(ctx, closeX + closeW / 2f, closeY + closeW / 2f, closeW / 2f,
            Colors.lerp(0x0FFFFFFF, 0x33FF5A6A, h));
        Ui.icon(ctx, "close", closeX + closeW / 2f - 4f, closeY + closeW / 2f - 4f, 8f,
            Colors.lerp(0xFFB5BCCA, 0xFFF3F5F9, h));

        float searchW = 150f;
        float searchH = 18f;
        // The folder button's hit area in mouseClicked relies on this offset: 10 + 150 + 8 = 168
        // units left of the close button.
        float searchX = closeX - 10f - searchW;
        float searchY = closeY;
        Ui.rect(ctx, searchX, searchY, searchW, searchH, 6f, search.isEmpty() ? 0x0FFFFFFF : 0x1AFFFFFF);
        Ui.stroke(ctx, searchX, searchY, searchW, searchH, 6f, 1f,
            search.isEmpty() ? DeckStyle.white(0.05f) : DeckStyle.accent(0f, 0.55f));
        Ui.icon(ctx, "search", searchX + 6f, searchY + searchH / 2f - 3.5f, 7f,
            search.isEmpty() ? 0xFF7E8696 : Theme.accent(0f));
        if (search.isEmpty()) {
            Ui.textMid(ctx, Fonts.REGULAR, Lang.get("wifi.ui.gallery.search"),
                searchX + 17f, searchY + searchH / 2f, 6f, 0xFF7E8696);
        } else {
            // The caret shows for the first 0.55 of every whole unit of Frame.time(), and is
            // hidden while text is selected.
            boolean caret = !SEARCH_EDIT.selected() && Frame.time() % 1.0d < 0.55d;
            // Long queries are shortened to fit the box. Highlight and caret are placed against
            // the shortened text, using the width textMid returns.
            String visible = Ui.ellipsize(Fonts.REGULAR, search, 6.4f, searchW - 26f);
            SEARCH_EDIT.highlight(ctx, visible, searchX + 17f, searchY + searchH / 2f, 6.4f);
            float w = Ui.textMid(ctx, Fonts.REGULAR, visible,
                searchX + 17f, searchY + searchH / 2f, 6.4f, 0xFFF3F5F9);
            if (caret) {
                Ui.rect(ctx, searchX + 17.5f + w, searchY + 4.5f, 0.8f, searchH - 9f, 0f, Theme.accent(0f));
            }
        }

        Ui.rect(ctx, px + 14f, py + HEAD - 6f, pw - 28f, 1f, 0f, DeckStyle.white(0.06f));

        // Sound settings get a button that opens the custom sounds folder.
        if (setting instanceof KillSoundSetting) {
            String folder = Lang.get("wifi.module.hit_sounds.open_folder");
            float fw = Ui.width(Fonts.REGULAR, folder, 6.5f) + 14f;
            float fx = searchX - fw - 8f;
            boolean folderHot = Ui.hover(mx, my, fx, searchY, fw, searchH);
            Ui.rect(ctx, fx, searchY, fw, searchH, 5f, folderHot ? 0x1AFFFFFF : 0x0FFFFFFF);
            Ui.textMid(ctx, Fonts.REGULAR, folder, fx + 7f, searchY + searchH * 0.5f, 6.5f,
                folderHot ? 0xFFF3F5F9 : 0xFFB5BCCA);
        }
    }

    /**
     * Sets the grid fields that mouseClicked reuses, so the two formulas for card positions must
     * stay in step.
     */
    private static void drawGrid(class_332 ctx, float mx, float my, List<String> shown) {
        gx = px + 16f;
        gy = py + HEAD;
        gw = pw - 32f;
        gh = ph - HEAD - 12f;

        Kind kind = kind();
        boolean sound = kind == Kind.SOUND;
        // A sound is a line, so the rows pack as tight as a list does.
        gap = sound ? SOUND_GAP : GAP;
        float minCard = sound ? SOUND_MIN : CARD_MIN;
        // With pw = 900, gw = 868: (868 + 10) / 178 = 4.93, giving 4 columns of width 209.5, a
        // preview height of round(117.3) = 117 and a card height of 138. At least 2 columns are
        // always used.
        cols = Math.max(2, (int) Math.floor((gw + gap) / (minCard + gap)));
        cardW = (gw - gap * (cols - 1)) / cols;
        previewH = sound ? 0f : Math.round(cardW * 0.56f);
        cardH = sound ? SOUND_H : previewH + LABEL_H;

        // Rounded-up division; for example, 9 modes in 4 columns make 3 rows, so content = 3 * 138
        // + 2 * 10 + 8 = 442.
        int rows = (shown.size() + cols - 1) / cols;
        float content = rows * cardH + gap * Math.max(0, rows - 1) + 8f;
        scrollMax = Math.max(0f, content - gh);
        if (jumpToPick) {
            jumpToPick = false;
            // indexOf returns -1 when the current value isn't listed, and max turns that into the
            // first row.
            int at = Math.max(0, shown.indexOf(setting.get()));
            float rowY = (at / cols) * (cardH + gap);
            // Centre the picked row when there's room to, rather than parking it on
            // the top edge with everything above it off-screen too.
            scrollTarget = rowY - (gh - cardH) / 2f;
            // Snapped so the jump happens at once instead of animating from the old position.
            scroll.snap(clamp(scrollTarget, scrollMax));
        }
        // Clamped every frame because scrollMax shrinks as the search narrows the list.
        scrollTarget = clamp(scrollTarget, scrollMax);
        // A non-finite scroll value would put every card at an invalid Y, so it
        // is reset rather than carried into the next frame.
        float sc = scroll.to(scrollTarget);
        if (!Float.isFinite(sc)) {
            scroll.snap(0f);
            sc = 0f;
        }

        boolean inGrid = Ui.hover(mx, my, gx - 4f, gy, gw + 8f, gh);
        // Stages are built only when Stage.available() holds; otherwise drawStage shows its
        // fallback tile.
        boolean stagePrep = kind == Kind.STAGE && Stage.available();
        double playhead = Frame.time() - openedAt;

        Ui.pushScissor(ctx, gx - 6f, gy, gw + 12f, gh);
        for (int i = 0; i < shown.size(); i++) {
            String mode = shown.get(i);
            int col = i % cols;
            int row = i / cols;
            float cx = gx + col * (cardW + gap);
            float cy = gy + 4f + row * (cardH + gap) - sc;

            // Skips cards lying wholly outside the grid band plus a 4-unit margin.
            if (cy + cardH < gy - 4f || cy > gy + gh + 4f) continue;

            // Staggered, so the grid arrives as a sequence rather than a flash.
            float in = Easing.outCubic(Easing.clamp01((float) ((playhead - Math.min(i, 14) * 0.022d) / 0.28d)));
            boolean hov = inGrid && Ui.hover(mx, my, cx, cy, cardW, cardH);
            Anim hover = HOVER.computeIfAbsent(mode, m -> new Anim(14f));
            float h = hover.to(hov ? 1f : 0f);
            boolean active = setting.is(mode);

            // Sound rows only fade in; preview cards also slide up and lift on hover.
            float lift = sound ? 0f : (1f - in) * 10f - h * 1.5f;
            Ui.pushAlpha(in);
            if (sound) drawSoundCard(ctx, mode, cx, cy, mx, my, h, active);
            else drawCard(ctx, mode, kind, stagePrep, cx, cy + lift, h, active);
            Ui.popAlpha();
        }
        if (shown.isEmpty()) {
            Ui.textCenter(ctx, Fonts.REGULAR, Lang.get("wifi.ui.gallery.nothing"),
                gx + gw / 2f, gy + 40f, 6.6f, 0xFF7E8696);
        }
        Ui.popScissor(ctx);

        // A top fade shows once scrolled more than a unit down, and a bottom fade while more than
        // a unit of content remains below.
        if (sc > 1f) {
            Ui.gradV(ctx, gx - 6f, gy, gw + 12f, 12f, 0f, Colors.withAlpha(0x131925, 0.9f), Colors.withAlpha(0x131925, 0f));
        }
        if (scrollMax - sc > 1f) {
            Ui.gradV(ctx, gx - 6f, gy + gh - 14f, gw + 12f, 14f, 0f, Colors.withAlpha(0x0C1018, 0f), Colors.withAlpha(0x0C1018, 0.95f));
        }
        // Only when there's somewhere to go, and only as tall as the share of the
        // content you're actually looking at.
        if (scrollMax > 0f) {
            // With gh = 400 and scrollMax = 200, the thumb is 400 * 400 / 600 = 266.7 tall, and
            // never shorter than 18.
            float thumb = Math.max(18f, gh * gh / (gh + scrollMax));
            float ty = gy + (gh - thumb) * Easing.clamp01(sc / scrollMax);
            Ui.rect(ctx, px + pw - 8f, ty, 2.4f, thumb, 1.2f, DeckStyle.accent(0f, 0.6f));
        }
    }

    private static void drawSoundCard(class_332 ctx, String mode, float x, float y, float mx, float my,
        float hover, boolean active) {
        int fill = active ? DeckStyle.accent(0f, 0.19f)
            : Colors.lerp(0x0FFFFFFF, 0x1AFFFFFF, hover);
        Ui.rect(ctx, x, y, cardW, cardH, 6f, fill);
        Ui.stroke(ctx, x, y, cardW, cardH, 6f, 1f,
            active ? Theme.accent(0f) : DeckStyle.white(0.09f));

        // "none" has nothing to play; every real sound has a button on its right.
        boolean playable = !mode.equals("none");
        // The label leaves room for the play button on playable rows and is ellipsized to fit.
        float labelW = cardW - (playable ? PLAY_SIZE + 18f : 18f);
        String name = Ui.ellipsize(Fonts.BOLD, setting.modeName(mode), 7f, labelW);
        Ui.textMid(ctx, Fonts.BOLD, name, x + 9f, y + cardH * 0.5f, 7f,
            active ? 0xFFF3F5F9 : 0xFFB5BCCA);

        if (!playable) return;
        // playX and playY are shared with mouseClicked, so the drawn button and its hit area
        // coincide.
        float bx = playX(x);
        float by = playY(y);
        boolean onButton = Ui.hover(mx, my, bx, by, PLAY_SIZE, PLAY_SIZE);
        Ui.rect(ctx, bx, by, PLAY_SIZE, PLAY_SIZE, 5f,
            onButton ? Theme.accent(0f) : DeckStyle.accent(0f, 0.24f));
        Ui.icon(ctx, "play", bx + 6f, by + 6f, 9f, onButton ? 0xFF071018 : 0xFFF3F5F9);
    }

    /**
     * Right-aligned 5 units from the card edge. With SOUND_H 30 and PLAY_SIZE 21, playY centres it
     * 4.5 units from the top.
     */
    private static float playX(float cardX) {
        return cardX + cardW - PLAY_SIZE - 5f;
    }

    private static float playY(float cardY) {
        return cardY + (cardH - PLAY_SIZE) * 0.5f;
    }

    private static void drawCard(class_332 ctx, String mode, Kind kind, boolean stagePrep,
        float x, float y, float hover, boolean active) {
        float r = 10f;

        // The picked card always gets the accent glow; other cards get a dark shadow that fades in
        // with hover.
        if (active) {
            Ui.shadow(ctx, x, y, cardW, cardH, r, 10f, DeckStyle.accent(0f, 0.35f));
        } else if (hover > 0.01f) {
            Ui.shadow(ctx, x, y + 2f, cardW, cardH, r, 10f, DeckStyle.black(0.35f * hover));
        }
        Ui.rect(ctx, x, y, cardW, cardH, r, Colors.lerp(DeckStyle.white(0.035f), DeckStyle.white(0.06f), hover));

        // Preview viewport, inset from the card edge.
        float ix = x + 4f;
        float iy = y + 4f;
        float iw = cardW - 8f;
        // The 4-unit top inset ends the viewport exactly at previewH, where the name strip begins.
        float ih = previewH - 4f;

        Ui.pushScissor(ctx, ix, iy, iw, ih);

        switch (kind) {
            case STAGE -> drawStage(ctx, mode, stagePrep, ix, iy, iw, ih);
            case HUD -> drawHud(ctx, mode, ix, iy, iw, ih);
            case PALETTE -> {
                int theme = Theme.paletteColor(mode, false);
                int victim = Theme.paletteColor(mode, true);
                // Background tinted by the first palette colour, with a bar
                // running between both colours.
                Ui.gradV(ctx, ix, iy, iw, ih, 7f, Colors.lerp(0xFF161C28, theme, 0.19f), 0xFF111520);
                float dy = iy + ih / 2f;
                Ui.gradH(ctx, ix + 12f, dy - 6f, iw - 24f, 12f, 6f, theme, victim);
            }
            case BACKDROP -> {
                // kind() returns BACKDROP only for a MenuBackground owner, so this cast holds.
                MenuBackground bg = (MenuBackground) owner;
                if (bg.hasPreview(mode)) bg.drawPreview(ctx, mode, ix, iy, iw, ih);
                else drawPlain(ctx, mode, ix, iy, iw, ih);
            }
            default -> drawPlain(ctx, mode, ix, iy, iw, ih);
        }

        Ui.popScissor(ctx);

        // Name strip under the preview; the picked card gets a check badge.
        float ly = y + previewH + LABEL_H / 2f;
        // 16 extra units are kept free for the check badge on the picked card.
        float labelW = cardW - 20f - (active ? 16f : 0f);
        String name = Ui.ellipsize(Fonts.BOLD, setting.modeName(mode), 6.6f, labelW);
        Ui.textMid(ctx, Fonts.BOLD, name, x + 9f, ly, 6.6f,
            active ? 0xFFF3F5F9 : Colors.lerp(0xFFB5BCCA, 0xFFF3F5F9, hover));

        if (active) {
            float bx = x + cardW - 19f;
            float by = ly - 6f;
            Ui.gradH(ctx, bx, by, 12f, 12f, 6f, Theme.accent(0f), Theme.accent(0.35f));
            Ui.icon(ctx, "check", bx + 3f, by + 3f, 6f, 0xFF071018);
        }

        // Accent border marks the picked card.
        int stroke = active ? Theme.accent(0f) : Colors.lerp(DeckStyle.white(0.06f), DeckStyle.white(0.22f), hover);
        Ui.stroke(ctx, x, y, cardW, cardH, r, active ? 1.4f : 1f, stroke);
    }

    private static void drawStage(class_332 ctx, String mode, boolean prepare, float x, float y, float w, float h) {
        Stage stage = null;
        if (prepare) {
            // Each mode's stage is built the first time its card is visible and stays in STAGES. A
            // stage that has failed, or whose update returns false, is skipped for this frame but
            // kept.
            stage = STAGES.computeIfAbsent(mode, value -> Stage.option(setting, value));
            if (stage.failed() || !stage.update(owner)) stage = null;
        }

        if (stage == null) {
            Ui.gradV(ctx, x, y, w, h, 7f, 0xFF202A3A, 0xFF121822);
            // Fallback tile when no live stage can be shown.
            String note = Ui.ellipsize(Fonts.REGULAR, Lang.get("wifi.ui.stage.none"), 5f, w - 10f);
            Ui.textCenter(ctx, Fonts.REGULAR, note, x + w / 2f, y + h / 2f, 5f, 0xFF7E8696);
            return;
        }

        StageView.draw(ctx, stage, x, y, w, h);
        stage.drawOverlay(ctx, x, y, w, h);

        // Dim the scene by the stage's fade amount, inside the scissored tile.
        float dim = stage.fade();
        if (dim > 0.01f) Ui.rect(ctx, x, y, w, h, 0f, Colors.withAlpha(0xFF0C1019, Math.min(1f, dim)));
    }

    // The card previews the HUD element itself, drawn with the option swapped in
    // for the duration of the draw.
    private static void drawHud(class_332 ctx, String mode, float x, float y, float w, float h) {
        Ui.gradV(ctx, x, y, w, h, 7f, 0xFF202A3A, 0xFF121822);

        HudModule hud = (HudModule) owner;
        // The 0.05 floor keeps the divisions below away from zero.
        float hs = Math.max(0.05f, hud.scale.f());
        // Unscaled size of the element, with a fallback when it reports none.
        float hw = hud.scaledWidth() / hs;
        float hhh = hud.scaledHeight() / hs;
        // Written as !(x > 1) so a NaN size also takes the 40 by 12 fallback.
        if (!(hw > 1f) || !(hhh > 1f)) { hw = 40f; hhh = 12f; }

        // For a 201.5 by 113 viewport and the fallback size: min(187.5 / 40, 103 / 12) = 4.69,
        // which is capped to 2.2.
        float s = Math.min(2.2f, Math.min((w - 14f) / hw, (h - 10f) / hhh));
        // swapRaw returns the previous raw value. It is restored in finally, so even a draw that
        // throws leaves the setting's own value in place.
        String old = setting.swapRaw(mode);
        Ui.push(ctx);
        try {
            Ui.translate(ctx, x + (w - hw * s) / 2f, y + (h - hhh * s) / 2f);
            Ui.scale(ctx, s, s);
            hud.drawStyled(ctx, 1f, true);
        } catch (RuntimeException ignored) {
            // A style that fails to draw just leaves the card empty.
        } finally {
            Ui.pop(ctx);
            setting.swapRaw(old);
        }
    }

    private static void drawPlain(class_332 ctx, String mode, float x, float y, float w, float h) {
        int pick = Math.max(0, setting.modes.indexOf(mode));
        // Spreads the accent by position: with 5 modes, the third gets t = 2 / 4 = 0.5.
        float t = setting.modes.size() > 1 ? pick / (float) (setting.modes.size() - 1) : 0f;
        Ui.gradV(ctx, x, y, w, h, 7f, Colors.withAlpha(Theme.accent(t), 0.22f), Colors.withAlpha(0x0E131C, 0.95f));
        Ui.circleGlow(ctx, x + w / 2f, y + h * 0.42f, 6f, Math.min(w, h) * 0.45f, DeckStyle.accent(t, 0.18f));
        // Sound settings get a music icon, everything else a generic one.
        String glyph = setting.id.contains("sound") ? "music" : "layers";
        Ui.icon(ctx, glyph, x + w / 2f - 7f, y + h * 0.42f - 13f, 14f, DeckStyle.white(0.75f));
        Ui.textCenter(ctx, Fonts.BOLD, Ui.ellipsize(Fonts.BOLD, setting.modeName(mode), 8f, w - 12f),
            x + w / 2f, y + h * 0.42f + 12f, 8f, 0xFFF3F5F9);
    }

    private static float clamp(float value, float max) {
        // Non-finite input yields 0; otherwise, for example, clamp(-30, 200) = 0 and clamp(250,
        // 200) = 200.
        if (!Float.isFinite(value) || !Float.isFinite(max)) return 0f;
        return Math.max(0f, Math.min(value, max));
    }

    /**
     * Coordinates are divided by the k of the last render. Every click is consumed while open, so
     * nothing under the gallery receives it.
     */
    public static boolean mouseClicked(double rawX, double rawY, int button) {
        if (setting == null) return false;
        float mx = (float) rawX / k;
        float my = (float) rawY / k;

        float closeW = 18f;
        float closeX = px + pw - 20f - closeW;
        float closeY = py + 18f;
        boolean inPanel = Ui.hover(mx, my, px, py, pw, ph);

        // A click anywhere outside the panel closes the gallery, just as the close button does.
        if (!inPanel || Ui.hover(mx, my, closeX, closeY, closeW, closeW)) {
            close();
            ClickGuiScreen.click(false);
            return true;
        }

        // Clicks inside the panel but outside any card or button do nothing.
        if (setting instanceof KillSoundSetting && button == 0) {
            String folder = Lang.get("wifi.module.hit_sounds.open_folder");
            float fw = Ui.width(Fonts.REGULAR, folder, 6.5f) + 14f;
            // Rebuilds drawHeader's folder button: closeX minus 10 + 150 + 8 minus its width.
            float fx = closeX - 168f - fw;
            if (Ui.hover(mx, my, fx, closeY, fw, closeW)) {
                CustomSounds.openFolder();
                return true;
            }
        }

        // Clicks on the header area or the panel margins are consumed without effect.
        if (!Ui.hover(mx, my, gx - 4f, gy, gw + 8f, gh)) return true;

        float sc = scroll.get();
        for (int i = 0; i < shown.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            float cx = gx + col * (cardW + gap);
            // Same position formula as drawGrid, so a click lands on the card drawn there.
            float cy = gy + 4f + row * (cardH + gap) - sc;
            if (Ui.hover(mx, my, cx, cy, cardW, cardH)) {
                String mode = shown.get(i);

                if (setting instanceof KillSoundSetting) {
                    // Only the left button picks or plays a sound.
                    if (button != 0) return true;
                    if (!mode.equals("none") && Ui.hover(mx, my, playX(cx), playY(cy), PLAY_SIZE, PLAY_SIZE)) {
                        // Starting a preview drops the pending steps of any earlier one, so two
                        // previews never interleave.
                        SOUND_CUES.clear();
                        if (owner instanceof KillEffects kills) {
                            double now = Frame.time();
                            // previewSound hands back each step with a delay; it is queued at now
                            // + delay, and render() fires it when due.
                            kills.previewSound(mode, (delay, play) -> SOUND_CUES.add(new SoundCue(now + delay.floatValue(), play)));
                        }
                        return true;
                    }
                }

                // Anywhere else on a card picks it; sound rows reach this only with the left
                // button.
                pick(mode);
                return true;
            }
        }
        return true;
    }

    private static void pick(String mode) {
        // set is skipped when the mode is already chosen, but the click sound still plays and the
        // gallery still closes.
        if (!setting.is(mode)) setting.set(mode);
        ClickGuiScreen.click(true);
        close();
    }

    public static boolean mouseScrolled(double amount) {
        if (setting == null) return false;
        // One wheel unit moves 40 virtual units, and positive amounts scroll up. Non-finite
        // amounts are ignored, but the event is still consumed.
        if (Double.isFinite(amount)) scrollTarget = clamp(scrollTarget - (float) amount * 40f, scrollMax);
        return true;
    }

    public static boolean keyPressed(int keyCode, boolean control) {
        if (setting == null) return false;
        // GLFW Escape closes before the search editor can see the key.
        if (keyCode == 256) {
            close();
            return true;
        }
        // The search editor gets keys first; anything it handles stops here.
        if (SEARCH_EDIT.handle(keyCode, control, search, OptionGallery::changeSearch)) return true;
        // Enter picks the first match of a search.
        if (keyCode == 257 || keyCode == 335) {
            int hit = shown.size();
            if (!search.isEmpty() && hit > 0) pick(shown.get(0));
        }
        // All remaining keys are consumed while the gallery is open.
        return true;
    }

    public static boolean charTyped(String chars) {
        if (setting == null) return false;
        if (chars == null || chars.isEmpty()) return true;
        // Whitespace alone doesn't start a search.
        if (search.isEmpty() && chars.isBlank()) return true;
        // Every edit goes through changeSearch, so typing always returns the list to the top.
        SEARCH_EDIT.insert(search, chars, OptionGallery::changeSearch);
        return true;
    }

    /**
     * The single place search changes; it drops any selection and sends the scroll target back to
     * 0.
     */
    private static void changeSearch(String value) {
        SEARCH_EDIT.deselect();
        search = value;
        scrollTarget = 0f;
    }

}
