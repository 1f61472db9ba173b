package com.lannevex.wifiVisuals.client.gui.preview.stage;

import com.mojang.authlib.GameProfile;
import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.Setting;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.modules.entity.KillEffects;
import com.lannevex.wifiVisuals.client.render.post.PostFx;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;
import com.lannevex.wifiVisuals.client.render.world.fx.Debris;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_745;
import net.minecraft.class_777;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A small pocket of space high above the world where a module's visuals are
 * previewed.
 *
 * <p>The stage owns two client-side player entities: a sword-holding hero and
 * a target. It positions and ticks them itself, drives the module's preview
 * script through the scene, and draws sky, floor, bodies and effects.
 *
 * <p>Everything here runs on the render thread; there is no synchronisation.
 */
@Environment(EnvType.CLIENT)
public final class Stage {

    private static final class_310 MC = class_310.method_1551();

    /** The shared stage used by module cards. */
    private static Stage instance;

    /**
     * The stage currently being simulated or drawn, if any. Static queries such
     * as {@link #self()} and {@link #attackProgress()} read from it.
     */
    private static Stage active;

    /** Stage origin in the world. */
    public static final double X = 0.5;
    public static final double Y = 3200.0;
    public static final double Z = 0.5;

    private final Scene scene = Scene.create(Y);
    private class_638 world;
    private Module module;
    private Play play;

    private final List<Actor> actors = new ArrayList<>();
    /** The sword-holding attacker. */
    private Actor hero;
    private Actor foe;

    /** Entity ids handed to stage actors, counting down. */
    private int nextId = -5926400;

    /**
     * 0.05 s per tick is 20 ticks per second.
     */
    private static final float TICK = 0.05F;

    private int ticks;
    private float acc;
    /** 0–1 into the next tick. */
    private float partial;
    /** {@link Frame#time()} of the last update that drew; a long gap rebuilds the scenario. */
    private double lastDrawn = -100.0;
    /** Advance once per frame even if several canvases update. */
    private double lastUpdate = -100.0;
    /** {@link Frame#time()} at {@link #begin}; drives the fade-in. */
    private double startTime;
    /** Settings fingerprint of the last build. */
    private String signature = "";

    /** Ticks until the scenario restarts, or negative for none. */
    private int restartIn = -1;
    /** A simulation threw; the stage stops trying. */
    private boolean failed;

    /** Camera focus and distance, smoothed toward the wanted values (see {@link #camera}). */
    private final Vector3f focus = new Vector3f(0, 1, 0);
    private final Vector3f wantFocus = new Vector3f(0, 1, 0);
    private float distance = 3.9F;
    private float wantDistance = 3.9F;
    private class_243 camPos = new class_243(X, Y + 1.5, 4.5);
    private final Quaternionf camRot = new Quaternionf();
    private float fov = 50.0F;

    /** First-person view from the hero's eyes. */
    private boolean eyes;
    /** Sky-only mode: no floor, shadows or bodies. */
    private boolean skyOnly;
    private boolean worldItems;

    /** Multiplier on the field of view. */
    private float fovScale = 1.0F;
    /** Whether stage simulation is frozen. */
    private static boolean stopped;
    /** Whether previews are muted. */
    private static boolean muted = true;

    /** This stage is currently building the post-processing passes. */
    private boolean post;

    private int lastHit = -1000;
    /**
     * Kept in step with crops: entry i of each list is one placed block, and block() and begin()
     * change both together.
     */
    private final List<int[]> blockPos = new ArrayList<>();
    private final List<class_2680> crops = new ArrayList<>();

    // Baked grass floor and block models, rebuilt when the world changes.
    private final Map<class_2680, List<class_777>> blockQuads = new HashMap<>();
    private class_638 floorWorld;
    /**
     * Static and keyed by render layer, so every stage reuses the same floor and block batches.
     */
    private static final Map<class_1921, WorldDraw.Batch> floorBatches = new HashMap<>();
    private class_1921 floorLayer;
    private List<class_777> floorQuads = Collections.emptyList();

    // Batches for the backdrop sky and the actors' ground shadows.
    private static WorldDraw.Batch sky;
    private static WorldDraw.Batch shadows;

    /** The option this stage forces while it runs. */
    private ModeSetting optionSetting;
    /** The value forced on {@link #optionSetting}. */
    private String optionValue;
    /** Always muted. */
    private boolean silent;
    /** This stage belongs to the Player Preview. */
    private boolean playerPreview;

