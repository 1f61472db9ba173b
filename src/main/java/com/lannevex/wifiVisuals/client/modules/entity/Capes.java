package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_761;

/**
 * Replaces Minecraft's cape with one we simulate ourselves: a two-column
 * particle grid, integrated with Verlet over several steps per frame. The
 * vanilla cape is skipped for every player whose cloth was drawn this frame.
 *
 * <p>Springs keep neighbours at their rest length, longer ties stiffen the
 * strip, a tether and a cone limit keep it hanging from the shoulders, and a
 * slow, wandering, gusting wind moves it independently of the body.
 *
 * <p>The anchor frame is rotated with the pose instead of assuming the player
 * is standing upright, so a gliding or swimming player's cape trails from the
 * right place.
 */
@Environment(EnvType.CLIENT)
public class Capes extends com.lannevex.wifiVisuals.client.core.module.Module {

    private static final class_2960 PREVIEW_CAPE =
            class_2960.method_60655("wifi-visuals", "textures/gui/preview_cape.png");

    public final ModeSetting segments = add(new ModeSetting("segments", "seg_8",
            "seg_4", "seg_8", "seg_16"));
    /** Scales drag, the aerodynamic push and the flutter of the cloth. */
    public final NumberSetting motion = add(new NumberSetting("motion", 0.5, 0.1, 1.5, 0.05));
    /** How hard a wind that blows even with nobody moving pushes it about. */
    public final NumberSetting wind = add(new NumberSetting("wind", 0.1, 0, 1, 0.05));

    public final BoolSetting hideElytra = add(new BoolSetting("hide_with_elytra", true));
    public final BoolSetting others = add(new BoolSetting("others", true));

    private static final float WIDTH = 10f / 16f;
    private static final float LENGTH = 16f / 16f;
    private static final float THICK = 1f / 16f;
    // The player model renders at 15/16 size, so model coordinates want
    // shrinking by that factor.
    private static final double PLAYER_MODEL_SCALE = 0.9375;
    // Height of the cape's anchor above the feet, in unscaled model units.
    private static final double MODEL_FLOOR = 1.501;
    private static final class_243 UP = new class_243(0, 1, 0);

    // ---- the cloth ----
    private final Scene.Local<Map<Integer, Cloth>> clothMaps = Scene.local(HashMap::new);

    private static Set<Integer> clothCapes = new HashSet<>();
    private static Set<Integer> drawingNow = new HashSet<>();

    public Capes() {
        super("capes", Category.ENTITY, "user");
    }

    @Override
    public void onDisable() {
        // drawingNow is left alone here. The next world frame clears it before use.
        clothMaps.get().clear();
        clothCapes.clear();
    }

    @Override
    public Play preview() {
        return Plays.walk(this);
    }

    /** Vanilla draws the cape itself; the mixin kills it only while we are wearing
     *  the cloth, so a module that is off still shows you a normal cape. */
    public static boolean replacesVanilla(int entityId) {
        // Skips the module lookup while nobody wears a simulated cape.
        if (clothCapes.isEmpty()) return false;
        Capes c = Wifi.modules() == null ? null
                : Wifi.modules().get(Capes.class);
        return c != null && c.isEnabled() && clothCapes.contains(entityId);
    }

    private int segmentCount() {
        return switch (segments.get()) {
            case "seg_4" -> 4;
            case "seg_16" -> 16;
            default -> 8;
        };
    }

    @Override
    public void renderWorld(float tickDelta) {
        class_1657 me = Stage.self();
        if (me == null || mc.field_1687 == null) return;

        WorldDraw.beginFrame();
        // Capping dt at 0.05 s keeps a long frame from exploding the integration. While paused dt
        // is 0, which takes the paused branch in simulate.
        float dt = Scene.paused() ? 0f : Math.min(0.05f, Frame.delta());
        // Only the real world decides which vanilla capes are replaced; the
        // preview still simulates and draws its cloth.
        boolean world = !Scene.preview();

        Map<Integer, Cloth> cloths = clothMaps.get();
        // Anything still unseen after drawing is dropped below, including players skipped by
        // distance or visibility.
        for (Cloth c : cloths.values()) c.seen = false;
        open.clear();

        if (world) drawingNow.clear();

        if (!Stage.firstPerson()) drawFor(me, tickDelta, dt, world);

        if (others.on() && !Stage.previewing()) {
            for (class_1657 p : mc.field_1687.method_18456()) {
                // Players past the 64 * 64 threshold are skipped and lose their cloth this frame.
                if (p == me || p.method_5858(me) > 64 * 64) continue;
                drawFor(p, tickDelta, dt, world);
            }
        }

        // Drop the cloth of players that were not drawn this frame.
        Iterator<Cloth> it = cloths.values().iterator();
        while (it.hasNext()) if (!it.next().seen) it.remove();

        // Publish this frame's set of players wearing a simulated cape.
        if (world) {
            Set<Integer> t = clothCapes;
            clothCapes = drawingNow;
            drawingNow = t;
        }

        // Flush every batch opened this frame.
        for (class_2960 id : open.keySet()) BATCHES.get(id).draw();
    }

