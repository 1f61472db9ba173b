/*
 * Drives a post-processing hand effect. attacked() starts a hit pulse tied to the held item and
 * world, and strength() turns the idle glow and the pulse age into one value. Static hooks run
 * around hand rendering; a thread-local decides whether the current draw is affected, so
 * beginHandRender must come first and endHandRender last, on the same thread. While a swing is
 * sampled, sampleItem projects two points of the main-hand item to screen space into a 24-slot
 * ring with timestamps. writeTrail packs the live poses, their bounding box and their remaining
 * lifetimes into a uniform buffer.
 */
package com.lannevex.wifiVisuals.client.modules.camera;

import com.mojang.blaze3d.systems.RenderSystem;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.render.post.PostFx;
import com.lannevex.wifiVisuals.client.render.post.UboWriter;

import java.lang.ref.WeakReference;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

/**
 * Shades the first-person hand through the post pipeline, with an optional idle glow, glint
 * control, a hit pulse and a swing trail.
 */
@Environment(EnvType.CLIENT)
public final class HandShader extends Module {

    /** Number of swing poses kept for the trail. */
    public static final int SWING_POSES = 24;
    /**
     * Holds the module only between beginHandRender and endHandRender on the rendering thread;
     * while it is empty every static hook returns without effect.
     */
    private static final ThreadLocal<HandShader> HAND_RENDER = new ThreadLocal<>();

    public final ModeSetting style = add((ModeSetting) new ModeSetting("style", "hand_bloom", "hand_bloom", "hand_rim", "hand_plasma",
            "hand_prism").section("wifi.section.style"));
    public final BoolSetting continuous = add(new BoolSetting("continuous", false));
    public final BoolSetting hitPulse = add(new BoolSetting("hit_pulse", true));
    public final NumberSetting duration =
            (NumberSetting) add(new NumberSetting("duration", 0.44, 0.15, 1.2, 0.01).unit("s")).visibleIf(hitPulse::on);
    public final BoolSetting glint = add(new BoolSetting("glint", true));

    public final BoolSetting swingTrail =
            (BoolSetting) add((BoolSetting) new BoolSetting("swing_trail", true).section("wifi.section.hits")).visibleIf(hitPulse::on);
    public final ModeSetting trailMode = (ModeSetting) add(new ModeSetting("trail_mode",
            "hand_ribbon", "hand_ribbon", "hand_edge", "hand_echoes")).visibleIf(() -> hitPulse.on() && swingTrail.on());
    public final NumberSetting trailTime = (NumberSetting) add(new NumberSetting("trail_time", 0.52, 0.12, 0.9, 0.01).unit("s"))
            .visibleIf(() -> hitPulse.on() && swingTrail.on());
    public final NumberSetting trailWidth = (NumberSetting) add(new NumberSetting("trail_width", 9, 2, 30, 0.5).unit("px"))
            .visibleIf(() -> hitPulse.on() && swingTrail.on());
    public final NumberSetting trailIntensity = (NumberSetting) add(new NumberSetting("trail_intensity", 1.15, 0.15, 2.5, 0.05))
            .visibleIf(() -> hitPulse.on() && swingTrail.on());

    public final ColorSetting color = add((ColorSetting) new ColorSetting("color", 0xFFFF789A).section("wifi.section.colors"));
    public final ColorSetting trailColor = (ColorSetting) add(new ColorSetting("trail_color", 0xFFFFC0DA))
            .visibleIf(() -> hitPulse.on() && swingTrail.on());
    public final NumberSetting intensity = add(new NumberSetting("intensity", 1.25, 0.15, 2.5, 0.05));
    public final NumberSetting radius = add(new NumberSetting("radius", 6.0, 2.0, 15.0, 0.5));
    public final NumberSetting fill = add(new NumberSetting("fill", 0.26, 0.0, 1.0, 0.01));

    /**
     * nanoTime of the latest hit pulse; strength and samplingSwing measure their windows from it.
     */
    private long lastHit;
    private class_1792 hitItem;
    /**
     * Held weakly, so this field alone does not keep a world alive; a collected or different world
     * makes sameAttackItem false.
     */
    private WeakReference<class_638> hitWorld = new WeakReference<>(null);

    /**
     * Scratch matrices and vectors reused by sample so it allocates nothing per frame.
     */
    private final Matrix4f itemProjection = new Matrix4f();
    private final Matrix4f handProjection = new Matrix4f();
    private final Vector4f base = new Vector4f();
    private final Vector4f tip = new Vector4f();
    /**
     * Ring of SWING_POSES entries, four floats each: base x, base y, tip x, tip y in 0..1 screen
     * space. nextPose is the next slot to write and samples counts filled slots, up to 24.
     */
    private final float[] poses = new float[SWING_POSES * 4];
    /**
     * nanoTime per slot, used for the trail fade in writeTrail and life.
     */
    private final long[] poseTimes = new long[SWING_POSES];
    private int samples;
    private int nextPose;
    private long lastSample;
    /**
     * Set by beginItem for one item draw and cleared by sampleItem, endItem and endHandRender, so
     * a qualifying draw yields at most one sample.
     */
    private boolean sampleMainHand;

