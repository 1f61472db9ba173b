/*
 * Simulates and draws a short physics ragdoll for a kill effect, built from the captured voxel
 * body or from a player model split into parts. The constructor splits the body into one or six
 * rigid pieces, each a box of eight corner nodes with a starting push and spin, and for a jointed
 * player model pins the other parts to the torso. advance steps the simulation at a fixed 120
 * steps per second. Each step applies gravity, then runs several passes of rigidity, joint and
 * collision fixes, then applies bounce and friction. draw rebuilds each piece's position and axes
 * from its nodes, and takeLanding reports the first hard ground hit once.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_4588;

/**
 * Small voxel ragdoll. Each part is a box of eight Verlet nodes kept rigid by distance constraints;
 * player-model parts are pinned to the torso by point joints.
 */
final class KillRagdoll {
    /**
     * One fixed step is 1/120 s, so elapsed time always maps to the same whole number of steps
     * whatever the frame rate.
     */
    private static final double STEP = 0.008333333333333333;
    /**
     * Each pass applies rigidity, joints and collisions in turn; repeating them lets the three
     * sets of fixes settle against each other.
     */
    private static final int SOLVER_PASSES = 6;
    /**
     * Caps the simulation at 600 steps, which is 5 seconds; after that advance does nothing and
     * the ragdoll stays frozen.
     */
    private static final int MAX_STEPS = 600;
    private static final class_243 UP = new class_243(0.0, 1.0, 0.0);
    /**
     * Index of the heaviest piece, the one every joint attaches to and the one center() follows.
     */
    private static final int TORSO = 1;

    private final Voxels.Body body;
    private final KillShowcase.Puppet model;
    /**
     * World size of one model pixel, taken from the body height so that model bounds and joint
     * points scale with it.
     */
    private final float pixel;
    private final Piece[] pieces;
    /**
     * Piece index for each captured voxel; null when a player model is drawn, since its parts come
     * from the model itself.
     */
    private final int[] labels;
    private final List<Joint> joints = new ArrayList<>();
    /**
     * Collision boxes gathered once in the constructor; later changes to the world are not seen.
     */
    private final List<class_238> terrain = new ArrayList<>();
    /**
     * The part of terrain close to the nodes in the current step, rebuilt by collectNearby so
     * collide checks only a few boxes.
     */
    private final List<class_238> nearby = new ArrayList<>();
    /**
     * When true, collisions use only the flat floor height instead of world boxes.
     */
    private final boolean usePlane;
    private final double floor;
    private int step;
    private class_243 landing;
    /**
     * Keeps the landing point from being reported more than once in the ragdoll's life.
     */
    private boolean landed;