    /** Swaps hero and target relative to {@link Play#targetsOpponent}. */
    private boolean opponent;
    /** Freeze ticking in Player Preview. */
    private boolean paused;
    /** Allow sound in Player Preview. */
    private boolean sound;
    /** Rebuild the scenario from tick zero on the next update. */
    private boolean replay;
    /** Player Preview's extra camera yaw. */
    private float orbit;
    /** Player Preview's extra zoom. */
    private float zoom = 1.0F;
    /**
     * A fixed UUID keeps the Player Preview's opponent the same across rebuilds; card stages get a
     * random one on every cast.
     */
    private static final GameProfile PREVIEW_OPPONENT =
        new GameProfile(UUID.fromString("5627dd98-e6be-3c21-b8a8-e92344183641"), "Steve");

    private Stage() { }

    public static Stage get() {
        if (instance == null) instance = new Stage();
        return instance;
    }

    /** Drops the shared stage's state. */
    public static void releaseCard() { if (instance != null) instance.release(); }

    /** A separate stage for the Player Preview, leaving the shared one untouched. */
    public static Stage playerPreview() {
        Stage s = new Stage();
        s.playerPreview = true;
        return s;
    }

    /** Switch which body is the hero, then replay the scenario. */
    public void opponent(boolean opponent) { this.opponent = opponent; replay(); }
    /** Pause ticking in Player Preview. */
    public void paused(boolean paused) { this.paused = paused; }
    /** Let the Player Preview make sound. */
    public void sound(boolean sound) { this.sound = sound; }
    /** Rebuild the scenario before the next tick. */
    public void replay() { replay = true; }
    /** Orbit the camera in Player Preview. */
    public void orbit(float degrees) {
        // Java's % keeps the sign: 350 + 20 gives 10, and -350 - 20 gives -10, so orbit stays
        // within (-360, 360).
        orbit = (orbit + degrees) % 360.0F;
    }

    /** Change the Player Preview camera distance. */
    public void zoom(float amount) {
        zoom = class_3532.method_15363(zoom * amount, 0.65F, 1.7F);
    }

    /** A silent stage that runs with one option forced to a value. */
    public static Stage option(ModeSetting setting, String value) {
        Stage s = new Stage();
        s.optionSetting = setting;
        s.optionValue = value;
        s.silent = true;
        return s;
    }

    /** Whether this stage previews a single option. */
    public boolean gallery() { return optionSetting != null; }

    /** Run a call with this stage's option forced, restoring it afterwards. */
    private void withOption(Runnable r) {
        if (optionSetting == null) { r.run(); return; }
        // swapRaw hands back the value it replaced, so nesting works: update forces the option and
        // updateNow forces it again inside inside(); the inner call restores the forced value and
        // the outer call restores the real one.
        String old = optionSetting.swapRaw(optionValue);
        try {
            r.run();
        } finally {
            optionSetting.swapRaw(old);
        }
    }

    /** Whether the client is far enough along to build a preview at all. */
    public static boolean available() {
        // Only the shared stage's failure counts; a Player Preview or option stage that failed
        // does not block this.
        return MC.field_1687 != null && MC.field_1724 != null
                && (instance == null || !instance.failed);
    }

    /** Whether a stage is currently active. */
    public static boolean previewing() {
        return active != null;
    }

    /** Whether the active stage is the Player Preview. */
    public static boolean inPlayerPreview() {
        return active != null && active.playerPreview;
    }

    /** Drop all stage state. Safe to call twice. */
    public void release() {
        // failed, the signature and the counters are left as they were; with no hero, the next
        // update rebuilds.
        scene.clear();
        actors.clear();
        foe = null;
        hero = null;
        world = null;
        module = null;
        play = null;
    }

    // --- What's on stage ----------------------------------------------------

    /** The module the active stage is previewing. */
    public static Module previewed() {
        return active != null ? active.module : null;
    }

    /** The player: the hero on an active stage, the local player otherwise. */
    public static class_1657 self() {
        return active != null && active.hero != null ? active.hero.entity : MC.field_1724;
    }

    /** The visible target on the active stage, or null. */
    public static class_1309 target() {
        return active != null && active.foe != null && active.foe.visible
            ? active.foe.entity : null;
    }

    /** The charge on the player's weapon, 0-1; on a stage it follows the hero's last hit. */
    public static float attackProgress() {
        // Reads 0 right after a hit and 1 once the hero is ready again.
        if (active != null && active.hero != null) return 1.0F - active.attackCooldown();
        return MC.field_1724 != null ? MC.field_1724.method_7261(0.5F) : 1.0F;
    }

    /** Whether an entity is {@link #self()}. */
    public static boolean isSelf(class_1297 e) {
        return e != null && e == self();
    }

