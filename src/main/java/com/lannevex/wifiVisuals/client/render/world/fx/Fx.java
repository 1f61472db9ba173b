/*
 * Particles are created into a pending list by spawn(), moved into the live list at the start of
 * each render(), and then aged and moved by the frame delta. Live particles apply drag, gravity
 * and optional floor or block collision, are removed when their life runs out, and are drawn as
 * camera-relative quads into an additive or an alpha batch. The two static lists are the only
 * particle state, and Scene swaps per-scene Store lists into them, so the same static calls act on
 * whichever scene is active. Callers configure the P that spawn() returns through its chained
 * setters.
 */
package com.lannevex.wifiVisuals.client.render.world.fx;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4588;

/**
 * Particle system: up to 9000 quads with continuous simulation (drag,
 * gravity, world collision), three orientation modes (billboard / flat
 * decal / velocity-aligned streak), fade-in/out curves, flicker, spin, and a
 * render distance cull.
 *
 * <p>Spawned particles go to PENDING and are only promoted to LIVE at the
 * next render().
 */
@Environment(EnvType.CLIENT)
public final class Fx {

    /** Orientation in local space. */
    @Environment(EnvType.CLIENT)
    public enum Mode {
        BILLBOARD,   // always faces the camera
        FLAT,        // flat decal
        STREAK       // oriented along its velocity, elongated
    }

    @Environment(EnvType.CLIENT)
    public static final class P {
        public double x, y, z;
        public float vx, vy, vz;
        /**
         * A negative sizeEnd leaves size constant; render interpolates toward sizeEnd only when it
         * is zero or more.
         */
        public float size = 0.1f, sizeEnd = -1f;
        /**
         * life counts seconds up from zero, and the particle is removed once life reaches maxLife.
         */
        public float life, maxLife = 1f;
        /**
         * drag is the velocity factor per twentieth of a second (see dragPow in simulate); gravity
         * is subtracted from vy per second.
         */
        public float drag = 0.98f, gravity = 0f;
        /**
         * A colorEnd of 0 turns the colour blend off, so a fully zero colour cannot be used as an
         * end colour.
         */
        public int color = 0xFFFFFFFF, colorEnd = 0;
        public Sprite sprite = Sprite.GLOW;
        public Mode mode = Mode.BILLBOARD;
        public boolean additive = true;
        public float rot, spin;
        /**
         * Both fades are fractions of the normalised life t. With fadeOut 0.45, at t = 0.8 alpha
         * is scaled by 0.2 / 0.45 ≈ 0.44.
         */
        public float fadeIn = 0.08f, fadeOut = 0.45f;
        public float streakLength = 0.12f;
        public boolean collide, stick;
        public float flicker;
        /**
         * Phase offset for the flicker sine, set by spawn() in the range 0 to 100 so particles
         * pulse out of step.
         */
        public float seed;

        public P at(double x, double y, double z) { this.x = x; this.y = y; this.z = z; return this; }
        public P vel(double vx, double vy, double vz) {
            this.vx = (float) vx; this.vy = (float) vy; this.vz = (float) vz; return this;
        }
        public P size(float s) { this.size = s; return this; }
        public P size(float s, float end) { this.size = s; this.sizeEnd = end; return this; }
        /**
         * The 0.05 s floor keeps t = life / maxLife in render finite when set through this method.
         */
        public P life(float seconds) { this.maxLife = Math.max(0.05f, seconds); return this; }
        public P color(int c) { this.color = c; return this; }
        public P color(int c, int end) { this.color = c; this.colorEnd = end; return this; }
        public P sprite(Sprite s) { this.sprite = s; return this; }
        public P mode(Mode m) { this.mode = m; return this; }
        public P drag(float d) { this.drag = d; return this; }
        public P gravity(float g) { this.gravity = g; return this; }
        public P additive(boolean a) { this.additive = a; return this; }
        public P spin(float rot, float spin) { this.rot = rot; this.spin = spin; return this; }
        public P fade(float in, float out) { this.fadeIn = in; this.fadeOut = out; return this; }
        public P streak(float len) { this.streakLength = len; this.mode = Mode.STREAK; return this; }
        public P collide() { this.collide = true; return this; }
        /**
         * stick also sets collide, because sticking only happens on a collision hit.
         */
        public P stick() { this.collide = true; this.stick = true; return this; }
        /** 0..1: opacity pulse amount. */
        public P flicker(float f) { this.flicker = f; return this; }
    }