    KillRagdoll(KillVoxels.Kill kill, KillPlayerSkin skin, boolean limbed, float strength) {
        body = kill.body();
        model = skin == null ? null : skin.model();
        pixel = body.height / 30.7F;
        floor = KillVoxels.ground(kill.pos());
        class_310 client = class_310.method_1551();
        // Falls back to the flat floor in a preview or when there is no client or no loaded world
        // to query.
        usePlane = Scene.preview() || client == null || client.field_1687 == null;
        if (!usePlane) {
            // The search area widens with kill.s(): with s = 1 it reaches 8 blocks each way, and
            // it runs from 12 below the origin to 3 above the top of the body.
            double radius = 4.0F + 4.0F * kill.s();
            class_243 o = body.origin;
            class_238 area = new class_238(o.field_1352 - radius, o.field_1351 - 12.0, o.field_1350 - radius,
                    o.field_1352 + radius, o.field_1351 + body.height + 3.0, o.field_1350 + radius);
            for (class_265 shape : client.field_1687.method_20812(client.field_1724, area))
                terrain.addAll(shape.method_1090());
        }
        // If there is no model and the body is not split into limbs, every label stays 0, so all
        // voxels belong to the single piece 0.
        labels = model != null ? null : limbed ? KillScenes.Pieces.limbs(body) : new int[body.count];
        pieces = new Piece[model == null && !limbed ? 1 : 6];

        class_243 away = kill.away();
        // A horizontal vector at right angles to away: its dot product with away is az*ax - ax*az
        // = 0, so spinning about it tips the piece over along the push direction.
        class_243 spread = new class_243(away.field_1350, 0.0, -away.field_1352);
        for (int part = 0; part < pieces.length; part++) {
            class_243[] limit = model == null ? capturedBounds(part) : model.bounds(part, pixel);
            // A part with no voxels gets no piece; every later loop skips null pieces.
            if (limit == null) continue;
            class_243 center = limit[0].method_35590(limit[1], 0.5);
            // Sideways factor signed by which side of the body the part's center is on; for
            // example, part 2 gives 0.65 + 2*0.28 = 1.21.
            double side = Math.copySign(1.0, center.field_1352) * (0.65 + part % 3 * 0.28);
            // Base launch velocity: along away and upward, with limb parts varying by part % 3.
            // For limbed part 2 at strength 1, that is 2.37 along away and 2.51 up.
            class_243 drift = away.method_1021(strength * (1.65 + (limbed ? part % 3 * 0.36 : 0.0)))
                    .method_1031(0.0, strength * (1.13 + (limbed ? part % 3 * 0.69 : 0.0)), 0.0);
            class_243 spin = spread.method_1021(strength * (limbed ? 3.5 + part * 0.55 : 2.85));
            if (limbed) {
                // Limbed parts also spread sideways, and the torso gets a backward push of
                // 1.35*strength so it trails the limbs.
                drift = drift.method_1019(body.right.method_1021(side * strength))
                        .method_1019(away.method_1021(part == TORSO ? -strength * 1.35 : 0.0));
                spin = spin.method_1019(UP.method_1021(strength * (part % 2 == 0 ? 2.6 : -2.6)));
            } else {
                // Parts whose center is above 32% of the body height are pushed further away and
                // lower ones are pulled back, so the body tips over; a center at 90% of the height
                // adds 1.479*strength.
                drift = drift.method_1019(away.method_1021(strength * (center.field_1351 / body.height - 0.32)
                        * 2.55));
                spin = spin.method_1019(UP.method_1021(side * 0.46 * strength));
                // Parts 2 and 3 get a stronger roll about the forward axis (2.7) than parts 4 and
                // 5 (1.1), signed by side.
                if (part >= 2) {
                    double reach = part <= 3 ? 2.7 : 1.1;
                    spin = spin.method_1019(body.forward.method_1021(Math.copySign(reach * strength,
                            center.field_1352)));
                }
            }
            // The single-piece body spins 2.1 times faster than a split body.
            if (model == null && !limbed) spin = spin.method_1021(2.1);
            // The torso is heaviest, so joint corrections move it least; part 0 is 1.35 and the
            // rest 0.88.
            double mass = part == TORSO ? 2.75 : part == 0 ? 1.35 : 0.88;
            pieces[part] = new Piece(limit, rest(center), drift, spin, mass);
        }
        // Joints exist only for an unsplit player model. Each point is given in model pixels and
        // attaches that part to the torso.
        if (model != null && !limbed) {
            joint(0, 0.0f, 24.0f);
            joint(2, 4.0f, 22.0f);
            joint(3, -4.0f, 22.0f);
            joint(4, 2.0f, 12.0f);
            joint(5, -2.0f, 12.0f);
        }
    }

    void advance(float seconds) {
        // Runs whole steps up to the elapsed time, with negative time treated as 0. For example,
        // 0.5 s gives 60 steps. Time never runs backwards: a smaller value after a larger one does
        // nothing.
        int target = Math.min(MAX_STEPS, (int) (Math.max(0.0f, seconds) / STEP));
        while (step < target) {
            step++;
            simulate();
        }
    }

    /**
     * Returns the landing point at most once, then clears it, so callers can poll this every
     * frame.
     */
    class_243 takeLanding() {
        class_243 out = landing;
        landing = null;
        return out;
    }

    class_243 center() {
        // With a single piece, piece 0 stands in for the torso; if that piece is missing, the body
        // origin is used.
        Piece core = pieces.length > TORSO ? pieces[TORSO] : pieces[0];
        return core == null ? body.origin : core.pose().center;
    }