    /** The visible stage actors on an active stage, the world's entities otherwise. */
    public static Iterable<class_1297> entities() {
        if (active != null) {
            List<class_1297> list = new ArrayList<>(active.actors.size());
            // A new list each call, with hidden bodies left out.
            for (Actor a : active.actors) if (a.visible) list.add(a.entity);
            return list;
        }
        return MC.field_1687 != null ? MC.field_1687.method_18112() : Collections.emptyList();
    }

    // --- Effect controls ----------------------------------------------------

    public static boolean stopped() {
        return stopped;
    }

    public static void stopped(boolean on) {
        stopped = on;
    }

    /** Whether the module being shown should be silent right now. */
    public static boolean muted() {
        // Player Preview follows its own sound flag, not the shared mute.
        if (active != null && active.playerPreview) return !active.sound;
        // Option stages are always muted, even when the shared mute is off.
        return muted || (active != null && active.silent);
    }

    public static void muted(boolean on) {
        muted = on;
    }

    // --- Eyes mode ----------------------------------------------------------

    /** Whether the view is first-person: the stage's mode on a stage, the game's otherwise. */
    public static boolean firstPerson() {
        return active != null ? active.eyes : MC.field_1690.method_31044().method_31034();
    }

    // --- The players --------------------------------------------------------

    /** One body on the stage, positioned relative to the stage origin. */
    @Environment(EnvType.CLIENT)
    public static final class Actor {
        public final class_745 entity;
        public double x, y, z;
        public float yaw, pitch;
        /** Whether it is drawn and returned by {@link #entities()}. */
        public boolean visible = true;

        // Decaying shove from being hit, in blocks.
        float push;
        int pushDir = 1;

        Actor(class_745 entity) {
            this.entity = entity;
        }

        public Actor at(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public Actor face(float yaw) {
            this.yaw = yaw;
            return this;
        }

        void place() {
            entity.method_5808(X + x, Y + y, Z + z, yaw, pitch);
            entity.method_5636(yaw);
            entity.method_5847(yaw);
            entity.method_22862();
        }

        void tick() {
            entity.method_22862();
            entity.field_6012++;
            // A hit slides the body back over a few ticks and lets it settle.
            push *= 0.62F;
            entity.method_5814(X + x + push * pushDir, Y + y, Z + z);
            entity.method_36456(yaw);
            entity.method_36457(pitch);
            entity.method_5847(yaw);
            entity.method_24830(y <= 0.001);
            entity.method_5773();
            entity.method_5636(yaw);
            entity.method_5847(yaw);
        }
    }

    /** Draws one stage entity at a camera-relative position. */
    @Environment(EnvType.CLIENT)
    public interface Painter {
        void draw(class_1309 entity, double x, double y, double z, float yaw, float partial);
    }

    public Actor hero() { return hero; }
    public Actor foe() { return foe; }
    public Module module() { return module; }
    public class_638 world() { return world; }

    // --- Simulation ---------------------------------------------------------

    private Actor actor(GameProfile profile) {
        class_745 e = new class_745(world, profile);
        // The counter is never reset, so each rebuild hands out new ids below every earlier one.
        e.method_5838(nextId--);
        Actor a = new Actor(e);
        actors.add(a);
        return a;
    }

