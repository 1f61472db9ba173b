package com.lannevex.wifiVisuals.client.modules.ambience;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.world.SkyState;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;

import java.util.ArrayList;
import java.util.Random;

import net.minecraft.class_1657;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_638;

import org.joml.Vector3f;

/**
 * Ambient particles that drift, fall and tumble in the world around the camera.
 * Glowing kinds blend additively; the rest are drawn back to front and take
 * the world's block and sky light.
 */
public class AmbientParticles extends com.lannevex.wifiVisuals.client.core.module.Module {

    /**
     * Mode names in kind order: a name's position here is the kind number used by the int
     * constants below, by BASE_COUNT and by every kind switch, so inserting or reordering a name
     * shifts all of them. The default is fireflies, kind 0.
     */
    public final ModeSetting type = add(new ModeSetting("type", "fireflies",
            "fireflies", "dust", "snow", "sakura", "leaves", "embers",
            "spores", "sparkles", "butterflies", "bubbles", "hearts",
            "lanterns", "wisps", "bokeh", "grid", "hexagons", "stars",
            "constellations", "shooting_stars", "nebula", "will_o_wisps",
            "spirits", "runes", "code", "glitch", "notes", "dandelions",
            "jellies", "snowflakes", "crystals", "plasma", "soul_flames",
            "galaxies", "fairies", "confetti", "fireworks", "bats", "ghosts",
            "balloons", "dragonflies", "prism_drops", "ginkgo_leaves",
            "paper_cranes", "pearl_rings"));
    /** when the effect runs: always, at night, by day, or while it rains */
    public final ModeSetting when = add(new ModeSetting("when", "always", "always", "night", "day", "rain"));
    /**
     * Multiplies the per-kind BASE_COUNT target and the spawn chance of shooting stars and
     * fireworks; range 0.2 to 3. For example fireflies at amount 1.5 and full activity aim for
     * round(70 × 1.5) = 105 particles.
     */
    public final NumberSetting amount = add(new NumberSetting("amount", 1.0, 0.2, 3.0, 0.05));
    /**
     * Read as `unit` when a particle spawns, so changing it resizes only new particles; it also
     * scales the constellation link distance and the link line width each frame.
     */
    public final NumberSetting size = add(new NumberSetting("size", 1.0, 0.4, 2.5, 0.05));
    /**
     * Horizontal zone radius in blocks, read through reach(), which caps it at 7 on the preview
     * stage. Particles past twice this distance from the zone centre are removed at once; past
     * about 1.26 times it they are set to fade.
     */
    public final NumberSetting radius = add(new NumberSetting("radius", 18.0, 6.0, 40.0, 1.0));
    /** how fast the particles drift and tumble */
    public final NumberSetting speed = add(new NumberSetting("speed", 1.0, 0.2, 3.0, 0.05));
    /** how hard the wind blows the particles */
    public final NumberSetting wind = add(new NumberSetting("wind", 0.35, 0.0, 1.5, 0.05));
    /**
     * Scales the alpha of most glowing draws; hearts and ghosts cap its effect at 1, prism drops
     * at 1.2, and snow, dust's tint, dandelions, bats, balloons, dragonflies and cranes ignore it.
     */
    public final NumberSetting glow = add((NumberSetting) new NumberSetting("glow", 1.0, 0.2, 2.5, 0.05)
            .section("wifi.section.colors"));
    /** use the tint instead of each particle's own color (ignored by bubbles) */
    public final BoolSetting customColor = add(new BoolSetting("custom_color", false));
    /**
     * Sampled with a random position per particle at spawn (color.color(random)), forced fully
     * opaque and given a random brightness between 0.88 and 1.12; shown only while customColor is
     * on.
     */
    public final ColorSetting color = (ColorSetting) add(new ColorSetting("color", -11654, true))
            .visibleIf(customColor::on);
    /**
     * Read by the static hidesVanillaSnow, and only shown in the settings while the mode is snow.
     */
    public final BoolSetting hideVanillaSnow = (BoolSetting) add((BoolSetting) new BoolSetting("hide_vanilla_snow", true)
            .section("wifi.section.details")).visibleIf(() -> type.is("snow"));

    /* modes — the index of a name in the array above; this order must match that array */
    private static final int FIREFLIES = 0, DUST = 1, SNOW = 2, SAKURA = 3, LEAVES = 4;
    private static final int EMBERS = 5, SPORES = 6, SPARKLES = 7, BUTTERFLIES = 8, BUBBLES = 9;
    private static final int HEARTS = 10, LANTERNS = 11, WISPS = 12, BOKEH = 13, GRID = 14;
    private static final int HEXAGONS = 15, STARS = 16, CONSTELLATIONS = 17, SHOOTING_STARS = 18, NEBULA = 19;
    private static final int WILL_O_WISPS = 20, SPIRITS = 21, RUNES = 22, CODE = 23, GLITCH = 24;
    private static final int NOTES = 25, DANDELIONS = 26, JELLIES = 27, SNOWFLAKES = 28, CRYSTALS = 29;
    private static final int PLASMA = 30, SOUL_FLAMES = 31, GALAXIES = 32, FAIRIES = 33, CONFETTI = 34;
    private static final int FIREWORKS = 35, BATS = 36, GHOSTS = 37, BALLOONS = 38, DRAGONFLIES = 39;
    private static final int PRISM_DROPS = 40, GINKGO_LEAVES = 41, PAPER_CRANES = 42, PEARL_RINGS = 43;

    /* target particle count per mode at amount 1 and full activity */
    private static final int[] BASE_COUNT = { 70, 260, 750, 170, 110, 160, 280, 120, 26, 70, 45, 40, 190, 45, 55, 60, 110, 90, 5, 75, 28, 26, 30, 70, 40, 40, 60, 18, 160, 45, 22, 70, 30, 24, 260, 6, 22, 14, 30, 34, 130, 110, 26, 54 };
    /**
     * Upper bound on the per-tick target count, applied after amount, activity and zone are
     * multiplied in.
     */
    private static final int MAX_PARTICLES = 2400;

    /**
     * Palettes from which spawn picks one entry uniformly per particle; kinds without a palette
     * blend between two fixed colors with Colors.lerp instead. Custom color replaces either choice
     * except for bubbles.
     */
    private static final int[] LEAF_COLORS = { -1542613, -2537444, -871110, -4692964, -6082534, -2057684 };
    private static final int[] BUTTERFLY_COLORS = { -12607233, -30177, -724504, -24624, -8118, -5210881 };
    private static final int[] HEART_COLORS = { -45702, -34136, -53675, -24376 };
    private static final int[] BOKEH_COLORS = { -15253, -28751, -7351297, -4873729, -5712 };
    private static final int[] GRID_COLORS = { -10495745, -9459457, -6584577, -10293018 };
    private static final int[] HEX_COLORS = { -11534384, -10499841, -14249, -7536774 };
    private static final int[] STAR_COLORS = { -2872, -8054, -3875585, -14108, -1 };
    private static final int[] NEBULA_COLORS = { -7709441, -41816, -11559681, -10682399, -3908353 };
    private static final int[] WILL_COLORS = { -10685697, -9699400, -8610561, -6225936 };
    private static final int[] SPIRIT_COLORS = { -1641217, -4331265, -2504449, -3604496 };
    private static final int[] RUNE_COLORS = { -4883201, -8599297, -18325, -8585272 };
    private static final int[] GLITCH_COLORS = { -45096, -11540225, -1, -4784305 };
    private static final int[] NOTE_COLORS = { -28744, -11413, -7347201, -4743937, -7340108, -22385 };
    private static final int[] JELLY_COLORS = { -34088, -5210881, -9709313, -8585248 };
    private static final int[] CRYSTAL_COLORS = { -8394497, -4616961, -29479, -7536700, -8052 };
    private static final int[] PLASMA_COLORS = { -9455361, -5215233, -37928, -9699344 };
    private static final int[] GALAXY_COLORS = { -5256961, -19488, -3561217, -6295297 };
    private static final int[] FAIRY_COLORS = { -7558, -24608, -6297345, -4653153 };
    private static final int[] CONFETTI_COLORS = { -45715, -15299, -12722945, -8585380, -4690945, -30147, -1 };
    private static final int[] FIREWORK_COLORS = { -45730, -11699, -11680769, -7536789, -2069505, -24755 };
    private static final int[] GHOST_COLORS = { -854273, -2690305, -1647361 };
    private static final int[] BALLOON_COLORS = { -45715, -15299, -12736257, -9706645, -4690945, -30000 };

    /* particle shape / atlas sprite column */
    private static final int ORB = 0, FLAKE = 1, PETAL = 2, LEAF = 3, STAR = 4,
            STREAK = 5, MOTE = 6, WING = 7, BUBBLE = 8, HEART = 9;
    /**
     * Shape numbers are atlas columns: quad turns shape s into u values 2s and 2s+1, and the
     * variant argument into v values 2v and 2v+1. PEARL_RING is shared by the pearl ring mode and
     * the prism drop splash, which adds 100 to its variant to reach other rows.
     */
    private static final int LANTERN = 10, TRAIL = 11, BOKEH_DISC = 12, TILE = 13, HEXF = 14,
            STAR5 = 15, FLAME = 16, GLYPH = 17, RUNE = 18, NOTE = 19,
            GLITCH_BLOCK = 20, DANDELION = 21, JELLY = 22, SNOW_CRYSTAL = 23,
            NEBULA_PUFF = 24, LINE = 25, CRYSTAL = 26, PLASMA_BALL = 27,
            SPIRAL = 28, FAIRY = 29, CONFETTI_PIECE = 30, BAT = 31,
            GHOST = 32, BALLOON = 33, DRAGONFLY = 34, PRISM_DROP = 35,
            GINKGO = 36, CRANE = 37, PEARL_RING = 38;

    /**
     * Constellation link distance in blocks at size 1; constellationLines squares it and
     * multiplies by size squared, so at size 2 stars up to 7.2 blocks apart are linked.
     */
    private static final float LINK = 3.6F;
    /**
     * Number of trail points kept by spirits and fairies; move shifts the trail every 0.075 s of
     * scaled time, so the eight segments span about 0.6 s of motion.
     */
    private static final int TAIL = 9;

    /**
     * One particle's mutable state. Several fields change meaning by kind: fall is a signed
     * vertical speed for most kinds but the rise height for fireworks; homeY is a hover height for
     * flyers, the row count for code, the width factor for glitch and the rise duration for
     * fireworks; sub is the nebula puff flag or a firework's second color; spin is the jump
     * countdown for glitch.
     */
    private static final class P {
        /**
         * World position kept in double so it stays precise far from the origin; emit converts it
         * to camera-relative floats only when drawing.
         */
        double x, y, z;
        /**
         * Velocity in blocks per second of speed-scaled time; age and life advance with unscaled
         * frame time, so the speed setting changes how fast particles move but not how long they
         * live.
         */
        float vx, vy, vz, fall, age, life;
        /**
         * landedAt is the age at which a prism drop hit a surface; seed is a random value in
         * 0..1000 used as a phase offset in every sine that should differ per particle.
         */
        float landedAt, size, seed, homeY;
        /** extra rotation in whatever the current shape reads — roll, or flap phase */
        float spin, dSpin;
        /** rotation angles and rates for the tumbling and tilted shapes */
        float yaw, pitch, roll, dYaw, dPitch, dRoll;
        /**
         * Packed ARGB color, read through Colors.red, green and blue in emit.
         */
        int color;
        /**
         * light eases toward lightTarget each frame; lightTarget is refreshed once per tick for
         * non-emissive kinds and stays at 1 for emissive ones; alpha holds the last computed draw
         * alpha so constellationLines can skip faded stars.
         */
        float light = 1F, lightTarget = 1F, alpha;
        /**
         * Once set by land, emit stops calling move for the particle and oriented draws it lying
         * flat.
         */
        boolean landed;
        /**
         * Squared camera distance from the latest emit, used only as the sort key for non-additive
         * kinds.
         */
        float dist2;
        /** per-particle sprite detail and trail state */
        int variant, sub;
        /**
         * Null for every kind except spirits and fairies; holds TAIL xyz triples in world
         * coordinates, with index 0 being the particle's current position.
         */
        float[] tail;
        /**
         * Counts down scaled time until the trail shifts back one point.
         */
        float tailTimer;
    }

    /**
     * The list of the scene last loaded by useScene; useScene replaces this reference when the
     * scene changes, so a reference held across calls may belong to another scene.
     */
    private ArrayList<P> particles = new ArrayList<>();
    /**
     * One generator for all spawn rolls and for glitch jumps in move.
     */
    private final Random random = new Random();
    /**
     * Shared scratch position that onTick, land, free, groundAt and spawn each re-point with
     * method_10102 before every block query; a value read from it is only meaningful until the
     * next such call.
     */
    private final class_2338.class_2339 mut = new class_2338.class_2339();
    /**
     * Mode name the current list was filled for; onTick clears the list whenever type differs from
     * it, starting with the first tick since it begins empty.
     */
    private String lastType = "";
    /**
     * activity eases toward activityTarget by 6% per tick and scales both the target count and
     * every particle's alpha; windX and windZ are written each frame by emit.
     */
    private float activity, windX, windZ;
    /**
     * moveX and moveZ hold the viewer's smoothed horizontal velocity; centreX and centreZ the zone
     * centre that spawn and the culling use.
     */
    private double moveX, moveZ, centreX, centreZ;

    /** particle state kept per scene, so the preview stage and the world don't share particles */
    private static final class Saved {
        /**
         * Null until useScene first loads this record, which then gives it a fresh list.
         */
        ArrayList<P> particles;
        String lastType = "";
        float activity, windX, windZ;
        double moveX, moveZ, centreX, centreZ;
    }

    /**
     * saved.get() yields the Saved that belongs to the current scene, created by Saved::new when
     * needed.
     */
    private final Scene.Local<Saved> saved = Scene.local(Saved::new);
    /**
     * The Saved whose values are currently in the fields above; null before the first useScene
     * call.
     */
    private Saved loaded;

    /**
     * Writes the fields back into the record that was loaded, then loads the current scene's
     * record into them. The identity check makes repeated calls within one scene a single lookup.
     */
    private void useScene() {
        Saved save = saved.get();
        if (save == loaded) return;
        if (loaded != null) {
            // Storing before loading matters: loading first would overwrite the outgoing scene's
            // values and the return to that scene would find stale state.
            loaded.particles = particles;
            loaded.lastType = lastType;
            loaded.activity = activity;
            loaded.windX = windX;
            loaded.windZ = windZ;
            loaded.moveX = moveX;
            loaded.moveZ = moveZ;
            loaded.centreX = centreX;
            loaded.centreZ = centreZ;
        }
        // A scene seen for the first time gets an empty list here, so the particles field is never
        // null after this method.
        if (save.particles == null) save.particles = new ArrayList<>();

        // The field aliases the saved list, so particles added or removed later change the saved
        // record directly; the write-back above only matters for the scalar fields.
        particles = save.particles;
        lastType = save.lastType;
        activity = save.activity;
        windX = save.windX;
        windZ = save.windZ;
        moveX = save.moveX;
        moveZ = save.moveZ;
        centreX = save.centreX;
        centreZ = save.centreZ;
        loaded = save;
    }

    /** preview: the posed player with the camera focused close in */
    @Override
    public Play preview() {
        // The posed player preview, with super.start run before the stage focus is applied with
        // fixed values.
        return new Plays.Over(Plays.pose(this)) {
            @Override public void start(Stage stage) {
                super.start(stage);
                stage.focus(0, 1.4, 0.4, 5.2f);
            }
        };
    }

    /**
     * When true, land, free, groundAt and lightAt use the stage floor and a fixed light instead of
     * querying world blocks.
     */
    private static boolean onStage() { return Scene.preview(); }
    private static double stageFloor() { return Scene.current().floorY; }
    /**
     * Radius 18 gives 7 on the preview stage and 18 in the world; radius 6 gives 6 in both.
     */
    private float reach() { return onStage() ? Math.min(radius.f(), 7) : radius.f(); }

    public AmbientParticles() {
        super("particles", Category.AMBIENCE, "particles");
    }

    /**
     * Shows the current mode's display name next to the module name.
     */
    @Override public String suffix() { return type.modeName(type.get()); }

    @Override
    public void onDisable() {
        // useScene first, so only the current scene's particles are cleared; the other scene's
        // Saved keeps its list until that scene is next disabled or its mode changes.
        useScene();
        particles.clear();
    }

    /** true while the snow mode is on and set to hide the vanilla snowfall */
    public static boolean hidesVanillaSnow() {
        // Returns false when the module registry is not yet available or the module is missing, as
        // well as when the module is off, the mode is not snow or the setting is off.
        AmbientParticles p = Wifi.modules() == null ? null : Wifi.modules().get(AmbientParticles.class);
        return p != null && p.isEnabled() && p.type.is("snow") && p.hideVanillaSnow.on();
    }

