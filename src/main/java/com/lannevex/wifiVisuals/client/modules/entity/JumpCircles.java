/*
 * Draws a short-lived ground effect under an entity when it pushes off the ground and, optionally,
 * when it lands after a long fall. Each tick, onTick picks which entities to watch and track()
 * compares each one's ground flag with the flag stored for it last tick in a per-id float pair. On
 * a qualifying change, spawn() reads the settings and either emits Fx particles or adds one Circle
 * or Silk shape to Shapes. Each shape fixes its random layout in its constructor, then rebuilds
 * the whole figure in draw() from age and k. The stroke helpers in Circle draw each outline as a
 * faint wide underlayer with a core stroke on top.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.gui.preview.LivePreview;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

@Environment(EnvType.CLIENT)
public class JumpCircles extends com.lannevex.wifiVisuals.client.core.module.Module {
    /**
     * Each listed name other than "ring" has its own case in spawn(); "ring" and any unlisted
     * value go to the switch's default branch.
     */
    public final ModeSetting style = add(new ModeSetting("style", "ring", "ring", "ripple", "glow", "star", "silk", "sigil", "hexagon", "flower", "vortex", "pixels", "radar", "electric", "sparks", "warp", "frost", "heart_ring", "shockwave", "dust", "orbit"));
    /**
     * spawn() samples this at 0.0 and 0.5 to get the two colours c0 and c1 that every style is
     * built from.
     */
    public final ColorSetting color = add(new ColorSetting("color", 0xFFFFFFFF, true));
    /**
     * Multiplies every radius and width a style uses; a landing spawn multiplies it again by 0.65.
     */
    public final NumberSetting size = add(new NumberSetting("size", 1.0, 0.4, 2.5, 0.05));
    /**
     * Base lifetime in seconds; most shape styles scale it by their own factor, so sigil at the
     * default 0.9 lives 1.35.
     */
    public final NumberSetting duration = add(new NumberSetting("duration", 0.9, 0.3, 2.0, 0.05).unit("s"));
    /**
     * Turns off only the landing spawn in track(); the take-off spawn stays on.
     */
    public final BoolSetting landing = add(new BoolSetting("landing", true));
    /**
     * When on, onTick watches every class_1657 within 48 blocks instead of just Stage.self() and
     * the preview dummy.
     */
    public final BoolSetting others = add(new BoolSetting("others", false));

    /**
     * Keyed by method_5628 of the entity. Each value is {ground flag from last tick (1 or 0),
     * ticks spent off the ground}. A new entry starts as grounded with no air time, so an entity
     * first seen rising already counts as a take-off.
     */
    private final Scene.Local<Map<Integer, float[]>> stateMaps = Scene.local(HashMap::new);
    /**
     * Shared source for particle jitter, and handed to every shape constructor so each spawn gets
     * its own layout.
     */
    private final Random random = new Random();

    public JumpCircles() { super("jump_circles", Category.ENTITY, "jump"); }

    @Override public Play preview() { return Plays.walk(this); }

    @Override
    public void onTick() {
        // Both checks must pass before any tracking, because track() and spawn() read from the
        // entities returned here.
        class_1657 me = Stage.self();
        if (mc.field_1687 == null || me == null) return;
        if (others.on()) {
            for (class_1297 e : Stage.entities()) {
                // Compares squared distance with 48*48 = 2304 so no square root is needed; the
                // self entity is at distance 0 and is always included.
                if (e instanceof class_1657 p && me.method_5858(e) < 48 * 48) track(p);
            }
        } else {
            // Without others, only the own entity and, while the live preview has one, its dummy
            // are watched.
            track(me);
            class_1657 dummy = LivePreview.dummy();
            if (dummy != null) track(dummy);
        }
    }

    /**
     * Edge detector run once per tick per entity. It depends on a fixed order: the air counter
     * grows before the landing test and is cleared after it. If it were cleared first, every
     * landing would see 0 and never spawn. Example: grounded on tick 0, airborne with vy 0.4 on
     * ticks 1 to 12 gives a take-off spawn on tick 1 and s[1] = 12. Landing on tick 13 passes 12 >
     * 8, gives a 0.65-scale spawn, then resets the count to 0.
     */
    private void track(class_1657 p) {
        float[] s = stateMaps.get().computeIfAbsent(p.method_5628(), k -> new float[]{1, 0});
        boolean ground = p.method_24828();
        boolean wasGround = s[0] > 0.5f;
        if (!ground) s[1]++;
        // Upward step since the previous position; only a step above 0.05 counts, so stepping off
        // an edge without rising spawns nothing.
        double vy = p.method_23318() - Mc.lastY(p);
        if (wasGround && !ground && vy > 0.05) spawn(p, 1f);
        // Needs more than 8 counted air ticks, so small hops and step-downs land without an
        // effect.
        if (!wasGround && ground && landing.on() && s[1] > 8) spawn(p, 0.65f);
        if (ground) s[1] = 0;
        s[0] = ground ? 1 : 0;
    }

    private void spawn(class_1657 p, float scale) {
        // Height snapped down to a 1/16 grid and lifted 0.02. Example: 64.53 gives
        // floor(1032.48)/16 = 64.5, then 64.52.
        double x = p.method_23317(), y = Math.floor(p.method_23318() * 16) / 16 + 0.02, z = p.method_23321();
        float sz = size.f() * scale;
        float life = duration.f();
        // c0 and c1 are the colour setting sampled at 0 and 0.5; every branch below builds from
        // just these two.
        int c0 = color.color(0.0f), c1 = color.color(0.5f);

        switch (style.get()) {
            case "ripple" -> {
                // Three stacked rings at heights +0, +0.002 and +0.004. Their end sizes are 1,
                // 1.35 and 1.7 times sz and their lives 0.8, 1.05 and 1.3 times life. Colours step
                // from c0 through the midpoint to c1, since i/2 runs 0, 0.5, 1.
                for (int i = 0; i < 3; i++)
                    Fx.spawn().at(x, y + i * 0.002, z).mode(Fx.Mode.FLAT).sprite(Sprite.RING_THIN)
                            .size(0.1f * sz, (1f + i * 0.35f) * sz).life(life * (0.8f + i * 0.25f))
                            .color(Colors.lerp(c0, c1, i / 2f)).fade(0, 1).drag(1);
            }
            case "glow" -> {
                // Two layers, a glow at 0.85 alpha under a ring raised 0.002 that lives 80% as
                // long.
                Fx.spawn().at(x, y, z).mode(Fx.Mode.FLAT).sprite(Sprite.GLOW).size(0.3f * sz, 1.4f * sz)
                        .life(life).color(Colors.withAlpha(c0, 0.85f)).fade(0, 1).drag(1);
                Fx.spawn().at(x, y + 0.002, z).mode(Fx.Mode.FLAT).sprite(Sprite.RING).size(0.2f * sz, 1.1f * sz)
                        .life(life * 0.8f).color(c1).fade(0, 1).drag(1);
            }
            case "star" -> {
                // The star's start angle is random in 0..6, so repeated jumps don't show the same
                // orientation.
                Fx.spawn().at(x, y, z).mode(Fx.Mode.FLAT).sprite(Sprite.STAR).size(0.2f * sz, 1.3f * sz)
                        .life(life).color(c0).spin(random.nextFloat() * 6f, 2.5f).fade(0, 1).drag(1);
                Fx.spawn().at(x, y + 0.002, z).mode(Fx.Mode.FLAT).sprite(Sprite.RING_THIN).size(0.2f * sz, 1f * sz)
                        .life(life * 0.9f).color(c1).fade(0, 1).drag(1);
            }
            // Silk sits 0.01 higher than the other shapes and does not share the Circle helpers.
            case "silk" -> Shapes.add(new Silk(x, y + 0.01, z, sz, life * 1.1f, c0, c1, random));
            case "sigil" -> Shapes.add(new Sigil(x, y, z, sz, life * 1.5f, c0, c1, random));
            case "hexagon" -> Shapes.add(new Hexagon(x, y, z, sz, life * 1.15f, c0, c1, random));
            case "flower" -> Shapes.add(new Flower(x, y, z, sz, life * 1.25f, c0, c1, random));
            case "vortex" -> Shapes.add(new Vortex(x, y, z, sz, life * 1.15f, c0, c1, random));
            case "pixels" -> Shapes.add(new Pixels(x, y, z, sz, life, c0, c1, random));
            case "radar" -> Shapes.add(new Radar(x, y, z, sz, life * 1.4f, c0, c1, random));
            case "electric" -> Shapes.add(new Electric(x, y, z, sz, life * 0.9f, c0, c1, random));
            case "sparks" -> Shapes.add(new Sparks(x, y, z, sz, life * 0.9f, c0, c1, random));
            case "warp" -> Shapes.add(new Warp(x, y, z, sz, life * 1.3f, c0, c1, random));
            case "frost" -> Shapes.add(new Frost(x, y, z, sz, life * 1.35f, c0, c1, random));
            // Passes method_36454 of the entity as Heart's yaw, which fixes the heart's
            // orientation for its whole life.
            case "heart_ring" -> Shapes.add(new Heart(x, y, z, sz, life * 1.15f, c0, c1, random, p.method_36454()));
            case "shockwave" -> {
                // Pairs the ring shape with a sparser, faster, fainter dust burst than the dust
                // style: 10 puffs at speed 2.6 and alpha 0.4, against 16 at 1.9 and 0.62.
                Shapes.add(new Shockwave(x, y, z, sz, life, c0, c1, random));
                dust(p, x, y, z, sz, life, 10, 2.6f, 0.4f);
            }
            case "dust" -> dust(p, x, y, z, sz, life, 16, 1.9f, 0.62f);
            case "orbit" -> Shapes.add(new Orbit(x, y, z, sz, life * 1.3f, c0, c1, random));
            // Two-layer ring: a ring with a c0-to-c1 colour pair, and a glow at 35% alpha raised
            // 0.002 that lives 70% as long.
            default -> {
                Fx.spawn().at(x, y, z).mode(Fx.Mode.FLAT).sprite(Sprite.RING).size(0.15f * sz, 1.15f * sz)
                        .life(life).color(c0, c1).fade(0, 1).drag(1);
                Fx.spawn().at(x, y + 0.002, z).mode(Fx.Mode.FLAT).sprite(Sprite.GLOW).size(0.2f * sz, 0.9f * sz)
                        .life(life * 0.7f).color(Colors.withAlpha(c1, 0.35f)).fade(0, 1).drag(1);
            }
        }
    }

    /** A ring of smoke puffs thrown outward, tinted by the block underfoot. */
    private void dust(class_1657 p, double x, double y, double z, float sz, float life,
                      int count, float speed, float alpha) {
        // The colour is looked up once and shared by all puffs, each of which only varies its
        // brightness by 0.9 to 1.1.
        int col = dustColor(p);
        for (int i = 0; i < count; i++) {
            // Evenly spaced angles pushed forward by up to 0.6 of a slot. Example with count 10
            // and jitter 0.3 for i = 3: 3.3/10 * 2π ≈ 2.07 rad.
            double th = (i + random.nextFloat() * 0.6) / count * Math.PI * 2;
            // Outward speed 0.7 to 1.3 times speed, scaled by sz.
            float v = speed * (0.7f + random.nextFloat() * 0.6f) * sz;
            double cs = Math.cos(th), sn = Math.sin(th);
            // Each puff starts 0.25*sz out along its own direction and 0.08 to 0.18 above y. It is
            // given an upward velocity of 0.25 to 0.6 along with its outward push.
            Fx.spawn().at(x + cs * 0.25 * sz, y + 0.08 + random.nextFloat() * 0.1, z + sn * 0.25 * sz)
                    .vel(cs * v, 0.25f + random.nextFloat() * 0.35f, sn * v)
                    .mode(Fx.Mode.BILLBOARD).sprite(Sprite.SMOKE).additive(false)
                    .size((0.16f + random.nextFloat() * 0.1f) * sz, (0.5f + random.nextFloat() * 0.3f) * sz)
                    .spin(random.nextFloat() * 6.28f, (random.nextFloat() - 0.5f) * 1.5f)
                    .life(life * (1.1f + random.nextFloat() * 0.6f))
                    .color(Colors.withAlpha(Colors.brightness(col, 0.9f + random.nextFloat() * 0.2f), alpha))
                    .fade(0.05f, 0.7f).drag(0.86f).gravity(0.3f);
        }
    }

    /** The map colour of the block under the player's feet, lightened. Falls back
     *  to a fixed grey in preview, over air, or for blocks without a colour. */
    private int dustColor(class_1657 p) {
        // An opaque warm grey, used whenever no block colour can be read.
        int fallback = 0xFFB3A796;
        if (Scene.preview() || mc.field_1687 == null) return fallback;
        // Samples 0.2 below the position so the block the entity stands on is found, not the space
        // it occupies.
        class_2338 below = class_2338.method_49637(p.method_23317(), p.method_23318() - 0.2, p.method_23321());
        class_2680 state = mc.field_1687.method_8320(below);
        if (state.method_26215()) return fallback;
        // field_16011 is a plain RGB int with no alpha, hence the 0 test below and the alpha OR
        // afterwards.
        int rgb = state.method_26205(mc.field_1687, below).field_16011;
        if (rgb == 0) return fallback; // colourless blocks carry color 0
        // Forces full alpha, then moves 35% of the way toward a pale cream so dark ground still
        // gives visible dust.
        return Colors.lerp(0xFF000000 | rgb, 0xFFE8E2D6, 0.35f);
    }

    // ===== ground shapes, drawn from outlined strokes ====

    private static abstract class Circle extends Shapes.Shape {
        /**
         * Base class for every ground shape except Silk. It fixes the centre, radius r = 1.15*sz,
         * stroke width w = 0.022*sz, a random turn direction dir of ±1 and a random start angle
         * rot0. Subclasses express their sizes as fractions of r and w. The helpers below draw
         * every stroke at height y.
         */
        static final float TAU = (float) (Math.PI * 2);
        final double x, y, z;
        final float r, w;
        final int c0, c1;
        final float dir;
        final double rot0;

        Circle(double x, double y, double z, float sz, float life, int c0, int c1, Random rnd) {
            super(life);
            this.x = x; this.y = y; this.z = z;
            this.c0 = c0; this.c1 = c1;
            r = 1.15f * sz;
            w = 0.022f * sz;
            dir = rnd.nextBoolean() ? 1 : -1;
            rot0 = rnd.nextFloat() * TAU;
        }

        /** Quick in, smooth out; `pow` tunes how long the line lingers. */
        static float fade(float age, float k, float pow) {
            // Rises linearly over the first 0.06 of age, then multiplies by (1-k)^pow. Example:
            // age 0.03, k 0.5, pow 1.5 gives 0.5 * 0.354 ≈ 0.18. A larger pow falls off sooner for
            // the same k.
            return Math.min(1f, age / 0.06f) * (float) Math.pow(Math.max(0f, 1f - k), pow);
        }

        /**
         * Used everywhere to turn k into a sub-phase. For example, clamp01(k / 0.32f) reaches 1
         * once k passes 0.32.
         */
        static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

        /** A ground stroke between two points: a faint underlayer four times as
         *  wide, then the core on top. */
        void line(Shapes.Ctx c, double x0, double z0, double x1, double z1, float w0, int col, float a) {
            // Same width and alpha at both ends; the overload below lets width and alpha change
            // along the stroke.
            line(c, x0, z0, x1, z1, w0, w0, col, a, a);
        }

        void line(Shapes.Ctx c, double x0, double z0, double x1, double z1,
                  float w0, float w1, int col, float a0, float a1) {
            // Skipped only when both ends are near invisible, so a stroke that fades in from 0 at
            // one end still draws.
            if (a0 < 0.004f && a1 < 0.004f) return;
            // The underlayer must be drawn first so the core lands on top of it; it is 4 times
            // wider at 15% alpha.
            c.groundLine(x0, z0, x1, z1, y, w0 * 4f, w1 * 4f,
                    Colors.fade(col, 0.15f * a0), Colors.fade(col, 0.15f * a1));
            c.groundLine(x0, z0, x1, z1, y, w0, w1,
                    Colors.fade(col, a0), Colors.fade(col, a1));
        }

        /** An arc drawn as chords; the segment count grows with sweep and radius. */
        void arc(Shapes.Ctx c, double cx, double cz, float rad, double a0, double sweep,
                 float w0, int col, float a) {
            // Returns on tiny radius, alpha or sweep, so shrinking or fully faded arcs cost
            // nothing.
            if (rad < 0.004f || a < 0.004f || Math.abs(sweep) < 0.001) return;
            // Segment count is |sweep|*(6 + 16*rad), clamped to 4..96. Example: a full turn at rad
            // 1.15 gives ≈153, capped to 96; at rad 0.1 it gives ≈47.
            int seg = Math.max(4, Math.min(96, (int) (Math.abs(sweep) * (6 + rad * 16))));
            // Each chord starts where the last one ended, so the arc has no gaps. A negative sweep
            // runs the other way with the same count, since the count uses its absolute value.
            double px = cx + Math.cos(a0) * rad, pz = cz + Math.sin(a0) * rad;
            for (int i = 1; i <= seg; i++) {
                double th = a0 + sweep * i / seg;
                double nx = cx + Math.cos(th) * rad, nz = cz + Math.sin(th) * rad;
                line(c, px, pz, nx, nz, w0, col, a);
                px = nx;
                pz = nz;
            }
        }

        void arc(Shapes.Ctx c, float rad, double a0, double sweep, float w0, int col, float a) {
            // Shortcut for arcs centred on the shape's own centre.
            arc(c, x, z, rad, a0, sweep, w0, col, a);
        }

        void circle(Shapes.Ctx c, float rad, float w0, int col, float a) {
            // A full turn from angle 0; the segment count then depends on rad alone.
            arc(c, x, z, rad, 0, TAU, w0, col, a);
        }

        /** A closed outline; `rot` turns the first vertex away from +x. */
        void poly(Shapes.Ctx c, double cx, double cz, float rad, int n, double rot,
                  float w0, int col, float a) {
            // The last edge uses vertex n, which lands on the same angle as vertex 0 plus a full
            // turn, so the outline closes.
            if (rad < 0.004f || a < 0.004f) return;
            for (int i = 0; i < n; i++) {
                double t0 = rot + TAU * i / n, t1 = rot + TAU * (i + 1) / n;
                line(c, cx + Math.cos(t0) * rad, cz + Math.sin(t0) * rad,
                        cx + Math.cos(t1) * rad, cz + Math.sin(t1) * rad, w0, col, a);
            }
        }

        void poly(Shapes.Ctx c, float rad, int n, double rot, float w0, int col, float a) {
            // Shortcut for polygons centred on the shape's own centre.
            poly(c, x, z, rad, n, rot, w0, col, a);
        }

        /** A flat glow sprite at the centre, just above the ground. */
        void glow(Shapes.Ctx c, float size, int col, float a) {
            if (a < 0.004f || size < 0.004f) return;
            // Raised 0.002 above the line strokes at y.
            c.flat(Sprite.GLOW, x, y + 0.002, z, size, 0,
                    Colors.fade(col, a));
        }
    }

    /** A summoning sigil: two counter-turning rings, a wreath of runic marks, and
     *  an inner pair of triangles with small rings at their points. */
    private static final class Sigil extends Circle {
        /**
         * One random value per wreath slot, fixed at spawn. Below 0.3 the slot is a short dash
         * along the ring; otherwise it is a radial tick whose length grows with the value.
         */
        final float[] marks = new float[36];

        Sigil(double x, double y, double z, float sz, float life, int c0, int c1, Random r) {
            super(x, y, z, sz, life, c0, c1, r);
            for (int i = 0; i < marks.length; i++) marks[i] = r.nextFloat();
        }

        @Override protected void draw(Shapes.Ctx c, float age, float k) {
            // pow 1.5 makes the sigil fade sooner than the shapes that use a lower power.
            float a = fade(age, k, 1.5f);
            if (a < 0.005f) return;
            // Drawing completes at k = 0.32. The rings, the wreath count and the seal timing all
            // key off this value.
            float drawIn = Easing.outCubic(clamp01(k / 0.32f));
            // The radius eases from 0.86r to 1.02r over the whole life.
            float s = r * (0.86f + 0.16f * Easing.outCubic(k));
            // Turns at 0.55 rad per unit of age, in the direction fixed by dir.
            double rot = rot0 + age * 0.55 * dir;
            // The outer and inner rings draw in opposite directions.
            arc(c, s, rot, TAU * drawIn, w * 1.2f, c0, a);
            // Starting from -rot with a negative sweep makes this ring mirror the outer one.
            arc(c, s * 0.86f, -rot, -TAU * drawIn, w * 0.8f, c0, a * 0.8f);
            // The runic wreath: marks appear in order as the rings draw in.
            int shown = (int) (marks.length * drawIn);
            // shown grows with drawIn. At drawIn 0.5 the first 18 of 36 marks are drawn, always
            // starting from the slot at rot.
            for (int i = 0; i < shown; i++) {
                double th = rot + TAU * i / marks.length;
                float m = marks[i];
                if (m < 0.3f) {
                    // A dash spans ±0.035 rad at 0.93 of the radius.
                    double t0 = th - 0.035, t1 = th + 0.035, rm = s * 0.93f;
                    line(c, x + Math.cos(t0) * rm, z + Math.sin(t0) * rm,
                            x + Math.cos(t1) * rm, z + Math.sin(t1) * rm, w * 0.7f, c1, a * 0.8f);
                } else {
                    // A tick runs from 0.885s out to between 0.9s and 0.975s, depending on m.
                    double r0 = s * 0.885f, r1 = s * (0.9f + m * 0.075f);
                    line(c, x + Math.cos(th) * r0, z + Math.sin(th) * r0,
                            x + Math.cos(th) * r1, z + Math.sin(th) * r1, w * 0.6f, c1, a * 0.85f);
                }
            }
            // The inner seal: two opposed triangles turning against the rings, a
            // ring inside them and small circles at the points.
            float hex = Easing.outBack(clamp01((k - 0.18f) / 0.3f));
            // hex is 0 until k = 0.18 and reaches full input at k = 0.48, so the seal appears
            // after the rings have started.
            if (hex > 0.01f) {
                float hr = s * 0.74f * hex;
                // Turns 1.4 times faster than the rings and against them, offset a quarter turn.
                double hrot = -rot * 1.4 + Math.PI / 2;
                poly(c, hr, 3, hrot, w, c1, a);
                // The second triangle is turned by π, so together the two make a six-pointed star.
                poly(c, hr, 3, hrot + Math.PI, w, c1, a);
                circle(c, s * 0.38f * hex, w * 0.7f, c0, a * 0.8f);
                // The six angles, 60° apart from hrot, land on the vertices of both triangles, so
                // every point gets a small ring.
                for (int i = 0; i < 6; i++) {
                    double th = hrot + TAU * i / 6;
                    arc(c, x + Math.cos(th) * hr, z + Math.sin(th) * hr, s * 0.055f * hex,
                            0, TAU, w * 0.6f, c0, a * 0.9f);
                }
            }
            // A fixed 30% glow under the seal, half the radius wide.
            glow(c, s * 0.5f, c1, 0.3f * a);
        }
    }

    /** A regular hexagon that unfolds from its centre with bright strokes at each
     *  corner, then a rosette of seven smaller hexes pops in as a wave. */
    private static final class Hexagon extends Circle {
        Hexagon(double x, double y, double z, float sz, float life, int c0, int c1, Random r) {
            super(x, y, z, sz, life, c0, c1, r);
        }

        @Override protected void draw(Shapes.Ctx c, float age, float k) {
            float a = fade(age, k, 1.3f);
            if (a < 0.005f) return;
            // The radius runs from 0.3r to 1.12r as e goes from 0 to 1.
            float e = Easing.outExpo(k);
            float rad = r * (0.3f + 0.82f * e);
            double rot = rot0 + age * 0.35 * dir;
            poly(c, rad, 6, rot, w * 1.1f, c0, a);
            // Corner strokes are 35% lighter than the outline, so the corners read as highlights.
            int bright = Colors.lerp(c0, 0xFFFFFFFF, 0.35f);
            for (int i = 0; i < 6; i++) {
                double th = rot + TAU * i / 6;
                double vx = x + Math.cos(th) * rad, vz = z + Math.sin(th) * rad;
                // From each vertex, draws 20% of the way toward both neighbours. i + side can be
                // -1 or 6, which is fine because cos and sin wrap.
                for (int side = -1; side <= 1; side += 2) {
                    double tn = rot + TAU * (i + side) / 6;
                    double nx = x + Math.cos(tn) * rad, nz = z + Math.sin(tn) * rad;
                    line(c, vx, vz, vx + (nx - vx) * 0.2, vz + (nz - vz) * 0.2,
                            w * 2f, bright, a);
                }
            }
            // Cell circumradius for the rosette. Cells are drawn at 0.9 of it, so neighbours leave
            // a small gap.
            float cell = r * 0.17f;
            for (int i = 0; i < 7; i++) {
                // Start times 0.04, 0.09 … 0.34. Each cell pops in over 0.18 of k, the centre cell
                // first.
                float t0 = 0.04f + i * 0.05f;
                float u = clamp01((k - t0) / 0.18f);
                if (u <= 0) continue;
                float pop = Easing.outBack(u);
                double cx = x, cz = z;
                if (i > 0) {
                    // Ring cells sit √3 cell-radii out so neighbours kiss.
                    double th = rot + Math.PI / 6 + TAU * (i - 1) / 6;
                    // The 30° offset from rot points at the middle of an edge, where an
                    // edge-sharing neighbour lies.
                    cx += Math.cos(th) * cell * 1.732;
                    cz += Math.sin(th) * cell * 1.732;
                }
                // 0.2 after its start, each cell dims toward 40% alpha over another 0.4 of k.
                float ca = a * (1f - 0.6f * clamp01((k - t0 - 0.2f) / 0.4f));
                poly(c, cx, cz, cell * 0.9f * pop, 6, rot, w * 0.7f, c1, ca);
            }
        }
    }

    /** A petal curve traced off |cos 3θ|: outer petals, a smaller offset inner
     *  whorl, a ring at the centre and a soft glow. */
    private static final class Flower extends Circle {
        Flower(double x, double y, double z, float sz, float life, int c0, int c1, Random r) {
            super(x, y, z, sz, life, c0, c1, r);
        }

        @Override protected void draw(Shapes.Ctx c, float age, float k) {
            float a = fade(age, k, 1.4f);
            if (a < 0.005f) return;
            // Full bloom at k = 0.45.
            float bloom = Easing.outBack(clamp01(k / 0.45f));
            double rot = rot0 + age * 0.5 * dir;
            petals(c, r * bloom, rot, w, c0, a);
            // |cos 3θ| repeats every π/3, giving six petals; shifting by π/6 (half a petal) places
            // the inner petals between the outer ones.
            petals(c, r * 0.58f * bloom, rot + Math.PI / 6, w * 0.8f, c1, a * 0.9f);
            circle(c, r * 0.12f * bloom, w * 0.8f, c1, a);
            glow(c, r * 0.35f * bloom, c1, 0.45f * a);
        }

        private void petals(Shapes.Ctx c, float rad, double rot, float w0, int col, float a) {
            if (rad < 0.01f) return;
            // 145 points over a full turn, the last equal to the first, close the curve.
            final int seg = 144;
            double px = 0, pz = 0;
            for (int i = 0; i <= seg; i++) {
                double th = TAU * i / seg;
                // The radius falls to 0 between petals, so the curve passes through the centre.
                // The 0.75 power lifts values between 0 and 1, making the petals fuller.
                double rr = rad * Math.pow(Math.abs(Math.cos(3.0 * (th - rot))), 0.75);
                double nx = x + Math.cos(th) * rr, nz = z + Math.sin(th) * rr;
                if (i > 0) line(c, px, pz, nx, nz, w0, col, a);
                px = nx;
                pz = nz;
            }
        }
    }

    /** Spiral whirlpool: several arms wind outward, thickest and brightest midway
     *  along, and the field turns as it forms. */
    private static final class Vortex extends Circle {
        final int arms;

        Vortex(double x, double y, double z, float sz, float life, int c0, int c1, Random r) {
            super(x, y, z, sz, life, c0, c1, r);
            // 4, 5 or 6 arms, chosen at spawn.
            this.arms = 4 + r.nextInt(3);
        }

        @Override protected void draw(Shapes.Ctx c, float age, float k) {
            float a = fade(age, k, 1.2f);
            if (a < 0.005f) return;
            float grow = Easing.outCubic(k);
            // The radius grows from 0.35r to 1.15r.
            float rad = r * (0.35f + 0.8f * grow);
            // Turns with time and also by an extra 2.2 rad as the shape grows, both in the
            // direction dir.
            double spin = rot0 + dir * (age * 1.2 + 2.2 * grow);
            final int seg = 28;
            for (int i = 0; i < arms; i++) {
                double base = spin + TAU * i / arms;
                int col = (i % 2 == 0) ? c0 : c1;
                double px = 0, pz = 0;
                float pw = 0, pa = 0;
                for (int j = 0; j <= seg; j++) {
                    float u = (float) j / seg;
                    // Each arm starts 6% out from the centre and reaches the full radius.
                    double rr = rad * (0.06 + 0.94 * u);
                    // Each arm winds 2.6 rad over its length, in the same direction as the spin.
                    double th = base + dir * 2.6 * u;
                    double nx = x + Math.cos(th) * rr, nz = z + Math.sin(th) * rr;
                    // env is 0 at both ends and 1 midway. Width runs from 0.4w to 1.5w and alpha
                    // from 0.25a to a.
                    float env = (float) Math.sin(Math.PI * u);
                    float nw = w * (0.4f + 1.1f * env);
                    float na = a * (0.25f + 0.75f * env);
                    // The start of each segment reuses the previous point's width and alpha, so
                    // the arm tapers smoothly.
                    if (j > 0) line(c, px, pz, nx, nz, pw, nw, col, pa, na);
                    px = nx;
                    pz = nz;
                    pw = nw;
                    pa = na;
                }
            }
            // A faint rim at the current radius.
            circle(c, rad, w * 0.6f, c1, a * 0.4f);
        }
    }

    /** Blocky ring: checkered squares light up on an expanding front with an
     *  afterimage behind it, cells snapped to the world lattice — flat sprites only. */
    private static final class Pixels extends Circle {
        final float cell;
        final double ox, oz;

        Pixels(double x, double y, double z, float sz, float life, int c0, int c1, Random r) {
            super(x, y, z, sz, life, c0, c1, r);
            // Cell side is 1/8 block at size 1.
            this.cell = 0.125f * sz;
            // Snap the burst origin to the lattice so pixels never jitter as it grows.
            this.ox = (Math.floor(x / cell) + 0.5) * cell;
            this.oz = (Math.floor(z / cell) + 0.5) * cell;
        }

        @Override protected void draw(Shapes.Ctx c, float age, float k) {
            float a = fade(age, k, 1.2f);
            if (a < 0.005f) return;
            // Front radius in whole cells. At size 1 and k = 1, 1.265 / 0.125 ≈ 10.1 rounds to 10.
            int ring = Math.round(r * 1.1f * Easing.outCubic(k) / cell);
            // Half-width of the scanned square. At size 1, ceil(11.04) + 1 = 13, so cells -13..13
            // are tested each frame.
            int n = (int) Math.ceil(r * 1.2f / cell) + 1;
            for (int i = -n; i <= n; i++) for (int j = -n; j <= n; j++) {
                float d = (float) Math.sqrt(i * i + j * j);
                float pa;
                // The tests run in order, so a cell on the front is never also drawn as
                // afterimage. The afterimage trails 2 cells behind and starts at ring 3. The pop
                // covers the centre and its 8 neighbours (d ≤ √2) only while k < 0.2.
                if (Math.abs(d - ring) < 0.6f) pa = a;                                    // the front
                else if (ring >= 3 && Math.abs(d - (ring - 2)) < 0.6f) pa = a * 0.35f;    // afterimage
                else if (k < 0.2f && d < 1.6f) pa = a * (1 - k / 0.2f);                   // initial pop
                else continue;
                // Checkerboard by parity; & 1 also gives the right parity for negative i + j.
                int col = ((i + j) & 1) == 0 ? c0 : c1;
                c.flat(Sprite.SQUARE, ox + i * cell, y, oz + j * cell, cell * 0.42f, 0,
                        Colors.fade(col, pa));
            }
        }
    }

    /** Radar ping: range rings pop into place, crosshair struts, a sweeping beam
     *  with a fading trail, and blips that flare as the beam passes. */
    private static final class Radar extends Circle {
        /**
         * Five blips at random angles. Each one's distance is 0.25 to 0.9 of the current radius.
         */
        final float[] blipAng = new float[5];
        final float[] blipRad = new float[5];

        Radar(double x, double y, double z, float sz, float life, int c0, int c1, Random r) {
            super(x, y, z, sz, life, c0, c1, r);
            for (int i = 0; i < blipAng.length; i++) {
                blipAng[i] = r.nextFloat() * TAU;
                blipRad[i] = 0.25f + r.nextFloat() * 0.65f;
            }
        }

        @Override protected void draw(Shapes.Ctx c, float age, float k) {
            float a = fade(age, k, 1.6f);
            if (a < 0.005f) return;
            // Pops in over the first 0.2 of age, not k, so longer lives still open quickly.
            float rad = r * Easing.outBack(clamp01(age / 0.2f));
            // Range rings at 1, 0.66 and 0.33 of the radius; the inner two are thinner and half as
            // bright.
            circle(c, rad, w * 0.9f, c0, a * 0.8f);
            circle(c, rad * 0.66f, w * 0.5f, c0, a * 0.4f);
            circle(c, rad * 0.33f, w * 0.5f, c0, a * 0.4f);
            // Four struts, 90° apart from rot0. Each is a tick across the rim at 0.92 to 1.08 plus
            // a faint spoke from 0.05 to 0.88.
            for (int i = 0; i < 4; i++) {
                double th = rot0 + i * Math.PI / 2;
                double cs = Math.cos(th), sn = Math.sin(th);
                line(c, x + cs * rad * 0.92, z + sn * rad * 0.92,
                        x + cs * rad * 1.08, z + sn * rad * 1.08, w * 0.8f, c0, a * 0.8f);
                line(c, x + cs * rad * 0.05, z + sn * rad * 0.05,
                        x + cs * rad * 0.88, z + sn * rad * 0.88, w * 0.35f, c0, a * 0.2f);
            }
            // The beam: radial lines trailing behind the leading edge, fading
            // quadratically, with the leading edge the brightest.
            double sweep = rot0 + dir * age * TAU * 1.3;
            // Drawn from the far end of the trail to the leading edge, so the brightest line lands
            // on top. The 16 lines span 15 * 0.055 ≈ 0.83 rad.
            for (int i = 15; i >= 0; i--) {
                double th = sweep - dir * i * 0.055;
                // Example: i = 0 gives a, i = 1 gives (15/16)^2 * 0.45 ≈ 0.40a, and i = 15 gives
                // about 0.0018a.
                float ta = a * (float) Math.pow(1f - i / 16f, 2) * (i == 0 ? 1f : 0.45f);
                line(c, x, z, x + Math.cos(th) * rad, z + Math.sin(th) * rad,
                        i == 0 ? w * 1.1f : w * 0.9f, c1, ta);
            }
            // Blips flare as the sweep passes, then fade between rotations.
            for (int i = 0; i < blipAng.length; i++) {
                // Angle the beam has travelled past the blip. Java's % keeps the sign of the
                // dividend, so negative results are moved into 0..TAU.
                double d = ((sweep - blipAng[i]) * dir) % TAU;
                if (d < 0) d += TAU;
                // g is 1 just after the beam passes and about 0.023 half a turn later. It drops
                // below the 0.02 cutoff near 3.26 rad.
                float g = (float) Math.exp(-d * 1.2);
                if (g < 0.02f) continue;
                double bx = x + Math.cos(blipAng[i]) * rad * blipRad[i];
                double bz = z + Math.sin(blipAng[i]) * rad * blipRad[i];
                c.flat(Sprite.GLOW, bx, y + 0.003, bz, r * 0.1f * (0.6f + 0.4f * g), 0,
                        Colors.fade(c1, a * g));
                c.flat(Sprite.DOT, bx, y + 0.004, bz, r * 0.025f, 0, Colors.fade(0xFFFFFFFF, a * g));
            }
        }
    }

    /** A lightning halo: a jagged flickering ring plus a few forks climbing off
     *  it, rebuilt from a fixed seed so the crackle changes shape 24 times a
     *  second and stays put in between. */
    private static final class Electric extends Circle {
        /**
         * Fixed per shape, so every redraw within the same frame window rebuilds the exact same
         * crackle.
         */
        final long seed;

        Electric(double x, double y, double z, float sz, float life, int c0, int c1, Random r) {
            super(x, y, z, sz, life, c0, c1, r);
            this.seed = r.nextLong();
        }

        @Override protected void draw(Shapes.Ctx c, float age, float k) {
            float a = fade(age, k, 1.1f);
            if (a < 0.005f) return;
            // (int)(age*24) changes 24 times per unit of age. Example: age 0.51 gives frame 12 and
            // seed seed*31 + 12. All random draws below come from this generator in a fixed order,
            // so adding or removing a draw reshapes every later feature.
            Random rr = new Random(seed * 31 + (int) (age * 24));
            float flick = 0.6f + 0.4f * rr.nextFloat();
            // The radius grows from 0.3r to 1.15r.
            float rad = r * (0.3f + 0.85f * Easing.outCubic(k));
            // The core is 55% toward white. The halo alpha already includes a, so it is passed
            // straight to groundLine below.
            int core = Colors.lerp(c0, 0xFFFFFFFF, 0.55f), halo = Colors.fade(c0, 0.12f * a);

            // The ring: jittered radius per vertex, a wide dim halo under a
            // bright core stroke.
            final int n = 44;
            // Each vertex radius varies by ±7%. The first value is kept and reused for vertex n so
            // the ring closes with no gap.
            float first = rad * (1f + (rr.nextFloat() - 0.5f) * 0.14f);
            double px = x + first, pz = z;
            for (int i = 1; i <= n; i++) {
                double th = TAU * i / n;
                float rd = i == n ? first : rad * (1f + (rr.nextFloat() - 0.5f) * 0.14f);
                double nx = x + Math.cos(th) * rd, nz = z + Math.sin(th) * rd;
                // An extra dim band 6 times wider, on top of the 4-times underlayer that line()
                // adds itself.
                c.groundLine(px, pz, nx, nz, y, w * 6f, w * 6f, halo, halo);
                line(c, px, pz, nx, nz, w * 0.8f, core, a * flick);
                px = nx;
                pz = nz;
            }
            // Forks: short jittered polylines climbing outward and up from the ring.
            for (int b = 0; b < 3; b++) {
                // Three forks per frame, starting at random angles on the ring.
                double th = rr.nextDouble() * TAU;
                double rd = rad;
                double bx = x + Math.cos(th) * rd, by = y, bz = z + Math.sin(th) * rd;
                for (int s = 0; s < 4; s++) {
                    // Each of the 4 steps moves 0.08r outward and turns by up to ±0.125 rad.
                    // Height is drawn fresh each step, up to 0.12 * (s + 1), not added to the
                    // previous one.
                    rd += r * 0.08f;
                    th += (rr.nextDouble() - 0.5) * 0.25;
                    double nx = x + Math.cos(th) * rd;
                    double ny = y + rr.nextDouble() * 0.12 * (s + 1);
                    double nz = z + Math.sin(th) * rd;
                    // Fork alpha drops 1, 0.8, 0.6, 0.4 along its four steps.
                    float fa = a * flick * (1f - s * 0.2f);
                    c.ribbon(bx, by, bz, nx, ny, nz, w * 3f, w * 2f,
                            Colors.fade(c0, 0.15f * fa), Colors.fade(c0, 0.1f * fa));
                    c.ribbon(bx, by, bz, nx, ny, nz, w * 0.6f, w * 0.4f,
                            Colors.fade(core, fa), Colors.fade(core, fa * 0.8f));
                    bx = nx;
                    by = ny;
                    bz = nz;
                }
            }
        }
    }

    /** Spark burst: streaks shoot out from the centre, each ending in a glowing
     *  head, with a faint expanding ring and a brief flash at the start. */
    private static final class Sparks extends Circle {
        final float[] ang = new float[18];
        final float[] spd = new float[18];
        final float[] len = new float[18];

        Sparks(double x, double y, double z, float sz, float life, int c0, int c1, Random r) {
            super(x, y, z, sz, life, c0, c1, r);
            for (int i = 0; i < ang.length; i++) {
                // 18 evenly spaced angles, each shifted by up to ±0.3 of a slot.
                ang[i] = (i + (r.nextFloat() - 0.5f) * 0.6f) / ang.length * TAU;
                // Per-streak speed 0.75 to 1.2 and length 0.2 to 0.45 of r.
                spd[i] = 0.75f + r.nextFloat() * 0.45f;
                len[i] = 0.2f + r.nextFloat() * 0.25f;
            }
        }

        @Override protected void draw(Shapes.Ctx c, float age, float k) {
            float a = fade(age, k, 1f);
            if (a < 0.005f) return;
            float e = Easing.outExpo(k);
            for (int i = 0; i < ang.length; i++) {
                // The tail trails the head by len*r, shrinking to 30% of that by k = 1, and never
                // comes closer than 0.08r to the centre. Example: r 1.15, len 0.3, k 0.5 gives a
                // gap of 1.15 * 0.3 * 0.65 ≈ 0.22.
                float head = r * (0.12f + 1.05f * e) * spd[i];
                float tail = Math.max(r * 0.08f, head - r * len[i] * (1f - k * 0.7f));
                double cs = Math.cos(ang[i]), sn = Math.sin(ang[i]);
                int col = (i % 2 == 0) ? c0 : c1;
                // Each streak tapers from a transparent tail to a full-strength head.
                line(c, x + cs * tail, z + sn * tail, x + cs * head, z + sn * head, 
                        w * 0.2f, w * 1.1f, col, 0f, a);
                // Head glow is 3.5 widths across at 80% alpha.
                c.flat(Sprite.GLOW, x + cs * head, y + 0.003, z + sn * head, w * 3.5f, 0,
                        Colors.fade(col, a * 0.8f));
            }
            // The ring fades linearly with 1 - k on top of a.
            circle(c, r * (0.2f + 1.0f * e), w * 0.5f, c1, a * (1f - k) * 0.6f);
            // The flash lasts only until k = 0.3, falling from 0.7 to 0.
            if (k < 0.3f) glow(c, r * 0.5f, c0, 0.7f * (1f - k / 0.3f));
        }
    }

    /** Warp pad: a pulsing ground ring, staggered rings rising and narrowing
     *  above it, and short light beams standing around its edge. */
    private static final class Warp extends Circle {
        Warp(double x, double y, double z, float sz, float life, int c0, int c1, Random r) {
            super(x, y, z, sz, life, c0, c1, r);
        }

        @Override protected void draw(Shapes.Ctx c, float age, float k) {
            float a = fade(age, k, 1.2f);
            if (a < 0.005f) return;
            // Platform radius is 0.62r.
            float base = r * 0.62f;
            // Since r = 1.15*sz, scale equals sz, so heights follow the size setting.
            float scale = r / 1.15f; // heights follow the radius
            // The platform ring, its radius pulsing slightly.
            circle(c, base * (1f + 0.05f * (float) Math.sin(age * 12)), w, c0, a);
            // Rising rings: staggered, narrowing as they climb.
            for (int i = 0; i < 4; i++) {
                // Four rings start at k 0, 0.12, 0.24 and 0.36. Each takes 0.62 of k to climb, so
                // the last finishes at 0.98. A ring is skipped at u = 0 or 1, where its alpha
                // sin(πu) is zero anyway.
                float u = clamp01((k - i * 0.12f) / 0.62f);
                if (u <= 0 || u >= 1) continue;
                // Each ring climbs to 1.9*scale and narrows to 38% of the platform radius as it
                // rises.
                float h = 1.9f * scale * Easing.outCubic(u);
                float rad = base * (1f - 0.62f * u);
                airRing(c, rad, y + h, w * 0.9f, i % 2 == 0 ? c0 : c1,
                        a * (float) Math.sin(Math.PI * u));
            }
            // Beams rising from the platform edge.
            float hgt = 1.6f * scale * (0.4f + 0.6f * Easing.outCubic(clamp01(k * 1.6f)));
            // Beam height runs from 40% to 100% of 1.6*scale and is full from k = 0.625 on.
            for (int i = 0; i < 10; i++) {
                // Ten beams, 36° apart, circling the edge at 0.8 rad per unit of age.
                double th = rot0 + TAU * i / 10 + age * 0.8 * dir;
                double px = x + Math.cos(th) * base, pz = z + Math.sin(th) * base;
                // Each beam goes from 60% alpha at the ground to transparent at its top.
                c.ribbon(px, y, pz, px, y + hgt, pz, w * 0.7f, w * 0.2f,
                        Colors.fade(c0, a * 0.6f), Colors.fade(c0, 0f));
            }
        }

        /** A horizontal ring in the air at height `yy`: a faint wide ribbon under
         *  a core ribbon. */
        private void airRing(Shapes.Ctx c, float rad, double yy, float width, int col, float a) {
            // Drawn with ribbons rather than groundLine, because the ring sits at height yy
            // instead of on y.
            if (a < 0.004f) return;
            final int seg = 48;
            double px = x + rad, pz = z;
            for (int i = 1; i <= seg; i++) {
                double th = TAU * i / seg;
                double nx = x + Math.cos(th) * rad, nz = z + Math.sin(th) * rad;
                c.ribbon(px, yy, pz, nx, yy, nz, width * 4, width * 4,
                        Colors.fade(col, 0.15f * a), Colors.fade(col, 0.15f * a));
                c.ribbon(px, yy, pz, nx, yy, nz, width, width,
                        Colors.fade(col, a), Colors.fade(col, a));
                px = nx;
                pz = nz;
            }
        }
    }

    /** Frost crystal: six tapering arms grow from the centre, branches sprout at
     *  staggered fractions, the tips glint once the crystal is whole, and a small
     *  hexagon sits at the centre. */
    private static final class Frost extends Circle {
        // Where branches sit along an arm and how long they get, as fractions of the radius.
        static final float[] AT = {0.30f, 0.52f, 0.72f};
        /**
         * The arm fractions at which the three branch pairs start (AT) are paired index by index
         * with their lengths (BRANCH), so the pairs get shorter further out.
         */
        static final float[] BRANCH = {0.30f, 0.22f, 0.13f};
        /**
         * Per-arm random value. It shortens each arm by up to 10%, so the six tips differ.
         */
        final float[] arm = new float[6];

        Frost(double x, double y, double z, float sz, float life, int c0, int c1, Random r) {
            super(x, y, z, sz, life, c0, c1, r);
            for (int i = 0; i < arm.length; i++) arm[i] = r.nextFloat();
        }

        @Override protected void draw(Shapes.Ctx c, float age, float k) {
            float a = fade(age, k, 1.4f);
            if (a < 0.005f) return;
            // Full growth at k = 0.55. Branches and tip glints key off grow, not k.
            float grow = Easing.outCubic(clamp01(k / 0.55f));
            int core = Colors.lerp(c0, 0xFFFFFFFF, 0.35f);
            for (int i = 0; i < 6; i++) {
                double th = rot0 + TAU * i / 6;
                double cs = Math.cos(th), sn = Math.sin(th);
                float len = r * grow * (0.9f + 0.1f * arm[i]); // tips need not lockstep
                // Each arm tapers from 1.1w at the centre to 0.35w at the tip.
                line(c, x, z, x + cs * len, z + sn * len, w * 1.1f, w * 0.35f, core, a, a);
                for (int b = 0; b < 3; b++) {
                    // A branch starts once grow passes its AT fraction and reaches full length
                    // 0.25 later. Its base stays at r*AT, not at the arm's current length.
                    float bg = clamp01((grow - AT[b]) / 0.25f);
                    if (bg <= 0) continue;
                    double bx = x + cs * r * AT[b], bz = z + sn * r * AT[b];
                    float bl = r * BRANCH[b] * bg;
                    for (int side = -1; side <= 1; side += 2) {
                        // Branches leave at ±60° from the arm.
                        double tb = th + side * Math.PI / 3;
                        line(c, bx, bz, bx + Math.cos(tb) * bl, bz + Math.sin(tb) * bl,
                                w * 0.7f, w * 0.25f, c1, a * 0.9f, a * 0.9f);
                    }
                }
                if (grow > 0.95f) { // tips sparkle once the crystal is whole
                    // Each arm's glint has its own phase (i * 1.7), so the tips flicker out of
                    // step.
                    float tw = 0.5f + 0.5f * (float) Math.sin(age * 9 + i * 1.7f);
                    c.flat(Sprite.STAR, x + cs * len, y + 0.004, z + sn * len, w * 5,
                            (float) th, Colors.fade(core, a * tw));
                }
            }
            // The centre hexagon shares the arms' start angle rot0, so its corners line up with
            // the arms.
            poly(c, r * 0.13f * grow, 6, rot0, w * 0.8f, core, a);
        }
    }

    /** A heart outline lying on the ground, pointed along the player's facing,
     *  beating with a strong and a weaker pulse; a smaller inner heart pops in
     *  shortly after. */
    private static final class Heart extends Circle {
        final double fx, fz, rx, rz;

        Heart(double x, double y, double z, float sz, float life, int c0, int c1, Random r, float yaw) {
            super(x, y, z, sz, life, c0, c1, r);
            // The heart is oriented by the player's yaw at spawn.
            double yr = Math.toRadians(yaw);
            // Both vectors are fixed at spawn; the heart keeps this orientation even if the entity
            // turns.
            fx = -Math.sin(yr); fz = Math.cos(yr);   // facing
            rx = -Math.cos(yr); rz = -Math.sin(yr);  // right of facing
        }

        @Override protected void draw(Shapes.Ctx c, float age, float k) {
            float a = fade(age, k, 1.3f);
            if (a < 0.005f) return;
            // The outer heart reaches full input at k = 0.4.
            float e = Easing.outBack(clamp01(k / 0.4f));
            // lub-dub: the pulse runs on absolute time so it keeps beating mid-fade.
            float ph = age * 1.6f - (float) Math.floor(age * 1.6f);
            // Two Gaussian bumps of width 0.07: a full one at phase 0.15 and one of 0.6 at phase
            // 0.33. The phase repeats 1.6 times per unit of age, and the radius swells by up to
            // 7%.
            float beat = (float) (Math.exp(-Math.pow((ph - 0.15f) / 0.07f, 2))
                    + 0.6 * Math.exp(-Math.pow((ph - 0.33f) / 0.07f, 2)));
            heart(c, r * 0.95f * e * (1f + 0.07f * beat), w * 1.1f, c0, a);
            // The inner heart starts at k = 0.12 and reaches full input at 0.52.
            float u = clamp01((k - 0.12f) / 0.4f);
            if (u > 0) heart(c, r * 0.55f * Easing.outBack(u), w * 0.8f, c1, a * 0.85f);
            glow(c, r * 0.45f * e, c1, 0.3f * a);
        }

        private void heart(Shapes.Ctx c, float s, float w0, int col, float a) {
            if (s < 0.01f) return;
            final int seg = 96;
            double px = 0, pz = 0;
            for (int i = 0; i <= seg; i++) {
                double t = TAU * i / seg;
                double sin = Math.sin(t);
                // Dividing by 17 keeps the points within about one unit, so s acts as the heart's
                // radius.
                double hx = 16 * sin * sin * sin / 17; // the classic heart curve,
                double hy = (13 * Math.cos(t) - 5 * Math.cos(2 * t) // scaled to about unit size
                        - 2 * Math.cos(3 * t) - Math.cos(4 * t) + 6) / 17;
                // The curve's x runs along the right vector and its y along the facing vector.
                double nx = x + (hx * rx + hy * fx) * s;
                double nz = z + (hx * rz + hy * fz) * s;
                if (i > 0) line(c, px, pz, nx, nz, w0, col, a);
                px = nx; pz = nz;
            }
        }
    }

    /** Shockwave: one thick expanding ring with two fainter wakes behind it, a
     *  fading central glow, and tick marks around the leading edge. */
    private static final class Shockwave extends Circle {
        Shockwave(double x, double y, double z, float sz, float life, int c0, int c1, Random r) {
            super(x, y, z, sz, life, c0, c1, r);
        }

        @Override protected void draw(Shapes.Ctx c, float age, float k) {
            float a = fade(age, k, 1.2f);
            if (a < 0.005f) return;
            float e = Easing.outExpo(k);
            // The radius grows from 0.15r to 1.4r.
            float rad = r * (0.15f + 1.25f * e);
            // Leading edge, lightened toward white and thinning as it expands.
            circle(c, rad, w * (2.2f - 1.2f * k), Colors.lerp(c0, 0xFFFFFFFF, 0.35f), a);
            // Both wakes scale with the leading radius, so they stay at fixed fractions behind it.
            circle(c, rad * 0.85f, w * 1.2f, c0, a * 0.45f);             // fading wake
            circle(c, rad * 0.68f, w * 0.8f, c1, a * 0.22f);             // second wake
            // (1 - k)^4 makes the glow vanish early; at k = 0.5 it is already at 0.05.
            glow(c, r * 0.9f, c0, 0.8f * (float) Math.pow(1f - k, 4));
            // Short radial ticks around the leading edge.
            for (int i = 0; i < 24; i++) {
                // 24 ticks, 15° apart, spanning 0.9 to 1.04 of the radius.
                double th = rot0 + TAU * i / 24, cs = Math.cos(th), sn = Math.sin(th);
                line(c, x + cs * rad * 0.9, z + sn * rad * 0.9,
                        x + cs * rad * 1.04, z + sn * rad * 1.04, w * 0.5f, c0, a * 0.5f);
            }
        }
    }

    /** Three elliptical tracks tilted across each other, each with a comet and a
     *  fading tail travelling along it, around a small glowing core. */
    private static final class Orbit extends Circle {
        final float[] phase = new float[3];
        final float[] speed = new float[3];

        Orbit(double x, double y, double z, float sz, float life, int c0, int c1, Random r) {
            super(x, y, z, sz, life, c0, c1, r);
            for (int i = 0; i < 3; i++) {
                // Random start positions, and speeds of 5.5 to 7.5 rad per unit of age, so the
                // three comets drift apart.
                phase[i] = r.nextFloat() * TAU;
                speed[i] = 5.5f + r.nextFloat() * 2f;
            }
        }

        @Override protected void draw(Shapes.Ctx c, float age, float k) {
            float a = fade(age, k, 1.3f);
            if (a < 0.005f) return;
            float sc = Easing.outBack(clamp01(k / 0.35f));
            // Each track is an ellipse with a minor radius 0.36 of its major radius, at full size
            // from k = 0.35.
            float ra = r * 0.95f * sc, rb = ra * 0.36f; // ellipse squash fakes depth
            for (int i = 0; i < 3; i++) {
                // Tracks sit 60° apart and turn together at 0.4 rad per unit of age.
                double tilt = rot0 + i * Math.PI / 3 + age * 0.4 * dir;
                double ct = Math.cos(tilt), st = Math.sin(tilt);
                int col = (i == 1) ? c1 : c0;
                // The ellipse track, as a faint chain.
                final int seg = 64;
                // Starts at u = 0, the major-axis end, rotated by the tilt; the last point u = TAU
                // returns there.
                double px = x + ct * ra, pz = z + st * ra;
                for (int j = 1; j <= seg; j++) {
                    double u = TAU * j / seg;
                    double ex = Math.cos(u) * ra, ez = Math.sin(u) * rb;
                    // Rotates the ellipse point (ex, ez) by the tilt angle.
                    double nx = x + ex * ct - ez * st, nz = z + ex * st + ez * ct;
                    line(c, px, pz, nx, nz, w * 0.5f, col, a * 0.3f);
                    px = nx;
                    pz = nz;
                }
                // The comet: a tail chain behind the head, thinning and fading.
                double u0 = phase[i] + dir * age * speed[i];
                // A 14-segment tail spanning 14 * 0.09 = 1.26 rad behind the head. Width and alpha
                // fall linearly to 0 at its end.
                for (int j = 0; j < 14; j++) {
                    double ua = u0 - dir * j * 0.09, ub = u0 - dir * (j + 1) * 0.09;
                    float ka = 1f - j / 14f, kb = 1f - (j + 1) / 14f;
                    double ax = Math.cos(ua) * ra, az = Math.sin(ua) * rb;
                    double bx = Math.cos(ub) * ra, bz = Math.sin(ub) * rb;
                    line(c, x + ax * ct - az * st, z + ax * st + az * ct,
                            x + bx * ct - bz * st, z + bx * st + bz * ct,
                            w * 1.3f * ka, w * 1.3f * kb, col, a * ka, a * kb);
                }
                double hx = Math.cos(u0) * ra, hz = Math.sin(u0) * rb;
                // A glow marks the comet head at the current u0.
                c.flat(Sprite.GLOW, x + hx * ct - hz * st, y + 0.004, z + hx * st + hz * ct,
                        r * 0.1f, 0, Colors.fade(col, a));
            }
            glow(c, r * 0.22f * sc, c1, 0.8f * a);
            circle(c, r * 0.08f * sc, w * 0.7f, c1, a);
        }
    }

    /** Silk: four swirling strands with irregular spans and wave offsets, each a
     *  tapered core ribbon over a wide faint glow ribbon. */
    private static final class Silk extends Shapes.Shape {
        /**
         * Kept as a separate Shapes.Shape with its own fields because its strands are ribbons with
         * their own fade, not Circle strokes.
         */
        private static final int STRANDS = 4, SEG = 44;

        final double x, y, z;
        final float r, spin;
        final int c0, c1;
        final float[] start = new float[STRANDS], sweep = new float[STRANDS];
        final float[] rad = new float[STRANDS], width = new float[STRANDS];
        final float[] bright = new float[STRANDS], wave = new float[STRANDS];

        Silk(double x, double y, double z, float sz, float life, int c0, int c1, Random r) {
            super(life);
            this.x = x; this.y = y; this.z = z;
            this.c0 = c0; this.c1 = c1;
            this.r = 1.15f * sz;
            // Spins at 0.9 to 1.5 rad per unit of age, in a random direction.
            this.spin = (r.nextBoolean() ? 1f : -1f) * (0.9f + r.nextFloat() * 0.6f);
            for (int i = 0; i < STRANDS; i++) {
                start[i] = r.nextFloat() * 6.2832f;
                // Each strand covers 3.4 to 5.3 rad of arc and sits at 0.88 to 1.12 of the radius.
                // It has its own width, brightness of 0.5 to 1, and wobble phase.
                sweep[i] = 3.4f + r.nextFloat() * 1.9f;
                rad[i] = 0.88f + r.nextFloat() * 0.24f;
                width[i] = (0.022f + r.nextFloat() * 0.02f) * sz;
                bright[i] = 0.5f + r.nextFloat() * 0.5f;
                wave[i] = r.nextFloat() * 6.2832f;
            }
        }

        @Override protected void draw(Shapes.Ctx c, float age, float k) {
            // The radius scale runs from 0.42 to 1.2 over the life.
            float grow = 0.42f + 0.78f * Easing.outCubic(k);
            // Same shape as Circle.fade, but with a 0.07 ramp and power 1.25.
            float a = Math.min(1f, age / 0.07f) * (float) Math.pow(1f - k, 1.25);
            if (a < 0.005f) return;
            for (int i = 0; i < STRANDS; i++) {
                // Strand colours step from c0 to c1 at 0, 1/3, 2/3 and 1.
                int col = Colors.lerp(c0, c1, i / (float) (STRANDS - 1));
                float al = a * bright[i];
                int glow = Colors.fade(col, 0.16f * al), core = Colors.fade(col, al);
                double px = 0, pz = 0;
                float pw = 0;
                for (int j = 0; j <= SEG; j++) {
                    float u = j / (float) SEG;
                    double th = start[i] + spin * age + sweep[i] * u;
                    // A ±4% three-lobed wobble that drifts with age.
                    double rr = r * grow * rad[i] * (1 + 0.04 * Math.sin(3 * th + wave[i] + age * 2.5));
                    double nx = x + Math.cos(th) * rr, nz = z + Math.sin(th) * rr;
                    // The width is 0 at both ends of a strand and largest midway.
                    float w = width[i] * (float) Math.pow(Math.sin(Math.PI * u), 0.8);
                    if (j > 0) {
                        // A 4-times-wide glow at 16% alpha is drawn first, then the core on top.
                        c.ribbon(px, y, pz, nx, y, nz, pw * 4, w * 4, glow, glow);
                        c.ribbon(px, y, pz, nx, y, nz, pw, w, core, core);
                    }
                    px = nx; pz = nz; pw = w;
                }
            }
        }
    }
}
