package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.Combat;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.FileSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.CustomSounds;
import com.lannevex.wifiVisuals.client.core.util.Sounds;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3417;

/**
 * HitSounds — plays a pitched sound from the pool below when you hit something;
 * {@code custom} plays a file from the custom sounds folder. Can hold the sound
 * until the server confirms the hit, and mute the vanilla attack and hurt sounds.
 */
@Environment(EnvType.CLIENT)
public class HitSounds extends com.lannevex.wifiVisuals.client.core.module.Module {
    private static final Random RANDOM = new Random();

    /** The built-in pool. `mc_*` are Minecraft's own hits. */
    private static final String[] POOL = {
            "mc_hit", "mc_crit",
            "bell", "bonk2", "bubble2", "crit", "thump",
            "get", "heavy", "magic", "pok", "tick", "ting", "ting2",
            "kalimba", "mbira", "celesta", "sparkle",
            "smite", "zeus", "halo",
            "slice", "ricochet", "scratch", "squeak", "snap",
            "glitch", "wub", "thunder", "reward", "powerup",
            "punch", "smack", "bonk", "bass", "boom", "clang", "blade",
            "ding", "plink", "glass", "hitmarker", "tap",
            "pop", "laser", "zap", "retro",
            "crystal", "bubble", "thock", "coin", "woodblock", "undertale" };

    /** Default hit sound, also played when a custom file can't be played. */
    private static final String FALLBACK = "kalimba";

    public final ModeSetting sound = add(new ModeSetting("sound", FALLBACK,
            join(POOL, "custom")));
    public final FileSetting file = (FileSetting) add(new FileSetting("file"))
            .visibleIf(() -> sound.is("custom"));

    // Critical hit handling — its own sound, or the hit pitched up/down/echoed.
    public final ModeSetting critMode = add(new ModeSetting("crit_mode", "higher",
            "same", "higher", "lower", "double", "other"));
    /** How far the crit shifts in semitones (12 = one octave). */
    public final NumberSetting critShift = (NumberSetting) add(new NumberSetting("crit_shift", 5, 1, 12, 1))
            .visibleIf(() -> critMode.is("higher") || critMode.is("lower"));
    public final ModeSetting critSound = (ModeSetting) add(new ModeSetting("crit_sound", "sparkle",
            join(POOL, "custom")))
            .visibleIf(() -> critMode.is("other"));
    /** A custom file to play on crits. */
    public final FileSetting critFile = (FileSetting) add(new FileSetting("crit_file"))
            .visibleIf(() -> critMode.is("other") && critSound.is("custom"));
    /** Open the sounds folder in the file manager so you can drop files in. */
    public final BoolSetting openFolder = add(new BoolSetting("open_folder", false));
    public final BoolSetting muteVanilla = add(new BoolSetting("mute_vanilla", true));
    /** Silence victims' hurt sounds. */
    public final BoolSetting muteHurt = add(new BoolSetting("mute_hurt", true));
    /**
     * Hold our sound until the server confirms the hit (an attack sound, or the
     * victim taking damage). No hit → no sound.
     */
    public final BoolSetting cancelSound = add(new BoolSetting("cancel_sound", true));
    public final NumberSetting volume = add((NumberSetting) new NumberSetting("volume", 1.0, 0.0, 3.0, 0.05)
            .section("wifi.section.details"));
    public final NumberSetting pitch = add(new NumberSetting("pitch", 1.0, 0.5, 2.0, 0.05));

    /** How successive hits step the pitch. Combo = steps up each hit. */
    public final ModeSetting pitchMode = add(new ModeSetting("pitch_mode", "combo",
            "fixed", "random", "combo", "scale", "melody"));
    /** Semitones per combo hit (1 = chromatic, 2 = whole tones for a warmer run). */
    public final NumberSetting step = (NumberSetting) add(new NumberSetting("step", 1, 1, 4, 1))
            .visibleIf(() -> pitchMode.is("combo"));
    /** Hits before the combo returns to the base pitch. */
    public final NumberSetting resetAfter = (NumberSetting) add(new NumberSetting("reset_after", 10, 3, 24, 1))
            .visibleIf(() -> pitchMode.is("combo"));
    /** Loop the combo after reaching the end; off holds the last step. */
    public final BoolSetting restart = (BoolSetting) add(new BoolSetting("restart", true))
            .visibleIf(() -> pitchMode.is("combo"));