    /**
     * A negative index falls back to 0, so the kind always indexes BASE_COUNT and the switches
     * within range.
     */
    private int kind() { return Math.max(0, type.index()); }

    /** modes that fall and settle on the ground */
    private static boolean falls(int kind) {
        // These seven kinds are passed to land each tick until they settle; all other kinds
        // instead lose their remaining life when they enter a solid block or drop below the stage
        // floor.
        return kind == SNOW || kind == SAKURA || kind == LEAVES || kind == SNOWFLAKES
            || kind == CONFETTI || kind == PRISM_DROPS || kind == GINKGO_LEAVES;
    }

    /** self-lit modes ignore the world's light */
    private static boolean emissive(int kind) {
        // Emissive kinds keep lightTarget and light at their initial 1. The range clause adds
        // kinds 14 to 38 except dandelions, snowflakes, confetti, bats and balloons, so ghosts and
        // fireworks count as emissive while hearts, ghosts and dragonfly-era kinds still differ in
        // blending.
        return kind == FIREFLIES || kind == EMBERS || kind == SPORES || kind == SPARKLES
            || kind == HEARTS || kind == LANTERNS || kind == WISPS || kind == BOKEH || kind == PEARL_RINGS
            || (kind >= GRID && kind < DRAGONFLIES && kind != DANDELIONS && kind != SNOWFLAKES && kind != CONFETTI && kind != BATS && kind != BALLOONS);
    }

    /** glowing kinds blend additively; the rest are drawn sorted back to front */
    public boolean additive() {
        int k = kind();
        // Returns false for twelve kinds below DRAGONFLIES and for DRAGONFLIES through
        // PAPER_CRANES; PEARL_RINGS is the only kind from DRAGONFLIES upward that stays additive.
        // emit sorts only when this is false, since additive results do not depend on draw order.
        return k != SNOW && k != SAKURA && k != LEAVES && k != BUTTERFLIES && k != BUBBLES
            && k != HEARTS && k != DANDELIONS && k != SNOWFLAKES && k != CONFETTI && k != BATS
            && k != GHOSTS && k != BALLOONS && (k < DRAGONFLIES || k == PEARL_RINGS);
    }

    /** whether the current scene has anything left to draw */
    public boolean hasParticles() { useScene(); return !particles.isEmpty(); }

    /** how full the effect runs right now: night, day, rain, or all the time */
    private float activityTarget() {
        // On the stage the effect always runs at full strength, whatever the when setting says.
        if (onStage()) return 1f; // demo is on — the light of day doesn't dim the preview
        // night returns SkyState.night(), day its complement, rain the value of method_8430(1f) or
        // 0 with no world; any other value counts as always, 1.
        switch (when.get()) {
            case "night": return SkyState.night();
            case "day":   return 1f - SkyState.night();
            case "rain":  return mc.field_1687 == null ? 0 : mc.field_1687.method_8430(1f);
            default:      return 1f;
        }
    }

    @Override
    public void onTick() {
        // Load this scene's list before any read or write below.
        useScene();
        class_638 world = mc.field_1687;
        // Without a world, player or mc.field_1773 the tick does nothing, matching emit's own
        // guard.
        if (world == null || mc.field_1724 == null || mc.field_1773 == null) return;

        boolean scene = onStage();
        // On the preview stage the posed Stage.self() player drives the zone instead of the real
        // player; without one the tick is skipped.
        class_1657 reference = scene ? Stage.self() : mc.field_1724;
        if (reference == null) return;

        String current = type.get();
        // A mode change wipes the list because per-kind fields mean different things; a code
        // particle's homeY is a row count, which a firefly would read as a hover height.
        if (!current.equals(lastType)) {
            particles.clear();
            lastType = current;
        }

        int kind = kind();
        float active = activityTarget();
        // Exponential easing: from 0 toward 1 activity reaches 0.06 after one tick and about 0.5
        // after eleven, so time-of-day and weather changes fade in over a few seconds.
        activity += (active - activity) * 0.06F;
        // On the stage the render camera is used, in the world Mc.camPos().
        class_243 cam = scene ? WorldDraw.camera() : Mc.camPos();
        // This local shadows the radius setting; the setting itself is read as this.radius for the
        // stage zone factor.
        float radius = reach();

        /* the zone leads the player so the world stays populated ahead of motion */
        class_243 vel = reference.method_5854() != null
                ? reference.method_5854().method_18798() : reference.method_18798();
        // Velocity comes from method_5854 when it is non-null, else from the reference itself; it
        // is scaled by 20 (ticks per second) and smoothed by 30% per tick, so a sudden stop decays
        // rather than snapping the zone back.
        moveX += (vel.field_1352 * 20 - moveX) * 0.3;
        moveZ += (vel.field_1350 * 20 - moveZ) * 0.3;
        double moveDistance = Math.sqrt(moveX * moveX + moveZ * moveZ);
        // The zone leads by 1.4 s of motion, capped at three quarters of the radius: at 5 blocks
        // per second with radius 18 the lead is min(7, 13.5) = 7. Bokeh stays centred because it
        // spawns around the camera itself.
        double lead = kind == BOKEH ? 0 : Math.min(moveDistance * 1.4, radius * 0.75);
        // Below 0.01 the direction is undefined, so a standing viewer gets a zone centred on the
        // camera and the division is skipped.
        centreX = cam.field_1352 + (moveDistance > 0.01 ? moveX / moveDistance * lead : 0);
        centreZ = cam.field_1350 + (moveDistance > 0.01 ? moveZ / moveDistance * lead : 0);

        // Kinds that spawn or travel far above the eye get wider vertical limits: shooting stars
        // start 16 to 34 blocks up, fireworks 12 to 22, and lanterns and balloons keep rising.
        int ext = kind == LANTERNS || kind == SHOOTING_STARS || kind == FIREWORKS || kind == BALLOONS ? 1 : 0;
        double vLimitSoft = ext != 0 ? 70.0 : 24.0;
        double vLimitHard = ext != 0 ? 90.0 : 48.0;

        /* manual index removal: a particle gone is swap-removed, never a shifting rebuild */
        for (int i = particles.size() - 1; i >= 0; i--) {
            P p = particles.get(i);
            // Horizontal distance is measured from the zone centre but height from the camera, so
            // the vertical limits follow the eye even while the zone leads.
            double dx = p.x - centreX, dz = p.z - centreZ, dy = p.y - cam.field_1351;
            double dist2 = dx * dx + dz * dz;
            // Hard cull: more than twice the radius away (dist2 above four times radius squared,
            // 36 blocks at radius 18) or beyond the hard vertical limit. Iterating backward means
            // the particle swapped into slot i was already visited.
            if (dist2 > radius * radius * 4.0 || Math.abs(dy) > vLimitHard) {
                removeAt(i);
                continue;
            }
            // Soft limit: past about 1.26 times the radius or the soft height, life is cut to at
            // most 0.8 s ahead, so the fade-out in emit starts around 0.89 alpha and the particle
            // fades out.
            if (dist2 > radius * radius * 1.6 || Math.abs(dy) > vLimitSoft)
                p.life = Math.min(p.life, p.age + 0.8F);

            /* light once a tick — the renderer only fades toward this */
            mut.method_10102(p.x, p.y, p.z);
            // Emissive kinds skip the light query and keep their light at 1.
            if (!emissive(kind)) p.lightTarget = lightAt(world, mut);

            // Falling kinds test for a landing every tick until land marks them landed; after that
            // the check is skipped.
            if (falls(kind)) {
                if (!p.landed) {
                    land(world, p);
                    // A landed prism drop gets exactly 0.65 s more, replacing the lifetime land
                    // set, and landedAt marks the start of the splash ring emit grows over that
                    // time.
                    if (kind == PRISM_DROPS && p.landed) {
                        p.landedAt = p.age;
                        p.life = p.age + 0.65F;
                    }
                }
            } else if (scene ? p.y < stageFloor()
                    : !world.method_8320(mut).method_26220(world, mut).method_1110()) {
                // A floating particle that has entered a collision shape, or sunk below the stage
                // floor, ends within 0.3 s (0.15 s for bubbles); Math.min keeps any earlier end
                // already set.
                p.life = Math.min(p.life, p.age + (kind == BUBBLES ? 0.15F : 0.3F));
            }
        }

        // On the stage the count shrinks with the capped radius, but not below 40%: radius 18
        // gives 49/324 ≈ 0.15, raised to 0.4; radius 10 gives 0.49.
        float zone = scene ? Math.max(0.4F, radius * radius / (this.radius.f() * this.radius.f())) : 1F;
        // Snow at amount 1 and activity 0.5 aims for round(750 × 0.5) = 375 particles.
        int target = Math.min(MAX_PARTICLES, Math.round(BASE_COUNT[kind] * amount.f() * activity * zone));
        // Below half the target the zone counts as warming: more spawns per tick, and spawn
        // spreads the new particles through the whole height band instead of starting them at
        // their usual entry height.
        boolean warming = particles.size() < target / 2;
        // Each tick makes 20 spawn attempts, 90 while warming, plus up to 60 more from movement:
        // at 10 blocks per second that is 40 extra. spawn can return without adding, so attempts
        // can outnumber additions.
        int perTick = (warming ? 90 : 20) + (int) Math.min(60, moveDistance * 4);

        // Shooting stars and fireworks get at most one attempt per tick, with a chance of 4.5% or
        // 6% times amount and activity; at 20 ticks per second that averages about 0.9 or 1.2 per
        // second at full strength.
        if (kind != SHOOTING_STARS && kind != FIREWORKS) {
            for (int i = 0; i < perTick && particles.size() < target; i++)
                spawn(world, cam, kind, warming);
        } else if (particles.size() < target && random.nextFloat() < (kind == FIREWORKS ? 0.06F : 0.045F) * amount.f() * activity) {
            spawn(world, cam, kind, false);
        }

        /* above target: particles with more than 1.2s left fade out over 1.2s
           instead of vanishing at once */
        if (particles.size() > target + 8) {
            // The eight-particle slack keeps counts hovering at the target from churning.
            // Particles already within 1.2 s of their end do not count toward the drop, so
            // reaching the target can take several ticks.
            int drop = particles.size() - target;
            for (int i = 0; i < particles.size() && drop > 0; i++) {
                P p = particles.get(i);
                if (p.life - p.age > 1.2F) {
                    p.life = p.age + 1.2F;
                    drop--;
                }
            }
        }
    }

    /** swap-remove: the last particle takes the dead one's slot */
    private void removeAt(int i) {
        // O(1) removal at the cost of list order; emit re-sorts the non-additive kinds every
        // frame, and removing the last slot itself just sets it to itself first.
        int last = particles.size() - 1;
        particles.set(i, particles.get(last));
        particles.remove(last);
    }

    /** block light and sky light combined, eased into night */
    private float lightAt(class_638 world, class_2338 pos) {
        // The stage has no world light, so every non-emissive particle there gets a fixed 0.85.
        if (onStage()) return 0.85F;
        // Both light levels are divided by 15 into 0..1. Full night cuts sky light by 84% and full
        // rain by a further 35%; block light counts at 95%; the result never drops below 0.05. For
        // example sky 15 at full night with block level 7 gives max(0.16, 0.443) = 0.443.
        float sky = world.method_8314(class_1944.field_9284, pos) / 15F;
        float block = world.method_8314(class_1944.field_9282, pos) / 15F;
        return Math.max(0.05F, Math.max(sky * (1F - SkyState.night() * 0.84F)
                * (1F - SkyState.rainGradient * 0.35F), block * 0.95F));
    }

    /**
     * Marks a falling particle landed once it is within 0.05 blocks of the surface below it, stops
     * it and gives it 1.4 s more if its size is under 0.09, else 3.2 s.
     */
    private void land(class_638 world, P p) {
        if (onStage()) {
            double floor = stageFloor();
            // On the stage the surface is the flat floor; above it by more than 0.05 the particle
            // keeps falling.
            if (p.y > floor + 0.05) return;
            p.y = floor + 0.012;
            p.landed = true;
            p.vx = p.vy = p.vz = 0;
            p.life = p.age + (p.size < 0.09F ? 1.4F : 3.2F);
            return;
        }
        // In the world only the block holding the particle is checked, so a particle lands only
        // once it has entered the block whose fluid or shape supplies the surface.
        mut.method_10102(p.x, p.y, p.z);
        class_2680 state = world.method_8320(mut);
        class_3610 fluid = state.method_26227();
        // NaN marks an empty block; the surface is the block's y plus the fluid height from
        // method_15763 when there is fluid, or plus the non-empty shape's method_1105 value
        // otherwise.
        double surface = Double.NaN;
        if (!fluid.method_15769()) {
            surface = mut.method_10264() + fluid.method_15763(world, mut);
        } else {
            class_265 shape = state.method_26220(world, mut);
            if (!shape.method_1110()) surface = mut.method_10264() + shape.method_1105(class_2350.class_2351.field_11052);
        }
        // Nothing to land on, or still more than 0.05 above the surface: keep falling and check
        // again next tick. The particle then sits 0.012 above the surface with zero velocity.
        if (Double.isNaN(surface) || p.y > surface + 0.05) return;
        p.y = surface + 0.012;
        p.landed = true;
        p.vx = p.vy = p.vz = 0;
        p.life = p.age + (p.size < 0.09F ? 1.4F : 3.2F);
    }

    private boolean free(class_638 world, double x, double y, double z) {
        // A spawn spot counts as open on the stage when above the floor, and in the world when the
        // block has an empty shape and no fluid.
        if (onStage()) return y > stageFloor();
        mut.method_10102(x, y, z);
        class_2680 state = world.method_8320(mut);
        return state.method_26220(world, mut).method_1110() && state.method_26227().method_15769();
    }

    /** y of the first open block resting on a solid one under (x,z), or NaN */
    private double groundAt(class_638 world, double x, double y, double z) {
        // Scans 16 blocks downward from 4 above the given height: with y 64.7 it checks 68 down to
        // 53. The first open, fluid-free block above a block with a non-empty shape wins; NaN
        // makes spawn give up the attempt.
        if (onStage()) return stageFloor();
        int top = class_3532.method_15357(y) + 4;
        for (int ty = top; ty > top - 16; ty--) {
            mut.method_10102(x, ty, z);
            class_2680 state = world.method_8320(mut);
            if (!state.method_26220(world, mut).method_1110() || !state.method_26227().method_15769()) continue;
            mut.method_10102(x, ty - 1, z);
            // Returns the integer block y, so ground-hugging kinds measure their spawn height from
            // the floor of that block.
            if (!world.method_8320(mut).method_26220(world, mut).method_1110()) return ty;
        }
        return Double.NaN;
    }