    void draw(Shapes.Ctx ctx, class_4588 lines, float alpha, int light) {
        // Nearly transparent ragdolls are skipped entirely.
        if (alpha < 0.025f) return;
        Pose[] poses = new Pose[pieces.length];
        for (int part = 0; part < pieces.length; part++)
            if (pieces[part] != null) poses[part] = pieces[part].pose();
        // Model parts are drawn by the model from each piece's center and axes; without a line
        // buffer nothing is drawn.
        if (model != null) {
            if (lines == null) return;
            for (int part = 0; part < poses.length; part++) {
                Pose pose = poses[part];
                model.drawPart(lines, ctx.cam, part, pose.center, pose.right,
                        pose.up, pose.forward, pixel, alpha, light);
            }
            return;
        }
        // Half a voxel, used as each cube's half-extent along the piece axes.
        float half = body.pixel * 0.5f;
        for (int i = 0; i < body.count; i++) {
            int part = labels[i];
            Pose pose = poses[part];
            // Each voxel keeps its offset from its piece's rest center, mapped through the piece's
            // current axes so it moves rigidly with the piece.
            class_243 base = pieces[part].localCenter;
            double offsetRight = body.lr[i] - base.field_1352;
            double offsetUp = body.lu[i] - base.field_1351;
            double offsetForward = body.lf[i] - base.field_1350;
            int color = Colors.fade(body.color[i], alpha);
            ctx.cube(pose.center.field_1352 + offsetRight * pose.right.field_1352 + offsetUp * pose.up.field_1352
                            + offsetForward * pose.forward.field_1352,
                    pose.center.field_1351 + offsetRight * pose.right.field_1351 + offsetUp * pose.up.field_1351
                            + offsetForward * pose.forward.field_1351,
                    pose.center.field_1350 + offsetRight * pose.right.field_1350 + offsetUp * pose.up.field_1350
                            + offsetForward * pose.forward.field_1350,
                    (float) pose.right.field_1352 * half, (float) pose.right.field_1351 * half,
                    (float) pose.right.field_1350 * half,
                    (float) pose.up.field_1352 * half, (float) pose.up.field_1351 * half,
                    (float) pose.up.field_1350 * half,
                    (float) pose.forward.field_1352 * half, (float) pose.forward.field_1351 * half,
                    (float) pose.forward.field_1350 * half,
                    color, true);
        }
    }

    /**
     * Builds the local bounding box of the voxels labeled with this part, padded by half a voxel
     * so the box covers the cube edges; returns null when no voxel has the label.
     */
    private class_243[] capturedBounds(int part) {
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = -minX, maxY = maxX, maxZ = maxX;
        for (int i = 0; i < body.count; i++) {
            if (labels[i] != part) continue;
            minX = Math.min(minX, body.lr[i]);
            minY = Math.min(minY, body.lu[i]);
            minZ = Math.min(minZ, body.lf[i]);
            maxX = Math.max(maxX, body.lr[i]);
            maxY = Math.max(maxY, body.lu[i]);
            maxZ = Math.max(maxZ, body.lf[i]);
        }
        // With no matching voxel, minX is still positive infinity.
        if (!Double.isFinite(minX)) return null;
        float pad = body.pixel * 0.5f;
        return new class_243[]{new class_243(minX - pad, minY - pad, minZ - pad),
                new class_243(maxX + pad, maxY + pad, maxZ + pad)};
    }

    /**
     * Converts a local point (right, up, forward) to world space using the body's right and
     * forward axes and world up.
     */
    private class_243 rest(class_243 local) {
        return body.origin.method_1019(body.right.method_1021(local.field_1352)).method_1031(0.0, local.field_1351, 0.0)
                .method_1019(body.forward.method_1021(local.field_1350));
    }

    /**
     * The joint point is in local torso coordinates, with z 0; both pieces weigh it against their
     * own local bounds.
     */
    private void joint(int child, float x, float y) {
        class_243 point = new class_243(x * pixel, y * pixel, 0.0);
        joints.add(new Joint(pieces[TORSO], pieces[child], point));
    }

    /**
     * One Verlet step. It moves every node by its velocity and gravity first, then corrects
     * positions, and only then turns the contacts into bounce and friction.
     */
    private void simulate() {
        for (Piece piece : pieces) if (piece != null) for (Node node : piece.nodes) node.integrate();
        if (!usePlane) collectNearby();
        for (int iteration = 0; iteration < SOLVER_PASSES; iteration++) {
            for (Piece piece : pieces) if (piece != null) piece.stiffen();
            for (Joint joint : joints) joint.solve();
            for (Piece piece : pieces) if (piece != null)
                for (Node node : piece.nodes) collide(node);
        }
        for (Piece piece : pieces) if (piece != null) for (Node node : piece.nodes) {
            // Reports a landing only for a top-surface contact after step 11, about 0.1 s, while
            // falling faster than 0.026 per step (3.12 per second), so small settling touches are
            // ignored.
            if (node.contact == 3 && node.downSpeed < -0.026 && step > 11 && !landed) {
                landing = node.position();
                landed = true;
            }
            node.react();
        }
    }