    /*
     * Double-buffer: newly spawned particles land in PENDING and get
     * promoted to LIVE at the next render().
     */
    private static final int MAX = 9000;
    private static List<P> LIVE = new ArrayList<>(2048);
    private static List<P> PENDING = new ArrayList<>();

    /** Per-scene particle buffers, swapped in by Scene. */
    @Environment(EnvType.CLIENT)
    static final class Store {
        List<P> live = new ArrayList<>();
        List<P> pending = new ArrayList<>();
    }

    /**
     * Exchanges list references with the store, so a second call restores the previous lists;
     * Scene.run calls it on entry and exit.
     */
    static void swap(Store s) {
        List<P> a = LIVE; LIVE = s.live; s.live = a;
        List<P> b = PENDING; PENDING = s.pending; s.pending = b;
    }
    private static final Random RANDOM = new Random();

    private static WorldDraw.Batch addBatch;
    private static WorldDraw.Batch alphaBatch;

    private Fx() {}

    public static Random random() { return RANDOM; }

    public static P spawn() {
        P p = new P();
        p.seed = RANDOM.nextFloat() * 100f;
        // The cap counts live and pending particles together. Past it, the returned P can still be
        // configured but is never simulated or drawn.
        if (LIVE.size() + PENDING.size() < MAX) PENDING.add(p);
        return p;
    }

    public static int count() { return LIVE.size(); }

    /** Drops all live and pending particles. */
    public static void clear() {
        LIVE.clear();
        PENDING.clear();
    }

    /** Simulation runs in render(), so tick() does nothing. */
    public static void tick() {}

    private static void simulate(float dt) {
        /* Promote spawns created since the last frame. */
        if (!PENDING.isEmpty()) {
            LIVE.addAll(PENDING);
            PENDING.clear();
        }

        class_310 mc = class_310.method_1551();
        // Raising drag to dt * 20 keeps the slowdown independent of frame rate. At dt ≈ 1/60 the
        // factor is 0.98^0.33 ≈ 0.993, and over one second it compounds to 0.98^20 ≈ 0.67.
        float dragPow = dt * 20f;
        // Reverse iteration allows swap-removal: the element moved into slot i comes from a higher
        // index that was already processed this frame. The order of LIVE is not preserved.
        for (int i = LIVE.size() - 1; i >= 0; i--) {
            P p = LIVE.get(i);
            p.life += dt;
            if (p.life >= p.maxLife) {
                int last = LIVE.size() - 1;
                LIVE.set(i, LIVE.get(last));
                LIVE.remove(last);
                continue;
            }
            float d = (float) Math.pow(p.drag, dragPow);
            p.vx *= d;
            p.vy = p.vy * d - p.gravity * dt;
            p.vz *= d;

            double nx = p.x + p.vx * dt, ny = p.y + p.vy * dt, nz = p.z + p.vz * dt;
            boolean preview = Scene.preview();

            // Collision is only tested while falling. It needs either a preview scene or a
            // non-null field_1687 to query.
            if (p.collide && (preview || mc.field_1687 != null) && p.vy < 0f) {
                // In a preview scene a hit means the new y lies at or below the scene's floorY and
                // less than 6 below it.
                double floor = preview ? Scene.floorTop(ny) : Double.NaN;
                boolean hit;
                if (preview) {
                    hit = !Double.isNaN(floor);
                } else {
                    // MUT is reused for every query. A hit is the negation of method_1110 on the
                    // shape of the block at the new position.
                    MUT.method_10102(nx, ny, nz);
                    hit = !mc.field_1687.method_8320(MUT).method_26220(mc.field_1687, MUT).method_1110();
                }
                if (hit) {
                    // Snaps just above the surface: the floor plane, or the top of the block cell.
                    // For example, ny = 64.3 gives 65.01.
                    ny = preview ? floor + 0.01 : Math.floor(ny) + 1 + 0.01;
                    if (p.stick) {
                        /* Freeze in place, ~1.6s more, then fade out. */
                        p.vx = p.vy = p.vz = 0f;
                        p.gravity = 0f;
                        p.collide = false;
                        // Caps the remaining life at 1.6 s and never extends it.
                        p.maxLife = Math.min(p.maxLife, p.life + 1.6f);
                    } else {
                        // A bounce keeps a quarter of the vertical speed, reversed, and 60% of the
                        // horizontal speed.
                        p.vy = -p.vy * 0.25f;
                        p.vx *= 0.6f;
                        p.vz *= 0.6f;
                    }
                }
            }
            p.x = nx; p.y = ny; p.z = nz; p.rot += p.spin * dt;
        }
    }

