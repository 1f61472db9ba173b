/*
 * Turns the playing track's lyrics into animated text lines placed around the camera. Each frame,
 * frame() reads the track from the shared MediaWatcher and smooths its position in songPosition.
 * follow() then turns the lyric line at that position into Floating lines through spawnLine, and
 * queues later chunks as Pending records. draw() groups the live lines by font, and drawLine works
 * out each letter's appear, accent, exit and occlusion effects and emits quads through letter and
 * corner. Which render hook calls frame depends on through_walls and behind_players; in every case
 * except through_walls alone, the main quads are also stored in Kept buffers that renderAfterPost
 * replays, and the preview stage reuses draw with Demo lines while onStage is set.
 */
package com.lannevex.wifiVisuals.client.modules.ambience;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.lyrics.LyricsProvider;
import com.lannevex.wifiVisuals.client.lyrics.MediaWatcher;
import com.lannevex.wifiVisuals.client.render.post.PostFx;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.SdfFont;
import com.lannevex.wifiVisuals.client.render.ui.Ui;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2389;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_332;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shows the lyrics of the playing song as 3D text floating in the world around the player.
 */
@Environment(EnvType.CLIENT)
public class Lyrics3D extends com.lannevex.wifiVisuals.client.core.module.Module {

    /**
     * Read wherever the current track is fetched (status, frame and nowPlayingText), each of which
     * passes media.current a boolean that is true only for the default option.
     */
    public final ModeSetting source = add(new ModeSetting("source", "spotify", "spotify", "any_player"));
    /** Font for the lyric text; another face is used when letters are missing. */
    public final ModeSetting font = add(new ModeSetting("font", "inter",
            "inter", "poppins", "serif", "italic", "minecraft"));
    public final NumberSetting size = add(new NumberSetting("size", 1.0, 0.4, 2.5, 0.05));
    /** Splits a line into pieces of this many words; 0 keeps whole lines. */
    public final NumberSetting chunkWords = add(new NumberSetting("chunk_words", 0.0, 0.0, 10.0, 1.0));
    /** How the letters appear. */
    public final ModeSetting animation = add(new ModeSetting("animation", "rise",
            "soft", "rise", "pop", "fall", "wave", "typewriter", "karaoke",
            "spin", "zoom", "scramble", "glow_in"));
    /** Order in which the letters appear; not used by soft, typewriter and karaoke. */
    public final ModeSetting letterOrder = (ModeSetting) add(new ModeSetting("letter_order", "as_sung",
            "as_sung", "from_start", "from_end"))
            .visibleIf(() -> !animation.is("soft") && !animation.is("typewriter") && !animation.is("karaoke"));

    /** How the words leave when a line ends. */
    public final ModeSetting exit = add(new ModeSetting("exit", "scatter",
            "scatter", "fade", "float_up", "dissolve", "wind", "tumble",
            "backspace", "implode", "glitch", "recede", "burn", "rain", "spiral"));

    /**
     * Added to the song position in milliseconds. Positive values show the words earlier,
     * negative values later.
     */
    public final NumberSetting offset = add(new NumberSetting("offset", 0, -3000, 3000, 50)
            .unit(" ms"));

    // Colours

    public final ModeSetting colorStyle = add((ModeSetting) new ModeSetting("color_style", "highlight",
            "solid", "gradient", "highlight", "shimmer", "rainbow", "aurora", "fire", "ice", "neon", "sunset")
            .section("wifi.section.colors"));
    /**
     * Base colour passed to tint. place samples it with a random value pick per line, and samples
     * color2 with 1 - pick, so the two colours of one line are drawn from opposite ends of the
     * samples.
     */
    public final ColorSetting color = add((ColorSetting) new ColorSetting("color", 0xFFDCD8FF, false)
            .visibleIf(() -> !colorStyle.is("rainbow") && !paletteStyle()));
    /**
     * Second colour for tint: the far end of gradient and shimmer, the mix partner of color3 on
     * highlight accent words, and the colour of accent words in neon.
     */
    public final ColorSetting color2 = add((ColorSetting) new ColorSetting("color2", 0xFFFF8FD6, false)
            .visibleIf(() -> !colorStyle.is("solid") && !colorStyle.is("rainbow") && !paletteStyle()));
    /** Third colour, used by the highlight style. */
    public final ColorSetting color3 = add((ColorSetting) new ColorSetting("color3", 0xFF8FC8FF, false)
            .visibleIf(() -> colorStyle.is("highlight")));
    /**
     * When off, batchFor is asked for the sharp pipeline variant, which is cached under its own
     * key and so gets its own batch.
     */
    public final BoolSetting glow = add(new BoolSetting("glow", true));

    // Depth

    public final ModeSetting depthStyle = add((ModeSetting) new ModeSetting("depth_style",
            "extruded", "flat", "extruded", "shadow")
            .section("wifi.section.depth"));
    /** Depth of the extruded letters, relative to the letter size. */
    public final NumberSetting depth = (NumberSetting) add(new NumberSetting("depth", 0.22, 0.06, 0.6, 0.02))
            .visibleIf(() -> depthStyle.is("extruded"));
    /** Direction the extrusion or shadow leans towards. */
    public final ModeSetting depthDirection = (ModeSetting) add(new ModeSetting("depth_direction",
            "down_right", "down_right", "down", "down_left", "back"))
            .visibleIf(() -> !depthStyle.is("flat"));
    /** Use side_color for the extruded sides and the shadow instead of the text colour. */
    public final BoolSetting customSideColor = (BoolSetting) add(new BoolSetting("side_color_custom", false))
            .visibleIf(() -> !depthStyle.is("flat"));
    /**
     * Sampled at 0.5 by solid and used for the shadow copies and, darkened further towards the
     * back, for the extruded layers whenever side_color_custom is on.
     */
    public final ColorSetting sideColor = (ColorSetting) add(new ColorSetting("side_color", 0xFF3A2A6E, false))
            .visibleIf(() -> !depthStyle.is("flat") && customSideColor.on());

    /** Draws a faded mirror image of each line below it. */
    public final BoolSetting reflection = add(new BoolSetting("reflection", false));

    // Placement

    /**
     * How the line turns: face_you faces the player, with_view faces against the view direction,
     * upright only turns around the vertical axis.
     */
    public final ModeSetting facing = add((ModeSetting) new ModeSetting("facing",
            "face_you", "face_you", "with_view", "upright")
            .section("wifi.section.placement"));
    /**
     * Keeps each line at its place relative to the view and lets it catch up once the view
     * has moved too far away.
     */
    public final BoolSetting followView = add(new BoolSetting("follow_view", true));
    /** Follow the view all the time instead of only after it moved too far. */
    public final BoolSetting followAlways = (BoolSetting) add(new BoolSetting("follow_always", false))
            .visibleIf(() -> followView.on());
    /** How fast lines catch up with the view. */
    public final NumberSetting followSpeed = (NumberSetting) add(new NumberSetting("follow_speed", 1.0, 0.2, 3.0, 0.1))
            .visibleIf(() -> followView.on());
    /**
     * Base reach for place: candidate directions are scored against it, and the final distance is
     * this times the run-ahead factor times a random 0.85 to 1.15, then limited to the free space
     * minus one block but never below 3.
     */
    public final NumberSetting distance = add(new NumberSetting("distance", 11.0, 4.0, 24.0, 0.5));
    /** How far apart, in degrees, lines can be placed around the view direction. */
    public final NumberSetting spread = add(new NumberSetting("spread", 30.0, 0.0, 70.0, 1.0));
    /**
     * Degrees added to the elevation of every candidate direction in place, and to the fixed 6
     * degrees used for the title card.
     */
    public final NumberSetting height = add(new NumberSetting("height", 12.0, 0.0, 30.0, 1.0)
            .unit("°"));

    // More

    public final BoolSetting more = add((BoolSetting) new BoolSetting("more", false).section("wifi.section.details"));
    /** Whether words appear one by one or the whole line at once. */
    public final ModeSetting reveal = add((ModeSetting) new ModeSetting("reveal",
            "word_by_word", "word_by_word", "whole_line")
            .visibleIf(() -> more.on() && !timedOnly()));
    /**
     * Counted in spawnLine from the newest line backwards; only lines with more than half their
     * exit time left count, and any beyond this number are told to leave within 0.5 seconds.
     */
    public final NumberSetting maxLines = add((NumberSetting) new NumberSetting("max_lines", 3, 1, 6, 1)
            .visibleIf(() -> more.on()));
    /** Maximum number of rows a line is wrapped into. */
    public final NumberSetting rows = add((NumberSetting) new NumberSetting("rows", 2, 1, 3, 1)
            .visibleIf(() -> more.on()));
    /** How much of the spread is also used vertically. */
    public final NumberSetting verticalSpread = (NumberSetting) add(new NumberSetting("vertical_spread", 100, 0, 100, 5)
            .unit("%"))
            .visibleIf(() -> more.on());
    /**
     * Seconds a line stays after it has been sung. It is also the leave time given to every older
     * line when a new one spawns, and to all lines when a blank lyric line comes up.
     */
    public final NumberSetting linger = (NumberSetting) add(new NumberSetting("linger", 1.6, 0.3, 5.0, 0.1)
            .unit("s"))
            .visibleIf(() -> more.on());
    /**
     * Final multiplier on every letter's alpha, applied together with the appear, near-camera and
     * exit factors.
     */
    public final NumberSetting opacity = (NumberSetting) add(new NumberSetting("opacity", 1.0, 0.1, 1.0, 0.05))
            .visibleIf(() -> more.on());
    /** Extra effect on accent words. */
    public final ModeSetting accentEffect = add((ModeSetting) new ModeSetting("accent_effect",
            "none", "none", "glow", "pulse", "wave", "shake", "pop", "shine", "rainbow")
            .visibleIf(() -> more.on()));
    /** Size of accent words relative to the other words. */
    public final NumberSetting accentSize = (NumberSetting) add(new NumberSetting("accent_size", 100, 100, 170, 5)
            .unit("%"))
            .visibleIf(() -> more.on());
    /** Roughly what share of the longer words become accent words. */
    public final NumberSetting highlightShare = add((NumberSetting) new NumberSetting("highlight_share", 35, 10, 80, 5)
            .unit("%")
            .visibleIf(() -> more.on()
                    && (colorStyle.is("highlight") || !accentEffect.is("none") || accentSize.d() > 100.5)));
    /** With follow_view off, how much lines move along with the camera: 0 stays in place, 1 moves fully. */
    public final NumberSetting follow = add((NumberSetting) new NumberSetting("follow", 0.0, 0.0, 1.0, 0.05)
            .visibleIf(() -> more.on() && !followView.on()));
    /**
     * In place, scales the wanted distance by 1 + min(1, speed / 6) * 0.5 of the smoothed
     * horizontal camera speed, so 6 blocks per second or more gives 1.5 times the reach. Above 1
     * block per second it also shifts the anchor along the horizontal velocity scaled by 1.6; fit
     * drops that shift first when the line is blocked.
     */
    public final BoolSetting runAhead = add((BoolSetting) new BoolSetting("run_ahead", true).visibleIf(() -> more.on()));
    /**
     * Gives each new lyric line a random turn of up to 16 degrees and a roll of up to 6 degrees;
     * the title card is never tilted, and demo lines use fixed angles.
     */
    public final BoolSetting tilt = add((BoolSetting) new BoolSetting("tilt", true).visibleIf(() -> more.on()));
    /** Lines slowly rise and sway. */
    public final BoolSetting drift = add((BoolSetting) new BoolSetting("drift", true).visibleIf(() -> more.on()));
    /**
     * Enables the glints spawned when a word appears and the dust from dissolve and burn exits;
     * the implode burst does not check it.
     */
    public final BoolSetting sparkles = add((BoolSetting) new BoolSetting("sparkles", true).visibleIf(() -> more.on()));
    /**
     * When on, frame spawns a title card with the song name and artist whenever the track key
     * changes while the track is playing.
     */
    public final BoolSetting nowPlaying = add((BoolSetting) new BoolSetting("now_playing", true).visibleIf(() -> more.on()));
    /**
     * Enables the sight check in drawLine, which pulls a line towards the camera when blocks hide
     * it; the check is skipped with through_walls on and on the preview stage.
     */
    public final BoolSetting stayVisible = add((BoolSetting) new BoolSetting("stay_visible", true).visibleIf(() -> more.on()));
    /** Pushes lines back behind players standing in front of them. */
    public final BoolSetting behindPlayers = add((BoolSetting) new BoolSetting("behind_players", true).visibleIf(() -> more.on()));
    /** Draws the lines through blocks. */
    public final BoolSetting throughWalls = add((BoolSetting) new BoolSetting("through_walls", false).visibleIf(() -> more.on()));

    // State

    /** Letter size at 7 blocks distance, before the size setting. */
    private static final float BASE_EM = 0.4f;
    /** Default exit duration in seconds. */
    private static final double LEAVE = 0.9;
    /** Brightness of karaoke letters that are not sung yet. */
    private static final float DIM = 0.34f;

    /**
     * Integer codes for the appear animations, returned by anim() so drawLine can switch on ints
     * for every letter instead of comparing strings.
     */
    private static final int SOFT = 0, RISE = 1, POP = 2, FALL = 3;
    private static final int WAVE = 4, TYPE = 5, KARAOKE = 6;
    private static final int SPIN = 7, ZOOM = 8, SCRAMBLE = 9, GLOW_IN = 10;
    /**
     * Codes for the colour styles, returned by style() and switched on by tint.
     */
    private static final int SOLID = 0, GRADIENT = 1, HIGHLIGHT = 2, SHIMMER = 3;
    private static final int RAINBOW = 4, AURORA = 5, FIRE = 6, ICE = 7, NEON = 8, SUNSET = 9;
    /**
     * Codes for the exit styles, returned by exitStyle() and used by leaveTime and exitLetter.
     */
    private static final int SCATTER = 0, FADE = 1, FLOAT_UP = 2, DISSOLVE = 3, WIND = 4;
    private static final int TUMBLE = 5, BACKSPACE = 6, IMPLODE = 7, GLITCH = 8;
    private static final int RECEDE = 9, BURN = 10, RAIN = 11, SPIRAL = 12;
    /**
     * Codes for the accent effects, returned by accentFx(); drawLine uses A_NONE for the title
     * card whatever the setting.
     */
    private static final int A_NONE = 0, A_GLOW = 1, A_PULSE = 2, A_WAVE = 3, A_SHAKE = 4;
    private static final int A_POP = 5, A_SHINE = 6, A_RAINBOW = 7;

    /** Per-letter exit values: x, y, z offset, scale, rotation, alpha, white, burn. */
    private final float[] ex = new float[8];
    /** Characters shown while a scrambled letter settles. */
    private static final String SCRAMBLE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789#$%&@*+?";

    /** Buffer for the depth layers of the current batch. */
    private class_4588 solidVc;
    /** Horizontal glyph scale while a letter spins. */
    private static float squeeze = 1f;
    /** Offset added to glyph u coordinates while depth layers are drawn. */
    private static float uShift;
    /** Set by exitLetter when the current letter should throw dust. */
    private boolean dustNow;

    /**
     * One lyric line or title card in flight. Every per-word array (em, x, y, scatter, start,
     * sparked, accent, dusted) has the length of words and is indexed by word. Positions within
     * the line are in blocks, in the plane spanned by right and up and centred on anchor.
     * spawnLine, spawnTitle or demoLine fill the fields, and drawLine advances them every frame.
     */
    @Environment(EnvType.CLIENT)
    private static final class Floating {

        /**
         * Face used for all the words, chosen once by faceFor, so the whole line is drawn in a
         * single font pass.
         */
        SdfFont font;
        String[] words;
        /** Word centres relative to the line centre. */
        float[] x;
        float[] y;
        /** Letter size of each word. */
        float[] em;
        /** Random scatter direction of each word. */
        float[] scatterX;
        float[] scatterY;
        float[] scatterZ;
        /** Time each word starts to appear. */
        double[] start;
        /** Which words already threw their sparkles. */
        boolean[] sparked;
        /** Accent words of the line. */
        boolean[] accent;
        /** Whether this is the song title card. */
        boolean title;

        /**
         * Time the first letters may appear; drawLine measures age from here, so age stays
         * negative until then.
         */
        double born;
        /**
         * Time at which draw removes the line. The exit animation plays over the last leaveTime
         * seconds before it, and dieBy only ever lowers it.
         */
        double dieAt;

        /** World position of the line centre. */
        class_243 anchor;
        /** Direction from the eye to the line at spawn. */
        class_243 dir;
        /**
         * Eye position at spawn. fit measures from it, and without follow_view the camera's
         * movement since this point is what the follow setting adds to the anchor.
         */
        class_243 spawnEye;
        /** Orientation of the line. */
        Vector3f right;
        Vector3f up;
        Vector3f normal;
        /** Yaw tilt and roll of the line, in radians. */
        float turn;
        float roll;
        /** Distance from the eye to the line. */
        double dist;