    /** Combo pitch follows the entity you're hitting — each target its own run. */
    public final BoolSetting perTarget = (BoolSetting) add(new BoolSetting("combo_per_target", true))
            .visibleIf(this::comboPitch);
    /** Reset the combo after combo_reset seconds without a hit. */
    public final BoolSetting comboTimeout = (BoolSetting) add(new BoolSetting("combo_timeout", false))
            .visibleIf(this::comboPitch);
    public final NumberSetting comboReset = (NumberSetting) add(new NumberSetting("combo_reset", 3.0, 0.4, 10.0, 0.1)
            .unit("s")).visibleIf(() -> comboPitch() && comboTimeout.on());
    public final BoolSetting onlyLiving = add(new BoolSetting("only_living", true));
    public final BoolSetting onlyPlayers = add(new BoolSetting("only_players", false));

    /** Major pentatonic over two octaves, in semitones. */
    private static final int[] SCALE = { 0, 2, 4, 7, 9, 12, 14, 16, 19, 21, 24 };
    /** A looping phrase, in semitones. */
    private static final int[] MELODY = { 0, 4, 7, 12, 11, 7, 9, 4, 5, 9, 12, 16, 14, 12, 7, 11 };

    private static String[] join(String[] base, String extra) {
        String[] out = new String[base.length + 1];
        System.arraycopy(base, 0, out, 0, base.length);
        // "custom" is always the last mode.
        out[out.length - 1] = extra;
        return out;
    }

    public HitSounds() {
        super("hit_sounds", Category.ENTITY, "bell");
    }

    private int combo;
    private int comboTarget = Integer.MIN_VALUE;
    private long lastHit;
    private long lastAttack;
    /** The last victim — for muting its hurt sound. */
    private double lastX, lastY, lastZ;
    private int lastTargetId = Integer.MIN_VALUE;
    private final Random random = new Random();

    /** Combo pitch is in play (not fixed/random) — gates the combo subsettings. */
    private boolean comboPitch() {
        // combo, scale and melody all count as combo pitch.
        return !pitchMode.is("fixed") && !pitchMode.is("random");
    }

    @Override
    public String suffix() {
        return sound.is("custom")
                ? file.modeName(file.get())
                : sound.modeName(sound.get());
    }

    @Override
    public void onEnable() { refreshFiles(); remember(); }

    // What was last heard — so the menu only replays a sound when it changes.
    private String heardSound, heardFile, heardCrit;

    @Override
    public void onTick() {
        if (mc.field_1724 == null) return;
        if (openFolder.on()) { openFolder.set(false); CustomSounds.openFolder(); }
        if (mc.field_1724.field_6012 % 10 == 0 || mc.field_1755 != null) refreshFiles();
        if (!waiting.isEmpty()) confirmByHurt();
        // choosing another sound (or changing the crit) previews it right away,
        // but only while a screen is open.
        if (mc.field_1755 != null && heardSound != null) {
            // heardSound is null until the first remember, so enabling never triggers a preview. A
            // sound or file change previews the hit; otherwise a crit change previews the crit.
            if (!sound.get().equals(heardSound) || !file.get().equals(heardFile)) playHit(pitch.f());
            else if (!critKey().equals(heardCrit)) playCrit(pitch.f());
        }
        // Runs every tick, so changes made with no screen open are absorbed silently.
        remember();
    }

    private void remember() {
        heardSound = sound.get();
        heardFile = file.get();
        heardCrit = critKey();
    }

    private String critKey() {
        // Joins every crit setting, so changing any one of them counts as a change.
        return critMode.get() + "|" + critShift.i() + "|" + critSound.get() + "|" + critFile.get();
    }

    /** Pick up files dropped into the sounds folder. */
    private void refreshFiles() {
        List<String> files = CustomSounds.files();
        file.setFiles(files);
        critFile.setFiles(files);
    }

