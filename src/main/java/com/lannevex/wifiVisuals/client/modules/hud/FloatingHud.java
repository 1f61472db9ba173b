/*
 * Draws a pill-shaped HUD island that lines up toggleable parts (clock, music, bars, lyrics,
 * health, potions, cooldowns, armor, coordinates and readouts) in the fixed ORDER, and lets other
 * HUD modules dock into it. Each frame, draw asks parts for Part records, each holding a target
 * width and a drawer lambda. Per-key PartState springs animate presence and width, and the island
 * width follows their eased sum. A second pass lays out and draws every part centred in its slot.
 * Potions, cooldowns and gear use keyed Row cells so single items slide and fade, and Roll
 * animates text changes glyph by glyph, while dock, undock, heldBy and the editor hooks
 * (editorState, partAt, partBounds) tie the island to source modules and the HUD editor.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.compat.Gui;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.core.util.Spring;
import com.lannevex.wifiVisuals.client.hud.CooldownTracker;
import com.lannevex.wifiVisuals.client.hud.CoverArt;
import com.lannevex.wifiVisuals.client.hud.Glass;
import com.lannevex.wifiVisuals.client.hud.HudClicks;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.lyrics.LyricsProvider;
import com.lannevex.wifiVisuals.client.lyrics.MediaWatcher;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.SdfFont;
import com.lannevex.wifiVisuals.client.render.ui.TextFx;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_1293;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * An island HUD that composes spring-animated parts of the enabled module combination into one
 * panel.
 */
@Environment(EnvType.CLIENT)
public class FloatingHud extends HudModule {

    /**
     * Each toggle's name is a part key: it appears in ORDER and has a case in setting(String),
     * which parts and draw call with these keys every frame.
     */
    public final BoolSetting clock   = add((BoolSetting) new BoolSetting("clock", true).section("wifi.section.content"));
    public final BoolSetting music   = add(new BoolSetting("music", true));
    public final BoolSetting lyrics  = add(new BoolSetting("lyrics", true));
    public final BoolSetting bars    = add(new BoolSetting("bars", true));
    public final BoolSetting potions = add(new BoolSetting("potions", true));
    public final BoolSetting cooldowns = add(new BoolSetting("cooldowns", true));
    public final BoolSetting health  = add(new BoolSetting("health", false));
    public final BoolSetting armor   = add(new BoolSetting("armor", false));
    public final BoolSetting coords  = add(new BoolSetting("coords", false));
    public final BoolSetting ping    = add(new BoolSetting("ping", false));
    public final BoolSetting fps     = add(new BoolSetting("fps", false));
    public final BoolSetting tps     = add(new BoolSetting("tps", false));
    public final BoolSetting nick    = add(new BoolSetting("nick", false));
    public final BoolSetting server  = add(new BoolSetting("server", false));
    /**
     * Read only when no MediaCard is docked on the music part; parts then passes
     * source.is("spotify") to the media watcher to pick the track.
     */
    public final ModeSetting source  = add(new ModeSetting("source", "any_player", "spotify", "any_player"));

    /**
     * H is the default island height, PAD the inner padding on the left and right, and GAP the
     * room between two neighbouring visible parts, where the divider line is drawn.
     */
    private static final float H = 20f, PAD = 8f, GAP = 9f;
    /**
     * Fixes the left-to-right order for width summing, drawing and hit-testing; a Part whose key
     * is not listed here is never laid out or drawn.
     */
    private static final List<String> ORDER = List.of(
            "clock", "music", "bars", "lyrics",
            "health", "potions", "cooldowns", "armor",
            "coords", "ping", "fps", "tps", "nick", "server");

    /** Source module id -> island part key. */
    private static final Map<String, String> DOCK = Map.of(
            "potion_hud", "potions", "cooldowns", "cooldowns", "media_card", "music",
            "health_hud", "health", "armor_hud", "armor", "info_hud", "coords");
    /** Island part key -> source module id, including every readout kind. */
    private static final Map<String, String> DOCKED_IDS = dockedIds();