    public HandShader() {
        super("hand_shader", Category.CAMERA, "hand");
    }

    @Override
    public void onEnable() {
        PostFx.retry();
    }

    @Override
    public void onDisable() {
        // Clears pulse and ring state so a re-enable starts with no pulse and an empty trail.
        lastHit = 0L;
        hitItem = null;
        hitWorld.clear();
        nextPose = 0;
        samples = 0;
        lastSample = 0L;
    }

    /** Starts a hit pulse when the local player attacks with an item in the main hand. */
    public static void attacked(class_1657 player) {
        // Ignores other players, the local player when method_7325 is true, an empty main-hand
        // stack and a missing module registry.
        if (player != mc.field_1724 || player.method_7325() || player.method_6047().method_7960()
                || Wifi.modules() == null) return;
        HandShader shader = Wifi.modules().get(HandShader.class);
        if (shader != null && shader.isEnabled() && shader.hitPulse.on()) shader.pulse(player);
    }

    private void pulse(class_1657 player) {
        // sameAttackItem is checked before hitItem and hitWorld are updated below, so it compares
        // against the previous hit. With the 0.52 s default, a hit more than 520,000,000 ns after
        // the newest sample empties the ring; a quicker follow-up hit extends the same trail.
        lastHit = System.nanoTime();
        // Drop old poses if the item changed or the last trail has already faded.
        if (!sameAttackItem() || lastHit - lastSample > trailTime.d() * 1.0e9) {
            nextPose = 0;
            samples = 0;
            lastSample = 0L;
        }
        hitItem = player.method_6047().method_7909();
        hitWorld = new WeakReference<>(mc.field_1687);
    }

    /** Marks this thread as rendering the hand while the effect has something to show. */
    public static void beginHandRender() {
        HandShader shader = Wifi.modules() == null ? null : Wifi.modules().get(HandShader.class);
        if (shader == null) return;
        long now = System.nanoTime();
        // The thread is marked when strength is visible, a trail is still fading, or a swing is
        // being sampled; otherwise the hooks stay inactive for this hand draw.
        if (shader.strength() > 0.005f || shader.hasTrail(now)
                || shader.visible() && shader.samplingSwing(now)) HAND_RENDER.set(shader);
    }

    /** Ends the hand render started by {@link #beginHandRender()}. */
    public static void endHandRender() {
        HandShader shader = HAND_RENDER.get();
        // Also clears sampleMainHand, so a flag left by a beginItem that never reached sampleItem
        // or endItem cannot carry into the next frame.
        if (shader != null) shader.sampleMainHand = false;
        HAND_RENDER.remove();
    }

    public static boolean glints(class_1799 stack) {
        HandShader shader = HAND_RENDER.get();
        // Glint is forced only inside a hand render, with the setting on, strength at least 0.08
        // and a non-empty stack. A stack that method_7984 matches with the main hand counts; the
        // off hand counts only with continuous on.
        if (shader == null || !shader.glint.on() || shader.strength() < 0.08f || stack.method_7960()) return false;
        if (class_1799.method_7984(stack, mc.field_1724.method_6047())) return true;
        return shader.continuous.on() && class_1799.method_7984(stack, mc.field_1724.method_6079());
    }

    /** Current hand effect strength; a hit pulse decays over the configured duration. */
    public float strength() {
        if (!visible()) return 0.0f;
        float idle = continuous.on() ? 0.54f : 0.0f;
        // Without hit pulse, or once the item or world changed, only the idle level applies: 0.54
        // × intensity with continuous on, else 0.
        if (!hitPulse.on() || !sameAttackItem()) return idle * intensity.f();

        float life = (float) (1.0 - (System.nanoTime() - lastHit) / (duration.d() * 1.0e9));
        float pulse = Math.max(0.0f, Math.min(1.0f, life));
        // Worked with duration 0.44 s and intensity 1.25: at 0.22 s, life = 0.5 and
        // pulse*(0.55+0.45*pulse) = 0.3875, giving 0.484. At the hit it is 1.25; the idle level of
        // continuous acts as a floor.
        return Math.max(idle, pulse * (0.55f + 0.45f * pulse)) * intensity.f();
    }