        int color;
        int color2;
        int color3;
        /**
         * Random phase in 0..100 that puts the colour waves, sway and hashes of different lines
         * out of step.
         */
        float seed;

        /** Layout bounds of the line. */
        float xMin;
        float xMax;
        float yMin;
        float yMax;
        /** Scale of the line's distance from the camera; below 1 pulls it closer, above 1 pushes it back. */
        float pull = -1f;
        /**
         * Value that pull eases towards. pull starts at -1 to mark that no check has run yet, so
         * the first check copies this target instead of easing to it.
         */
        float pullTarget = 1f;
        /**
         * Time of the next sight and player check; the checks are spaced about 0.05 to 0.09
         * seconds apart with behind_players and 0.09 to 0.13 seconds without.
         */
        double nextCheck;
        // Place relative to the view, used by follow_view
        float relYaw;
        /**
         * relElev is measured from viewElev of the camera pitch, not from the raw pitch, so a line
         * keeps its spot when the view tilts past the limit viewElev allows.
         */
        float relElev;
        /** Whether the line is currently catching up with the view. */
        boolean moving;
        /** Whether a player in front is pushing the line back. */
        boolean behind;
        /** Offset in view space that keeps the line clear of the player's own body. */
        double selfX;
        /**
         * Both values accumulate in SelfView.clearance and decay back towards zero; drawLine
         * zeroes them whenever no SelfView was captured.
         */
        double selfY;
        /** Smoothed facing direction. */
        Vector3f faceN;
        /** Letters that already threw dust while leaving. */
        boolean[][] dusted;
        /** Whether the implode burst has been thrown. */
        boolean burst;
    }

    public Lyrics3D() {
        super("lyrics_3d", Category.AMBIENCE, "wave");
    }

    @Override public String suffix() { return status(); }

    /**
     * Drops all lines and queued pieces and forgets the track and line index, so the next frame
     * after re-enabling treats the current song as new and can show its title card again.
     */
    @Override public void onDisable() {
        live.clear();
        pending.clear();
        trackKey = null;
        lastIndex = -1;
    }

    @Override public void onTick() {
        media.keepRunning();
    }

    // Status

    private String status() {
        // The checks run in order: platform support, then the watcher's track and problem, then
        // pause; the provider's lyrics state is only asked for a playing track.
        if (!MediaWatcher.supported()) return Lang.get("wifi.lyrics.windows_only");

        MediaWatcher.Track t = media.current(source.is("spotify"));
        if (t == null && media.problem() != null) return Lang.get("wifi.lyrics.no_player");
        if (t == null) return Lang.get("wifi.lyrics.nothing");
        if (!t.playing()) return Lang.get("wifi.lyrics.paused");

        return switch (provider.get(t).state()) {
            case LOADING -> Lang.get("wifi.lyrics.loading");
            case SYNCED -> Lang.get("wifi.lyrics.synced");
            case ESTIMATED -> Lang.get("wifi.lyrics.estimated");
            case NONE -> Lang.get("wifi.lyrics.none");
        };
    }

    // Setting lookups

    private SdfFont font() {
        // A null face falls back to Fonts.DISPLAY.
        SdfFont f = switch (font.get()) {
            case "poppins" -> Fonts.POPPINS;
            case "serif" -> Fonts.SERIF;
            case "italic" -> Fonts.ITALIC;
            case "minecraft" -> Fonts.minecraft();
            default -> Fonts.DISPLAY;
        };
        return f != null ? f : Fonts.DISPLAY;
    }

    /**
     * Maps the animation setting to its int code; any value not listed, including rise, becomes
     * RISE.
     */
    private int anim() {
        return switch (animation.get()) {
            case "soft" -> SOFT;
            case "pop" -> POP;
            case "fall" -> FALL;
            case "wave" -> WAVE;
            case "typewriter" -> TYPE;
            case "karaoke" -> KARAOKE;
            case "spin" -> SPIN;
            case "zoom" -> ZOOM;
            case "scramble" -> SCRAMBLE;
            case "glow_in" -> GLOW_IN;
            default -> RISE;
        };
    }

    /**
     * Any value not listed, including highlight, becomes HIGHLIGHT.
     */
    private int style() {
        return switch (colorStyle.get()) {
            case "solid" -> SOLID;
            case "gradient" -> GRADIENT;
            case "shimmer" -> SHIMMER;
            case "rainbow" -> RAINBOW;
            case "aurora" -> AURORA;
            case "fire" -> FIRE;
            case "ice" -> ICE;
            case "neon" -> NEON;
            case "sunset" -> SUNSET;
            default -> HIGHLIGHT;
        };
    }

    /**
     * Any value not listed, including scatter, becomes SCATTER.
     */
    private int exitStyle() {
        return switch (exit.get()) {
            case "fade" -> FADE;
            case "float_up" -> FLOAT_UP;
            case "dissolve" -> DISSOLVE;
            case "wind" -> WIND;
            case "tumble" -> TUMBLE;
            case "backspace" -> BACKSPACE;
            case "implode" -> IMPLODE;
            case "glitch" -> GLITCH;
            case "recede" -> RECEDE;
            case "burn" -> BURN;
            case "rain" -> RAIN;
            case "spiral" -> SPIRAL;
            default -> SCATTER;
        };
    }

    /** How long each exit style takes to play out, in seconds. */
    private static double leaveTime(int exitStyle) {
        // dieBy uses this as the shortest leave time, and drawLine divides the remaining lifetime
        // by it. scatter, fade, float_up and implode take the 0.9 second default.
        return switch (exitStyle) {
            case DISSOLVE, TUMBLE, RAIN -> 1.3;
            case WIND -> 1.2;
            case BACKSPACE -> 0.65;
            case GLITCH -> 0.8;
            case RECEDE -> 1.1;
            case BURN -> 1.4;
            case SPIRAL -> 1.2;
            default -> LEAVE;
        };
    }

    /**
     * Any value not listed, including none, becomes A_NONE.
     */
    private int accentFx() {
        return switch (accentEffect.get()) {
            case "glow" -> A_GLOW;
            case "pulse" -> A_PULSE;
            case "wave" -> A_WAVE;
            case "shake" -> A_SHAKE;
            case "pop" -> A_POP;
            case "shine" -> A_SHINE;
            case "rainbow" -> A_RAINBOW;
            default -> A_NONE;
        };
    }

    /**
     * The aurora, fire, ice and sunset branches of tint use fixed palette colours, so the colour
     * pickers are hidden for them; neon is not in the list because it reads color and color2.
     */
    private boolean paletteStyle() {
        return colorStyle.is("aurora") || colorStyle.is("fire") || colorStyle.is("ice") || colorStyle.is("sunset");
    }

    /** Animations whose letters follow the word timing: typewriter and karaoke. */
    private boolean timedOnly() {
        // These two take their letter timing from the word start times, so reveal is hidden for
        // them and whole_line is ignored.
        return animation.is("typewriter") || animation.is("karaoke");
    }

    // Rendering hooks

    @Override
    public void renderAfterPost(float tickDelta) {
        // Draws here only with through_walls on and behind_players off; in every other case it
        // replays the vertices kept earlier in the frame.
        if (throughWalls.on() && !early()) frame();
        else drawKept();
    }

    @Override
    public void renderBeforeTranslucent(float tickDelta) {
        // Without through_walls the lines are drawn with the world, so blocks can cover them.
        if (!throughWalls.on()) frame();
    }

    /**
     * Called before entities are rendered. With through_walls and behind_players on, the lines
     * are drawn here so players are drawn over them; their vertices are kept and drawn again
     * after the post effects.
     */
    public static void beforeEntities() {
        // Empties the shared kept stores at the start of the frame, so vertices recorded on an
        // earlier frame are not replayed.
        keptUsed = 0;
        // As a static hook it looks up the module instance, and draws only when that instance is
        // enabled and early() holds.
        Lyrics3D l = Wifi.modules() == null ? null : Wifi.modules().get(Lyrics3D.class);
        if (l != null && l.isEnabled() && l.early()) l.frame();
    }

    /**
     * Replays every kept store through its font's fill batch, the same batch the depth layers use.
     * The finally block empties the stores even if drawing throws, so a failed frame is not
     * replayed twice.
     */
    private void drawKept() {
        try {
            for (int i = 0; i < keptUsed; i++) {
                Kept k = KEPT.get(i);
                if (k.count == 0) continue;

                SdfFont font = k.font;
                WorldDraw.Batch b = BATCHES.computeIfAbsent(font.name() + "#fill",
                        key -> new WorldDraw.Batch(WorldPipelines.lyricsFillLayer(font.texture()), 32768));

                var vc = b.begin();
                for (int j = 0; j < k.count; j++) {
                    // Each kept vertex takes five floats (x, y, z and the two texture
                    // coordinates), and its colour sits at the same index j.
                    int o = j * 5;
                    vc.method_22912(k.verts[o], k.verts[o + 1], k.verts[o + 2])
                            .method_22913(k.verts[o + 3], k.verts[o + 4])
                            .method_39415(k.colors[j]);
                }
                b.draw();
            }
        } finally {
            keptUsed = 0;
        }
    }

    /**
     * With both settings on, lines are drawn before entities so that players cover them, and are
     * replayed after the post effects.
     */
    private boolean early() {
        return throughWalls.on() && behindPlayers.on();
    }

    /**
     * Smoothed song position: it runs on by itself and is pulled gently towards each
     * reported position, jumping only on large differences.
     */
    private double clockPos = -1, clockAt;
    private String clockKey;

    /**
     * Example: with clockPos 10000 at now 5.000 and a reading of 10030 at 5.016, the prediction is
     * 10016 and the 14 ms error is applied with weight 0.04, giving about 10016.6. Errors over 1.5
     * seconds, such as seeks, jump straight to the reading.
     */
    private long songPosition(MediaWatcher.Track t, double now) {
        double measured = t.positionNow() + offset.d();
        // Resyncs from the reading on the first call, after a pause (frame sets clockPos to -1),
        // on a new track, or when the frame clock ran backwards.
        if (clockPos < 0 || !t.key().equals(clockKey) || now < clockAt) {
            clockPos = measured;
            clockAt = now;
            clockKey = t.key();
            return Math.round(measured);
        }
        double dt = now - clockAt;
        double predicted = clockPos + dt * 1000.0;
        double err = measured - predicted;
        if (Math.abs(err) > 1500) {
            predicted = measured;
        } else {
            // Never run backwards on small corrections.
            predicted += err * Math.min(1.0, dt * 2.5);
            predicted = Math.max(predicted, clockPos);
        }
        clockPos = predicted;
        clockAt = now;
        return Math.round(predicted);
    }

    // One frame

    private void frame() {
        // Nothing is spawned or drawn until both client fields this method needs are set.
        if (mc.field_1724 == null || mc.field_1773 == null) return;

        double now = Frame.time();
        // Velocity is sampled before anything spawns, so place sees this frame's camera motion.
        trackMotion(now);

        MediaWatcher.Track t = media.current(source.is("spotify"));
        boolean playing = t != null && t.playing();

        // A new track: old lines leave within 0.5 seconds, or within their exit time if that is
        // longer, and fadeAll with 0.5 also clears pending. Line tracking restarts from -1 so the
        // new song's current line spawns.
        if (t != null && !t.key().equals(trackKey)) {
            trackKey = t.key();
            lastIndex = -1;
            fadeAll(now, 0.5);
            pending.clear();
            if (playing && nowPlaying.on()) spawnTitle(t, now);
        }

        if (playing) {
            pausedAt = -1;

            LyricsProvider.Lyrics lyrics = provider.get(t);
            // follow works from the smoothed position; lyrics without lines spawn nothing.
            if (!lyrics.lines().isEmpty()) follow(lyrics, songPosition(t, now), now);

            // Spawn waiting pieces once their time comes.
            for (int i = 0; i < pending.size(); i++) {
                // A piece is spawned once its start minus LEAD has been reached, and is removed
                // with i-- so that the loop does not skip the next piece.
                Pending pc = pending.get(i);
                if (pc.start() - LEAD > now) continue;

                pending.remove(i--);
                // Skip pieces that are already over.
                if (now - pc.start() < pc.dur()) {
                    spawnLine(pc.text(), pc.start(), pc.dur(), now, pc.wordStarts());
                }
            }
        } else {
            // Remembers when playback stopped, and forces songPosition to resync when playback
            // resumes.
            if (pausedAt < 0) pausedAt = now;
            clockPos = -1;
            // Short pauses keep the lines; longer ones let them leave.
            if (now - pausedAt > 1.5) {
                fadeAll(now, leaveTime(exitStyle()));
                pending.clear();
            }
        }

        // Lines are drawn while paused as well, so they can finish their exit.
        draw(now);
    }

    // Following the song

    /** Words appear this many seconds before they are sung. */
    private static final double LEAD = 0.12;
    /** Assumed characters sung per second for estimated timing. */
    private static final double SUNG_CPS = 13.0;

    /** A line piece waiting for its start time. */
    @Environment(EnvType.CLIENT)
    private record Pending(String text, double start, double dur, double[] wordStarts) { }

    /**
     * Index of the lyric line last handled by follow; -1 means none, so after a track change the
     * current line spawns even if its index is 0.
     */
    private int lastIndex = -1;
    /**
     * Frame time at which playback was first seen stopped, or -1 while playing.
     */
    private double pausedAt = -1;

    /**
     * Example: a line at 20000 ms followed by one at 23500 ms gives dur 3.5 s; at pos 20300 late
     * is 0.3 s, so the line's start is set 0.3 s before now and its words keep their timing. The
     * last line gets 5 s, and dur is held between 0.6 and 12 s.
     */
    private void follow(LyricsProvider.Lyrics lyrics, long pos, double now) {
        // Returns unless the line index changed, so each lyric line spawns once however many
        // frames it spans.
        int idx = lyrics.indexAt(pos);
        if (idx == lastIndex) return;

        // A seek backwards or far ahead clears the old lines quickly.
        boolean jumped = lastIndex >= 0 && (idx < lastIndex || idx > lastIndex + 4);
        if (jumped) fadeAll(now, 0.4);
        lastIndex = idx;

        if (idx < 0) return;

        LyricsProvider.Line line = lyrics.lines().get(idx);
        long next = idx + 1 < lyrics.lines().size()
                ? lyrics.lines().get(idx + 1).timeMs()
                : line.timeMs() + 5000;
        double dur = Math.max(0.6, Math.min(12.0, (next - line.timeMs()) / 1000.0));
        // How far into the line the song already is.
        double late = (pos - line.timeMs()) / 1000.0;
        // A blank lyric line is a break: the current lines leave after linger instead of waiting
        // for the next line.
        if (line.text().isBlank()) {
            fadeAll(now, linger.d());
            return;
        }
        // A line that is already over when it is reached is skipped.
        if (late >= dur) return;

        // If pos is still before the line time, late is negative and start stays at now.
        double start = now - Math.max(0, late);
        int per = chunkWords.i();

        String[] words = line.text().trim().split("\\s+");
        // Word timings are only used when they match the words.
        double[] sung = null;
        // Word times are converted from song milliseconds to frame-clock seconds relative to
        // start; a word at 20800 ms in a line at 20000 ms starts 0.8 s after start.
        if (line.wordMs() != null && line.wordMs().length == words.length) {
            sung = new double[words.length];
            for (int i = 0; i < words.length; i++) {
                sung[i] = start + (line.wordMs()[i] - line.timeMs()) / 1000.0;
            }
        }

        // Pieces still queued from the previous line are dropped once a new line arrives.
        pending.clear();

        // Split long lines into pieces of chunk_words words.
        if (per > 0 && words.length > per) {
            int chars = 0;
            for (String w : words) chars += w.length() + 1;
            // Without word times, pieces are spread over an estimated singing window of chars / 13
            // seconds, at least 0.4 s and at most 85% of the line; 30 characters give about 2.3 s
            // on a long enough line.
            double window = Math.min(dur * 0.85, Math.max(0.4, chars / SUNG_CPS));

            List<double[]> times = new ArrayList<>();
            List<double[]> pieceWords = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            int acc = 0;
            for (int i = 0; i < words.length; i += per) {
                StringBuilder sb = new StringBuilder();
                for (int k = i; k < Math.min(words.length, i + per); k++) {
                    sb.append(k > i ? " " : "").append(words[k]);
                }
                texts.add(sb.toString());
                // A piece starts at its first word's time or, without word times, at the share of
                // the window covered by the characters before it; a piece with 12 of 36 characters
                // before it starts a third of the way into the window.
                times.add(new double[]{sung != null ? sung[i] : start + window * acc / chars});
                pieceWords.add(sung != null
                        ? Arrays.copyOfRange(sung, i, Math.min(words.length, i + per))
                        : null);
                for (int k = i; k < Math.min(words.length, i + per); k++) acc += words[k].length() + 1;
            }

            for (int i = 0; i < texts.size(); i++) {
                double t0 = times.get(i)[0];
                // A piece lasts until the next piece starts (the last one until the line ends),
                // but at least 0.5 s. Pieces already due spawn now, and later ones are queued as
                // Pending.
                double t1 = i + 1 < texts.size() ? times.get(i + 1)[0] : start + dur;
                double pieceDur = Math.max(0.5, t1 - t0);
                if (t0 - LEAD <= now) {
                    if (now - t0 < pieceDur) spawnLine(texts.get(i), t0, pieceDur, now, pieceWords.get(i));
                } else {
                    pending.add(new Pending(texts.get(i), t0, pieceDur, pieceWords.get(i)));
                }
            }
            return;
        }

        // Unsplit lines spawn at once with their word times, or with null so that spawnLine
        // estimates them.
        spawnLine(line.text(), start, dur, now, sung);
    }

