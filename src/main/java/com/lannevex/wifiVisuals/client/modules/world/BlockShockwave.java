package com.lannevex.wifiVisuals.client.modules.world;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.LivePreview;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.HiddenBlocks;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_777;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A shockwave that runs through the blocks around a player's feet. Jumping or
 * landing (see {@code trigger}) lifts the surrounding top blocks, which rise
 * and settle back down one after another.
 *
 * <p>The lifted blocks are real blocks: while a wave runs they are hidden
 * through {@link HiddenBlocks} and drawn from their own models instead. If the
 * module is turned off mid-animation, every hidden block is put back at once.
 *
 * <p>Each column raises its topmost block that has a collision shape and
 * nothing above it; the block's outline shape bounds its outline and sides.
 * Besides the blocks the module draws an optional outline, coloured sides, a
 * ground glow under moving blocks, debris chips, a flat ring and an optional
 * camera shake. {@link #preview} stages {@link Plays#jumps(BlockShockwave)}
 * on grass stand-in blocks without hiding anything.
 *
 * <p>Settings:
 * <ul>
 *   <li>{@code trigger} - what launches a wave: "jump", "land" or "both".</li>
 *   <li>{@code wave_style} - "enhanced" or "classic".</li>
 *   <li>{@code pattern} - the wave shape: "ring", "ripple" (repeating,
 *       decaying crests), "spiral" (a sweep once around from behind the
 *       facing), "burst" (scattered random pops), "crater" (a low center and
 *       a high rim) or "forward" (a wedge along your facing).</li>
 *   <li>{@code radius} - how far the wave spreads, in blocks.</li>
 *   <li>{@code height} - how far blocks rise, in blocks.</li>
 *   <li>{@code speed} - how fast the wave travels.</li>
 *   <li>{@code others} - everyone's waves, not just yours.</li>
 *   <li>{@code tilt} - blocks lean along the slope of their rise.</li>
 *   <li>{@code debris} - block-colored bits kicked up as each block pops.</li>
 *   <li>{@code underglow} - fading glow on the ground under moving blocks.</li>
 *   <li>{@code sides} - colored walls: none / glow / solid / rainbow / block color.</li>
 *   <li>{@code shake} - a small camera kick when the wave goes off.</li>
 *   <li>{@code outline} - draw an edge around each raised block.</li>
 *   <li>{@code color} - the accent color of ring, glow, sides and outline.</li>
 *   <li>{@code ring} - a flat ring spreading from the center.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public class BlockShockwave extends com.lannevex.wifiVisuals.client.core.module.Module {

    public final ModeSetting trigger = add(
            new ModeSetting("trigger", "jump", "jump", "land", "both"));
    public final ModeSetting waveStyle = add(
            new ModeSetting("wave_style", "enhanced", "enhanced", "classic"));
    public final ModeSetting pattern = (ModeSetting) add(
                    new ModeSetting("pattern", "ring",
                            "ring", "ripple", "spiral", "burst",
                            "crater", "forward"))
            .visibleIf(() -> !classic());
    public final NumberSetting radius =
            add(new NumberSetting("radius", 4.5, 2, 9, 0.5));
    public final NumberSetting height =
            add(new NumberSetting("height", 0.45, 0.1, 0.9, 0.05));
    public final NumberSetting speed =
            add(new NumberSetting("speed", 9, 3, 20, 0.5));
    public final BoolSetting others = add(new BoolSetting("others", false));
    public final BoolSetting tilt = (BoolSetting) add((BoolSetting) new BoolSetting("tilt", true)
            .section("wifi.section.style"))
            .visibleIf(() -> !classic());
    public final BoolSetting debris = (BoolSetting) add(
            new BoolSetting("debris", true))
            .visibleIf(() -> !classic());
    public final BoolSetting underglow = (BoolSetting) add(
            new BoolSetting("underglow", true))
            .visibleIf(() -> !classic());
    public final ModeSetting sides = add(
            new ModeSetting("sides", "glow", "none", "glow", "solid", "rainbow", "block_color"));
    public final NumberSetting sideOpacity =
            (NumberSetting) add(new NumberSetting("side_opacity", 0.65, 0.1, 1.0, 0.05))
                    .visibleIf(() -> !sides.is("none"));
    public final BoolSetting shake =
            add(new BoolSetting("shake", false));
    public final BoolSetting outline = add(new BoolSetting("outline", true));
    public final ColorSetting color = add(new ColorSetting("color", 0xFFFFFFFF, true));
    public final NumberSetting width = (NumberSetting) add(
                    new NumberSetting("width", 1.0, 0.4, 3, 0.1))
            .visibleIf(outline::on);
    public final BoolSetting glowLines = (BoolSetting) add(new BoolSetting("glow", true))
            .visibleIf(outline::on);
    public final BoolSetting ring = add(new BoolSetting("ring", true));

    public BlockShockwave() {
        super("block_shockwave", Category.WORLD, "wave");
    }

    @Override
    public String suffix() {
        return classic() ? waveStyle.modeName("classic") : pattern.modeName(pattern.get());
    }

    /** Time for one block to pop out or settle back in. */
    private static final float POP_TIME = 0.36f;
    private static final int MAX_WAVES = 6;

    /**
     * These ids are stored in Wave.pattern. CLASSIC has no case in start's switch, so it takes the
     * ring's delay and amplitude; height uses lift for it.
     */
    private static final int RING = 0, RIPPLE = 1, SPIRAL = 2, BURST = 3,
            CRATER = 4, FORWARD = 5, CLASSIC = 6;

    private final Scene.Local<List<Wave>> waveLists = Scene.local(ArrayList::new);
    private final Scene.Local<Map<Integer, float[]>> trackedMaps = Scene.local(HashMap::new);
    private final Random random = new Random();
    private class_638 lastWorld;
    private final class_2338.class_2339 mut = new class_2338.class_2339();
    private final class_2338.class_2339 above = new class_2338.class_2339();

    /** Put any still-risen blocks back and forget all waves. */
    @Override
    public void onDisable() {
        // Release before clearing; dropping a wave without release would leave its blocks hidden.
        for (Wave w : waveLists.get()) {
            w.release();
        }
        waveLists.get().clear();
        trackedMaps.get().clear();
    }

    public boolean classic() {
        return waveStyle.is("classic");
    }

    private int patternId() {
        if (classic()) {
            return CLASSIC;
        }
        return switch (pattern.get()) {
            case "ripple" -> RIPPLE;
            case "spiral" -> SPIRAL;
            case "burst" -> BURST;
            case "crater" -> CRATER;
            case "forward" -> FORWARD;
            default -> RING;
        };
    }

    @Override
    public Play preview() {
        return Plays.jumps(this);
    }

    @Override
    public void onTick() {
        // A new world has nothing risen; drop all waves.
        if (mc.field_1687 != lastWorld && !Scene.preview()) {
            // Waves are dropped without release here; HiddenBlocks.clear() un-hides everything at
            // once instead. The preview never resets lastWorld or the waves.
            lastWorld = mc.field_1687;
            waveLists.get().clear();
            HiddenBlocks.clear();
        }
        class_1657 me = Stage.self();
        if (mc.field_1687 == null || me == null) {
            return;
        }
        Map<Integer, float[]> tracked = trackedMaps.get();
        if (tracked.size() > 128) {
            tracked.clear(); // keep the per-player state from growing unbounded
        }
        if (others.on()) {
            for (class_1297 e : Stage.entities()) {
                // Players at or past the 48 * 48 bound are skipped. Only the viewer passes self =
                // true, which is what allows the camera shake.
                if (!(e instanceof class_1657 p) || me.method_5858(e) >= 48 * 48) {
                    continue;
                }
                track(p, p == me);
            }
        } else {
            track(me, true);
            class_1657 dummy = LivePreview.dummy();
            if (dummy != null) {
                track(dummy, false); // the live preview's stand-in player
            }
        }
    }

    /** Watch a player's jumps/landings and launch waves accordingly. */
    private void track(class_1657 p, boolean self) {
        // New entries start grounded, with no air time, at the current Y. The map is cleared
        // wholesale past 128 entries, so a player who is mid-air at that moment is treated as
        // having just left the ground.
        float[] s = trackedMaps.get().computeIfAbsent(p.method_5628(),
                /* [onGround, airTicks, peakY] */
                k -> new float[]{1, 0, (float) p.method_23318()});
        boolean ground = p.method_24828();
        boolean wasGround = s[0] > 0.5f;
        if (!ground) {
            s[1]++;
            s[2] = Math.max(s[2], (float) p.method_23318());
        }
        double vy = p.method_23318() - Mc.lastY(p);
        // A jump needs the ground-to-air edge plus upward motion of more than 0.05 blocks since
        // Mc.lastY, so walking off a ledge doesn't count.
        if (wasGround && !ground && vy > 0.05 && !trigger.is("land")
                && !p.method_7325()) {
            start(p, 1, false, self);
        }
        // A landing needs more than 6 tracked ticks in the air, so steps and short hops don't fire
        // one.
        if (!wasGround && ground && s[1] > 6 && !trigger.is("jump")
                && !p.method_7325()) {
            // Fall of 3 blocks: 0.60 + 0.36 = 0.96. The 0.55 cap is reached at about 4.6 blocks,
            // for a maximum of 1.15. A jump is always 1.
            float fall = s[2] - (float) p.method_23318();
            // snappy baseline plus a punch that grows with the fall height
            start(p, 0.60f + Math.min(0.55f, Math.max(0, fall) * 0.12f), true, self);
        }
        // The peak resets only while grounded, so the next fall is measured from the highest point
        // in the air.
        if (ground) {
            s[1] = 0;
            s[2] = (float) p.method_23318();
        }
        s[0] = ground ? 1 : 0;
    }

    /** Start a wave around the player, sampling which blocks will move. */
    private void start(class_1657 p, float strength, boolean landing, boolean self) {
        class_638 world = mc.field_1687;
        if (world == null) {
            return;
        }
        int pat = patternId();
        double cx = p.method_23317(), cz = p.method_23321();
        // anchor the surface at the player's feet column
        int groundY = class_3532.method_15357(p.method_23318() - 0.5);
        // the forward wedge needs more reach
        float r = radius.f() * (pat == FORWARD ? 1.8f : 1f);
        float sp = speed.f();
        int ir = class_3532.method_15386(r);
        int fx = class_3532.method_15357(cx), fz = class_3532.method_15357(cz);
        float yaw = (float) Math.toRadians(p.method_36454());
        // Yaw 0 gives (0, 1), facing +Z.
        float lookX = -class_3532.method_15374(yaw), lookZ = class_3532.method_15362(yaw);
        List<Raised> blocks = new ArrayList<>();
        float latest = 0;
        for (int dx = -ir; dx <= ir; dx++) {
            for (int dz = -ir; dz <= ir; dz++) {
                int bx = fx + dx, bz = fz + dz;
                // Distances are measured to column centers.
                double ddx = bx + 0.5 - cx, ddz = bz + 0.5 - cz;
                float d = (float) Math.sqrt(ddx * ddx + ddz * ddz);
                if (d > r) {
                    continue;
                }
                if (landing && d < 0.9f) {
                    continue; // a landing leaves the column under the player alone
                }
                // At the player's own column the direction is undefined, so the facing is used.
                float dirX = d > 0.001f ? (float) (ddx / d) : lookX;
                float dirZ = d > 0.001f ? (float) (ddz / d) : lookZ;
                float delay, amp;
                float falloff = 1f - smoothstep(r * 0.35f, r, d);
                switch (pat) {
                    case RIPPLE -> {
                        // the first crest launches at d/sp; delay is that.
                        delay = d / sp;
                        amp = 1f - smoothstep(r * 0.55f, r, d);
                    }
                    case SPIRAL -> {
                        // signed angle from the facing, one full turn
                        double a = Math.atan2(dirZ * lookX - dirX * lookZ,
                                dirX * lookX + dirZ * lookZ);
                        // a lies in (-pi, pi], so turn is 0 or 1 directly behind and 0.5 straight
                        // ahead. The sweep adds up to 0.55 s on top of half the travel time.
                        float turn = (float) ((a + Math.PI) / (2 * Math.PI));
                        delay = turn * 0.55f + (d / sp) * 0.5f;
                        amp = falloff;
                    }
                    case BURST -> {
                        delay = random.nextFloat() * 0.2f + (d / sp) * 0.35f;
                        // everything jumps (only the reach falls off) - a
                        // burst that leaves the far ring standing is no burst
                        amp = falloff * (0.7f + random.nextFloat() * 0.7f);
                    }
                    case CRATER -> {
                        // a low center and a high rim
                        delay = (d / sp) * 0.25f + random.nextFloat() * 0.05f;
                        // For r = 4.5, rim is 1 between 3.375 and 3.825 blocks, so amp runs from
                        // 0.25 at the center to 1.4 at the rim.
                        float rim = smoothstep(r * 0.15f, r * 0.75f, d)
                                * (1f - smoothstep(r * 0.85f, r, d));
                        amp = 0.25f + 1.15f * rim;
                    }
                    case FORWARD -> {
                        float ahead = (float) (ddx * lookX + ddz * lookZ);
                        float side = (float) Math.abs(ddx * -lookZ + ddz * lookX);
                        // ahead < 0.3 drops columns behind or beside the player. The wedge's
                        // half-width grows as 1.3 + 0.45 * ahead, e.g. 3.1 blocks at 4 ahead.
                        if (ahead < 0.3f || side > ahead * 0.45f + 1.3f) {
                            continue;
                        }
                        delay = ahead / sp;
                        amp = 1f - smoothstep(r * 0.55f, r, ahead);
                        dirX = lookX;
                        dirZ = lookZ; // the wedge leans the way it charges
                    }
                    default -> {
                        delay = d / sp;
                        amp = falloff;
                    }
                }
                delay += random.nextFloat() * 0.04f;
                // Burst already carries its own 0.7-1.4 jitter, so only the other patterns get the
                // 0.82-1.0 scale.
                amp *= (pat == BURST) ? 1f : 0.82f + random.nextFloat() * 0.18f;
                // Columns too weak to see are skipped before the world is read.
                if (amp < 0.03f) {
                    continue;
                }
                Raised b = topBlock(world, bx, groundY, bz, delay, amp,
                        dirX, dirZ, pat == BURST);
                if (b != null) {
                    blocks.add(b);
                    // latest counts only accepted blocks, so empty columns never stretch the
                    // duration.
                    latest = Math.max(latest, delay);
                }
            }
        }
        if (blocks.isEmpty()) {
            return;
        }
        // life must cover the whole rise curve. lift ends at 1.5 periods (0.54 s) and ripple at
        // 3.3 (1.188 s); these give 0.576 s and 1.296 s. Anything shorter cuts blocks off
        // mid-curve, since they are drawn flat once the wave's duration passes.
        float life = pat == RIPPLE ? POP_TIME * 3.6f : POP_TIME * 1.6f;
        float duration = latest + life + 0.15f;
        List<Wave> waves = waveLists.get();
        if (waves.size() >= MAX_WAVES) {
            // At six live waves the oldest is released at once, putting its blocks back
            // mid-animation.
            waves.remove(0).release();
        }
        // The preview hides nothing. An empty hidden array marks a wave that is removed as soon as
        // it ends.
        long[] hidden = new long[0];
        if (!Scene.preview()) {
            hidden = new long[blocks.size()];
            for (int i = 0; i < hidden.length; i++) {
                Raised b = blocks.get(i);
                hidden[i] = class_2338.method_10064(b.x, b.y, b.z);
            }
            // The same packed positions go to HiddenBlocks.show when the wave is released.
            HiddenBlocks.hide(hidden);
        }
        waves.add(new Wave(blocks, Frame.time(), strength, duration, pat, hidden));
        if (shake.on() && self) {
            CameraFx.shake(0.18f * strength
                    * ((pat == BURST || pat == CRATER) ? 1.5f : 1f));
        }
        // A flat ring and glow spreading from the center; the forward wedge
        // has none.
        if (ring.on() && pat != FORWARD) {
            int c0 = color.color(0), c1 = color.color(0.5f);
            // The ring lasts the travel time r / sp plus 0.2 s; spiral gets 0.55 s more to match
            // its sweep.
            float ringLife = (pat == SPIRAL ? 0.55f : 0) + r / sp + 0.2f;
            Fx.spawn().at(cx, groundY + 1.03, cz)
                    .mode(Fx.Mode.FLAT).sprite(Sprite.RING_THIN)
                    .size(0.3f, r * 1.05f).life(ringLife)
                    .color(c0, c1).fade(0f, 0.7f).drag(1f);
            Fx.spawn().at(cx, groundY + 1.025, cz)
                    .mode(Fx.Mode.FLAT).sprite(Sprite.GLOW)
                    .size(0.4f, r * 0.8f).life(r / sp * 0.8f + 0.1f)
                    .color(Colors.withAlpha(c1, 0.3f)).fade(0f, 1f).drag(1f);
            if (pat == RIPPLE) {
                // trailing echoes, rings that trail behind the crest
                for (int k = 1; k <= 2; k++) {
                    // Each echo sits 0.002 higher, so the stacked flat rings don't share one
                    // plane.
                    Fx.spawn().at(cx, groundY + 1.03 + k * 0.002, cz)
                            .mode(Fx.Mode.FLAT).sprite(Sprite.RING_THIN)
                            .size(0.2f, r * (1.05f - k * 0.18f))
                            .life(r / sp + 0.2f + k * POP_TIME * 1.1f)
                            .color(Colors.withAlpha(c0, 0.8f - k * 0.2f), c1)
                            .fade(0.1f * k, 0.7f).drag(1f);
                }
            }
            if (pat == CRATER || pat == BURST) {
                // smoke smudges kicked up at the impact: a point burst
                for (int k = 0; k < 10; k++) {
                    double a = k / 10.0 * Math.PI * 2;
                    Fx.spawn().at(cx + Math.cos(a) * 0.6, groundY + 1.15,
                                    cz + Math.sin(a) * 0.6)
                            .vel(Math.cos(a) * 2.2, 0.35, Math.sin(a) * 2.2)
                            .drag(0.9f).sprite(Sprite.SMOKE)
                            .size(0.35f, 1.1f).life(0.9f + random.nextFloat() * 0.4f)
                            .color(Colors.withAlpha(0xFFD8D0C4, 0.22f))
                            .additive(false)
                            .fade(0.05f, 0.7f)
                            .spin(random.nextFloat() * 6f, 0.5f);
                }
            }
        }
    }

    /**
     * The single block to raise in this column: the topmost block with a
     * collision shape, scanned from two above the feet to three below. Returns
     * null if that block isn't a plain model block, has something solid or
     * fluid above it, or has no quads to draw.
     */
    private Raised topBlock(class_638 world, int x, int groundY, int z,
                            float delay, float amp, float dirX, float dirZ, boolean spins) {
        float spinX = 0, spinZ = 0, spin = 0;
        if (spins) {
            // a mostly horizontal spin axis and a spin that reads, not a blur
            double a = random.nextDouble() * Math.PI * 2;
            // 1.0625 is 1 + 0.25 * 0.25. Scaling the horizontal part by k and using 0.25 * k as
            // the vertical part (see renderWorld) gives a unit axis tilted slightly upward.
            float k = 1f / (float) Math.sqrt(1.0625);
            spinX = (float) Math.cos(a) * k;
            spinZ = (float) Math.sin(a) * k;
            spin = (0.35f + random.nextFloat() * 0.5f) * (random.nextBoolean() ? 1f : -1f);
        }
        if (Scene.preview()) {
            // The stage floor: always a grass block with a fixed grass tint,
            // one block below the standing floor.
            int floorTop = (int) Math.floor(Scene.current().floorY) - 1;
            // In the preview, only a floor within the same -3..+2 window as the world scan yields
            // a block.
            if (floorTop > groundY + 2 || floorTop < groundY - 3) {
                // Too far from standing height for this column.
                return null;
            }
            class_2680 grass = class_2246.field_10219.method_9564();
            List<class_777> quads = Mc.blockQuads(grass, 42L, false);
            if (quads.isEmpty()) {
                return null;
            }
            return new Raised(x, floorTop, z, delay, amp,
                    Mc.entityBlockLayer(grass), quads,
                    0.4745098f, 0.7529412f, 0.3529412f, 0x00F000F0,
                    dirX, dirZ, spinX, spinZ, spin, 0xFF6E9B45);
        }
        // scan down for the first block that matters, from just above the feet
        // to a little below, so a one-block lip above the column still reads
        for (int y = groundY + 2; y >= groundY - 3; y--) {
            mut.method_10103(x, y, z);
            class_2680 state = world.method_8320(mut);
            if (state.method_26220(world, mut).method_1110()) {
                continue; // air or decoration - keep looking at the surface
            }
            // An ineligible surface ends the column; the scan never falls through to blocks
            // beneath it.
            if (!eligible(world, state, mut)) {
                return null;
            }
            above.method_10103(x, y + 1, z);
            class_2680 up = world.method_8320(above);
            // Anything above without collision and without fluid is allowed; it stays where it is
            // and isn't lifted.
            if (!up.method_26220(world, above).method_1110()
                    || !up.method_26227().method_15769()) {
                return null;
            }
            class_2338 pos = mut.method_10062();
            List<class_777> quads = Mc.blockQuads(state, state.method_26190(pos), true);
            if (quads.isEmpty()) {
                return null; // nothing to draw
            }
            int tint = mc.method_1505().method_1697(state, world, pos, 0);
            // Cache the tint as floats once; -1 means untinted.
            float tr = 1f, tg = 1f, tb = 1f;
            if (tint != -1) {
                tr = ((tint >> 16) & 0xFF) / 255f;
                tg = ((tint >> 8) & 0xFF) / 255f;
                tb = (tint & 0xFF) / 255f;
            }
            int light = class_761.method_23794(world, pos.method_10084());
            int bits;
            try {
                // the block's map color, for debris and the block_color sides
                bits = state.method_26205(world, pos).field_16011 | 0xFF000000;
            } catch (RuntimeException e) {
                bits = 0xFF8A8A8A;
            }
            // A map color with no RGB would make chips and block_color sides black, so it takes
            // the grey fallback too.
            if ((bits & 0xFFFFFF) == 0) {
                bits = 0xFF8A8A8A;
            }
            Raised r = new Raised(x, y, z, delay, amp,
                    Mc.entityBlockLayer(state), quads, tr, tg, tb, light,
                    dirX, dirZ, spinX, spinZ, spin, bits);
            // Read the block's outline shape, so slabs, paths and other
            // partial blocks get sides and outline at their real bounds.
            try {
                class_265 shape = state.method_26218(world, pos);
                if (!shape.method_1110()) {
                    class_238 box = shape.method_1107();
                    // Bounds are clamped to the unit cube, so shapes reaching past their block are
                    // drawn inside it.
                    r.minX = (float) Math.max(0.0, box.field_1323);
                    r.minY = (float) Math.max(0.0, box.field_1322);
                    r.minZ = (float) Math.max(0.0, box.field_1321);
                    r.maxX = (float) Math.min(1.0, box.field_1320);
                    r.maxY = (float) Math.min(1.0, box.field_1325);
                    r.maxZ = (float) Math.min(1.0, box.field_1324);
                    // A shape under 0.05 high gets a sixteenth of a block, so its sides and
                    // outline have visible height: maxY 0.02 over minY 0 becomes 0.0625.
                    if (r.maxY - r.minY < 0.05f) {
                        r.maxY = Math.min(1.0f, r.minY + 0.0625f);
                    }
                }
            } catch (RuntimeException ignored) {
                // unknown shape, keep the full-cube defaults
            }
            return r;
        }
        return null;
    }

    /** Only plain model-rendered blocks without fluid are raised. */
    private static boolean eligible(class_638 world, class_2680 state, class_2338 pos) {
        return state.method_26217() == class_2464.field_11458
                && state.method_26227().method_15769();
    }

    /**
     * How far up a block sits at {@code x} pop periods into its rise (one unit
     * of amplitude): a quick cubic rise, a smooth fall back to rest by 1, then
     * a small rebound that ends at 1.5.
     */
    private static float lift(float x) {
        if (x <= 0 || x >= 1.5f) {
            return 0;
        }
        // A cubic ease-out reaches 1 at 0.32, then a smoothstep falls to 0 at 1. The pieces meet
        // at 1 and at 0, so the motion has no jump.
        if (x < 0.32f) {
            float k = 1f - x / 0.32f;
            return 1f - k * k * k;
        }
        if (x < 1f) {
            float k = (x - 0.32f) / 0.68f;
            return 1f - k * k * (3f - 2f * k);
        }
        // small rebound after settling
        return 0.16f * (float) Math.sin(Math.PI * (x - 1f) / 0.5);
    }

    /**
     * "Ripple" curve: three sine crests 1.1 periods apart, each one period
     * long and 0.58 times as high as the one before, with a short rest
     * between them.
     */
    private static float ripple(float x) {
        if (x <= 0 || x >= 3.3f) {
            return 0;
        }
        // At x = 2.5: k = 2, f = 0.3, height sin(0.3 pi) * 0.58^2 ≈ 0.81 * 0.336 ≈ 0.27.
        int k = (int) Math.floor(x / 1.1f);
        float f = (x - k * 1.1f) / 1.0f;
        // f in [1, 1.1) is the rest between crests.
        if (f >= 1f) {
            return 0;
        }
        return (float) Math.sin(Math.PI * f) * (float) Math.pow(0.58, k);
    }

    /** Pattern-aware rise shape: the ripple gets its repeating crests. */
    private static float height(int pattern, float x) {
        return pattern == RIPPLE ? ripple(x) : lift(x);
    }

    private static float smoothstep(float a, float b, float x) {
        // Requires a < b; equal bounds divide by zero. Every caller passes positive multiples of r
        // in increasing order.
        float t = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        return t * t * (3f - 2f * t);
    }

    /**
     * One block queued in a wave: measured up front so drawing it later is
     * allocation-free.
     */
    @Environment(EnvType.CLIENT)
    private static final class Raised {
        final int x, y, z;
        final float delay, amp;
        final class_1921 layer;
        final List<class_777> quads;
        final float r, g, b;
        final int light;
        final float dirX, dirZ;
        final float spinX, spinZ, spin;
        final int bits;
        // Per-block bounds, captured from the outline shape at capture time
        // (fractions of a block, 0..1). Defaults to a full cube for a block
        // with no readable shape.
        float minX = 0, minY = 0, minZ = 0, maxX = 1, maxY = 1, maxZ = 1;
        boolean popped; // for the one-time debris burst

        Raised(int x, int y, int z, float delay, float amp, class_1921 layer,
               List<class_777> quads, float r, float g, float b, int light,
               float dirX, float dirZ,
               float spinX, float spinZ, float spin,
               int bits) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.delay = delay;
            this.amp = amp;
            this.layer = layer;
            this.quads = quads;
            this.r = r;
            this.g = g;
            this.b = b;
            this.light = light;
            this.dirX = dirX;
            this.dirZ = dirZ;
            this.spinX = spinX;
            this.spinZ = spinZ;
            this.spin = spin;
            this.bits = bits;
        }
    }

    /**
     * A live wave: the blocks it's lifting and when it started. Lifted
     * blocks are real blocks hidden client-side through {@link HiddenBlocks}
     * while the wave runs.
     */
    @Environment(EnvType.CLIENT)
    private static final class Wave {
        final List<Raised> blocks;
        final double start;
        final float strength, duration;
        final int pattern;
        final long[] hidden;
        boolean released;

        Wave(List<Raised> blocks, double start, float strength, float duration, int pattern,
                long[] hidden) {
            this.blocks = blocks;
            this.start = start;
            this.strength = strength;
            this.duration = duration;
            this.pattern = pattern;
            this.hidden = hidden;
        }

        /** Put the lifted blocks back; safe to call more than once. */
        void release() {
            if (released) {
                return;
            }
            released = true;
            HiddenBlocks.show(hidden);
        }
    }

    /** One batch per block render layer, shared by every wave. */
    private static final Map<class_1921, WorldDraw.Batch> BLOCK_BATCHES = new HashMap<>();
    /** Lazily created batches for outlines, ground glow and side fills. */
    private static WorldDraw.Batch
            lines, glows, fillsAdd, fillsAlpha;

    /**
     * Draw every wave: each block from its cached geometry, posed above
     * where it stands and rotated about its center, relative to the camera,
     * through one batch per block layer.
     */
    @Override
    public void renderWorld(float tickDelta) {
        List<Wave> waves = waveLists.get();
        if (waves.isEmpty()) {
            return;
        }
        WorldDraw.beginFrame();
        class_243 cam = WorldDraw.camera();
        double now = Frame.time();
        boolean paused = Scene.paused();
        class_4587 matrices = new class_4587();
        // Begin every enabled layer once for the whole frame.
        class_4588 lineVc = null, glowVc = null;
        if (outline.on()) {
            if (lines == null) {
                lines = new WorldDraw.Batch(WorldPipelines.RIBBON_LAYER, 32768);
            }
            lineVc = lines.begin();
        }
        // The ground glow is only drawn for the enhanced style.
        boolean fancy = !classic();
        if (underglow.on() && fancy) {
            if (glows == null) {
                glows = new WorldDraw.Batch(WorldPipelines.FX_ADD_LAYER, 16384);
            }
            glowVc = glows.begin();
        }
        class_4588 fillVc = null;
        // Glow and rainbow sides go through the additive layer, solid and block_color through the
        // alpha layer. Only the one begun is drawn.
        boolean fillAdd = !sides.is("solid") && !sides.is("block_color");
        if (!sides.is("none")) {
            if (fillAdd) {
                if (fillsAdd == null) {
                    fillsAdd = new WorldDraw.Batch(WorldPipelines.COLOR_ADD_LAYER, 16384);
                }
                fillVc = fillsAdd.begin();
            } else {
                if (fillsAlpha == null) {
                    fillsAlpha = new WorldDraw.Batch(WorldPipelines.COLOR_ALPHA_LAYER, 16384);
                }
                fillVc = fillsAlpha.begin();
            }
        }
        float fillOp = sideOpacity.f();
        int top = color.color(0);
        int bottom = color.color(0.5f);
        float lw = 0.0085f * width.f();
        float maxLift = height.f();
        Quaternionf q = new Quaternionf();
        // Corner scratch for the per-block outline/sides.
        Vector3f[] corners = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            corners[i] = new Vector3f();
        }
        Iterator<Wave> it = waves.iterator();
        while (it.hasNext()) {
            Wave w = it.next();
            float t = (float) (now - w.start);
            if (t > w.duration) {
                w.release(); // settled; the blocks are back
                // Waves that hid blocks linger 0.6 s past their end, drawn flat at rest after
                // their blocks are shown again. Waves that hid nothing are removed at once.
                if (t > w.duration + 0.6f || w.hidden.length == 0) {
                    it.remove();
                    continue;
                }
                // else: a wave that hid real blocks keeps drawing them flat
                // for a short tail.
            }
            boolean keep = w.hidden.length > 0;
            for (Raised b : w.blocks) {
                float local = (t - b.delay) / POP_TIME;
                // Peak in blocks, e.g. height 0.45 * strength 0.96 * amp 0.9 ≈ 0.39.
                float peak = maxLift * w.strength * b.amp;
                float h = height(w.pattern, local) * peak;
                // popped flips even when debris is off or the scene is paused. Each block throws
                // chips at most once, and a pop during a pause never throws any.
                if (local > 0 && !b.popped) {
                    b.popped = true;
                    if (debris.on() && fancy && !paused) {
                        bits(b, peak, w.pattern);
                    }
                }
                // Blocks that hide nothing only need drawing while they move.
                if (h < 0.012f && !keep) {
                    continue;
                }
                if (t > w.duration) {
                    h = 0; // tail after the wave: the block sits at the surface
                }
                boolean resting = h < 0.012f;
                // Block corner relative to the camera.
                float x = (float) (b.x - cam.field_1352);
                float y = (float) (b.y - cam.field_1351);
                float z = (float) (b.z - cam.field_1350);
                // lean along the slope of the rise curve, plus the burst spin
                float angle = 0f;
                q.identity();
                if (tilt.on() && fancy && !resting) {
                    float slope = (height(w.pattern, local + 0.05f)
                            - height(w.pattern, local - 0.05f)) / 0.1f;
                    // Central difference of the rise curve over ±0.05 periods, clamped to ±0.4
                    // rad. The maxLift / 0.45 term makes the default height of 0.45 a factor of 1.
                    angle = Math.max(-0.4f,
                            Math.min(0.4f, slope * 0.13f * b.amp * w.strength
                                    * (maxLift / 0.45f)));
                    if (Math.abs(angle) > 1e-4f) {
                        // The axis (-dirZ, 0, dirX) is horizontal and perpendicular to the wave
                        // direction.
                        q.rotationAxis(angle, -b.dirZ, 0, b.dirX); // down-slope
                    }
                    if (b.spin != 0) {
                        // the spin rides the rise envelope so it exits with
                        // the block
                        float s = b.spin * (float) Math.sin(
                                Math.PI * Math.max(0, Math.min(1, local)));
                        // Same 0.25 / sqrt(1.0625) vertical part as in topBlock, which keeps the
                        // axis unit length.
                        q.premul(new Quaternionf().rotationAxis(s,
                                b.spinX, 0.25f / (float) Math.sqrt(1.0625), b.spinZ));
                    }
                }
                // Scale up slightly to avoid z-fighting with the world.
                matrices.method_22903();
                matrices.method_46416(x + 0.5f, y + h + 0.5f, z + 0.5f);
                matrices.method_22907(q);
                matrices.method_22905(1.008f, 1.008f, 1.008f);
                matrices.method_46416(-0.5f, -0.5f, -0.5f);
                class_4587.class_4665 entry = matrices.method_23760();
                class_4588 vc = batch(b.layer).begin();
                for (class_777 quad : b.quads) {
                    // Tinted quads take the block's cached tint.
                    if (Mc.tinted(quad)) {
                        vc.method_22919(entry, quad, b.r, b.g, b.b, 1f,
                                b.light, class_4608.field_21444);
                    } else {
                        vc.method_22919(entry, quad, 1f, 1f, 1f, 1f,
                                b.light, class_4608.field_21444);
                    }
                }
                matrices.method_22909();
                if (resting) {
                    continue; // settled blocks get no accents
                }
                // Every block's own accents fade with its personal height.
                float a = Math.min(1f, h / Math.max(0.02f, peak * 0.4f));
                if (glowVc != null) {
                    int gc = Colors.fade(color.color(0.3f), Math.min(1f, a) * 0.55f);
                    WorldDraw.flat(glowVc,
                            x + 0.5f, y + 1.004f, z + 0.5f,
                            0.85f + h * 0.6f, 0,
                            Sprite.GLOW.u0(), Sprite.GLOW.v0(),
                            Sprite.GLOW.u1(), Sprite.GLOW.v1(), gc);
                }
                if (fillVc != null) {
                    int c0, c1;
                    switch (sides.get()) {
                        case "solid" -> {
                            c0 = Colors.fade(Colors.brightness(top, 0.8f), a * fillOp);
                            c1 = Colors.fade(top, a * fillOp * 0.85f);
                        }
                        case "rainbow" -> {
                            // The hue repeats every 1 / 0.35 ≈ 2.9 s and steps by 0.07 per block
                            // along x + z.
                            double hv = (b.x + b.z) * 0.07 + now * 0.35; // diagonal sweep
                            float hue = (float) (hv - Math.floor(hv));
                            c0 = Colors.hsv(hue, 0.85f, 1f,
                                    (int) (255 * Math.min(1f, a * fillOp)));
                            c1 = Colors.hsv((hue + 0.12f) % 1f, 0.85f, 1f,
                                    (int) (255 * Math.min(1f, a * fillOp * 0.15f)));
                        }
                        case "block_color" -> {
                            // the block's map color, lightened toward the top
                            c0 = Colors.fade(Colors.brightness(b.bits, 0.7f), a * fillOp);
                            c1 = Colors.fade(Colors.mixWhite(b.bits, 0.25f), a * fillOp * 0.8f);
                        }
                        default -> { // glow: bottom color fading out toward the top
                            c0 = Colors.fade(bottom, a * fillOp);
                            c1 = Colors.fade(top, a * fillOp * 0.12f);
                        }
                    }
                    fillSides(fillVc, q, b, x, y, z, h, c0, c1, corners);
                }
                if (lineVc != null) {
                    outlineBlock(lineVc, q, b, x, y, z, h, lw,
                            Colors.fade(top, a), Colors.fade(bottom, a * 0.35f),
                            glowLines.on(), corners);
                }
            }
        }
        for (var batch : BLOCK_BATCHES.values()) {
            batch.draw();
        }
        if (fillVc != null) {
            (fillAdd ? fillsAdd : fillsAlpha).draw();
        }
        if (glows != null && glowVc != null) {
            glows.draw();
        }
        if (lines != null && lineVc != null) {
            lines.draw();
        }
    }

    private static WorldDraw.Batch batch(class_1921 layer) {
        return BLOCK_BATCHES.computeIfAbsent(layer,
                l -> new WorldDraw.Batch(l, 65536));
    }

    /**
     * Throw a few block-colored chips off a block as it pops; burst and crater
     * throw more, and burst sometimes adds a puff of smoke.
     */
    private void bits(Raised b, float peak, int pattern) {
        int n = pattern == BURST || pattern == CRATER ? 4 : 2;
        // A peak of 0.45 gives a base upward speed of 3.175, scaled by 0.6-1.2 per chip.
        float up = 1.6f + peak * 3.5f; // higher peaks throw higher
        for (int k = 0; k < n; k++) {
            float ox = random.nextFloat(), oz = random.nextFloat();
            int c = Colors.brightness(b.bits, 0.75f + random.nextFloat() * 0.45f);
            // chips fly outward along the wave direction
            Fx.spawn().at(b.x + ox, b.y + 1.05, b.z + oz)
                    .vel(b.dirX * (0.6f + random.nextFloat())
                                    + (random.nextFloat() - 0.5f) * 0.8f,
                            up * (0.6f + random.nextFloat() * 0.6f),
                            b.dirZ * (0.6f + random.nextFloat())
                                    + (random.nextFloat() - 0.5f) * 0.8f)
                    .gravity(16f).drag(0.98f)
                    .sprite(Sprite.SQUARE).size(0.05f + random.nextFloat() * 0.05f)
                    .spin(random.nextFloat() * 6f, (random.nextFloat() - 0.5f) * 14f)
                    .life(0.55f + random.nextFloat() * 0.35f)
                    .color(c).additive(false).fade(0f, 0.25f);
        }
        // About a third of burst pops add a smoke puff.
        if (pattern == BURST && random.nextFloat() < 0.35f) {
            Fx.spawn().at(b.x + 0.5, b.y + 1.1, b.z + 0.5)
                    .vel(b.dirX * 0.4, 0.3, b.dirZ * 0.4)
                    .sprite(Sprite.SMOKE).size(0.3f, 0.9f).life(0.8f)
                    .color(Colors.withAlpha(Colors.lerp(b.bits, 0xFFFFFFFF, 0.5f), 0.2f))
                    .additive(false).fade(0.05f, 0.7f)
                    .spin(random.nextFloat() * 6f, 0.6f).drag(0.9f);
        }
    }

    // ---- rendering math ----------------------------------------------------

    /**
     * Corners of a raised block's band into {@code p}: 0-3 the top ring, 4-7
     * the bottom ring (h below the top, never under the block's minY), grown
     * by {@code e}, rotated by {@code q} about the block center and placed at
     * the block's lifted position.
     */
    private static void instanceCorners(Quaternionf q, Raised b, float x, float y, float z,
                                        float h, float e, Vector3f[] p) {
        float x0 = b.minX - e, x1 = b.maxX + e;
        float z0 = b.minZ - e, z1 = b.maxZ + e;
        float hi = b.maxY + e;
        // The band runs from the block's original top surface up to its lifted top: after the h
        // lift added below, lo = maxY - h lands at world height y + maxY. For a full cube at h =
        // 0.3 the sides span y + 1.0 to y + 1.3. Once h exceeds the block's own height, lo clamps
        // to minY and the band is the whole block.
        float lo = Math.max(b.minY, b.maxY - h);
        float[][] local = {
                {x0, hi, z0}, {x1, hi, z0}, {x1, hi, z1}, {x0, hi, z1},
                {x0, lo, z0}, {x1, lo, z0}, {x1, lo, z1}, {x0, lo, z1},
        };
        for (int i = 0; i < 8; i++) {
            // Corners are centered before rotating, matching renderWorld, which rotates the block
            // about its middle.
            p[i].set(local[i][0] - 0.5f, local[i][1] - 0.5f, local[i][2] - 0.5f);
            q.transform(p[i]);
            p[i].add(x + 0.5f, y + h + 0.5f, z + 0.5f);
        }
    }

    /** Four side quads: bottom color at the foot, top color at the lid. */
    private static void fillSides(class_4588 vc, Quaternionf q, Raised b,
                                  float x, float y, float z, float h, int cBottom, int cTop,
                                  Vector3f[] p) {
        // Slightly larger than the model so the sides don't z-fight its faces.
        instanceCorners(q, b, x, y, z, h, 0.003f, p);
        // Each side quad runs bottom, top, top, bottom around corners i and i + 1, wrapping from 3
        // back to 0.
        for (int i = 0; i < 4; i++) {
            Vector3f t0 = p[i], t1 = p[(i + 1) % 4];
            Vector3f b0 = p[i + 4], b1 = p[(i + 1) % 4 + 4];
            vc.method_22912(b0.x, b0.y, b0.z).method_39415(cBottom); // bottom
            vc.method_22912(t0.x, t0.y, t0.z).method_39415(cTop);    // top
            vc.method_22912(t1.x, t1.y, t1.z).method_39415(cTop);
            vc.method_22912(b1.x, b1.y, b1.z).method_39415(cBottom);
        }
    }

    /** The block's wireframe: the top perimeter plus four risers. */
    private static void outlineBlock(class_4588 vc, Quaternionf q, Raised b,
                                     float x, float y, float z, float h, float w, int cTop,
                                     int cBottom, boolean glow, Vector3f[] p) {
        instanceCorners(q, b, x, y, z, h, 0.004f, p);
        // Only the top perimeter and four risers are drawn, with riser color running from bottom
        // to top; the bottom ring is not drawn.
        for (int i = 0; i < 4; i++) {
            Vector3f a = p[i], n = p[(i + 1) % 4];
            Vector3f g = p[i + 4];
            segment(vc, a.x, a.y, a.z, n.x, n.y, n.z, w, cTop, cTop, glow);
            segment(vc, g.x, g.y, g.z, a.x, a.y, a.z, w, cBottom, cTop, glow);
        }
    }

    private static void segment(class_4588 vc, float ax, float ay, float az,
                                float bx, float by, float bz, float w, int ca, int cb,
                                boolean glow) {
        // The glow pass is 4.5 times wider at 0.28 alpha and is emitted before the core line.
        if (glow) {
            WorldDraw.ribbonSegment(vc, ax, ay, az,
                    bx, by, bz, w * 4.5f, w * 4.5f,
                    Colors.fade(ca, 0.28f), Colors.fade(cb, 0.28f), 0, 1);
        }
        WorldDraw.ribbonSegment(vc, ax, ay, az,
                bx, by, bz, w, w, ca, cb, 0, 1);
    }
}