    private void drawFor(class_1657 p, float tickDelta, float dt, boolean world) {
        // Nothing to draw for invisible, spectating, dead or sleeping players.
        if (p.method_5767() || p.method_7325() || !p.method_5805() || p.method_6113()) return;

        // An elytra takes the cape's place.
        class_1799 chest = p.method_6118(class_1304.field_6174);
        if (hideElytra.on() && chest.method_31574(class_1802.field_8833)) return;

        class_2960 tex = Mc.capeTexture(p);
        if (tex == null && Stage.previewing() && mc.field_1724 != null) {
            tex = Mc.capeTexture(mc.field_1724);
        }
        // Fallbacks in order: the player's own cape, the local player's cape while previewing,
        // then the built-in preview cape.
        if (tex == null && Stage.inPlayerPreview()) tex = PREVIEW_CAPE;
        if (tex == null) return;

        // The mode names how many segments the strip breaks into.
        int rows = segmentCount() + 1;
        Map<Integer, Cloth> cloths = clothMaps.get();
        Cloth c = cloths.get(p.method_5628());
        // A changed segment mode needs a new grid. A fresh Cloth has NaN lastAx, so it is hung at
        // once below.
        if (c == null || c.rows != rows) {
            c = build(rows, p.method_5628());
            cloths.put(p.method_5628(), c);
        }

        class_243 feet = p.method_30950(tickDelta);
        float yaw = (float) Math.toRadians(
                class_3532.method_17821(tickDelta, Mc.lastBodyYaw(p), p.field_6283));
        // Body yaw, not head yaw: a cape that swings with the camera would pass
        // through the head.
        class_243 fwd = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
        // Perpendicular to fwd. Yaw 0 gives fwd (0, 0, 1) and right (-1, 0, 0).
        class_243 right = new class_243(-Math.cos(yaw), 0, -Math.sin(yaw));

        boolean horizontal = Mc.isGliding(p) || p.method_18376() == class_4050.field_18079;
        boolean crouching = !horizontal && p.method_18276();
        boolean armored = !chest.method_7960();

        double scale = p.method_55693();
        Back back = horizontal
                ? horizontalBack(feet, fwd, Math.toRadians(90.0f + p.method_5695(tickDelta)))
                : uprightBack(feet, fwd, scale, crouching, armored);
        class_243 anchor = back.anchor();
        double floor = feet.field_1351;
        c.seen = true;

        // An anchor that jumps more than six blocks is a teleport, not a
        // movement: re-hang the cloth off the new position instead of dragging it.
        if (Double.isNaN(c.lastAx) || anchor.method_1028(c.lastAx, c.lastAy, c.lastAz) > 36) {
            hang(c, anchor, right, back.up());
        } else if (!horizontal && c.crouching != crouching) {
            // Crouching moves the anchor; the cloth has to move the same way or
            // the cape drops onto its own shoulders.
            Back old = uprightBack(feet, fwd, scale, c.crouching, armored);
            // The offset between the old and new crouch anchors, applied to the existing cloth so
            // its shape carries over.
            shiftShoulders(c, anchor.method_1020(old.anchor()));
        }
        c.crouching = crouching;
        simulate(c, dt, anchor, right, back, floor);
        c.lastAx = anchor.field_1352;
        c.lastAy = anchor.field_1351;
        c.lastAz = anchor.field_1350;

        // Refresh the per-row normals.
        normals(c, back.forward());

        if (world) drawingNow.add(p.method_5628());

        // The whole cape is lit by the block at the player's eyes.
        class_4588 vc = open.computeIfAbsent(tex,
                k -> BATCHES.computeIfAbsent(k, l -> new WorldDraw.Batch(Mc.capeLayer(l), 16384)).begin());
        // The preview has no world to sample, so it uses a fixed packed light value.
        int light = !Scene.preview() && mc.field_1687 != null
                ? class_761.method_23794(mc.field_1687,
                    class_2338.method_49637(p.method_23317(), p.method_23320(), p.method_23321()))
                : 0x00F000F0;

        draw(c, vc, light);
    }