    /**
     * Gathers the terrain boxes that overlap the bounds of all nodes, with 0.16 of slack
     * horizontally and 0.23 vertically to cover movement in this step.
     */
    private void collectNearby() {
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = -minX, maxY = maxX, maxZ = maxX;
        for (Piece piece : pieces) if (piece != null) for (Node node : piece.nodes) {
            minX = Math.min(minX, node.x); minY = Math.min(minY, node.y); minZ = Math.min(minZ, node.z);
            maxX = Math.max(maxX, node.x); maxY = Math.max(maxY, node.y); maxZ = Math.max(maxZ, node.z);
        }
        nearby.clear();
        for (class_238 box : terrain) if (box.field_1320 >= minX - 0.16 && box.field_1323 <= maxX + 0.16
                && box.field_1325 >= minY - 0.23 && box.field_1322 <= maxY + 0.23
                && box.field_1324 >= minZ - 0.16 && box.field_1321 <= maxZ + 0.16) nearby.add(box);
    }

    /**
     * Snaps a node out of any box it has entered and records which face it hit in contact: 1/2 for
     * x, 3 for top, 4 for bottom and 5/6 for z.
     */
    private void collide(Node node) {
        if (usePlane) {
            // On the floor plane every contact counts as a top hit, lifted 0.002 above the floor.
            if (node.y <= floor + 0.002) {
                node.y = floor + 0.002;
                node.contact = 3;
            }
            return;
        }
        for (class_238 box : nearby) {
            // Only boxes the node is strictly inside in x and z can push it.
            if (node.x <= box.field_1323 || node.x >= box.field_1320
                    || node.z <= box.field_1321 || node.z >= box.field_1324) continue;
            // A node that crossed the box top during this step lands on top, even if it ended up
            // to 0.24 below the box bottom; a fast drop through a thin box is still caught.
            if (node.py >= box.field_1325 && node.y <= box.field_1325 && node.y >= box.field_1322 - 0.24) {
                node.y = box.field_1325 + 0.002;
                node.contact = 3;
                continue;
            }
            if (node.y <= box.field_1322 || node.y >= box.field_1325) continue;
            // push out along the axis with the shallowest penetration
            double spanX = Math.min(node.x - box.field_1323, box.field_1320 - node.x);
            double spanY = Math.min(node.y - box.field_1322, box.field_1325 - node.y);
            double spanZ = Math.min(node.z - box.field_1321, box.field_1324 - node.z);
            // Takes the side closest to the node. A node 0.05 inside the top but 0.3 from every
            // side wall gets pushed up onto the top.
            if (spanY <= spanX && spanY <= spanZ) {
                boolean top = node.y > (box.field_1322 + box.field_1325) * 0.5;
                node.y = top ? box.field_1325 + 0.002 : box.field_1322 - 0.002;
                node.contact = top ? 3 : 4;
            } else if (spanX <= spanZ) {
                boolean east = node.x > (box.field_1323 + box.field_1320) * 0.5;
                node.x = east ? box.field_1320 + 0.002 : box.field_1323 - 0.002;
                node.contact = east ? 1 : 2;
            } else {
                boolean south = node.z > (box.field_1321 + box.field_1324) * 0.5;
                node.z = south ? box.field_1324 + 0.002 : box.field_1321 - 0.002;
                node.contact = south ? 5 : 6;
            }
        }
    }

    private record Pose(class_243 center, class_243 right, class_243 up, class_243 forward) {
    }

    /**
     * One rigid part: eight corner nodes kept at their starting distances, with min and max as the
     * part's local box.
     */
    private final class Piece {
        final Node[] nodes = new Node[8];
        /**
         * 28 = 8*7/2, one rest length for each pair of corners, including the diagonals, which is
         * what keeps the box from shearing.
         */
        final double[] lengths = new double[28];
        final class_243 min;
        final class_243 max;
        final class_243 localCenter;
        final double invMass;