    private static final class_2338.class_2339 MUT = new class_2338.class_2339();

    /** Draws the particles; also where particles advance. */
    public static void render(float tickDelta) {
        // While paused, dt is 0, so pending particles are still promoted but nothing ages or
        // moves.
        float dt = Scene.paused() ? 0f : Frame.delta();
        simulate(dt);
        if (LIVE.isEmpty()) return;

        WorldDraw.beginFrame();
        if (addBatch == null) {
            // Created lazily, once, and shared by every scene.
            addBatch = new WorldDraw.Batch(WorldPipelines.FX_ADD_LAYER, 1 << 18);
            alphaBatch = new WorldDraw.Batch(WorldPipelines.FX_ALPHA_LAYER, 1 << 16);
        }
        class_243 cam = WorldDraw.camera();
        class_4588 add = null, alpha = null;
        // Particles farther than 160 blocks from the camera are skipped.
        double maxDist2 = 160.0 * 160.0;

        for (P p : LIVE) {
            // Subtracting in double before casting to float keeps precision far from the origin.
            double rx = p.x - cam.field_1352, ry = p.y - cam.field_1351, rz = p.z - cam.field_1350;
            double d2 = rx * rx + ry * ry + rz * rz;
            if (d2 > maxDist2) continue;

            float t = p.life / p.maxLife;
            // Within 0.9 blocks, alpha scales with distance: at 0.45 blocks it is 0.5.
            float a = d2 < 0.81 ? (float) Math.sqrt(d2) / 0.9f : 1f;   // fade out close to the camera
            // With fadeIn 0.08, at t = 0.04 alpha is halved.
            if (p.fadeIn > 0 && t < p.fadeIn) a *= t / p.fadeIn;
            if (p.fadeOut > 0 && t > 1f - p.fadeOut) a *= Math.min(1f, (1f - t) / p.fadeOut);
            if (p.flicker > 0f) {
                // The factor swings between 1 - flicker and 1 at 13 rad/s, about 2 Hz.
                a *= 1f - p.flicker * (0.5f + 0.5f * (float) Math.sin(p.seed + p.life * 13f));
            }

            int col = p.colorEnd != 0 ? Colors.lerp(p.color, p.colorEnd, t) : p.color;
            col = Colors.fade(col, a);
            /* Skip nearly transparent particles. */
            if (Colors.alpha(col) < 2) continue;
            // For example, size 0.1 with sizeEnd 0.3 gives 0.2 at t = 0.5.
            float size = p.sizeEnd >= 0 ? p.size + (p.sizeEnd - p.size) * t : p.size;

            class_4588 vc;
            // Each batch is begun only on first use, so only begun batches are drawn at the end.
            if (p.additive) {
                if (add == null) add = addBatch.begin();
                vc = add;
            } else {
                if (alpha == null) alpha = alphaBatch.begin();
                vc = alpha;
            }

            Sprite s = p.sprite;
            switch (p.mode) {
                case FLAT -> WorldDraw.flat(vc, (float) rx, (float) ry, (float) rz,
                        size, p.rot, s.u0(), s.v0(), s.u1(), s.v1(), col);
                case STREAK -> {
                    float speed = (float) Math.sqrt(p.vx * p.vx + p.vy * p.vy + p.vz * p.vz);
                    // A near-zero velocity gives no direction, so the particle falls back to a
                    // billboard. This also keeps the division below away from zero.
                    if (speed < 1e-4f) {
                        WorldDraw.billboard(vc, (float) rx, (float) ry, (float) rz,
                                size, p.rot, s.u0(), s.v0(), s.u1(), s.v1(), col);
                    } else {
                        // k makes the tail offset exactly streakLength long. For example, v = (0,
                        // -4, 0) with length 0.12 puts the tail 0.12 above the head. The tail uses
                        // 15% of the head's alpha.
                        float k = p.streakLength / speed;
                        WorldDraw.streak(vc, (float) (rx - p.vx * k), (float) (ry - p.vy * k),
                                (float) (rz - p.vz * k), (float) rx, (float) ry, (float) rz,
                                size, s.u0(), s.v0(), s.u1(), s.v1(),
                                Colors.fade(col, 0.15f), col);
                    }
                }
                default -> WorldDraw.billboard(vc, (float) rx, (float) ry, (float) rz,
                        size, p.rot, s.u0(), s.v0(), s.u1(), s.v1(), col);
            }
        }

        // The alpha batch is drawn before the additive one.
        if (alpha != null) alphaBatch.draw();
        if (add != null) addBatch.draw();
    }
}