    // The player model scales this by 0.9375 and, for a sneaking player, hangs
    // the whole rig 0.125 blocks lower.

    /** The anchor frame of the cape on an upright player, tilted forward while
     *  crouching and pushed further back when chest armour is worn. */
    private static Back uprightBack(class_243 feet, class_243 forward, double scale, boolean crouching, boolean armored) {
        double tiltRadians = crouching ? 0.5 : 0.0;

        double modelScale = scale * PLAYER_MODEL_SCALE;
        // At scale 1 standing: 1.501 * 0.9375 ≈ 1.407 above the feet. Crouching: 1.301 * 0.9375 -
        // 0.125 ≈ 1.095.
        double modelY = (MODEL_FLOOR - (crouching ? 0.2 : 0.0)) * modelScale;
        double renderY = crouching ? -0.125 * scale : 0;

        // At scale 1 the clearance is 0.1318 + 0.03125 + 0.009 ≈ 0.172, or about 0.216 with chest
        // armour.
        double models = (armored ? 3 : 2.25) / 16.0 * modelScale;

        return new Back(feet.method_1031(0, modelY + renderY, 0),
                UP.method_1021(Math.cos(tiltRadians)).method_1019(forward.method_1021(Math.sin(tiltRadians))),
                forward.method_1021(Math.cos(tiltRadians)).method_1020(UP.method_1021(Math.sin(tiltRadians))),
                models + 0.5 / 16.0 + 0.009 * scale,false);
    }

    private static Back horizontalBack(class_243 feet, class_243 forward, double pitchRadians) {
        class_243 up = UP.method_1021(Math.cos(pitchRadians)).method_1019(forward.method_1021(Math.sin(pitchRadians)));
        class_243 out = forward.method_1021(Math.cos(pitchRadians)).method_1020(UP.method_1021(Math.sin(pitchRadians)));
        return new Back(feet.method_1031(0, 0.3, 0).method_1019(up.method_1021(0.74)),
                up, out, 0.16025, true);
    }

    // Moves both pins and every row of the cloth (positions and previous
    // positions) by one pose step; lower rows follow less of it.
    private static void shiftShoulders(Cloth c, class_243 poseDelta) {
        for (int side = 0; side < 2; side++) {
            c.pin0[side * 3    ] += poseDelta.field_1352;
            c.pin0[side * 3 + 1] += poseDelta.field_1351;
            c.pin0[side * 3 + 2] += poseDelta.field_1350;
        }
        // The top row moves fully, the hem a little under half as far.
        for (int row = 0; row < c.rows; row++) {
            // With 9 rows: row 0 follows 1.0, row 4 0.74, and the hem row 8 0.48.
            double follow = 1.0 - 0.52 * row / (c.rows - 1);
            for (int side = 0; side < 2; side++) {
                int i = row * 2 + side;
                c.x[i] += poseDelta.field_1352 * follow;
                c.y[i] += poseDelta.field_1351 * follow;
                c.z[i] += poseDelta.field_1350 * follow;
                c.px[i] += poseDelta.field_1352 * follow;
                c.py[i] += poseDelta.field_1351 * follow;
                c.pz[i] += poseDelta.field_1350 * follow;
            }
        }
    }

    // ---- simulation ----

    private Cloth build(int rows, int id) {
        Cloth c = new Cloth();
        c.rows = rows;
        int n = rows * 2;
        c.x = new double[n];
        c.y = new double[n];
        c.z = new double[n];
        c.px = new double[n];
        c.py = new double[n];
        c.pz = new double[n];
        c.nx = new float[n];
        c.ny = new float[n];
        c.nz = new float[n];
        // Per-player phase for the wind and the flutter.
        c.seed = id * 31L + 7L;

        // The top pair is pinned; everything below is the part that can move.
        float dy = 1f / (rows - 1);
        // Each cell keeps both its real width and the diagonals shearing it, or
        // the strip buckles into a fan the moment the body turns.
        float diag = (float) Math.hypot(WIDTH, dy);
        List<float[]> links = new ArrayList<>();
        for (int j = 0; j < rows; j++) {
            int l = j * 2, r = l + 1;
            // Each link is {a, b, rest length, stiffness}. The indices travel as floats and are
            // cast back below; they are exact at these sizes.
            links.add(new float[]{l, r, WIDTH, 1});
            if (j + 1 < rows) {
                links.add(new float[]{l, l + 2, dy, 1});
                links.add(new float[]{r, r + 2, dy, 1});
                links.add(new float[]{l, r + 2, diag, 1});
                links.add(new float[]{r, l + 2, diag, 1});
            }
            // Softer links that skip a row keep the strip from folding flat.
            if (j + 2 < rows) {
                links.add(new float[]{l, l + 4, dy * 2, 0.35f});
                links.add(new float[]{r, r + 4, dy * 2, 0.35f});
            }
        }
        int m = links.size();
        c.la = new int[m];
        c.lb = new int[m];
        c.rest = new float[m];
        c.stiff = new float[m];
        for (int i = 0; i < m; i++) {
            float[] l = links.get(i);
            c.la[i] = (int) l[0];
            c.lb[i] = (int) l[1];
            c.rest[i] = l[2];
            c.stiff[i] = l[3];
        }
        return c;
    }