    private boolean visible() {
        // Every condition must hold: module on, player and world present, method_7325 and
        // method_6113 false on the player, method_31034 true on the perspective, camera entity is
        // the player, and Zoom.hidesHand false.
        return isEnabled() && mc.field_1724 != null && mc.field_1687 != null && !mc.field_1724.method_7325()
                && !mc.field_1724.method_6113() && mc.field_1690.method_31044().method_31034()
                && mc.method_1560() == mc.field_1724 && !Zoom.hidesHand();
    }

    private boolean sameAttackItem() {
        // Identity checks against the current world and main-hand item; a world change or item
        // swap ends both the pulse and the trail.
        return hitItem != null && hitWorld.get() == mc.field_1687 && mc.field_1724 != null
                && mc.field_1724.method_6047().method_7909() == hitItem;
    }

    // Hand projection capture ---------------------------------------------

    public static void setHandProjection(Matrix4fc projection) {
        HandShader shader = HAND_RENDER.get();
        // Records only inside a hand render on this thread; sample multiplies this matrix in.
        if (shader != null) shader.handProjection.set(projection);
    }

    public static void setPerspective(int width, int height, float fov) {
        HandShader shader = Wifi.modules() == null ? null : Wifi.modules().get(HandShader.class);
        // Unlike setHandProjection this works outside a hand render whenever the module is on. A
        // height of 0 or less is skipped because it would make the aspect divisor zero or
        // negative.
        if (shader == null || !shader.isEnabled() || height <= 0) return;
        // fov is in degrees; near 0.05 and far 100 are fixed.
        shader.handProjection.setPerspective((float) Math.toRadians(fov),
                (float) width / height, 0.05f, 100.0f);
    }

    // Item pose capture ---------------------------------------------------

    public static void beginItem(class_1268 hand, class_1799 stack, float swing) {
        HandShader shader = HAND_RENDER.get();
        // Only the main hand holding the same item as the last hit qualifies, and only while
        // samplingSwing holds; once the ring has a pose, a resting swing value adds nothing.
        if (shader == null) return;
        // Sample the main-hand attack item while it swings; the very first sample may come at swing 0.
        shader.sampleMainHand = hand == class_1268.field_5808 && !stack.method_7960()
                && stack.method_7909() == shader.hitItem && (swing > 0.001f || shader.samples == 0)
                && shader.samplingSwing(System.nanoTime());
    }

    /** Sampling depends on the pulse settings, not on {@link #strength()}. */
    private boolean samplingSwing(long now) {
        // The window is max(0.4 s, duration) after the hit: 0.44 s with the default, but still 0.4
        // s if duration is 0.2, so short pulses keep a usable trail.
        return hitPulse.on() && swingTrail.on() && sameAttackItem()
                && now - lastHit < Math.max(0.4, duration.d()) * 1.0e9;
    }

    public static void endItem() {
        HandShader shader = HAND_RENDER.get();
        // Drops the flag when an item drew without reaching sampleItem, so the next item draw
        // cannot inherit it.
        if (shader != null) shader.sampleMainHand = false;
    }

    public static void sampleItem(Matrix4fc model, boolean centered) {
        HandShader shader = HAND_RENDER.get();
        if (shader == null || !shader.sampleMainHand) return;
        // Cleared before sampling, so a second sampleItem call for the same draw records nothing.
        shader.sampleMainHand = false;
        shader.sample(model, centered, System.nanoTime());
    }

    private void sample(Matrix4fc model, boolean centered, long now) {
        // Sample at most every 12 ms.
        if (now - lastSample < 12_000_000L) return;

        // Hand projection × model-view stack × item model matrix.
        itemProjection.set(handProjection).mul(RenderSystem.getModelViewStack()).mul(model);
        // Centered models shift both points by -0.5 on each axis, e.g. base (0.15, 0.16, 0.50)
        // becomes (-0.35, -0.34, 0.0).
        float offset = centered ? -0.5f : 0.0f;
        // Two fixed points along the item's diagonal: one near the handle, one near the tip.
        itemProjection.transform(base.set(0.15f + offset, 0.16f + offset, 0.50f + offset, 1.0f));
        itemProjection.transform(tip.set(0.88f + offset, 0.89f + offset, 0.50f + offset, 1.0f));
        // A clip w below 0.025 puts the point at or behind the camera plane, where the divide
        // below would give huge or mirrored coordinates.
        if (base.w < 0.025f || tip.w < 0.025f) return;

        // Perspective divide, then NDC -1..1 mapped to 0..1, e.g. x/w = -0.4 gives 0.3.
        float bx = base.x / base.w * 0.5f + 0.5f;
        float by = base.y / base.w * 0.5f + 0.5f;
        float tx = tip.x / tip.w * 0.5f + 0.5f;
        float ty = tip.y / tip.w * 0.5f + 0.5f;
        // A sum is non-finite if any term is, so one check covers all four.
        if (!Float.isFinite(bx + by + tx + ty)) return;

        // Offset of the newest pose: nextPose 0 gives slot 23, offset 92.
        int previous = (nextPose + SWING_POSES - 1) % SWING_POSES * 4;
        // Skips a pose when the larger of the two ends' Manhattan moves is under 0.003, so a still
        // item does not fill the ring. lastSample stays unchanged, so the fade keeps counting from
        // the last real movement.
        if (samples > 0 && Math.max(Math.abs(bx - poses[previous]) + Math.abs(by - poses[previous + 1]),
                Math.abs(tx - poses[previous + 2]) + Math.abs(ty - poses[previous + 3])) < 0.003f) return;

        int pose = nextPose * 4;
        poses[pose] = bx; poses[pose + 1] = by; poses[pose + 2] = tx; poses[pose + 3] = ty;
        poseTimes[nextPose] = now;
        nextPose = (nextPose + 1) % SWING_POSES;
        // samples saturates at 24 while nextPose wraps, so a full ring overwrites its oldest pose.
        samples = Math.min(samples + 1, SWING_POSES);
        lastSample = now;
    }