    // Camera motion

    /** Smoothed camera velocity, used to place lines ahead while moving. */
    private class_243 lastEye;
    private double lastEyeTime;
    private class_243 velocity = class_243.field_1353;

    /**
     * Velocity is the camera movement divided by the frame time, blended in with weight 1 - exp(-4
     * dt), about 0.065 at 60 fps. A movement faster than 60 blocks per second is treated as a
     * teleport and blended in as zero.
     */
    private void trackMotion(double now) {
        class_243 eye = Mc.camPos();
        if (lastEye != null && now > lastEyeTime) {
            double dt = now - lastEyeTime;
            class_243 v = eye.method_1020(lastEye).method_1021(1 / dt);
            if (v.method_1033() > 60) v = class_243.field_1353; // teleport
            velocity = velocity.method_35590(v, 1 - Math.exp(-dt * 4));
        }
        lastEye = eye;
        lastEyeTime = now;
    }

    /** Letter size that keeps the same apparent size at the given distance. */
    private float emFor(double dist) {
        // Linear in distance, so the angle a letter covers stays the same: at size 1, 10.5 blocks
        // gives 0.6.
        return BASE_EM * size.f() * (float) (dist / 7.0);
    }

    // Spawning lines

    /** Lets every live line leave within the given time. */
    private void fadeAll(double now, double within) {
        // Fades of 0.5 s or less also drop queued pieces, so a seek or track change does not spawn
        // leftovers from the old position.
        if (within <= 0.5) pending.clear();
        for (Floating f : live) dieBy(f, now, within);
    }

    /** Makes the line leave within the given time, but never faster than its exit takes. */
    private void dieBy(Floating f, double now, double within) {
        // Example: with scatter (0.9 s) and within 0.4, dieAt becomes at most now + 0.9; a line
        // already due to die earlier keeps its own dieAt.
        f.dieAt = Math.min(f.dieAt, now + Math.max(within, leaveTime(exitStyle())));
    }

    /**
     * Spawns a lyric line.
     *
     * @param text the line text
     * @param start the time the line starts
     * @param dur how long the line is sung
     * @param now the current time
     * @param sung start time of each word, or null to estimate them
     */
    private void spawnLine(String text, double start, double dur, double now, double[] sung) {
        String[] words = text.trim().split("\\s+");

        Floating f = new Floating();
        f.font = faceFor(text);
        f.words = words;

        // Half the line width in degrees, so placement can look for room on both sides.
        float wide = Math.min(rows.i() <= 1 ? 40f : 11f, f.font.width(text.trim(), 1f));
        place(f, false, Math.toDegrees(Math.atan(0.5 * wide * BASE_EM * size.f() / 7.0)));
        // Letter size follows the distance place chose, and accent words are enlarged before
        // layout so the rows account for their width.
        float em = emFor(f.dist);
        f.em = new float[words.length];
        Arrays.fill(f.em, em);
        pickAccents(f);
        float accentScale = accentSize.f() / 100f;
        for (int i = 0; i < words.length; i++) {
            if (f.accent[i]) f.em[i] *= accentScale;
        }
        layout(f, 11f * em, rows.i());
        // fit may move the line closer and shrink em, x and y together. bounds is computed again
        // afterwards because fit can end with a shrink that no bounds call has seen yet.
        fit(f);
        bounds(f);

        f.start = new double[words.length];
        int chars = 0;
        for (String w : words) chars += w.length() + 1;
        // Estimated timing: the window is chars / 13 seconds, at most 80% of the line and at least
        // 0.15 s, and each word starts at the share of characters before it. For "hold on tight"
        // (14 characters), "on" starts 5/14 of 1.08 s, about 0.38 s in.
        double window = Math.max(0.15, Math.min(dur * 0.8, chars / SUNG_CPS));
        boolean atOnce = reveal.is("whole_line") && !timedOnly();
        boolean exact = sung != null && sung.length == words.length;
        int acc = 0;
        for (int i = 0; i < words.length; i++) {
            double at = exact ? sung[i] : start + window * acc / chars;
            // Every word, and born, is moved LEAD seconds earlier so letters appear just before
            // they are sung.
            f.start[i] = (atOnce ? start : at) - LEAD;
            acc += words[i].length() + 1;
        }
        f.born = start - LEAD;
        f.dieAt = start + dur + linger.d();

        // Older lines start leaving within linger of now, so each new line pushes the previous
        // ones out.
        for (Floating o : live) dieBy(o, now, linger.d());
        live.add(f);
        // Keep at most max_lines lines that are not leaving yet.
        int alive = 0;
        // Walks from newest to oldest, so the newest lines are the ones kept; lines with less than
        // half an exit left are not counted.
        for (int i = live.size() - 1; i >= 0; i--) {
            Floating o = live.get(i);
            if (o.dieAt - now > leaveTime(exitStyle()) * 0.5 && ++alive > maxLines.i()) dieBy(o, now, 0.5);
        }
    }

    /** The title card with the song name and the artist. */
    private void spawnTitle(MediaWatcher.Track t, double now) {
        // A blank artist gives no words, so layoutRows skips the empty second row and the card has
        // one row.
        String[] title = t.title().trim().split("\\s+");
        String[] artist = t.artist().isBlank() ? new String[0] : t.artist().trim().split("\\s+");

        Floating f = new Floating();
        f.font = faceFor(t.title() + t.artist());
        f.title = true;
        f.words = new String[title.length + artist.length];
        place(f, true, 0);
        float em = emFor(f.dist);
        f.em = new float[f.words.length];
        f.accent = new boolean[f.words.length];
        // Title words get 1.25 em and artist words 0.72 em. Marking the artist words as accents
        // gives them the accent colouring in styles that have one, while drawLine switches accent
        // effects off for titles.
        for (int i = 0; i < title.length; i++) {
            f.words[i] = title[i];
            f.em[i] = em * 1.25f;
        }
        for (int i = 0; i < artist.length; i++) {
            f.words[title.length + i] = artist[i];
            f.em[title.length + i] = em * 0.72f;
            f.accent[title.length + i] = true;
        }
        layoutRows(f, new int[]{title.length, artist.length});
        fit(f);
        bounds(f);

        f.start = new double[f.words.length];
        for (int i = 0; i < f.words.length; i++) {
            // Title words appear 0.08 s apart starting now, and artist words from 0.5 s on, 0.06 s
            // apart. The card has no LEAD, leaves after 4.2 s, and does not trigger the max_lines
            // trim when it spawns.
            f.start[i] = now + (i < title.length ? i * 0.08 : 0.5 + (i - title.length) * 0.06);
        }
        f.born = now;
        f.dieAt = now + 4.2;
        live.add(f);
    }

    /**
     * Picks the accent words. Words with at least 4 letters are picked by a hash of the word,
     * about highlight_share percent of them. Without any pick the longest word is used, and
     * when every word was picked the shortest one is dropped.
     */
    private void pickAccents(Floating f) {
        // The choice hashes the lowercase word, so the same word gets the same answer in every
        // line; a share of 35 picks the words whose hash bucket falls in 0..34 of 100.
        int n = f.words.length;
        f.accent = new boolean[n];
        int share = highlightShare.i();
        int longest = -1, longestLen = 0, shortest = 0, shortestLen = Integer.MAX_VALUE, picked = 0;
        for (int i = 0; i < n; i++) {
            // Only letters are counted, so punctuation does not make a word longer or let it
            // qualify; ties keep the first longest and the first shortest word.
            int letters = 0;
            for (int k = 0; k < f.words[i].length(); k++) {
                if (Character.isLetter(f.words[i].charAt(k))) letters++;
            }
            if (letters > longestLen) {
                longestLen = letters;
                longest = i;
            }
            if (letters < shortestLen) {
                shortestLen = letters;
                shortest = i;
            }
            if (letters >= 4) {
                int h = f.words[i].toLowerCase(Locale.ROOT).hashCode() * 0x9E3779B1;
                if ((h >>> 8) % 100 < share) {
                    f.accent[i] = true;
                    picked++;
                }
            }
        }
        // Both fallbacks need at least two words; when no word contains a letter, longest stays -1
        // and no fallback is picked.
        if (picked == 0 && longest >= 0 && n > 1) f.accent[longest] = true;
        if (picked == n && n > 1) f.accent[shortest] = false;
    }

    /** The chosen font, or a fallback font that misses fewer of the text's characters. */
    private SdfFont faceFor(String text) {
        // Tries the chosen font first; a fallback wins only by missing strictly fewer characters,
        // so a tie keeps the chosen font.
        SdfFont chosen = font();
        int miss = missing(chosen, text);
        if (miss == 0) return chosen;

        SdfFont best = chosen;
        for (SdfFont other : new SdfFont[]{Fonts.DISPLAY, Fonts.minecraft()}) {
            if (other == null || other == chosen) continue;
            int m = missing(other, text);
            if (m < miss) {
                miss = m;
                best = other;
            }
        }
        return best;
    }