    private void spawn(class_638 world, class_243 cam, int kind, boolean fill) {
        float radius = reach();
        // When moving faster than 2 blocks per second, 65% of spawns aim within ±1.2 radians of
        // the movement direction, filling the area ahead first.
        double heading = Math.sqrt(moveX * moveX + moveZ * moveZ);
        double ang = random.nextDouble() * Math.PI * 2;
        if (heading > 2.0 && random.nextFloat() < 0.65F)
            ang = Math.atan2(moveZ, moveX) + (random.nextDouble() - 0.5) * 2.4;
        // Bokeh rings the camera itself; every other kind uses the leading zone centre.
        double ax = kind == BOKEH ? cam.field_1352 : centreX;
        double az = kind == BOKEH ? cam.field_1350 : centreZ;
        // The square root makes spawns uniform over the disc area instead of crowding the middle:
        // a roll of 0.25 places the particle at half the radius.
        double r = Math.sqrt(random.nextDouble());
        P p = new P();
        // A per-particle phase offset, so neighbours never flicker or sway in step.
        p.seed = random.nextFloat() * 1000F;
        double x;
        double y;
        double z;

        switch (kind) {
            // Ground-hugging kinds need ground under the chosen column; with none found the
            // attempt is dropped. While warming, lanterns spread up to 28 blocks above ground and
            // balloons up to 22, so a freshly filled sky is not empty.
            case FIREFLIES, EMBERS, BUTTERFLIES, BUBBLES, LANTERNS, WILL_O_WISPS, SOUL_FLAMES, FAIRIES, BALLOONS, DRAGONFLIES -> {
                double spread = kind == BUBBLES ? 0.6 : 1.0;
                x = ax + Math.cos(ang) * r * radius * spread;
                z = az + Math.sin(ang) * r * radius * spread;
                double ground = groundAt(world, x, cam.field_1351, z);
                if (Double.isNaN(ground)) return;
                y = switch (kind) {
                    case FIREFLIES -> ground + 0.3 + random.nextDouble() * 2.0;
                    case BUTTERFLIES -> ground + 0.4 + random.nextDouble() * 1.8;
                    case BUBBLES -> ground + 0.2 + random.nextDouble() * (fill ? 3.5 : 1.2);
                    case LANTERNS -> ground + 0.3 + random.nextDouble() * (fill ? 28.0 : 1.0);
                    case WILL_O_WISPS -> ground + 0.35 + random.nextDouble() * 1.4;
                    case SOUL_FLAMES -> ground + 0.05 + random.nextDouble() * (fill ? 3.5 : 0.5);
                    case FAIRIES -> ground + 0.6 + random.nextDouble() * 2.2;
                    case BALLOONS -> ground + 0.3 + random.nextDouble() * (fill ? 22.0 : 1.0);
                    case DRAGONFLIES -> ground + 0.55 + random.nextDouble() * 1.5;
                    // The default branch here is reached only by embers.
                    default -> ground + 0.05 + random.nextDouble() * (fill ? 6.0 : 1.2);
                };
                // The spawn height becomes the height fireflies, butterflies, will-o-wisps,
                // fairies and dragonflies are pulled back toward in move.
                p.homeY = (float) y;
                if (kind == LANTERNS || kind == BALLOONS) {
                    mut.method_10102(x, y, z);
                    // Lanterns and balloons are dropped in the world when method_8311 is false for
                    // their spawn block.
                    if (!onStage() && !world.method_8311(mut)) return;
                }
            }
            // Dust stays within half the radius and in a band from 2.5 below to 3 above eye
            // height.
            case DUST -> {
                x = ax + Math.cos(ang) * r * radius * 0.5;
                z = az + Math.sin(ang) * r * radius * 0.5;
                y = cam.field_1351 - 2.5 + random.nextDouble() * 5.5;
            }
            case SPORES -> {
                x = ax + Math.cos(ang) * r * radius;
                z = az + Math.sin(ang) * r * radius;
                y = cam.field_1351 - 4.0 + random.nextDouble() * 9.0;
            }
            case SPARKLES -> {
                x = ax + Math.cos(ang) * r * radius * 0.7;
                z = az + Math.sin(ang) * r * radius * 0.7;
                y = cam.field_1351 - 2.0 + random.nextDouble() * 5.0;
            }
            case HEARTS -> {
                x = ax + Math.cos(ang) * r * radius * 0.6;
                z = az + Math.sin(ang) * r * radius * 0.6;
                y = cam.field_1351 - 1.5 + random.nextDouble() * 3.5;
            }
            case WISPS -> {
                x = ax + Math.cos(ang) * r * radius * 0.85;
                z = az + Math.sin(ang) * r * radius * 0.85;
                y = cam.field_1351 - 2.5 + random.nextDouble() * 7.0;
            }
            // Bokeh ignores the radius: discs sit 2 to 8 blocks from the camera at roughly eye
            // height.
            case BOKEH -> {
                double d = 2.0 + random.nextDouble() * 6.0;
                x = ax + Math.cos(ang) * d;
                z = az + Math.sin(ang) * d;
                y = cam.field_1351 - 1.5 + random.nextDouble() * 3.0;
            }
            case GRID, HEXAGONS, GLITCH -> {
                x = ax + Math.cos(ang) * r * radius * 0.75;
                z = az + Math.sin(ang) * r * radius * 0.75;
                y = cam.field_1351 - 1.8 + random.nextDouble() * 5.5;
            }
            case STARS, SPIRITS, CRYSTALS, PLASMA, GALAXIES, GHOSTS -> {
                x = ax + Math.cos(ang) * r * radius * 0.9;
                z = az + Math.sin(ang) * r * radius * 0.9;
                y = cam.field_1351 - 1.5 + random.nextDouble() * 7.0;
            }
            case CONSTELLATIONS -> {
                x = ax + Math.cos(ang) * r * radius * 0.65;
                z = az + Math.sin(ang) * r * radius * 0.65;
                y = cam.field_1351 - 1.5 + random.nextDouble() * 6.0;
            }
            // Shooting stars use a square around the camera rather than the zone disc: ±1.5 radius
            // in the world, ±0.8 radius on the stage, and 16 to 34 blocks above the eye in the
            // world.
            case SHOOTING_STARS -> {
                boolean scene = onStage();
                x = cam.field_1352 + (random.nextDouble() - 0.5) * radius * (scene ? 1.6 : 3.0);
                z = cam.field_1350 + (random.nextDouble() - 0.5) * radius * (scene ? 1.6 : 3.0);
                y = scene ? cam.field_1351 + 2.0 + random.nextDouble() * 2.5
                        : cam.field_1351 + 16.0 + random.nextDouble() * 18.0;
                mut.method_10102(x, y, z);
                if (!onStage() && !world.method_8311(mut)) return;
            }
            case NEBULA -> {
                x = ax + Math.cos(ang) * r * radius;
                z = az + Math.sin(ang) * r * radius;
                y = cam.field_1351 - 1.5 + random.nextDouble() * 11.0;
            }
            case RUNES, NOTES -> {
                x = ax + Math.cos(ang) * r * radius * 0.65;
                z = az + Math.sin(ang) * r * radius * 0.65;
                y = cam.field_1351 - 1.5 + random.nextDouble() * 4.5;
            }
            case CODE -> {
                x = ax + Math.cos(ang) * r * radius * 0.7;
                z = az + Math.sin(ang) * r * radius * 0.7;
                // Code columns fill the whole band while warming; otherwise they start 3 to 7.5
                // blocks above the eye and rain down.
                y = fill ? cam.field_1351 - 2.0 + random.nextDouble() * 9.0
                        : cam.field_1351 + 3.0 + random.nextDouble() * 4.5;
            }
            case DANDELIONS -> {
                // Dandelions start two wind-seconds upwind, using the wind from the latest frame,
                // so the drift carries them across the zone.
                x = ax + Math.cos(ang) * r * radius - windX * 2.0;
                z = az + Math.sin(ang) * r * radius - windZ * 2.0;
                y = cam.field_1351 - 1.5 + random.nextDouble() * (fill ? 7.0 : 5.0);
            }
            case JELLIES -> {
                x = ax + Math.cos(ang) * r * radius * 0.8;
                z = az + Math.sin(ang) * r * radius * 0.8;
                y = cam.field_1351 - 1.0 + random.nextDouble() * 6.0;
            }
            case FIREWORKS -> {
                boolean scene = onStage();
                x = cam.field_1352 + (random.nextDouble() - 0.5) * radius * (scene ? 1.4 : 2.6);
                z = cam.field_1350 + (random.nextDouble() - 0.5) * radius * (scene ? 1.4 : 2.6);
                // Fireworks burst 12 to 22 blocks above the eye in the world, or just above the
                // posed player on the stage.
                y = scene ? cam.field_1351 + 1.6 + random.nextDouble() * 1.8
                        : cam.field_1351 + 12.0 + random.nextDouble() * 10.0;
                mut.method_10102(x, y, z);
                if (!onStage() && !world.method_8311(mut)) return;
            }
            case BATS -> {
                x = ax + Math.cos(ang) * r * radius * 0.85;
                z = az + Math.sin(ang) * r * radius * 0.85;
                y = cam.field_1351 + 0.5 + random.nextDouble() * 6.0;
                p.homeY = (float) y;
            }
            // Prism drops and ginkgo leaves start two wind-seconds upwind, spread through the band
            // while warming and otherwise 4.5 to 8.5 blocks up.
            case PRISM_DROPS, GINKGO_LEAVES -> {
                x = ax + Math.cos(ang) * r * radius - windX * 2.0;
                z = az + Math.sin(ang) * r * radius - windZ * 2.0;
                y = fill ? cam.field_1351 - 1.0 + random.nextDouble() * 8.0
                        : cam.field_1351 + 4.5 + random.nextDouble() * 4.0;
                mut.method_10102(x, y, z);
                if (!onStage() && !world.method_8311(mut)) return;
            }
            case PAPER_CRANES, PEARL_RINGS -> {
                x = ax + Math.cos(ang) * r * radius * 0.78;
                z = az + Math.sin(ang) * r * radius * 0.78;
                y = cam.field_1351 - 1.2 + random.nextDouble() * 5.5;
                p.homeY = (float) y;
            }
            // Reached by snow, sakura, leaves, snowflakes and confetti: three wind-seconds upwind,
            // spread from 4 below to 14 above the eye while warming, otherwise entering 9 to 15
            // blocks up.
            default -> {
                x = ax + Math.cos(ang) * r * radius - windX * 3.0;
                z = az + Math.sin(ang) * r * radius - windZ * 3.0;
                y = fill ? cam.field_1351 - 4.0 + random.nextDouble() * 18.0
                        : cam.field_1351 + 9.0 + random.nextDouble() * 6.0;
                mut.method_10102(x, y, z);
                if (!onStage() && !world.method_8311(mut)) return;
            }
        }

        // The final check covers every kind: a spot inside a block or fluid, or below the stage
        // floor, drops the attempt.
        if (!free(world, x, y, z)) return;
        p.x = x;
        p.y = y;
        p.z = z;

        /* sizes are mostly 'usual' with rare variants mixed in to keep it organic */
        float unit = size.f();
        // Each branch sets life in seconds, the half-size in blocks times unit, the color, and any
        // kind-specific motion, rotation or atlas variant.
        switch (kind) {
            case FIREFLIES -> {
                // Fireflies live 10 to 22 seconds.
                p.life = 10 + random.nextFloat() * 12;
                p.size = (0.30F + random.nextFloat() * 0.12F) * unit;
                p.color = Colors.lerp(-3539121, -8090, random.nextFloat());
            }
            case DUST -> {
                p.life = 6 + random.nextFloat() * 6;
                p.size = (0.022F + random.nextFloat() * 0.024F) * unit;
                p.color = -3622;
                p.vx = (random.nextFloat() - 0.5F) * 0.1F;
                p.vz = (random.nextFloat() - 0.5F) * 0.1F;
            }
            case SNOW -> {
                // A fixed 40 seconds; snow normally ends sooner by landing, which resets life, or
                // by leaving the zone.
                p.life = 40;
                p.size = (0.035F + random.nextFloat() * 0.05F) * unit;
                p.color = -657153;
                // Negative fall is downward speed, here 0.75 to 1.25 blocks per second.
                p.fall = -(0.75F + random.nextFloat() * 0.5F);
            }
            case SAKURA -> {
                p.life = 40;
                p.size = (0.075F + random.nextFloat() * 0.035F) * unit;
                p.color = Colors.lerp(-14626, -27966, random.nextFloat());
                p.fall = -(0.42F + random.nextFloat() * 0.28F);
                // Each tumbling kind passes its own rate factor, from 0.25 for pearl rings to 1.8
                // for confetti.
                tumble(p, 1.0F);
            }
            case LEAVES -> {
                p.life = 40;
                p.size = (0.11F + random.nextFloat() * 0.06F) * unit;
                p.color = LEAF_COLORS[random.nextInt(LEAF_COLORS.length)];
                p.fall = -(0.55F + random.nextFloat() * 0.4F);
                tumble(p, 0.7F);
            }
            case EMBERS -> {
                p.life = 2.2F + random.nextFloat() * 2.3F;
                p.size = (0.035F + random.nextFloat() * 0.025F) * unit;
                p.color = -19641;
                // Embers shoot up at 0.7 to 1.5 blocks per second; move then eases their climb
                // toward 0.25.
                p.vy = 0.7F + random.nextFloat() * 0.8F;
                p.vx = (random.nextFloat() - 0.5F) * 0.5F;
                p.vz = (random.nextFloat() - 0.5F) * 0.5F;
            }
            case SPORES -> {
                p.life = 8 + random.nextFloat() * 6;
                p.size = (0.06F + random.nextFloat() * 0.06F) * unit;
                p.color = Colors.lerp(-11538216, -7947777, random.nextFloat());
                p.vy = 0.04F + random.nextFloat() * 0.1F;
            }
            case BUTTERFLIES -> {
                p.life = 25 + random.nextFloat() * 20;
                p.size = (0.13F + random.nextFloat() * 0.06F) * unit;
                p.color = BUTTERFLY_COLORS[random.nextInt(BUTTERFLY_COLORS.length)];
                // A random starting heading; dSpin is the flap rate, 16 to 22 radians per second,
                // accumulated into spin by move and read by butterfly.
                p.yaw = random.nextFloat() * 6.28F;
                p.dSpin = 16 + random.nextFloat() * 6;
            }
            case BUBBLES -> {
                p.life = 7 + random.nextFloat() * 6;
                p.size = (0.08F + random.nextFloat() * 0.12F) * unit;
                // Bubbles are always drawn white and light-tinted; custom color skips them.
                // Positive fall is a rise speed of 0.12 to 0.3.
                p.color = 0xFFFFFFFF;
                p.fall = 0.12F + random.nextFloat() * 0.18F;
            }
            case HEARTS -> {
                p.life = 4 + random.nextFloat() * 3;
                p.size = (0.09F + random.nextFloat() * 0.07F) * unit;
                p.color = HEART_COLORS[random.nextInt(HEART_COLORS.length)];
                p.fall = 0.25F + random.nextFloat() * 0.25F;
            }
            case LANTERNS -> {
                p.life = 40 + random.nextFloat() * 20;
                p.size = (0.16F + random.nextFloat() * 0.06F) * unit;
                p.color = Colors.lerp(-19364, -30150, random.nextFloat());
                // Lanterns rise 0.35 to 0.6 blocks per second and live 40 to 60 seconds, so they
                // leave through the raised vertical limits.
                p.fall = 0.35F + random.nextFloat() * 0.25F;
            }
            case WISPS -> {
                p.life = 6 + random.nextFloat() * 6;
                // About one wisp in eight is drawn 1.7 times larger.
                float boost = random.nextFloat() < 0.12F ? 1.7F : 1.0F;
                p.size = (0.02F + random.nextFloat() * 0.022F) * boost * unit;
                p.color = Colors.lerp(-263425, -3554049, random.nextFloat() * 0.75F);
                p.vy = 0.02F + random.nextFloat() * 0.04F;
            }
            case BOKEH -> {
                p.life = 5 + random.nextFloat() * 5;
                p.size = (0.18F + random.nextFloat() * 0.32F) * unit;
                p.color = BOKEH_COLORS[random.nextInt(BOKEH_COLORS.length)];
            }
            case GRID -> {
                p.life = 6 + random.nextFloat() * 6;
                p.size = (0.14F + random.nextFloat() * 0.16F) * unit;
                p.color = GRID_COLORS[random.nextInt(GRID_COLORS.length)];
                p.yaw = random.nextFloat() * 6.28F;
                p.pitch = (random.nextFloat() - 0.5F) * 1.6F;
                p.dYaw = (random.nextFloat() - 0.5F) * 0.9F;
                p.dPitch = (random.nextFloat() - 0.5F) * 0.6F;
                // Grid tiles use atlas rows 0 to 63.
                p.variant = random.nextInt(64);
            }
            case HEXAGONS -> {
                p.life = 6 + random.nextFloat() * 5;
                p.size = (0.12F + random.nextFloat() * 0.14F) * unit;
                p.color = HEX_COLORS[random.nextInt(HEX_COLORS.length)];
                p.spin = random.nextFloat() * 6.28F;
                p.dSpin = (random.nextFloat() - 0.5F) * 0.8F;
                p.variant = random.nextInt(64);
            }
            case STARS -> {
                p.life = 6 + random.nextFloat() * 7;
                // About 15% of stars are 1.8 times larger.
                float boost = random.nextFloat() < 0.15F ? 1.8F : 1.0F;
                p.size = (0.05F + random.nextFloat() * 0.06F) * boost * unit;
                p.color = STAR_COLORS[random.nextInt(STAR_COLORS.length)];
                p.spin = random.nextFloat() * 6.28F;
                p.dSpin = (random.nextFloat() - 0.5F) * 0.7F;
            }
            case CONSTELLATIONS -> {
                p.life = 10 + random.nextFloat() * 10;
                p.size = (0.035F + random.nextFloat() * 0.03F) * unit;
                p.color = Colors.lerp(-2234113, -6303489, random.nextFloat());
            }
            case SHOOTING_STARS -> {
                // Shooting stars live 0.7 to 1.4 s.
                p.life = 0.7F + random.nextFloat() * 0.7F;
                p.size = (0.05F + random.nextFloat() * 0.03F) * unit;
                /* white blended toward pale blue or gold */
                p.color = Colors.lerp(0xFFFFFFFF, random.nextBoolean() ? -4204033 : -7512, random.nextFloat());
                double a = random.nextDouble() * Math.PI * 2;
                // Speed 18 to 32 blocks per second, cut to 30% on the stage, along a random
                // horizontal heading; the descent is 22% to 42% of that, so at speed 20 vy lies
                // between -4.4 and -8.4.
                float s = 18 + random.nextFloat() * 14;
                if (onStage()) s *= 0.30F;
                p.vx = (float) Math.cos(a) * s;
                p.vz = (float) Math.sin(a) * s;
                p.vy = -s * (0.22F + random.nextFloat() * 0.20F);
            }
            case NEBULA -> {
                // One nebula particle in four is a large slow puff with a half-size of 1.3 to 3.2;
                // the rest are tiny motes pulled 25% from white toward a palette color.
                p.sub = random.nextFloat() < 0.25F ? 1 : 0;
                if (p.sub == 1) {
                    p.life = 12 + random.nextFloat() * 10;
                    p.size = (1.3F + random.nextFloat() * 1.9F) * unit;
                    p.color = NEBULA_COLORS[random.nextInt(NEBULA_COLORS.length)];
                    p.variant = random.nextInt(200);
                    p.spin = random.nextFloat() * 6.28F;
                } else {
                    p.life = 6 + random.nextFloat() * 8;
                    p.size = (0.018F + random.nextFloat() * 0.022F) * unit;
                    p.color = Colors.lerp(0xFFFFFFFF, NEBULA_COLORS[random.nextInt(NEBULA_COLORS.length)], 0.25F);
                }
            }
            case WILL_O_WISPS -> {
                p.life = 9 + random.nextFloat() * 9;
                p.size = (0.16F + random.nextFloat() * 0.1F) * unit;
                p.color = WILL_COLORS[random.nextInt(WILL_COLORS.length)];
                p.variant = random.nextInt(100);
            }
            case SPIRITS -> {
                p.life = 8 + random.nextFloat() * 8;
                p.size = (0.045F + random.nextFloat() * 0.03F) * unit;
                p.color = SPIRIT_COLORS[random.nextInt(SPIRIT_COLORS.length)];
                // The trail starts collapsed onto the spawn point; line skips zero-length
                // segments, so no stray trail appears on the first frames.
                p.tail = new float[TAIL * 3];
                for (int i = 0; i < TAIL; i++) {
                    p.tail[i * 3] = (float) x;
                    p.tail[i * 3 + 1] = (float) y;
                    p.tail[i * 3 + 2] = (float) z;
                }
            }
            case RUNES -> {
                p.life = 6 + random.nextFloat() * 5;
                p.size = (0.13F + random.nextFloat() * 0.10F) * unit;
                p.color = RUNE_COLORS[random.nextInt(RUNE_COLORS.length)];
                p.variant = random.nextInt(250);
                p.spin = random.nextFloat() * 6.28F;
                p.dSpin = (random.nextFloat() - 0.5F) * 0.5F;
                p.fall = 0.05F + random.nextFloat() * 0.07F;
            }
            case CODE -> {
                p.life = 3.5F + random.nextFloat() * 3.0F;
                p.size = (0.05F + random.nextFloat() * 0.025F) * unit;
                p.color = Colors.lerp(-12845202, -7536720, random.nextFloat() * 0.5F);
                // fall is a downward speed of 1.4 to 3.2; homeY is the glyph row count, 5 to 10.
                p.fall = 1.4F + random.nextFloat() * 1.8F;
                p.variant = random.nextInt(1000);
                // homeY stores the row count as a float; code() truncates it to an int.
                p.homeY = 5 + random.nextInt(6);
            }
            case GLITCH -> {
                p.life = 2.5F + random.nextFloat() * 4.0F;
                p.size = (0.06F + random.nextFloat() * 0.08F) * unit;
                p.color = GLITCH_COLORS[random.nextInt(GLITCH_COLORS.length)];
                p.variant = random.nextInt(64);
                // For glitch, homeY is the width factor (1.5 to 4.5 times size) and spin the time
                // to the first jump (0.1 to 0.6 s).
                p.homeY = 1.5F + random.nextFloat() * 3.0F;
                p.spin = 0.1F + random.nextFloat() * 0.5F;
            }
            case NOTES -> {
                p.life = 4 + random.nextFloat() * 3;
                p.size = (0.09F + random.nextFloat() * 0.07F) * unit;
                p.color = NOTE_COLORS[random.nextInt(NOTE_COLORS.length)];
                // Two note sprites, atlas rows 0 and 1.
                p.variant = random.nextInt(2);
                p.fall = 0.25F + random.nextFloat() * 0.25F;
            }
            case DANDELIONS -> {
                p.life = 14 + random.nextFloat() * 10;
                p.size = (0.08F + random.nextFloat() * 0.05F) * unit;
                p.color = -329488;
                // Dandelion seeds sink only 0.06 to 0.16 blocks per second, so wind dominates
                // their path.
                p.fall = -(0.06F + random.nextFloat() * 0.1F);
                p.spin = random.nextFloat() * 6.28F;
            }
            case JELLIES -> {
                p.life = 12 + random.nextFloat() * 10;
                p.size = (0.24F + random.nextFloat() * 0.2F) * unit;
                p.color = JELLY_COLORS[random.nextInt(JELLY_COLORS.length)];
                p.variant = random.nextInt(100);
            }
            case SNOWFLAKES -> {
                p.life = 40;
                p.size = (0.08F + random.nextFloat() * 0.07F) * unit;
                p.color = Colors.lerp(0xFFFFFFFF, -2691841, random.nextFloat());
                p.fall = -(0.32F + random.nextFloat() * 0.3F);
                p.variant = random.nextInt(100);
                tumble(p, 0.45F);
            }
            case CRYSTALS -> {
                p.life = 8 + random.nextFloat() * 6;
                p.size = (0.09F + random.nextFloat() * 0.07F) * unit;
                p.color = CRYSTAL_COLORS[random.nextInt(CRYSTAL_COLORS.length)];
                p.yaw = random.nextFloat() * 6.28F;
                // Crystals turn at 0.6 to 1.5 radians per second in a random direction.
                p.dYaw = (0.6F + random.nextFloat() * 0.9F) * (random.nextBoolean() ? 1 : -1);
                p.variant = random.nextInt(100);
            }
            case PLASMA -> {
                p.life = 6 + random.nextFloat() * 4;
                p.size = (0.14F + random.nextFloat() * 0.08F) * unit;
                p.color = PLASMA_COLORS[random.nextInt(PLASMA_COLORS.length)];
                p.variant = random.nextInt(100);
            }
            case SOUL_FLAMES -> {
                p.life = 3 + random.nextFloat() * 2;
                p.size = (0.07F + random.nextFloat() * 0.05F) * unit;
                p.color = Colors.lerp(-11540225, -8734465, random.nextFloat());
                p.fall = 0.35F + random.nextFloat() * 0.25F;
                p.variant = random.nextInt(100);
            }
            case GALAXIES -> {
                p.life = 10 + random.nextFloat() * 6;
                p.size = (0.18F + random.nextFloat() * 0.14F) * unit;
                p.color = GALAXY_COLORS[random.nextInt(GALAXY_COLORS.length)];
                p.yaw = random.nextFloat() * 6.28F;
                p.pitch = (random.nextFloat() - 0.5F) * 2.4F;
                p.dYaw = (random.nextFloat() - 0.5F) * 0.4F;
                p.variant = random.nextInt(100);
            }
            case FAIRIES -> {
                p.life = 12 + random.nextFloat() * 8;
                p.size = (0.05F + random.nextFloat() * 0.02F) * unit;
                p.color = FAIRY_COLORS[random.nextInt(FAIRY_COLORS.length)];
                p.variant = random.nextInt(100);
                p.tail = new float[TAIL * 3];
                for (int i = 0; i < TAIL; i++) {
                    p.tail[i * 3] = (float) x;
                    p.tail[i * 3 + 1] = (float) y;
                    p.tail[i * 3 + 2] = (float) z;
                }
            }
            case CONFETTI -> {
                p.life = 40;
                p.size = (0.04F + random.nextFloat() * 0.03F) * unit;
                p.color = CONFETTI_COLORS[random.nextInt(CONFETTI_COLORS.length)];
                p.fall = -(0.5F + random.nextFloat() * 0.4F);
                p.variant = random.nextInt(100);
                tumble(p, 1.8F);
            }
            case FIREWORKS -> {
                // homeY is the rise duration, 0.55 to 0.8 s; life adds 1.8 to 2.4 s of burst after
                // that.
                p.homeY = 0.55F + random.nextFloat() * 0.25F;
                p.life = p.homeY + 1.8F + random.nextFloat() * 0.6F;
                // fall is the rise height: the rocket climbs from fall blocks below its stored
                // position, 1.6 on the stage or 7 to 10 in the world.
                p.fall = onStage() ? 1.6F : 7 + random.nextFloat() * 3;
                p.size = 0.05F * (onStage() ? 0.6F : 1F) * unit;
                p.color = FIREWORK_COLORS[random.nextInt(FIREWORK_COLORS.length)];
                // Half the fireworks get a second color for every third spark; 0 means none, which
                // no palette entry equals.
                p.sub = random.nextFloat() < 0.5F ? FIREWORK_COLORS[random.nextInt(FIREWORK_COLORS.length)] : 0;
                // Variant 0 to 9999 seeds the spark hash and the burst spread.
                p.variant = random.nextInt(10000);
            }
            case BATS -> {
                p.life = 10 + random.nextFloat() * 8;
                p.size = (0.12F + random.nextFloat() * 0.06F) * unit;
                // Bats share one fixed color unless custom color is on.
                p.color = -14015952;
                p.variant = random.nextInt(100);
            }
            case GHOSTS -> {
                p.life = 10 + random.nextFloat() * 6;
                p.size = (0.22F + random.nextFloat() * 0.1F) * unit;
                p.color = GHOST_COLORS[random.nextInt(GHOST_COLORS.length)];
                p.variant = random.nextInt(100);
                p.homeY = (float) y;
            }
            case BALLOONS -> {
                p.life = 30 + random.nextFloat() * 20;
                p.size = (0.18F + random.nextFloat() * 0.08F) * unit;
                p.color = BALLOON_COLORS[random.nextInt(BALLOON_COLORS.length)];
                p.fall = 0.5F + random.nextFloat() * 0.4F;
                p.variant = random.nextInt(100);
            }
            case DRAGONFLIES -> {
                p.life = 10 + random.nextFloat() * 7;
                p.size = (0.19F + random.nextFloat() * 0.09F) * unit;
                p.color = Colors.lerp(-11803482, -12998675, random.nextFloat());
                p.variant = random.nextInt(100);
            }
            case PRISM_DROPS -> {
                p.life = 10 + random.nextFloat() * 4;
                p.size = (0.055F + random.nextFloat() * 0.035F) * unit;
                p.color = Colors.lerp(-9246473, -3822337, random.nextFloat());
                p.fall = -(1.5F + random.nextFloat() * 1.5F);
                p.variant = random.nextInt(100);
            }
            case GINKGO_LEAVES -> {
                p.life = 26;
                p.size = (0.13F + random.nextFloat() * 0.085F) * unit;
                p.color = Colors.lerp(-602296, -2388191, random.nextFloat());
                p.fall = -(0.38F + random.nextFloat() * 0.45F);
                tumble(p, 0.72F);
            }
            case PAPER_CRANES -> {
                p.life = 13 + random.nextFloat() * 9;
                p.size = (0.25F + random.nextFloat() * 0.09F) * unit;
                p.color = Colors.lerp(-7221, -3545862, random.nextFloat());
                p.variant = random.nextInt(100);
            }
            case PEARL_RINGS -> {
                p.life = 5 + random.nextFloat() * 5;
                p.size = (0.13F + random.nextFloat() * 0.1F) * unit;
                p.color = Colors.lerp(-8197904, -20512, random.nextFloat());
                p.variant = random.nextInt(100);
                tumble(p, 0.25F);
            }
            default -> {
                // Reached only by sparkles: short 0.7 to 1.6 s twinkles colored from the theme
                // accent.
                p.life = 0.7F + random.nextFloat() * 0.9F;
                p.size = (0.14F + random.nextFloat() * 0.12F) * unit;
                p.color = Theme.accent(random.nextFloat());
                p.spin = random.nextFloat() * 6.28F;
                p.dSpin = (random.nextFloat() - 0.5F) * 2.5F;
            }
        }

        /* custom_color re-tints every kind except bubbles */
        if (customColor.on() && kind != BUBBLES)
            p.color = Colors.brightness(color.color(random.nextFloat()) | 0xFF000000,
                    0.88F + random.nextFloat() * 0.24F);

        // Seeding light now keeps a new particle from easing down from the initial 1 and flashing
        // bright on its first frames.
        if (!emissive(kind)) {
            mut.method_10102(x, y, z);
            p.light = p.lightTarget = lightAt(world, mut);
        }

        particles.add(p);
    }

