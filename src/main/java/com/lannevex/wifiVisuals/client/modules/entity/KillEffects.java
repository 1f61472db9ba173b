/*
 * Turns a kill into a staged visual and sound effect around the victim, with optional camera shake
 * and a short full-screen flash. Kills arrive three ways: serverDeath hands off from the
 * integrated server to the client thread with mc.execute, diedStatus reacts to an entity that died
 * right after the local player's hit, and onDeathMessage reads death chat messages. Player deaths
 * from the last two wait in playerDeaths until onTick's tick counter reaches their readyAt. Deaths
 * counted as the local player's go through playOwnKill into kill, which snapshots the victim, adds
 * a shape through Shapes.add, schedules sounds via playSound and sets the flash fields that
 * renderOverlay reads. The static HIDDEN map lets hides report victims covered by a voxel effect,
 * and updateWorld wipes queued deaths, the replay guard and HIDDEN whenever mc.field_1687 changes.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.KillSoundSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.CustomSounds;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.core.util.Sounds;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Ui;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_638;

/**
 * Settings below are read fresh on every kill, so a change applies to the next kill. The maps and
 * counters after them are per-instance state, except HIDDEN, which is static so the static hides
 * can answer without a module lookup.
 */
@Environment(EnvType.CLIENT)
public class KillEffects extends com.lannevex.wifiVisuals.client.core.module.Module {

    public final ModeSetting effect = add(new ModeSetting("effect", "pixelate",
            "random", "ascension", "orbital", "reaper", "crater", "tornado", "pixelate", "pixel_burst", "midas", "angel", "angel_2", "crystal", "ice", "assassin", "anvil", "coffin",
            "dismember", "slash", "lightning", "mini_lightning", "multi_lightning", "smite", "soul", "black_hole", "disintegrate", "shatter", "meteor", "sakura", "frost",
            "rune", "shark", "ufo", "kraken", "rocket", "flytrap", "ninja_frog", "mimic", "glacial_geyser", "amethyst_bloom", "grave_golem", "ragdoll", "ko", "blood_splash") {
        // A value of "eruption" is rewritten to "crater" before the base sanitizing, so that name
        // yields the crater effect wherever sanitize is applied.
        @Override
        protected String sanitize(String mode) {
            return super.sanitize("eruption".equals(mode) ? "crater" : mode);
        }
    });
    /**
     * Read by wanted: "all" accepts any class_1309 other than mc.field_1724, while "players"
     * narrows that to class_1657 instances.
     */
    public final ModeSetting targets = add(new ModeSetting("targets", "all", "players", "all"));
    /**
     * col uses this fixed color only when followsTheme is false; otherwise Theme.accent supplies
     * the tones, and several effects switch to their own fixed colors in that case.
     */
    public final ColorSetting color = add(new ColorSetting("color", 0xFFFFFFFF, true));
    /**
     * Scale factor from 0.5 to 2.0 in 0.05 steps, read as s in kill and passed to every shape and
     * emitter.
     */
    public final NumberSetting size = add(new NumberSetting("size", 1.0, 0.5, 2.0, 0.05));
    public final KillSoundSetting sound = add(new KillSoundSetting());
    /**
     * Range 0 to 2.5; at 0 playSound returns at once so no cue plays, and the shapes that take
     * volume.f() receive 0 as well.
     */
    public final NumberSetting volume = add(new NumberSetting("volume", 1.0, 0.0, 2.5, 0.05));
    /**
     * When off, renderOverlay draws nothing, although kill still records flashStart and
     * flashColor.
     */
    public final BoolSetting flash = add((BoolSetting) new BoolSetting("flash", true).section("wifi.section.scene"));
    /**
     * Multiplier on kill's shake strength; at 0 kill never calls CameraFx.shake. It is also passed
     * into KillVoxels.Kill, the lightning shapes and the cold shapes.
     */
    public final NumberSetting shake = add(new NumberSetting("shake", 1.0, 0.0, 2.0, 0.05));
    /**
     * Gates the generic KillShowcase.impact burst in kill; crater and angel_2 skip that burst and
     * instead receive this flag in their constructors.
     */
    public final BoolSetting impact = add(new BoolSetting("impact", true));
    /**
     * Every mode except "random", in the same order as the mode list. kill and previewSound draw a
     * uniform index into it when "random" is selected, so a new effect must be added both here and
     * to the mode list to be picked at random.
     */
    private static final String[] EFFECTS = {
            "ascension", "orbital", "reaper", "crater", "tornado", "pixelate", "pixel_burst", "midas", "angel", "angel_2", "crystal", "ice", "assassin", "anvil", "coffin",
            "dismember", "slash", "lightning", "mini_lightning", "multi_lightning", "smite", "soul", "black_hole", "disintegrate", "shatter", "meteor", "sakura", "frost",
            "rune", "shark", "ufo", "kraken", "rocket", "flytrap", "ninja_frog", "mimic", "glacial_geyser", "amethyst_bloom", "grave_golem", "ragdoll", "ko", "blood_splash"};
    // Effects that turn the victim into a voxel body.
    private static final Set<String> VOXEL = Set.of(
            "pixelate", "pixel_burst", "midas", "anvil", "crystal", "ice", "assassin", "coffin",
            "dismember", "smite", "slash", "soul", "disintegrate", "multi_lightning", "black_hole", "meteor",
            "angel", "angel_2", "sakura", "rune", "shatter", "frost", "shark", "ufo", "kraken", "rocket", "flytrap",
            "ninja_frog", "mimic", "ascension", "orbital", "reaper", "crater", "tornado", "glacial_geyser",
            "amethyst_bloom", "grave_golem", "ragdoll", "ko", "blood_splash");

    /**
     * Keyed by the method_5628 value, holding the Scene.now() deadline until which hides returns
     * true. kill adds entries for voxel effects, hides removes expired ones lazily, and
     * updateWorld clears them all.
     */
    private static final Map<Integer, Double> HIDDEN = new HashMap<>();

    /**
     * Snapshot of a victim. kill reads position, size and name from these fields, not from the
     * entity, and uses entity only for the replay guard and the voxel capture.
     */
    @Environment(EnvType.CLIENT)
    private static final class Victim {
        class_1297 entity;
        class_243 pos;
        float height;
        float width;
        String name;
    }

    /**
     * A player death waiting in playerDeaths. mine says whether it counts as the local player's
     * kill, and readyAt is the tick value at which onTick takes it out.
     */
    @Environment(EnvType.CLIENT)
    private record PendingDeath(class_1657 victim, boolean mine, long readyAt) {
    }

    // player deaths waiting a few ticks before they play
    private final Map<UUID, PendingDeath> playerDeaths = new HashMap<>();
    /**
     * Last mc.field_1687 seen by updateWorld. It is compared by identity, so any new world object
     * resets the per-world state.
     */
    private class_638 trackedWorld;
    /**
     * Incremented once per onTick and never reset, so readyAt values stay comparable across a
     * world change or a disable.
     */
    private long tick;
    /**
     * Maps the method_5628 value to the System.currentTimeMillis() of the last play. alreadyShown
     * refuses a second play within SHOWN_FOR, and onTick prunes older entries.
     */
    private final Map<Integer, Long> shown = new HashMap<>();
    /**
     * Milliseconds, so one victim id plays at most once per 10 seconds.
     */
    private static final long SHOWN_FOR = 10000;
    /**
     * Shared by the random effect pick and the particle jitter in the soul and disintegrate
     * emitters.
     */
    private final Random random = new Random();
    /**
     * Starts far in the past so renderOverlay's age is well past its 0.30 window before any kill;
     * with Frame.time() at 0 the age is 100.
     */
    private double flashStart = -100.0;
    /**
     * -1 is 0xFFFFFFFF. kill sets this together with flashStart, so it is replaced before any
     * flash can show.
     */
    private int flashColor = -1;