    /**
     * Advance (or start) the combo run for this target and time. A new target,
     * a pause longer than {@code comboReset}, or (with neither per-target nor
     * timeout on) more than 3 seconds without a hit drops back to the base
     * pitch. Returns the new 1-based combo count.
     */
    private int nextCombo(class_1297 target, long now) {
        boolean newTarget = perTarget.on() && target.method_5628() != comboTarget;
        boolean dead = target instanceof class_1309 le && (!le.method_5805() || le.method_6032() <= 0);
        // comboReset is in seconds; 3.0 means a gap of more than 3000 ms.
        boolean paused = comboTimeout.on() && now - lastHit > comboReset.d() * 1000.0;
        // With neither option on, a fixed 3000 ms gap still resets the run, so the combo can't
        // climb forever.
        if (!perTarget.on() && !comboTimeout.on() && now - lastHit > 3000) paused = true;
        // The first hit after enabling (combo 0), a new target, or a pause all restart the run at
        // 1.
        combo = newTarget || paused || combo == 0 ? 1 : combo + 1;
        // a killing hit ends the run — the next target starts at the base pitch
        // instead of inheriting a high combo level.
        comboTarget = dead ? Integer.MIN_VALUE : target.method_5628();
        lastHit = now;
        return combo;
    }

    @Override
    public Play preview() { return Plays.hits(this); }

    /** Records the swing; plays right away unless it is held for confirmation. */
    @Override
    public void onAttack(class_1297 target) {
        if (onlyLiving.on() && !(target instanceof class_1309)) return;
        if (onlyPlayers.on() && !(target instanceof class_1657)) return;
        long now = System.currentTimeMillis();
        // Opens the MUTE_WINDOW watch in mutes. Targets filtered out above never open it.
        lastAttack = now;
        // remember the victim for mute_hurt
        lastTargetId = target.method_5628();
        lastX = target.method_23317();
        lastY = target.method_23318() + target.method_17682() * 0.5;
        lastZ = target.method_23321();

        boolean crit = Combat.lastWasCrit();

        // hold the record until a confirming sound arrives (player.attack.strong/
        // .weak/.sweep/.crit → hit; .nodamage → dropped, plays nothing). Without
        // an attack sound, the swing is confirmed when the victim takes damage.
        if (cancelSound.on() && !Stage.previewing()) {
            Swing w = new Swing();
            w.target = target;
            w.crit = crit;
            w.at = now;
            // Snapshot at swing time. confirmByHurt accepts only a later rise above it (or any
            // qualifying value when it started at 0), so an earlier hit's leftover value does not
            // confirm this swing.
            w.hurtBefore = target instanceof class_1309 le ? le.field_6235 : 0;
            waiting.addLast(w);
            while (waiting.size() > 8) waiting.removeFirst();
            return;
        }
        hitSound(target, crit, now);
    }

    /** The next pending swing, dropping ones too old to belong to anything. */
    private Swing oldestWaiting(long now) {
        // Entries are appended in time order, so stale ones are always at the front. Anything
        // older than 900 ms is dropped.
        while (!waiting.isEmpty() && now - waiting.peekFirst().at > CONFIRM_WINDOW)
            waiting.removeFirst();
        return waiting.peekFirst();
    }

    /** The swing being confirmed right now, and when the server last sent our attack sounds. */
    private Swing confirmedNow;
    private long serverSoundsAt;

    /**
     * Marks a held swing as landed and plays its sound a frame later; the
     * pitch is picked then, so the combo follows the hits that landed.
     */
    private void confirm(Swing w) {
        // A swing can be reached from both the attack-sound path and the hurt path. This guard
        // makes it play once.
        if (w.confirmed) return;
        w.confirmed = true;
        // Leaves the deque so oldestWaiting can't hand it to a later sound. confirmedNow keeps it
        // reachable until the deferred play, so a crit sound arriving in the same frame still
        // upgrades this swing instead of confirming the next one.
        waiting.remove(w);
        confirmedNow = w;
        Shapes.later(0, () -> {
            // Cleared only if no newer confirm has replaced it in the meantime.
            if (confirmedNow == w) confirmedNow = null;
            // Once the server's attack sound is heard, its crit verdict replaces the client-side
            // guess taken at swing time.
            hitSound(w.target, w.attackHeard ? w.critHeard : w.crit, System.currentTimeMillis());
        });
    }

    /**
     * Confirms held swings whose victim takes fresh damage. Skipped while the
     * server has recently sent attack sounds, which confirm swings themselves —
     * otherwise a hit could play twice.
     */
    private void confirmByHurt() {
        long now = System.currentTimeMillis();
        oldestWaiting(now); // purge stale records
        // Within 30 000 ms of any attack sound from our swings, hurt-based confirmation is off.
        if (now - serverSoundsAt < 30_000) return;
        // Iterates over a copy because confirm removes entries from waiting.
        for (Swing w : waiting.toArray(new Swing[0])) {
            if (w.target instanceof class_1309 le
                    && le.field_6235 >= 9
                    && (w.hurtBefore == 0 || le.field_6235 > w.hurtBefore))
                confirm(w);
        }
    }