    /** start a particle tumbling, with its own spin rate so the flock scatters */
    private void tumble(P p, float k) {
        // Full random start angles for yaw, pitch and roll.
        p.yaw = random.nextFloat() * 6.28F;
        p.pitch = random.nextFloat() * 6.28F;
        p.roll = random.nextFloat() * 6.28F;
        p.dYaw = (random.nextFloat() - 0.5F) * 3.0F * k;
        // Pitch always turns, 1.5 to 4 radians per second times k in a random direction; yaw and
        // roll rates are centred on zero, up to ±1.5k and ±2k. Confetti at k 1.8 can pitch at up
        // to 7.2 radians per second.
        p.dPitch = (1.5F + random.nextFloat() * 2.5F) * (random.nextBoolean() ? 1 : -1) * k;
        p.dRoll = (random.nextFloat() - 0.5F) * 4.0F * k;
    }

    /**
     * Per-frame step: updates wind, ages and moves particles, drops expired ones, then writes the
     * quads for the current kind into buffer. It expects the caller to have set up the buffer and
     * the render state for the additive or sorted mode.
     */
    public void emit(class_287 buffer) {
        // Without a world or mc.field_1773 nothing is drawn and particles do not age.
        if (mc.field_1687 == null || mc.field_1773 == null) return;
        useScene();

        int kind = kind();
        // A paused scene freezes ageing and motion; dt scales only motion by speed, while ageing
        // uses frameDt.
        float frameDt = Scene.paused() ? 0 : Frame.delta();
        float dt = frameDt * speed.f();
        double time = Frame.time();
        // Wrapping at an hour keeps the float phase small enough for the trig calls to stay
        // smooth.
        float phase = (float) (time % 3600.0);
        float windStrength = wind.f();
        // The wind heading swings between about 0.1 and 1.3 radians, and gust ranges from 0.3 to
        // 1.0; at wind 0.35 and full gust the wind speed is 0.7 blocks per second.
        double heading = 0.7 + Math.sin(time * 0.031) * 0.6;
        // Two slow sines multiplied give irregular gusts rather than a steady pulse.
        float gust = (float) (0.65 + 0.35 * Math.sin(time * 0.41) * Math.sin(time * 0.173 + 1.3));
        windX = (float) Math.cos(heading) * windStrength * gust * 2.0F;
        windZ = (float) Math.sin(heading) * windStrength * gust * 2.0F;

        WorldDraw.beginFrame();
        class_243 cam = WorldDraw.camera();
        Vector3f right = WorldDraw.right(), up = WorldDraw.up();
        // A frame-rate independent easing factor: at 60 frames per second frameDt is about 0.0167
        // and each frame closes about 9.5% of the light gap.
        float ease = 1.0F - (float) Math.exp(-6.0F * frameDt);

        /* age and move every particle, dropping the expired */
        for (int i = particles.size() - 1; i >= 0; i--) {
            P p = particles.get(i);
            p.age += frameDt;
            // Expiry here is the only removal by age; onTick only shortens life.
            if (p.age >= p.life) {
                removeAt(i);
                continue;
            }

            /* brightness eases toward the target so light changes never pop */
            p.light += (p.lightTarget - p.light) * ease;
            // Landed particles stay put until they expire.
            if (!p.landed) move(p, kind, dt, phase);

            /* order by distance to the camera so translucent faces blend */
            double dx = p.x - cam.field_1352;
            double dy = p.y - cam.field_1351;
            double dz = p.z - cam.field_1350;
            // Full 3D distance, unlike the horizontal culling distance in onTick.
            p.dist2 = (float) (dx * dx + dy * dy + dz * dz);
        }

        /* non-additive kinds draw back to front */
        if (!additive()) particles.sort((a, b) -> Float.compare(b.dist2, a.dist2));

        float glowScale = glow.f();
        // At activity 0.87 or above particles are fully visible; at activity 0.5 they draw at
        // 0.575.
        float dim = Math.min(1F, activity * 1.15F); // particles fade with the activity level

        // Positions go to the buffer relative to the camera as floats, avoiding float precision
        // loss at large world coordinates.
        for (P p : particles) {
            float x = (float) (p.x - cam.field_1352);
            float y = (float) (p.y - cam.field_1351);
            float z = (float) (p.z - cam.field_1350);
            /* fade in over a per-kind time, fade out near the end of life */
            float fadeIn = switch (kind) {
                case FIREFLIES, LANTERNS, BOKEH, CONSTELLATIONS, JELLIES -> 1.6F;
                case SNOW, SAKURA, LEAVES, BUBBLES, HEARTS, NOTES, SNOWFLAKES -> 0.6F;
                case EMBERS, CODE -> 0.25F;
                case GRID, HEXAGONS, SPIRITS -> 0.8F;
                case SHOOTING_STARS, GLITCH -> 0.08F;
                case NEBULA -> 3.0F;
                case CRYSTALS, PLASMA, GALAXIES, FAIRIES, BATS, GHOSTS, BALLOONS -> 1.2F;
                case SOUL_FLAMES -> 0.5F;
                case CONFETTI -> 0.4F;
                case FIREWORKS -> 0.01F;
                default -> 1.2F;
            };
            // The fade-out length at the end of life: very short for shooting stars, glitch and
            // fireworks, a full second for landed particles.
            float settle = kind == SHOOTING_STARS ? 0.30F : kind == GLITCH ? 0.15F
                    : kind == FIREWORKS ? 0.01F : p.landed ? 1.0F : 0.9F;
            // The smaller of the fade-in and fade-out ramps, clamped to 0..1, times dim: a firefly
            // aged 0.8 s with plenty of life left is at 0.8 / 1.6 = 0.5.
            float a = clamp01(Math.min(p.age / fadeIn, (p.life - p.age) / settle)) * dim;
            p.alpha = a;
            // alpha is stored before this skip, so constellationLines also ignores the invisible
            // stars.
            if (a <= 0.004F) continue;

            float r = Colors.red(p.color) / 255F;
            float g = Colors.green(p.color) / 255F;
            float b = Colors.blue(p.color) / 255F;

            switch (kind) {
                case FIREFLIES -> {
                    /* slow blink with long dark pauses */
                    float a1 = 0.5F + 0.5F * (float) Math.sin(phase * (1.1F + p.seed % 1 * 0.9F) + p.seed * 3.0F);
                    // Cubing keeps fireflies mostly dim with brief peaks: a1 0.5 gives 0.125, so
                    // glow2 is about 0.265.
                    float glow2 = 0.16F + 0.84F * (a1 * a1 * a1);
                    billboard(buffer, x, y, z, p.size, p.size, 0, right, up, ORB, pack(a * glow2 * glowScale, r, g, b));
                }
                case DUST -> {
                    // Dust only twinkles in strong light, above 0.7, reaching full twinkle
                    // strength at light 1.
                    float watched = clamp01((p.light - 0.7F) / 0.3F);
                    // The power of 14 turns the sine into rare sharp spikes.
                    float twink = (float) Math.pow(0.5 + 0.5 * Math.sin(phase * 2.7 + p.seed * 7.0), 14) * watched * 1.6F;
                    float alpha = a * (0.18F + 0.82F * p.light) * (0.35F + twink) * glowScale * 0.85F;
                    float tint = 0.3F + 0.7F * p.light;
                    float size = p.size * (1.0F + twink * 0.6F);
                    billboard(buffer, x, y, z, size, size, 0, right, up, MOTE, pack(alpha, r * tint, g * tint, b * tint));
                }
                case SNOW -> {
                    // Snow darkens and thins in low light but never below 28% brightness and 45%
                    // alpha.
                    float lit = 0.28F + 0.72F * p.light;
                    float alpha = a * (0.45F + 0.55F * p.light);
                    billboard(buffer, x, y, z, p.size, p.size, 0, right, up, FLAKE, pack(alpha, r * lit, g * lit, b * lit));
                }
                case EMBERS -> {
                    /* warm core cooling to red then grey as it rises */
                    float heat = clamp01(1F - p.age / p.life);
                    // Heat runs from 1 at birth to 0 at death; the upper half blends between two
                    // hot colors, the lower half fades toward a cool one.
                    int color = heat > 0.5F
                            ? Colors.lerp(-34273, -9846, (heat - 0.5F) * 2F)
                            : Colors.lerp(-5757940, -34273, heat * 2F);
                    // With custom color the ember keeps its tint, whitened by up to 35% while hot.
                    if (customColor.on()) color = Colors.lerp(p.color, 0xFFFFFFFF, heat * 0.35F);

                    float alpha = a * (0.72F + 0.28F * (float) Math.sin(phase * 23.0F + p.seed * 9)) * glowScale;

                    // Drawn along the ember's velocity rather than as a billboard.
                    streak(buffer, x, y, z, p.vx, p.vy, p.vz, p.size,
                            pack(alpha, Colors.red(color) / 255F, Colors.green(color) / 255F, Colors.blue(color) / 255F));
                }
                case SPORES -> {
                    float glow2 = 0.6F + 0.4F * (float) Math.sin(phase * 1.7F + p.seed * 3.0F);
                    billboard(buffer, x, y, z, p.size, p.size, 0, right, up, ORB, pack(a * glow2 * glowScale * 0.75F, r, g, b));
                }
                case SPARKLES -> {
                    /* a twinkle tick — bright and quick — and the star spins as it fades */
                    float alpha = (float) Math.sin(Math.PI * p.age / p.life);
                    alpha = alpha * alpha;
                    float spin = p.spin + p.dSpin * p.age;
                    float size = p.size * (0.55F + 0.45F * alpha);
                    billboard(buffer, x, y, z, size, size, spin, right, up, STAR, pack(alpha * dim * glowScale, r, g, b));
                }
                case BUTTERFLIES -> butterfly(buffer, p, x, y, z, a, r, g, b, phase);
                case BUBBLES -> {
                    float wobble = (float) Math.sin(phase * 5.2F + p.seed) * 0.07F;
                    // The bubble pops over its last 0.18 s, growing up to 45% while fading out.
                    float pop = clamp01((p.age - (p.life - 0.18F)) / 0.18F);
                    float size = p.size * (1.0F + pop * 0.45F);
                    float tint = 0.45F + 0.55F * p.light;
                    billboard(buffer, x, y, z, size * (1.0F + wobble), size * (1.0F - wobble), 0, right, up, BUBBLE,
                            pack(a * (1.0F - pop) * 0.95F, tint, tint, tint));
                }
                case HEARTS -> {
                    // ph runs 0..1 once per cycle; the beat is two narrow Gaussian pulses at 0.10
                    // and 0.28 of the cycle, the second at 60% strength.
                    float ph = fract(phase * 1.1F + p.seed);
                    float beat = (float) (Math.exp(-sq((ph - 0.10F) / 0.05F)) + 0.6 * Math.exp(-sq((ph - 0.28F) / 0.05F)));
                    float size = p.size * (1.0F + 0.2F * beat);
                    float tilt = (float) Math.sin(phase * 1.4F + p.seed) * 0.25F;
                    billboard(buffer, x, y, z, size, size, tilt, right, up, HEART, pack(a * Math.min(1F, glowScale), r, g, b));
                }
                case LANTERNS -> lantern(buffer, p, x, y, z, a * glowScale, r, g, b, phase, right);
                case WISPS -> {
                    float a1 = 0.45F + 0.35F * (float) Math.sin(phase * (0.55F + fract(p.seed) * 0.5F) + p.seed * 2.0F);
                    // The power of 24 makes brief bright breaths between long dim stretches.
                    float breath = (float) Math.pow(0.5 + 0.5 * Math.sin(phase * 1.9F + p.seed * 5.1F), 24);
                    float alpha = a * glowScale * (a1 * 0.8F + breath * 0.9F);

                    // A faint halo six times the core size at 20% alpha.
                    billboard(buffer, x, y, z, p.size * 6, p.size * 6, 0, right, up, ORB, pack(alpha * 0.2F, r, g, b));
                    float size = p.size * (1.0F + breath * 0.8F);
                    billboard(buffer, x, y, z, size, size, 0, right, up, MOTE, pack(Math.min(1F, alpha * 1.1F), r, g, b));
                }
                case BOKEH -> {
                    float a1 = 0.7F + 0.3F * (float) Math.sin(phase * 0.9F + p.seed);
                    billboard(buffer, x, y, z, p.size, p.size, 0, right, up, BOKEH_DISC, pack(a * a1 * glowScale * 0.55F, r, g, b));
                }
                case GRID -> {
                    /* occasional dropout flicker */
                    float a1 = a * glowScale * ((float) Math.sin(phase * 29.0F + p.seed * 7.0F) > 0.96F ? 0.25F : 1.0F)
                            * (0.75F + 0.25F * (float) Math.sin(phase * 1.3F + p.seed));
                    // Grid tiles are drawn as planes turned by their own yaw and pitch, not facing
                    // the camera.
                    plane(buffer, x, y, z, p.size, p.yaw, p.pitch, TILE, p.variant, pack(a1, r, g, b));
                }
                case HEXAGONS -> {
                    float a1 = a * glowScale * (0.7F + 0.3F * (float) Math.sin(phase * 0.9F + p.seed * 2));
                    billboard(buffer, x, y, z, p.size, p.size, p.spin + p.dSpin * p.age, right, up, HEXF, p.variant, pack(a1, r, g, b));
                }
                case STARS -> {
                    float pulse = 0.55F + 0.45F * (float) Math.sin(phase * (0.8F + fract(p.seed * 0.37F) * 1.4F) + p.seed * 3.0F);
                    // Rare glints from a power of 30; the extra star is drawn only when the glint
                    // passes 0.02.
                    float glitter = (float) Math.pow(0.5 + 0.5 * Math.sin(phase * 1.3F + p.seed * 5.7F), 30);
                    float alpha = a * glowScale * pulse;
                    float spin = p.spin + p.dSpin * p.age;
                    billboard(buffer, x, y, z, p.size, p.size, spin, right, up, STAR5, 0, pack(alpha, r, g, b));
                    // The glint is a second, larger, slower-spinning star over the first.
                    if (glitter > 0.02F) {
                        float size = p.size * (1.6F + glitter * 1.4F);
                        billboard(buffer, x, y, z, size, size, spin * 0.5F, right, up, STAR, 0, pack(a * glowScale * glitter, r, g, b));
                    }
                }
                case CONSTELLATIONS -> {
                    float a1 = a * glowScale * (0.75F + 0.25F * (float) Math.sin(phase * 1.5F + p.seed * 3));

                    // A wide faint halo at four times the size, then a bright core mote.
                    billboard(buffer, x, y, z, p.size * 4, p.size * 4, 0, right, up, ORB, pack(a1 * 0.25F, r, g, b));
                    billboard(buffer, x, y, z, p.size, p.size, 0, right, up, MOTE, pack(Math.min(1F, a1 * 1.2F), r, g, b));
                }
                case SHOOTING_STARS -> {
                    // A stopped star has no direction for its tail, so nothing is drawn.
                    float speed = (float) Math.sqrt(p.vx * p.vx + p.vy * p.vy + p.vz * p.vz);
                    if (speed < 0.001F) break;

                    // The tail is 0.2 s of flight, at most 6 blocks: speed 20 gives 4 blocks.
                    float tail = Math.min(6F, speed * 0.2F);
                    float nx = p.vx / speed, ny = p.vy / speed, nz = p.vz / speed;
                    float alpha = a * glowScale;

                    /* a faint trailing streak plus a hot little head */
                    line(buffer, x - nx * tail, y - ny * tail, z - nz * tail, x, y, z, p.size, STREAK, pack(alpha * 0.9F, r, g, b));
                    // The head spins with phase, over a wider dim glow.
                    billboard(buffer, x, y, z, p.size * 5, p.size * 5, phase * 2, right, up, STAR, pack(alpha, r, g, b));
                    billboard(buffer, x, y, z, p.size * 7, p.size * 7, 0, right, up, ORB, pack(alpha * 0.35F, r, g, b));
                }
                case NEBULA -> {
                    // Puffs turn very slowly with phase; motes pulse instead.
                    if (p.sub == 1) {
                        billboard(buffer, x, y, z, p.size, p.size, p.spin + phase * 0.01F, right, up, NEBULA_PUFF, p.variant,
                                pack(a * glowScale * 0.55F, r, g, b));
                    } else {
                        float a1 = a * glowScale * (0.25F + 0.75F * (float) Math.pow(0.5 + 0.5 * Math.sin(phase * (1.5F + fract(p.seed) * 2.0F) + p.seed * 4.0F), 3));
                        billboard(buffer, x, y, z, p.size, p.size, 0, right, up, MOTE, 0, pack(a1, r, g, b));
                    }
                }
                case WILL_O_WISPS -> {
                    // Two sines multiplied flicker the flame between 0.6 and 1.0 of its alpha.
                    float burn = a * glowScale * (0.8F + 0.2F * (float) (Math.sin(phase * 11.0 + p.seed * 5.0) * Math.sin(phase * 7.0 + p.seed)));

                    // The halo sits below the flame's centre, like light around its base.
                    upright(buffer, x, y - p.size * 0.6F, z, p.size * 3.2F, p.size * 2.2F, right, ORB, 0, pack(burn * 0.22F, r, g, b));
                    upright(buffer, x, y, z, p.size * 0.75F, p.size, right, FLAME, p.variant, pack(burn, r, g, b));
                }
                case SPIRITS -> spirit(buffer, p, x, y, z, cam, a * glowScale, r, g, b, right, up);
                case RUNES -> {
                    float a1 = a * glowScale * (0.7F + 0.3F * (float) Math.sin(phase * 1.6F + p.seed * 2));
                    float spin = p.spin + p.dSpin * p.age;
                    billboard(buffer, x, y, z, p.size * 2.2F, p.size * 2.2F, 0, right, up, ORB, 0, pack(a1 * 0.18F, r, g, b));
                    billboard(buffer, x, y, z, p.size, p.size, spin, right, up, RUNE, p.variant, pack(a1, r, g, b));
                }
                case CODE -> code(buffer, p, x, y, z, a * glowScale, r, g, b, phase, right);

                // Width is size times homeY, which move re-rolls on each jump.
                case GLITCH -> billboard(buffer, x, y, z, p.size * p.homeY, p.size, 0, right, up,
                        GLITCH_BLOCK, p.variant, pack(a * glowScale, r, g, b));

                case NOTES -> {
                    float lean = (float) Math.sin(phase * 1.3F + p.seed) * 0.3F;
                    float size = p.size * (1.0F + 0.08F * (float) Math.sin(phase * 4F + p.seed));

                    billboard(buffer, x, y, z, size, size, lean, right, up, NOTE, p.variant, pack(a * glowScale, r, g, b));
                }

                case DANDELIONS -> {
                    // Dandelions and other sorted kinds shade by world light instead of glowing.
                    float a1 = 0.35F + 0.65F * p.light;
                    float sway = (float) Math.sin(phase * 0.8F + p.seed) * 0.35F;
                    float alpha = a * (0.55F + 0.45F * p.light) * 0.95F;
                    billboard(buffer, x, y, z, p.size, p.size, sway, right, up, DANDELION, 0,
                            pack(alpha, r * a1, g * a1, b * a1));
                }
                case JELLIES -> {
                    float sway = (float) Math.sin(phase * 0.5F + p.seed) * 0.18F;
                    billboard(buffer, x, y, z, p.size, p.size, sway, right, up, JELLY, p.variant, pack(a * glowScale * 0.9F, r, g, b));
                }
                // Snowflakes tumble as free 3D quads, stretch 1 keeping them square.
                case SNOWFLAKES -> oriented(buffer, p, x, y, z, SNOW_CRYSTAL, p.variant, 1.0F, a, r, g, b);

                case CRYSTALS -> {
                    float a1 = a * glowScale * (0.8F + 0.2F * (float) Math.sin(phase * 1.4F + p.seed));
                    // The crystal narrows as it turns: width ranges from 35% to 100% of 0.6 size.
                    float flash = p.size * 0.6F * (0.35F + 0.65F * Math.abs((float) Math.cos(p.yaw)));

                    billboard(buffer, x, y, z, p.size * 2.4F, p.size * 2.4F, 0, right, up, ORB, 0, pack(a1 * 0.18F, r, g, b));
                    upright(buffer, x, y, z, flash, p.size, right, CRYSTAL, p.variant, pack(a1, r, g, b));
                    // A power of 40 makes the white sparkle rare and brief.
                    float sparkle = (float) Math.pow(0.5 + 0.5 * Math.sin(phase * 1.1F + p.seed * 3), 40);
                    if (sparkle > 0.02F)
                        billboard(buffer, x, y + p.size * 0.5F, z, p.size * 1.3F, p.size * 1.3F, phase, right, up, STAR, 0,
                                pack(a * glowScale * sparkle, 1F, 1F, 1F));
                }
                case PLASMA -> {
                    float a1 = a * glowScale * (0.85F + 0.15F * (float) Math.sin(phase * 17F + p.seed));
                    billboard(buffer, x, y, z, p.size * 3.0F, p.size * 3.0F, 0, right, up, ORB, 0, pack(a1 * 0.22F, r, g, b));
                    // The plasma ball spins steadily with phase, offset per particle by seed.
                    billboard(buffer, x, y, z, p.size, p.size, phase * 0.5F + p.seed, right, up, PLASMA_BALL, p.variant, pack(a1, r, g, b));
                }
                case SOUL_FLAMES -> {
                    float a1 = a * glowScale * (0.8F + 0.2F * (float) (Math.sin(phase * 13.0 + p.seed * 5.0) * Math.sin(phase * 9.0 + p.seed)));

                    upright(buffer, x, y - p.size * 0.4F, z, p.size * 2.6F, p.size * 1.8F, right, ORB, 0, pack(a1 * 0.25F, r, g, b));
                    upright(buffer, x, y, z, p.size * 0.7F, p.size, right, FLAME, p.variant, pack(a1, r, g, b));
                }
                case GALAXIES -> {
                    float a1 = a * glowScale * 0.9F;
                    billboard(buffer, x, y, z, p.size * 0.5F, p.size * 0.5F, 0, right, up, ORB, 0, pack(a1 * 0.3F, r, g, b));
                    plane(buffer, x, y, z, p.size, p.yaw, p.pitch, SPIRAL, p.variant, pack(a1, r, g, b));
                }
                case FAIRIES -> fairy(buffer, p, x, y, z, cam, a * glowScale, r, g, b, phase, right, up);
                case CONFETTI -> oriented(buffer, p, x, y, z, CONFETTI_PIECE, p.variant, 0.55F, a, r, g, b);

                // Fireworks get glowScale times dim rather than the ramped alpha, since firework()
                // works out its own rise and burst fades.
                case FIREWORKS -> firework(buffer, p, x, y, z, glowScale * dim, phase, right, up);

                case BATS -> {
                    float a1 = 0.55F + 0.45F * p.light;
                    billboard(buffer, x, y, z, p.size * 1.6F, p.size, (float) Math.sin(phase * 2.0F + p.seed) * 0.2F,
                            right, up, BAT, p.variant, pack(a * 0.95F, r * a1, g * a1, b * a1));
                }
                case GHOSTS -> {
                    // Ghosts cap glow at 1 and are sorted, not added.
                    float glow2 = a * Math.min(1F, glowScale) * (0.7F + 0.15F * (float) Math.sin(phase * 0.9F + p.seed));
                    float wisp = (float) Math.sin(phase * 0.8F + p.seed) * 0.15F;
                    billboard(buffer, x, y, z, p.size, p.size, wisp, right, up, GHOST, p.variant, pack(glow2, r, g, b));
                }
                case BALLOONS -> {
                    float a1 = 0.55F + 0.45F * p.light;
                    // Balloons are upright quads almost twice as tall as they are wide.
                    upright(buffer, x, y, z, p.size, p.size * 1.9F, right, BALLOON, p.variant, pack(a, r * a1, g * a1, b * a1));
                }
                case DRAGONFLIES -> {
                    // The dragonfly tilts with its sideways speed plus a slow sway.
                    float flap = p.vx * 0.19F
                            + (float) Math.sin(phase * 2.4F + p.seed) * 0.16F;
                    float a1 = 0.42F + 0.58F * p.light;
                    billboard(buffer, x, y, z, p.size * 1.25F, p.size, flap, right, up, DRAGONFLY, p.variant,
                            pack(a, r * a1, g * a1, b * a1));
                }
                case PRISM_DROPS -> {
                    float a1 = 0.45F + 0.55F * p.light;
                    // A landed drop becomes a flat ring on the surface, growing to 4.3 times its
                    // size over the 0.65 s splash while fading: halfway through it is 2.65 times
                    // larger at about 0.33 times dim.
                    if (p.landed) {
                        float grow = clamp01((p.age - p.landedAt) / 0.65F);
                        float size = p.size * (1F + 3.3F * grow);
                        // Axes along x and z lay the ring flat; variant plus 100 reaches rows the
                        // pearl rings do not use.
                        quad(buffer, x, y, z, size, 0, 0, 0, 0, size, PEARL_RING, p.variant + 100,
                                pack(dim * (1F - grow) * 0.65F, r * a1, g * a1, b * a1));
                    } else {
                        upright(buffer, x, y, z, p.size, p.size * 2.65F, right, PRISM_DROP, p.variant,
                                pack(a * Math.min(1.2F, glowScale), r * a1, g * a1, b * a1));
                    }
                }
                // Ginkgo leaves use a single atlas row and a slightly wide quad.
                case GINKGO_LEAVES -> oriented(buffer, p, x, y, z, GINKGO, 0, 1.07F, a, r, g, b);
                case PAPER_CRANES -> {
                    float flap = (float) Math.sin(phase * 1.15F + p.seed) * 0.23F;
                    float a1 = 0.48F + p.light * 0.52F;
                    billboard(buffer, x, y, z, p.size * 1.35F, p.size, flap, right, up, CRANE,
                            p.variant, pack(a, r * a1, g * a1, b * a1));
                }
                case PEARL_RINGS -> {
                    // Rings pulse between 0.83 and 1.13 times their size while brightening and
                    // dimming with the same pulse.
                    float pulse = 0.5F + 0.5F * (float) Math.sin(phase * 1.8F + p.seed);
                    float size = p.size * (0.83F + 0.3F * pulse);
                    plane(buffer, x, y, z, size, p.yaw, p.pitch, PEARL_RING, p.variant,
                            pack(a * glowScale * (0.37F + 0.36F * pulse), r, g, b));
                }
                // Reached by sakura and leaves, the only kinds without their own branch.
                default -> oriented(buffer, p, x, y, z, kind == SAKURA ? PETAL : LEAF, 0, 0.78F, a, r, g, b);
            }
        }

        // Drawn after all particles so the links use this frame's alpha values.
        if (kind == CONSTELLATIONS) constellationLines(buffer, cam, glowScale);
    }