    public KillEffects() {
        super("kill_effects", Category.ENTITY, "ghost");
    }

    /**
     * The display name of the current mode, including "random" itself.
     */
    @Override
    public String suffix() {
        return effect.modeName(effect.get());
    }

    /**
     * Drops queued deaths and the replay guard and forgets trackedWorld, so the first updateWorld
     * after re-enabling also clears HIDDEN. tick is not reset.
     */
    @Override
    public void onDisable() {
        playerDeaths.clear();
        trackedWorld = null;
        shown.clear();
    }

    /**
     * True only when this entity id was played less than 10000 ms ago. An entry older than that is
     * ignored even before onTick removes it.
     */
    private boolean alreadyShown(class_1297 e) {
        Long when = shown.get(e.method_5628());
        return when != null && System.currentTimeMillis() - when < SHOWN_FOR;
    }

    /**
     * The stage preview calls back into preview(class_1309) with its own victim entity.
     */
    @Override
    public Play preview() {
        return Plays.kill(this::preview);
    }

    // plays the effect on a given victim entity for previews
    public void preview(class_1309 e) {
        Victim v = new Victim();
        v.entity = e;
        remember(v, e);
        shown.remove(e.method_5628());
        kill(v, false);
    }

    /**
     * Static so it can be called without a module instance. Example: a meteor kill at Scene.now()
     * = 10 stores about 17.4, so this answers true until now passes 17.4, then removes the entry
     * and answers false. An empty map returns false at once.
     */
    public static boolean hides(class_1297 e) {
        if (HIDDEN.isEmpty()) return false;
        Double until = HIDDEN.get(e.method_5628());
        if (until == null) return false;
        if (Scene.now() > until) {
            HIDDEN.remove(e.method_5628());
            return false;
        }
        return true;
    }

    /**
     * t selects where on the theme accent to sample; callers use 0 for the main tone and 0.5 for
     * the second. A fixed color ignores t, so both tones are then equal.
     */
    private int col(float t) {
        return color.followsTheme() ? Theme.accent(t) : color.color();
    }

    /**
     * Rejects anything that is not a class_1309, and rejects mc.field_1724 itself, so the local
     * player's own death never plays. With targets on "players", only class_1657 instances pass.
     */
    private boolean wanted(class_1297 e) {
        if (!(e instanceof class_1309) || e == mc.field_1724) return false;
        return targets.is("all") || e instanceof class_1657;
    }

    /**
     * Null when the module registry is not ready or the module is off; every static entry point
     * returns early on null.
     */
    private static KillEffects active() {
        KillEffects k = Wifi.modules() == null ? null : Wifi.modules().get(KillEffects.class);
        return k != null && k.isEnabled() ? k : null;
    }

    /**
     * Runs before each state change in the entry points and at the top of onTick. Entity ids from
     * an old world can collide with ids in a new one, so the id-keyed shown and HIDDEN maps are
     * cleared together with the queued deaths.
     */
    private void updateWorld() {
        if (trackedWorld == mc.field_1687) return;
        trackedWorld = mc.field_1687;
        playerDeaths.clear();
        shown.clear();
        HIDDEN.clear();
    }

    // integrated server: a death dealt by a player, played on the client when that player is us
    public static void serverDeath(class_1309 victim, class_1282 source) {
        // The killer must be a class_3222 other than the victim. Ids and UUIDs are read here, on
        // the calling thread, so the lambda that mc.execute runs later needs only plain values.
        if (!(source.method_5529() instanceof class_3222 player) || victim == player) return;
        int id = victim.method_5628();
        UUID victimId = victim.method_5667();
        UUID killerId = player.method_5667();
        // Work continues on the client thread. Every condition is checked again there, since the
        // module, world or player may have changed in the meantime.
        mc.execute(() -> {
            KillEffects k = active();
            if (k == null || mc.method_1576() == null || mc.field_1687 == null || mc.field_1724 == null)
                return;
            // only kills made by the local player
            if (!killerId.equals(mc.field_1724.method_5667())) return;
            // Looks up the client's copy by id and accepts it only when its UUID matches the
            // server victim, so a reused id cannot play on a different entity. wanted is applied
            // later, inside playOwnKill.
            class_1297 found = mc.field_1687.method_8469(id);
            if (found instanceof class_1309 entity && victimId.equals(entity.method_5667()))
                k.playOwnKill(entity);
        });
    }

    // remote servers: an entity that died right after our hit
    public static void diedStatus(class_1309 e) {
        KillEffects k = active();
        // Runs only when method_1576() is null, meaning no integrated server, when the client
        // world and player exist, and when the entity passes wanted.
        if (k == null || mc.method_1576() != null || mc.field_1687 == null || mc.field_1724 == null
                || !k.wanted(e)) return;
        // our attack on them, not a mob's, trap's or the environment's
        class_1282 damage = e.method_6081();
        if (damage == null || damage.method_5529() != mc.field_1724) return;
        // Passes only when field_6235 is positive and at least field_6254 - 1. With field_6254 =
        // 10, values 9 and 10 pass and 8 returns.
        if (e.field_6235 <= 0 || e.field_6235 < e.field_6254 - 1) return; // not right after a hit
        // Synced before queueing, so a world change cannot clear the entry added below on the next
        // tick.
        k.updateWorld();
        // players wait a couple of ticks before playing
        if (e instanceof class_1657 player) {
            // putIfAbsent keeps any entry already queued for this player. readyAt is tick + 2, so
            // with tick = 100 onTick plays it once tick reaches 102.
            k.playerDeaths.putIfAbsent(player.method_5667(), new PendingDeath(player, true, k.tick + 2));
        } else {
            // Non-player victims play at once, through the same filter and replay guard.
            k.playOwnKill(e);
        }
    }

    // remote servers: read vanilla death messages ("X was slain by Y") and play them when Y is us
    public static void onDeathMessage(class_2561 message) {
        KillEffects k = active();
        // Returns early unless the module is on, no integrated server runs, the world and player
        // exist, and the content is a class_2588 whose key starts with death.attack. or
        // death.fell.
        if (k == null || mc.method_1576() != null || mc.field_1687 == null || mc.field_1724 == null
                || message == null || !(message.method_10851() instanceof class_2588 death)
                || (!death.method_11022().startsWith("death.attack.") && !death.method_11022().startsWith("death.fell.")))
            return;
        Object[] args = death.method_11023();
        // args: [0] victim name, then the killer name when the key has one ("X was shot by Y")
        if (args.length == 0) return;
        // mine needs a killer argument that matches the local player by either name string;
        // otherwise the death is still queued but never played.
        boolean mine = args.length >= 2 && namesPlayer(args[1], mc.field_1724);
        k.updateWorld();
        // Finds the first other player whose name matches args[0]; the return below queues at most
        // one. put replaces any entry that diedStatus queued, so a message without the local
        // player as killer sets mine to false and onTick drops the entry unplayed. readyAt tick +
        // 3 falls one tick after diedStatus's tick + 2.
        for (class_1657 player : mc.field_1687.method_18456()) {
            if (player == mc.field_1724 || !namesPlayer(args[0], player)) continue;
            // wait a few ticks before playing
            k.playerDeaths.put(player.method_5667(), new PendingDeath(player, mine, k.tick + 3));
            return;
        }
    }