        /**
         * Corner bits pick min or max: bit 1 selects right, bit 2 up, bit 4 forward. pose() and
         * weights() rely on the same bit order.
         */
        Piece(class_243[] limit, class_243 center, class_243 velocity, class_243 spin, double mass) {
            min = limit[0];
            max = limit[1];
            localCenter = min.method_35590(max, 0.5);
            invMass = 1.0 / mass;
            for (int corner = 0; corner < 8; corner++) {
                class_243 local = new class_243((corner & 1) == 0 ? min.field_1352 : max.field_1352,
                        (corner & 2) == 0 ? min.field_1351 : max.field_1351,
                        (corner & 4) == 0 ? min.field_1350 : max.field_1350);
                class_243 position = rest(local);
                // Each corner starts with the shared velocity plus spin crossed with its offset
                // from the part center, so the box turns as a whole.
                class_243 motion = velocity.method_1019(spin.method_1036(position.method_1020(center)));
                nodes[corner] = new Node(position, motion);
            }
            int pair = 0;
            for (int a = 0; a < 8; a++) for (int b = a + 1; b < 8; b++)
                lengths[pair++] = nodes[a].position().method_1022(nodes[b].position());
        }

        /**
         * Moves each pair of corners halfway each toward their rest length. The pair order must
         * match the constructor's so that lengths[pair] matches.
         */
        void stiffen() {
            int pair = 0;
            for (int a = 0; a < 8; a++) for (int b = a + 1; b < 8; b++, pair++) {
                Node first = nodes[a], second = nodes[b];
                double x = second.x - first.x, y = second.y - first.y, z = second.z - first.z;
                double distance = Math.sqrt(x * x + y * y + z * z);
                double target = lengths[pair];
                // Coincident nodes give no direction to push along and are left for later passes.
                if (distance < 1e-7) continue;
                double push = 0.5 * (distance - target) / distance;
                first.add(x * push, y * push, z * push);
                second.add(-x * push, -y * push, -z * push);
            }
        }

        /**
         * Returns the trilinear weights of a local point within this box, clamped inside it; they
         * add up to 1, so the point at the box center gets 0.125 for each corner.
         */
        double[] weights(class_243 point) {
            double x = unit(point.field_1352, min.field_1352, max.field_1352),
                    y = unit(point.field_1351, min.field_1351, max.field_1351);
            double z = unit(point.field_1350, min.field_1350, max.field_1350);
            double[] out = new double[8];
            for (int corner = 0; corner < 8; corner++) {
                out[corner] = ((corner & 1) == 0 ? 1.0 - x : x) * ((corner & 2) == 0 ? 1.0 - y : y)
                        * ((corner & 4) == 0 ? 1.0 - z : z);
            }
            return out;
        }

        /**
         * Averages the corners for the center. Differences between the opposite faces give the
         * right, up and forward directions.
         */
        Pose pose() {
            class_243 total = class_243.field_1353, right = class_243.field_1353, up = class_243.field_1353,
                    forward = class_243.field_1353;
            for (int i = 0; i < 8; i++) {
                class_243 point = nodes[i].position();
                total = total.method_1019(point);
                right = right.method_1019(point.method_1021((i & 1) == 0 ? -1.0 : 1.0));
                up = up.method_1019(point.method_1021((i & 2) == 0 ? -1.0 : 1.0));
                forward = forward.method_1019(point.method_1021((i & 4) == 0 ? -1.0 : 1.0));
            }
            class_243 localRight = right.method_1029();
            // Removes the right-axis part from up so the two axes are at right angles.
            class_243 localUp = up.method_1020(localRight.method_1021(localRight.method_1026(up))).method_1029();
            // If the corners collapse so that an axis does not come out near unit length, falls
            // back to the body axes and world up.
            if (localRight.method_1027() < 0.5 || localUp.method_1027() < 0.5)
                return new Pose(total.method_1021(0.125), KillRagdoll.this.body.right, UP,
                        KillRagdoll.this.body.forward);
            class_243 localForward = localUp.method_1036(localRight).method_1029();
            // The cross product can point the wrong way. Flipping it to agree with the direction
            // measured from the corners keeps forward consistent.
            if (localForward.method_1026(forward) < 0.0) localForward = localForward.method_1021(-1.0);
            return new Pose(total.method_1021(0.125), localRight, localUp, localForward);
        }
    }