    /** Whether the recorded swing trail is still fading out. */
    public boolean hasTrail(long now) {
        // Needs at least two poses, the same pulse, item and visibility checks, and a newest
        // sample younger than trail_time.
        return samples > 1 && visible() && swingTrail.on() && hitPulse.on()
                && sameAttackItem() && now - lastSample < trailTime.d() * 1.0e9;
    }

    /**
     * The layout is fixed even when inactive (count 0): three header vec4s, 24 pose vec4s, then 6
     * lifetime vec4s.
     */
    public void writeTrail(UboWriter writer, long now, float pixelScale, boolean active) {
        double span = trailTime.d() * 1.0e9;
        int count = active ? samples : 0;
        // first is the oldest stored pose: nextPose 5 with count 24 gives slot 5, with count 3
        // slot 2. Times rise along the ring, so expired poses are dropped from the old end until
        // count is the number of live ones.
        int first = (nextPose + SWING_POSES - count) % SWING_POSES;
        while (count > 0 && now - poseTimes[first] >= span) {
            first = (first + 1) % SWING_POSES;
            count--;
        }
        // Width in pixels times pixelScale, e.g. 9 × 2 = 18.
        writer.putVec4(trailWidth.f() * pixelScale, trailIntensity.f(), trailMode.index(), count);

        int tint = trailColor.color();
        // RGB from the ARGB int with alpha dropped: the default 0xFFFFC0DA gives 1.0, 0.753,
        // 0.855.
        writer.putVec4(((tint >> 16) & 0xFF) / 255.0f, ((tint >> 8) & 0xFF) / 255.0f,
                (tint & 0xFF) / 255.0f, 0.0f);

        // Screen-space bounding box of the live poses.
        float min32 = 1.0f, min32y = 1.0f, max32 = 0.0f, max32y = 0.0f;
        for (int i = 0; i < count; i++) {
            int p = ((first + i) % SWING_POSES) * 4;
            min32 = Math.min(min32, Math.min(poses[p], poses[p + 2]));
            min32y = Math.min(min32y, Math.min(poses[p + 1], poses[p + 3]));
            max32 = Math.max(max32, Math.max(poses[p], poses[p + 2]));
            max32y = Math.max(max32y, Math.max(poses[p + 1], poses[p + 3]));
        }
        writer.putVec4(min32, min32y, max32, max32y);

        // One vec4 per pose slot, then the lifetimes packed four per vec4.
        for (int i = 0; i < SWING_POSES; i++) {
            // All 24 slots are written from first, stale ones included; only the first count are
            // live, and life gives the rest 0.
            int p = ((first + i) % SWING_POSES) * 4;
            writer.putVec4(poses[p], poses[p + 1], poses[p + 2], poses[p + 3]);
        }
        for (int i = 0; i < SWING_POSES; i += 4) {
            writer.putVec4(life(first, i, count, now, span), life(first, i + 1, count, now, span),
                    life(first, i + 2, count, now, span), life(first, i + 3, count, now, span));
        }
    }

    private float life(int first, int i, int count, long now, double span) {
        if (i >= count) return 0.0f;
        // Remaining fraction from 1 at sampling to 0 at trail_time: a pose 0.26 s old with a 0.52
        // s span gives 0.5.
        return (float) (1.0 - (now - poseTimes[(first + i) % SWING_POSES]) / span);
    }

    @Override
    public String suffix() {
        return style.modeName(style.get());
    }
}