    /**
     * Non-text arguments are compared through String.valueOf, so a null becomes "null". A match on
     * either the method_5477 or the method_5476 string counts.
     */
    private static boolean namesPlayer(Object value, class_1657 player) {
        String name = value instanceof class_2561 text ? text.getString() : String.valueOf(value);
        return name.equals(player.method_5477().getString())
                || name.equals(player.method_5476().getString());
    }

    // place + measurements are copied up front so they survive entity removal
    private static void remember(Victim v, class_1297 e) {
        v.pos = new class_243(e.method_23317(), e.method_23318(), e.method_23321());
        v.height = e.method_17682();
        v.width = e.method_17681();
        v.name = e instanceof class_1657 p ? p.method_5477().getString() : e.method_5476().getString();
    }

    /**
     * The single gate for own kills from all three detection paths; mine = true lets kill apply
     * shake and flash.
     */
    private void playOwnKill(class_1309 e) {
        if (!wanted(e)) return;
        updateWorld();
        Victim v = new Victim();
        v.entity = e;
        remember(v, e);
        kill(v, true);
    }

    /**
     * updateWorld runs first, so a world change clears the queue before it is drained. The
     * updateWorld call inside playOwnKill then finds nothing to reset and leaves the map being
     * iterated untouched.
     */
    @Override
    public void onTick() {
        updateWorld();
        tick++;
        long now = System.currentTimeMillis();
        // Prunes replay-guard entries older than 10 s so shown does not grow with every victim.
        if (!shown.isEmpty()) shown.values().removeIf(when -> now - when > SHOWN_FOR);
        Iterator<PendingDeath> it = playerDeaths.values().iterator();
        while (it.hasNext()) {
            PendingDeath pending = it.next();
            // Example: readyAt 102 is skipped while tick is 101 and taken when tick is 102.
            // Entries with mine false are removed without playing.
            if (pending.readyAt() > tick) continue;
            it.remove();
            if (pending.mine()) playOwnKill(pending.victim());
        }
    }