    private static void pins(class_243 anchor, class_243 right, double[] out) {
        double h = WIDTH / 2;
        out[0] = anchor.field_1352 - right.field_1352 * h;
        out[1] = anchor.field_1351 - right.field_1351 * h;
        out[2] = anchor.field_1350 - right.field_1350 * h;
        out[3] = anchor.field_1352 + right.field_1352 * h;
        out[4] = anchor.field_1351 + right.field_1351 * h;
        out[5] = anchor.field_1350 + right.field_1350 * h;
    }

    // Drop the grid hanging off a fresh anchor so the first frame is not the
    // whole cloth rubber-banding from the world origin.
    private void hang(Cloth c, class_243 anchor, class_243 right, class_243 upT) {
        double[] q = new double[6];
        pins(anchor, right, q);
        // Setting pin0 to the new pins makes the next simulate see zero shoulder velocity instead
        // of a leap.
        System.arraycopy(q, 0, c.pin0, 0, 6);
        double dy = 1f / (c.rows - 1);
        for (int j = 0; j < c.rows; j++) {
            for (int s = 0; s < 2; s++) {
                int k = j * 2 + s;
                // Rows are spaced dy apart along -up, so the cloth starts straight and at rest.
                c.x[k] = c.px[k] = q[s * 3] - upT.field_1352 * dy * j;
                c.y[k] = c.py[k] = q[s * 3 + 1] - upT.field_1351 * dy * j;
                c.z[k] = c.pz[k] = q[s * 3 + 2] - upT.field_1350 * dy * j;
            }
        }
        c.lastAx = anchor.field_1352;
        c.lastAy = anchor.field_1351;
        c.lastAz = anchor.field_1350;
    }

    private static final int ITER = 6;
    // Tuned for the look of the drape rather than for real physics.
    private static final double DRAG = 0.5;
    private static final double AERO = 0.7;
    private static final double GRAVITY = 9.0;
    private static final double SUB = 1.0 / 120.0;