    /** steer and move one particle; dt is the scaled frame time, t the shared phase */
    private void move(P p, int kind, float dt, float t) {
        // Each branch either sets the velocity outright (falling kinds, hearts, notes, lanterns,
        // balloons) or eases it toward a target through approach; shooting stars reach the default
        // branch and keep their spawn velocity.
        float seed = p.seed;
        switch (kind) {
            // The vertical target pulls toward homeY at 0.25 per block of offset, so fireflies
            // wander but keep their height.
            case FIREFLIES -> approach(p,
                    (float) (Math.sin(t * 0.9 + seed) * 0.5 + Math.sin(t * 0.37 + seed * 2.1) * 0.25),
                    (float) (Math.sin(t * 1.1 + seed * 1.7) * 0.18) + (p.homeY - (float) p.y) * 0.25F,
                    (float) (Math.cos(t * 0.8 + seed * 1.3) * 0.5 + Math.cos(t * 0.29 + seed) * 0.25), dt * 1.2F);
            case DUST -> approach(p, (float) Math.sin(t * 0.3 + seed) * 0.06F + windX * 0.08F,
                    (float) Math.sin(t * 0.23 + seed * 1.3) * 0.035F - 0.008F,
                    (float) Math.cos(t * 0.27 + seed * 0.7) * 0.06F + windZ * 0.08F, dt * 0.8F);
            case SNOW -> {
                // Snow takes the wind directly plus a small per-flake swirl, falling at its fixed
                // rate.
                p.vx = windX + (float) Math.sin(t * 1.3 + seed) * 0.28F;
                p.vz = windZ + (float) Math.cos(t * 1.1 + seed * 1.7) * 0.28F;
                p.vy = p.fall;
            }
            case SAKURA -> {
                float sway = (float) Math.sin(t * 1.6 + seed);
                p.vx = windX * 1.1F + sway * 0.55F * (float) Math.cos(seed);
                p.vz = windZ * 1.1F + sway * 0.55F * (float) Math.sin(seed);
                // The fall speed swings between 70% and 100% of fall in step with the sway.
                p.vy = p.fall * (0.7F + 0.3F * Math.abs((float) Math.cos(t * 1.6 + seed)));
                p.yaw += p.dYaw * dt;
                p.pitch += p.dPitch * dt;
                p.roll += p.dRoll * dt;
            }
            case LEAVES -> {
                float swing = t * 2.2F + seed;
                float sway = (float) Math.cos(swing);
                p.vx = windX * 1.2F + sway * 0.85F * (float) Math.cos(seed);
                p.vz = windZ * 1.2F + sway * 0.85F * (float) Math.sin(seed);
                p.vy = p.fall * (0.55F + 0.6F * Math.abs((float) Math.sin(swing)));
                p.yaw += p.dYaw * dt;
                p.pitch += p.dPitch * dt * 0.6F;
                // Roll is set, not accumulated: it swings with the leaf, and dRoll serves as a
                // fixed offset.
                p.roll = (float) Math.sin(swing) * 1.1F + p.dRoll;
            }
            case EMBERS -> {
                float tx = (float) Math.sin(t * 3.1 + seed * 5.0) * 0.55F + windX * 0.5F;
                float tz = (float) Math.cos(t * 2.7 + seed * 3.0) * 0.55F + windZ * 0.5F;
                // The min(1, …) cap keeps a long frame from overshooting the target velocity.
                p.vx += (tx - p.vx) * Math.min(1.0F, dt * 2.0F);
                p.vz += (tz - p.vz) * Math.min(1.0F, dt * 2.0F);
                // The climb slowly settles toward 0.25 blocks per second.
                p.vy += (0.25F - p.vy) * Math.min(1.0F, dt * 0.35F);
            }
            case SPORES -> approach(p, (float) Math.sin(t * 0.4 + seed) * 0.12F + windX * 0.1F,
                    0.05F + (float) Math.sin(t * 0.5 + seed) * 0.05F,
                    (float) Math.cos(t * 0.35 + seed) * 0.12F + windZ * 0.1F, dt);
            case SPARKLES -> approach(p, (float) Math.sin(t + seed) * 0.04F, 0.03F, (float) Math.cos(t + seed) * 0.04F, dt);
            case BUTTERFLIES -> {
                float fx = (float) (Math.sin(t * 0.7 + seed) * 0.9 + Math.sin(t * 2.3 + seed * 1.7) * 0.35);
                float fz = (float) (Math.cos(t * 0.6 + seed * 1.3) * 0.9 + Math.cos(t * 2.1 + seed * 0.7) * 0.35);
                float fy = (float) Math.sin(t * 3.1 + seed) * 0.35F + (p.homeY - (float) p.y) * 0.4F;
                approach(p, fx + windX * 0.2F, fy, fz + windZ * 0.2F, dt * 2.5F);
                /* turn toward the direction of flight */
                float turn = class_3532.method_15393((float) Math.toDegrees((float) Math.atan2(p.vz, p.vx) - p.yaw))
                        * 0.017453292F;
                // The heading difference is turned into degrees, passed through method_15393,
                // converted back with 0.017453292 (π/180), and closed by up to five times dt per
                // frame.
                p.yaw += turn * Math.min(1.0F, dt * 5.0F);
                // spin accumulates the flap angle that butterfly() reads.
                p.spin += p.dSpin * dt;
            }
            case BUBBLES -> approach(p, windX * 0.35F + (float) Math.sin(t * 0.8 + seed) * 0.08F,
                    p.fall + (float) Math.sin(t * 1.3 + seed) * 0.05F,
                    windZ * 0.35F + (float) Math.cos(t * 0.7 + seed) * 0.08F, dt * 1.5F);
            case HEARTS -> {
                p.vx = (float) Math.sin(t * 1.4 + seed) * 0.25F + windX * 0.2F;
                p.vz = (float) Math.cos(t * 1.2 + seed) * 0.15F + windZ * 0.2F;
                p.vy = p.fall;
            }
            case LANTERNS -> {
                p.vx = windX * 0.5F + (float) Math.sin(t * 0.4 + seed) * 0.12F;
                p.vz = windZ * 0.5F + (float) Math.cos(t * 0.35 + seed) * 0.12F;
                p.vy = p.fall * (0.9F + 0.1F * (float) Math.sin(t * 0.7 + seed));
            }
            case WISPS -> approach(p,
                    (float) (Math.sin(t * 0.47 + seed) * 0.34 + Math.sin(t * 1.13 + seed * 2.3) * 0.16) + windX * 0.12F,
                    0.07F + (float) (Math.sin(t * 0.61 + seed * 1.7) * 0.16 + Math.sin(t * 1.37 + seed * 0.4) * 0.06),
                    (float) (Math.cos(t * 0.53 + seed * 1.3) * 0.34 + Math.cos(t * 1.07 + seed * 0.7) * 0.16) + windZ * 0.12F,
                    dt * 1.1F);
            case BOKEH -> approach(p, (float) Math.sin(t * 0.2 + seed) * 0.06F, (float) Math.sin(t * 0.17 + seed) * 0.04F,
                    (float) Math.cos(t * 0.19 + seed) * 0.06F, dt);
            case GRID -> {
                approach(p, (float) Math.sin(t * 0.25 + seed) * 0.06F + windX * 0.04F,
                        (float) Math.sin(t * 0.4 + seed * 1.3) * 0.05F,
                        (float) Math.cos(t * 0.22 + seed) * 0.06F + windZ * 0.04F, dt);
                p.yaw += p.dYaw * dt;
                p.pitch += p.dPitch * dt;
                /* bounce the tilt back before the tile turns edge-on */
                if (Math.abs(p.pitch) > 0.9F) p.dPitch = -Math.abs(p.dPitch) * Math.signum(p.pitch);
            }
            case HEXAGONS -> approach(p, (float) Math.sin(t * 0.3 + seed) * 0.07F + windX * 0.05F,
                    0.035F + (float) Math.sin(t * 0.5 + seed) * 0.03F,
                    (float) Math.cos(t * 0.27 + seed) * 0.07F + windZ * 0.05F, dt);
            case STARS -> approach(p, (float) Math.sin(t * 0.2 + seed) * 0.05F, (float) Math.sin(t * 0.3 + seed * 1.7) * 0.03F,
                    (float) Math.cos(t * 0.18 + seed) * 0.05F, dt);
            case CONSTELLATIONS -> approach(p, (float) Math.sin(t * 0.15 + seed) * 0.07F,
                    (float) Math.sin(t * 0.21 + seed * 1.3) * 0.04F, (float) Math.cos(t * 0.13 + seed) * 0.07F, dt * 0.6F);
            case NEBULA -> approach(p, (float) Math.sin(t * 0.07 + seed) * 0.05F + windX * 0.03F,
                    (float) Math.sin(t * 0.09 + seed) * 0.02F,
                    (float) Math.cos(t * 0.06 + seed) * 0.05F + windZ * 0.03F, dt * 0.5F);
            case WILL_O_WISPS -> {
                /* mostly hovers, with rare quick darts */
                boolean dart = Math.sin(t * 0.33 + seed * 2.0) > 0.93;
                // Darts happen where the slow sine exceeds 0.93, about 12% of each cycle, with
                // faster steering and four to five times the drift.
                float k = dart ? 1.6F : 0.35F;
                float fx = (float) (Math.sin(t * 0.5 + seed) * 0.6 + Math.sin(t * 1.3 + seed * 1.7) * 0.25) * k;
                float fz = (float) (Math.cos(t * 0.45 + seed * 1.3) * 0.6 + Math.cos(t * 1.1 + seed) * 0.25) * k;
                approach(p, fx, (float) Math.sin(t * 1.2 + seed) * 0.12F + (p.homeY - (float) p.y) * 0.4F, fz,
                        dt * (dart ? 2.5F : 1.2F));
            }
            case SPIRITS -> approach(p,
                    (float) (Math.sin(t * 0.8 + seed) * 0.95 + Math.sin(t * 2.2 + seed * 2.3) * 0.4) + windX * 0.15F,
                    0.04F + (float) (Math.sin(t * 0.7 + seed * 1.7) * 0.45 + Math.sin(t * 1.9 + seed * 0.4) * 0.15),
                    (float) (Math.cos(t * 0.85 + seed * 1.3) * 0.95 + Math.cos(t * 2.0 + seed * 0.7) * 0.4) + windZ * 0.15F,
                    dt * 1.8F);
            case RUNES -> approach(p, (float) Math.sin(t * 0.3 + seed) * 0.05F,
                    p.fall + (float) Math.sin(t * 0.6 + seed) * 0.03F, (float) Math.cos(t * 0.28 + seed) * 0.05F, dt);
            case CODE -> {
                p.vx = 0;
                p.vz = 0;
                p.vy = -p.fall;
            }
            case GLITCH -> {
                p.vx = p.vy = p.vz = 0;
                /* spin counts down to the next jump */
                p.spin -= dt;
                // When the countdown runs out it restarts at 0.08 to 0.68 s and the block jumps.
                if (p.spin <= 0.0F) {
                    p.spin = 0.08F + random.nextFloat() * 0.6F;
                    float jump = 0.15F + random.nextFloat() * 0.45F;
                    // A jump moves up to ±0.3 blocks horizontally and ±0.18 vertically.
                    p.x += (double) ((random.nextFloat() - 0.5F) * jump);
                    p.y += (double) ((random.nextFloat() - 0.5F) * jump * 0.6F);
                    p.z += (double) ((random.nextFloat() - 0.5F) * jump);
                    p.variant = random.nextInt(64);
                    // Each jump also changes the sprite row and the width factor.
                    p.homeY = 1.2F + random.nextFloat() * 3.2F;
                }
            }
            case NOTES -> {
                p.vx = (float) Math.sin(t * 1.2 + seed) * 0.22F + windX * 0.15F;
                p.vz = (float) Math.cos(t * 1.0 + seed) * 0.14F + windZ * 0.15F;
                p.vy = p.fall;
            }
            case DANDELIONS -> {
                p.vx = windX * 0.9F + (float) Math.sin(t * 0.7 + seed) * 0.14F;
                p.vz = windZ * 0.9F + (float) Math.cos(t * 0.6 + seed * 1.3) * 0.14F;
                p.vy = p.fall + (float) (Math.sin(t * 0.45 + seed) * 0.1 + Math.sin(t * 1.3 + seed * 2.0) * 0.05);
            }
            case JELLIES -> {
                // Only the positive half of the sine pushes: the jelly sinks at 0.04 between
                // pulses and rises at up to 0.28 at a pulse peak.
                float pulse = (float) Math.max(0.0, Math.sin(t * 1.7 + p.variant * 0.73));
                approach(p, (float) Math.sin(t * 0.2 + seed) * 0.06F + windX * 0.03F, -0.04F + pulse * pulse * 0.32F,
                        (float) Math.cos(t * 0.18 + seed) * 0.06F + windZ * 0.03F, dt * 2.0F);
            }
            case SNOWFLAKES, GINKGO_LEAVES -> {
                // Ginkgo leaves sway faster than snowflakes but share the same motion.
                double freq = kind == GINKGO_LEAVES ? 1.8 : 1.1;
                float sway = (float) Math.sin(t * freq + seed);
                p.vx = windX * 0.8F + sway * 0.3F * (float) Math.cos(seed);
                p.vz = windZ * 0.8F + sway * 0.3F * (float) Math.sin(seed);
                p.vy = p.fall * (0.8F + 0.2F * Math.abs((float) Math.cos(t * freq + seed)));
                p.yaw += p.dYaw * dt;
                p.pitch += p.dPitch * dt;
                p.roll += p.dRoll * dt;
            }
            case CRYSTALS -> {
                approach(p, (float) Math.sin(t * 0.25 + seed) * 0.05F, (float) Math.sin(t * 0.8 + seed) * 0.08F,
                        (float) Math.cos(t * 0.22 + seed) * 0.05F, dt);
                p.yaw += p.dYaw * dt;
            }
            case PLASMA -> approach(p, (float) (Math.sin(t * 0.5 + seed) * 0.15 + Math.sin(t * 3.1 + seed * 2.0) * 0.05),
                    (float) Math.sin(t * 0.6 + seed * 1.4) * 0.08F,
                    (float) (Math.cos(t * 0.45 + seed) * 0.15 + Math.cos(t * 2.9 + seed) * 0.05), dt);
            case SOUL_FLAMES -> approach(p, (float) Math.sin(t * 1.7 + seed) * 0.08F + windX * 0.12F, p.fall,
                    (float) Math.cos(t * 1.5 + seed) * 0.08F + windZ * 0.12F, dt * 2.0F);
            case GALAXIES -> {
                approach(p, (float) Math.sin(t * 0.12 + seed) * 0.05F, (float) Math.sin(t * 0.17 + seed) * 0.03F,
                        (float) Math.cos(t * 0.1 + seed) * 0.05F, dt * 0.6F);
                p.yaw += p.dYaw * dt;
            }
            case FAIRIES -> approach(p,
                    (float) (Math.sin(t * 0.9 + seed) * 0.7 + Math.sin(t * 2.6 + seed * 2.3) * 0.35) + windX * 0.1F,
                    (float) Math.sin(t * 1.3 + seed) * 0.3F + (p.homeY - (float) p.y) * 0.5F,
                    (float) (Math.cos(t * 0.85 + seed * 1.3) * 0.7 + Math.cos(t * 2.4 + seed * 0.7) * 0.35) + windZ * 0.1F,
                    dt * 2.0F);
            case CONFETTI -> {
                float sway = (float) Math.sin(t * 2.4 + seed);
                p.vx = windX + sway * 0.35F * (float) Math.cos(seed);
                p.vz = windZ + sway * 0.35F * (float) Math.sin(seed);
                p.vy = p.fall * (0.75F + 0.25F * Math.abs((float) Math.cos(t * 2.4 + seed)));
                p.yaw += p.dYaw * dt;
                p.pitch += p.dPitch * dt;
                p.roll += p.dRoll * dt;
            }
            // Fireworks never move; firework() draws the rise as an offset from the stored burst
            // point.
            case FIREWORKS -> p.vx = p.vy = p.vz = 0;
            case BATS -> {
                float fx = (float) (Math.sin(t * 1.3 + seed) * 1.6 + Math.sin(t * 3.7 + seed * 2.0) * 0.8);
                float fz = (float) (Math.cos(t * 1.1 + seed * 1.3) * 1.6 + Math.cos(t * 3.3 + seed) * 0.8);
                approach(p, fx, (float) Math.sin(t * 2.1 + seed) * 0.6F + (p.homeY - (float) p.y) * 0.3F, fz, dt * 3.0F);
            }
            case GHOSTS -> approach(p, (float) Math.sin(t * 0.3 + seed) * 0.25F + windX * 0.05F,
                    (p.homeY + (float) Math.sin(t * 1.2 + seed) * 0.25F - (float) p.y) * 0.8F,
                    (float) Math.cos(t * 0.27 + seed) * 0.25F + windZ * 0.05F, dt);
            case BALLOONS -> {
                p.vx = windX * 0.6F + (float) Math.sin(t * 0.5 + seed) * 0.1F;
                p.vz = windZ * 0.6F + (float) Math.cos(t * 0.45 + seed) * 0.1F;
                p.vy = p.fall;
            }
            case DRAGONFLIES -> {
                // A fourth power turns the sine into short speed bursts, from 0.24 up to 1.69.
                float burst = 0.24F + 1.45F * (float) Math.pow(0.5 + 0.5 * Math.sin(t * 1.8 + seed), 4.0);
                float fx = burst * (float) Math.sin(t * 0.79 + seed);
                float fz = burst * (float) Math.cos(t * 0.81 + seed);
                approach(p, fx, (float) Math.sin(t * 3.3 + seed) * 0.3F + (p.homeY - (float) p.y) * 0.8F, fz, dt * 5.0F);
            }
            case PRISM_DROPS -> {
                p.vx = windX * 0.38F;
                p.vz = windZ * 0.38F;
                p.vy = p.fall;
            }
            // Cranes fly in a fixed direction chosen by their seed, bobbing around homeY.
            case PAPER_CRANES -> approach(p, (float) Math.cos(seed) * 0.72F + windX * 0.43F,
                    (p.homeY + (float) Math.sin(t * 1.4F + seed) * 0.42F - (float) p.y) * 0.66F,
                    (float) Math.sin(seed) * 0.72F + windZ * 0.43F, dt * 1.8F);
            case PEARL_RINGS -> {
                // Pearl rings circle slowly while drifting upward on average at 0.13.
                p.vx = windX * 0.3F + (float) Math.cos(t * 0.8F + seed) * 0.36F;
                p.vy = 0.13F + (float) Math.sin(t * 1.15F + seed) * 0.23F;
                p.vz = windZ * 0.3F + (float) Math.sin(t * 0.8F + seed) * 0.36F;
                p.yaw += p.dYaw * dt;
                p.pitch += p.dPitch * dt;
            }
            default -> { }
        }
        // Simple Euler integration with the speed-scaled dt.
        p.x += (double) (p.vx * dt);
        p.y += (double) (p.vy * dt);
        p.z += (double) (p.vz * dt);
        if (p.tail != null) {
            /* shift the trail back one point at a fixed interval; the head always follows the particle */
            p.tailTimer -= dt;
            if (p.tailTimer <= 0.0F) {
                // The trail shifts every 0.075 s of scaled time, independent of frame rate.
                p.tailTimer = 0.075F;
                // System.arraycopy behaves as if the source were copied first, so the overlapping
                // shift moves every point back one slot correctly.
                System.arraycopy(p.tail, 0, p.tail, 3, p.tail.length - 3);
            }
            // The head is rewritten every frame, so the first segment always ends at the particle.
            p.tail[0] = (float) p.x;
            p.tail[1] = (float) p.y;
            p.tail[2] = (float) p.z;
        }
    }