    /**
     * Applies the replay guard, picks the effect, builds either the voxel shape or the standalone
     * shape, and starts the sound cue. For own kills and previews it then applies shake, and for
     * own kills the flash. The entity is recorded in shown before anything is built.
     */
    private void kill(Victim v, boolean mine) {
        if (v.entity != null) {
            if (alreadyShown(v.entity)) return;
            shown.put(v.entity.method_5628(), System.currentTimeMillis());
        }
        // "random" rolls again on each kill, so repeated kills can show different effects.
        String fx = effect.is("random") ? EFFECTS[random.nextInt(EFFECTS.length)] : effect.get();
        String selectedSound = sound.availableChoice();
        // playSound handles "none", custom files and "auto" separately and plays any other choice
        // as one kill.<choice> sound. Shapes receive the volume only under "auto", so a chosen
        // sound is not doubled.
        boolean autoSound = selectedSound.equals("auto");
        float s = size.f();
        class_243 p = v.pos;
        // Floors keep tiny victims visible: a height of 0.3 becomes 0.5, and a width of 0.1
        // becomes 0.3.
        float h = Math.max(0.5f, v.height);
        float w = Math.max(0.3f, v.width);
        class_1657 me = Stage.self();
        // Unit vector from the victim's middle (p raised by h/2) toward Stage.self()'s
        // method_33571 point, or (0, 0, 1) when there is no self. It goes into the voxel kill
        // bundle and into disintegrate, which blows dust the opposite way.
        class_243 toPlayer = me != null
                ? me.method_33571().method_1020(p.method_1031(0, h * 0.5, 0)).method_1029()
                : new class_243(0, 0, 1);

        // voxel effects build their shape from the captured body of a living victim
        if (VOXEL.contains(fx)) {
            // The body is captured from the live entity at scale 1 in the main tone; dismember,
            // slash and smite capture it fullbright.
            if (v.entity instanceof class_1309 living) {
                boolean fullbright = fx.equals("dismember") || fx.equals("slash") || fx.equals("smite");
                Voxels.Body body = Voxels.capture(living, 1f, col(0f), fullbright);
                // The victim stays hidden for 6.0 units of Scene.now() time, or 7.4 for meteor,
                // counted from now.
                double hidden = fx.equals("meteor") ? 7.4f : 6.0;
                HIDDEN.put(living.method_5628(), Scene.now() + hidden);
                // Bundle shared by the shapes: body, placement, facing, name, size, both color
                // tones, shake multiplier and volume.
                KillVoxels.Kill k = new KillVoxels.Kill(body, p, h, w, toPlayer, v.name,
                        s, col(0f), col(0.5f), shake.f(), volume.f());
                Shapes.Shape shape;
                // Each mode maps to its own shape; most of them also receive
                // KillPlayerSkin.of(body, living).
                switch (fx) {
                    case "pixelate", "pixel_burst" ->
                            shape = new KillPixels(k, KillPlayerSkin.of(body, living), fx.equals("pixel_burst"));
                    case "midas" -> shape = new KillGold(k, KillPlayerSkin.of(body, living));
                    case "anvil" -> shape = new KillVoxels.Anvil(k);
                    case "crystal" -> shape = new KillCrystal(k, KillPlayerSkin.of(body, living));
                    case "assassin" -> shape = new KillShowcase.Assassin(k, KillPlayerSkin.of(body, living));
                    case "coffin" -> shape = new KillCoffin(k, KillPlayerSkin.of(body, living));
                    case "dismember" -> shape = new KillStrikes.Dismember(k);
                    case "smite" -> shape = new KillSmite.Smite(k);
                    case "slash" -> shape = new KillScenes.Cleave(k);
                    case "multi_lightning" ->
                            shape = new KillScenes.Barrage(k, color.followsTheme() ? 0xFF72AAFF : col(0f), autoSound ? volume.f() : 0f, KillPlayerSkin.of(body, living));
                    case "black_hole" -> shape = new KillScenes.BlackHole(k, KillPlayerSkin.of(body, living));
                    case "soul" ->
                            shape = new KillSpirit.Soul(k, KillPlayerSkin.of(body, living), color.followsTheme() ? 0xFF7BE0E4 : col(0f));
                    case "disintegrate" -> shape = new KillSpirit.Disintegrate(k, KillPlayerSkin.of(body, living), col(0f));
                    case "meteor" -> shape = new KillScenes.Meteor(k, KillPlayerSkin.of(body, living));
                    case "angel" -> shape = new KillShowcase.Seraph(k);
                    case "angel_2" -> shape = new KillAngel2(k, impact.on());
                    case "sakura" -> shape = new KillSakura(k, KillPlayerSkin.of(body, living));
                    // Cold modes build from the captured body's origin and height rather than p
                    // and h, with a KillVictim wrapping the body and skin.
                    case "ice", "shatter", "frost" ->
                            shape = cold(fx, body.origin, body.height, w, s, new KillVictim(body, KillPlayerSkin.of(body, living)));
                    case "shark" -> shape = new KillCreatures.Shark(k, KillPlayerSkin.of(body, living));
                    case "ufo" -> shape = new KillCreatures.Ufo(k);
                    case "kraken" -> shape = new KillCreatures.Kraken(k, KillPlayerSkin.of(body, living));
                    case "rocket" -> shape = new KillCreatures.Rocket(k, KillPlayerSkin.of(body, living));
                    case "flytrap" -> shape = new KillCreatures.Flytrap(k, KillPlayerSkin.of(body, living));
                    case "ninja_frog" -> shape = new KillCreatures.NinjaFrog(k, KillPlayerSkin.of(body, living));
                    case "mimic" -> shape = new KillCreatures.Mimic(k, KillPlayerSkin.of(body, living));
                    case "rune" -> {
                        // Themed runes use two fixed colors. Custom colors use col(0) for the main
                        // tone and col(0.5) passed through Colors.mixWhite at 0.6 for the light
                        // tone.
                        int main = color.followsTheme() ? 0xFFFFC23D : col(0f);
                        int light = color.followsTheme() ? 0xFFFFF0B8 : Colors.mixWhite(col(0.5f), 0.6f);
                        shape = new KillScenes.Rune(k, main, light, KillPlayerSkin.of(body, living));
                    }
                    // Prefers the skin captured in the body; only when that is null does it ask Mc
                    // for the entity's texture and slim flag.
                    case "ascension" -> shape = new KillAscension(k, body.skin != null ? body.skin
                            : Mc.skinTexture(living), body.skin != null ? body.slim : Mc.slimSkin(living));
                    case "orbital" -> {
                        KillPlayerSkin skin = KillPlayerSkin.of(body, living);
                        // Themed ring and beam colors are fixed. Otherwise the ring uses col(0)
                        // and the beam uses col(0.5) passed through Colors.mixWhite at 0.30.
                        if (color.followsTheme()) {
                            shape = new KillFinales.Orbital(k, 0xFF52D9FF, 0xFFFF3A3A,
                                    skin);
                        } else {
                            int orbRing = col(0f);
                            int orbBeam = Colors.mixWhite(col(0.5f), 0.30f);
                            shape = new KillFinales.Orbital(k, orbRing, orbBeam, skin);
                        }
                    }
                    case "reaper" ->
                            shape = new KillFinales.Reaper(k, color.followsTheme() ? 0xFF6FF3FF : col(0f), KillPlayerSkin.of(body, living));
                    case "crater" -> shape = new KillCrater(k, impact.on());
                    case "tornado" -> shape = new KillStormTornado(k, KillPlayerSkin.of(body, living));
                    case "glacial_geyser", "amethyst_bloom", "grave_golem" -> {
                        // relic maps the mode to its Kind, whose accent replaces the custom color
                        // when the theme is followed.
                        KillRelics.Kind kind = relic(fx);
                        shape = new KillRelics(k, KillPlayerSkin.of(body, living), kind,
                                color.followsTheme() ? kind.accent : col(0f));
                    }
                    case "ragdoll", "ko", "blood_splash" -> {
                        // Same pattern as the relics, through finish. autoSound tells the shape
                        // whether the effect's own cue is in use.
                        KillFinishes.Kind kind = finish(fx);
                        shape = new KillFinishes(k, KillPlayerSkin.of(body, living), kind,
                                color.followsTheme() ? kind.accent : col(0f), autoSound);
                    }
                    default -> shape = new KillPixels(k, KillPlayerSkin.of(body, living), false);
                }
                // Added before the shake switch below, which for these modes only sets the shake
                // value.
                Shapes.add(shape);
            } else if (!fx.equals("ice") && !fx.equals("shatter") && !fx.equals("frost")) {
                fx = "disintegrate"; // no entity model to build a voxel body from — dissolve the vfx instead
            }
        }

        float lightning; // camera shake strength for this effect
        // Sets the shake value and, for modes without a voxel shape, adds the standalone shape.
        // soul and disintegrate add their emitters only when no class_1309 victim was handled
        // above. Only values above 0.3 shake later, so pixel_burst at 0.7, slash at 0.45 and midas
        // at 0.35 do, while 0.30 does not.
        switch (fx) {
            case "lightning" -> lightning = lightning(p, h, s);
            case "mini_lightning" -> { Shapes.add(new KillStrikes.MiniStorm(p, h, s, shake.f(), autoSound ? volume.f() : 0f)); lightning = 0.2f; }
            case "soul" -> lightning = v.entity instanceof class_1309 ? 0.3f : soul(p, h, s);
            case "disintegrate" -> lightning = v.entity instanceof class_1309 ? 0.3f : disintegrate(p, h, w, toPlayer, s);
            case "ice", "shatter", "frost" -> { if (!(v.entity instanceof class_1309)) Shapes.add(cold(fx, p, h, w, s, null)); lightning = 0.0f; }
            case "pixelate" -> lightning = 0.3f;
            case "pixel_burst" -> lightning = 0.7f;
            case "midas" -> lightning = 0.35f;
            case "coffin" -> lightning = 0.15f;
            case "dismember" -> lightning = 0.2f;
            case "smite" -> lightning = 0.25f;
            case "angel" -> lightning = 0.2f;
            case "sakura" -> lightning = 0.15f;
            case "slash" -> lightning = 0.45f;
            case "anvil", "crystal", "assassin", "black_hole", "meteor", "rune", "multi_lightning",
                 "shark", "ufo", "kraken", "rocket", "flytrap", "ninja_frog", "mimic",
                 "ascension", "orbital", "reaper", "crater", "tornado", "angel_2",
                 "glacial_geyser", "amethyst_bloom", "grave_golem",
                 "ragdoll", "ko", "blood_splash" -> lightning = 0f;
            default -> lightning = 0.3f;
        }
        float big = lightning;

        // Adds a generic impact burst at the victim for most modes. crater and angel_2 are skipped
        // because they received impact.on() in their constructors, and angel gets a variant flag.
        if (impact.on() && p != null && !fx.equals("crater") && !fx.equals("angel_2")) KillShowcase.impact(p, h, s,
                col(0f), fx.equals("angel"));

        // Sound plays for every kill and preview, before the mine check, with Shapes::later as the
        // scheduler. sample = false leaves out the sample-only cues.
        playSound(fx, selectedSound, volume.f(), Shapes::later, false);
        boolean preview = Stage.previewing();
        // only your own kills and previews shake the screen
        if (!mine && !preview) {
            return;
        }
        // The test is strictly greater than 0.3: pixel_burst at shake 1.5 calls
        // CameraFx.shake(1.05), while modes set to 0.30 do not shake here.
        if (shake.f() > 0f && big > 0.3f)
            CameraFx.shake(big * shake.f());
        // previews shake but don't flash the screen
        if (!preview) {
            // Frame.time() is the same clock that renderOverlay subtracts from.
            flashStart = Frame.time();
            // angel_2 under the theme flashes in a fixed color; every other case flashes in the
            // main tone.
            flashColor = fx.equals("angel_2") && color.followsTheme() ? 0xFFD5EEFF : col(0f);
        }
    }