    private void simulate(Cloth c, float dt, class_243 anchor, class_243 right, Back back, double floorY) {
        if (dt <= 0) {
            // Paused, but the shoulders may have moved: place the pinned row so
            // a resume does not snap back to wherever it was.
            pins(anchor, right, c.pin0);
            // Only the pinned pair moves. The rest waits, and collide keeps it out of the body.
            for (int edge = 0; edge < 2; edge++) {
                c.x[edge] = c.px[edge] = c.pin0[edge * 3];
                c.y[edge] = c.py[edge] = c.pin0[edge * 3 + 1];
                c.z[edge] = c.pz[edge] = c.pin0[edge * 3 + 2];
            }
            collide(c, back, floorY);
            return;
        }

        // Sub-steps of at most SUB seconds, capped at eight per frame.
        int steps = Math.max(1, Math.min(8, (int) Math.ceil(dt / SUB)));
        double h = dt / steps;
        double t = Frame.time();

        // A slow wind from a direction that wanders and gusts on its own.
        double wa = t * 0.07 + (c.seed % 7);
        // The product of two sines stays in [-1, 1], so gust runs from 0.1 to 1.0.
        double gust = 0.55 + 0.45 * Math.sin(t * 0.9 + c.seed) * Math.sin(t * 0.37 + 1.3);

        double ws = wind.d() * 3.0 * gust;
        double wx = Math.cos(wa) * ws, wz = Math.sin(wa) * ws;

        double drag = DRAG * motion.d();
        double aero = AERO * motion.d();

        double[] q = new double[6];
        pins(anchor, right, q);

        int n = c.rows * 2;
        // Velocity of the left shoulder pin this frame.
        double vax = (q[0] - c.pin0[0]) / dt;
        double vay = (q[1] - c.pin0[1]) / dt;
        double vaz = (q[2] - c.pin0[2]) / dt;

        // Fraction of a full horizontal movement speed
        double speed = Math.min(1, Math.sqrt(vax * vax + vaz * vaz) / 5.6);
        // Carry part of the shoulders' vertical move down the cloth.
        double lift = (q[1] - c.pin0[1]) * 0.75;
        for (int k = 2; k < n; k++) {
            c.y[k] += lift;
            c.py[k] += lift;
        }

        // Zero for a still body, so wind alone never starts the wave.
        double flutter = speed * motion.d() * 8.0;
        for (int s = 0; s < steps; s++) {
            // Slides the pins from last frame's spot to this frame's across the sub-steps, landing
            // exactly on q at the last one, so a fast turn is not one jerk.
            double f = (double) (s + 1) / steps;
            for (int k = 0; k < 2; k++) {
                c.px[k] = c.x[k];
                c.py[k] = c.y[k];
                c.pz[k] = c.z[k];
                c.x[k] = c.pin0[k * 3] + (q[k * 3] - c.pin0[k * 3]) * f;
                c.y[k] = c.pin0[k * 3 + 1] + (q[k * 3 + 1] - c.pin0[k * 3 + 1]) * f;
                c.z[k] = c.pin0[k * 3 + 2] + (q[k * 3 + 2] - c.pin0[k * 3 + 2]) * f;
            }

            double ts = t + s * h;
            for (int k = 2; k < n; k++) {
                double vx = (c.x[k] - c.px[k]) / h, vy = (c.y[k] - c.py[k]) / h, vz = (c.z[k] - c.pz[k]) / h;
                // Velocity relative to the wind; the aerodynamic push acts
                // along the normal.
                double rx = wx - vx, ry = -vy * 0.35, rz = wz - vz;
                double nd = rx * c.nx[k] + ry * c.ny[k] + rz * c.nz[k];

                // A wave that runs down the cape while the body moves, growing
                // towards the hem. Wind alone does not start it.
                int j = k >> 1;
                double along = (double) j / (c.rows - 1);
                double wave = flutter * along
                        * (Math.sin(ts * 11.0 - along * 7.2 + c.seed)
                        + 0.35 * Math.sin(ts * 7.3 - along * 5.6) * (((k & 1) == 0) ? 1 : -1));

                double push = aero * nd + wave;
                // The last term damps the cloth towards the shoulders' velocity.
                double ax = drag * rx + push * c.nx[k] - 3.0 * (vx - vax);
                double ay = -GRAVITY + drag * ry + push * c.ny[k] - 3.0 * (vy - vay);
                double az = drag * rz + push * c.nz[k] - 3.0 * (vz - vaz);

                // Keeps 99.5% of last step's motion, a small damping on top of drag.
                double nx = c.x[k] + (c.x[k] - c.px[k]) * 0.995 + ax * h * h;
                double ny = c.y[k] + (c.y[k] - c.py[k]) * 0.995 + ay * h * h;
                double nz = c.z[k] + (c.z[k] - c.pz[k]) * 0.995 + az * h * h;
                c.px[k] = c.x[k];
                c.py[k] = c.y[k];
                c.pz[k] = c.z[k];
                c.x[k] = nx;
                c.y[k] = ny;
                c.z[k] = nz;
            }

            for (int it = 0; it < ITER; it++) {
                for (int l = 0; l < c.la.length; l++) {
                    int a = c.la[l], b = c.lb[l];
                    // Indices 0 and 1 are the pinned top pair. A pinned end takes no correction
                    // and its partner takes all of it; two free ends split it half and half.
                    boolean pa = a < 2 , pb = b < 2 ; // Pinned ends
                    if (pa && pb) continue;
                    double dx = c.x[b] - c.x[a], dy = c.y[b] - c.y[a], dz = c.z[b] - c.z[a];
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Coincident particles give no direction to push along, and dividing by d
                    // would blow up.
                    if (d < 1e-7) continue;
                    // Fraction of the gap to close, scaled by stiffness: 1 for the cell links,
                    // 0.35 for the row-skipping ones.
                    double diff = (d - c.rest[l]) / d * c.stiff[l];
                    double wa2 = pa ? 0 : (pb ? 1 : 0.5), wb2 = pb ? 0 : (pa ? 1 : 0.5);
                    c.x[a] += dx * diff * wa2;
                    c.y[a] += dy * diff * wa2;
                    c.z[a] += dz * diff * wa2;
                    c.x[b] -= dx * diff * wb2;
                    c.y[b] -= dy * diff * wb2;
                    c.z[b] -= dz * diff * wb2;
                }

                // Order matters: springs first, then tether and cone, and collision last so the
                // body and floor have the final say in every iteration.
                tether(c);
                cone(c, back.up(), back.forward());
                collide(c, back, floorY);
            }
        }
        // Saved as this frame's pins; the next frame's velocity and interpolation start here.
        System.arraycopy(q, 0, c.pin0, 0, 6);
    }