    /** ease the velocity toward a target, by at most the whole gap */
    private static void approach(P p, float tx, float ty, float tz, float rate) {
        // The rate is capped at 1 so a long frame lands exactly on the target instead of
        // overshooting: with rate 0.3, vx 0 and target 1, vx becomes 0.3.
        float k = Math.min(1.0F, rate);
        p.vx += (tx - p.vx) * k;
        p.vy += (ty - p.vy) * k;
        p.vz += (tz - p.vz) * k;
    }

    /**
     * Clamps a value to the closed range 0..1.
     */
    private static float clamp01(float v) { return Math.max(0, Math.min(1, v)); }
    private static float fract(float v) { return v - (float) Math.floor(v); }
    private static float sq(float v) { return v * v; }
    /**
     * Clamps each channel before Colors.argb, so overbright or negative inputs saturate instead of
     * spilling into other channels.
     */
    private static int pack(float a, float r, float g, float b) {
        return Colors.argb(clamp01(a), clamp01(r), clamp01(g), clamp01(b));
    }

    private static void quad(class_287 buffer, float x, float y, float z, float ax, float ay, float az, float bx, float by, float bz, int sprite, int color) {
        // Variant 0 selects the first atlas row.
        quad(buffer, x, y, z, ax, ay, az, bx, by, bz, sprite, 0, color);
    }