    /**
     * Only called for the three relic modes; any other mode throws IllegalArgumentException.
     */
    private static KillRelics.Kind relic(String mode) {
        return switch (mode) {
            case "glacial_geyser" -> KillRelics.Kind.GEYSER;
            case "amethyst_bloom" -> KillRelics.Kind.BLOOM;
            case "grave_golem" -> KillRelics.Kind.GOLEM;
            default -> throw new IllegalArgumentException("Unknown relic effect: " + mode);
        };
    }

    /**
     * Only called for ragdoll, ko and blood_splash, with blood_splash mapping to CRIMSON; any
     * other mode throws.
     */
    private static KillFinishes.Kind finish(String mode) {
        return switch (mode) {
            case "ragdoll" -> KillFinishes.Kind.RAGDOLL;
            case "ko" -> KillFinishes.Kind.KO;
            case "blood_splash" -> KillFinishes.Kind.CRIMSON;
            default -> throw new IllegalArgumentException("Unknown finish: " + mode);
        };
    }

    // sound-only preview of the selected effect
    public void previewSound(String choice, BiConsumer<Float, Runnable> later) {
        String fx = effect.is("random") ? EFFECTS[random.nextInt(EFFECTS.length)] : effect.get();
        // quieter than a real kill
        playSound(fx, choice, volume.f() * 0.6f, later, true);
    }