    private void hitSound(class_1297 target, boolean crit, long now) {
        // n is zero-based, so the first hit of every run plays the base pitch (at 0, SCALE[0] and
        // MELODY[0] are all 0).
        int n = nextCombo(target, now) - 1;
        float base = pitch.f();
        float p = switch (pitchMode.get()) {
            case "combo" -> {
                // Math.max keeps the modulo below from dividing by zero even if the setting ever
                // went under 1.
                int hits = Math.max(1, resetAfter.i());
                // With reset_after 10 and restart on, the 11th hit (n = 10) wraps to at = 0 and
                // returns to base pitch. With restart off, every later hit stays at at = 9.
                int at = restart.on() ? n % hits : Math.min(n, hits - 1);
                // The result is clamped to 0.5..2. For example, step 1, base 1.0, at 9 gives
                // 2^(9/12) ≈ 1.68, while step 4, at 9 gives 2^3 = 8, which is held at 2.
                yield Math.max(0.5f, Math.min(2f, base * (float) Math.pow(2.0, (at * step.f()) / 12.0)));
            }
            case "scale" -> Sounds.semitones(base, SCALE[n % SCALE.length]);
            case "melody" -> Sounds.semitones(base, MELODY[n % MELODY.length]);
            case "random" -> base * (0.94f + random.nextFloat() * 0.12f);
            default -> base;
        };
        if (crit) playCrit(p); else playHit(p);
    }

    private void playKey(String key, float p, float vol) {
        if (key.startsWith("mc_")) {
            // Minecraft's own hits live under sounds/entity/player/attack/ —
            // strong1-6 (hits) / crit1-3. Fall back to the vanilla event if the
            // file can't be played.
            boolean crit = key.equals("mc_crit");
            // Variants 1..6 for strong, 1..3 for crit.
            int variant = 1 + RANDOM.nextInt(crit ? 3 : 6);
            class_2960 file = class_2960.method_60656(
                    "sounds/entity/player/attack/" + (crit ? "crit" : "strong") + variant + ".ogg");
            if (CustomSounds.playResource(file, p, vol)) return;
            Sounds.play(crit ? class_3417.field_15016
                    : class_3417.field_14840, p, Math.min(1f, vol));
            return;
        }
        // Pool names map to "hit." + key, e.g. "hit.bell".
        Sounds.playLoud("hit." + key, p, vol);
    }

    private void playHit(float p) {
        float vol = volume.f();
        if (sound.is("custom")) {
            if (CustomSounds.play(file.get(), p, vol)) return;
            // An unplayable custom file falls back to FALLBACK.
            playKey(FALLBACK, p, vol);
            return;
        }
        playKey(sound.get(), p, vol);
    }

    /** A critical hit — shift its pitch, play its own, or just run it twice. */
    private void playCrit(float p) {
        // crit_shift 5 gives 2^(5/12) ≈ 1.335. With p 1.6, "higher" gives 2.14, which is clamped
        // to 2.
        float shift = (float) Math.pow(2.0, critShift.d() / 12.0);
        switch (critMode.get()) {
            case "higher" -> playHit(Math.min(2f, p * shift));
            case "lower" -> playHit(Math.max(0.5f, p / shift));
            case "double" -> {
                playHit(p);
                // 1.4983 ≈ 2^(7/12). The second note is clamped at 2 and plays after the delay
                // given to Shapes.later.
                float second = Math.min(2f, p * 1.4983f); // a fifth up
                Shapes.later(0.075f, () -> playHit(second));
            }
            case "other" -> {
                float vol = volume.f();
                if (critSound.is("custom")) {
                    // If the crit file can't play, the normal hit sound plays (which may itself
                    // fall back).
                    if (!CustomSounds.play(critFile.get(), p, vol)) playHit(p);
                } else {
                    playKey(critSound.get(), p, vol);
                }
            }
            default -> playHit(p); // "same"
        }
    }

    /** One in-flight hit awaiting the server's confirmation. */
    @Environment(EnvType.CLIENT)
    private static final class Swing {
        class_1297 target;
        boolean crit, critHeard, attackHeard, confirmed;
        long at;
        int hurtBefore;
    }