    /** emit a quad centred at (x,y,z) spanning the axes given, UVs into its sprite's cell */
    private static void quad(class_287 buffer, float x, float y, float z, float ax, float ay, float az, float bx, float by, float bz, int sprite, int variant, int color) {
        // Shape 5 with variant 3 maps to u 10..11 and v 6..7.
        float u0 = sprite * 2;
        float u1 = sprite * 2 + 1;
        float v0 = variant * 2;
        float v1 = variant * 2 + 1;
        // Corners go -a-b, -a+b, +a+b, +a-b, a loop around the quad; each vertex writes position,
        // then the two texture numbers, then color.
        buffer.method_22912(x - ax - bx, y - ay - by, z - az - bz).method_22913(u0, v0).method_39415(color);
        buffer.method_22912(x - ax + bx, y - ay + by, z - az + bz).method_22913(u0, v1).method_39415(color);
        buffer.method_22912(x + ax + bx, y + ay + by, z + az + bz).method_22913(u1, v1).method_39415(color);
        buffer.method_22912(x + ax - bx, y + ay - by, z + az - bz).method_22913(u1, v0).method_39415(color);
    }

    /** a camera-facing quad of the given half-sizes, tilted by roll about the view axis */
    private static void billboard(class_287 buffer, float x, float y, float z, float hw, float hh, float roll, Vector3f right, Vector3f up, int sprite, int color) {
        // Variant 0 for sprites with a single row.
        billboard(buffer, x, y, z, hw, hh, roll, right, up, sprite, 0, color);
    }

    private static void billboard(class_287 buffer, float x, float y, float z, float hw, float hh, float roll, Vector3f right, Vector3f up, int sprite, int variant, int color) {
        // Rotating right and up by roll about the view axis; roll 0 gives right times hw and up
        // times hh.
        float c = (float) Math.cos(roll);
        float s = (float) Math.sin(roll);
        quad(buffer, x, y, z,
                (right.x * c + up.x * s) * hw, (right.y * c + up.y * s) * hw, (right.z * c + up.z * s) * hw,
                (up.x * c - right.x * s) * hh, (up.y * c - right.y * s) * hh, (up.z * c - right.z * s) * hh,
                sprite, variant, color);
    }

    /** a camera-facing quad kept vertical, for flames, crystals and glyphs */
    private static void upright(class_287 buffer, float x, float y, float z, float hw, float hh, Vector3f right, int sprite, int variant, int color) {
        // Only the horizontal part of the camera's right vector is used, so the quad stays
        // vertical.
        float rx = right.x;
        float rz = right.z;
        float len = (float) Math.sqrt(rx * rx + rz * rz);
        // Looking straight up or down leaves no horizontal part, so the world x axis stands in.
        if (len < 1.0e-4F) {
            rx = 1;
            rz = 0;
            len = 1;
        }
        quad(buffer, x, y, z, rx / len * hw, 0, rz / len * hw, 0, hh, 0, sprite, variant, color);
    }

    /** a quad rotated by yaw then pitch, for the flat tiles and rings */
    private static void plane(class_287 buffer, float x, float y, float z, float hw, float yaw, float pitch, int sprite, int variant, int color) {
        // The first axis is horizontal at the yaw angle, the second starts vertical and tilts by
        // pitch; the two stay perpendicular, so at pitch 0 the quad stands upright and at ±π/2 it
        // lies flat.
        float cy = (float) Math.cos(yaw);
        float sy = (float) Math.sin(yaw);
        float cp = (float) Math.cos(pitch);
        float sp = (float) Math.sin(pitch);
        quad(buffer, x, y, z, cy * hw, 0, -sy * hw, sp * sy * hw, cp * hw, sp * cy * hw, sprite, variant, color);
    }

    /** a thin quad between two camera-relative points, turned to face the camera */
    private static void line(class_287 buffer, float x0, float y0, float z0, float x1, float y1, float z1, float hw, int sprite, int color) {
        // Works in camera-relative space where the camera is at the origin.
        float dx = x1 - x0;
        float dy = y1 - y0;
        float dz = z1 - z0;
        float cx = (x0 + x1) * 0.5F;
        float cy = (y0 + y1) * 0.5F;
        float cz = (z0 + z1) * 0.5F;
        // The cross product of the segment with its midpoint is perpendicular to both the segment
        // and the view ray, so the strip widens sideways as seen from the camera.
        float dnx = dy * cz - dz * cy;
        float dny = dz * cx - dx * cz;
        float dnz = dx * cy - dy * cx;
        float len = (float) Math.sqrt(dnx * dnx + dny * dny + dnz * dnz);
        // A zero-length segment, or one pointing straight at the camera, has no side vector and is
        // skipped.
        if (len < 1.0e-6F) return;
        float scale = hw / len;
        quad(buffer, cx, cy, cz, dnx * scale, dny * scale, dnz * scale, dx * 0.5F, dy * 0.5F, dz * 0.5F, sprite, color);
    }

    /**
     * Links every pair of visible stars closer than the link distance with a thin line fading with
     * distance; each pair is visited once.
     */
    private void constellationLines(class_287 buffer, class_243 cam, float glowScale) {
        int count = particles.size();
        // Squared reach, compared against squared distances to skip a square root per pair; at
        // size 1 this is 12.96.
        float reach = LINK * LINK * size.f() * size.f();
        float reachLength = (float) Math.sqrt(reach);
        // Quadratic in the count: 270 stars, the most at amount 3, make about 36,000 pair tests
        // per frame.
        for (int i = 0; i < count; i++) {
            P anchor = particles.get(i);
            if (anchor.alpha <= 0.01F) continue;

            float ax = (float) (anchor.x - cam.field_1352);
            float ay = (float) (anchor.y - cam.field_1351);
            float az = (float) (anchor.z - cam.field_1350);
            for (int j = i + 1; j < count; j++) {
                P peer = particles.get(j);
                if (peer.alpha <= 0.01F) continue;

                float bx = (float) (peer.x - cam.field_1352);
                float by = (float) (peer.y - cam.field_1351);
                float bz = (float) (peer.z - cam.field_1350);
                float dx = bx - ax;
                float dy = by - ay;
                float dz = bz - az;
                float dist2 = dx * dx + dy * dy + dz * dz;
                // Out-of-reach pairs and near-coincident stars are skipped.
                if (dist2 > reach || dist2 < 1.0e-4F) continue;

                // At half the reach fade is 0.5, and squared gives 0.25 before the other factors.
                float fade = 1F - (float) Math.sqrt(dist2) / reachLength;
                float alpha = fade * fade * Math.min(anchor.alpha, peer.alpha) * glowScale * 0.5F;
                if (alpha < 0.01F) continue;

                // The link takes the midpoint of both star colors.
                int color = Colors.lerp(anchor.color, peer.color, 0.5F);
                line(buffer, ax, ay, az, bx, by, bz, 0.012F * size.f(), LINE,
                        pack(alpha, Colors.red(color) / 255F, Colors.green(color) / 255F, Colors.blue(color) / 255F));
            }
        }
    }