    /**
     * later schedules a Runnable after a delay in seconds. "none" or a volume of 0 or less plays
     * nothing. A custom file plays alone when CustomSounds.play succeeds; if it fails, file is
     * non-null, so the effect's own cue below plays instead. Any other non-auto choice plays once
     * as kill.<choice>.
     */
    private void playSound(String fx, String choice, float vol,
                           BiConsumer<Float, Runnable> later, boolean sample) {
        if (choice.equals("none") || vol <= 0f) return;
        // a custom sound file wins when it plays
        String file = KillSoundSetting.fileName(choice);
        if (file != null && CustomSounds.play(file, 1f, vol)) return;
        boolean vanillaOverride = file == null && !choice.equals("auto");
        if (vanillaOverride) {
            Sounds.playLoud("kill." + choice, 1f, vol); // whole cue on one mapped sound
            return;
        }

        // The "auto" cues. Several cases take their delays from the shape side, such as
        // Dismember's CUT_AT and the finish kinds' strike time.
        switch (fx) {
            case "glacial_geyser", "amethyst_bloom", "grave_golem" -> relic(fx).play(vol, later);
            case "crater" -> {
                Sounds.play(Sounds.vanilla("block.deepslate.break"), 0.80f, vol * 0.75f);
                later.accept(0.34f, () -> {
                    Sounds.play(Sounds.vanilla("entity.generic.explode"), 0.7f, vol);
                    Sounds.play(Sounds.vanilla("block.basalt.break"), 0.65f, vol);
                });
                later.accept(1.17f, () -> {
                    Sounds.play(Sounds.vanilla("entity.generic.big_fall"), 0.65f, vol * 0.85f);
                    Sounds.play(Sounds.vanilla("block.lava.extinguish"), 0.8f, vol * 0.75f);
                });
            }
            case "ascension" -> {
                later.accept(0.31f, () -> Sounds.play(Sounds.vanilla("entity.generic.big_fall"), 0.76f, vol * 0.72f));
                later.accept(0.34f, () -> {
                    Sounds.play(Sounds.vanilla("particle.soul_escape"), 0.82f, vol * 0.75f);
                    Sounds.play(Sounds.vanilla("block.amethyst_block.chime"), 0.78f, vol * 0.60f);
                });
                later.accept(0.62f, () -> {
                    Sounds.play(Sounds.vanilla("entity.ender_dragon.flap"), 1.60f, vol * 0.38f);
                    Sounds.play(Sounds.vanilla("block.amethyst_block.chime"), 1.20f, vol * 0.59f);
                });
                later.accept(1.51f, () -> {
                    Sounds.play(Sounds.vanilla("entity.ender_dragon.flap"), 1.39f, vol * 0.59f);
                    Sounds.playLoud("kill.shine", 1.11f, vol * 0.57f);
                });
            }
            case "orbital" -> {
                // beeps while the beam charges — rising pitch, gaps that slowly shrink
                float[] beeps = {0f, 0.30f, 0.52f, 0.68f, 0.80f, 0.88f, 0.94f};
                for (int q = 0; q < beeps.length; q++) {
                    float pitch = 1.5f + q * 0.08f;
                    later.accept(beeps[q], () -> Sounds.play(Sounds.vanilla("block.note_block.bit"), pitch, vol * 0.55f));
                }
                later.accept(0.10f, () -> Sounds.play(Sounds.vanilla("block.respawn_anchor.charge"), 1.3f, vol * 0.60f));
                later.accept(0.45f, () -> Sounds.play(Sounds.vanilla("block.beacon.activate"), 2.0f, vol * 0.60f));
                // the strike: blast, then hold the beam
                float strike = 1.00f;
                float hold = 1.30f;
                // The strike sounds start 0.02 s early, at 0.98. The beam hum follows at 1.25,
                // shuts off at strike + hold = 2.30 and fizzles at 2.60, while the glitch sits at
                // a fixed 2.10.
                later.accept(strike - 0.02f, () -> {
                    Sounds.play(Sounds.vanilla("entity.warden.sonic_boom"), 0.8f, vol);
                    Sounds.playLoud("kill.laser", 0.7f, vol * 0.8f);
                    Sounds.playLoud("kill.boom", 0.85f, vol);
                    Sounds.play(Sounds.vanilla("entity.generic.explode"), 0.7f, vol * 0.8f);
                });
                later.accept(strike + 0.25f, () -> Sounds.play(Sounds.vanilla("block.beacon.ambient"), 1.6f, vol));
                later.accept(2.10f, () -> Sounds.playLoud("kill.glitch", 1.55f, vol * 0.72f));
                later.accept(strike + hold, () -> Sounds.play(Sounds.vanilla("block.beacon.deactivate"), 1.4f, vol * 0.8f));
                later.accept(strike + hold + 0.30f, () -> Sounds.play(Sounds.vanilla("block.fire.extinguish"), 0.7f, vol * 0.7f));
            }
            case "reaper" -> {
                Sounds.play(Sounds.vanilla("entity.warden.emerge"), 1.25f, vol * 0.8f);
                Sounds.play(Sounds.vanilla("particle.soul_escape"), 0.7f, vol);
                later.accept(0.75f, () -> Sounds.play(Sounds.vanilla("entity.evoker.prepare_summon"), 0.8f, vol * 0.8f));
                later.accept(1.50f, () -> Sounds.play(Sounds.vanilla("entity.player.attack.sweep"), 0.6f, vol));
                later.accept(1.63f, () -> {
                    Sounds.playLoud("kill.slash", 0.8f, vol);
                    Sounds.playLoud("hit.blade", 0.7f, vol * 0.8f);
                });
                later.accept(2.00f, () -> {
                    Sounds.play(Sounds.vanilla("particle.soul_escape"), 1.2f, vol);
                    Sounds.play(Sounds.vanilla("entity.vex.charge"), 0.6f, vol * 0.7f);
                });
                later.accept(3.40f, () -> Sounds.play(Sounds.vanilla("entity.evoker.celebrate"), 0.65f, vol));
                later.accept(3.95f, () -> Sounds.play(Sounds.vanilla("entity.warden.dig"), 1.2f, vol * 0.8f));
            }
            case "tornado" -> {
                Sounds.play(Sounds.vanilla("entity.breeze.idle_air"), 0.91f, vol * 0.68f);
                later.accept(0.43f, () -> {
                    Sounds.play(Sounds.vanilla("entity.breeze.whirl"), 0.82f, vol);
                    Sounds.play(Sounds.vanilla("block.gravel.break"), 0.96f, vol * 0.34f);
                });
                later.accept(2.04f, () -> {
                    Sounds.play(Sounds.vanilla("entity.wind_charge.wind_burst"), 1.05f, vol);
                    Sounds.play(Sounds.vanilla("item.trident.riptide_1"), 1.17f, vol * 0.61f);
                });
            }
            case "mini_lightning", "multi_lightning" -> {
                // a rolling thunder barrage, only for samples; a real kill's storm shape plays its own
                if (sample) {
                    // Example: multi_lightning plays six thunders at 0.10, 0.30 and onward to 1.10
                    // s, with pitch falling from 1.42 to 0.87 while gain rises from 0.53 to 0.955.
                    int count = fx.equals("mini_lightning") ? 5 : 6;
                    for (int i = 0; i < count; i++) {
                        float pitch = 1.42f - i * 0.11f;
                        float gain = 0.53f + i * 0.085f;
                        later.accept(0.10f + i * 0.20f,
                                () -> Sounds.playLoud("kill.thunder", pitch, vol * gain));
                    }
                }
            }
            case "smite" -> Sounds.playLoud("kill.smite", 1f, vol);
            case "lightning" -> {
                // the thunder trails the flash by ~0.16s
                Sounds.playLoud("hit.zap", 0.6f, vol * 0.35f);
                later.accept(0.160f, () -> Sounds.playLoud("kill.thunder", 0.86f, vol));
                later.accept(0.460f, () -> Sounds.playLoud("kill.thunder", 0.73f, vol * 0.57f));
                later.accept(0.930f, () -> Sounds.playLoud("hit.zap", 0.82f, vol * 0.65f));
            }
            case "soul" -> Sounds.playLoud("kill.ascend", 1f, vol);
            case "angel" -> Sounds.playLoud("kill.seraph", 1f, vol);
            case "angel_2" -> {
                Sounds.play(Sounds.vanilla("block.amethyst_block.chime"), 0.82f, vol * 0.82f);
                later.accept(0.64f, () -> {
                    Sounds.play(Sounds.vanilla("entity.ender_dragon.flap"), 1.48f, vol * 0.48f);
                    Sounds.play(Sounds.vanilla("block.amethyst_block.chime"), 1.34f, vol * 0.68f);
                });
                later.accept(1.84f, () -> Sounds.play(Sounds.vanilla("item.trident.riptide_3"), 1.36f, vol * 0.72f));
                later.accept(2.22f, () -> {
                    Sounds.playLoud("kill.shine", 1.24f, vol * 0.62f);
                    Sounds.play(Sounds.vanilla("block.amethyst_block.chime"), 1.64f, vol * 0.70f);
                });
            }
            case "crystal" -> {
                Sounds.playLoud("kill.crystal", 1f, vol);
                later.accept(1.36f, () -> Sounds.playLoud("kill.shatter", 1.13f, vol * 0.83f));
            }
            case "ice" -> later.accept(0.46f, () -> Sounds.play(Sounds.vanilla("block.glass.place"), 0.68f, vol));
            case "ragdoll" -> {
                // The delay is the Kind's strike time, the same value KillFinishes is built
                // around.
                later.accept(KillFinishes.Kind.RAGDOLL.strike, () -> Sounds.playLoud("hit.punch", 0.87f, vol * 0.74f));
                // landing thud — samples only
                if (sample) later.accept(0.62f, () -> Sounds.play(Sounds.vanilla("entity.generic.big_fall"), 0.82f, vol));
            }
            case "ko" -> later.accept(KillFinishes.Kind.KO.strike, () -> Sounds.playLoud("kill.ko", 1f, vol));
            case "blood_splash" -> later.accept(KillFinishes.Kind.CRIMSON.strike, () -> {
                Sounds.playLoud("kill.slash", 0.91f, vol);
                Sounds.play(Sounds.vanilla("block.slime_block.break"), 0.63f, vol * 0.71f);
            });
            case "assassin" -> Sounds.playLoud("kill.assassin", 1f, vol);
            case "black_hole" -> {
                Sounds.playLoud("kill.void", 1f, vol);
                later.accept(2.72f, () -> Sounds.playLoud("kill.bassdrop", 1f, vol));
            }
            case "disintegrate" -> Sounds.playLoud("kill.void", 1.25f, vol);
            case "shatter" -> {
                Sounds.play(Sounds.vanilla("block.glass.place"), 0.64f, vol * 0.64f);
                later.accept(1.53f, () -> Sounds.playLoud("kill.shatter", 0.86f, vol));
            }
            case "meteor" -> {
                Sounds.play(Sounds.vanilla("entity.blaze.shoot"), 0.55f, vol * 0.70f);
                later.accept(0.94f, () -> {
                    Sounds.play(Sounds.vanilla("block.deepslate.break"), 0.62f, vol);
                    Sounds.play(Sounds.vanilla("block.anvil.land"), 0.59f, vol * 0.43f);
                });
            }
            case "slash" -> {
                Sounds.playLoud("kill.slash", 1f, vol);
                later.accept(0.330f, () -> Sounds.playLoud("kill.crit", 1f, vol * 0.85f));
                later.accept(1.510f, () -> Sounds.playLoud("hit.punch", 0.70f, vol * 0.50f));
            }
            case "sakura" -> {
                later.accept(0.62f, () -> Sounds.play(Sounds.vanilla("block.amethyst_block.chime"), 1.43f, vol * 0.61f));
                later.accept(1.32f, () -> Sounds.playLoud("kill.magic", 1.12f, vol * 0.72f));
            }
            case "frost" -> {
                later.accept(0.29f, () -> Sounds.playLoud("kill.thunder", 1.36f, vol * 0.70f));
                later.accept(0.48f, () -> Sounds.play(Sounds.vanilla("block.glass.break"), 1.45f, vol * 0.83f));
            }
            case "rune" -> {
                Sounds.playLoud("kill.shine", 0.90f, vol * 0.80f);
                later.accept(2.20f, () -> Sounds.playLoud("kill.gong", 1f, vol));
            }
            case "pixelate" -> {
                Sounds.playLoud("kill.magic", 1.3f, vol);
                Sounds.playLoud("kill.glitch", 1.4f, vol * 0.45f);
            }
            case "pixel_burst" -> {
                later.accept(0.26f, () -> Sounds.playLoud("kill.shatter", 1.35f, vol));   // blocks shatter
                later.accept(0.26f, () -> Sounds.playLoud("hit.boom", 1.1f, vol * 0.7f)); // shards scatter
            }
            case "midas" -> {
                Sounds.playLoud("kill.magic", 1.5f, vol);
                later.accept(1.82f, () -> Sounds.playLoud("kill.shatter", 0.91f, vol * 0.86f)); // statue crumbles
            }
            case "anvil" -> later.accept(0.550f, () -> Sounds.playLoud("kill.anvil", 1f, vol));
            case "dismember" -> {
                // The first three cut sounds use the times in KillStrikes.Dismember.CUT_AT, while
                // the closing hit at 0.820 is fixed here.
                float[] cuts = KillStrikes.Dismember.CUT_AT;
                later.accept(cuts[0], () -> Sounds.playLoud("kill.slash", 1.10f, vol));
                later.accept(cuts[1], () -> Sounds.playLoud("kill.slash", 1.30f, vol * 0.85f));
                later.accept(cuts[2], () -> Sounds.playLoud("hit.blade", 1.00f, vol * 0.90f));
                later.accept(0.820f, () -> {
                    Sounds.playLoud("hit.boom", 1.50f, vol * 0.55f);
                    Sounds.playLoud("hit.slice", 0.80f, vol * 0.80f);
                });
            }
            case "coffin" -> {
                Sounds.playLoud("kill.bell", 0.7f, vol);
                later.accept(1.820f, () -> Sounds.play(Sounds.vanilla("block.chest.close"), 0.6f, vol));
            }
            case "shark" -> {
                Sounds.play(Sounds.vanilla("entity.generic.splash"), 0.7f, vol * 0.60f);
                later.accept(0.80f, () -> Sounds.play(Sounds.vanilla("entity.player.splash.high_speed"), 0.80f, vol));
                later.accept(1.12f, () -> {
                    Sounds.play(Sounds.vanilla("entity.evoker_fangs.attack"), 0.70f, vol);
                    Sounds.playLoud("kill.crit", 0.75f, vol * 0.80f);
                });
                later.accept(1.52f, () -> Sounds.play(Sounds.vanilla("entity.player.splash.high_speed"), 0.65f, vol));
            }
            case "ufo" -> {
                Sounds.play(Sounds.vanilla("block.beacon.activate"), 1.60f, vol * 0.80f);
                later.accept(0.90f, () -> Sounds.play(Sounds.vanilla("block.beacon.power_select"), 1.40f, vol));
                later.accept(1.10f, () -> Sounds.playLoud("kill.ascend", 1.30f, vol * 0.70f));
                later.accept(2.70f, () -> Sounds.play(Sounds.vanilla("entity.enderman.teleport"), 0.60f, vol));
            }
            case "kraken" -> {
                Sounds.play(Sounds.vanilla("entity.generic.splash"), 0.60f, vol * 0.70f);
                later.accept(0.80f, () -> Sounds.play(Sounds.vanilla("entity.squid.squirt"), 0.60f, vol));
                later.accept(1.45f, () -> {
                    Sounds.play(Sounds.vanilla("entity.player.splash.high_speed"), 0.55f, vol);
                    Sounds.playLoud("kill.void", 0.80f, vol * 0.70f);
                });
                later.accept(2.50f, () -> Sounds.play(Sounds.vanilla("block.bubble_column.whirlpool_inside"), 0.80f, vol));
            }
            case "rocket" -> {
                Sounds.play(Sounds.vanilla("block.piston.extend"), 0.70f, vol);
                later.accept(0.50f, () -> Sounds.play(Sounds.vanilla("entity.tnt.primed"), 1.20f, vol));
                later.accept(1.20f, () -> {
                    Sounds.play(Sounds.vanilla("entity.firework_rocket.launch"), 0.60f, vol);
                    Sounds.playLoud("hit.boom", 0.70f, vol * 0.60f);
                });
                later.accept(2.75f, () -> Sounds.play(Sounds.vanilla("entity.firework_rocket.large_blast"), 1.0f, vol));
                later.accept(3.05f, () -> Sounds.play(Sounds.vanilla("entity.firework_rocket.twinkle"), 1.0f, vol));
            }
            case "flytrap" -> {
                Sounds.play(Sounds.vanilla("block.big_dripleaf.place"), 0.70f, vol);
                later.accept(0.45f, () -> Sounds.play(Sounds.vanilla("block.big_dripleaf.tilt_up"), 0.80f, vol));
                later.accept(1.02f, () -> {
                    Sounds.play(Sounds.vanilla("entity.evoker_fangs.attack"), 1.10f, vol);
                    Sounds.playLoud("kill.crit", 1.10f, vol * 0.70f);
                });
                // Three chewing sounds, 0.30 s apart.
                for (float at : new float[]{1.30f, 1.60f, 1.90f}) {
                    later.accept(at, () -> Sounds.play(Sounds.vanilla("entity.generic.eat"), 0.70f, vol));
                }
                later.accept(2.40f, () -> Sounds.play(Sounds.vanilla("entity.player.burp"), 0.80f, vol));
                later.accept(2.85f, () -> Sounds.play(Sounds.vanilla("block.grass.break"), 0.60f, vol));
            }
            case "ninja_frog" -> {
                Sounds.play(Sounds.vanilla("entity.illusioner.mirror_move"), 1.30f, vol * 0.80f);
                later.accept(0.55f, () -> Sounds.play(Sounds.vanilla("entity.frog.tongue"), 0.90f, vol));
                later.accept(0.70f, () -> Sounds.play(Sounds.vanilla("block.slime_block.place"), 1.0f, vol));
                later.accept(1.00f, () -> {
                    Sounds.play(Sounds.vanilla("entity.frog.eat"), 0.85f, vol);
                    Sounds.playLoud("kill.crit", 1.20f, vol * 0.60f);
                });
                later.accept(1.42f, () -> Sounds.play(Sounds.vanilla("entity.player.burp"), 1.25f, vol));
                later.accept(1.85f, () -> Sounds.play(Sounds.vanilla("entity.illusioner.mirror_move"), 1.05f, vol));
            }
            case "mimic" -> {
                Sounds.play(Sounds.vanilla("block.rooted_dirt.break"), 0.80f, vol);
                later.accept(0.33f, () -> Sounds.play(Sounds.vanilla("block.chest.open"), 1.50f, vol * 0.60f));
                later.accept(0.60f, () -> Sounds.play(Sounds.vanilla("block.chest.close"), 1.60f, vol * 0.50f));
                later.accept(0.82f, () -> Sounds.play(Sounds.vanilla("block.chest.close"), 1.45f, vol * 0.55f));
                // chomp: open wide, snap shut, crunch
                later.accept(0.95f, () -> Sounds.play(Sounds.vanilla("block.chest.open"), 0.70f, vol));
                later.accept(1.20f, () -> {
                    Sounds.play(Sounds.vanilla("block.chest.close"), 0.60f, vol);
                    Sounds.play(Sounds.vanilla("entity.evoker_fangs.attack"), 0.80f, vol);
                    Sounds.playLoud("kill.crit", 0.80f, vol * 0.80f);
                });
                // wet gurgles, then a burp
                later.accept(1.45f, () -> Sounds.play(Sounds.vanilla("entity.generic.eat"), 0.80f, vol));
                later.accept(1.70f, () -> Sounds.play(Sounds.vanilla("entity.generic.eat"), 0.70f, vol));
                later.accept(1.95f, () -> {
                    Sounds.play(Sounds.vanilla("entity.player.burp"), 0.80f, vol);
                    Sounds.playLoud("kill.coins", 1.0f, vol * 0.80f);
                });
                later.accept(2.35f, () -> Sounds.play(Sounds.vanilla("block.rooted_dirt.break"), 0.70f, vol));
            }
            default -> {
                Sounds.playLoud("hit.punch", 0.8f, vol);
                Sounds.playLoud("hit.boom", 0.9f, vol * 0.8f);
            }
        }
    }