    /** How many non-whitespace characters of the text the font lacks. */
    private static int missing(SdfFont face, String text) {
        // Whitespace is not counted because lines are drawn as words split on it.
        int miss = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isWhitespace(ch) && !face.has(ch)) miss++;
        }
        return miss;
    }

    /**
     * Picks a place for a new line around the view: tries several directions and scores them
     * by free space and distance to the other lines.
     *
     * @param halfWidth half the line width in degrees; when large, both ends are also checked for room
     */
    private void place(Floating f, boolean title, double halfWidth) {
        // Example: with spread 30, a candidate's yaw offset is random within ±30 degrees and its
        // elevation offset within -7.5..10.5 degrees, scaled by vertical_spread, plus height. 22
        // candidates are tried, or one fixed spot for the title.
        class_4184 camera = mc.field_1773.method_19418();
        class_243 eye = Mc.camPos(camera);
        float yaw = camera.method_19330();
        float elev = -camera.method_19329();

        float sp = spread.f();
        double reach = distance.d();
        double bestScore = -1e9;
        // Defaults used if every candidate is skipped by the centre rule.
        double bestYaw = sp * 0.5, bestElev = 4;
        for (int i = 0; i < (title ? 1 : 22); i++) {
            double dy = title ? 0 : (random.nextDouble() * 2 - 1) * sp;
            double vs = verticalSpread.d() / 100.0;
            double de = title ? 6 : ((random.nextDouble() * 2 - 1) * sp * 0.3 + sp * 0.05) * vs;
            de += height.d();
            // Keep the middle of the view free.
            if (!title && sp > 8 && Math.abs(dy) < sp * 0.22 && Math.abs(de) < 7 && verticalSpread.d() > 30) {
                continue;
            }

            class_243 d = direction(yaw + dy, elev + de);
            double open = title ? reach : openAir(eye, yaw + dy, elev + de, halfWidth, reach);
            // apart is the smallest angle to any line that is not about to leave, capped at 45
            // degrees.
            double apart = 45;
            for (Floating o : live) {
                if (o.dieAt - Frame.time() < LEAVE) continue;
                apart = Math.min(apart, Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, d.method_1026(o.dir))))));
            }
            // Example: a candidate 20 degrees from the nearest line with all 11 of 11 blocks free
            // scores 20 + 90 plus up to 3 at random. The free-space term can reach 90 while apart
            // stops at 45, so free space counts for more.
            double score = apart + (90.0 * open / reach) + random.nextDouble() * 3;
            if (score > bestScore) {
                bestScore = score;
                bestYaw = dy;
                bestElev = de;
            }
        }
        f.dir = direction(yaw + bestYaw, elev + bestElev);
        f.relYaw = (float) bestYaw;
        // Stored relative to the limited view elevation, so that followView can rebuild this spot
        // from the camera later.
        f.relElev = (float) (elev + bestElev - viewElev(elev));

        // When moving fast, place lines further and ahead.
        class_243 flat = new class_243(velocity.field_1352, 0, velocity.field_1350);
        double speed = flat.method_1033();
        double far = runAhead.on() ? 1 + Math.min(1, speed / 6.0) * 0.5 : 1;
        double want = reach * far * (title ? 1.05 : 0.85 + random.nextDouble() * 0.3);
        double open = title
                ? clearDistance(eye, f.dir, want)
                : openAir(eye, yaw + bestYaw, elev + bestElev, halfWidth, want);
        // Example: wanting 11 blocks with a block 6 blocks away gives 5. The line never starts
        // closer than 3 blocks here, though fit may move it further in.
        f.dist = Math.max(3, Math.min(want, open - 1));
        f.anchor = eye.method_1019(f.dir.method_1021(f.dist));
        if (runAhead.on() && speed > 1.0) f.anchor = f.anchor.method_1019(flat.method_1021(1.6));
        f.spawnEye = eye;

        f.turn = tilt.on() && !title ? (float) Math.toRadians((random.nextFloat() * 2 - 1) * 16) : 0;
        f.roll = tilt.on() && !title ? (float) Math.toRadians((random.nextFloat() * 2 - 1) * 6) : 0;
        // Starts upright towards the eye; unless facing is upright, drawLine re-orients it every
        // frame.
        orient(f, f.dir);

        // One random pick per line samples color and color3 at pick and color2 at 1 - pick.
        float pick = random.nextFloat();
        f.color = color.color(pick);
        f.color2 = color2.color(1 - pick);
        f.color3 = color3.color(pick);
        f.seed = random.nextFloat() * 100;

        int n = f.words.length;
        f.scatterX = new float[n];
        f.scatterY = new float[n];
        f.scatterZ = new float[n];
        f.sparked = new boolean[n];
        // Scatter directions are fixed per word at spawn, so the scatter exit stays steady from
        // frame to frame; Y is damped to 0.6.
        for (int i = 0; i < n; i++) {
            f.scatterX[i] = random.nextFloat() * 2 - 1;
            f.scatterY[i] = (random.nextFloat() * 2 - 1) * 0.6f;
            f.scatterZ[i] = random.nextFloat() * 2 - 1;
        }
    }

    /** Free distance in a direction, also checking both ends of a wide line. */
    private double openAir(class_243 eye, double yawDeg, double elevDeg, double halfWidth, double max) {
        // A half width above 1 degree also tests rays at both ends of the line, and the nearest
        // block of the three sets the result.
        double open = clearDistance(eye, direction(yawDeg, elevDeg), max);
        if (halfWidth > 1) {
            open = Math.min(open, clearDistance(eye, direction(yawDeg - halfWidth, elevDeg), max));
            open = Math.min(open, clearDistance(eye, direction(yawDeg + halfWidth, elevDeg), max));
        }
        return open;
    }

    /**
     * Moves a line out of blocks: first drops the run-ahead shift, then brings the line closer
     * and scales it down so it keeps its apparent size.
     */
    private void fit(Floating f) {
        // Example: a blocked line at distance 11 first loses its run-ahead shift, then moves to
        // 8.8, 7.04 and so on, stopping at 2.2 blocks or after nine tries. em and the word
        // positions scale with the distance, so the apparent size holds.
        if (mc.field_1687 == null) return;
        class_243 eye = f.spawnEye;

        // The run-ahead offset is recovered as the anchor minus the plain point at f.dist along
        // f.dir from the eye.
        class_243 shift = f.anchor.method_1020(eye.method_1019(f.dir.method_1021(f.dist)));
        for (int tries = 0; tries < 9 && !clear(f, eye); tries++) {
            if (shift.method_1027() > 1.0e-6) {
                shift = class_243.field_1353;
            } else {
                double nd = Math.max(2.2, f.dist * 0.8);
                // Returns with the line still blocked when it cannot come any closer; it is then
                // drawn where it is.
                if (nd >= f.dist - 0.001) return; // already as close as allowed
                float q = (float) (nd / f.dist);
                for (int i = 0; i < f.words.length; i++) {
                    f.em[i] *= q;
                    f.x[i] *= q;
                    f.y[i] *= q;
                }
                f.dist = nd;
            }
            f.anchor = eye.method_1019(f.dir.method_1021(f.dist)).method_1019(shift);
        }
    }

    /**
     * Adds 0.15 em of horizontal padding per word and reaches 0.6 em below and 0.65 em above each
     * word centre; clear, sight, clearance, behindPlayers and the colour position u all read these
     * bounds.
     */
    private static void bounds(Floating f) {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (int i = 0; i < f.words.length; i++) {
            float hw = f.font.width(f.words[i], f.em[i]) * 0.5f + f.em[i] * 0.15f;
            xMin = Math.min(xMin, f.x[i] - hw);
            xMax = Math.max(xMax, f.x[i] + hw);
            yMin = Math.min(yMin, f.y[i] - f.em[i] * 0.6f);
            yMax = Math.max(yMax, f.y[i] + f.em[i] * 0.65f);
        }
        f.xMin = xMin;
        f.xMax = xMax;
        f.yMin = yMin;
        f.yMax = yMax;
    }

    /** Whether the line's area, including its drift upwards, is free of blocks and visible from the eye. */
    private boolean clear(Floating f, class_243 eye) {
        // Samples a 5 by 3 grid over the line's bounds and tests each point, plus points half and
        // fully up the drift rise (0.4 blocks when drift is on); any blocked point fails the
        // check.
        bounds(f);
        double rise = drift.on() ? 0.4 : 0;
        for (int gx = 0; gx <= 4; gx++) {
            for (int gy = 0; gy <= 2; gy++) {
                float lx = f.xMin + (f.xMax - f.xMin) * gx / 4f;
                float ly = f.yMin + (f.yMax - f.yMin) * gy / 2f;
                class_243 p = f.anchor.method_1031(
                        f.right.x * lx + f.up.x * ly,
                        f.right.y * lx + f.up.y * ly,
                        f.right.z * lx + f.up.z * ly);
                if (solid(p) || solid(p.method_1031(0, rise * 0.5, 0)) || solid(p.method_1031(0, rise, 0))) {
                    return false;
                }
                // Line of sight only for the corners, edge middles and the centre.
                if ((gx % 2 == 0 && gy != 1) || (gx == 2 && gy == 1)) {
                    double d = p.method_1022(eye);
                    // A sample counts as hidden when its ray is stopped more than 0.25 blocks
                    // short of it.
                    if (clearDistance(eye, p.method_1020(eye).method_1021(1 / Math.max(d, 1.0e-4)), d) < d - 0.25) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A point blocks only when its block state passes all three tests, seeThrough among them, so
     * see-through blocks never push a line away.
     */
    private boolean solid(class_243 p) {
        class_2338 bp = class_2338.method_49638(p);
        class_2680 state = mc.field_1687.method_8320(bp);
        return !state.method_26215() && !seeThrough(state)
                && !state.method_26220(mc.field_1687, bp).method_1110();
    }

    /** Distance along a ray to the first block that is not see-through, at most {@code max}. */
    private double clearDistance(class_243 eye, class_243 dir, double max) {
        // Returns max unchanged when either client field the ray cast needs is null.
        if (mc.field_1687 == null || mc.field_1724 == null) return max;

        class_243 end = eye.method_1019(dir.method_1021(max));

        class_243 from = eye;
        for (int tries = 0; tries < 8; tries++) {
            // Casts up to eight rays; a hit on a see-through block restarts the ray just past that
            // block, so such blocks are looked through.
            class_3965 hit = mc.field_1687.method_17742(new class_3959(
                    from, end,
                    class_3959.class_3960.field_23142,
                    class_3959.class_242.field_1348,
                    mc.field_1724));
            if (hit.method_17783() == class_239.class_240.field_1333) return max;

            class_2338 bp = hit.method_17777();
            if (!seeThrough(mc.field_1687.method_8320(bp))) return hit.method_17784().method_1022(eye);

            // Continue the ray from where it leaves the see-through block.
            class_243 h = hit.method_17784();
            // The exit point is the nearest block face along the ray: with dir.x 1, a hit at x 5.0
            // in block 5 gives out 1, and the ray restarts 0.01 past x 6. An axis with a near-zero
            // component is skipped.
            double out = Double.MAX_VALUE;
            if (Math.abs(dir.field_1352) > 1.0e-6) {
                out = Math.min(out, ((dir.field_1352 > 0 ? bp.method_10263() + 1 : bp.method_10263()) - h.field_1352) / dir.field_1352);
            }
            if (Math.abs(dir.field_1351) > 1.0e-6) {
                out = Math.min(out, ((dir.field_1351 > 0 ? bp.method_10264() + 1 : bp.method_10264()) - h.field_1351) / dir.field_1351);
            }
            if (Math.abs(dir.field_1350) > 1.0e-6) {
                out = Math.min(out, ((dir.field_1350 > 0 ? bp.method_10260() + 1 : bp.method_10260()) - h.field_1350) / dir.field_1350);
            }
            if (!(out < Double.MAX_VALUE)) return max;

            from = h.method_1019(dir.method_1021(Math.max(0, out) + 0.01));
            // A restart point beyond max means nothing blocks within range.
            if (from.method_1022(eye) >= max) return max;
        }
        // After eight see-through blocks the ray is treated as clear.
        return max;
    }

    private static boolean seeThrough(class_2680 state) {
        return state.method_26164(class_3481.field_15490)
                || state.method_26204() instanceof class_2389
                || state.method_27852(class_2246.field_10295);
    }

    /**
     * How far the line can stay from the camera without being hidden by blocks, as a share of
     * its distance. Casts rays to nine points on the line.
     */
    private float sight(Floating f, double bx, double by, double bz, class_243 cam) {
        // Example: a sample 10 blocks away whose ray is stopped at 6 gives (6 - 0.45) / 10 =
        // 0.555, so the whole line is drawn at 55% of its distance. A centre 11 blocks away sets a
        // floor of 0.1, which is 1.1 blocks.
        if (mc.field_1687 == null) return 1;

        float q = 1;
        for (int gx = 0; gx <= 2; gx++) {
            for (int gy = 0; gy <= 2; gy++) {
                float lx = f.xMin + (f.xMax - f.xMin) * gx / 2f;
                float ly = f.yMin + (f.yMax - f.yMin) * gy / 2f;
                double px = bx + f.right.x * lx + f.up.x * ly - cam.field_1352;
                double py = by + f.right.y * lx + f.up.y * ly - cam.field_1351;
                double pz = bz + f.right.z * lx + f.up.z * ly - cam.field_1350;
                double d = Math.sqrt(px * px + py * py + pz * pz);
                if (d < 0.05) continue;

                double free = clearDistance(cam, new class_243(px / d, py / d, pz / d), d + 0.35);
                // Only rays stopped before the point plus 0.3 lower q; the 0.45 margin keeps the
                // letters in front of the blocking face.
                if (free < d + 0.3) q = Math.min(q, (float) ((free - 0.45) / d));
            }
        }
        // Never pull the centre closer than 1.1 blocks.
        double centre = Math.sqrt((bx - cam.field_1352) * (bx - cam.field_1352)
                + (by - cam.field_1351) * (by - cam.field_1351)
                + (bz - cam.field_1350) * (bz - cam.field_1350));
        float closest = (float) Math.min(1, 1.1 / Math.max(centre, 0.001));
        return Math.max(closest, q);
    }

    /**
     * Turns the line to face the camera, smoothing the facing direction, and applies the
     * line's turn and roll.
     *
     * @param withView face against the view direction instead of towards the camera
     */
    private static void faceYou(Floating f, class_243 toLine, boolean withView) {
        // A near-zero direction, with the camera at the line centre, leaves the previous
        // orientation in place.
        double len = toLine.method_1033();
        if (len < 1.0e-4) return;

        Vector3f target;
        if (withView) {
            Vector3f fw = WorldDraw.forward();
            target = new Vector3f(-fw.x, -fw.y, -fw.z);
        } else {
            target = new Vector3f((float) (-toLine.field_1352 / len), (float) (-toLine.field_1351 / len),
                    (float) (-toLine.field_1350 / len));
        }

        if (f.faceN == null) {
            f.faceN = new Vector3f(target);
        } else {
            // The facing eases with weight 1 - exp(-7 dt), about 0.11 at 60 fps; if the blend
            // cancels out, as when the target flips round, it snaps to the target.
            float k = 1 - (float) Math.exp(-Frame.delta() * 7.0f);
            f.faceN.lerp(target, k);
            if (f.faceN.lengthSquared() < 1.0e-6f) f.faceN.set(target);
            f.faceN.normalize();
        }

        Vector3f n = new Vector3f(f.faceN);
        // Up is the camera's up, made perpendicular to the facing direction.
        Vector3f camUp = WorldDraw.up();
        float k = camUp.x * n.x + camUp.y * n.y + camUp.z * n.z;
        Vector3f up = new Vector3f(camUp.x - n.x * k, camUp.y - n.y * k, camUp.z - n.z * k);
        // Falls back to world up when the camera's up is parallel to the facing direction.
        if (up.lengthSquared() < 1.0e-6f) up.set(0, 1, 0);
        up.normalize();
        Vector3f right = new Vector3f(up).cross(n);

        // The turn is applied at 70% here, turning right towards the facing axis; roll then
        // rotates right and up within the plane, and normal is rebuilt from both.
        float t = f.turn * 0.7f;
        float ct = (float) Math.cos(t), st = (float) Math.sin(t);
        Vector3f r1 = new Vector3f(right).mul(ct).sub(new Vector3f(n).mul(st));
        float cr = (float) Math.cos(f.roll), sr = (float) Math.sin(f.roll);
        f.right = new Vector3f(r1).mul(cr).add(new Vector3f(up).mul(sr));
        f.up = new Vector3f(up).mul(cr).sub(new Vector3f(r1).mul(sr));
        f.normal = new Vector3f(f.right).cross(f.up);
    }

    /** Upright orientation facing back along the horizontal direction to the line. */
    private static void orient(Floating f, class_243 toLine) {
        // Only the horizontal part of the direction is used, and a straight up or down direction
        // falls back to the z axis. The full turn is applied here, unlike in faceYou.
        double hl = Math.hypot(toLine.field_1352, toLine.field_1350);
        float hx = hl > 1.0e-4 ? (float) (toLine.field_1352 / hl) : 0;
        float hz = hl > 1.0e-4 ? (float) (toLine.field_1350 / hl) : 1;
        float c = (float) Math.cos(f.turn), sn = (float) Math.sin(f.turn);
        Vector3f right = new Vector3f(-hz * c + hx * sn, 0, hz * sn + hx * c);
        Vector3f up = new Vector3f(0, 1, 0);
        float cr = (float) Math.cos(f.roll), sr = (float) Math.sin(f.roll);
        f.right = new Vector3f(right).mul(cr).add(new Vector3f(up).mul(sr));
        f.up = new Vector3f(up).mul(cr).sub(new Vector3f(right).mul(sr));
        f.normal = new Vector3f(f.right).cross(f.up);
    }

    private static class_243 direction(double yawDeg, double elevDeg) {
        // Elevation is held to ±86 degrees so the direction never becomes vertical. At elevation
        // 0, yaw 90 gives a direction along -x.
        elevDeg = Math.max(-86, Math.min(86, elevDeg));
        double y = Math.toRadians(yawDeg), e = Math.toRadians(elevDeg);
        // Matches the camera: yaw 0 looks towards +z.
        return new class_243(-Math.sin(y) * Math.cos(e), Math.sin(e), Math.cos(y) * Math.cos(e));
    }

    // Layout

    /** Wraps the words into up to {@code maxRows} rows of similar width. */
    private static void layout(Floating f, float maxW, int maxRows) {
        // Example: words totalling 25 em against an 11 em wrap width give ceil(2.27 - 0.15) = 3
        // rows, cut to maxRows and the word count. Words then fill the rows greedily towards total
        // / rows, moving on when more than half of the next word would pass the target.
        int n = f.words.length;
        // The space width for the whole line is taken from the first word's em.
        float space = f.font.width(" ", f.em[0]);

        float total = -space;
        for (int i = 0; i < n; i++) total += f.font.width(f.words[i], f.em[i]) + space;

        int rows = Math.max(1, Math.min(maxRows, (int) Math.ceil(total / maxW - 0.15f)));
        rows = Math.min(rows, n);

        int[] counts = new int[rows];
        float target = total / rows;
        float run = 0;
        int row = 0;
        for (int i = 0; i < n; i++) {
            float w = f.font.width(f.words[i], f.em[i]) + space;
            // A new row never starts on the last row or before the current row has a word, so the
            // last row takes whatever is left.
            if (row < rows - 1 && run > 0 && run + w * 0.5f > target) {
                row++;
                run = 0;
            }
            counts[row]++;
            run += w;
        }
        layoutRows(f, counts);
    }

    /** Places the words in centred rows with the given word counts, the block centred on 0. */
    private static void layoutRows(Floating f, int[] counts) {
        int n = f.words.length;
        f.x = new float[n];
        f.y = new float[n];

        float[] rowH = new float[counts.length];
        float totalH = 0;
        int idx = 0;
        for (int r = 0; r < counts.length; r++) {
            float h = 0;
            for (int k = 0; k < counts[r]; k++) h = Math.max(h, f.em[idx + k]);
            // A row is 1.25 times its largest em tall; rows with no words add no height and are
            // skipped when placing.
            rowH[r] = h * 1.25f;
            if (counts[r] > 0) totalH += rowH[r];
            idx += counts[r];
        }
        float yTop = totalH / 2f;
        idx = 0;
        for (int r = 0; r < counts.length; r++) {
            if (counts[r] == 0) continue;
            float space = f.font.width(" ", f.em[idx]);
            float w = -space;
            for (int k = 0; k < counts[r]; k++) w += f.font.width(f.words[idx + k], f.em[idx + k]) + space;
            // Each row is centred on x 0, and the block of rows on y 0.
            float pen = -w / 2f;
            float cy = yTop - rowH[r] / 2f;
            for (int k = 0; k < counts[r]; k++) {
                float ww = f.font.width(f.words[idx + k], f.em[idx + k]);
                f.x[idx + k] = pen + ww / 2f;
                f.y[idx + k] = cy;
                pen += ww + space;
            }
            yTop -= rowH[r];
            idx += counts[r];
        }
    }

    /** Colour of the text at {@code u}, its position 0..1 along the line. */
    private static int tint(int style, int base, int second, int third,
                            float seed, boolean accent, float u, double now) {
        // u is a position 0..1 along the line; base, second and third are the line's three
        // colours, and only highlight reads third. The animated styles use now and seed, so
        // separate lines move out of step.
        return switch (style) {
            case GRADIENT -> {
                float t = u + 0.22f * (float) Math.sin(now * 0.7 + seed);
                yield Colors.lerp(base, second, Easing.smooth(Easing.clamp01(t)));
            }
            case HIGHLIGHT -> {
                if (!accent) yield base;
                // Accent words ripple between second and third along u, and a sharp sheen (power
                // 10) mixes in up to 40% white.
                float w = 0.5f + 0.5f * (float) Math.sin(u * 15.0 - now * 2.8 + seed);
                int c = Colors.lerp(second, third, Easing.smooth(w));
                float sheen = (float) Math.pow(0.5 + 0.5 * Math.sin(u * 5.0 - now * 1.9 + seed * 2), 10);
                yield Colors.mixWhite(c, sheen * 0.4f);
            }
            case SHIMMER -> {
                // A bright band sweeping along the line.
                float pos = (float) ((now * 0.32 + seed * 0.37) % 1.0) * 1.7f - 0.35f;
                // The band centre runs over 1.7 of u starting at -0.35, so it enters and leaves
                // the line fully; 0.17 sets the band's width.
                float d = (u - pos) / 0.17f;
                float band = (float) Math.exp(-d * d);
                yield Colors.mixWhite(Colors.lerp(base, second, band), band * 0.35f);
            }
            case RAINBOW -> Colors.hsv(u * 0.45f + (float) (now * 0.1 % 1.0) + seed * 0.13f, 0.5f, 1.0f, 0xFF);
            case AURORA -> {
                float t = (float) ((u * 0.8 + now * 0.12 + seed * 0.1) % 1.0);
                // Java's % keeps the sign, so a negative sum is wrapped back into 0..1.
                if (t < 0) t += 1;
                int c = palette(t, 0xFF5CFFB0, 0xFF4FD8FF, 0xFFA26BFF);
                yield accent ? Colors.mixWhite(c, 0.25f) : c;
            }
            case FIRE -> {
                // Two sine flickers at different speeds mix two fixed colours; accent words lean
                // towards a third fixed colour.
                float fl = 0.5f + 0.5f * (float) (Math.sin(now * 7.0 + u * 9.0 + seed) * 0.6
                        + Math.sin(now * 11.3 - u * 5.0) * 0.4);
                int c = Colors.lerp(0xFFFF4A12, 0xFFFFC94D, Easing.clamp01(fl));
                yield accent ? Colors.lerp(c, 0xFFFFF2B8, 0.6f) : c;
            }
            case ICE -> {
                // A slow wave between two fixed colours, with a rare sharp glint (power 30)
                // towards white.
                float w = 0.5f + 0.5f * (float) Math.sin(u * 5.0 - now * 1.3 + seed);
                int c = Colors.lerp(0xFFC9F5FF, 0xFF6FB7FF, w);
                float glint = (float) Math.pow(0.5 + 0.5 * Math.sin(now * 2.2 + u * 14 + seed * 3), 30);
                yield Colors.mixWhite(accent ? Colors.lerp(c, 0xFF9FD8FF, 0.5f) : c, glint * 0.8f);
            }
            case NEON -> {
                // Buzzing brightness with a rare flicker.
                int sec = (int) Math.floor(now * 9);
                // A new hash draw every ninth of a second dims the line to 35% when it falls below
                // 0.04.
                boolean flick = hash((int) (seed * 1000), sec) < 0.04f;
                float buzz = 0.9f + 0.1f * (float) Math.sin(now * 60.0);
                int c = accent ? second : base;
                yield Colors.brightness(c, flick ? 0.35f : buzz);
            }
            case SUNSET -> {
                float t = Easing.clamp01(u * 0.85f + 0.15f * (float) Math.sin(now * 0.4 + seed));
                int c = t < 0.5f
                        ? Colors.lerp(0xFFFFC26B, 0xFFFF6FA0, t * 2f)
                        : Colors.lerp(0xFFFF6FA0, 0xFF8A6BFF, (t - 0.5f) * 2f);
                yield accent ? Colors.mixWhite(c, 0.3f) : c;
            }
            default -> base;
        };
    }

    /** Looping three-colour palette. */
    private static int palette(float t, int a, int b, int c) {
        // t in 0..1 covers three eased blends a to b, b to c and c to a, so t near 1 comes back to
        // a and the loop has no seam.
        float x = t * 3;
        if (x < 1) return Colors.lerp(a, b, Easing.smooth(x));
        if (x < 2) return Colors.lerp(b, c, Easing.smooth(x - 1));
        return Colors.lerp(c, a, Easing.smooth(x - 2));
    }

    // Drawing

    private static final Map<String, WorldDraw.Batch> BATCHES = new HashMap<>();

    /**
     * One batch per font and flag combination, created on first use and reused every frame.
     */
    private static WorldDraw.Batch batchFor(SdfFont font, boolean xray, boolean sharp) {
        return BATCHES.computeIfAbsent(font.name() + (xray ? "#xray" : "") + (sharp ? "#sharp" : ""),
                k -> new WorldDraw.Batch(WorldPipelines.lyricsLayer(font.texture(), xray, sharp), 32768));
    }

    /** The view elevation that lines follow, limited more unless they face the player. */
    private float viewElev(float elev) {
        // face_you lines follow the view up to 80 degrees of pitch, the other facings only up to
        // 40.
        float most = facing.is("face_you") ? 80 : 40;
        return Math.max(-most, Math.min(most, elev));
    }

    /**
     * Moves the line towards its place relative to the view, once the view has moved
     * too far away from it or always with follow_always.
     */
    private void followView(Floating f, class_243 cam, float dt) {
        // Example: with spread 30, a line starts catching up once it is more than 49 degrees from
        // its spot, or further than 1.7 times or nearer than 0.45 times its distance. It then
        // covers a share 1 - exp(-1.6 speed dt) of the way each frame, and stops within 3 degrees
        // and 0.25 blocks.
        if (dt <= 0) return;

        class_4184 camera = mc.field_1773.method_19418();
        float yaw = camera.method_19330();
        float elev = -camera.method_19329();
        double targetYaw = yaw + f.relYaw;
        double targetElev = Math.max(-86, Math.min(86, viewElev(elev) + f.relElev));

        class_243 cur = f.anchor.method_1020(cam);
        // The distance is held at 0.5 or more so that the elevation division stays finite.
        double dist = Math.max(0.5, cur.method_1033());
        double curYaw = Math.toDegrees(Math.atan2(-cur.field_1352, cur.field_1350));
        double curElev = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, cur.field_1351 / dist))));

        double dYaw = class_3532.method_15338(targetYaw - curYaw);
        double dElev = targetElev - curElev;
        double off = Math.sqrt(dYaw * dYaw + dElev * dElev);
        double zone = 34 + spread.d() * 0.5;
        if (off > zone || dist > f.dist * 1.7 || dist < f.dist * 0.45 || followAlways.on()) f.moving = true;
        if (!f.moving) return;

        float k = 1 - (float) Math.exp(-dt * 1.6f * followSpeed.f());
        double nYaw = curYaw + dYaw * k;
        double nElev = curElev + dElev * k;
        double nDist = dist + (f.dist - dist) * k;
        f.anchor = cam.method_1019(direction(nYaw, nElev).method_1021(nDist));
        // Stop once close enough to the target place.
        if (off < 3 && Math.abs(dist - f.dist) < 0.25 && !followAlways.on()) f.moving = false;
    }

    private void draw(double now) {
        draw(live, now);
    }

    /** Draws the given lines, one batch per font. */
    private void draw(List<Floating> live, double now) {
        // Expired lines are removed before drawing. Lines are then grouped by font, and each font
        // is drawn in one pass that starts at its first line in the list.
        live.removeIf(f -> now > f.dieAt);
        if (live.isEmpty()) return;

        WorldDraw.beginFrame();
        class_243 cam = WorldDraw.camera();
        // The body check and vertex keeping are off on the preview stage.
        SelfView self = onStage ? null : SelfView.capture(cam);
        boolean xray = throughWalls.on() && !onStage;
        boolean keep = !onStage && (!xray || early());

        for (int i = 0; i < live.size(); i++) {
            SdfFont face = live.get(i).font;
            boolean seen = false;
            for (int j = 0; j < i && !seen; j++) seen = live.get(j).font == face;
            if (seen) continue;

            WorldDraw.Batch b = batchFor(face, xray, !glow.on());
            // Depth layers go to the font's fill batch, which is also the batch drawKept replays
            // into; there is none for flat depth.
            WorldDraw.Batch sb = depthStyle.is("flat") ? null : BATCHES.computeIfAbsent(
                    face.name() + "#fill",
                    key -> new WorldDraw.Batch(WorldPipelines.lyricsFillLayer(face.texture()), 32768));
            solidVc = sb != null ? sb.begin() : null;
            var vc = b.begin();
            // Each font pass gets its own kept store; halos, reflections and depth layers switch
            // it off while they draw.
            keeping = keep ? kept(face) : null;
            try {
                for (int idx = i; idx < live.size(); idx++) {
                    if (live.get(idx).font == face) drawLine(vc, live.get(idx), now, cam, xray, self);
                }
            } finally {
                // The shared static state is reset even if drawing throws, so the next pass or the
                // preview does not inherit a squeeze or a u shift.
                keeping = null;
                solidVc = null;
                squeeze = 1f;
                uShift = 0f;
            }
            // The depth layers are submitted before the letters.
            if (sb != null) sb.draw();
            b.draw();
        }
    }

    /** The next reusable vertex store for a font. */
    private static Kept kept(SdfFont font) {
        // Stores are reused across frames, and a new one is added only when a frame needs more of
        // them than any frame before; count is reset so old vertices are overwritten.
        if (keptUsed == KEPT.size()) KEPT.add(new Kept());
        Kept k = KEPT.get(keptUsed++);
        k.font = font;
        k.count = 0;
        return k;
    }

    // Own body

    /** Screen-space bounds of points in view space, divided by depth. */
    @Environment(EnvType.CLIENT)
    private static final class ViewBounds {
        double left = Double.POSITIVE_INFINITY;
        double bottom = Double.POSITIVE_INFINITY;
        double right = Double.NEGATIVE_INFINITY;
        double top = Double.NEGATIVE_INFINITY;
        double near = Double.POSITIVE_INFINITY;
        double far;

        /**
         * Depth is held at 0.15 or more before dividing, so points at or behind the camera do not
         * blow up. far keeps the raw largest depth, and callers test it against 0.15 to drop boxes
         * that lie wholly behind the camera.
         */
        void include(Matrix4f view, double x, double y, double z) {
            Vector3f point = view.transformPosition((float) x, (float) y, (float) z, new Vector3f());
            far = Math.max(far, -point.z);
            double depth = Math.max(0.15, -point.z);
            near = Math.min(near, depth);
            left = Math.min(left, point.x / depth);
            right = Math.max(right, point.x / depth);
            bottom = Math.min(bottom, point.y / depth);
            top = Math.max(top, point.y / depth);
        }
    }

    /**
     * The player's own body in third person, on screen. Lines that would overlap it are moved
     * aside, up or down in view space.
     */
    @Environment(EnvType.CLIENT)
    private record SelfView(Matrix4f view, Matrix4f inverse, ViewBounds body,
                            double width, double height) {

        /**
         * Returns null, which turns the check off, unless the player passes the camera and state
         * checks, the view is not first person, and PostFx can supply matrices.
         */
        static SelfView capture(class_243 cam) {
            class_1657 p = mc.field_1724;
            if (p == null || p != mc.method_1560() || mc.field_1690.method_31044().method_31034()
                    || p.method_5767() || p.method_7325() || !PostFx.hasMatrices()) {
                return null;
            }

            class_243 shift = p.method_30950(Mc.tickDelta())
                    .method_1023(p.method_23317(), p.method_23318(), p.method_23321())
                    .method_1020(cam);
            // The player's box is moved into camera-relative space and padded a little on each
            // axis before its eight corners are projected.
            class_238 box = p.method_5829().method_997(shift).method_1009(0.24, 0.16, 0.24);
            Matrix4f view = PostFx.view();
            ViewBounds body = new ViewBounds();
            for (int i = 0; i < 8; i++) {
                body.include(view, (i & 1) == 0 ? box.field_1323 : box.field_1320,
                        (i & 2) == 0 ? box.field_1322 : box.field_1325,
                        (i & 4) == 0 ? box.field_1321 : box.field_1324);
            }
            if (body.far < 0.15) return null;

            Matrix4f projection = PostFx.projection();
            // width and height are the screen half extents in the depth-divided units ViewBounds
            // uses, 1 / m00 and 1 / m11 of the projection, set slightly inside the screen edge.
            return new SelfView(view, view.invert(new Matrix4f()), body,
                    0.96 / projection.m00(), 0.94 / projection.m11());
        }

        /**
         * Example: a line spanning -0.1..0.3 (x over depth) over a body spanning -0.2..0.2, with
         * far 8, needs (0.2 + 0.025 + 0.1) * 8 = 2.6 to clear on the right. It moves sideways if
         * that fits on screen and is below 60% of the upward move; otherwise it moves up, unless
         * only the space below has room.
         */
        Vector3f clearance(Floating f, double x, double y, double z) {
            // The offset eases back when no longer needed.
            double decay = Math.exp(-Frame.delta() * 7.0);
            f.selfX *= decay;
            f.selfY *= decay;
            Vector3f offset = inverse.transformDirection((float) f.selfX, (float) f.selfY, 0,
                    new Vector3f());

            ViewBounds line = new ViewBounds();
            // Padding of 22% of the line height keeps a margin around the letters.
            double pad = (f.yMax - f.yMin) * 0.22;
            for (int i = 0; i < 4; i++) {
                double lx = (i & 1) == 0 ? f.xMin - pad : f.xMax + pad;
                double ly = (i & 2) == 0 ? f.yMin - pad : f.yMax + pad;
                line.include(view, x + offset.x + f.right.x * lx + f.up.x * ly,
                        y + offset.y + f.right.y * lx + f.up.y * ly,
                        z + offset.z + f.right.z * lx + f.up.z * ly);
            }
            double gap = 0.025;
            // Returns only the decayed offset when the padded line misses the body by the 0.025
            // gap on any side, or lies behind the camera.
            if (line.far < 0.15 || line.left >= body.right + gap || line.right <= body.left - gap
                    || line.bottom >= body.top + gap || line.top <= body.bottom - gap) {
                return offset;
            }

            // Distances needed to clear the body in each direction.
            double up = (body.top + gap - line.bottom) * line.far;
            double down = (body.bottom - gap - line.top) * line.far;
            double left = (body.left - gap - line.right) * line.far;
            double right = (body.right + gap - line.left) * line.far;

            // The room checks divide by near to turn each view-space move back into screen units
            // at the line's nearest point.
            boolean roomAbove = line.top + up / line.near < height;
            boolean roomLeft = line.left + left / line.near > -width;
            boolean roomRight = line.right + right / line.near < width;
            double side = roomLeft && (!roomRight || -left < right) ? left : right;
            if ((roomLeft || roomRight) && (!roomAbove || Math.abs(side) < up * 0.6)) {
                f.selfX += side;
            } else {
                boolean roomBelow = line.bottom + down / line.near > -height;
                f.selfY += roomAbove || !roomBelow ? up : down;
            }
            // The offset builds up across frames, so a line settles clear of the body and eases
            // back through the decay once it no longer overlaps.
            return inverse.transformDirection((float) f.selfX, (float) f.selfY, 0, offset);
        }
    }

    /** Vertices drawn before entities, kept to be drawn again after the post effects. */
    @Environment(EnvType.CLIENT)
    private static final class Kept {

        /**
         * Each vertex takes five floats and one colour, and both arrays double together when full.
         */
        SdfFont font;
        float[] verts = new float[1280];
        int[] colors = new int[256];
        int count;

        void add(float x, float y, float z, float u, float w, int color) {
            if (count == colors.length) {
                verts = Arrays.copyOf(verts, verts.length * 2);
                colors = Arrays.copyOf(colors, colors.length * 2);
            }
            int o = count * 5;
            verts[o] = x;
            verts[o + 1] = y;
            verts[o + 2] = z;
            verts[o + 3] = u;
            verts[o + 4] = w;
            colors[count++] = color;
        }
    }

    /**
     * The stores are static and reused in order; the first keptUsed of them hold this frame's
     * vertices.
     */
    private static final List<Kept> KEPT = new ArrayList<>();
    private static int keptUsed;
    /**
     * The store that corner appends to while letters are drawn; it is null during halos,
     * reflections and depth layers, so only the main glyph quads are replayed.
     */
    private static Kept keeping;

    private void drawLine(class_4588 vc, Floating f, double now, class_243 cam, boolean xray, SelfView self) {
        // While paused, following the view and spawning particles are skipped, but letters still
        // animate with time.
        boolean paused = mc.method_1493();
        float fol = follow.f();
        int anim = anim();
        int style = style();
        int exitStyle = exitStyle();
        int accentFx = f.title ? A_NONE : accentFx();
        // The title card has no word timing for karaoke.
        if (f.title && anim == KARAOKE) anim = RISE;
        float age = (float) (now - f.born);
        // lp is the exit progress: 0 until the last leaveTime seconds, then rising to 1 at dieAt.
        // With a 0.9 s exit and 0.45 s left it is 0.5.
        float lp = 1 - (float) Math.max(0, Math.min(1, (f.dieAt - now) / leaveTime(exitStyle)));
        float leave = Easing.smooth(lp);

        double bx, by, bz;
        // On the stage the anchor is used as it is. With follow_view the anchor itself is moved
        // and the line turned upright towards the camera; otherwise the camera's movement since
        // spawn is added, scaled by follow and by a further 0.7 vertically.
        if (onStage) {
            bx = f.anchor.field_1352;
            by = f.anchor.field_1351;
            bz = f.anchor.field_1350;
        } else if (followView.on()) {
            if (!paused) followView(f, cam, Frame.delta());
            bx = f.anchor.field_1352;
            by = f.anchor.field_1351;
            bz = f.anchor.field_1350;
            orient(f, new class_243(bx - cam.field_1352, by - cam.field_1351, bz - cam.field_1350));
        } else {
            bx = f.anchor.field_1352 + (cam.field_1352 - f.spawnEye.field_1352) * fol;
            by = f.anchor.field_1351 + (cam.field_1351 - f.spawnEye.field_1351) * fol * 0.7;
            bz = f.anchor.field_1350 + (cam.field_1350 - f.spawnEye.field_1350) * fol;
            if (fol > 0) orient(f, new class_243(bx - cam.field_1352, by - cam.field_1351, bz - cam.field_1350));
        }

        // Unless facing is upright, faceYou replaces the upright orientation with one that faces
        // the camera or faces against the view.
        if (!facing.is("upright")) faceYou(f, new class_243(bx - cam.field_1352,
                by - cam.field_1351, bz - cam.field_1350), facing.is("with_view"));

        // Slow rise and sideways sway.
        if (drift.on()) {
            float sway = (float) Math.sin(age * 0.35f + f.seed) * 0.06f;
            by += Math.max(0, age) * 0.045f;
            bx += f.right.x * sway;
            bz += f.right.z * sway;
        }

        // Keep clear of the player's own body in third person.
        if (self != null) {
            Vector3f clear = self.clearance(f, bx - cam.field_1352, by - cam.field_1351, bz - cam.field_1350);
            bx += clear.x;
            by += clear.y;
            bz += clear.z;
        } else {
            f.selfY = 0;
            f.selfX = 0;
        }

        // Pull the line in front of blocks or push it behind players.
        boolean blocks = stayVisible.on() && !xray && !onStage;
        boolean players = behindPlayers.on() && !xray && !onStage;
        if (!blocks && !players) {
            f.pullTarget = 1;
            f.pull = 1;
        } else {
            if (now >= f.nextCheck) {
                float q = blocks ? sight(f, bx, by, bz, cam) : 1;
                float back = players ? behindPlayers(f, bx, by, bz, cam) : 0;
                // behind marks that players rather than blocks set the target; the larger factor
                // wins, so players push a line back even where blocks would pull it in.
                f.behind = back > q;
                f.pullTarget = Math.max(q, back);
                // Stagger the checks between lines.
                f.nextCheck = now + (players ? 0.05 : 0.09) + (f.seed % 1f) * 0.04;
                if (f.pull < 0) f.pull = f.pullTarget;
            }
            // Pulling in, or pushing back behind players, eases at rate 16; easing back out runs
            // at rate 3.
            float rate = f.behind || f.pullTarget < f.pull ? 16f : 3f;
            f.pull += (f.pullTarget - f.pull) * (1 - (float) Math.exp(-Frame.delta() * rate));
        }

        float pull = f.pull;
        // Position relative to the camera, scaled by pull so the line slides along the view ray;
        // sizes below are scaled by pull too, which keeps the apparent size.
        double rx = (bx - cam.field_1352) * pull;
        double ry = (by - cam.field_1351) * pull;
        double rz = (bz - cam.field_1350) * pull;
        // near fades the line out once it comes within 1.2 blocks of the camera.
        float near = (float) Math.min(1, Math.sqrt(rx * rx + ry * ry + rz * rz) / 1.2);

        // lineIn eases the karaoke line in over its first 0.4 s.
        float lineIn = Easing.outCubic(Math.min(1f, Math.max(0f, age) / 0.4f));
        // lineW is held above zero because u divides by it.
        float lineW = Math.max(1.0e-4f, f.xMax - f.xMin);
        float cap = f.font.cap();
        Vector3f R = f.right, U = f.up, N = f.normal;

        // The implode exit ends in one burst.
        if (exitStyle == IMPLODE && lp > 0.8f && !f.burst) {
            f.burst = true;
            if (!paused) {
                float mx = (f.xMin + f.xMax) * 0.5f * pull;
                float my = (f.yMin + f.yMax) * 0.5f * pull;
                burst(cam.field_1352 + rx + R.x * mx + U.x * my,
                        cam.field_1351 + ry + R.y * mx + U.y * my,
                        cam.field_1350 + rz + R.z * mx + U.z * my,
                        f.em[0] * pull, f.color, f.color2);
            }
        }

        // Dust flags are created lazily, per line and then per word, so each letter throws dust at
        // most once during a dissolve or burn exit.
        if ((exitStyle == DISSOLVE || exitStyle == BURN) && f.dusted == null) {
            f.dusted = new boolean[f.words.length][];
        }

        // order 0 times letters from their own word's start; 1 and 2 run one sweep over all
        // letters from the first word's time, forwards or from the end.
        int order = anim == SOFT || anim == TYPE || anim == KARAOKE ? 0
                : letterOrder.is("from_start") ? 1
                : letterOrder.is("from_end") ? 2 : 0;
        int letters = 0;
        for (String w : f.words) letters += w.length();
        // Sweep step per letter: 1.3 s spread over the line's letters, at most 0.06 s; 40 letters
        // give 0.0325 s.
        float lineStep = Math.min(0.06f, 1.3f / Math.max(1, letters));
        int letterBase = 0;
        for (int i = 0; i < f.words.length; i++) {
            // For sweeps, every word counts from the first word's start.
            double since = now - (order != 0 ? f.start[0] : f.start[i]);
            int wordBase = letterBase;
            letterBase += f.words[i].length();
            // Karaoke shows the whole line from the start, dimmed.
            if ((since <= 0 && anim != KARAOKE) || (anim == KARAOKE && age <= 0)) continue;

            String word = f.words[i];
            int n = word.length();
            float em = f.em[i];
            boolean accent = accentFx != A_NONE && f.accent[i];
            if ((exitStyle == DISSOLVE || exitStyle == BURN) && f.dusted[i] == null) {
                f.dusted[i] = new boolean[n];
            }
            // Time until the next word starts, or 0.45 s for the last word; typewriter and karaoke
            // spread it over the letters.
            double gap = i + 1 < f.words.length ? f.start[i + 1] - f.start[i] : 0.45;
            // Delay between letters of a word; timed animations spread them over the word's time.
            float step = switch (anim) {
                case SOFT -> 0f;
                // A 5-letter word with 0.4 s until the next word gets 0.08 s per letter; the step
                // is held between 0.012 and 0.09.
                case TYPE, KARAOKE -> (float) Math.max(0.012, Math.min(0.09, gap / Math.max(1, n)));
                default -> Math.min(0.035f, 0.24f / Math.max(1, n));
            };

            // Each word sparks once; if it is first drawn more than 0.5 s after its start, as
            // after a late spawn, the flag is set without particles.
            if (!f.sparked[i] && since > 0) {
                f.sparked[i] = true;
                if (sparkles.on() && !paused && since < 0.5) {
                    float sx = f.x[i] * pull, sy = f.y[i] * pull;
                    float u = (f.x[i] - f.xMin) / lineW;
                    int sc = tint(style, f.color, f.color2, f.color3, f.seed, f.accent[i], u, now);
                    double wx = cam.field_1352 + rx + R.x * sx + U.x * sy;
                    double wy = cam.field_1351 + ry + R.y * sx + U.y * sy;
                    double wz = cam.field_1350 + rz + R.z * sx + U.z * sy;
                    sparkle(wx, wy, wz, em * pull, sc);
                    // Pop accents throw three times as many glints.
                    if (accent && accentFx == A_POP) {
                        sparkle(wx, wy, wz, em * pull, sc);
                        sparkle(wx, wy, wz, em * pull, sc);
                    }
                }
            }

            // The pen runs in em units from the left edge of the word, which is centred on 0;
            // positions are scaled by em later.
            float pen = -f.font.width(word, 1f) / 2f;
            char prev = 0;
            for (int k = 0; k < n; k++) {
                char ch = word.charAt(k);
                if (prev != 0) pen += f.font.kern(prev, ch);
                SdfFont.Glyph g = f.font.glyph(ch);
                prev = ch;
                if (!g.visible()) {
                    pen += g.adv();
                    continue;
                }

                // The glyph box is kept relative to the letter's advance centre, so scaling and
                // rotation happen around that centre.
                float mid = pen + g.adv() * 0.5f;
                float gx0 = pen + g.pl() - mid, gx1 = gx0 + g.pw();
                float gy1 = g.pt() - cap / 2f, gy0 = gy1 - g.ph();
                pen += g.adv();

                // t is the seconds since this letter's appear time: for sweeps the letter index
                // times lineStep, counted from the end for from_end.
                float t = order == 0 ? (float) (since - k * step)
                        : (float) (since - (order == 1 ? wordBase + k : letters - 1 - (wordBase + k)) * lineStep);
                float a, oy = 0, scale = 1, rot = 0, spin = 0, zoom = 0;
                // Extra white and halo from the appear animation.
                float animWhite = 0, animHalo = 0;
                char scrambleChar = 0;
                // lit tells whether the letter's time has come; typewriter, karaoke and the pop
                // accent read it, and lit letters fade in from white.
                boolean lit = t > 0;
                switch (anim) {
                    case SOFT -> {
                        a = Easing.outCubic(Math.min(1f, Math.max(0f, t) / 0.35f));
                        oy = -(1 - a) * 0.35f;
                        scale = 0.8f + 0.2f * a;
                    }
                    case POP -> {
                        float p = Easing.clamp01(t / 0.4f);
                        a = Easing.clamp01(p * 3);
                        scale = Math.max(0f, Easing.outBack(p));
                    }
                    case FALL -> {
                        float p = Easing.clamp01(t / 0.6f);
                        a = Easing.clamp01(p * 4);
                        oy = (1 - bounce(p)) * 1.2f;
                        rot = (1 - p) * (1 - p) * 0.5f * ((k & 1) == 0 ? 1 : -1);
                    }
                    case TYPE -> {
                        a = lit ? 1 : 0;
                        scale = 1f + 0.25f * Math.max(0f, 1f - Math.max(0f, t) / 0.12f);
                    }
                    // Karaoke letters show at DIM brightness from the start and light up over 0.22
                    // s with a small hop.
                    case KARAOKE -> {
                        float on = Easing.smooth(Easing.clamp01(t / 0.22f));
                        float hop = lit ? (float) Math.sin(Math.PI * Easing.clamp01(t / 0.5f)) : 0;
                        a = lineIn * (DIM + (1 - DIM) * on);
                        oy = -(1 - lineIn) * 0.3f + 0.1f * hop;
                        scale = 1f + 0.08f * hop;
                    }
                    case SPIN -> {
                        float p = Easing.clamp01(t / 0.75f);
                        a = Easing.clamp01(p * 3);
                        spin = (1 - Easing.outCubic(p)) * (float) Math.PI * 4;
                        oy = -(1 - Easing.outCubic(p)) * 0.25f;
                    }
                    case ZOOM -> {
                        float p = Easing.clamp01(t / 0.55f);
                        float e = Easing.outCubic(p);
                        a = Easing.clamp01(p * 2.2f);
                        zoom = (1 - e) * 7f;
                        scale = 1f + (1 - e) * 1.4f;
                        rot = (1 - e) * 0.6f * ((k & 1) == 0 ? 1 : -1);
                    }
                    case SCRAMBLE -> {
                        a = Easing.clamp01(t / 0.12f);
                        float settleAt = 0.5f;
                        if (t < settleAt) {
                            // While settling, a different symbol is picked 22 times a second,
                            // slightly offset per letter, from a hash of word, letter and seed.
                            int q = (int) Math.floor((now + k * 0.013) * 22.0);
                            scrambleChar = SCRAMBLE_CHARS.charAt(
                                    (int) (hash(i * 131 + k * 17 + (int) (f.seed * 97), q)
                                            * SCRAMBLE_CHARS.length()));
                            animWhite = 0.15f;
                        } else {
                            animWhite = 0.8f * Math.max(0f, 1f - (t - settleAt) / 0.3f);
                            scale = 1f + 0.12f * Math.max(0f, 1f - (t - settleAt) / 0.2f);
                        }
                    }
                    case GLOW_IN -> {
                        float p = Easing.clamp01(t / 0.65f);
                        a = Easing.smooth(p);
                        scale = 1.4f - 0.4f * Easing.outCubic(p);
                        animWhite = (1 - p) * 0.9f;
                        animHalo = (1 - p) * 0.7f;
                    }
                    default -> { // RISE
                        float p = Easing.clamp01(t / 0.45f);
                        a = Easing.clamp01(p * 2.5f);
                        oy = -(1 - Easing.outBack(p)) * 0.75f;
                        scale = 0.9f + 0.1f * Easing.outCubic(p);
                    }
                }
                // Letters that are not visible yet are skipped before the accent and exit work.
                if (a <= 0.003f || scale <= 0.001f) continue;

                // lineX is the letter centre along the line, in blocks from the line centre.
                float lineX = f.x[i] + mid * em;
                if (anim == WAVE) {
                    oy += 0.09f * a * (float) Math.sin(now * 2.4 - lineX / em * 0.9 + f.seed);
                }

                // u of the letter centre over the line's bounds, used by tint and by the exits
                // that sweep along the line.
                float u = (lineX - f.xMin) / lineW;
                float ax = 0;
                float white = animWhite;
                float halo = animHalo;
                boolean rainbow = false;
                if (accent) {
                    float lu = (k + 0.5f) / n;
                    switch (accentFx) {
                        case A_GLOW -> halo = 0.3f + 0.12f * (float) Math.sin(now * 3 + i + f.seed);
                        case A_PULSE -> {
                            float beat = (float) Math.pow(
                                    0.5 + 0.5 * Math.sin(now * 6.0 + f.seed * 3 + i), 4);
                            scale *= 1f + 0.14f * beat;
                            white += 0.25f * beat;
                        }
                        case A_WAVE -> oy += 0.16f * (float) Math.sin(now * 5.5 - k * 0.75 + f.seed + i);
                        case A_SHAKE -> {
                            int q = (int) (now * 30.0);
                            int h = i * 53 + k * 7 + (int) (f.seed * 100);
                            ax += (hash(h, q) - 0.5f) * 0.12f;
                            oy += (hash(h + 17, q) - 0.5f) * 0.12f;
                            rot += (hash(h + 29, q) - 0.5f) * 0.14f;
                        }
                        case A_POP -> {
                            if (lit) {
                                float pk = Easing.clamp01(t / 0.5f);
                                scale *= 1f + 0.45f * (float) Math.sin(Math.PI * pk) * (1f - 0.4f * pk);
                                white += 0.6f * (1f - pk);
                            }
                        }
                        case A_SHINE -> {
                            float sweep = (float) ((now * 0.55 + f.seed * 0.17 + i * 0.21) % 1.8) - 0.4f;
                            float d = (lu - sweep) / 0.22f;
                            white += 0.85f * (float) Math.exp(-d * d);
                        }
                        case A_RAINBOW -> rainbow = true;
                        default -> { }
                    }
                }

                // dustNow is cleared before each letter, so only a letter whose exit step sets it
                // throws dust.
                dustNow = false;
                exitLetter(exitStyle, f, i, k, u, lineX, em, leave, lp, now);
                // The exit values in ex are combined with the appear and accent values: added to
                // offsets, rotation and white, multiplied into scale and alpha.
                float alpha = a * near * opacity.f() * ex[5];
                ax += ex[0];
                float az = ex[2];
                oy += ex[1];
                scale *= ex[3];
                rot += ex[4];
                white += ex[6];
                if (alpha <= 0.003f || scale <= 0.001f) continue;

                // Colours are sampled at both edges of the glyph, so gradients run across each
                // letter instead of stepping from letter to letter.
                float half = g.pw() * 0.5f * em / lineW;
                float uMid = u + (gx0 + gx1) * 0.5f * em / lineW;
                int cl, cr;
                if (rainbow) {
                    float hue = (float) (now * 0.35 % 1.0) + f.seed * 0.13f + i * 0.17f;
                    cl = Colors.hsv(hue + (uMid - half) * 1.6f, 0.55f, 1.0f, 0xFF);
                    cr = Colors.hsv(hue + (uMid + half) * 1.6f, 0.55f, 1.0f, 0xFF);
                } else {
                    cl = tint(style, f.color, f.color2, f.color3, f.seed, f.accent[i], uMid - half, now);
                    cr = tint(style, f.color, f.color2, f.color3, f.seed, f.accent[i], uMid + half, now);
                }

                // Fresh letters start white and settle into their colour.
                if (lit) {
                    // settle reaches the full colour 0.9 s after the letter lights.
                    float settle = Easing.smooth(Math.min(1f, t / 0.9f));
                    cl = Colors.lerp(0xFFFFFFFF, cl, settle);
                    cr = Colors.lerp(0xFFFFFFFF, cr, settle);
                }
                // Burning letters glow hot, then turn to ash.
                if (ex[7] > 0.004f) {
                    float b = ex[7];
                    int hot = 0xFFFF7A1F;
                    int ash = 0xFF1A0E08;
                    // Up to half burnt the target is hot; after that it moves towards ash, and the
                    // mix weight reaches 1 at half.
                    int to = b < 0.5f ? hot : Colors.lerp(hot, ash, (b - 0.5f) * 2f);
                    float m = Math.min(1f, b * 2f);
                    cl = Colors.lerp(cl, to, m);
                    cr = Colors.lerp(cr, to, m);
                }
                if (white > 0.004f) {
                    float w = Math.min(1f, white);
                    cl = Colors.mixWhite(cl, w);
                    cr = Colors.mixWhite(cr, w);
                }
                int bl = Colors.fade(cl, alpha);
                int br = Colors.fade(cr, alpha);
                // The top corners get 22% more white for a slight vertical sheen.
                int tl = Colors.fade(Colors.mixWhite(cl, 0.22f), alpha);
                int tr = Colors.fade(Colors.mixWhite(cr, 0.22f), alpha);

                // s is the letter size in blocks; ax and oy move the letter in em units within the
                // line plane, and az plus zoom move it along the normal.
                float s = em * scale * pull;
                float cx = (f.x[i] + (mid + ax) * em) * pull;
                float cy = (f.y[i] + oy * em) * pull;
                float cz = (az + zoom) * em * pull;
                SdfFont.Glyph dg = g;
                float dx0 = gx0, dx1 = gx1, dy0 = gy0, dy1 = gy1;
                // Scrambling swaps in another glyph, laid out around its own advance centre; if
                // that glyph is invisible, the real letter is kept.
                if (scrambleChar != 0) {
                    SdfFont.Glyph sg = f.font.glyph(scrambleChar);
                    if (sg.visible()) {
                        dg = sg;
                        dx0 = sg.pl() - sg.adv() * 0.5f;
                        dx1 = dx0 + sg.pw();
                        dy1 = sg.pt() - cap / 2f;
                        dy0 = dy1 - sg.ph();
                    }
                }

                // A spinning letter shows its darker back side.
                float turnX = (float) Math.cos(spin);
                if (turnX < 0) {
                    cl = Colors.brightness(cl, 0.7f);
                    cr = Colors.brightness(cr, 0.7f);
                    bl = Colors.fade(cl, alpha);
                    br = Colors.fade(cr, alpha);
                    tl = Colors.fade(Colors.mixWhite(cl, 0.22f), alpha);
                    tr = Colors.fade(Colors.mixWhite(cr, 0.22f), alpha);
                }

                // squeeze narrows the glyph to the cosine of the spin, at least 4%, so the letter
                // looks turned edge-on; it is reset after this letter.
                squeeze = Math.max(0.04f, Math.abs(turnX));

                float px = (float) rx + R.x * cx + U.x * cy + N.x * cz;
                float py = (float) ry + R.y * cx + U.y * cy + N.y * cz;
                float pz = (float) rz + R.z * cx + U.z * cy + N.z * cz;
                // The halo is a 1.45 times larger copy in a lighter, faded colour, drawn before
                // the letter and left out of the kept vertices.
                if (halo > 0.004f) {
                    int hc = Colors.fade(Colors.mixWhite(cl, 0.3f), alpha * halo);
                    Kept was = keeping;
                    keeping = null;
                    letter(vc, px, py, pz, R, U, dg, dx0, dx1, dy0, dy1, s * 1.45f, rot,
                            hc, hc, hc, hc);
                    keeping = was;
                }
                // Depth layers take the letter's mid colour and go to the fill batch.
                if (solidVc != null) {
                    solid(f, px, py, pz, R, U, N, dg, dx0, dx1, dy0, dy1, s, rot,
                            Colors.lerp(cl, cr, 0.5f), alpha, em * pull);
                }
                letter(vc, px, py, pz, R, U, dg, dx0, dx1, dy0, dy1, s, rot, bl, tl, tr, br);

                // Mirror image below the line, fading away from it.
                if (reflection.on() && !f.title) {
                    // The mirror line lies 0.12 em below the bounds. Each letter is reflected
                    // about it by flipping its y values and rotation, and fades from 30% alpha
                    // near the line to 3% away from it.
                    float base = (f.yMin - 0.12f * em) * pull;
                    float my = 2 * base - cy;
                    float qx = (float) rx + R.x * cx + U.x * my + N.x * cz;
                    float qy = (float) ry + R.y * cx + U.y * my + N.y * cz;
                    float qz = (float) rz + R.z * cx + U.z * my + N.z * cz;
                    int near0 = Colors.fade(cl, alpha * 0.3f), far0 = Colors.fade(cl, alpha * 0.03f);
                    int near1 = Colors.fade(cr, alpha * 0.3f), far1 = Colors.fade(cr, alpha * 0.03f);
                    Kept was = keeping;
                    keeping = null;
                    letter(vc, qx, qy, qz, R, U, dg, dx0, dx1, -dy0, -dy1, s, -rot,
                            near0, far0, far1, near1);
                    keeping = was;
                }
                squeeze = 1;
                // Dust is spawned at the letter's world position.
                if (dustNow && sparkles.on() && !paused) {
                    dust(cam.field_1352 + px, cam.field_1351 + py, cam.field_1350 + pz, em * pull, Colors.lerp(cl, cr, 0.5f));
                }
            }
        }
    }

    /** Draws the depth of a letter: a soft shadow or stacked extruded layers. */
    private void solid(Floating f, float px, float py, float pz, Vector3f R, Vector3f U, Vector3f N,
                       SdfFont.Glyph g, float gx0, float gx1, float gy0, float gy1,
                       float s, float rot, int c, float alpha, float emPull) {
        // Depth layers are left out of the kept vertices and drawn with u shifted by 2; the
        // finally block restores both even if drawing throws.
        Kept was = keeping;
        keeping = null;
        uShift = 2f;
        try {
            // Lean direction in right and up units: the diagonals use 0.7 on each axis, and back
            // has no lean.
            float dx = 0.7f, dy = -0.7f;
            switch (depthDirection.get()) {
                case "down" -> {
                    dx = 0;
                    dy = -1;
                }
                case "down_left" -> {
                    dx = -0.7f;
                    dy = -0.7f;
                }
                case "back" -> {
                    dx = 0;
                    dy = 0;
                }
                default -> { } // down_right
            }

            boolean own = customSideColor.on();
            int side = own ? sideColor.color(0.5f) : c;

            if (depthStyle.is("shadow")) {
                int shadow = own ? side : 0xFF05060A;
                // A shadow straight back still falls down and to the right.
                boolean straight = dx == 0 && dy == 0;
                float ox = straight ? 0.7f : dx;
                float oy = straight ? -0.85f : dy * 1.2f;
                // Three shadow copies each step a further 0.02 em out and grow 3%, fading from
                // 0.32 alpha (0.6 with a custom colour), and sit 0.05 em behind the letter.
                for (int j = 0; j < 3; j++) {
                    float o = emPull * (0.06f + j * 0.02f);
                    float sx = px + R.x * o * ox + U.x * o * oy - N.x * emPull * 0.05f;
                    float sy = py + R.y * o * ox + U.y * o * oy - N.y * emPull * 0.05f;
                    float sz = pz + R.z * o * ox + U.z * o * oy - N.z * emPull * 0.05f;
                    int sc = Colors.fade(shadow, alpha * ((own ? 0.6f : 0.32f) - j * 0.08f));
                    letter(solidVc, sx, sy, sz, R, U, g, gx0, gx1, gy0, gy1,
                            s * (1f + j * 0.03f), rot, sc, sc, sc, sc);
                }
                return;
            }

            // Stacked layers from the back to the front, darker further back.
            float total = emPull * depth.f();
            // Depth 0.22 gives round(7.92) = 8 layers over 0.22 em, held between 4 and 14; each
            // layer is pushed back along the normal and sideways by 55% of its depth, darker the
            // further back it is.
            int layers = Math.max(4, Math.min(14, Math.round(depth.f() * 36f)));
            float sideK = 0.55f;
            // The furthest layer is emitted first.
            for (int l = layers; l >= 1; l--) {
                float o = total * l / layers;
                float k = (float) l / layers;
                int dc = own ? Colors.lerp(side, 0xFF07080E, 0.10f + 0.35f * k)
                        : Colors.lerp(c, 0xFF07080E, 0.45f + 0.40f * k);
                int col = Colors.fade(dc, alpha);
                float ox = (R.x * dx + U.x * dy) * o * sideK;
                float oy = (R.y * dx + U.y * dy) * o * sideK;
                float oz = (R.z * dx + U.z * dy) * o * sideK;
                letter(solidVc, px - N.x * o + ox, py - N.y * o + oy, pz - N.z * o + oz, R, U, g,
                        gx0, gx1, gy0, gy1, s, rot, col, col, col, col);
            }
        } finally {
            uShift = 0f;
            keeping = was;
        }
    }

    /** Emits one glyph quad around a point, scaled and rotated in the line plane. */
    private static void letter(class_4588 vc, float px, float py, float pz, Vector3f R, Vector3f U,
                               SdfFont.Glyph g, float gx0, float gx1, float gy0, float gy1,
                               float s, float rot, int bl, int tl, int tr, int br) {
        // The spin squeeze applies to x only, and the rotation terms already include the size.
        gx0 *= squeeze;
        gx1 *= squeeze;
        float cos = (float) Math.cos(rot) * s;
        float sin = (float) Math.sin(rot) * s;
        // Corners are emitted bottom-left, top-left, top-right, bottom-right, with v1 at the
        // bottom, matching the order of the colour arguments.
        corner(vc, px, py, pz, R, U, gx0 * cos - gy0 * sin, gx0 * sin + gy0 * cos, g.u0(), g.v1(), bl);
        corner(vc, px, py, pz, R, U, gx0 * cos - gy1 * sin, gx0 * sin + gy1 * cos, g.u0(), g.v0(), tl);
        corner(vc, px, py, pz, R, U, gx1 * cos - gy1 * sin, gx1 * sin + gy1 * cos, g.u1(), g.v0(), tr);
        corner(vc, px, py, pz, R, U, gx1 * cos - gy0 * sin, gx1 * sin + gy0 * cos, g.u1(), g.v1(), br);
    }

    /**
     * Fills {@code ex} with the exit effect of one letter: x, y, z offset (0-2), scale (3),
     * rotation (4), alpha (5), white (6) and burn (7). May set {@code dustNow}.
     */
    private void exitLetter(int exitStyle, Floating f, int i, int k, float u, float lineX, float em,
                            float leave, float lp, double now) {
        // Neutral values are set first, so before the exit starts (lp 0) each letter is left
        // unchanged.
        ex[0] = 0;
        ex[1] = 0;
        ex[2] = 0;
        ex[3] = 1;
        ex[4] = 0;
        ex[5] = 1;
        ex[6] = 0;
        ex[7] = 0;
        if (lp <= 0) return;

        // Stable random values per letter.
        int h = i * 977 + k * 31 + (int) (f.seed * 1000);
        // r1 to r3 stay the same for a letter of a line, since they hash word, letter and seed.
        float r1 = hash(h, 1), r2 = hash(h, 2), r3 = hash(h, 3);

        switch (exitStyle) {
            case FADE -> {
                ex[3] = 1 - leave * 0.08f;
                ex[5] = 1 - lp;
            }
            case FLOAT_UP -> {
                // Float_up starts at the line's left end: a letter at u 0 moves at once, one at u
                // 1 only once leave passes about 0.41.
                float lk = Easing.clamp01(leave * 1.7f - u * 0.7f);
                ex[1] = lk * lk * 1.3f;
                ex[4] = lk * 0.25f * f.scatterX[i];
                ex[5] = 1 - lk;
            }
            case DISSOLVE -> {
                // Dissolve letters start at a random lp in 0..0.55 and take 0.45 of the exit; they
                // flash white, and throw dust once past 15%.
                float lk = Easing.clamp01((lp - r1 * 0.55f) / 0.45f);
                float sm = Easing.smooth(lk);
                ex[0] = (r2 - 0.5f) * lk * 0.7f;
                ex[1] = lk * (0.35f + r3 * 0.4f);
                ex[3] = 1 - 0.45f * sm;
                ex[5] = 1 - sm;
                ex[6] = 0.6f * (float) Math.sin(Math.PI * Math.min(1f, lk * 2f));
                if (lk > 0.15f && f.dusted != null && f.dusted[i] != null && k < f.dusted[i].length
                        && !f.dusted[i][k]) {
                    f.dusted[i][k] = true;
                    dustNow = true;
                }
            }
            case WIND -> {
                // Wind sweeps from left to right and blows letters 5 to 10 em sideways, with a
                // small dip before they lift.
                float lk = Easing.clamp01(lp * 1.8f - u * 0.8f);
                float g = lk * lk;
                ex[0] = g * (5 + r1 * 5);
                ex[1] = g * (1.2f + r2 * 2.2f) - (float) Math.sin(Math.PI * Math.min(1f, lk * 2.5f)) * 0.15f;
                ex[2] = g * (r3 - 0.5f) * 4f;
                ex[4] = g * (2 + r1 * 4) * (r2 < 0.5f ? -1 : 1);
                ex[3] = 1 - 0.25f * lk;
                ex[5] = 1 - Easing.smooth(Easing.clamp01(lk * 1.4f - 0.3f));
            }
            case TUMBLE -> {
                // Tumble letters start at a random lp in 0..0.4, fall 5 em with a little hop, and
                // fade over the second half.
                float lk = Easing.clamp01((lp - r1 * 0.4f) / 0.6f);
                ex[0] = (r2 - 0.5f) * lk * 1.4f;
                ex[1] = -lk * lk * 5f + (float) Math.sin(Math.PI * Math.min(1f, lk * 4f)) * 0.12f;
                ex[2] = (r3 - 0.5f) * lk * 1.5f;
                ex[4] = lk * lk * (r3 - 0.5f) * 6f;
                ex[5] = 1 - Easing.smooth(Easing.clamp01((lk - 0.5f) / 0.5f));
            }
            case BACKSPACE -> {
                // Letters vanish from the end of the line backwards, with a short flash.
                float lk = Easing.clamp01((lp - (1 - u) * 0.85f) / 0.1f);
                ex[3] = 1 - 0.5f * lk;
                ex[5] = 1 - lk;
                ex[6] = 3.2f * lk * (1 - lk);
            }
            case IMPLODE -> {
                float mx = (f.xMin + f.xMax) * 0.5f;
                float my = (f.yMin + f.yMax) * 0.5f;
                float dx = (lineX - mx) / em;
                float dy = (f.y[i] - my) / em;
                // A short push outwards, then a fall into the line centre.
                float g = lp < 0.25f ? -0.12f * (float) Math.sin(Math.PI * lp / 0.25) : (float) Math.pow((lp - 0.25f) / 0.75f, 2.2);
                float gp = Math.max(0f, g);
                ex[0] = -dx * g;
                ex[1] = -dy * g;
                ex[3] = 1 - 0.85f * gp;
                ex[4] = gp * (r1 - 0.5f) * 3f;
                ex[5] = 1 - Easing.smooth(Easing.clamp01((lp - 0.7f) / 0.3f));
                ex[6] = gp * 0.6f;
            }
            case GLITCH -> {
                // Glitch redraws its random choices 24 times a second. Jumps, blackouts and
                // flashes grow more likely as lp rises, and a whole word can shift together at
                // half that rate.
                int q = (int) (now * 24.0);
                if (hash(h + 5, q) < 0.35f + 0.3f * lp) {
                    ex[0] = (hash(h + 7, q) - 0.5f) * lp * 1.6f;
                    ex[1] = (hash(h + 11, q) - 0.5f) * lp * 0.6f;
                }
                if (hash(i * 7 + 3, q / 2) < lp * 0.5f) {
                    ex[0] += (hash(i * 7 + 5, q / 2) - 0.5f) * 1.2f * lp;
                }
                boolean off = hash(h + 13, q) < lp * 0.85f;
                ex[5] = off ? 0 : 1 - Easing.smooth(Easing.clamp01((lp - 0.75f) / 0.25f));
                ex[6] = hash(h + 17, q) < 0.25f * lp ? 0.9f : 0;
                ex[3] = hash(h + 19, q) < 0.15f ? 1 + 0.25f * lp : 1;
            }
            case RECEDE -> {
                // Moves away from the camera, starting at the beginning of the line.
                float lk = Easing.clamp01(lp * 1.35f - u * 0.35f);
                float g = lk * lk;
                // Letters move 16 em along the negative normal and rise 1.2 em, fading as they go.
                ex[2] = -g * 16f;
                ex[1] = g * 1.2f;
                ex[5] = 1 - Easing.smooth(lk);
            }
            case BURN -> {
                // Burn moves from left to right; ex[7] is the burn amount that drawLine turns into
                // the hot and then ash colour, and dust comes once past 35%.
                float lk = Easing.clamp01(lp * 1.6f - u * 0.6f);
                ex[7] = lk;
                ex[1] = lk * lk * (0.3f + r2 * 0.3f);
                ex[4] = lk * (r1 - 0.5f) * 0.5f;
                ex[3] = 1 - 0.2f * lk;
                ex[5] = 1 - Easing.smooth(Easing.clamp01((lk - 0.6f) / 0.4f));
                if (lk > 0.35f && f.dusted != null && f.dusted[i] != null && k < f.dusted[i].length
                        && !f.dusted[i][k]) {
                    f.dusted[i][k] = true;
                    dustNow = true;
                }
            }
            case RAIN -> {
                // Rain letters start at a random lp in 0..0.5 and drop 7 em.
                float lk = Easing.clamp01((lp - r1 * 0.5f) / 0.5f);
                ex[1] = -lk * lk * 7f;
                ex[0] = (r2 - 0.5f) * lk * 0.4f;
                ex[4] = lk * (r3 - 0.5f) * 1.6f;
                ex[3] = 1 - 0.15f * lk;
                ex[5] = 1 - Easing.smooth(Easing.clamp01((lk - 0.45f) / 0.55f));
            }
            case SPIRAL -> {
                float mx = (f.xMin + f.xMax) * 0.5f;
                float my = (f.yMin + f.yMax) * 0.5f;
                float dx = (lineX - mx) / em;
                float dy = (f.y[i] - my) / em;
                // Letters swirl around the line centre while shrinking towards it.
                float ang = lp * lp * 7f;
                float shrink = 1 - Easing.smooth(lp) * 0.9f;
                float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
                // nx and ny are the rotated and shrunk offsets from the centre; ex stores the
                // change from the letter's own place.
                float nx = (dx * cs - dy * sn) * shrink;
                float ny = (dx * sn + dy * cs) * shrink;
                ex[0] = nx - dx;
                ex[1] = ny - dy;
                ex[2] = lp * lp * 2f;
                ex[4] = ang;
                ex[3] = 1 - 0.5f * lp;
                ex[5] = 1 - Easing.smooth(Easing.clamp01((lp - 0.55f) / 0.45f));
                ex[6] = lp * 0.4f;
            }
            default -> {
                // Scatter, the default, flies each word along its random scatter direction,
                // growing it by up to 15%.
                ex[0] = f.scatterX[i] * leave * 1.6f;
                ex[1] = (f.scatterY[i] + 0.8f) * leave;
                ex[2] = f.scatterZ[i] * leave * 2f;
                ex[3] = 1 + leave * 0.15f;
                ex[5] = 1 - lp;
            }
        }
    }

    /** Hashes two ints to a float in [0, 1). */
    private static float hash(int a, int b) {
        // Mixes both inputs into one int; the top 24 bits divided by 2^24 give a value in [0, 1).
        int h = a * 0x27D4EB2D ^ b * 0x165667B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return ((h >>> 8) / 16_777_216f);
    }

    /**
     * How far the line must be pushed back, as a factor of its distance, to be behind the
     * players that overlap it on screen; 0 when none do.
     */
    private float behindPlayers(Floating f, double bx, double by, double bz, class_243 cam) {
        if (mc.field_1687 == null || mc.field_1690 == null) return 0;

        double cx = bx - cam.field_1352, cy = by - cam.field_1351, cz = bz - cam.field_1350;
        double dc = Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (dc < 0.5) return 0;

        Vector3f R = f.right, U = f.up, N = f.normal;
        double nc = N.x * cx + N.y * cy + N.z * cz;
        // How far a turned line reaches towards the camera.
        double depth = (f.xMax - f.xMin) * 0.5 * Math.abs(Math.sin(f.turn)) + 0.15;

        boolean firstPerson = mc.field_1690.method_31044().method_31034();
        float need = 0;
        for (class_1657 p : mc.field_1687.method_18456()) {
            // The local player is skipped when firstPerson holds or the second test matches it;
            // any player is skipped when either state check holds.
            if (p == mc.field_1724 && (firstPerson || mc.method_1560() == p)) continue;
            if (p.method_7325() || p.method_5767()) continue;

            class_238 b = p.method_5829();
            double px = (b.field_1323 + b.field_1320) * 0.5 - cam.field_1352;
            double py = (b.field_1322 + b.field_1325) * 0.5 - cam.field_1351;
            double pz = (b.field_1321 + b.field_1324) * 0.5 - cam.field_1350;
            double dp = Math.sqrt(px * px + py * py + pz * pz);
            // Players closer than 0.3 or further than 48 blocks are ignored.
            if (dp < 0.3 || dp > 48) continue;

            // Where the ray from the camera to the player crosses the line's plane.
            double nd = (N.x * px + N.y * py + N.z * pz) / dp;
            if (Math.abs(nd) < 0.001) continue;
            // t is the distance along the ray to the line's plane; a plane behind the camera, or
            // parallel to the ray, is ignored.
            double t = nc / nd;
            if (t <= 0) continue;

            double qx = px / dp * t - cx;
            double qy = py / dp * t - cy;
            double qz = pz / dp * t - cz;
            double lx = R.x * qx + R.y * qy + R.z * qz;
            double ly = U.x * qx + U.y * qy + U.z * qz;
            // The player's size as seen on the line's plane.
            double k = t / dp;
            double hw = ((b.field_1320 - b.field_1323) * 0.5 + 0.35) * k;
            double hh = ((b.field_1325 - b.field_1322) * 0.5 + 0.45) * k;
            if (lx < f.xMin - hw || lx > f.xMax + hw || ly < f.yMin - hh || ly > f.yMax + hh) continue;

            // far is the player's distance plus half its width and half a block; dividing it by
            // the line's distance minus its turned depth gives the factor that puts the whole line
            // behind the player.
            double far = dp + (b.field_1320 - b.field_1323) * 0.5 + 0.5;
            need = Math.max(need, (float) (far / Math.max(0.5, dc - depth)));
        }
        return need;
    }

    private static void corner(class_4588 vc, float x, float y, float z,
                               Vector3f right, Vector3f up, float lx, float ly, float u, float v, int color) {
        // Kept vertices store the unshifted u; keeping is null whenever uShift is set, so replays
        // contain only main letters.
        float wx = x + right.x * lx + up.x * ly;
        float wy = y + right.y * lx + up.y * ly;
        float wz = z + right.z * lx + up.z * ly;
        vc.method_22912(wx, wy, wz).method_22913(u + uShift, v).method_39415(color);
        if (keeping != null) keeping.add(wx, wy, wz, u, v, color);
    }

    /** Bounce easing out. */
    private static float bounce(float t) {
        // Four parabolas that rise to 1 with shrinking bounces; bounce(0) is 0 and bounce(1) is 1,
        // so FALL letters land at oy 0.
        final float n = 7.5625f, d = 2.75f;
        if (t < 1 / d) return n * t * t;
        if (t < 2 / d) return n * (t -= 1.5f / d) * t + 0.75f;
        if (t < 2.5f / d) return n * (t -= 2.25f / d) * t + 0.9375f;
        return n * (t -= 2.625f / d) * t + 0.984375f;
    }

    // Particles

    /** A small glint when a word appears. */
    private void sparkle(double x, double y, double z, float em, int color) {
        // Two glow particles per word, spread over about one em and rising; particle size scales
        // with em relative to 0.56.
        for (int k = 0; k < 2; k++) {
            Fx.spawn().at(x + (random.nextFloat() - 0.5f) * em,
                            y + (random.nextFloat() - 0.3f) * em * 0.6f,
                            z + (random.nextFloat() - 0.5f) * em)
                    .vel((random.nextFloat() - 0.5f) * 0.1f,
                            0.12f + random.nextFloat() * 0.12f,
                            (random.nextFloat() - 0.5f) * 0.1f)
                    .sprite(Sprite.GLOW)
                    .size(0.06f * em / 0.56f, 0)
                    .life(0.6f + random.nextFloat() * 0.5f)
                    .color(Colors.fade(Colors.mixWhite(color, 0.4f), 0.85f))
                    .fade(0, 1)
                    .drag(1);
        }
    }

    /** Dust thrown off a dissolving or burning letter. */
    private void dust(double x, double y, double z, float em, int color) {
        // Three particles per letter, the first a glow and the others dots, thrown wider and
        // upwards.
        for (int k = 0; k < 3; k++) {
            Fx.spawn().at(x + (random.nextFloat() - 0.5f) * em * 0.5f,
                            y + (random.nextFloat() - 0.5f) * em * 0.5f,
                            z + (random.nextFloat() - 0.5f) * em * 0.5f)
                    .vel((random.nextFloat() - 0.5f) * 0.5f,
                            0.15f + random.nextFloat() * 0.35f,
                            (random.nextFloat() - 0.5f) * 0.5f)
                    .sprite(k == 0 ? Sprite.GLOW : Sprite.DOT)
                    .size(0.05f * em / 0.56f, 0)
                    .life(0.7f + random.nextFloat() * 0.7f)
                    .color(Colors.fade(Colors.mixWhite(color, 0.35f), 0.9f))
                    .fade(0, 1)
                    .drag(0.94f);
        }
    }

    /** A ring of glints and a ring sprite at the end of the implode exit. */
    private void burst(double x, double y, double z, float em, int color, int color2) {
        // Sixteen glints spaced evenly round a circle with a little jitter, alternating the line's
        // two colours, plus a growing ring sprite.
        for (int k = 0; k < 16; k++) {
            double a = k / 16.0 * Math.PI * 2 + random.nextFloat() * 0.3;
            float sp = 1.2f + random.nextFloat() * 1.4f;
            Fx.spawn().at(x, y, z)
                    .vel(Math.cos(a) * sp, Math.sin(a) * sp * 0.8 + 0.2, (random.nextFloat() - 0.5f) * sp * 0.6f)
                    .sprite(Sprite.GLOW)
                    .size(0.07f * em / 0.56f, 0)
                    .life(0.45f + random.nextFloat() * 0.35f)
                    .color(Colors.fade(Colors.mixWhite((k & 1) == 0 ? color : color2, 0.4f), 0.95f))
                    .fade(0, 1)
                    .drag(0.86f);
        }
        Fx.spawn().at(x, y, z).sprite(Sprite.RING).size(0.05f * em / 0.56f, 0.9f * em / 0.56f)
                .life(0.35f).color(Colors.fade(Colors.mixWhite(color, 0.6f), 0.8f)).fade(0, 1);
    }

    // Preview stage

    /** Demo lines shown in the preview. */
    @Environment(EnvType.CLIENT)
    private static final class Demo {

        final List<Floating> lines = new ArrayList<>();
        /**
         * -1 makes stageFrame set the start on its first frame.
         */
        double start = -1;
        /**
         * Number of demo lines spawned in this cycle.
         */
        int spawned;
    }

    private final Scene.Local<Demo> demo = Scene.local(Demo::new);
    /** Set while drawing the preview stage. */
    private boolean onStage;

    /** Seconds between demo lines and how long the last one stays. */
    private static final double DEMO_GAP = 1.1, DEMO_STAY = 3.2;
    /** Offsets of the demo lines on the stage. */
    private static final double[][] DEMO_SPOTS = {
            {-1.25, 2.45, -0.3}, {1.05, 1.9, 0.15}, {-0.35, 1.3, 0.55}
    };

    @Override
    public Play preview() {
        return new Play() {
            // Both actors are hidden and moved away so only the lyrics show, and the demo restarts
            // from nothing each time the preview starts.
            @Override public void start(Stage s) {
                s.foe().visible = false;
                s.foe().at(0, -40, 0);
                s.hero().visible = false;
                s.hero().at(0, -40, 0);
                s.focus(-0.1, 1.85, 0.1, 5.2f);
                Demo d = demo.get();
                d.lines.clear();
                d.start = -1;
                d.spawned = 0;
            }

            @Override public void tick(Stage s, int t) { }

            @Override public void frame(Stage s, float partial) {
                stageFrame();
            }

            @Override public void overlay(Stage s, class_332 ctx, float x, float y, float w, float h) {
                // The gallery view gets no overlay text.
                if (s.gallery()) return;
                Ui.text(ctx, Fonts.REGULAR, Ui.ellipsize(Fonts.REGULAR, nowPlayingText(), 5.2f, w - 8),
                        x + 4, y + h - 3, 5.2f, 0xFFB8B6CC);
            }
        };
    }

    private void stageFrame() {
        Demo d = demo.get();
        double now = Scene.now();
        // The start is reset if it is unset or if the scene clock went backwards.
        if (d.start < 0 || now < d.start) d.start = now;
        double t = now - d.start;

        String[] texts = {Lang.get("wifi.lyrics.demo1"), Lang.get("wifi.lyrics.demo2"), Lang.get("wifi.lyrics.demo3")};
        // Line k spawns 0.25 + 1.1 k seconds into the cycle, and its born time is set to that
        // moment rather than to now.
        if (d.spawned < texts.length && t >= 0.25 + d.spawned * DEMO_GAP) {
            demoLine(d, d.spawned, texts[d.spawned], d.start + 0.25 + d.spawned * DEMO_GAP);
            d.spawned++;
        }
        // Restart once all lines have left.
        double cycle = 0.25 + (texts.length - 1) * DEMO_GAP + DEMO_STAY + leaveTime(exitStyle()) + 0.5;
        if (t > cycle) {
            d.lines.clear();
            d.start = now;
            d.spawned = 0;
        }

        // onStage switches draw and drawLine to the fixed preview behaviour, and is cleared even
        // if drawing throws.
        onStage = true;
        try {
            draw(d.lines, now);
        } finally {
            onStage = false;
        }
    }

    private void demoLine(Demo d, int k, String text, double born) {
        String[] words = text.trim().split("\\s+");

        Floating f = new Floating();
        f.font = faceFor(text);
        f.words = words;
        double[] spot = DEMO_SPOTS[k % DEMO_SPOTS.length];
        class_243 cam = WorldDraw.camera();
        // Lines are anchored at y 3200 plus a fixed spot offset, with dir and dist taken from the
        // stage camera.
        f.anchor = new class_243(0.5 + spot[0], 3200 + spot[1], 0.5 + spot[2]);
        class_243 to = f.anchor.method_1020(cam);
        f.dist = Math.max(1, to.method_1033());
        f.dir = to.method_1021(1.0 / f.dist);
        f.spawnEye = cam;

        // A fixed tilt per line (12 degrees, mirrored for the middle line, and rolls of -3, 0 and
        // 3 degrees) and hash-based scatter keep every cycle the same.
        f.turn = tilt.on() ? (float) Math.toRadians((k == 1 ? -1 : 1) * 12) : 0;
        f.roll = tilt.on() ? (float) Math.toRadians((k - 1) * 3) : 0;
        orient(f, f.dir);

        f.color = color.color(k / 2f);
        f.color2 = color2.color(1 - k / 2f);
        f.color3 = color3.color(k / 2f);
        f.seed = k * 17.3f + 4.1f;

        int n = words.length;
        f.scatterX = new float[n];
        f.scatterY = new float[n];
        f.scatterZ = new float[n];
        f.sparked = new boolean[n];
        for (int i = 0; i < n; i++) {
            f.scatterX[i] = hash(k * 31 + i, 1) * 2 - 1;
            f.scatterY[i] = (hash(k * 31 + i, 2) * 2 - 1) * 0.6f;
            f.scatterZ[i] = hash(k * 31 + i, 3) * 2 - 1;
        }

        // Demo letters use a fixed 0.24 times size, independent of distance, and are not passed
        // through fit.
        float em = 0.24f * size.f();
        f.em = new float[n];
        Arrays.fill(f.em, em);
        pickAccents(f);
        float accentScale = accentSize.f() / 100f;
        for (int i = 0; i < n; i++) if (f.accent[i]) f.em[i] *= accentScale;
        layout(f, 11f * em, rows.i());
        bounds(f);

        f.start = new double[n];
        int chars = 0;
        for (String w : words) chars += w.length() + 1;
        boolean atOnce = reveal.is("whole_line") && !timedOnly();
        int acc = 0;
        for (int i = 0; i < n; i++) {
            // Words are spread over one second by their share of characters.
            f.start[i] = atOnce ? born : born + 1.0 * acc / chars;
            acc += words[i].length() + 1;
        }
        f.born = born;
        // Example: born times 0.25, 1.35 and 2.45 plus 3.2 + (2 - k) * 1.1 all give 5.65 s from
        // the cycle start, so the three lines leave together.
        f.dieAt = born + DEMO_STAY + (2 - k) * DEMO_GAP;
        // Pull is fixed at 1 because the stage skips the sight and player checks.
        f.pullTarget = 1;
        f.pull = 1;
        d.lines.add(f);
    }

    private String nowPlayingText() {
        MediaWatcher.Track t = media.current(source.is("spotify"));
        String s = status();
        if (t == null) return s;
        return (t.artist().isBlank() ? "" : t.artist() + " - ") + t.title() + "  \u00b7  " + s;
    }

    // Sources and live state

    private final MediaWatcher media = MediaWatcher.shared();
    /**
     * media supplies the track that frame, status and nowPlayingText read, and provider supplies
     * the lyrics and their state for that track.
     */
    private final LyricsProvider provider = LyricsProvider.shared();

    /**
     * Lines being drawn, in spawn order; draw removes each one once it is past dieAt.
     */
    private final List<Floating> live = new ArrayList<>();
    /**
     * Queued pieces of the current line, in start order; cleared on a new line, a track change, a
     * long pause or a short fade.
     */
    private final List<Pending> pending = new ArrayList<>();

    /**
     * Random source for placement, tilt, colour picks and particles; accent picks and per-letter
     * effects use hash instead, so they stay the same from frame to frame.
     */
    private final Random random = new Random();

    /**
     * Key of the track last seen by frame; a different key counts as a track change.
     */
    private String trackKey;

}