    /** Clamp each particle to where a straight cloth could be from the top pair,
     *  so the whole chain reaches for the tether before the springs get a vote. */
    private void tether(Cloth c) {
        double dy = 1f / (c.rows - 1);
        for (int j = 1; j < c.rows; j++) {
            // Allows 2% slack. With 9 rows the hem may sit at most 8 * 0.125 * 1.02 = 1.02 from
            // its top pin.
            double max = j * dy * 1.02;
            for (int s = 0; s < 2; s++) {
                int k = j * 2 + s;
                // Measured from the top particle of the same edge, not from the anchor.
                double dx = c.x[k] - c.x[s], ddy = c.y[k] - c.y[s], dz = c.z[k] - c.z[s];
                double d = Math.sqrt(dx * dx + ddy * ddy + dz * dz);
                if (d <= max) continue;
                double f = (d - max) / d;
                c.x[k] -= dx * f;
                c.y[k] -= ddy * f;
                c.z[k] -= dz * f;
            }
        }
    }

    // Each particle stays within MAX_LIFT of hanging straight down from its top
    // pin; anything lifted further is put back on the edge of that cone.
    private static final double MAX_LIFT = Math.toRadians(52);
    private static final double COS_LIFT = Math.cos(MAX_LIFT);
    private static final double SIN_LIFT = Math.sin(MAX_LIFT);

    private void cone(Cloth c, class_243 upT, class_243 fwdT) {
        for (int j = 1; j < c.rows; j++) {
            for (int s = 0; s < 2; s++) {
                int k = j * 2 + s;
                double dx = c.x[k] - c.x[s], dy = c.y[k] - c.y[s], dz = c.z[k] - c.z[s];
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (d < 1e-6) continue;
                double du = dx * upT.field_1352 + dy * upT.field_1351 + dz * upT.field_1350;
                // du is the offset along up. Within 52° of straight down it is at most -d *
                // cos(52°) ≈ -0.616 d, and the particle is left alone.
                if (du <= -d * COS_LIFT) continue;

                double hx = dx - upT.field_1352 * du, hy = dy - upT.field_1351 * du, hz = dz - upT.field_1350 * du;
                double hl = Math.sqrt(hx * hx + hy * hy + hz * hz);
                // A particle straight above or below its pin has no sideways direction, so it is
                // pushed out behind the body instead.
                if (hl < 1e-6) { hx = -fwdT.field_1352; hy = -fwdT.field_1351; hz = -fwdT.field_1350; hl = 1; }
                // Puts the particle on the cone's edge at the same distance d from its pin,
                // keeping its sideways heading.
                c.x[k] = c.x[s] - upT.field_1352 * d * COS_LIFT + hx / hl * d * SIN_LIFT;
                c.y[k] = c.y[s] - upT.field_1351 * d * COS_LIFT + hy / hl * d * SIN_LIFT;
                c.z[k] = c.z[s] - upT.field_1350 * d * COS_LIFT + hz / hl * d * SIN_LIFT;
            }
        }
    }

    private void collide(Cloth c, Back back, double floorY) {
        class_243 origin = back.origin();
        class_243 up = back.up(), forward = back.forward();
        double horizontalLengthSq = forward.field_1352 * forward.field_1352 + forward.field_1350 * forward.field_1350;
        int n = c.rows * 2;
        for (int k = 2; k < n; k++) {
            // Upright, the floor goes first and the back plane gets the last word. Horizontal, the
            // floor is applied after the back plane instead.
            if (!back.horizontal()) keepAboveFloor(c, k, floorY);
            double dx = c.x[k] - origin.field_1352, dy = c.y[k] - origin.field_1351, dz = c.z[k] - origin.field_1350;
            // Positive means the particle is in front of the plane through the anchor, which lies
            // clearance behind origin, so it has sunk into the body.
            double throughBack = dx * forward.field_1352 + dy * forward.field_1351 + dz * forward.field_1350 + back.clearance();
            if (throughBack > 0) {
                if (!back.horizontal()) {
                    // Moves only horizontally, divided by the squared horizontal length of forward
                    // so the particle lands exactly on the plane. Crouching tilts forward by 0.5
                    // rad, giving cos²(0.5) ≈ 0.77, so the push is about 1.3 times throughBack.
                    double push = -throughBack / horizontalLengthSq;
                    c.x[k] += forward.field_1352 * push;
                    c.z[k] += forward.field_1350 * push;
                } else if (dx * up.field_1352 + dy * up.field_1351 + dz * up.field_1350 > -1.54
                        && dx * up.field_1352 + dy * up.field_1351 + dz * up.field_1350 < 1.0 / 25)
                {
                    // While horizontal, only particles lying along the body are
                    // pushed out of it.
                    c.x[k] -= forward.field_1352 * throughBack;
                    c.y[k] -= forward.field_1351 * throughBack;
                    c.z[k] -= forward.field_1350 * throughBack;
                }
            }
            if (back.horizontal()) keepAboveFloor(c, k, floorY);
        }
    }