    /**
     * Themed strikes use two fixed colors; otherwise col(0) and col(0.5). The shape receives
     * shake.f() directly.
     */
    private float lightning(class_243 p, float h, float s) {
        int c = color.followsTheme() ? 0xFFB6CAFF : col(0f);
        int glow = color.followsTheme() ? 0xFF7AA8FF : col(0.5f);
        Shapes.add(new KillStrikes.Lightning(p, h, s, c, glow, shake.f()));
        return 0.30f;                                               // screen shakes as it lands
    }

    /**
     * The standalone soul for victims without a voxel body: an orb starting at 55% of the victim's
     * height, rising on an eased curve to 3.2 above that point by age 2.6, then holding.
     */
    private float soul(class_243 p, float h, float s) {
        int c = col(0f);
        int c2 = col(0.5f);
        double y0 = p.field_1351 + h * 0.55;
        Shapes.add(new Shapes.Emitter(2.8f, (ctx, age, k, dt) -> {
            double y = y0 + 3.2 * Easing.outCubic(Math.min(1f, age / 2.6f)); // rises, slowing near the top
            // Fades over the last fifth of k: k = 0.9 gives a = 0.5, and k = 1 gives 0.
            float a = k > 0.8f ? 1f - (k - 0.8f) / 0.2f : 1f;
            ctx.sprite(Sprite.CORE, p.field_1352, y, p.field_1350, 0.22f * s, 0f, Colors.fade(0xFFFFFFFF, a));
            ctx.sprite(Sprite.GLOW, p.field_1352, y, p.field_1350, 0.70f * s, 0f, Colors.fade(Colors.withAlpha(c, 0.7f), a));
            // Two trail dots on opposite sides (i·π) of a 0.45·s circle that turns at 6 radians
            // per unit of age, each spawned with 80% chance per frame.
            for (int i = 0; i < 2; i++) {
                double ang = age * 6.0 + i * Math.PI;
                double r = 0.45 * s;
                if (random.nextFloat() < 0.8f)
                    Fx.spawn().at(p.field_1352 + Math.cos(ang) * r, y - 0.1, p.field_1350 + Math.sin(ang) * r)
                            .vel(0, -0.2, 0).drag(0.95f)
                            .sprite(Sprite.DOT).size(0.05f * s, 0f).life(0.6f)
                            .color(i == 0 ? c : c2);
            }
            // The halo appears from age 1.2 and fades in over 0.4, so at age 1.4 it is at half
            // strength, times the overall fade a.
            if (age > 1.2f) {
                float hk = Math.min(1f, (age - 1.2f) / 0.4f) * a;
                circle(ctx, new class_243(p.field_1352, y + 0.42 * s, p.field_1350), 0.26f * s, 0.035f, Colors.fade(0xFFFFE08A, hk));
            }
        }));
        return 0.30f;
    }