    private final ArrayDeque<Swing> waiting = new ArrayDeque<>();

    /** How long a held swing waits for confirmation, in ms. */
    private static final long CONFIRM_WINDOW = 900;

    /** How long after a swing the game's attack and hurt sounds are watched, in ms. */
    private static final long MUTE_WINDOW = 1200;

    /**
     * Whether a vanilla attack or hurt sound should be muted. Only watched
     * shortly after one of our swings; an attack sound from our own swing also
     * confirms the held hit.
     */
    public static boolean mutes(class_1113 sound) {
        if (Sounds.playingOwn()) return false; // our own Sounds calls are never ours to mute
        class_2960 id = sound.method_4775();
        // Only sounds in the "minecraft" namespace are considered; a null id is never muted.
        if (id == null || !id.method_12836().equals("minecraft")) return false;
        String path = id.method_12832();
        boolean attack = path.startsWith("entity.player.attack.");
        // Matches paths such as "entity.<name>.hurt" and "entity.<name>.hurt_<suffix>".
        boolean hurt = path.startsWith("entity.")
                && (path.endsWith(".hurt") || path.contains(".hurt_"));
        if (!attack && !hurt) return false;
        HitSounds h = Wifi.modules() == null ? null
                : Wifi.modules().get(HitSounds.class);

        if (h == null || !h.isEnabled() || mc.field_1724 == null) return false;
        // Everything we react to here follows a swing — so only a recent swing
        // earns the watch.
        if (System.currentTimeMillis() - h.lastAttack > MUTE_WINDOW) return false;
        if (attack) {
            // Counts as ours when method_4787() is true, or when it is within 4 of a point 1 above
            // the player (squared distance under 16).
            boolean mine = sound.method_4787()
                    || near(sound, mc.field_1724.method_23317(), mc.field_1724.method_23318() + 1,
                    mc.field_1724.method_23321(), 4);
            if (mine && h.cancelSound.on()) {
                long now = System.currentTimeMillis();
                // Stamped on every attack sound from our swings, which pauses hurt-based
                // confirmation in confirmByHurt.
                h.serverSoundsAt = now;
                // "nodamage" is the server saying this swing missed — the
                // record dies here instead of waiting out the window.
                if (path.equals("entity.player.attack.nodamage")) {
                    Swing w = h.oldestWaiting(now);
                    if (w != null) h.waiting.remove(w);
                    // "nodamage" is never muted, even with mute_vanilla on.
                    return false;
                }
                // a landing attack sound confirms the swing; our held sound
                // follows a frame later.
                boolean landed = path.equals("entity.player.attack.strong")
                        || path.equals("entity.player.attack.weak")
                        || path.equals("entity.player.attack.crit")
                        || path.equals("entity.player.attack.sweep");
                // prefer the swing being confirmed right now, else the oldest held one
                Swing w = !landed ? null
                        : h.confirmedNow != null ? h.confirmedNow : h.oldestWaiting(now);
                if (w != null) {
                    w.attackHeard = true;
                    if (path.equals("entity.player.attack.crit")) w.critHeard = true;
                    h.confirm(w);
                }
            }
            // anything that isn't our swing is someone else's sound to hear
            return h.muteVanilla.on() && mine;
        }
        // The hurt check uses a radius of 1.1 around a point 0.9 above the player.
        if (!h.muteHurt.on()) return false;
        // our own hurt sounds pass
        if (near(sound, mc.field_1724.method_23317(), mc.field_1724.method_23318() + 0.9,
                mc.field_1724.method_23321(), 1.1))
            return false;
        int listId = h.lastTargetId;
        class_1297 last = mc.field_1687 == null ? null
                : mc.field_1687.method_8469(listId);
        // near where the victim was at the swing, or where it is now
        if (near(sound, h.lastX, h.lastY, h.lastZ, 3.5)) return true;
        if (last != null)
            return near(sound, last.method_23317(), last.method_23318() + last.method_17682() * 0.5,
                    last.method_23321(), 3);
        return false;
    }

    private static boolean near(class_1113 s, double x, double y, double z, double r) {
        double dx = s.method_4784() - x, dy = s.method_4779() - y, dz = s.method_4778() - z;
        // Squared distances avoid a sqrt. Strict <, so a sound exactly r away is not near.
        return dx * dx + dy * dy + dz * dz < r * r;
    }
}