    /** Create the hero and the target. */
    private void cast() {
        // Needs play set and a local player; updateNow checks the player and sets play before any
        // begin().
        actors.clear();

        GameProfile me = MC.field_1724.method_7334();
        GameProfile dummy = playerPreview
            ? PREVIEW_OPPONENT : new GameProfile(UUID.randomUUID(), "Steve");
        // By default the hero is the player; the Player Preview may swap the roles.
        boolean swap = playerPreview && play.targetsOpponent() != opponent;
        hero = actor(swap ? dummy : me);
        // Whichever profile is the hero gets the item, so it is always the hero that holds it.
        hero.entity.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8802));
        foe = actor(swap ? me : dummy);
    }

    /**
     * Strike the target from the hero: tell the module, damage the target and
     * shove it back.
     *
     * @param module the previewed module, told about the attack
     */
    public void hit(Module module) {
        hero.entity.method_6104(class_1268.field_5808);
        lastHit = ticks;
        class_1309 target = foe.entity;
        if (module != null) {
            try {
                module.onAttack(target);
            } catch (RuntimeException e) {
                WifiVisualsClient.LOGGER.debug("A module failed on a preview hit", e);
            }
        }
        target.method_48922(world.method_48963().method_48802(hero.entity));
        // Each hit takes 3.5; if that would leave less than 4, health is set from method_6063()
        // instead. From 6.0, a hit would give 2.5, so the reset applies. Only kill() writes 0.
        float hp = target.method_6032() - 3.5F;
        target.method_6033(hp < 4.0F ? target.method_6063() : hp);
        // The shove decays by 0.62 each tick before it is applied: 0.198, 0.123, 0.076 blocks on
        // the next ticks. It points away from the hero along x; equal x counts as +1.
        foe.push = 0.32F;
        foe.pushDir = foe.x >= hero.x ? 1 : -1;
    }

    /**
     * Strike the target and kill it.
     *
     * @param module the previewed module, told about the attack
     * @param settle run on the target after the kill
     */
    public void kill(Module module, Consumer<class_1309> settle) {
        hero.entity.method_6104(class_1268.field_5808);
        lastHit = ticks;
        class_1309 target = foe.entity;
        if (module != null) {
            try {
                module.onAttack(target);
            } catch (RuntimeException e) {
                WifiVisualsClient.LOGGER.debug("A module failed on a preview hit", e);
            }
        }
        target.method_48922(world.method_48963().method_48802(hero.entity));
        target.method_6033(0.0F);
        // A smaller shove than hit(); settle runs after health is already 0.
        foe.push = 0.25F;
        foe.pushDir = foe.x >= hero.x ? 1 : -1;
        if (settle != null) settle.accept(target);
    }

    // --- Camera --------------------------------------------------------------

    /** Set where the camera should look and from how far; it converges there. */
    public void focus(double x, double y, double z, float distance) {
        wantFocus.set((float) x, (float) y, (float) z);
        wantDistance = distance;
    }

    /** Whether the transient effects have mostly died down. */
    public boolean quiet() {
        return Shapes.count() == 0 && Fx.count() < 12 && Debris.count() < 30;
    }

    /** Ask for the scenario to restart after a short fade. */
    public void restart() {
        // Repeated calls during a pending restart do not extend it. 7 ticks is 0.35 s, and fade()
        // divides by the same 7.
        if (restartIn < 0) restartIn = 7;
    }

    /** Ticks since the stage was built. */
    public int ticks() {
        return ticks;
    }

    /** Fraction of the hero's attack cooldown remaining, 1 fresh and 0 ready. */
    public float attackCooldown() {
        // per is kept at least 0.001 to avoid dividing by zero. Example: per 12.5, 5 ticks after
        // the hit with partial 0.5, gives 5.5 / 12.5 = 0.44, so 0.56 remains. With lastHit at
        // -1000 the hero starts ready.
        float per = Math.max(0.001F, hero.entity.method_7279());
        return 1.0F - class_3532.method_15363((ticks - lastHit + partial) / per, 0.0F, 1.0F);
    }

    /** First-person view from the hero's eyes. */
    public void eyes(boolean on) { eyes = on; }

    public boolean eyes() { return eyes; }

    /** Show only the sky. */
    public void skyOnly(boolean on) { skyOnly = on; }

    public void usesWorldItems() { worldItems = true; }

    public boolean worldItems() { return worldItems; }

    /** Scale the field of view. */
    public void fovScale(float k) { fovScale = k; }

    // --- Ground --------------------------------------------------------------

    /** Put a block on the stage, relative to the stage origin. */
    public void block(int x, int y, int z, class_2680 state) {
        blockPos.add(new int[] { x, y, z });
        crops.add(state);
    }

    /** The absolute world position of a stage-relative block. */
    public class_2338 blockPos(int x, int y, int z) {
        // floor(0.5) is 0, so stage block (1, 0, -2) becomes (1, 3200, -2).
        return new class_2338(
            (int) Math.floor(X) + x,
            (int) Math.floor(Y) + y,
            (int) Math.floor(Z) + z);
    }

    /** Run a call with this stage active, its option forced and inside its scene. */
    public void inside(Runnable r) {
        // The previous active stage is saved and put back in finally, so calls may nest (begin
        // runs inside tick, which already runs inside) and an exception never leaves this stage
        // marked active.
        Stage before = active;
        active = this;
        try {
            withOption(() -> scene.run(r));
        } finally {
            active = before;
        }
    }

    // --- Per frame ------------------------------------------------------------

    /** The most frame time one update may advance by. */
    private static final float MAX_FRAME = 0.25F;

    /** Advance the stage for this frame. Returns whether it is ready to draw. */
    public boolean update(Module module) {
        // The direct path avoids the array the lambda needs to return its result.
        if (optionSetting == null) return updateNow(module);
        boolean[] ok = new boolean[1];
        withOption(() -> ok[0] = updateNow(module));
        return ok[0];
    }

    private boolean updateNow(Module module) {
        // failed is never cleared, not even by release(); a stage that threw stays out of use.
        if (failed || MC.field_1687 == null || MC.field_1724 == null || module == null) return false;

        double now = Frame.time();
        // Only one module advances per frame.
        if (now == lastUpdate && module != this.module) return false;
        lastUpdate = now;

        try {
            // A new client world clears the module, so the next check rebuilds and the actors are
            // created in the new world.
            if (world != MC.field_1687) {
                world = MC.field_1687;
                this.module = null;
            }

            // Rebuild when asked to, when another module takes over, when nothing was drawn for
            // over 0.75 s, or after release() or a failed first build left no hero.
            boolean fresh = replay || module != this.module || now - lastDrawn > 0.75 || hero == null;
            if (fresh) {
                Play p = module.preview();
                // A module with no preview is never adopted; this.module keeps its old value.
                if (p == null) return false;
                this.module = module; play = p; replay = false;
                begin();
            }
            lastDrawn = now;

            // Settings changed: rebuild the scenario.
            if (!signature().equals(signature)) {
                Play p = module.preview();
                if (p != null) play = p;
                begin();
            }

            boolean stop = playerPreview ? paused : Stage.stopped;
            scene.freeze(stop);
            // The scene gets frame time even when stopped, with its freeze flag set; only the tick
            // accumulator stops filling.
            scene.advance(Math.min(Frame.delta(), MAX_FRAME));
            if (!stop) acc += Math.min(Frame.delta(), MAX_FRAME);
            int n = 0;
            // At most 5 ticks per update, which is exactly what one capped frame holds (MAX_FRAME
            // 0.25 / TICK 0.05 = 5), so a capped frame is still simulated in full.
            while (acc >= TICK && n < 5) { acc -= TICK; n++; inside(this::tick); }
            // Whatever is left above one tick is thrown away, so after a stall the stage does not
            // race through extra ticks on later frames.
            if (acc > TICK) acc = TICK;   // a long stall drops time instead of catching up
            partial = class_3532.method_15363(acc / TICK, 0.0F, 1.0F);

            inside(() -> {
                try {
                    // A scenario failure here is logged and the stage keeps going; only exceptions
                    // outside these guarded calls fail it.
                    play.update(this, partial);
                } catch (RuntimeException e) {
                    WifiVisualsClient.LOGGER.debug("A module failed in its preview", e);
                }
            });
            camera(stop);
            return true;
        } catch (RuntimeException | LinkageError e) {
            fail(e);
            return false;
        }
    }

    /**
     * Order matters: flags and camera are reset before play.start so the scenario can set eyes,
     * skyOnly, fovScale, blocks and focus, and the signature is taken before start so a change
     * made during start triggers one more rebuild.
     */
    private void begin() {
        scene.clear();
        cast();
        ticks = 0; acc = 0; restartIn = -1;
        eyes = false;
        skyOnly = false;
        worldItems = false;
        fovScale = 1.0F;
        lastHit = -1000;
        blockPos.clear();
        crops.clear();
        startTime = Frame.time();
        signature = signature();
        focus.set(0, 1, 0);
        wantFocus.set(0, 1, 0);
        wantDistance = 3.9F;
        distance = 3.9F;
        inside(() -> {
            play.start(this);
            // Place and tick once so the first frame already shows posed bodies.
            for (Actor a : actors) a.place();
            for (Actor a : actors) a.tick();
        });
        // Start the camera at its target instead of swooping in.
        focus.set(wantFocus);
        distance = wantDistance;
    }

    private void tick() {
        ticks++;
        // The restart happens on the tick the countdown hits zero; begin resets ticks to 0 and
        // that tick runs no scenario code.
        if (restartIn > 0 && --restartIn == 0) { begin(); return; }
        try {
            play.tick(this, ticks);
        } catch (RuntimeException e) {
            WifiVisualsClient.LOGGER.debug("A module failed in its preview", e);
        }
        for (Actor a : actors) {
            a.tick();
            // Hide a body once its death animation has played out.
            if (a.visible && a.entity.method_29504() && a.entity.field_6213 >= 20) a.visible = false;
        }
        try {
            play.after(this, ticks);
        } catch (RuntimeException e) {
            WifiVisualsClient.LOGGER.debug("A module failed in its preview", e);
        }
    }

    private String signature() {
        StringBuilder sb = new StringBuilder();
        if (module != null) for (Setting<?> s : module.settings()) {
            sb.append(s.get()).append('|');
        }
        return sb.toString();
    }

    /** Called when something in this preview throws; the stage stops updating. */
    public void fail(Throwable cause) {
        if (!failed) WifiVisualsClient.LOGGER.warn("The preview stage stopped working", cause);
        failed = true;
    }

    public boolean failed() { return failed; }

    private void camera(boolean stop) {
        float dt = stop ? 0.0F : Math.min(Frame.delta(), 0.1F);
        // This smoothing does not depend on frame rate: at 60 fps, dt 0.0167 gives k ≈ 0.042.
        // Stopped gives dt 0, so the camera holds still; dt is capped at 0.1.
        float k = 1 - (float) Math.exp(-dt * 2.6F);
        focus.lerp(wantFocus, k);
        distance += (wantDistance - distance) * k;

        if (eyes && hero != null) {
            // First person: the hero's eye position and look direction.
            class_1657 e = hero.entity;
            camPos = e.method_5836(partial);
            float yawD = e.method_5705(partial);
            float pitchD = e.method_5695(partial);
            camRot.rotationYXZ((float) Math.PI - (float) Math.toRadians(yawD),
                -(float) Math.toRadians(pitchD), 0.0F);
        } else {
        // Orbit the focus with a slow sway.
        double t = scene.clockTime();
        // Base angle -16°, plus the user's orbit, plus a ±10° sway with a period of 2π / 0.33,
        // about 19 s.
        double ang = Math.toRadians(-16.0 + orbit + 10.0 * Math.sin(t * 0.33));
        float range = distance * zoom;
            // Player Preview aims slightly lower when the player is the hero.
            double targetY = focus.y - (playerPreview && !play.targetsOpponent() ? 0.27 : 0.0);
            double cx = focus.x + Math.sin(ang) * range;
            double cz = focus.z + Math.cos(ang) * range;
            // At distance 3.9 and zoom 1 the camera sits 0.35 + 0.39 = 0.74 above the aim point.
            double cy = targetY + 0.35 + range * 0.1;
        camPos = new class_243(X + cx, Y + cy, Z + cz);
        // Look from the camera at the focus.
        double dx = focus.x - cx, dy = targetY - cy, dz = focus.z - cz;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) Math.atan2(-dx, dz);
        float pitch = (float) -Math.atan2(dy, horiz);
        camRot.rotationYXZ((float) Math.PI - yaw, -pitch, 0.0F);
        }

        // Camera shake from the scene, damped.
        float[] shake = scene.kick.shakeDegrees();
        if (shake != null) {
            camRot.rotateZ((float) Math.toRadians(shake[0] * 0.8F));
            camRot.rotateX((float) Math.toRadians(shake[1] * 0.8F));
        }

        fov = (eyes ? 70.0F : 50.0F) * fovScale * scene.kick.fovMultiplier();
        scene.camera(camPos, camRot);
    }

    /** The camera position this frame. */
    public class_243 cameraPos() {
        return camPos;
    }

    /** The camera rotation this frame. */
    public Quaternionf cameraRotation() {
        return camRot;
    }

    /** Vertical field of view. */
    public float fov() {
        return fov;
    }

    /** Vertical field of view, narrowed for narrow render targets. */
    public float fov(float aspect) {
        // Cap is 2·atan(tan 56° / aspect): 112° at aspect 1, about 73° at 2, and about 157° at the
        // 0.3 floor. It only ever lowers fov, because of the min.
        double most = Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(56.0))
            / Math.max(0.3F, aspect)));
        return (float) Math.min(fov, most * fovScale * scene.kick.fovMultiplier());
    }

    /** The scene's view matrix. */
    public Matrix4f view() {
        return scene.view();
    }

    /** Partial tick within the next simulation tick, 0-1. */
    public float partial() {
        return partial;
    }

    /** 0-1 fade to black: on start and before a restart. */
    public float fade() {
        // Starts at 1 and falls linearly to 0 over 0.3 s after begin.
        float in = (float) ((Frame.time() - startTime) / 0.3);
        float k = in < 1.0F ? 1.0F - Math.max(0.0F, in) : 0.0F;
        // Darken toward a pending restart.
        if (restartIn > 0) k = Math.max(k, 1.0F - (restartIn - partial) / 7.0F);
        return class_3532.method_15363(k, 0.0F, 1.0F);
    }

    /** Draw the sky, the floor with its blocks, and the actors' ground shadows. */
    public void drawBackdrop() {
        inside(() -> {
            WorldDraw.beginFrame();
            // These batches are static and shared by every stage; both are created on the first
            // backdrop draw.
            if (sky == null) {
                sky = new WorldDraw.Batch(WorldPipelines.COLOR_ALPHA_LAYER, 4096);
                shadows = new WorldDraw.Batch(WorldPipelines.FX_ALPHA_LAYER, 4096);
            }

            drawSky();
            if (play != null) {
                try {
                    play.sky(this);
                } catch (RuntimeException e) {
                    WifiVisualsClient.LOGGER.debug("A module failed drawing the sky of its preview", e);
                }
            }
            if (skyOnly) {
                // Sky-only still signals the terrain step, so the post passes see it in every
                // mode.
                if (post) PostFx.stageTerrain();
                return;
            }
            drawFloor();

            // Soft shadow discs under each body, smaller and fainter as it lifts.
            class_4588 vc = shadows.begin();
            class_243 cam = WorldDraw.camera();
            for (Actor a : actors) {
                if (!a.visible || KillEffects.hides(a.entity)) continue;
                class_243 p = a.entity.method_30950(partial);
                // Example: a body lifted 1 block gets a 0.70 disc at alpha 44; from about 1.33
                // blocks up, alpha stays at 22.
                float lift = (float) Math.max(0.0, p.field_1351 - Y);
                float size = 0.55F + lift * 0.15F;
                int alpha = (int) (110 * Math.max(0.2F, 1.0F - lift * 0.6F));
                // The floor tiles are placed at Y - 1, so the disc sits 0.012 above the grass
                // surface at Y.
                WorldDraw.flat(vc, (float) (p.field_1352 - cam.field_1352),
                    (float) (Y + 0.012 - cam.field_1351), (float) (p.field_1350 - cam.field_1350),
                    size, 0, Sprite.GLOW.u0(), Sprite.GLOW.v0(),
                    Sprite.GLOW.u1(), Sprite.GLOW.v1(), alpha << 24);
            }
            shadows.draw();

            if (post) PostFx.stageTerrain();
        });
    }

    /** A gradient quad in front of the camera. */
    private void drawSky() {
        class_4588 vc = sky.begin();
        Vector3f f = WorldDraw.forward(), r = WorldDraw.right(), u = WorldDraw.up();
        // The quad is 150 blocks ahead, 900 wide and 600 tall, with its centre on the forward
        // vector.
        float d = 150.0F, hw = d * 3.0F, hh = d * 2.0F;
        float cx = f.x * d, cy = f.y * d, cz = f.z * d;
        int top = 0xFF0E1322, bottom = 0xFF34466E;
        vc.method_22912(cx - r.x * hw - u.x * hh, cy - r.y * hw - u.y * hh, cz - r.z * hw - u.z * hh).method_39415(bottom);
        vc.method_22912(cx + r.x * hw - u.x * hh, cy + r.y * hw - u.y * hh, cz + r.z * hw - u.z * hh).method_39415(bottom);
        vc.method_22912(cx + r.x * hw + u.x * hh, cy + r.y * hw + u.y * hh, cz + r.z * hw + u.z * hh).method_39415(top);
        vc.method_22912(cx - r.x * hw + u.x * hh, cy - r.y * hw + u.y * hh, cz - r.z * hw + u.z * hh).method_39415(top);
        sky.draw();
    }

    private void drawFloor() {
        // The floor quads and the per-state block cache are rebuilt only when the world changes.
        if (floorWorld != world || floorLayer == null) {
            class_2680 grass = class_2246.field_10219.method_9564();
            floorQuads = Mc.blockQuads(grass, 42L, false);
            floorLayer = Mc.entityBlockLayer(grass);
            floorWorld = world;
            blockQuads.clear();
        }
        class_4588 vc = floorBatches
            .computeIfAbsent(floorLayer, l -> new WorldDraw.Batch(l, 65536))
            .begin();
        class_243 cam = WorldDraw.camera();

        float tr = 0.4745098F;
        float tg = 0.7529412F;
        float tb = 0.3529412F;
        class_4587 m = new class_4587();

        int light = 0xF000F0;
        // Grass tiles, darkened toward the edges.
        for (int bx = -12; bx < 12; bx++) for (int bz = -11; bz < 6; bz++) {
            m.method_22903();
            m.method_46416((float) (Math.floor(X) + bx - cam.field_1352),
                (float) (Y - 1 - cam.field_1351), (float) (Math.floor(Z) + bz - cam.field_1350));
            class_4587.class_4665 e = m.method_23760();
            // Darkening starts behind bz = -3 (full over 8 tiles) and beyond |bx + 0.5| = 5 (full
            // over 7). Example: bz = -11 gives far 1 and shade 0.45; the centre keeps shade 1.
            float far = Math.max(Math.max(0.0F, -3.0F - bz) / 8.0F, Math.max(0.0F, Math.abs(bx + 0.5F) - 5.0F) / 7.0F);
            float shade = 1.0F - 0.55F * Math.min(1.0F, far);
            for (class_777 q : floorQuads) {
                // Tinted quads take the grass colour times the shade; the rest take a grey of the
                // same shade.
                if (Mc.tinted(q)) vc.method_22919(e, q, tr * shade, tg * shade, tb * shade, 1.0F, light, class_4608.field_21444);
                else vc.method_22919(e, q, shade, shade, shade, 1.0F, light, class_4608.field_21444);
            }
            m.method_22909();
        }

        // Blocks placed by the scenario.
        for (int i = 0; i < blockPos.size(); i++) {
            class_2680 state = crops.get(i);
            int[] bp = blockPos.get(i);
            List<class_777> quads = blockQuads.computeIfAbsent(state, st -> Mc.blockQuads(st, 42L, true));
            class_4588 bc = floorBatches
                .computeIfAbsent(Mc.entityBlockLayer(state), l -> new WorldDraw.Batch(l, 16384))
                .begin();
            m.method_22903();
            m.method_46416((float) (Math.floor(X) + bp[0] - cam.field_1352),
                (float) (Y + bp[1] - cam.field_1351), (float) (Math.floor(Z) + bp[2] - cam.field_1350));
            class_4587.class_4665 e = m.method_23760();
            for (class_777 q : quads) {
                if (Mc.tinted(q)) bc.method_22919(e, q, tr, tg, tb, 1.0F, light, class_4608.field_21444);
                else bc.method_22919(e, q, 1.0F, 1.0F, 1.0F, 1.0F, light, class_4608.field_21444);
            }
            m.method_22909();
        }
        // Draws every batch begun this frame, including layers that only the placed blocks use.
        for (WorldDraw.Batch b : floorBatches.values()) {
            if (b.active()) b.draw();
        }
    }

    // --- Bodies ---------------------------------------------------------------

    /** Draw the stage bodies through the painter, then run {@code flush}. */
    public void drawActors(Painter painter, Runnable flush) {
        inside(() -> {
            // The false call is in finally, so it runs even if the painter or flush throws; a
            // throw from the true call skips both.
            if (play != null) play.aroundActors(this, true);
            try {
                class_243 cam = camPos;
                for (Actor a : actors) {
                    // First person draws no hero body.
                    if (skyOnly || !a.visible || KillEffects.hides(a.entity) || (eyes && a == hero)) continue;
                    class_243 p = a.entity.method_30950(partial);
                    painter.draw(a.entity, p.field_1352 - cam.field_1352,
                        p.field_1351 - cam.field_1351, p.field_1350 - cam.field_1350,
                        a.entity.method_5705(partial), partial);
                }
                flush.run();
                if (post) PostFx.stageBodies();
            } finally {
                if (play != null) play.aroundActors(this, false);
            }
        });
    }

    // --- Post-processing --------------------------------------------------

    /** Whether the previewed module wants post-processing passes. */
    public boolean wantsPost() {
        return module != null && PostFx.stageWants(module);
    }

    /** Enables post capture for {@link #drawBackdrop()} and {@link #drawActors}. */
    public void postBegin() { post = true; }

    /** Run the post-processing passes, once per {@link #postBegin()}. */
    public void drawPost(Matrix4f proj) {
        // Runs once per postBegin(); later calls do nothing until the flag is set again.
        if (!post) return;
        post = false;
        inside(() -> PostFx.stagePasses(module, camPos, view(), proj, entities(),
            hero.entity, eyes, partial));
    }

    /** Let the scenario draw over the preview in screen space. */
    public void drawOverlay(class_332 ctx, float x, float y, float w, float h) {
        // The option is forced here but the stage is not made active, so static queries during the
        // overlay do not see this stage.
        if (play == null) return;
        withOption(() -> {
            try {
                play.overlay(this, ctx, x, y, w, h);
            } catch (RuntimeException e) {
                WifiVisualsClient.LOGGER.debug("A module failed drawing over its preview", e);
            }
        });
    }

    /** Draw the scenario's frame and the live effects. */
    public void drawEffects() {
        inside(() -> {
            if (play != null) {
                try {
                    play.frame(this, partial);
                } catch (RuntimeException e) {
                    WifiVisualsClient.LOGGER.debug("A module failed drawing its preview", e);
                }
            }
            Shapes.render();
            Debris.render();
            Fx.render(partial);
        });
    }
}