    // A floor the cape is held just above; horizontal motion is damped where it
    // touches so it glides rather than sticks.
    private static void keepAboveFloor(Cloth c, int k, double floorY) {
        if (c.y[k] >= floorY + THICK) return;
        c.y[k] = floorY + THICK;

        // Moving the previous position halfway to the current one halves the horizontal velocity
        // the next step will carry.
        c.px[k] += (c.x[k] - c.px[k]) * 0.5;
        c.pz[k] += (c.z[k] - c.pz[k]) * 0.5;
    }

    /** Per-vertex normals for the surface, shared across a row so shading varies
     *  smoothly down the cloth. Falls back to facing backwards when the row is
     *  degenerate. */
    private void normals(Cloth c, class_243 fwdT) {
        for (int j = 0; j < c.rows; j++) {
            // Across the row crossed with down the cloth, taken from the
            // neighbouring rows.

            int l = j * 2, r = l + 1;
            // The end rows use themselves for the missing neighbour, giving a one-sided
            // difference.
            int u = Math.max(0, j - 1) * 2, d = Math.min(c.rows - 1, j + 1) * 2;
            double ax = c.x[r] - c.x[l], ay = c.y[r] - c.y[l], az = c.z[r] - c.z[l];
            double bx = (c.x[d] + c.x[d + 1] - c.x[u] - c.x[u + 1]) * 0.5;
            double by = (c.y[d] + c.y[d + 1] - c.y[u] - c.y[u + 1]) * 0.5;
            double bz = (c.z[d] + c.z[d + 1] - c.z[u] - c.z[u + 1]) * 0.5;
            // Cross product of down-the-cloth with across-the-row.
            double nx = by * az - bz * ay, ny = bz * ax - bx * az, nz = bx * ay - by * ax;
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);

            if (len < 1e-9) {
                nx = -fwdT.field_1352;
                ny = -fwdT.field_1351;
                nz = -fwdT.field_1350;

                len = 1;
            }

            for (int k = l; k <= r; k++) {
                c.nx[k] = (float) (nx / len);
                c.ny[k] = (float) (ny / len);
                c.nz[k] = (float) (nz / len);
            }
        }
    }

    private void draw(Cloth c, class_4588 vc, int light) {
        class_243 cam = WorldDraw.camera();
        float h = THICK / 2;
        int rows = c.rows;

        for (int j = 0; j + 1 < rows; j++) {
            int a = j * 2, b = a + 1, d = a + 2, e = a + 3; // Four vertices forming single quad

            // Each segment takes its slice of the cape texture's 16-pixel height.
            float v0 = (1 + 16f * j / (rows - 1)) / 32f;

            float v1 = (1 + 16f * (j + 1) / (rows - 1)) / 32f;
            float fx = (c.nx[a] + c.nx[d]) * 0.5f, fy = (c.ny[a] + c.ny[d]) * 0.5f, fz = (c.nz[a] + c.nz[d]) * 0.5f;
            float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);

            if (fl > 1e-6f) {
                fx /= fl;
                fy /= fl;
                fz /= fl;
            }

            // Front face.
            vertex(vc, c, a, h, cam, 0.015625f, v0, light, fx, fy, fz);
            vertex(vc, c, b, h, cam, 0.171875f, v0, light, fx, fy, fz);
            vertex(vc, c, e, h, cam, 0.171875f, v1, light, fx, fy, fz);
            vertex(vc, c, d, h, cam, 0.015625f, v1, light, fx, fy, fz);

            // Back face.
            vertex(vc, c, a, -h, cam, 0.34375f, v0, light, -fx, -fy, -fz);
            vertex(vc, c, d, -h, cam, 0.34375f, v1, light, -fx, -fy, -fz);
            vertex(vc, c, e, -h, cam, 0.1875f,  v1, light, -fx, -fy, -fz);
            vertex(vc, c, b, -h, cam, 0.1875f,  v0, light, -fx, -fy, -fz);

            // Side walls along the left and right edges.
            float sx = (float) (c.x[b] - c.x[a]), sy = (float) (c.y[b] - c.y[a]), sz = (float) (c.z[b] - c.z[a]);
            float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (sl > 1e-6f) {
                sx /= sl;
                sy /= sl;
                sz /= sl;
            }
            vertex(vc, c, a, h, cam, 0.0f,         v0, light, -sx, -sy, -sz);
            vertex(vc, c, d, h, cam, 0.0f,         v1, light, -sx, -sy, -sz);
            vertex(vc, c, d, -h, cam, 0.015625f,   v1, light, -sx, -sy, -sz);
            vertex(vc, c, a, -h, cam, 0.015625f,   v0, light, -sx, -sy, -sz);
            vertex(vc, c, b, h, cam, 0.171875f,    v0, light, sx, sy, sz);
            vertex(vc, c, b, -h, cam, 0.1875f,     v0, light, sx, sy, sz);
            vertex(vc, c, e, -h, cam, 0.1875f,     v1, light, sx, sy, sz);
            vertex(vc, c, e, h, cam, 0.171875f,    v1, light, sx, sy, sz);
        }

        // Cap the top and bottom edges.

        int t0 = 0, t1 = 1, b0 = (rows - 1) * 2, b1 = b0 + 1;
        // Normal points up the cloth, from row 1 to row 0.
        float ux = (float) (c.x[0] - c.x[2]), uy = (float) (c.y[0] - c.y[2]), uz = (float) (c.z[0] - c.z[2]);
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (ul > 1e-6f) { ux /= ul; uy /= ul; uz /= ul; }

        vertex(vc, c, t0, h, cam, 0.015625f, 0.03125f, light, ux,uy,uz);
        vertex(vc, c, t1, h, cam, 0.171875f, 0.03125f, light, ux,uy,uz);
        vertex(vc, c, t1, -h, cam, 0.171875f, 0.0f, light, ux,uy,uz);
        vertex(vc, c, t0, -h, cam, 0.015625f, 0.0f, light, ux,uy,uz);

        int pb = b0 - 2;
        float dx = (float) (c.x[b0] - c.x[pb]), dy = (float) (c.y[b0] - c.y[pb]), dz = (float) (c.z[b0] - c.z[pb]);
        float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dl > 1e-6f) { dx /= dl; dy /= dl; dz /= dl; }
        vertex(vc, c, b0, h, cam, 0.171875f, 0.0f, light, dx,dy,dz);
        vertex(vc, c, b0, -h, cam, 0.171875f, 0.03125f, light, dx,dy,dz);
        vertex(vc, c, b1, -h, cam, 0.328125f, 0.03125f, light, dx,dy,dz);
        vertex(vc, c, b1, h, cam, 0.328125f, 0.0f, light, dx,dy,dz);
    }

    private static void vertex(class_4588 vc, Cloth c, int k, float off,
                               class_243 cam, float u, float v, int light, float nx, float ny, float nz) {
        // Each vertex is offset by half the thickness along its own particle's normal, which gives
        // the strip its depth. The shading normal is passed separately.
        vc.method_22912((float) (c.x[k] + c.nx[k] * off - cam.field_1352),
                           (float) (c.y[k] + c.ny[k] * off - cam.field_1351),
                           (float) (c.z[k] + c.nz[k] * off - cam.field_1350))
          .method_39415(0xFFFFFFFF)
          .method_22913(u, v)
          .method_22922(class_4608.field_21444)
          .method_60803(light)
          .method_22914(nx, ny, nz);
    }

    @Environment(EnvType.CLIENT)
    private static final class Cloth {
        int rows;
        // Position
        double[] x, y, z;
        double[] px, py, pz;
        // Normal
        float[] nx, ny, nz;

        // Who is tethered to who
        int[] la, lb;
        float[] rest, stiff;
        double[] pin0 = new double[6];
        double lastAx = Double.NaN, lastAy, lastAz;
        boolean crouching;
        long seed;
        boolean seen;
    }

    @Environment(EnvType.CLIENT)
    private record Back(class_243 origin, class_243 up, class_243 forward, double clearance, boolean horizontal) {
        /**
         * The shoulder point sits clearance behind origin, against forward.
         */
        class_243 anchor() { return origin.method_1020(forward.method_1021(clearance)); }
    }

    // One batch per cape texture, drawn once per frame.
    private static final Map<class_2960, WorldDraw.Batch> BATCHES = new HashMap<>();
    // The vertex writers of the batches opened this frame.
    private final Map<class_2960, class_4588> open = new HashMap<>();
}