    /** glowing core with a tapering line trail along its recorded path */
    private static void spirit(class_287 buffer, P p, float x, float y, float z, class_243 cam, float alpha, float r, float g, float b, Vector3f right, Vector3f up) {
        // A halo at five times the size and a bright core, then the trail.
        billboard(buffer, x, y, z, p.size * 5, p.size * 5, 0, right, up, ORB, 0, pack(alpha * 0.3F, r, g, b));
        billboard(buffer, x, y, z, p.size, p.size, 0, right, up, MOTE, 0, pack(Math.min(1F, alpha * 1.2F), r, g, b));
        if (p.tail == null) return;

        // The trail is chained backward from the drawn position through tail points 1 to 8.
        float px = x, py = y, pz = z;
        for (int i = 1; i < TAIL; i++) {
            float tx = (float) (p.tail[i * 3] - cam.field_1352);
            float ty = (float) (p.tail[i * 3 + 1] - cam.field_1351);
            float tz = (float) (p.tail[i * 3 + 2] - cam.field_1350);
            // Width and alpha taper with age: point 1 gets 0.889, point 8 gets 0.111.
            float fall = 1F - i / (float) TAIL;
            line(buffer, tx, ty, tz, px, py, pz, p.size * (0.25F + 0.75F * fall), LINE, pack(alpha * fall * 0.8F, r, g, b));
            px = tx;
            py = ty;
            pz = tz;
        }
    }

    /** glow body plus a fading trail, with a sparkle on every second tail point */
    private static void fairy(class_287 buffer, P p, float x, float y, float z, class_243 cam, float alpha, float r, float g, float b, float phase, Vector3f right, Vector3f up) {
        // A soft halo and the fairy sprite, then a thinner trail than the spirit's.
        billboard(buffer, x, y, z, p.size * 4.5F, p.size * 4.5F, 0, right, up, ORB, 0, pack(alpha * 0.3F, r, g, b));
        billboard(buffer, x, y, z, p.size * 1.8F, p.size * 1.8F, 0, right, up, FAIRY, p.variant, pack(Math.min(1F, alpha * 1.1F), r, g, b));
        if (p.tail == null) return;

        float px = x, py = y, pz = z;
        for (int i = 1; i < TAIL; i++) {
            float tx = (float) (p.tail[i * 3] - cam.field_1352);
            float ty = (float) (p.tail[i * 3 + 1] - cam.field_1351);
            float tz = (float) (p.tail[i * 3 + 2] - cam.field_1350);
            float fall = 1F - i / (float) TAIL;
            line(buffer, tx, ty, tz, px, py, pz, p.size * 0.18F * (0.3F + 0.7F * fall), LINE,
                    pack(alpha * fall * 0.5F, r, g, b));
            // Each sparkle flickers at its own phase along the trail.
            float spark = 0.5F + 0.5F * (float) Math.sin(phase * 9F + i * 1.7F + p.seed);
            // Points 2, 4, 6 and 8 carry a mote whose color is pulled halfway toward white.
            if (i % 2 == 0)
                billboard(buffer, tx, ty, tz, p.size * 0.5F * fall, p.size * 0.5F * fall, 0, right, up, MOTE, 0,
                        pack(alpha * fall * spark, 1F - (1F - r) * 0.5F, 1F - (1F - g) * 0.5F, 1F - (1F - b) * 0.5F));
            px = tx;
            py = ty;
            pz = tz;
        }
    }

    /** cheap hash of integers into 0..1, for decorrelating per-detail constants */
    private static float hash(int seed, int index) {
        // Maps integers to a fixed value in 0..1 through the fractional part of a large sine
        // product, so each spark keeps the same jitter every frame.
        double s = Math.sin(seed * 12.9898 + index * 78.233) * 43758.5453;
        return (float) (s - Math.floor(s));
    }

    /** a bright rising streak that bursts into radial sparks, then falls apart */
    private void firework(class_287 buffer, P p, float x, float y, float z, float alpha, float phase, Vector3f right, Vector3f up) {
        // The stage burst is shrunk to 32% to fit the preview.
        float scale = onStage() ? 0.32F : 1F;
        float rise = p.homeY;
        // During the rise the stored position is the burst point and the rocket approaches it from
        // below.
        if (p.age < rise) {
            float t = p.age / rise;
            // The offset is fall times (1 - t) squared: the rocket starts fall blocks below, is a
            // quarter of the way short at t 0.5, and slows as it arrives.
            float ly = y - p.fall * (1F - t * (2F - t));
            line(buffer, x, ly - 0.9F * scale, z, x, ly, z, p.size * 0.6F, STREAK, pack(alpha * 0.9F, 1F, 0.85F, 0.6F));
            billboard(buffer, x, ly, z, p.size * 1.4F, p.size * 1.4F, 0, right, up, MOTE, 0, pack(alpha, 1F, 0.93F, 0.78F));
            return;
        }

        // t is time since the burst.
        float t = p.age - rise;
        // A floor of 0.1 s keeps the burst fade from dividing by zero.
        float life = Math.max(0.1F, p.life - rise);
        float fade = (float) Math.pow(clamp01(1F - t / life), 1.4);
        float r = Colors.red(p.color) / 255F;
        float g = Colors.green(p.color) / 255F;
        float b = Colors.blue(p.color) / 255F;

        // The flash decays as e^-7t and is drawn until it drops below 0.02, about 0.56 s after the
        // burst.
        float flash = (float) Math.exp(-t * 7.0F);
        if (flash > 0.02F)
            billboard(buffer, x, y, z, 2.2F * scale, 2.2F * scale, 0, right, up, ORB, 0, pack(flash * alpha * 0.6F, r, g, b));

        int sparks = 46;
        // Spread runs 5.5 to 7.6 by variant, times the stage scale.
        float spread = (5.5F + p.variant % 7 * 0.35F) * scale;
        float drag = 2.0F;
        float gravity = 1.1F * scale;
        // The spark streak runs from 0.09 s earlier to now, clamped at the burst.
        float tPrev = Math.max(0, t - 0.09F);
        // The drag integral (1 - e^-2t) / 2 is the distance travelled per unit of initial speed:
        // at t 0.5 it is 0.316, and it never exceeds 0.5.
        float integral = (1F - (float) Math.exp(-t * drag)) / drag;
        float integralPrev = (1F - (float) Math.exp(-tPrev * drag)) / drag;
        /* sparks spread evenly over a sphere by a golden-angle spiral */
        for (int i = 0; i < sparks; i++) {
            float a = hash(p.variant, i);
            float a2 = hash(p.variant + 17, i);
            // sy steps evenly from nearly 1 to nearly -1 across the 46 sparks, and radius is the
            // ring radius at that height, placing the points on the unit sphere.
            float sy = 1F - 2.0F * (i + 0.5F) / sparks;
            float radius = (float) Math.sqrt(Math.max(0, 1F - sy * sy));
            // Each step turns by the golden angle, 2.39996 radians, plus a small hashed jitter and
            // the variant as a whole-burst rotation.
            float sphi = i * 2.39996F + a * 0.4F + p.variant;
            float len = spread * (0.85F + 0.3F * a2);
            float dx = (float) Math.cos(sphi) * radius * len;
            float dy = sy * len;
            float dz = (float) Math.sin(sphi) * radius * len;
            float tx = x + dx * integral;
            // The drop is gravity times t squared, added after the drag motion.
            float ty = y + dy * integral - gravity * t * t;
            float tz = z + dz * integral;
            float px = x + dx * integralPrev;
            float py = y + dy * integralPrev - gravity * tPrev * tPrev;
            float pz = z + dz * integralPrev;

            // With a second color, every third spark uses it.
            int color = i % 3 == 0 && p.sub != 0 ? p.sub : p.color;
            // After 60% of the burst the sparks blink on and off.
            float twinkle = t > life * 0.6F ? (Math.sin(phase * 38F + i * 2.1F) > 0 ? 1F : 0.15F) : 1F;
            float sparkAlpha = fade * twinkle * alpha;
            if (sparkAlpha < 0.01F) continue;

            float sr = Colors.red(color) / 255F;
            float sG = Colors.green(color) / 255F;
            float sb = Colors.blue(color) / 255F;
            // The streak keeps the spark color; the head mote is pulled 30% toward white.
            line(buffer, px, py, pz, tx, ty, tz, p.size * 0.5F, STREAK, pack(sparkAlpha * 0.8F, sr, sG, sb));
            billboard(buffer, tx, ty, tz, p.size, p.size, 0, right, up, MOTE, 0, pack(sparkAlpha, sr + (1F - sr) * 0.3F, sG + (1F - sG) * 0.3F, sb + (1F - sb) * 0.3F));
        }
    }

    /** a column of glyphs fading toward the top, each row cycling its glyph at its own rate */
    private static void code(class_287 buffer, P p, float x, float y, float z, float alpha, float r, float g, float b, float phase, Vector3f right) {
        // homeY truncated to an int gives the number of glyph rows, stacked upward from the
        // particle.
        int rows = (int) p.homeY;
        float width = p.size * 0.72F;
        float height = p.size;
        float spacing = p.size * 2.25F;
        for (int i = 0; i < rows; i++) {
            float breakup = i / (float) rows;
            // Rows fade toward the top: with 5 rows, row 4 keeps about 0.12 of the alpha.
            float a = alpha * (float) Math.pow(1F - breakup, 1.3);
            if (a < 0.01F) continue;

            // Rows cycle at 2.5, 3.5 or 4.5 changes per second of phase.
            float changeRate = 2.5F + i % 3;
            int glyphTick = (int) Math.floor(phase * changeRate + p.seed + i * 0.7F);
            // Row, particle and tick are mixed into a glyph index; floorMod keeps it within 0..996
            // even when the sum is negative.
            int glyph = p.variant + i * 37 + glyphTick * 101;
            // Row 0 is the lowest, leading glyph of the falling column, pulled 75% toward white.
            float lead = i == 0 ? 0.75F : 0;
            upright(buffer, x, y + i * spacing, z, width, height, right, GLYPH, Math.floorMod(glyph, 997),
                    pack(a, r + (1F - r) * lead, g + (1F - g) * lead, b + (1F - b) * lead));
        }
    }

    /** a camera-facing streak elongated along its actual velocity for motion blur */
    private static void streak(class_287 buffer, float x, float y, float z, float vx, float vy, float vz, float hw, int color) {
        // A still particle has no direction, so nothing is drawn.
        float speed = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (speed < 1.0e-4F) return;

        // The length grows with speed between 0.05 and 0.32 plus the width: speed 2 gives 0.18
        // plus hw.
        float length = Math.max(0.05F, Math.min(0.32F, speed * 0.09F)) + hw;
        float tx = vx / speed;
        float ty = vy / speed;
        float tz = vz / speed;
        /* side vector perpendicular to the velocity and the view, scaled to hw */
        float sx = ty * z - tz * y;
        float sy = tz * x - tx * z;
        float sz = tx * y - ty * x;
        float slen = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (slen < 1.0e-5F) return;
        float hs = hw / slen;
        float hx = sx * hs;
        float hy = sy * hs;
        float hz = sz * hs;

        float half = length * 0.5F;
        // The centre is moved back 0.4 lengths along the velocity, so the streak reaches 0.1
        // lengths ahead of the particle and trails 0.9 behind.
        quad(buffer, x - tx * half * 0.8F, y - ty * half * 0.8F, z - tz * half * 0.8F, hx, hy, hz, tx * half, ty * half, tz * half, STREAK, color);
    }

    /** a flat shape turned by yaw, pitch and roll (lying flat once landed), shaded by how it faces up */
    private static void oriented(class_287 buffer, P p, float x, float y, float z, int sprite, int variant, float stretch, float a, float r, float g, float b) {
        // stretch sets width relative to height: 0.55 for confetti, 1.07 for ginkgo.
        float width = p.size * stretch;
        float height = p.size;
        float cy = (float) Math.cos(p.yaw);
        float sy = (float) Math.sin(p.yaw);
        float ax, ay, az, bx, by, bz;
        // A landed particle lies flat in the x-z plane, keeping only its yaw.
        if (p.landed) {
            ax = cy * width;
            ay = 0;
            az = sy * width;
            bx = -sy * height;
            by = 0;
            bz = cy * height;
        } else {
            float cp = (float) Math.cos(p.pitch);
            float sp = (float) Math.sin(p.pitch);
            float cr = (float) Math.cos(p.roll);
            float sr = (float) Math.sin(p.roll);
            float srcp = sr * cp;
            float srsp = sr * sp;
            float crcp = cr * cp;
            float crsp = cr * sp;
            ax = (cr * cy + srsp * sy) * width;
            ay = srcp * width;
            az = (-cr * sy + srsp * cy) * width;
            bx = (-sr * cy + crsp * sy) * height;
            by = crcp * height;
            bz = (sr * sy + crsp * cy) * height;
        }
        // The normal is the cross product of the two axes.
        float nx = ay * bz - az * by;
        float ny = az * bx - ax * bz;
        float nz = ax * by - ay * bx;
        float nlen = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // facing is how far the quad faces up or down: flat faces get full shade, edge-on ones
        // 62%.
        float facing = nlen > 1.0e-6F ? Math.abs(ny / nlen) : 1F;
        float shade = p.light * (0.62F + 0.38F * facing);
        quad(buffer, x, y, z, ax, ay, az, bx, by, bz, sprite, variant, pack(a, r * shade, g * shade, b * shade));
    }

    /** a dark body and two flapping wings; every so often it glides with the wings held up */
    private static void butterfly(class_287 buffer, P p, float x, float y, float z, float a, float r, float g, float b, float phase) {
        // Body and wings are laid out along the heading yaw; sideX and sideZ point across it.
        float cy = (float) Math.cos(p.yaw);
        float sy = (float) Math.sin(p.yaw);
        float sideX = -sy;
        float sideZ = cy;
        // The glide condition, sine above 0.72, holds for about a quarter of each cycle.
        boolean gliding = Math.sin(phase * 0.35 + p.seed) > 0.72;
        // Flapping swings the wing angle from -0.7 to 1.2 radians; gliding holds it near 0.35.
        float flap = gliding ? 0.35F + 0.12F * (float) Math.sin(p.spin * 0.4F)
                : 0.25F + 0.95F * (float) Math.sin(p.spin);
        float cf = (float) Math.cos(flap);
        float sf = (float) Math.sin(flap);
        float size = p.size;
        float wing = p.size * 0.9F;
        // Wings darken as they rise, since cos of the flap angle shrinks.
        float shade = p.light * (0.7F + 0.3F * cf);
        int color = pack(a, r * shade, g * shade, b * shade);
        // The body reuses the leaf sprite as a thin dark strip along the heading.
        quad(buffer, x, y, z, sideX * size * 0.07F, 0, sideZ * size * 0.07F, cy * size * 0.38F, 0,
                sy * size * 0.38F, LEAF, pack(a, 0.16F * p.light, 0.13F * p.light, 0.1F * p.light));
        // Each wing's centre sits half a span out along its tilted direction, so its inner edge
        // stays at the body.
        for (int side = -1; side <= 1; side += 2) {
            float wx = sideX * cf * side;
            float wy = sf;
            float wz = sideZ * cf * side;
            float hx = wx * size * 0.5F;
            float hy = wy * size * 0.5F;
            float hz = wz * size * 0.5F;
            quad(buffer, x + hx, y + hy, z + hz, hx, hy, hz, cy * wing * 0.5F, 0, sy * wing * 0.5F, WING, color);
        }
    }

    /** a warm halo behind an upright lantern, both flickering */
    private static void lantern(class_287 buffer, P p, float x, float y, float z, float a, float r, float g, float b, float phase, Vector3f right) {
        // Same horizontal facing as upright, with the world x axis when the camera looks straight
        // up or down.
        float rx = right.x;
        float rz = right.z;
        float len = (float) Math.sqrt(rx * rx + rz * rz);
        // Without this fallback the division below would be by zero.
        if (len < 1.0e-4F) {
            rx = 1;
            rz = 0;
            len = 1;
        }
        float dx = rx / len;
        float dz = rz / len;
        float flicker = 0.82F + 0.18F * (float) (Math.sin(phase * 9.0 + p.seed * 7.0) * Math.sin(phase * 13.0 + p.seed));
        float size = p.size;
        float height = p.size * 1.35F;
        // The halo is 3.2 times as wide and 2.6 times as tall as the lantern, with green and blue
        // cut to 85% and 70%.
        quad(buffer, x, y, z, dx * size * 3.2F, 0, dz * size * 3.2F, 0, height * 2.6F, 0, ORB,
                pack(a * 0.22F * flicker, r, g * 0.85F, b * 0.7F));
        quad(buffer, x, y, z, dx * size, 0, dz * size, 0, height, 0, LANTERN, pack(a * flicker, r, g, b));
    }
}