    private static double unit(double value, double min, double max) {
        // Clamps the point's position along the box to 0..1, so a joint point outside a piece's
        // box is treated as on its nearest face.
        return Math.max(0.0, Math.min(1.0, (value - min) / (max - min)));
    }

    /**
     * Keeps one local point at the same world position on two pieces, using each piece's trilinear
     * weights of its corners.
     */
    private static final class Joint {
        final Piece a;
        final Piece b;
        final double[] wa;
        final double[] wb;
        /**
         * Holds the reciprocal of the summed weighted inverse masses, so solve multiplies instead
         * of dividing.
         */
        final double denominator;

        Joint(Piece a, Piece b, class_243 point) {
            this.a = a;
            this.b = b;
            wa = a.weights(point);
            wb = b.weights(point);
            denominator = 1.0 / (Arrays.stream(wa).map(v -> v * v).sum() * a.invMass
                    + Arrays.stream(wb).map(v -> v * v).sum() * b.invMass);
        }

        /**
         * Finds the gap between the two weighted points and shifts the corners of each piece by
         * its weight and inverse mass. Those shifts add up to exactly this gap, so one call closes
         * it.
         */
        void solve() {
            double x = 0.0, y = 0.0, z = 0.0;
            for (int i = 0; i < 8; i++) {
                Node na = a.nodes[i], nb = b.nodes[i];
                x += nb.x * wb[i] - na.x * wa[i];
                y += nb.y * wb[i] - na.y * wa[i];
                z += nb.z * wb[i] - na.z * wa[i];
            }
            for (int i = 0; i < 8; i++) {
                double factorA = wa[i] * a.invMass * denominator;
                double factorB = -wb[i] * b.invMass * denominator;
                a.nodes[i].add(factorA * x, factorA * y, factorA * z);
                b.nodes[i].add(factorB * x, factorB * y, factorB * z);
            }
        }
    }

    /**
     * A Verlet point: velocity is the change from the previous position to the current one, so
     * moving either position changes the velocity.
     */
    private static final class Node {
        double x;
        double y;
        double z;
        double px;
        double py;
        double pz;
        /**
         * Vertical movement for this step before any correction, kept so react and the landing
         * check see the fall speed before the ground stopped it.
         */
        double downSpeed;
        /**
         * Which face the node hit in this step, or 0 for none, using collide's codes.
         */
        int contact;

        Node(class_243 position, class_243 velocity) {
            x = position.field_1352;
            y = position.field_1351;
            z = position.field_1350;
            // Sets the previous position one step back along the velocity, so the first integrate
            // moves the node by velocity * STEP.
            px = x - velocity.field_1352 * STEP;
            py = y - velocity.field_1351 * STEP;
            pz = z - velocity.field_1350 * STEP;
        }

        void integrate() {
            double vx = (x - px) * 0.993;
            // Keeps 99.3% of the velocity each step, and the gravity term 0.0009375 per step
            // equals 13.5 per second squared at 120 steps per second.
            double vy = (y - py) * 0.993 - 0.0009375;
            double vz = (z - pz) * 0.993;
            px = x;
            py = y;
            pz = z;
            downSpeed = vy;
            add(vx, vy, vz);
            // Resets the contact so only this step's collisions count.
            contact = 0;
        }

        /**
         * Runs after all passes and rewrites the previous position so the next integrate moves
         * with the damped bounce velocity.
         */
        void react() {
            if (contact == 0) return;
            // Any contact first keeps only 83% of the velocity, which acts as friction.
            double vx = (x - px) * 0.83, vy = (y - py) * 0.83, vz = (z - pz) * 0.83;
            switch (contact) {
                case 1, 2 -> vx *= -0.20;
                // A top hit bounces back 22% of the fall speed, or stops if falling slower than
                // 0.019 per step; falling 0.05 per step gives 0.011 upward.
                case 3 -> vy = downSpeed < -0.019 ? -0.22 * downSpeed : 0.0;
                // A bottom hit turns upward motion into a small downward rebound and keeps
                // downward motion at zero.
                case 4 -> vy = -0.17 * Math.max(0.0, vy);
                case 5, 6 -> vz *= -0.20;
                default -> {
                }
            }
            px = x - vx;
            py = y - vy;
            pz = z - vz;
        }

        void add(double dx, double dy, double dz) {
            x += dx;
            y += dy;
            z += dz;
        }

        class_243 position() {
            return new class_243(x, y, z);
        }
    }
}