    /**
     * Inverts DOCK into part key -> module id, then adds each readout kind's slot -> module id. A
     * later put replaces an earlier one for the same key, so a readout kind sharing a part key
     * with DOCK wins that entry. Map.copyOf returns an unmodifiable map.
     */
    private static Map<String, String> dockedIds() {
        Map<String, String> m = new java.util.HashMap<>();
        DOCK.forEach((id, part) -> m.put(part, id));
        for (HudReadout.Kind kind : HudReadout.Kind.values()) m.put(kind.slot, kind.moduleId);
        return Map.copyOf(m);
    }
    /**
     * The four equipment slots added to the gear row, in this order, after the main and off hand.
     */
    private static final class_1304[] ARMOR = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166};
    /**
     * LYRIC_MAX caps a lyric's width, and LYRIC_SIZE is the full font size. One row may shrink to
     * 6.1. A two-row layout is capped at 5.6 and floored at 4.8.
     */
    private static final float LYRIC_MAX = 210f, LYRIC_SIZE = 7f, LYRIC_MIN_ONE_ROW = 6.1f,
            LYRIC_TWO_ROWS = 5.6f, LYRIC_MIN_TWO_ROWS = 4.8f;

    // shared spring presets: one "feel" for every morphing width, spacing, and appearance
    private static Spring presence() { return new Spring(0f, 170f, 2f * (float) Math.sqrt(170)); }
    /**
     * Damping is 1.6·√stiffness, against 2·√stiffness in presence(); for stiffness 230 that is
     * about 24.3 instead of 30.3.
     */
    private static Spring springy(float v, float stiffness) {
        return new Spring(v, stiffness, 1.6f * (float) Math.sqrt(stiffness));
    }
    private static float clamp(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    /**
     * Fraction to move toward a target this frame, independent of frame rate: with rate 14 and dt
     * = 1/60 it gives 1 − e^(−0.233) ≈ 0.21. A zero dt gives 0, so nothing moves.
     */
    private static float ease(float dt, float rate) { return 1f - (float) Math.exp(-rate * dt); }

    /**
     * left is the slot's left edge and cy its vertical centre. width is the part's full, unshrunk
     * width, and k is the eased reveal factor from draw, between 0 and 1.
     */
    @FunctionalInterface @Environment(EnvType.CLIENT)
    private interface Drawer { void draw(class_332 ctx, float left, float cy, float width, float k); }
    /**
     * One frame's request for a part: its key, its target width and its drawer. parts rebuilds the
     * list every frame.
     */
    @Environment(EnvType.CLIENT)
    private record Part(String key, float width, Drawer drawer) { }

    /**
     * Per-part animation state: presence, width, editor highlight and drop, the enabled fade, and
     * the slot laid out in the last frame.
     */
    @Environment(EnvType.CLIENT)
    private static final class PartState {
        /**
         * Targets 1 while parts requests the part and 0 otherwise. draw removes the state once
         * this falls below 0.004 with no request.
         */
        final Spring in = presence();
        /**
         * Created on the first request, already at that width. The part grows in through presence
         * (slot = width × presence), not from zero width.
         */
        Spring w;
        /**
         * Editor hover glow and drop-target glow, driven from hoverKey and dropKey in draw.
         */
        final Anim highlight = new Anim(0f, 14f);
        final Anim drop = new Anim(0f, 12f);
        /** Follows the part's setting; a disabled part fades instead of vanishing. */
        final Anim real = new Anim(1f, 10f);
        /**
         * drawer is the last one requested, and it is kept so a part still fading out can be
         * drawn. x and slot are written by draw's second pass and read by partAt, partBounds, the
         * media flyout and clickMedia.
         */
        Drawer drawer; float x, slot;
    }

    /**
     * A keyed horizontal row of cells whose positions and presence are spring-animated.
     */
    @Environment(EnvType.CLIENT)
    private static final class Row<T> {
        @Environment(EnvType.CLIENT)
        final class Cell {
            /**
             * Each cell has its own presence spring, a position spring at stiffness 230 and a text
             * Roll. bar stays −1 until drawArmor first sets it to the real durability.
             */
            final Spring in = presence(), x = springy(0f, 230f);
            final Roll text = new Roll();
            float bar = -1f;
            T item; float w; boolean live;
        }
        /**
         * Keyed by the caller's item key; insertion order is also draw order. Cells are removed
         * only once they have faded out.
         */
        final Map<Object, Cell> cells = new LinkedHashMap<>();

        /**
         * Returns the summed widths of the live items plus the gaps between them. For two items of
         * widths 20 and 25 with gap 6, x ends at 51 and the result is 45. An empty list returns 0
         * but still advances and fades the old cells. If two items share a key, they share one
         * cell, which ends at the later slot, yet both widths are counted.
         */
        float layout(List<T> items, Function<T, Object> key, ToDoubleFunction<T> width, float gap,
                     float dt) {
            // Cells start each pass as not live; any key not seen again below fades out.
            for (Cell c : cells.values()) c.live = false;
            float x = 0;
            for (T it : items) {
                Object k = key.apply(it);
                Cell c = cells.get(k);
                // A new cell is snapped to its slot so it appears in place instead of sliding in
                // from 0.
                if (c == null) { c = new Cell(); c.x.snap(x); cells.put(k, c); }
                c.item = it; c.live = true;
                c.w = (float) width.applyAsDouble(it);
                c.x.target(x);
                x += c.w + gap;
            }
            // advance every cell and drop the ones that have faded out
            Iterator<Cell> i = cells.values().iterator();
            while (i.hasNext()) {
                Cell c = i.next();
                c.in.target(c.live ? 1f : 0f);
                c.in.update(dt);
                c.x.update(dt);
                // Cells are removed only after they stop being live and their presence has faded
                // below 0.004.
                if (!c.live && c.in.get() < 0.004f) i.remove();
            }
            return items.isEmpty() ? 0f : x - gap;
        }
    }

    /**
     * Text roll state: the previous and current value and when the change happened. Rapid changes
     * shorten the transition.
     */
    @Environment(EnvType.CLIENT)
    private static final class Roll {
        /**
         * at and last start 10 s in the past, so a new Roll reports a finished transition until
         * its first change.
         */
        String cur = "", prev = "";
        double at = -10, last = -10;
        float dur = 0.3f;
        void set(String s) {
            if (s.equals(cur)) return;
            double now = Frame.time();
            // The transition lasts 0.7 × the time since the previous change, clamped to 0.07–0.3
            // s. Changes 0.2 s apart roll in 0.14 s, and changes once a second take the full 0.3
            // s.
            dur = (float) Math.max(0.07, Math.min(0.3, (now - last) * 0.7));
            last = now;
            // The first value sets prev to itself, so nothing rolls in from an empty string.
            prev = cur.isEmpty() ? s : cur;
            cur = s;
            at = now;
        }
        /**
         * Eased progress of the current change, from 0 to 1.
         */
        float k() { return Easing.outCubic((float) Math.min(1, (Frame.time() - at) / dur)); }
    }

    @Environment(EnvType.CLIENT)
    private record Gear(String slot, class_1799 stack) { }

    /** Text packed once per lyric line into a single- or balanced-two-row layout. */
    @Environment(EnvType.CLIENT)
    private record LyricLayout(String text, String[] rows, float size, float width) {
        /**
         * No rows and zero width; lyricRows returns at once for it.
         */
        static final LyricLayout EMPTY = new LyricLayout("", new String[0], 7f, 0);

        /**
         * Lays out a lyric line. At size 7, a line up to LYRIC_MAX wide is kept as one row.
         * Otherwise the size is scaled down in proportion: a 240-wide line gives 210·7/240 =
         * 6.125, still one row. A 300-wide line gives 4.9, below 6.1, so it splits into two rows
         * if it has at least two words. A single long word stays one row at size 6.1 and is
         * ellipsized to LYRIC_MAX.
         */
        static LyricLayout of(String text) {
            if (text.isEmpty()) return EMPTY;
            float w = Ui.width(Fonts.BOLD, text, 7f);
            if (w <= LYRIC_MAX) return new LyricLayout(text, new String[] { text }, 7f, w);
            float size = LYRIC_MAX * LYRIC_SIZE / w;
            String[] words = text.split("\\s+");
            if (size >= LYRIC_MIN_ONE_ROW || words.length < 2) {
                size = Math.max(size, LYRIC_MIN_ONE_ROW);
                String row = Ui.ellipsize(Fonts.BOLD, text, size, LYRIC_MAX);
                return new LyricLayout(text, new String[] { row }, size,
                        Math.min(LYRIC_MAX, Ui.width(Fonts.BOLD, row, size)));
            }
            String top = text, bottom = ""; float best = Float.MAX_VALUE;
            // Tries every split between words, measured at size 1, and keeps the split whose wider
            // row is narrowest. On a tie, the earliest split stays.
            for (int i = 1; i < words.length; i++) {
                String a = String.join(" ", Arrays.copyOfRange(words, 0, i));
                String b = String.join(" ", Arrays.copyOfRange(words, i, words.length));
                float m = Math.max(Ui.width(Fonts.BOLD, a, 1f), Ui.width(Fonts.BOLD, b, 1f));
                if (m < best) { best = m; top = a; bottom = b; }
            }
            // Size is LYRIC_MAX over the best unit width, clamped to 4.8–5.6. A best width of 40
            // gives 5.25. The 0.001 floor keeps the division finite.
            size = Math.max(LYRIC_MIN_TWO_ROWS,
                    Math.min(LYRIC_TWO_ROWS, LYRIC_MAX / Math.max(0.001f, best)));
            // Both rows are ellipsized anyway, because the 4.8 floor can still leave a row wider
            // than LYRIC_MAX.
            top = Ui.ellipsize(Fonts.BOLD, top, size, LYRIC_MAX);
            bottom = Ui.ellipsize(Fonts.BOLD, bottom, size, LYRIC_MAX);
            float rw = Math.max(Ui.width(Fonts.BOLD, top, size), Ui.width(Fonts.BOLD, bottom, size));
            return new LyricLayout(text, new String[] { top, bottom }, size, Math.min(LYRIC_MAX, rw));
        }
    }

    /**
     * Animation state per part key. draw, partAt and partBounds always walk ORDER rather than this
     * map's own order.
     */
    private final Map<String, PartState> states = new LinkedHashMap<>();
    private final Row<class_1293> effectRow = new Row<>();
    private final Row<CooldownTracker.Entry> cooldownRow = new Row<>();
    private final Row<Gear> gearRow = new Row<>();
    private final Roll clockRoll = new Roll();
    private final Roll hpRoll = new Roll();
    private final Roll absorbRoll = new Roll();
    private final Roll coordRoll = new Roll();
    private final MediaWatcher media = MediaWatcher.shared();
    /**
     * Smoothed heights, from 0 to 1, of the four music bars.
     */
    private final float[] barLevel = new float[4];
    /**
     * The current and previous lyric layouts and the time the line last changed; drawLyric
     * animates the old line out and the new one in from lineAt.
     */
    private LyricLayout line = LyricLayout.EMPTY, lastLine = LyricLayout.EMPTY;
    private double lineAt = -10;
    // per-track caches so titles are not re-measured every frame
    private int lineIdx = -1;
    private String lineTrack;
    /**
     * Last seen track and the time it was seen; parts keeps showing it through gaps shorter than 2
     * s.
     */
    private MediaWatcher.Track heldTrack;
    private double heldAt = -10;
    /**
     * Title and artist text with their fitted strings and widths; parts measures them again only
     * when title or artist changes, and drawMusic reuses the results.
     */
    private String trackTitle = "", trackArtist = "", fittedTitle = "", fittedArtist = "";
    private float titleWidth, songWidth;
    /**
     * Set by parts each frame and read by drawMediaFlyout; both are null unless a MediaCard is
     * docked and music shows.
     */
    private MediaCard dockMedia;
    private MediaWatcher.Track dockTrack;
    /**
     * lastHp −1 means no health reading yet. hurt is set to 1 when health drops and then decays,
     * scaling and tinting the heart.
     */
    private int lastHp = -1;
    private float hurt;
    /**
     * lastFrame −1 marks the first frame. dt is this frame's step, shared by every spring and
     * smoothing call.
     */
    private double lastFrame = -1;
    private float dt;
    // editor drag state, handed over through editorState
    private String dropKey, pulledKey, hoverKey;
    private boolean inviting, pulledOut;
    /**
     * invite glows the whole island while the editor offers it a module; dropGlow glows it while a
     * part is the drop target.
     */
    private final Anim invite = new Anim(0f, 8f), dropGlow = new Anim(0f, 12f);

    public FloatingHud() {
        super("floating_hud", "layers", 4, 0, 5);
        usePanelStyle();
    }

    /** Keeps the media watcher running while any music part is enabled. */
    @Override
    public void onTick() {
        // The watcher is kept running while any of the three music-driven parts is on, even if the
        // island is drawn elsewhere.
        if (music.on() || lyrics.on() || bars.on()) media.keepRunning();
    }

    /** The registered island module, or {@code null} while modules are not loaded. */
    public static FloatingHud get() {
        // Returns null until the module list exists.
        return Wifi.modules() == null ? null : Wifi.modules().get(FloatingHud.class);
    }

    /** The island part backed by a source module, or {@code null} for solo-surface modules. */
    public static String partFor(HudModule m) {
        // Readouts carry their own slot; other modules are looked up by id in DOCK, giving null
        // for ids not listed there.
        if (m instanceof HudReadout readout) return readout.slot();
        return m == null ? null : DOCK.get(m.id);
    }

    /** Whether the enabled island is currently carrying this source module. */
    public static boolean holds(HudModule m) {
        // True only when the module is flagged docked, maps to a part, the island exists, is not
        // the module itself and is enabled, and that part's toggle is on.
        if (m == null || !m.docked()) return false;
        String key = partFor(m);
        FloatingHud f = get();
        return key != null && f != null && f != m && f.isEnabled() && f.setting(key).on();
    }

    /** Every part maps to one existing toggle. */
    @Override
    public BoolSetting setting(String key) {
        // Throws for any key without a toggle; callers pass ORDER keys, DOCK values or readout
        // slots.
        return switch (key) {
            case "clock" -> clock; case "music" -> music; case "lyrics" -> lyrics;
            case "bars" -> bars; case "potions" -> potions; case "cooldowns" -> cooldowns;
            case "health" -> health; case "armor" -> armor; case "coords" -> coords;
            case "ping" -> ping; case "fps" -> fps; case "tps" -> tps;
            case "nick" -> nick; case "server" -> server;
            default -> throw new IllegalArgumentException(key);
        };
    }

    /** Absorb a source module: enable its part and mark the module docked. */
    public void dock(HudModule m) {
        // Does nothing for modules without a part and for the island itself. Otherwise it turns
        // the part's toggle on, flags the module docked and calls Wifi.markDirty().
        String key = partFor(m);
        if (key == null || m == this) return;
        setting(key).set(true);
        m.setDocked(true);
        Wifi.markDirty();
    }

    /** Release a docked module and disable its part. */
    public void undock(HudModule m) {
        // Does the reverse of dock: clears the docked flag, turns the toggle off and calls
        // Wifi.markDirty().
        String key = partFor(m);
        if (key == null) return;
        m.setDocked(false);
        setting(key).set(false);
        Wifi.markDirty();
    }

    /**
     * The source module currently carrying a part, or {@code null} while the part stands alone.
     * A source counts only while it is enabled and docked.
     */
    public HudModule heldBy(String key) {
        // Looks up the source id from DOCKED_IDS and resolves it by id. It returns a module only
        // when the island is enabled, the part's toggle is on, and that module is a HudModule that
        // is both enabled and docked.
        if (key == null || Wifi.modules() == null || !isEnabled() || !setting(key).on()) return null;
        String id = DOCKED_IDS.get(key);
        return id != null && Wifi.modules().byId(id) instanceof HudModule h
                && h.isEnabled() && h.docked() ? h : null;
    }

    /** Whether the pointer is over the island body, widened by a margin. */
    public boolean over(double mx, double my, float sw, float sh, float margin) {
        // Tests the island's screen rectangle grown by margin on every side.
        return Ui.hover(mx, my, screenX(sw) - margin, screenY(sh) - margin,
                scaledWidth() + margin * 2f, scaledHeight() + margin * 2f);
    }

    /** Hit-test one visible part slot from the same layout used by the renderer. */
    public String partAt(double mx, double my, float sw, float sh) {
        // Only parts whose presence target is at least 0.5, meaning those requested last frame,
        // can be hit. Each slot is widened by half a gap on both sides, so the space between two
        // parts is split between them with no dead zone. The x and slot values come from the last
        // drawn frame.
        float s = scale.f();
        float ox = screenX(sw), oy = screenY(sh);
        if (my < oy || my > oy + height * s) return null;
        for (String key : ORDER) {
            PartState st = states.get(key);
            if (st == null || st.in.target() < 0.5f) continue;
            float x0 = ox + (st.x - GAP * 0.5f) * s, x1 = ox + (st.x + st.slot + GAP * 0.5f) * s;
            if (mx >= x0 && mx < x1) return key;
        }
        return null;
    }

    /** One part's live slot in screen px, for the editor's gesture lines. */
    public float[] partBounds(String key, float sw, float sh) {
        // Falls back to the whole island's bounds when the key has no state.
        PartState st = states.get(key);
        float s = scale.f(), ox = screenX(sw), oy = screenY(sh);
        if (st == null) return new float[] { ox, oy, scaledWidth(), scaledHeight() };
        return new float[] { ox + st.x * s, oy, st.slot * s, height * s };
    }

    /** Hand the island the editor session's state so it can present it. */
    public void editorState(String drop, boolean inviting, String pulled, boolean out, String hover) {
        this.dropKey = drop; this.inviting = inviting;
        this.pulledKey = pulled; this.pulledOut = out; this.hoverKey = hover;
    }

    /**
     * Returns 0 on the first call and clamps every step to 0–0.1 s, so a 0.5 s stall advances the
     * springs by only 0.1 s instead of making them jump.
     */
    private float frameDt() {
        double now = Frame.time();
        float d = lastFrame < 0 ? 0 : (float) Math.min(0.1, Math.max(0, now - lastFrame));
        lastFrame = now;
        return d;
    }

    @Override
    public void draw(class_332 ctx, float tickDelta, boolean editor) {
        dt = frameDt();
        // Outside the editor, drag state is cleared each frame so no stale highlight or preview
        // survives a closed editor.
        if (!editor) editorState(null, false, null, false, null);
        List<Part> parts = parts(tickDelta, editor);
        Map<String, Part> wanted = new HashMap<>();
        for (Part p : parts) wanted.put(p.key(), p);
        // spring every part's width and presence; the island's width follows their sum
        float total = PAD * 2f, before = 0f;
        for (String key : ORDER) {
            Part p = wanted.get(key);
            PartState s = states.get(key);
            // Keys with neither a request nor a state take no room.
            if (s == null && p == null) continue;
            if (s == null) {
                s = new PartState();
                // born with its module already off: appear truly empty, not flash the glyph
                if (!setting(key).on()) s.real.snap(0f);
                states.put(key, s);
            }
            if (p != null) {
                s.drawer = p.drawer();
                // Music and lyrics get a width spring of stiffness 190 with 2·√190 damping; every
                // other part uses springy at 210. Each starts at its first requested width.
                if (s.w == null) s.w = key.equals("lyrics") || key.equals("music")
                        ? new Spring(p.width(), 190f, 2f * (float) Math.sqrt(190)) : springy(p.width(), 210f);
                s.w.target(p.width());
            }
            s.in.target(p != null ? 1f : 0f);
            s.in.update(dt);
            s.w.update(dt);
            float e = clamp(s.in.get());
            // A part that is no longer requested is dropped once its presence falls below 0.004.
            if (p == null && e < 0.004f) { states.remove(key); continue; }
            total += Math.max(0, s.w.get()) * e + GAP * e * Math.min(1f, before);
            before += e;
        }
        // The server part may need its readout, docked or previewed, to size the island's height.
        HudReadout serverWidget = wanted.containsKey("server") ? serverReadout(editor) : null;
        // a docked server readout may need more height than the standard island
        float islandH = serverWidget == null ? H : Math.max(H, serverWidget.contentHeight() + 4f);
        // The width is at least the height, so an island with no parts is a circle.
        float w = Math.max(islandH, total);
        // resizing can move the anchored origin; offset this frame by the shift
        float placedX = screenX(ctx.method_51421()), placedY = screenY(ctx.method_51443());
        size(w, islandH);
        Ui.push(ctx);
        Ui.translate(ctx, (screenX(ctx.method_51421()) - placedX) / scale.f(),
                (screenY(ctx.method_51443()) - placedY) / scale.f());
        int accent = Theme.accent(0);
        invite.target(editor && inviting ? 1f : 0f);
        dropGlow.target(editor && dropKey != null ? 1f : 0f);
        float inv = invite.update(dt), dg = dropGlow.update(dt);
        // Pulses between 0.3 and 1.0 at 4 rad/s, about one cycle every 1.57 s.
        float pulse = 0.65f + 0.35f * (float) Math.sin(Frame.time() * 4.0);
        if (inv > 0.01f || dg > 0.01f) { // editor drags: glow while inviting or targeted
            Ui.shadow(ctx, 0, 0, w, islandH, islandH / 2f, 8f + 6f * dg,
                    Colors.withAlpha(accent, 0.22f * inv * pulse + 0.4f * dg));
        }
        Glass.panel(ctx, 0, 0, w, islandH, islandH / 2f, !HudClicks.active());
        if (inv > 0.01f || dg > 0.01f) {
            // As the drop glow rises, the invite part of the outline fades, so at dg = 1 the
            // stroke is the solid 0.75-alpha drop outline.
            Ui.stroke(ctx, 0, 0, w, islandH, islandH / 2f, 1f,
                    Colors.withAlpha(accent, 0.35f * inv * pulse * (1 - dg) + 0.75f * dg));
        }
        // Repeats the gap rule of the width pass, so the drawn slots add up to the total that
        // sized the island.
        float x = PAD, before2 = 0f;
        for (String key : ORDER) {
            PartState s = states.get(key);
            if (s == null || s.drawer == null) continue;
            float e = clamp(s.in.get());
            float g = GAP * e * Math.min(1f, before2);
            if (g > 0.01f) { // divider between neighbouring parts
                // The divider is centred in the gap, inset 6 px from top and bottom, and fades
                // with both the part's presence and what came before it.
                Ui.rect(ctx, x + g * 0.5f - 0.4f, 6f, 0.8f, islandH - 12f, 0.4f,
                        Colors.withAlpha(0xFFFFFF, 0.10f * e * Math.min(1f, before2)));
                x += g;
            }
            // The slot shrinks with presence, but the drawer still gets the full width, and it is
            // drawn scaled down around the slot's centre.
            float full = Math.max(0, s.w.get());
            float slot = full * e;
            s.x = x; s.slot = slot; // raw x + true slot: gesture lines need the gap's centre
            s.highlight.target(editor && key.equals(hoverKey) ? 1f : 0f);
            s.drop.target(editor && key.equals(dropKey) ? 1f : 0f);
            float hl = s.highlight.update(dt), dp = s.drop.update(dt);
            if (hl > 0.01f) Ui.rect(ctx, x - 4f, 3f, slot + 8f, islandH - 6f, (islandH - 6f) / 2f,
                    Colors.withAlpha(0xFFFFFF, 0.08f * hl));
            if (dp > 0.01f) {
                Ui.rect(ctx, x - 4f, 3f, slot + 8f, islandH - 6f, (islandH - 6f) / 2f, Colors.withAlpha(accent, 0.16f * dp));
                Ui.stroke(ctx, x - 4f, 3f, slot + 8f, islandH - 6f, (islandH - 6f) / 2f, 0.8f, Colors.withAlpha(accent, 0.6f * dp));
            }
            // Content stays hidden until presence passes 0.4 and then eases in over the rest. At e
            // = 0.7 the input to smooth is 0.5.
            float k = Easing.smooth((e - 0.4f) / 0.6f);
            // A part whose toggle is off but still requested, as an editor drop preview, is drawn
            // at 60% alpha.
            s.real.target(setting(key).on() ? 1f : 0f);
            float real = s.real.update(dt);
            if (k > 0.003f) { // centred growth, so siblings relax around the change
                Ui.push(ctx);
                Ui.translate(ctx, x + slot / 2f, islandH / 2f);
                Ui.scale(ctx, 0.75f + 0.25f * Easing.outCubic(e));
                Ui.pushAlpha(k * (0.6f + 0.4f * real)); // disabling dissolves, never blinks
                // The origin is now the slot's centre, so the drawer's left edge is −full/2.
                s.drawer.draw(ctx, -full / 2f, 0f, full, k);
                Ui.popAlpha();
                Ui.pop(ctx);
            }
            x += slot; before2 += e;
        }
        drawMediaFlyout(ctx, editor, w);
        Ui.pop(ctx);
    }

    /** Shows the docked media card as a flyout while the pointer is over its slot or the open
     * flyout. */
    private void drawMediaFlyout(class_332 ctx, boolean editor, float islandWidth) {
        // The clickable flag is cleared each frame and set again only when the flyout is drawn.
        // wasOpen lets the pointer move from the slot onto an open flyout without it closing.
        boolean wasOpen = mediaClickable;
        mediaClickable = false;
        if (editor || !HudClicks.active() || dockTrack == null) return;
        PartState state = states.get("music");
        // The flyout waits until the music part is at least 40% present.
        if (state == null || state.in.get() < 0.4f) return;
        MediaCard card = dockMedia;
        float s = scale.f(), sw = ctx.method_51421(), sh = ctx.method_51443();
        float ox = screenX(sw), oy = screenY(sh), w = card.dockWidth(), h = card.dockHeight();
        // The flyout is centred under the music slot and clamped to a 3 px screen margin. With sw
        // = 400 and a card 150 px wide on screen, left can be at most 247.
        float left = Math.min(Math.max(3f, ox + state.x * s + (state.slot - w) * s * 0.5f), Math.max(3f, sw - w * s - 3f));
        float top = oy + (height + 4f) * s;
        // It sits 4 units below the island and flips above only when it would overflow the bottom
        // and there is room above.
        if (top + h * s > sh - 3f && oy - (h + 4f) * s >= 3f) top = oy - (h + 4f) * s;
        // The hover band spans both the island and the flyout, including the gap between them, so
        // crossing that gap keeps it open.
        float lower = Math.max(oy + height * s, top + h * s), upper = Math.min(oy, top);
        double mx = Mc.mouseX(), my = Mc.mouseY();
        // The slot hover area starts 2 units left of the slot, is 4 units wider, and is clipped to
        // the island's right edge.
        boolean overSlot = Ui.hover(mx, my, ox + Math.max(0, state.x - 2f) * s, oy,
                Math.min(islandWidth - state.x, state.slot + 4f) * s, height * s);
        boolean overFlyout = wasOpen && Ui.hover(mx, my, left, upper, w * s, lower - upper);
        if (!overSlot && !overFlyout) return;
        mediaX = left; mediaY = top; mediaClickable = true;
        Ui.push(ctx);
        Ui.translate(ctx, (left - ox) / s, (top - oy) / s);
        // The pointer is passed to the card in its own unscaled coordinates.
        card.drawDocked(ctx, dockTrack, new float[] { (float) ((mx - left) / s), (float) ((my - top) / s) });
        Ui.pop(ctx);
    }

    private boolean mediaClickable;
    private float mediaX, mediaY;

    /** Routes a click to the docked media card's open flyout or its compact slot. */
    public boolean clickMedia(double mx, double my) {
        // Works only when the flyout was shown last frame and the music part is held by a
        // MediaCard. A click inside the flyout goes to the card in card-local units.
        if (!isEnabled() || !mediaClickable || !(heldBy("music") instanceof MediaCard card)) return false;
        float s = scale.f();
        if (Ui.hover(mx, my, mediaX, mediaY, card.dockWidth() * s, card.dockHeight() * s)) {
            return card.click((float) ((mx - mediaX) / s), (float) ((my - mediaY) / s));
        }
        // a compact docked card treats its whole slot as one click target
        if (!card.compactSlot()) return false;
        class_1041 window = mc.method_22683();
        float sw = window.method_4486(), sh = window.method_4502();
        PartState state = states.get("music");
        if (state != null && Ui.hover(mx, my, screenX(sw) + state.x * s, screenY(sh),
                state.slot * s, height * s)) {
            return card.clickDockedSlot((float) ((mx - screenX(sw)) / s - state.x));
        }
        return false;
    }

    /** A part shows while enabled, or while the editor renders it as the active drop preview. */
    private boolean shows(String key, BoolSetting s, boolean editor) {
        // a part being pulled out reserves no slot
        if (editor && pulledOut && key.equals(pulledKey)) return false;
        // A toggle that is on shows its part, and in the editor the current drop target shows as a
        // preview.
        return s.on() || (editor && key.equals(dropKey));
    }

    private HudReadout serverReadout(boolean editor) {
        // A docked server readout wins. In the editor, while server is the drop target, the
        // registered server readout is used as a preview even though it is not docked.
        if (heldBy("server") instanceof HudReadout standalone) return standalone;
        if (editor && "server".equals(dropKey) && Wifi.modules() != null
                && Wifi.modules().byId(HudReadout.Kind.SERVER.moduleId) instanceof HudReadout proposed) {
            return proposed;
        }
        return null;
    }

    /**
     * Builds this frame's part requests; their order here does not matter because draw walks
     * ORDER.
     */
    private List<Part> parts(float td, boolean editor) {
        List<Part> out = new ArrayList<>();
        // one readout part per HudReadout kind
        for (HudReadout.Kind kind : HudReadout.Kind.values()) {
            // Each readout kind's slot must be a toggle key, or setting throws.
            if (!shows(kind.slot, setting(kind.slot), editor)) continue;
            String value = HudReadout.value(kind, editor);
            HudReadout docked = kind == HudReadout.Kind.SERVER ? serverReadout(editor)
                    : heldBy(kind.slot) instanceof HudReadout h ? h : null;
            // Without a docked module, the time readout draws as the clock part: a 9 px icon, 3 px
            // of space, then the rolling time text.
            if (docked == null && kind == HudReadout.Kind.TIME)
                out.add(new Part(kind.slot, 12f + rollWidth(Fonts.BOLD, value, 7f), (ctx, l, cy, w, k) -> {
                    Ui.icon(ctx, "clock", l, cy - 4.5f, 9f, Theme.accent(0));
                    roll(ctx, Fonts.BOLD, clockRoll, value, l + 12f, cy, 7f, 0xFFE9EEF5);
                }));
            else {
                // Width comes from the standalone measure, or from the docked module's own content
                // width.
                float width = docked == null ? HudReadout.measure(kind, value, true)
                        : docked.contentWidth(value);
                out.add(new Part(kind.slot, width, (ctx, l, cy, w, k) -> {
                    // Clipped to the slot, plus 1 px on each side, so the content cannot spill
                    // while the width animates.
                    Ui.pushScissor(ctx, l - 1f, cy - height / 2f, w + 2f, height);
                    if (docked != null) docked.drawContent(ctx, value, l, cy);
                    else HudReadout.drawValue(ctx, kind, value, l, cy, true);
                    Ui.popScissor(ctx);
                }));
            }
        }
        MediaCard card = heldBy("music") instanceof MediaCard m ? m : null;
        // A docked card supplies its own track; otherwise the watcher's current track is used,
        // limited by the source setting.
        MediaWatcher.Track track = card == null ? media.current(source.is("spotify")) : card.track();
        // the docked card shows the live track, or (in the editor) a demo
        double nowT = Frame.time();
        // If the track vanishes for 1.5 s it keeps showing; after 2 s without one, heldTrack is
        // cleared.
        if (track != null) { heldTrack = track; heldAt = nowT; }
        // keep the last track for two seconds across brief gaps
        else if (heldTrack != null && nowT - heldAt < 2.0) track = heldTrack;
        else heldTrack = null;
        boolean showMusic = shows("music", music, editor);
        dockMedia = showMusic ? card : null;
        dockTrack = dockMedia == null ? null : track;
        // In the editor the music part shows without a track, using placeholder text.
        if (showMusic && (track != null || editor)) {
            CoverArt.update(track);
            MediaWatcher.Track displayed = track;
            if (card != null && card.compactSlot()) {
                out.add(new Part("music", card.compactSlotWidth(displayed), (ctx, l, cy, w, k) -> {
                    Ui.pushScissor(ctx, l, cy - 10f, w, 20f);
                    card.drawDockedSlot(ctx, displayed, l, cy);
                    Ui.popScissor(ctx);
                }));
            } else {
                String title = track != null ? track.title().strip() : "Song title";
                String artist = track != null ? track.artist().strip() : "Artist";
                // The title is ellipsized to 118 at size 6.8. The artist is shown only if the
                // title is at most 104 wide, prefixed with two spaces and fitted into the rest: an
                // 80-wide title leaves 38. The leading 17 covers the 13 px cover and its spacing.
                if (!title.equals(trackTitle) || !artist.equals(trackArtist)) { // measure on change only
                    trackTitle = title; trackArtist = artist;
                    fittedTitle = Ui.ellipsize(Fonts.BOLD, title, 6.8f, 118f);
                    titleWidth = Ui.width(Fonts.BOLD, fittedTitle, 6.8f);
                    fittedArtist = artist.isEmpty() || titleWidth > 104f ? "" : Ui.ellipsize(
                            Fonts.REGULAR, "  " + artist, 6.2f, 118f - titleWidth).stripTrailing();
                    songWidth = 17f + titleWidth + Ui.width(Fonts.REGULAR, fittedArtist, 6.2f);
                }
                out.add(new Part("music", songWidth, (ctx, l, cy, w, k) ->
                        drawMusic(ctx, l, cy, w, displayed != null && !displayed.art().isEmpty())));
            }
        }

        // Outside the editor the bars part exists only while a track plays. Its width of 11 fits
        // four 1.7-wide bars spaced 2.9 apart (3·2.9 + 1.7 = 10.4).
        boolean playing = track != null && track.playing();
        if (shows("bars", bars, editor) && (playing || editor))
            out.add(new Part("bars", 11f, (ctx, l, cy, w, k) -> drawBars(ctx, l, cy, playing || editor)));

        if (shows("lyrics", lyrics, editor) && track != null) {
            LyricsProvider.Lyrics l = LyricsProvider.shared().get(track);
            String now = "";
            if (!track.key().equals(lineTrack)) { lineTrack = track.key(); lineIdx = -1; }
            if (!l.lines().isEmpty()) {
                long pos = track.positionNow();
                int idx = l.indexAt(pos);
                // a small backwards jump keeps the current line; a jump back of 1.5 s or more moves it
                if (idx < lineIdx && lineIdx < l.lines().size()
                        && l.lines().get(lineIdx).timeMs() - pos < 1500) idx = lineIdx;
                lineIdx = idx;
                // An index of −1, before the first line, leaves the text empty.
                if (idx >= 0 && idx < l.lines().size()) now = l.lines().get(idx).text().trim();
            }
            // A new layout is built only when the text changes; the old one is kept for its exit
            // animation.
            if (!now.equals(line.text())) {
                lastLine = line;
                line = LyricLayout.of(now);
                lineAt = Frame.time();
            }
            // An empty line requests no part, so the lyrics slot fades out between lines.
            if (!line.text().isEmpty()) {
                LyricLayout cur = line, prev = lastLine;
                out.add(new Part("lyrics", cur.width(), (ctx, left, cy, w, k) -> drawLyric(ctx, left, cy, w, cur, prev)));
            }
        } else if (shows("lyrics", lyrics, editor) && editor) {
            LyricLayout demo = LyricLayout.of("The line being sung");
            out.add(new Part("lyrics", demo.width(), (ctx, l, cy, w, k) -> drawLyric(ctx, l, cy, w, demo, LyricLayout.EMPTY)));
        }

        class_1657 player = mc.field_1724;

        if (shows("health", health, editor) && player != null) {
            int hp = class_3532.method_15386(player.method_6032()), abs = class_3532.method_15386(player.method_6067());
            // A drop in health sets the flash to 1. It then decays by e^(−5·dt) per frame, to
            // about 0.37 after 0.2 s.
            if (lastHp >= 0 && hp < lastHp) hurt = 1f;
            lastHp = hp;
            hurt *= 1f - ease(dt, 5f);
            String hpText = String.valueOf(hp), absText = abs > 0 ? "+" + abs : "";
            // The width is the 12 px icon space, then the health digits, then, with absorption, 3
            // px and the smaller absorption text.
            float hw = 12f + rollWidth(Fonts.BOLD, hpText, 7f)
                    + (abs > 0 ? 3f + rollWidth(Fonts.BOLD, absText, 6.2f) : 0f);
            // At 6 or below, drawHealth adds a heartbeat pulse.
            boolean low = hp <= 6;
            out.add(new Part("health", hw, (ctx, l, cy, w, k) -> drawHealth(ctx, l, cy, hpText, absText, low)));
        }

        if (shows("potions", potions, editor) && player != null) {
            // The list is copied before sorting. Effects sort by remaining duration, longest
            // first, with infinite ones treated as the longest, and only five are kept.
            List<class_1293> effects = new ArrayList<>(player.method_6026());
            effects.sort(Comparator.<class_1293>comparingInt(e -> e.method_48559() ? Integer.MAX_VALUE : e.method_5584()).reversed());
            if (effects.size() > 5) effects = new ArrayList<>(effects.subList(0, 5));
            // Cells are keyed by the same value drawPotions passes to the icon, so each effect
            // keeps its cell as its timer changes.
            float pw = effectRow.layout(effects, class_1293::method_5579,
                    e -> 13f + rollWidth(Fonts.REGULAR, time(e), 5.8f), 6f, dt);
            // The demo shows only once the row has no cells left, so it never overlaps real
            // effects still fading out.
            boolean demo = effects.isEmpty() && editor && effectRow.cells.isEmpty();
            if (!effects.isEmpty()) out.add(new Part("potions", pw, (ctx, l, cy, w, k) -> drawPotions(ctx, l, cy)));
            else if (demo) out.add(new Part("potions", 12f + rollWidth(Fonts.REGULAR, "1:30", 5.8f),
                    (ctx, l, cy, w, k) -> {
                        Ui.icon(ctx, "potion", l, cy - 4.5f, 9f, Theme.accent(0));
                        Ui.textMid(ctx, Fonts.REGULAR, "1:30", l + 12f, cy, 5.8f, 0xFFB4BFCD);
                    }));
        }

        if (shows("cooldowns", cooldowns, editor) && player != null) {
            List<CooldownTracker.Entry> cds = CooldownTracker.active(td);
            // The editor shows a sample cooldown when none is active.
            if (cds.isEmpty() && editor) cds = List.of(new CooldownTracker.Entry(
                    new class_1799(class_1802.field_8634), null, 0.6f, 9.6f));
            // Full item names appear only when a docked cooldowns module has its fullNames setting
            // on.
            boolean names = heldBy("cooldowns") instanceof CooldownsHud c && c.fullNames.on();
            // Entries with a group share one cell per group; others get one per item. The width is
            // the 15 px ring space, then the name room, then the time text.
            float cw = cooldownRow.layout(cds, e -> e.group() != null ? e.group() : e.stack().method_7909(),
                    e -> 15f + cooldownNameRoom(e, names) + rollWidth(Fonts.REGULAR,
                            CooldownTracker.format(e.remaining()), 5.8f), 6f, dt);
            if (!cds.isEmpty()) out.add(new Part("cooldowns", cw, (ctx, l, cy, w, k) -> drawCooldowns(ctx, l, cy, k, names)));
        }

        if (shows("armor", armor, editor) && player != null) {
            List<Gear> gear = new ArrayList<>();
            ArmorHud ah = Wifi.modules().get(ArmorHud.class);
            // Hands are included when the armor module has its hand setting on, or when that
            // module is not registered.
            if (ah == null || ah.hand.on()) {
                gear.add(new Gear("mainhand", player.method_6047()));
                gear.add(new Gear("offhand", player.method_6118(class_1304.field_6171)));
            }
            for (class_1304 t : ARMOR) gear.add(new Gear(t.method_5923(), player.method_6118(t)));
            // Empty stacks are dropped so free slots take no room.
            gear.removeIf(g -> g.stack().method_7960());
            if (gear.isEmpty() && editor) {
                gear.add(new Gear("head", new class_1799(class_1802.field_8805)));
                gear.add(new Gear("chest", new class_1799(class_1802.field_8058)));
            }
            float gw = gearRow.layout(gear, g -> List.of(g.slot(), g.stack().method_7909()),
                    g -> 12.0, 3f, dt);
            if (!gear.isEmpty()) out.add(new Part("armor", gw, (ctx, l, cy, w, k) -> drawArmor(ctx, l, cy, k)));
        }

        if (shows("coords", coords, editor) && player != null) {
            // Locale.ROOT keeps the integers formatted the same whatever the system locale.
            String c = String.format(Locale.ROOT, "%d  %d  %d",
                    class_3532.method_15357(player.method_23317()), class_3532.method_15357(player.method_23318()),
                    class_3532.method_15357(player.method_23321()));
            out.add(new Part("coords", 11f + rollWidth(Fonts.BOLD, c, 6.8f), (ctx, l, cy, w, k) -> {
                Ui.icon(ctx, "pin", l, cy - 4f, 8f, Theme.accent(0.2f));
                roll(ctx, Fonts.BOLD, coordRoll, c, l + 11f, cy, 6.8f, 0xFFE9EEF5);
            }));
        }

        return out;
    }

    private void drawMusic(class_332 ctx, float l, float cy, float w, boolean cover) {
        // cover art when the track has it, otherwise an accent tile with a note icon
        if (cover && CoverArt.has()) {
            CoverArt.draw(ctx, l, cy - 6.5f, 13f, Ui.alpha());
        } else {
            Ui.rect4(ctx, l, cy - 6.5f, 13f, 13f, 3.5f, Theme.accent(0), Theme.accent(0.3f), Theme.accent(0.6f), Theme.accent(0.9f));
            Ui.icon(ctx, "music", l + 3f, cy - 3.5f, 7f, 0xEEFFFFFF);
        }
        // Text is clipped to the slot after the 16 px cover area, so a shrinking slot cuts the
        // title instead of letting it overflow.
        Ui.pushScissor(ctx, l + 16f, cy - H / 2f, Math.max(0, w - 16f), H);
        Ui.textMid(ctx, Fonts.BOLD, fittedTitle, l + 17f, cy, 6.8f, 0xFFE9EEF5);
        Ui.textMid(ctx, Fonts.REGULAR, fittedArtist, l + 17f + titleWidth, cy, 6.2f, 0xFF8D99AA);
        Ui.popScissor(ctx);
    }

    private void drawBars(class_332 ctx, float l, float cy, boolean playing) {
        double t = Frame.time();
        // One smoothing factor for all four bars this frame, so they move at the same rate
        // whatever the frame rate.
        float k = ease(dt, 14f); // jitter-free varying amplitude
        for (int i = 0; i < barLevel.length; i++) {
            // While playing, each bar's target is the product of two sines with frequencies set by
            // the bar index, giving 0.35–1.0 out of step with the others; idle bars settle at
            // 0.15.
            float target = playing
                    ? 0.35f + 0.65f * (float) Math.abs(Math.sin(t * (5.1 + i * 1.7) + i * 1.3) * Math.sin(t * (2.3 + i * 0.6) + i))
                    : 0.15f;
            barLevel[i] += (target - barLevel[i]) * k;
            float h = 9f * barLevel[i];
            Ui.rect(ctx, l + i * 2.9f, cy - h / 2f, 1.7f, h, 0.85f, Theme.accent(i / 4f));
        }
    }

    private void drawLyric(class_332 ctx, float l, float cy, float w,
                           LyricLayout cur, LyricLayout prev) {
        // The old line is drawn bursting out for 1.2 s after a change, and the new one starts 0.06
        // s later.
        float t = (float) (Frame.time() - lineAt);
        float mid = l + w / 2f;
        if (prev.rows().length > 0 && t < 1.2f)   // previous line bursts out behind the fresh one
            lyricRows(ctx, prev, mid, cy, w, t, false);
        lyricRows(ctx, cur, mid, cy, w, t - 0.06f, true);
    }

    /**
     * Draws a lyric layout's rows centred on {@code mid}, shrunk to fit {@code room}, animating
     * them in or out.
     */
    private static void lyricRows(class_332 ctx, LyricLayout l, float mid, float cy,
                                  float room, float t, boolean in) {
        int n = l.rows().length;
        if (n == 0) return;
        // Rows shrink when the room is narrower than the layout: room 150 and width 200 give fit
        // 0.75. A size below 0.5 draws nothing.
        float fit = l.width() > 0.01f ? Math.min(1f, Math.max(0, room) / l.width()) : 1f;
        float size = l.size() * fit;
        if (size < 0.5f) return;
        int c0 = 0xFFE9EEF5, c1 = Colors.mixWhite(Theme.accent(0.4f), 0.5f);
        // Rows are 1.2 × size apart and centred on cy; two rows at size 5 sit at cy − 3 and cy +
        // 3.
        float step = size * 1.2f, y = cy - step * (n - 1) / 2f;
        int letters = 0;
        for (String row : l.rows()) letters += row.length();
        // The stagger is based on the total letter count, and first carries across rows, so the
        // second row animates after the first. Lines animating out use half the stagger.
        float st = TextFx.stagger(letters);
        int first = 0;
        for (String row : l.rows()) {
            float rw = Ui.width(Fonts.BOLD, row, size);
            if (in) TextFx.in(ctx, Fonts.BOLD, row, mid - rw / 2f, y, size, c0, c1, t, first, st);
            else TextFx.out(ctx, Fonts.BOLD, row, mid - rw / 2f, y, size, c0, c1, t, first, st * 0.5f);
            first += row.length();
            y += step;
        }
    }

    private void drawHealth(class_332 ctx, float l, float cy, String hp, String abs, boolean low) {
        // The beat uses only the positive half of the sine, raised to the 6th power, so it is a
        // short pulse adding at most 0.18 scale. hurt adds up to 0.35 more and tints the heart up
        // to 60% toward white.
        float beat = low ? 0.18f * (float) Math.pow(Math.max(0, Math.sin(Frame.time() * 5.0)), 6) : 0f;
        Ui.push(ctx);
        Ui.translate(ctx, l + 4.5f, cy);
        Ui.scale(ctx, 1f + 0.35f * hurt + beat);
        Ui.icon(ctx, "heart", -4.5f, -4.5f, 9f, Colors.lerp(0xFFFF5370, 0xFFFFFFFF, hurt * 0.6f));
        Ui.pop(ctx);
        float tw = roll(ctx, Fonts.BOLD, hpRoll, hp, l + 12f, cy, 7f, 0xFFE9EEF5);
        // Absorption starts 3 px after the health text, at the width roll returned.
        if (!abs.isEmpty()) roll(ctx, Fonts.BOLD, absorbRoll, abs, l + 12f + tw + 3f, cy, 6.2f, 0xFFFFD36B);
    }

    private void drawPotions(class_332 ctx, float l, float cy) {
        // Fading-out cells are drawn too, at their own spring positions, until Row removes them.
        for (Row<class_1293>.Cell c : effectRow.cells.values()) {
            float e = clamp(c.in.get());
            if (e < 0.004f) continue;
            class_1293 inst = c.item;
            float ex = l + c.x.get();
            Ui.pushAlpha(Easing.smooth(e));
            Ui.push(ctx);
            Ui.translate(ctx, ex + 5f, cy);
            // The 16 px icon is scaled to 0.625 × (0.5 + 0.5·outBack(e)), which is 10 px when
            // fully present, with a small overshoot as it appears.
            Ui.scale(ctx, 0.625f * (0.5f + 0.5f * Easing.outBack(e)));
            Ui.translate(ctx, -8f, -8f);
            Gui.effectIcon(ctx, inst.method_5579(), 0, 0, 16, Colors.withAlpha(0xFFFFFF, Ui.alpha()));
            Ui.pop(ctx);
            // Under 100 ticks, which is 5 s by the /20 in time(), finite effects flash their text
            // toward red at 7 rad/s.
            boolean low = !inst.method_48559() && inst.method_5584() < 100;
            int tc = low ? Colors.lerp(0xFFB4BFCD, 0xFFFF6B81, 0.5f + 0.5f * (float) Math.sin(Frame.time() * 7.0)) : 0xFFB4BFCD;
            roll(ctx, Fonts.REGULAR, c.text, time(inst), ex + 13f, cy, 5.8f, tc);
            Ui.popAlpha();
        }
    }

    /**
     * Room is 4 px plus the name width, capped at 96. layout and drawCooldowns both use it, so
     * widths and positions agree.
     */
    private static float cooldownNameRoom(CooldownTracker.Entry entry, boolean names) {
        return names ? 4f + Math.min(96f, CooldownsHud.nameWidth(entry.stack().method_7964())) : 0f;
    }

    private void drawCooldowns(class_332 ctx, float l, float cy, float k, boolean names) {
        for (Row<CooldownTracker.Entry>.Cell c : cooldownRow.cells.values()) {
            float e = clamp(c.in.get());
            if (e < 0.004f) continue;
            CooldownTracker.Entry entry = c.item;
            float ex = l + c.x.get();
            Ui.pushAlpha(Easing.smooth(e));
            item(ctx, entry.stack(), ex + 7f, cy, 0.69f * Easing.outBack(e) * k);
            Ui.ring(ctx, ex + 7f, cy, 7.2f, 0.9f, Colors.withAlpha(0xFFFFFF, 0.10f));
            // A faint full ring with an accent arc on top, whose length follows the entry's
            // progress, floored at 0.001.
            Ui.arc(ctx, ex + 7f, cy, 7.2f, 0.9f, -0.25f, Math.max(0.001f, entry.progress()), Theme.accent(0));
            float room = cooldownNameRoom(entry, names);
            if (names) CooldownsHud.drawName(ctx, entry.stack().method_7964(),
                    ex + 16f, cy, room - 4f, true);
            roll(ctx, Fonts.REGULAR, c.text, CooldownTracker.format(entry.remaining()),
                    ex + 15f + room, cy, 5.8f, 0xFFB4BFCD);
            Ui.popAlpha();
        }
    }

    private void drawArmor(class_332 ctx, float l, float cy, float k) {
        for (Row<Gear>.Cell c : gearRow.cells.values()) {
            float e = clamp(c.in.get());
            if (e < 0.004f) continue;
            class_1799 st = c.item.stack();
            float ex = l + c.x.get();
            item(ctx, st, ex + 6f, cy - 1.3f, 0.69f * Easing.outBack(e) * k);
            // Durability shows only for damageable items with a positive maximum. f is the
            // fraction left, and the bar is set to f the first time and then eased at rate 10.
            if (st.method_7963() && st.method_7936() > 0) {
                float f = 1f - (float) st.method_7919() / st.method_7936();
                c.bar = c.bar < 0 ? f : c.bar + (f - c.bar) * ease(dt, 10f);
                float b = clamp(c.bar);
                // The colour runs red to yellow over the lower half and yellow to green over the
                // upper half; b = 0.75 sits halfway between yellow and green.
                int col = b > 0.5f ? Colors.lerp(0xFFFFD36B, 0xFF5BE38B, (b - 0.5f) * 2f)
                        : Colors.lerp(0xFFFF5370, 0xFFFFD36B, b * 2f);
                Ui.pushAlpha(Easing.smooth(e));
                Ui.rect(ctx, ex + 1.5f, cy + 6.2f, 9f, 1.2f, 0.6f, 0x22FFFFFF);
                Ui.rect(ctx, ex + 1.5f, cy + 6.2f, 9f * b, 1.2f, 0.6f, col);
                Ui.popAlpha();
            }
        }
    }

    /** Draws an item centred at ({@code cx}, {@code cy}) at the given scale. */
    private static void item(class_332 ctx, class_1799 stack, float cx, float cy, float scale) {
        // Near-zero scales are skipped. The 16 px item is drawn centred by offsetting −8 after
        // scaling.
        if (scale < 0.02f) return;
        Ui.push(ctx);
        Ui.translate(ctx, cx, cy);
        Ui.scale(ctx, scale);
        Ui.translate(ctx, -8f, -8f);
        ctx.method_51427(stack, 0, 0);
        Ui.pop(ctx);
    }

    private static String time(class_1293 e) {
        // Infinite effects show ∞. Otherwise ticks are divided by 20 into seconds: 3725 ticks give
        // 186 s and "3:06".
        if (e.method_48559()) return "∞";
        int s = e.method_5584() / 20;
        return s / 60 + ":" + String.format("%02d", s % 60);
    }

    // ---- per-character digit roll: only the glyphs that change travel ----

    private static float charW(SdfFont f, char c, float size) {
        // Every digit is measured as "0", so all digits take the same cell width and changing
        // numbers don't shift their neighbours.
        return Ui.width(f, Character.isDigit(c) ? "0" : String.valueOf(c), size);
    }

    private static float rollWidth(SdfFont f, String s, float size) {
        float w = 0;
        for (int i = 0; i < s.length(); i++) w += charW(f, s.charAt(i), size);
        return w;
    }

    private static void glyph(class_332 ctx, SdfFont f, char c, float cellX, float cy,
                                  float size, int color) {
        String g = String.valueOf(c);
        // Each glyph is centred in its cell, so narrow digits sit in the middle of the "0" width.
        Ui.textMid(ctx, f, g, cellX + (charW(f, c, size) - Ui.width(f, g, size)) / 2f, cy, size, color);
    }

    private static void chars(class_332 ctx, SdfFont f, String s, float x, float cy,
                              float size, int color) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            glyph(ctx, f, c, x, cy, size, color);
            x += charW(f, c, size);
        }
    }

    /** Draws {@code s} rolling in from below; returns its total width for the next segment. */
    private static float roll(class_332 ctx, SdfFont f, Roll r, String s, float x, float cy,
                              float size, int color) {
        r.set(s);
        float k = r.k();
        float lift = size * 0.8f;
        // prev equals s right after the first set, so a new value appears without a roll.
        if (k >= 1f || r.prev.equals(s)) chars(ctx, f, s, x, cy, size, color);
        else if (r.prev.length() != s.length()) { // digit-count change: whole string slides over
            Ui.pushAlpha(1f - k);
            chars(ctx, f, r.prev, x, cy - lift * k, size, color);
            Ui.popAlpha();
            Ui.pushAlpha(k);
            chars(ctx, f, s, x, cy + lift * (1f - k), size, color);
            Ui.popAlpha();
        } else {
            float cx = x;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i), o = r.prev.charAt(i);
                if (c == o) glyph(ctx, f, c, cx, cy, size, color);
                else {
                    Ui.pushAlpha(1f - k);
                    glyph(ctx, f, o, cx, cy - lift * k, size, color);
                    Ui.popAlpha();
                    Ui.pushAlpha(k);
                    glyph(ctx, f, c, cx, cy + lift * (1f - k), size, color);
                    Ui.popAlpha();
                }
                cx += charW(f, c, size);
            }
        }
        return rollWidth(f, s, size);
    }
}