    /**
     * Dust blows horizontally away from the viewer: toPlayer negated with y dropped, then
     * normalized.
     */
    private float disintegrate(class_243 p, float h, float w, class_243 toPlayer, float s) {
        class_243 away = new class_243(-toPlayer.field_1352, 0, -toPlayer.field_1350).method_1029();
        int c = col(0f);
        Shapes.add(new Shapes.Emitter(1.3f, (ctx, age, k, dt) -> {
            // The emitting band sweeps from the top of the victim down to p's height by age 1.15
            // and stays there until the emitter ends at 1.3.
            double band = p.field_1351 + h * (1.0 - Math.min(1f, age / 1.15f));
            // The particle count scales with frame time, so the rate stays near 260 per unit of
            // dt; dt = 0.05 gives 13.
            int n = (int) Math.ceil(dt * 260.0f);
            for (int i = 0; i < n; i++) {
                double x = p.field_1352 + (random.nextDouble() - 0.5) * w * 1.1;
                double y = band + (random.nextDouble() - 0.5) * 0.25;
                double z = p.field_1350 + (random.nextDouble() - 0.5) * w * 1.1;
                class_243 v = away.method_1021(0.6 + random.nextDouble() * 1.2)
                        .method_1031((random.nextDouble() - 0.5) * 0.5, 0.25 + random.nextDouble() * 0.4, (random.nextDouble() - 0.5) * 0.5);
                // One particle in four takes the main tone; the rest get a random blend of two
                // fixed colors.
                int cc = random.nextInt(4) == 0 ? c : Colors.lerp(0xFF3A3530, 0xFF9C8E80, random.nextFloat());
                Fx.spawn().at(x, y, z).vel(v.field_1352, v.field_1351, v.field_1350).drag(0.97f).gravity(-0.15f)
                        .sprite(Sprite.SQUARE).additive(false).size((0.025f + random.nextFloat() * 0.03f) * s, 0f)
                        .spin(random.nextFloat() * 6f, (random.nextFloat() - 0.5f) * 4f)
                        .life(1.6f + random.nextFloat() * 0.9f).color(cc).fade(0f, 0.6f);
            }
        }));
        return 0.30f;
    }

    /**
     * frost builds KillCold, while ice and shatter build KillIce with the shatter flag. victim is
     * null for the standalone shapes added when there is no class_1309.
     */
    private Shapes.Shape cold(String mode, class_243 pos, float height, float width, float size, KillVictim victim) {
        int ice = color.followsTheme() ? 0xFF76CBFA : col(0f);
        int white = color.followsTheme() ? 0xFFF1FBFF : Colors.mixWhite(col(0.5f), 0.72f);
        if (mode.equals("frost"))
            return new KillCold(pos, height, width, size, shake.f(), ice, white, victim);
        return new KillIce(pos, height, width, size, shake.f(), ice, mode.equals("shatter"), victim);
    }

    /**
     * A closed ring of 28 segments: i runs up to n, so the last point lands on the first. Each
     * segment draws a glow ribbon three times as wide at 0.30 fade beneath a thin full-color one.
     */
    private static void circle(Shapes.Ctx ctx, class_243 c, float r, float w, int color) {
        int n = 28;
        class_243 prev = null;
        for (int i = 0; i <= n; i++) {
            double a = i * Math.PI * 2 / n;
            class_243 q = c.method_1031(Math.cos(a) * r, 0, Math.sin(a) * r);
            if (prev != null) {
                ctx.ribbon(prev, q, w * 3f, w * 3f, Colors.fade(color, 0.30f), Colors.fade(color, 0.30f));
                ctx.ribbon(prev, q, w, w, color, color);
            }
            prev = q;
        }
    }

    private class_243 randomDir() {
        double u = random.nextDouble() * 2 - 1, th = random.nextDouble() * Math.PI * 2, s = Math.sqrt(1 - u * u);
        return new class_243(s * Math.cos(th), u, s * Math.sin(th));
    }

    // full-screen flash after a kill
    public static void renderOverlay(class_332 ctx) {
        KillEffects k = Wifi.modules() == null ? null : Wifi.modules().get(KillEffects.class);
        if (k == null || !k.isEnabled() || !k.flash.on()) return;
        float age = (float) (Frame.time() - k.flashStart);
        if (age < 0 || age >= 0.30f) return;
        float sw = ctx.method_51421(), sh = ctx.method_51443();
        float a = 0.32f * (1f - age / 0.30f);
        Ui.rect(ctx, 0, 0, sw, sh, 0f, Colors.withAlpha(Colors.mixWhite(k.flashColor, 0.65f), a));
    }
}
