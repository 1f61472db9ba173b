/*
 * Draws seven short creature scenes around a victim: a frog, a kraken, a rocket, a flytrap, a
 * shark, a saucer and a chest mimic. Each is a Shapes.Shape subclass with a fixed duration, and
 * its draw recomputes the pose from the elapsed time t. Meshes are baked once per class in static
 * initialisers: Model turns voxel predicates, disc stacks and flat boxes into coloured quads in
 * sixteenths of a block, and each frame Model.draw sends them through a rotation matrix, a scale
 * and an optional pivoted sub-rotation. Tongues, tentacles and stalks are rebuilt every frame as
 * chains of oriented boxes, while water plates, ripples, splash, smoke and dirt come from shared
 * helpers that emit quads to the Shapes.Ctx or spawn Fx particles. One-shot effects are latched by
 * boolean fields tested against t, so each fires on the first frame at or past its time, and chain
 * writes the static segment field before each box so skin callbacks know which segment they paint.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.class_243;

/**
 * Voxel creature scenes for special kills, built from baked quad models,
 * oriented box chains and owned particles.
 */
final class KillCreatures {

    /**
     * One generator shared by every scene and particle helper; new Random() gets no fixed seed, so
     * sides, flips, arm angles and particle spreads change from run to run.
     */
    private static final Random R = new Random();
    private static final class_243 UP = new class_243(0, 1, 0);
    /**
     * Model and at() coordinates are in sixteenths of a block: a local point at y 16 drawn at
     * scale 1 lands 1.0 above the origin, and at scale 2 it lands 2.0 above.
     */
    private static final float PX = 1f / 16f;
    // Face mask bits for Model.box, in face order.
    static final int PX_F = 1;
    static final int NX_F = 2;
    static final int PY_F = 4;
    static final int NY_F = 8;
    static final int PZ_F = 16;
    static final int NZ_F = 32;
    /**
     * Bit f stands for face index f, as Model.box tests it with 1 << f, so 63 selects all six
     * faces; single-bit masks (1, 4, 16) are paired with a zero-size box to get one flat sheet.
     */
    static final int ALL = 63;

    private KillCreatures() {}

    // ---- shared math / render helpers --------------------------------------------

    private static float clamp01(float x) { return Math.max(0f, Math.min(1f, x)); }

    /**
     * Gives where x sits between a and b as a fraction clamped to 0..1, the building block of
     * every timeline below; range(0.6, 0.5, 0.7) is 0.5, and any x past b gives 1, so a phase
     * holds its end value afterwards. Needs b different from a.
     */
    private static float range(float x, float a, float b) { return clamp01((x - a) / (b - a)); }

    /**
     * Unclamped: a t outside 0..1 extrapolates past a or b.
     */
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Scales the three low colour bytes by f and caps each at 255, leaving the top byte untouched;
     * a channel of 200 times 1.08 gives 216, while 250 times 1.08 is capped from 270 to 255. f is
     * expected to be non-negative.
     */
    private static int mul(int color, float f) {
        return (color & 0xff00_0000)
                | (Math.min(255, (int) (((color >> 16) & 0xff) * f)) << 16)
                | (Math.min(255, (int) (((color >> 8) & 0xff) * f)) << 8)
                | Math.min(255, (int) ((color & 0xff) * f));
    }

    /**
     * Deterministic integer mix of three coordinates, so a given voxel or cell gets the same
     * pattern every frame; callers keep only a few low bits, e.g. & 7 == 0 picks about one cell in
     * eight.
     */
    private static int hash(int a, int b, int c) {
        int h = a * 73856093 ^ b * 19349663 ^ c * 83492791;
        h = (h ^ (h >>> 13)) * 1540483477;
        return h ^ (h >>> 15);
    }

    /** Per-voxel brightness grain so flat slabs never read flat. */
    private static int grain(int color, int a, int b, int c) {
        // The factor runs from 0.92 (low hash byte 0) to 1.04 (byte 255), a few percent either
        // side of the base colour.
        return mul(color, 0.92f + 0.12f * ((hash(a, b, c) & 255) / 255f));
    }

    /** Cheap smoothed value noise in 0..1. */
    private static float vnoise(float x, float z) {
        // Hashes the four integer corners around (x, z) into 0..1 and blends them bilinearly with
        // weights 3f² - 2f³, so the result stays in 0..1 without creases at cell borders; at x 2.5
        // the weight between columns 2 and 3 is 0.5.
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        float fx = x - ix, fz = z - iz;
        float u = fx * fx * (3 - 2 * fx), v = fz * fz * (3 - 2 * fz);
        float n00 = (hash(ix, 0, iz) & 0xffff) / 65535f;
        float n10 = (hash(ix + 1, 0, iz) & 0xffff) / 65535f;
        float n01 = (hash(ix, 0, iz + 1) & 0xffff) / 65535f;
        float n11 = (hash(ix + 1, 0, iz + 1) & 0xffff) / 65535f;
        return lerp(lerp(n00, n10, u), lerp(n01, n11, u), v);
    }

    /**
     * Fixed directional light for a normal: straight up gives 1.0, straight down 0.5, +X 0.81, -Z
     * 0.72; the clamp to 0.45..1 keeps any face from going black.
     */
    private static float shade(double nx, double ny, double nz) {
        return (float) Math.max(0.45, Math.min(1.0, 0.75 + 0.25 * ny + 0.06 * nx + 0.03 * nz));
    }

    // ---- 3x3 matrices (row-major {m00,m01,m02, m10,m11,m12, m20,m21,m22}) ---------

    /** Rotation yaw(Y) · pitch(X) · roll(Z). */
    static float[] euler(float yaw, float pitch, float roll) {
        // Expanded product yawY(yaw) · pitchX(pitch) · rollZ(roll), so a local point is rolled
        // first and yawed last; with pitch and roll 0 the third column is (sin yaw, 0, cos yaw),
        // which is why yawOf passes field_1352 first to atan2.
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
        float cr = (float) Math.cos(roll), sr = (float) Math.sin(roll);
        return new float[]{
                cy * cr + sy * sp * sr, -cy * sr + sy * sp * cr, sy * cp,
                cp * sr, cp * cr, -sp,
                -sy * cr + cy * sp * sr, sy * sr + cy * sp * cr, cy * cp};
    }

    /**
     * Single-axis rotations in the same row-major layout: pitchX(a), yawY(a) and rollZ(a) equal
     * euler(0, a, 0), euler(a, 0, 0) and euler(0, 0, a).
     */
    static float[] pitchX(float a) {
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        return new float[]{1, 0, 0, 0, c, -s, 0, s, c};
    }

    static float[] yawY(float a) {
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        return new float[]{c, 0, s, 0, 1, 0, -s, 0, c};
    }

    static float[] rollZ(float a) {
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        return new float[]{c, -s, 0, s, c, 0, 0, 0, 1};
    }

    /**
     * Row-major product a · b; applying the result to a point applies b first, then a, which is
     * how Model.draw nests a sub-rotation inside a main matrix.
     */
    static float[] mulM(float[] a, float[] b) {
        float[] r = new float[9];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                r[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
        return r;
    }

    /** Body-frame matrix: local +Z along {@code fwd}, with {@code up} as the up hint. */
    static float[] basis(class_243 fwd, class_243 up) {
        // Returns the three axes as columns (x, y, z in that order), so at() carries local +Z onto
        // fwd's direction. The 1e-8 test catches a near-zero side axis from the up hint, for
        // instance when up lies along fwd, and rebuilds it from (1, 0, 0) instead.
        class_243 z = fwd.method_1029();
        class_243 x = up.method_1036(z);
        if (x.method_1027() < 1.0e-8) x = new class_243(1, 0, 0).method_1036(z);
        x = x.method_1029();
        class_243 y = z.method_1036(x);
        return new float[]{(float) x.field_1352, (float) y.field_1352, (float) z.field_1352,
                (float) x.field_1351, (float) y.field_1351, (float) z.field_1351,
                (float) x.field_1350, (float) y.field_1350, (float) z.field_1350};
    }

    /** World position of a 1/16-block local point through a basis matrix. */
    static class_243 at(class_243 origin, float[] m, float scale, float x, float y, float z) {
        // Computes origin + (scale / 16) · m · (x, y, z), the same transform Model.draw gives
        // vertices, so scenes use it to find mouths, eyes, pivots and nozzles on a drawn model;
        // with the identity and scale 2, local (0, 8, 0) lies 1.0 above origin.
        float s = scale * PX;
        return new class_243(origin.field_1352 + s * (m[0] * x + m[1] * y + m[2] * z),
                origin.field_1351 + s * (m[3] * x + m[4] * y + m[5] * z),
                origin.field_1350 + s * (m[6] * x + m[7] * y + m[8] * z));
    }

    /**
     * atan2 takes field_1352 first and field_1350 second, matching euler's third column, so
     * euler(yawOf(v), 0, 0) aims local +Z along v's horizontal direction.
     */
    private static float yawOf(class_243 v) { return (float) Math.atan2(v.field_1352, v.field_1350); }

    /**
     * Tests the centre of cell (x, z), not its corner: cell (2, 0) has centre (2.5, 0.5) at
     * squared distance 6.5, inside radius 2.6 (6.76) but outside 2.5 (6.25). Radius 0 contains no
     * cell.
     */
    static boolean inCircle(int x, int z, float r) {
        float cx = x + 0.5f, cz = z + 0.5f;
        return cx * cx + cz * cz <= r * r;
    }

    /**
     * Unlike yawOf the arguments are (z, x), so angle 0 points along +x; Ufo uses it to cut radial
     * seams and lamp stripes.
     */
    static float angleOf(int x, int z) {
        return (float) Math.atan2(z + 0.5f, x + 0.5f);
    }

    // ---- voxel solid / cylinder authoring ---------------------------------------

    interface Skin { int at(int face, int u, int v, int su, int sv); }

    /**
     * Colour callback for Model.column: face 0, 1, 4 or 5 for sides, 2 for the top, 3 for the
     * bottom; y is the level, levels for the top and -1 for the bottom; a result whose top byte is
     * 0 emits no quad.
     */
    interface Paint3 { int at(int face, int wx, int y, int wz); }

    /**
     * Part id of voxel (x, y, z); Model.solid also calls it one cell beyond its bounds, so it must
     * return a non-matching id outside the shape.
     */
    interface Fill { int at(int x, int y, int z); }

    /**
     * Colour callback for Model.solid, where fill is the part id of the neighbour across that
     * face, so a painter can colour the seam between two parts (frog mouth, shark jaw, chest rim)
     * apart from faces open to air (fill 0).
     */
    interface Paint4 { int at(int face, int x, int y, int z, int fill); }

    /** Quad mesh in 1/16-block units with baked per-face colours and normals. */
    static final class Model {
        /**
         * Parallel quad arrays sized for 256 quads: 12 coordinates, 3 normal components and 1
         * colour each. quad checks only colors.length, so all three must keep the 12:3:1 ratio,
         * which doubling them together preserves.
         */
        float[] verts = new float[3072];   // 4 verts * 3 comps per quad
        float[] normals = new float[768];
        int[] colors = new int[256];
        int count;

        /**
         * Appends one quad; c must hold four corners as 12 floats, and the normal is stored once
         * per quad, not per vertex.
         */
        private void quad(float[] c, float nx, float ny, float nz, int color) {
            if (count == colors.length) {
                verts = Arrays.copyOf(verts, verts.length * 2);
                normals = Arrays.copyOf(normals, normals.length * 2);
                colors = Arrays.copyOf(colors, colors.length * 2);
            }
            System.arraycopy(c, 0, verts, count * 12, 12);
            normals[count * 3] = nx;
            normals[count * 3 + 1] = ny;
            normals[count * 3 + 2] = nz;
            colors[count++] = color;
        }

        /** One quad per exposed face of every voxel whose fill equals {@code part}. */
        Model solid(int x0, int y0, int z0, int x1, int y1, int z1, Fill fill, int part, Paint4 paint) {
            // Direction table indexed by face 0..5 = +X, -X, +Y, -Y, +Z, -Z, the same order as the
            // mask bits and Model.box.
            int[][] dirs = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
            // Bounds are half-open, so voxels from x0 to x1 - 1 are tested, yet neighbours one
            // step outside are still queried through fill.
            for (int x = x0; x < x1; x++)
                for (int y = y0; y < y1; y++)
                    for (int z = z0; z < z1; z++) {
                        // A face is emitted only where the neighbour has a different part id, so
                        // faces between two voxels of one part are culled, while a face between
                        // parts 1 and 2 is emitted by each part's own solid call, painted with the
                        // other part as fill.
                        if (fill.at(x, y, z) != part) continue;
                        for (int d = 0; d < 6; d++) {
                            int neighbour = fill.at(x + dirs[d][0], y + dirs[d][1], z + dirs[d][2]);
                            if (neighbour == part) continue;
                            int color = paint.at(d, x, y, z, neighbour);
                            // A zero top byte from the painter drops the face, which is how
                            // painters cut holes or hide faces such as the kraken's underside.
                            if ((color >>> 24) == 0) continue;
                            // Corner order per face in voxel units, with the voxel's minimum
                            // corner at (x, y, z); the stored normal is the dirs entry.
                            float[] c = switch (d) {
                                case 0 -> new float[]{x + 1, y, z, x + 1, y, z + 1, x + 1, y + 1, z + 1, x + 1, y + 1, z};
                                case 1 -> new float[]{x, y, z, x, y, z + 1, x, y + 1, z + 1, x, y + 1, z};
                                case 2 -> new float[]{x, y + 1, z, x + 1, y + 1, z, x + 1, y + 1, z + 1, x, y + 1, z + 1};
                                case 3 -> new float[]{x, y, z, x + 1, y, z, x + 1, y, z + 1, x, y, z + 1};
                                case 4 -> new float[]{x, y, z + 1, x + 1, y, z + 1, x + 1, y + 1, z + 1, x, y + 1, z + 1};
                                default -> new float[]{x, y, z, x + 1, y, z, x + 1, y + 1, z, x, y + 1, z};
                            };
                            quad(c, dirs[d][0], dirs[d][1], dirs[d][2], tex(color, d, x, y, z));
                        }
                    }
            return this;
        }

        /**
         * A voxel disc column: top and bottom faces on cells outside the given inner
         * radii, side faces on the rim of {@code rOuter}.
         */
        Model column(float y0, int levels, float rOuter, float rTop, float rBottom, Paint3 skin) {
            // Scanning ceil(rOuter) + 1 each way covers every cell whose centre can fall within
            // rOuter; rOuter 4.6 scans x and z from -6 to 5.
            int ext = (int) Math.ceil(rOuter) + 1;
            int[][] nb = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            int[] faceOf = {0, 1, 4, 5};
            for (int x = -ext; x < ext; x++)
                for (int z = -ext; z < ext; z++) {
                    // The column is every cell whose centre lies inside rOuter, repeated over
                    // levels layers upward from y0.
                    if (!KillCreatures.inCircle(x, z, rOuter)) continue;
                    // Top faces are left out inside rTop and bottom faces inside rBottom, and
                    // stacking callers pass the radii of the tiers above and below so touching
                    // discs are not drawn twice. Rocket's body (4.6, rTop 4.3, rBottom 2.3) gets a
                    // top only on the ring between 4.3 and 4.6 and no bottom where the nozzle
                    // meets it; radius 0 covers no cell, so that face spans the whole disc.
                    if (!KillCreatures.inCircle(x, z, rTop)) {
                        int color = skin.at(2, x, levels, z);
                        if ((color >>> 24) != 0) {
                            float top = y0 + levels;
                            quad(new float[]{x, top, z, x + 1, top, z, x + 1, top, z + 1, x, top, z + 1},
                                    0, 1, 0, tex(color, 2, x, levels, z));
                        }
                    }
                    if (!KillCreatures.inCircle(x, z, rBottom)) {
                        int color = skin.at(3, x, -1, z);
                        if ((color >>> 24) != 0)
                            quad(new float[]{x, y0, z, x + 1, y0, z, x + 1, y0, z + 1, x, y0, z + 1},
                                    0, -1, 0, tex(color, 3, x, -1, z));
                    }
                    // Side walls appear only where the cell next to it in that direction lies
                    // outside rOuter, one quad per level; s maps to a face id through faceOf: +X
                    // 0, -X 1, +Z 4, -Z 5.
                    for (int s = 0; s < 4; s++) {
                        if (KillCreatures.inCircle(x + nb[s][0], z + nb[s][1], rOuter)) continue;
                        for (int y = 0; y < levels; y++) {
                            int color = skin.at(faceOf[s], x, y, z);
                            if ((color >>> 24) == 0) continue;
                            float lo = y0 + y, hi = lo + 1;
                            float[] c = switch (s) {
                                case 0 -> new float[]{x + 1, lo, z, x + 1, lo, z + 1, x + 1, hi, z + 1, x + 1, hi, z};
                                case 1 -> new float[]{x, lo, z, x, lo, z + 1, x, hi, z + 1, x, hi, z};
                                case 2 -> new float[]{x, lo, z + 1, x + 1, lo, z + 1, x + 1, hi, z + 1, x, hi, z + 1};
                                default -> new float[]{x, lo, z, x + 1, lo, z, x + 1, hi, z, x, hi, z};
                            };
                            quad(c, nb[s][0], 0, nb[s][1], tex(color, faceOf[s], x, y, z));
                        }
                    }
                }
            return this;
        }

        /**
         * Only fully opaque colours (top byte 0xff) get grain, seeded with x * 3 + face so the
         * faces of one voxel shade differently; other colours pass through unchanged.
         */
        private static int tex(int color, int face, int x, int y, int z) {
            return (color >>> 24) == 0xff ? grain(color, x * 3 + face, y, z) : color;
        }

        /** A {@code dx×dy×dz} voxel block with all six faces and no baked rotation. */
        Model box(float ox, float oy, float oz, int dx, int dy, int dz, Skin skin) {
            // All six faces (mask 63), no rotation, so the pivot is unused.
            return box(ox, oy, oz, dx, dy, dz, 63, skin, null, 0, 0, 0);
        }

        /**
         * A {@code dx×dy×dz} voxel block baked face by face (bit order PX NX PY NY PZ NZ
         * in {@code faceMask}), optionally rotated by {@code rot} about the pivot.
         */
        Model box(float ox, float oy, float oz, int dx, int dy, int dz, int faceMask, Skin skin,
                  float[] rot, float px, float py, float pz) {
            // Far corner of the block. A size of 0 on one axis collapses it to a plane, the faces
            // whose grid spans that axis get a zero cell count and emit nothing, and only the
            // mask's flat face remains, as with the fins, leaves, tails and tooth strips.
            float x1 = ox + dx, y1 = oy + dy, z1 = oz + dz;
            for (int f = 0; f < 6; f++) {
                if ((faceMask & (1 << f)) == 0) continue;
                float ux, uy, uz, vx, vy, vz, nx = 0, ny = 0, nz = 0;
                float bx, by, bz;
                int su, sv;
                // Each face gets a base corner b and unit steps u and v: the X faces step u along
                // z and v along y, the Y faces u along x and v along z, the Z faces u along x and
                // v along y; su and sv are the cell counts a Skin sees.
                switch (f) {
                    case 0, 1 -> {
                        bx = f == 0 ? x1 : ox; by = oy; bz = oz;
                        ux = 0; uy = 0; uz = 1; vx = 0; vy = 1; vz = 0;
                        su = dz; sv = dy; nx = f == 0 ? 1 : -1;
                    }
                    case 2, 3 -> {
                        bx = ox; by = f == 2 ? y1 : oy; bz = oz;
                        ux = 1; uy = 0; uz = 0; vx = 0; vy = 0; vz = 1;
                        su = dx; sv = dz; ny = f == 2 ? 1 : -1;
                    }
                    default -> {
                        bx = ox; by = oy; bz = f == 4 ? z1 : oz;
                        ux = 1; uy = 0; uz = 0; vx = 0; vy = 1; vz = 0;
                        su = dx; sv = dy; nz = f == 4 ? 1 : -1;
                    }
                }
                // The normal is rotated without the pivot offset, since only its direction
                // matters.
                float[] n = rot == null ? new float[]{nx, ny, nz} : turn(rot, nx, ny, nz, 0, 0, 0);
                for (int u = 0; u < su; u++)
                    for (int v = 0; v < sv; v++) {
                        int color = skin.at(f, u, v, su, sv);
                        if ((color >>> 24) == 0) continue;
                        // Opaque cells get grain seeded by face, u, v and the truncated box
                        // origin, so two identical boxes at different origins do not share their
                        // speckle.
                        if ((color >>> 24) == 0xff)
                            color = grain(color, f * 97 + u, v, (int) (ox * 7 + oy * 13 + oz * 17));
                        float[] c = new float[12];
                        // Cell corners in (u, v) order (0,0), (1,0), (1,1), (0,1).
                        float[][] corner = {{u, v}, {u + 1, v}, {u + 1, v + 1}, {u, v + 1}};
                        for (int i = 0; i < 4; i++) {
                            float cu = corner[i][0], cv = corner[i][1];
                            float x = bx + ux * cu + vx * cv;
                            float y = by + uy * cu + vy * cv;
                            float z = bz + uz * cu + vz * cv;
                            // Rotates about the pivot by moving it to the origin, turning, and
                            // moving back; Flytrap's spikes use their own base as pivot so they
                            // tilt without sliding off the lobe.
                            if (rot != null) {
                                float[] r = turn(rot, x - px, y - py, z - pz, px, py, pz);
                                x = r[0]; y = r[1]; z = r[2];
                            }
                            c[i * 3] = x; c[i * 3 + 1] = y; c[i * 3 + 2] = z;
                        }
                        quad(c, n[0], n[1], n[2], color);
                    }
            }
            return this;
        }

        /**
         * Returns m · (x, y, z) + (ox, oy, oz).
         */
        private static float[] turn(float[] m, float x, float y, float z, float ox, float oy, float oz) {
            return new float[]{ox + m[0] * x + m[1] * y + m[2] * z,
                    oy + m[3] * x + m[4] * y + m[5] * z,
                    oz + m[6] * x + m[7] * y + m[8] * z};
        }

        /**
         * No sub-rotation and no tint.
         */
        void draw(Shapes.Ctx ctx, class_243 origin, float[] rot, float scale, float alpha) {
            draw(ctx, origin, rot, scale, alpha, null, 0, 0, 0, 0);
        }

        /**
         * Emits the mesh in world space: optionally rotated by {@code sub} about the
         * local pivot, then through {@code rot} at {@code scale}/16 from the origin.
         * A non-zero {@code tint} blends every colour toward it by its alpha byte.
         */
        void draw(Shapes.Ctx ctx, class_243 origin, float[] rot, float scale, float alpha,
                  float[] sub, float px, float py, float pz, int tint) {
            // Nothing is emitted when nearly invisible or scaled to nothing.
            if (alpha <= 0.01f || scale <= 0.001f) return;
            // Vertices get sub about the pivot first and rot second, so normals need the same
            // order, rot · sub; with sub null the normal uses rot alone.
            float[] combined = sub == null ? rot : mulM(rot, sub);
            float s = scale * PX;
            // The tint's top byte is its blend weight: a tint with top byte 0 gives 0 and skips
            // blending entirely.
            float tintK = (tint >>> 24) / 255f;
            // One scratch buffer for the four world corners, reused for every quad.
            double[] w = new double[12];
            for (int q = 0; q < count; q++) {
                int i = q * 12;
                for (int j = 0; j < 4; j++) {
                    float x = verts[i + j * 3], y = verts[i + j * 3 + 1], z = verts[i + j * 3 + 2];
                    // Same pivot rotation as Model.box bakes, done per frame here: subtract the
                    // pivot, multiply by sub, add the pivot back.
                    if (sub != null) {
                        x -= px; y -= py; z -= pz;
                        float nx = px + sub[0] * x + sub[1] * y + sub[2] * z;
                        float ny = py + sub[3] * x + sub[4] * y + sub[5] * z;
                        float nz = pz + sub[6] * x + sub[7] * y + sub[8] * z;
                        x = nx; y = ny; z = nz;
                    }
                    w[j * 3] = origin.field_1352 + s * (rot[0] * x + rot[1] * y + rot[2] * z);
                    w[j * 3 + 1] = origin.field_1351 + s * (rot[3] * x + rot[4] * y + rot[5] * z);
                    w[j * 3 + 2] = origin.field_1350 + s * (rot[6] * x + rot[7] * y + rot[8] * z);
                }
                float lx = normals[q * 3], ly = normals[q * 3 + 1], lz = normals[q * 3 + 2];
                float nx = combined[0] * lx + combined[1] * ly + combined[2] * lz;
                float ny = combined[3] * lx + combined[4] * ly + combined[5] * lz;
                float nz = combined[6] * lx + combined[7] * ly + combined[8] * lz;
                int c = colors[q];
                // Only the RGB part moves toward the tint; the quad's own top byte is put back
                // afterwards.
                if (tintK > 0.01f) c = (Colors.lerp(c, tint | 0xff00_0000, tintK) & 0x00ff_ffff) | (c & 0xff00_0000);
                // Lighting uses the rotated normal at draw time, not a baked one, so an upward
                // face flipped downward by a backflip darkens from 1.0 toward 0.5.
                c = mul(c, shade(nx, ny, nz));
                if (alpha < 0.999f) c = Colors.fade(c, alpha);
                ctx.quad(w[0], w[1], w[2], w[3], w[4], w[5], w[6], w[7], w[8], w[9], w[10], w[11], c);
            }
        }
    }

    /**
     * An oriented box around {@code centre} with half-axes {@code ax, ay, az}, each
     * face cut into cells about {@code cell} wide and painted by {@code skin}.
     */
    static void box(Shapes.Ctx ctx, class_243 centre, class_243 ax, class_243 ay, class_243 az, float cell,
                    Skin skin, float alpha) {
        // Face numbering follows the axis order: faces 0/1 are the + and - ends of ax, 2/3 of ay,
        // 4/5 of az; in chain those are the sides, the segment ends and the third axis.
        class_243[] axes = {ax, ay, az};
        double[] sizes = {ax.method_1033() * 2.0, ay.method_1033() * 2.0, az.method_1033() * 2.0};
        int[] cells = new int[3];
        // Each edge gets round(length / cell) cells, at least 1: a 0.3 edge with cell 1/16 gets
        // round(4.8) = 5 cells.
        for (int i = 0; i < 3; i++) cells[i] = Math.max(1, (int) Math.round(sizes[i] / cell));
        for (int face = 0; face < 6; face++) {
            // Even faces take the positive direction of their axis, odd faces the negative.
            int axis = face / 2;
            class_243 normal = axes[axis].method_1029().method_1021(face % 2 == 0 ? 1.0 : -1.0);
            // In-face grid axes: ax faces use az for u and ay for v, ay faces use ax and az, az
            // faces use ax and ay, the same pairing Model.box uses.
            int ua = axis == 0 ? 2 : 0;
            int va = axis == 1 ? 2 : 1;
            class_243 uSpan = axes[ua].method_1021(2.0);
            class_243 vSpan = axes[va].method_1021(2.0);
            // The corner is the face centre pushed out along the normal by the half-axis, then
            // moved back by both in-face half-axes, so u and v span the whole face from there.
            class_243 corner = centre.method_1019(normal.method_1021(axes[axis].method_1033()))
                    .method_1020(axes[ua]).method_1020(axes[va]);
            int su = cells[ua], sv = cells[va];
            // Lighting is constant per face because every cell on it shares the normal.
            float light = shade(normal.field_1352, normal.field_1351, normal.field_1350);
            for (int u = 0; u < su; u++)
                for (int v = 0; v < sv; v++) {
                    int color = skin.at(face, u, v, su, sv);
                    if ((color >>> 24) == 0) continue;
                    int c = mul(color, light);
                    if (alpha < 0.999f) c = Colors.fade(c, alpha);
                    class_243 p0 = corner.method_1019(uSpan.method_1021((double) u / su))
                            .method_1019(vSpan.method_1021((double) v / sv));
                    class_243 du = uSpan.method_1021(1.0 / su);
                    class_243 dv = vSpan.method_1021(1.0 / sv);
                    class_243 p1 = p0.method_1019(du);
                    class_243 p2 = p1.method_1019(dv);
                    class_243 p3 = p0.method_1019(dv);
                    ctx.quad(p0.field_1352, p0.field_1351, p0.field_1350, p1.field_1352, p1.field_1351, p1.field_1350,
                            p2.field_1352, p2.field_1351, p2.field_1350, p3.field_1352, p3.field_1351, p3.field_1350, c);
                }
        }
    }

    /** Draw a {@link Voxels.Body} as cubes offset by (cx, cy, cz). */
    static void body(Shapes.Ctx ctx, Voxels.Body body, double cx, double cy, double cz, float alpha) {
        // Passes half of the body's pixel size to ctx.cube, and fades only when alpha is below
        // 0.999.
        float h = body.pixel * 0.5f;
        for (int i = 0; i < body.count; i++)
            ctx.cube(body.x[i] + cx, body.y[i] + cy, body.z[i] + cz, h, body.yaw, 0,
                    alpha < 0.999f ? Colors.fade(body.color[i], alpha) : body.color[i]);
    }

    // ---- water: voxel plate + rings + foam ---------------------------------------

    static final class Ripples {
        /**
         * Fixed ring of 24 ripple slots; add overwrites the oldest once all are in use.
         */
        private static final int N = 24;
        final double[] x = new double[N];
        final double[] z = new double[N];
        final float[] t0 = new float[N];
        final float[] size = new float[N];
        private int next;

        /**
         * Unused slots start far in the past so water() treats them as long expired.
         */
        Ripples() { Arrays.fill(t0, -99f); }

        void add(double x, double z, float age, float radius) {
            // next keeps counting and the modulo picks the slot.
            int i = next++ % N;
            this.x[i] = x;
            this.z[i] = z;
            this.t0[i] = age;
            this.size[i] = radius;
        }
    }

    /**
     * Palette and pattern for water(): deep at the centre, shallow at the rim, light for
     * highlights, foam for the edge and rings; swirl picks spiral bands instead of drifting noise.
     */
    record Water(int deep, int shallow, int light, int foam, boolean swirl) {}

    /**
     * SEA uses drifting noise patches (Shark), ABYSS swirl bands (Kraken).
     */
    static final Water SEA = new Water(-15779226, -13730373, -6629644, -1115905, false);
    static final Water ABYSS = new Water(-16382963, -12899736, -7309354, -2832650, true);
    /** Set before each chain segment is drawn so skins can vary per segment. */
    private static int segment;

    /**
     * A voxel plate of water with drifting noise or swirl bands, expanding ripple
     * rings, a foamy ragged edge, and a darker deep core.
     */
    static void water(Shapes.Ctx ctx, class_243 center, float radius, float age, Water p,
                      Ripples ripples, float swirlShift) {
        // Below 0.06 nothing is drawn, which covers the fade-in and fade-out where scenes scale
        // the radius toward 0.
        if (radius < 0.06f) return;
        // Cells are 1/16 block; rings reaches 3 cells past the radius for the speckled margin.
        float grid = PX, half = grid * 0.5f;
        int rings = (int) Math.ceil(radius / grid) + 3;
        // The plate sits 0.012 above the centre's height instead of on it, keeping it off the
        // ground surface, where coplanar quads would flicker.
        double y = center.field_1351 + 0.012;
        // Snaps the grid to world multiples of 1/16 plus half a cell so cells stay put as the
        // centre moves; a centre at 10.03 gives floor(160.48) = 160 cells, so 10.0 + 0.03125.
        double ox = Math.floor(center.field_1352 / grid) * grid + half;
        double oz = Math.floor(center.field_1350 / grid) * grid + half;
        // seed changes only when age * 6 crosses an integer, so foam flecks reshuffle six times
        // per unit of age.
        int seed = (int) (age * 6);
        double[] rx = new double[Ripples.N], rz = new double[Ripples.N];
        float[] rr = new float[Ripples.N], ra = new float[Ripples.N];
        int live = 0;
        // Collects the ripples alive at this age: one of size 0.55 lives 0.5 + 0.35 · 0.55 =
        // 0.6925, its ring radius eases out to 0.55 and its strength ra falls linearly from 1 to
        // 0. Slots with t0 -99 fail the life test.
        if (ripples != null)
            for (int i = 0; i < Ripples.N; i++) {
                float life = 0.5f + ripples.size[i] * 0.35f, amt = age - ripples.t0[i];
                if (amt < 0 || amt >= life) continue;
                rx[live] = ripples.x[i]; rz[live] = ripples.z[i];
                rr[live] = ripples.size[i] * Easing.outCubic(amt / life);
                ra[live++] = 1 - amt / life;
            }
        for (int i = -rings; i <= rings; i++)
            for (int j = -rings; j <= rings; j++) {
                double x = ox + i * grid, z = oz + j * grid;
                double dx = x - center.field_1352, dz = z - center.field_1350;
                float d = (float) Math.sqrt(dx * dx + dz * dz);
                // Cells more than three cells past the radius are skipped; those just beyond the
                // rim get the fixed dark colour, with one in four (hash & 3 == 0) left out.
                if (d > radius + grid * 3) continue;
                int a = (int) Math.floor(x / grid), b = (int) Math.floor(z / grid);
                if (d > radius) {
                    // Sparse dark speckle just past the rim.
                    if ((hash(a, 11, b) & 3) == 0) continue;
                    ctx.quad(x - half, y, z - half, x + half, y, z - half,
                            x + half, y, z + half, x - half, y, z + half, 1174405120);
                    continue;
                }
                // depth is 0 at the centre and 1 at the rim; the base colour runs from deep at the
                // centre to shallow at the rim along (1 - depth)^0.9.
                float angle = (float) Math.atan2(dz, dx), depth = d / radius;
                int color = Colors.lerp(p.shallow(), p.deep(), (float) Math.pow(1f - depth, 0.9f));
                float k;
                // sin(3 · (angle + (1 - depth) · 3.4 + shift)) makes three arms twisted more
                // toward the centre; strength is 0.75 above 0.8 and 0.32 above 0.45, scaled by
                // min(1, depth · 1.6) so bands fade out inside depth 0.625.
                if (p.swirl()) {
                    float arm = (float) Math.sin((angle + (1 - depth) * 3.4f + swirlShift) * 3);
                    k = (arm > 0.8f ? 0.75f : arm > 0.45f ? 0.32f : 0) * Math.min(1, depth * 1.6f);
                } else {
                    // Two layers of value noise drifting in different directions with age are
                    // averaged; above 0.66 the cell gets a 0.72 highlight, above 0.58 a 0.33 one,
                    // otherwise none.
                    float n = 0.5f * (vnoise(a * 0.2f + age * 0.8f, b * 0.2f - age * 0.35f)
                            + vnoise(a * 0.31f - age * 0.55f + 17, b * 0.31f + age * 0.7f + 5));
                    k = n > 0.66f ? 0.72f : n > 0.58f ? 0.33f : 0;
                }
                color = Colors.lerp(color, p.light(), k);
                // Each live ripple paints foam within 0.75 cell of its radius and a lighter echo
                // at 62% of it, both weighted by its strength; later ripples blend over earlier
                // ones.
                for (int r = 0; r < live; r++) {
                    double ex = x - rx[r], ez = z - rz[r];
                    float dr = (float) Math.sqrt(ex * ex + ez * ez);
                    if (Math.abs(dr - rr[r]) < grid * 0.75f)
                        color = Colors.lerp(color, p.foam(), 0.8f * ra[r]);
                    else if (Math.abs(dr - rr[r] * 0.62f) < grid * 0.5f)
                        color = Colors.lerp(color, p.light(), 0.45f * ra[r]);
                }
                // The foam edge sits 1.2 to 3 cells inside the radius, the inset set by noise over
                // direction and age. Past it cells are foam with one in eight light; within 1.5
                // cells inside it one in four is blended 70% toward foam; elsewhere one in 512 is
                // a foam fleck. This runs after the ripples, so the rim wins over rings.
                float edge = radius - grid * (1.2f + 1.8f * vnoise((float) dx / radius * 3 + age * 1.4f, (float) dz / radius * 3 + 3.7f));
                if (d > edge) color = (hash(a, seed, b) & 7) == 0 ? p.light() : p.foam();
                else if (d > edge - grid * 1.5f && (hash(a, seed / 2, b) & 3) == 0)
                    color = Colors.lerp(color, p.foam(), 0.7f);
                else if ((hash(a, seed / 3, b) & 511) == 0) color = p.foam();
                ctx.quad(x - half, y, z - half, x + half, y, z - half,
                        x + half, y, z + half, x - half, y, z + half, color);
            }
    }

    /** Blocky splash shards erupting from the water. */
    private static void splash(class_243 at, float scale, int count, float power, int baseColor) {
        // Each shard starts on a circle of radius 0.25 · scale at a random angle, moves outward at
        // 0.6 to 2.8 · scale and upward at 0.5 to 1.5 times power · scale, coloured between
        // baseColor and halfway to white.
        for (int i = 0; i < count; i++) {
            double a = R.nextDouble() * Math.PI * 2;
            double speed = 0.6 + R.nextDouble() * 2.2;
            Fx.spawn().at(at.field_1352 + Math.cos(a) * 0.25 * scale, at.field_1351 + 0.05,
                            at.field_1350 + Math.sin(a) * 0.25 * scale)
                    .vel(Math.cos(a) * speed * scale, (power * 0.5 + R.nextDouble() * power) * scale,
                            Math.sin(a) * speed * scale)
                    .gravity(13).drag(0.97f).sprite(Sprite.SQUARE).additive(false)
                    .size((0.06f + R.nextFloat() * 0.05f) * scale, 0.03f * scale)
                    .spin(R.nextFloat() * 6, (R.nextFloat() - 0.5f) * 8)
                    .life(0.6f + R.nextFloat() * 0.5f)
                    .color(Colors.lerp(baseColor, 0xFFFFFFFF, R.nextFloat() * 0.5f))
                    .fade(0f, 0.3f).collide();
        }
    }

    private static class_243 randomDir() {
        // A uniform direction on the unit sphere: y uniform in -1..1, a uniform angle around it,
        // and radius sqrt(1 - y²) to keep the length at 1.
        double y = R.nextDouble() * 2 - 1, t = R.nextDouble() * Math.PI * 2, r = Math.sqrt(1 - y * y);
        return new class_243(r * Math.cos(t), y, r * Math.sin(t));
    }

    // ---- box chains ----------------------------------------------------------------

    /** A tube of oriented boxes along {@code pts}, one box per segment, sharing one up vector. */
    private static void chain(Shapes.Ctx ctx, class_243[] pts, float[] rad, class_243 up, float cell,
                              Skin skin, float alpha) {
        // Copies one up hint to every point so the general chain can average neighbouring pairs.
        class_243[] ups = new class_243[pts.length];
        Arrays.fill(ups, up);
        chain(ctx, pts, rad, ups, cell, skin, alpha);
    }

    /** {@link #chain} with a per-point up vector, averaged over each segment. */
    private static void chain(Shapes.Ctx ctx, class_243[] pts, float[] rad, class_243[] ups, float cell,
                              Skin skin, float alpha) {
        // One box per pair of neighbouring points, so pts, rad and ups must have the same length;
        // box i takes the mean of rad[i] and rad[i + 1] as its half-thickness.
        for (int i = 0; i + 1 < pts.length; i++) {
            class_243 a = pts[i], b = pts[i + 1];
            class_243 d = b.method_1020(a);
            double len = d.method_1033();
            // Near-zero-length or near-zero-radius segments are skipped, which also keeps the 1 /
            // len scaling off zero.
            if (len < 1.0e-6 || rad[i] <= 5.0e-4f) continue;
            d = d.method_1021(1 / len);
            // side starts as the sum of both up hints with its part along d taken off, so it stays
            // square to the segment; if nothing is left (hints along d, or opposite hints
            // cancelling) it falls back to UP.method_1036(d), or (1, 0, 0) when d is within about
            // 26 degrees of vertical.
            class_243 side = ups[i].method_1019(ups[i + 1]);
            side = side.method_1020(d.method_1021(side.method_1026(d)));
            if (side.method_1027() < 1.0e-8)
                side = Math.abs(d.field_1351) < 0.9 ? UP.method_1036(d) : new class_243(1, 0, 0);
            class_243 sd = side.method_1029();
            class_243 topd = d.method_1036(sd);
            double hu = (rad[i] + rad[i + 1]) * 0.5;
            // A touch of overlap at each end so joints never show daylight.
            segment = i;
            // Half-length is len · 0.55: a 0.2 segment yields a box 0.22 long, 0.01 past each
            // joint. segment is written just before each box so the skin lambda knows which one it
            // paints.
            box(ctx, a.method_1019(b).method_1021(0.5), sd.method_1021(hu), d.method_1021(len * 0.5 * 1.1),
                    topd.method_1021(hu), cell, skin, alpha);
        }
    }

    // ---- frog ------------------------------------------------------------------------

    /**
     * A frog that appears in smoke beside the victim, tongues it into its mouth,
     * swallows, burps, flips and vanishes in another puff.
     */
    static final class NinjaFrog extends Shapes.Shape {
        /**
         * Scene length; the timeline constants below use the same units as the t passed to draw.
         */
        static final float DUR = 2.6f;
        static final float APPEAR = 0.04f;
        /**
         * The tongue leaves at LICK, reaches the chest at HIT, the victim is swallowed by GULP,
         * and the frog disappears at VANISH, at the top of its leap.
         */
        static final float LICK = 0.55f, HIT = 0.7f, GULP = 1.0f, VANISH = 1.85f;
        /**
         * SIZE multiplies s into the model scale; AT is how far beside the victim the frog sits,
         * times s.
         */
        private static final float SIZE = 1.6f;
        private static final float AT = 1.85f;
        /**
         * Pivots in model units: the jaw hinge (0, MOUTH_Y, HINGE_Z) lies on part()'s head/jaw
         * split at y 6, and the headband tails hang from the knot (0, KNOT_Y, KNOT_Z).
         */
        private static final float MOUTH_Y = 6f;
        private static final float HINGE_Z = -6f;
        private static final float KNOT_Y = 8.7f;
        private static final float KNOT_Z = -5.8f;
        /**
         * Baked once in the static block and shared by every frog: the body with jaw, the head
         * that turns on the hinge, and the two tails.
         */
        private static final Model LOWER = new Model();
        private static final Model UPPER = new Model();
        private static final Model TAILS = new Model();
        private static final int GREEN = -10506690;
        private static final int BACK = -12153042;
        private static final int SPOT = -13669854;
        private static final int BELLY = -1645938;
        private static final int FLESH = -7459004;
        private static final int THROAT = -12972520;
        private static final int PINK = -1738609;
        private static final int WHITE = -723734;
        private static final int PUPIL = -15724528;
        private static final int CLOTH = -13950138;
        private static final int CLOTH_DARK = -15002064;
        private static final int METAL = -4011567;

        final KillVoxels.Kill k;
        final Voxels.Body b;
        final KillVictim victim;
        final class_243 base, at, chest;
        final float s, h, yaw;
        /**
         * Latches for one-shot effects, each set on the first frame t passes its time.
         */
        boolean appeared, hit, gulped, burped, vanished;

        static {
            // Part 1 voxels in a 20 × 7 × 20 box. Faces toward the head (fill 2) form the mouth
            // floor: a pink tongue strip |x| < 1.5 in the front half, throat colour behind. The
            // rest is belly underneath and on the low front except the front legs, a darker lip
            // row at y 5 on non-top faces, spots on one 2 × 2 × 2 block in eight, and darker upper
            // back.
            LOWER.solid(-10, 0, -10, 10, 7, 10, NinjaFrog::part, 1, (face, x, y, z, fill) -> {
                float px = x + 0.5f, py = y + 0.5f, pz = z + 0.5f;
                if (fill == 2) return pz > 0 ? (Math.abs(px) < 1.5f ? PINK : FLESH) : THROAT;
                if (face == 3) return BELLY;
                if (pz > 1.5f && py < 5 && Math.abs(px) < 4.5f
                        && !in(Math.abs(px), py, pz, 4, 1.5f, 5.6f, 1.4f, 1.8f, 1.4f))
                    return BELLY;
                if (y == 5 && face != 2) return KillCreatures.mul(GREEN, 0.7f);
                if ((KillCreatures.hash(Math.floorDiv(x, 2), Math.floorDiv(y, 2), Math.floorDiv(z, 2)) & 7) == 0)
                    return SPOT;
                return pz < -1 && py > 4 ? BACK : GREEN;
            });
            // Part 2, the head from y 6 up. Faces toward the jaw are the mouth roof. Eye voxels
            // get a lid above a slanted line, a pupil with a white catch light near the front, and
            // white over the rest of the front of the ball. Rows y 8 and 9 of side faces are the
            // headband, with a metal plate at the front with darker edge cells, and a darker
            // stripe where (x + z) % 4 is 0.
            UPPER.solid(-10, 6, -10, 10, 15, 10, NinjaFrog::part, 2, (face, x, y, z, fill) -> {
                float px = x + 0.5f, py = y + 0.5f, pz = z + 0.5f;
                if (fill == 1) return pz > 0 ? FLESH : THROAT;
                int eye = eye(px, py, pz);
                if (eye != 0) {
                    float ex = px - eye * 3.6f, ey = py - 11.2f, ez = pz - 4.2f;
                    if (ey > 1.1f - ex * eye * 0.3f) return GREEN;   // lid
                    if (ez > 1.3f && Math.abs(ey + 0.2f) < 0.9f && Math.abs(ex) < 1.3f)
                        return ey > 0.3f && ex * eye < 0 ? WHITE : PUPIL;
                    return ez > -1 ? WHITE : GREEN;
                }
                // Headband with a metal plate at the front.
                if (py > 8 && py < 9.6f && face != 2 && face != 3) {
                    if (pz > 5 && Math.abs(px) < 1.8f) return Math.abs(px) > 1 ? KillCreatures.mul(METAL, 0.75f) : METAL;
                    return (x + z) % 4 == 0 ? CLOTH_DARK : CLOTH;
                }
                if ((KillCreatures.hash(Math.floorDiv(x, 2), Math.floorDiv(y, 2), Math.floorDiv(z, 2)) & 7) == 0)
                    return SPOT;
                return pz < -1 ? BACK : GREEN;
            });
            // Two headband tails hanging from the knot at the back.
            for (int side = -1; side <= 1; side += 2) {
                float[] m = KillCreatures.yawY(side * 0.28f);
                TAILS.box(side * 0.5f, 7.7f, -12.8f, 0, 2, 7, 1, (face, u, v, su, sv) ->
                        u < 4 && (u >= 2 ? v != 1 : v != 0) ? 0 : (u % 3 == 0 ? CLOTH_DARK : CLOTH),
                        m, 0, KNOT_Y, KNOT_Z);
            }
        }

        /**
         * Inside test for an axis-aligned ellipsoid centred at (cx, cy, cz) with semi-axes rx, ry,
         * rz.
         */
        private static boolean in(float x, float y, float z, float cx, float cy, float cz,
                                  float rx, float ry, float rz) {
            float dx = (x - cx) / rx, dy = (y - cy) / ry, dz = (z - cz) / rz;
            return dx * dx + dy * dy + dz * dz <= 1;
        }

        /** Side +/-1 if the point is inside an eye ball, else 0. */
        private static int eye(float x, float y, float z) {
            // Spheres of radius 2.6 centred at x ±3.6, y 11.2, z 4.2; the head painter measures
            // lid and pupil from the same centres.
            for (int side = -1; side <= 1; side += 2)
                if (in(x, y, z, side * 3.6f, 11.2f, 4.2f, 2.6f, 2.6f, 2.6f)) return side;
            return 0;
        }

        /** 1 for the lower jaw and body, 2 for the head above the mouth line, 0 outside. */
        private static int part(int x, int y, int z) {
            // Union of ellipsoids for body, head, hind and front legs (mirrored by testing |x|)
            // and the eyes; y < 0 is cut so the frog stands flat. Centres with py ≥ 6 belong to
            // the head (2), so the jaw hinge at MOUTH_Y 6 lies on the split.
            if (y < 0) return 0;
            float px = x + 0.5f, py = y + 0.5f, pz = z + 0.5f;
            float ax = Math.abs(px);
            boolean inside = in(px, py, pz, 0, 5, -1, 7, 5, 7.5f)
                    || in(px, py, pz, 0, 7.5f, 3, 6.5f, 4.2f, 5.5f)
                    || in(ax, py, pz, 6.2f, 3, -2.5f, 2.8f, 3, 5)
                    || in(ax, py, pz, 4, 1.5f, 5.6f, 1.4f, 1.8f, 1.4f)
                    || eye(px, py, pz) != 0;
            if (!inside) return 0;
            return py >= 6 ? 2 : 1;
        }

        /**
         * The frog stands on the ground under the kill position, offset AT · s along a horizontal
         * quarter turn of away, on a random side, and is yawed toward base; chest, 0.55 · h above
         * base, is the tongue's target.
         */
        NinjaFrog(KillVoxels.Kill k, KillPlayerSkin skin) {
            super(DUR);
            this.k = k;
            this.b = k.body();
            this.victim = new KillVictim(b, skin);
            this.s = k.s();
            this.h = k.h();
            this.base = new class_243(k.pos().field_1352, KillVoxels.ground(k.pos()), k.pos().field_1350);
            class_243 away = k.away();
            float flip = KillCreatures.R.nextBoolean() ? 1 : -1;
            this.at = base.method_1031(-away.field_1350 * flip * AT * s, 0, away.field_1352 * flip * AT * s);
            this.yaw = KillCreatures.yawOf(base.method_1020(at));
            this.chest = base.method_1031(0, h * 0.55, 0);
        }

        /**
         * Jaw angle in radians: shut until 0.5, eased to 0.5 by 0.57 and held, closed linearly
         * from 0.96 to GULP, then a burp opening of up to 0.25 peaking at 1.49 between 1.38 and
         * 1.6; from GULP to 1.38 the sine of 0 keeps it shut.
         */
        private float open(float t) {
            if (t < 0.5f) return 0;
            if (t < 0.96f) return 0.5f * Easing.outCubic(KillCreatures.range(t, 0.5f, 0.57f));
            if (t < GULP) return 0.5f * (1 - KillCreatures.range(t, 0.96f, GULP));
            return 0.25f * (float) Math.sin(Math.PI * KillCreatures.range(t, 1.38f, 1.6f));
        }

        /**
         * Tongue extension 0..1: out over LICK..HIT, held until 0.75, then pulled in as 1 - range²
         * to 0 at GULP; at t 0.875 it is 1 - 0.5² = 0.75, and after GULP it stays 0.
         */
        private float reach(float t) {
            if (t < LICK) return 0;
            if (t < HIT) return Easing.outCubic(KillCreatures.range(t, LICK, HIT));
            return 1 - (float) Math.pow(KillCreatures.range(t, 0.75f, GULP), 2);
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float t, float interp) {
            // Smoke once, on the first frame at or after APPEAR.
            if (!appeared && t >= APPEAR) { appeared = true; KillCreatures.smoke(at, s * 1.2f, 26); }
            float scale = s * SIZE;
            // Pop-in eased by Easing.outBack over 0.04..0.29; it scales the whole matrix.
            float pop = Easing.outBack(KillCreatures.range(t, APPEAR, 0.29f));
            float idle = 1 + 0.03f * (float) Math.sin(t * 9);
            // Little squash/stretch tells.
            float squashH = idle - 0.14f * (float) Math.sin(Math.PI * KillCreatures.range(t, 0.35000002f, 0.6f));
            float squashV = 1f;
            float bubble = (float) Math.sin(Math.PI * KillCreatures.range(t, 1.0f, 1.3f));
            float sx = squashV + 0.16f * bubble, sy = squashH + 0.1f * bubble
                    - 0.18f * (float) Math.sin(Math.PI * KillCreatures.range(t, 1.45f, 1.63f));
            // Leap up with a full backflip before vanishing.
            float leap = KillCreatures.range(t, 1.63f, VANISH);
            double lift = leap > 0 ? 1.3 * s * Math.sin(Math.PI / 2 * leap) : 0;
            float flip = (float) (-2 * Math.PI * Easing.smooth(leap));
            // The scale diagonal is applied before the yaw, so squash acts along the frog's own
            // axes.
            float[] m = KillCreatures.mulM(KillCreatures.euler(yaw, 0, 0),
                    new float[]{sx * pop, 0, 0, 0, sy * pop, 0, 0, 0, sx * pop});
            class_243 pos = at.method_1031(0, lift, 0);
            // The pivot must be found with the matrix from before the pitch is added; pos is then
            // shifted so the new matrix maps that same local point to the same world spot.
            if (flip != 0) {
                // Flip about the mouth line so the body turns in place.
                float[] rx = KillCreatures.pitchX(flip);
                class_243 pivot = KillCreatures.at(pos, m, scale, 0, MOUTH_Y, 0);
                m = KillCreatures.mulM(m, rx);
                pos = pivot.method_1020(KillCreatures.at(class_243.field_1353, m, scale, 0, MOUTH_Y, 0));
            }
            // Tongue root at local (0, 5.5, 7), in front of the hinge.
            class_243 mouth = KillCreatures.at(pos, m, scale, 0, 5.5f, 7);
            if (t < GULP) {
                // The victim is pulled along the tongue into the mouth, shrinking.
                float g = t < 0.75f ? 0 : (float) Math.pow(KillCreatures.range(t, 0.75f, GULP), 2);
                class_243 centre = chest.method_1019(mouth.method_1020(chest).method_1021(g));
                float ls = 1f - 0.94f * g;
                float grabbed = Easing.smooth(KillCreatures.range(t, HIT, 0.78f));
                victim.draw(ctx, centre.method_1031(0, -b.height * 0.55f * ls, 0), ls, g * 0.59f, 1.56f * g,
                        0.31f * g, grabbed, Double.NEGATIVE_INFINITY);
            }
            // The frog is hidden after VANISH and before the pop starts.
            if (t < VANISH && pop > 0.01f) {
                // The jaw stays put and the head pitches open by -open(t) about the hinge (0,
                // MOUTH_Y, HINGE_Z).
                float[] jaw = KillCreatures.pitchX(-open(t));
                LOWER.draw(ctx, pos, m, scale, 1);
                UPPER.draw(ctx, pos, m, scale, 1, jaw, 0, MOUTH_Y, HINGE_Z, 0);
                // Headband tails ride the knot on the upper head as the jaw opens, waving.
                float[] wave = KillCreatures.yawY(0.25f * (float) Math.sin(t * 13));
                // Shifts the tails' origin so their pivot (0, KNOT_Y, KNOT_Z) lands where the jaw
                // carries the knot around the hinge, using jaw rows 1 and 2 on the knot's offset
                // (ky, kz). The sub matrix jaw · wave applies the wave first and the head's pitch
                // second, so the tails tilt with the head and swing ±0.25 rad on top.
                float ky = KNOT_Y - MOUTH_Y;
                float kz = KNOT_Z - HINGE_Z;
                class_243 knot = KillCreatures.at(pos, m, scale, 0, MOUTH_Y + jaw[4] * ky + jaw[5] * kz - KNOT_Y,
                        HINGE_Z + jaw[7] * ky + jaw[8] * kz - KNOT_Z);
                TAILS.draw(ctx, knot, m, scale, 1, KillCreatures.mulM(jaw, wave), 0, KNOT_Y, KNOT_Z, 0);
                float reach = reach(t);
                // A 12-segment chain from the mouth to tip, where tip lies reach of the way toward
                // the chest.
                if (reach > 0.01f) {
                    // Tongue from the mouth toward the victim's chest.
                    class_243 tip = mouth.method_1019(chest.method_1020(mouth).method_1021(reach));
                    int n = 12;
                    class_243[] pts = new class_243[n + 1];
                    float[] rad = new float[n + 1];
                    double dist = tip.method_1020(mouth).method_1033();
                    for (int i = 0; i <= n; i++) {
                        double u = (double) i / n;
                        // The middle sags by 7% of the tongue length times slack; slack falls from
                        // 1 at LICK to 0.5 at HIT and stays there, so the tongue tightens as it
                        // strikes.
                        double sag = dist * 0.07 * Math.sin(Math.PI * u);
                        double slack = t < HIT ? 1.0 - KillCreatures.range(t, LICK, HIT) * 0.5 : 0.5;
                        pts[i] = mouth.method_1019(tip.method_1020(mouth).method_1021(u)).method_1031(0, -(sag * slack), 0);
                        // Only the tip end thickens.
                        rad[i] = s * (i >= n - 1 ? 0.085f : 0.045f);
                    }
                    // chain averages neighbouring radii, so segments are 0.045 · s except segment
                    // n-2 at 0.065 · s and the last at 0.085 · s, the only one given the lighter
                    // pink. perp is a horizontal side hint, replaced by (1, 0, 0) if the tongue
                    // points straight up or down.
                    class_243 perp = tip.method_1020(mouth).method_1036(KillCreatures.UP);
                    KillCreatures.chain(ctx, pts, rad,
                            perp.method_1027() < 1.0e-6 ? new class_243(1, 0, 0) : perp.method_1029(), PX * s,
                            (face, u, v, su, sv) -> KillCreatures.grain(KillCreatures.segment >= n - 1
                                    ? KillCreatures.mul(PINK, 1.08f)
                                    : u == su / 2 && face == 2 ? KillCreatures.mul(PINK, 0.85f) : PINK,
                                    u, v, KillCreatures.segment), 1);
                }
            }
            // Hit: a small shake and a pink splash at the chest.
            if (!hit && t >= HIT) {
                hit = true;
                CameraFx.shake(0.25f * k.shake());
                KillCreatures.splash(chest, s * 0.5f, 10, 1.5f, PINK);
            }
            if (!gulped && t >= GULP) { gulped = true; CameraFx.shake(0.35f * k.shake()); }
            // The burp at 1.42 falls inside open()'s burp opening (1.38..1.6) and leaves from
            // local (0, 7, 9).
            if (!burped && t >= 1.42f) {
                burped = true;
                class_243 gullet = KillCreatures.at(pos, m, scale, 0, 7, 9);
                for (int i = 0; i < 6; i++)
                    Fx.spawn().at(gullet.field_1352, gullet.field_1351, gullet.field_1350)
                            .vel((KillCreatures.R.nextFloat() - 0.5f) * 0.6f, 0.6f + KillCreatures.R.nextFloat() * 0.5f,
                                    (KillCreatures.R.nextFloat() - 0.5f) * 0.6f)
                            .drag(0.9f).gravity(-0.4f).sprite(Sprite.SMOKE).additive(false)
                            .size(0.12f * s, 0.3f * s).life(0.6f).color(-2234168).fade(0.05f, 0.4f);
            }
            // Vanish: smoke and ten cubes from the frog's spot raised 1.3 · s, the height the leap
            // reaches at VANISH.
            if (!vanished && t >= VANISH) {
                vanished = true;
                KillCreatures.smoke(at.method_1031(0, 1.3 * s, 0), s * 1.3f, 30);
                for (int i = 0; i < 10; i++) {
                    class_243 d = KillCreatures.randomDir();
                    Fx.spawn().at(at.field_1352, at.field_1351 + 1.3 * s, at.field_1350)
                            .vel(d.field_1352 * 3 * s, d.field_1351 * 2 * s + 1, d.field_1350 * 3 * s)
                            .gravity(4).drag(0.95f).sprite(Sprite.SQUARE).additive(false)
                            .size(0.07f * s, 0.05f * s).spin(KillCreatures.R.nextFloat() * 6, 8)
                            .life(0.9f).color(KillCreatures.R.nextBoolean() ? GREEN : -12615894)
                            .fade(0f, 0.4f).collide();
                }
            }
        }
    }

    // ---- kraken ----------------------------------------------------------------------

    /**
     * Five arms rise out of the water, wrap the victim and drag it under while the
     * head surfaces off to one side.
     */
    static final class Kraken extends Shapes.Shape {
        /**
         * Arms rise from RISE, wrap from WRAP, drag down from DRAG, and the victim is fully under
         * at UNDER.
         */
        static final float DUR = 4.3f;
        static final float RISE = 0.15f, WRAP = 0.8f, DRAG = 1.45f, UNDER = 2.5f;

        /**
         * Five arms of 18 segments, 19 points each.
         */
        private static final int ARMS = 5, SEG = 18;
        /**
         * The head sits HEAD_AT · s from the victim, HEAD_SIDE radians off away's direction, drawn
         * at scale HEAD_SIZE · s.
         */
        private static final float HEAD_AT = 1.35f;
        private static final float HEAD_SIDE = 0.65f;
        private static final float HEAD_SIZE = 1.5f;
        /**
         * Fraction of each arm that climbs from its root to the grip; the remaining 0.58 coils
         * around the victim.
         */
        private static final float CLIMB = 0.42f;
        /**
         * Mantle semi-axes and eye placement in model units; EYE_R squared is the 9.61 eye-bulge
         * test in headPart.
         */
        private static final float HX = 10f;
        private static final float HY = 12f;
        private static final float HZ = 9f;
        private static final float EX = 5f;
        private static final float EY = 3.5f;
        private static final float EYE_R = 3.1f;
        private static final float EZ = 9.0f * (float) Math.sqrt(0.6649305820465088) - 0.8f;
        private static final int ROOT = -10610380;
        private static final int TIP = -4434321;
        private static final int SPOT = -12973026;
        private static final int PALE = -732970;
        private static final int CUP = -2386266;
        private static final int CUP_IN = -6668456;
        /**
         * Baked twice, open eyes and closed lids, and swapped during the blink.
         */
        private static final Model HEAD = head(false);
        private static final Model BLINK = head(true);

        final KillVoxels.Kill k;
        final Voxels.Body b;
        final KillVictim victim;
        final class_243 base, headAt;
        final float s, h, len, rho, headYaw;
        final float[] angle, sway, wrapY, turn;   // ring angle, sway phase, wrap height, coil turn
        /**
         * Per-arm latch for its surfacing splash.
         */
        final boolean[] out = new boolean[ARMS];
        final Ripples rip = new Ripples();
        boolean headUp, headDown, grabbed, pulled, under;
        /**
         * Time of the last ring added during the squeeze, spacing rings 0.22 apart.
         */
        float lastRing;

        /** Mantle ellipsoid, rear dome and the two eye bulges. */
        private static int headPart(int x, int y, int z) {
            // One part id, 1; y < -8 is cut so the head has a flat underside.
            if (y < -8) return 0;
            float px = x + 0.5f, py = y + 0.5f, pz = z + 0.5f;
            if (px / HX * (px / HX) + py / HY * (py / HY) + pz / HZ * (pz / HZ) <= 1) return 1;
            float mx = px / 8.5f, my = (py - 9) / 9.5f, mz = (pz + 2.5f) / 8;
            if (mx * mx + my * my + mz * mz <= 1) return 1;
            for (int side = -1; side <= 1; side += 2) {
                float ex = px - side * EX, ey = py - EY, ez = pz - EZ;
                if (ex * ex + ey * ey + ez * ez <= 9.61f) return 1;
            }
            return 0;
        }

        /**
         * Face 3 returns 0, so no underside is drawn. Within 3.8 of an eye centre and in front of
         * ez -1.5 the paint is eye: a disc r² ≤ 8.4 on the front (ez ≥ 1.2) is pupil, glint, iris
         * and rim, or a lid with a dark slit row when blinking; the rest is lid. A slanted brow
         * sits above each eye; skin darkens with height, the underside below py 0.5 is darker,
         * with single freckles (one in 32) and 3 × 3 × 3 blotches (one in 8).
         */
        private static Model head(boolean blink) {
            int skin = -7986108;
            int skinDark = -10347980;
            int freckle = -4303249;
            int under = -11660503;
            int brow = -12841952;
            int iris = -737738;
            int irisRim = -4691426;
            int pupil = -15594994;
            int lid = -7130785;
            return new Model().solid(-11, -8, -14, 11, 19, 12, Kraken::headPart, 1, (face, x, y, z, fill) -> {
                if (face == 3) return 0;
                float px = x + 0.5f, py = y + 0.5f, pz = z + 0.5f;
                for (int side = -1; side <= 1; side += 2) {
                    float ex = px - side * 5.0f, ey = py - 3.5f, ez = pz - EZ;
                    if (ex * ex + ey * ey + ez * ez <= 14.44f && ez > -1.5f) {
                        float r2 = ex * ex + ey * ey;
                        if (ez >= 1.2f && r2 <= 8.4f) {
                            if (blink) return Math.abs(ey) < 0.6f ? KillCreatures.mul(lid, 0.6f) : lid;
                            if (Math.abs(ey) < 0.55f && Math.abs(ex) < 1.7f) return pupil;
                            if (ey > 1 && ey < 2.2f && ex * side < 0 && ex * side > -1.6f) return -1046;   // glint
                            return r2 > 4.4f ? irisRim : iris;
                        }
                        return blink ? lid : KillCreatures.mul(lid, 0.85f);
                    }
                    float browY = py - (6.7999997f + ex * side * 0.35f);
                    if (browY >= 0 && browY < 1.4f && Math.abs(ex) < 3.6f && ez > -1) return brow;
                }
                if ((KillCreatures.hash(x, y, z) & 0x1f) == 0) return freckle;
                if (py < 0.5f) return under;
                int tone = py > 11 ? skinDark : py > 6 ? Colors.lerp(skin, skinDark, 0.45f) : skin;
                return (KillCreatures.hash(Math.floorDiv(x, 3), Math.floorDiv(y, 3), Math.floorDiv(z, 3)) & 7) == 0
                        ? Colors.lerp(tone, freckle, 0.4f) : tone;
            });
        }

        Kraken(KillVoxels.Kill k, KillPlayerSkin skin) {
            super(DUR);
            this.k = k;
            this.b = k.body();
            this.victim = new KillVictim(b, skin);
            this.s = k.s();
            this.h = k.h();
            this.base = new class_243(k.pos().field_1352, KillVoxels.ground(k.pos()), k.pos().field_1350);
            // The head surfaces off to one side and looks back past the victim.
            class_243 away = k.away();
            // a0 is away's horizontal angle, atan2(field_1350, field_1352), turned by ±0.65 at
            // random; the head surfaces there at HEAD_AT · s.
            double a0 = Math.atan2(away.field_1350, away.field_1352) + (KillCreatures.R.nextBoolean() ? HEAD_SIDE : -HEAD_SIDE);
            this.headAt = base.method_1031(Math.cos(a0) * HEAD_AT * s, 0, Math.sin(a0) * HEAD_AT * s);
            // The head faces back toward base with 0.9 of away taken off, so it looks past the
            // victim instead of straight at it.
            this.headYaw = KillCreatures.yawOf(base.method_1020(headAt).method_1029().method_1020(away.method_1021(0.9)));
            // Arm length, 1.65 h plus 0.3 s, outreaches the wrap heights; rho, the coil radius, is
            // at least 0.3 plus 0.05 · s.
            this.len = h * 1.65f + 0.3f * s;
            this.rho = Math.max(0.3f, k.w() * 0.72f) + 0.05f * s;
            this.angle = new float[ARMS];
            this.sway = new float[ARMS];
            this.wrapY = new float[ARMS];
            this.turn = new float[ARMS];
            // Arms spread in an arc; their wrap heights are shuffled so they don't stack in order.
            float a0f = (float) a0;
            // Wrap height is h · (0.18 + 0.16 · rank): arm 0 grips at 0.82h, arm 1 at 0.18h, arm 2
            // at 0.66h, arm 3 at 0.34h, arm 4 at 0.5h.
            int[] rank = {4, 0, 3, 1, 2};
            for (int i = 0; i < ARMS; i++) {
                // Arms start 0.95 rad past a0 and span 4.3832 rad in four gaps of about 1.096,
                // with ±0.1 jitter; 0.95 + 4.3832 + 0.95 is 2π, leaving a 1.9 rad gap centred on
                // the head's direction.
                angle[i] = a0f + 0.95f + i * 4.3831997f / (ARMS - 1) + (KillCreatures.R.nextFloat() - 0.5f) * 0.2f;
                sway[i] = KillCreatures.R.nextFloat() * 6.28f;
                wrapY[i] = h * (0.18f + 0.64f * rank[i] / (ARMS - 1));
                // The coil alternates direction from arm to arm and turns 1.4π to 1.9π.
                turn[i] = (i % 2 == 0 ? 1 : -1) * (1.4f + KillCreatures.R.nextFloat() * 0.5f) * (float) Math.PI;
            }
        }

        /**
         * Sinks by the square of the DRAG..UNDER progress, down to h + len + 0.6s, enough to take
         * the victim and a full arm length below the surface.
         */
        private float sink(float t) {
            float dz = KillCreatures.range(t, DRAG, UNDER);
            return dz * dz * (h + len + 0.6f * s);
        }

        /** A short upward jerk just before the drag. */
        private float lift(float t) {
            // Up over 1.2..1.33, back to 0 by 1.5, peaking at 0.16 · s.
            return 0.16f * s * Easing.smooth(KillCreatures.range(t, 1.2f, 1.33f))
                    * (1 - Easing.smooth(KillCreatures.range(t, 1.33f, 1.5f)));
        }

        /**
         * Shrinks the coil radius to 86% over 1.1..DRAG.
         */
        private float squeeze(float t) {
            return 1 - 0.14f * Easing.smooth(KillCreatures.range(t, 1.1f, DRAG));
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float t, float interp) {
            // The pool grows over 0..0.35 and fades over 3.3..4.2. swirl advances 1.3 per unit of
            // t, 4.1 after DRAG and 1.7 after 2.7; water() adds it to the band angle.
            float fade = Easing.outCubic(KillCreatures.range(t, 0, 0.35f)) * (1 - Easing.smooth(KillCreatures.range(t, 3.3f, 4.2f)));
            float swirl = t * 1.3f + 2.8f * Math.max(0, t - DRAG) - 2.4f * Math.max(0, t - UNDER - 0.2f);
            KillCreatures.water(ctx, base, 2.4f * s * fade, t, KillCreatures.ABYSS, rip, swirl);
            float sink = sink(t);
            float shock = lift(t);
            float askew = squeeze(t);

            if (t < UNDER) {
                // held ramps in during the wrap and drown during the drag; while held the victim
                // shakes sideways at 13 rad per unit t and moves with shock and sink. Only this
                // scene passes a finite last argument, just under the water plate (0.014 below
                // base, the plate at +0.012).
                float held = Easing.smooth(KillCreatures.range(t, WRAP, DRAG));
                float drown = Easing.smooth(KillCreatures.range(t, DRAG, UNDER));
                double shake = Math.sin(t * 13) * s * 0.034 * held;
                victim.draw(ctx, b.origin.method_1031(shake, shock - sink, 0), 1 - 0.09f * held, held * 0.1f,
                        0.2f * held, 0.2f * drown, 0.73f * held, base.field_1351 - 0.014);
            }

            head(ctx, t);

            // Arms stop drawing at 2.6, after sink has reached its maximum at UNDER.
            if (t < 2.6f) {
                for (int i = 0; i < ARMS; i++) arm(ctx, i, t, sink, shock, askew);
            }

            if (!grabbed && t >= 1.1f) { grabbed = true; CameraFx.shake(0.35f * k.shake()); }
            // While the arms squeeze (1.1..DRAG) a ring starts at a random arm's root every 0.22.
            if (t > 1.1f && t < DRAG && t - lastRing > 0.22f) {
                lastRing = t;
                int pick = KillCreatures.R.nextInt(ARMS);
                rip.add(base.field_1352 + Math.cos(angle[pick]) * 0.95 * s,
                        base.field_1350 + Math.sin(angle[pick]) * 0.95 * s, t, 0.55f * s);
            }
            // The drag: a large ring, 40 shards and the strongest shake, once.
            if (!pulled && t >= DRAG) {
                pulled = true;
                rip.add(base.field_1352, base.field_1350, t, 1.9f * s);
                KillCreatures.splash(base, s, 40, 5f, -11912592);
                CameraFx.shake(0.5f * k.shake());
            }
            if (!under && t >= UNDER) {
                under = true;
                rip.add(base.field_1352, base.field_1350, t, 1.5f * s);
                KillCreatures.splash(base, s, 30, 3.5f, -11912592);
            }
            // Bubbles boiling up while the victim is down there.
            if (t > DRAG && t < 3.6f && KillCreatures.R.nextFloat() < ctx.dt * 30) {
                double a = KillCreatures.R.nextDouble() * Math.PI * 2, rr = KillCreatures.R.nextDouble() * 1.2 * s;
                Fx.spawn().at(base.field_1352 + Math.cos(a) * rr, base.field_1351 + 0.04, base.field_1350 + Math.sin(a) * rr)
                        .vel(0, 0.6 + KillCreatures.R.nextDouble(), 0).gravity(2).sprite(Sprite.SQUARE).additive(false)
                        .size(0.07f * s, 0.1f * s).life(0.5f).color(-4609824).fade(0.1f, 0.3f);
            }
        }

        private void head(Shapes.Ctx ctx, float t) {
            // pop brings the head up over 0.3..0.85, sink takes it down over DRAG..2.0; past that
            // nothing is drawn.
            float pop = Easing.outCubic(KillCreatures.range(t, 0.3f, 0.85f));
            float sink = Easing.smooth(KillCreatures.range(t, DRAG, 2.0f));
            // Surfacing and diving rings are latched apart from pop, so each fires once even when
            // no head is drawn.
            if (!headUp && t >= 0.4f) {
                headUp = true;
                rip.add(headAt.field_1352, headAt.field_1350, t, 1.1f * s);
                KillCreatures.splash(headAt, s * 0.8f, 18, 3f, -11912592);
            }
            if (!headDown && t >= 1.6500001f) {
                headDown = true;
                rip.add(headAt.field_1352, headAt.field_1350, t, 1.2f * s);
            }
            if (pop <= 0 || sink >= 1) return;
            float dip = Easing.smooth(KillCreatures.range(t, 0.90000004f, 1.2f)) * (1 - sink);   // nod into the grab
            float scale = s * HEAD_SIZE;
            // rose is the head's height in model units: from -20, under water, up to 2.5 plus a
            // bob, minus 22 as it sinks, turned into world height by scale / 16.
            float rose = KillCreatures.lerp(-20, 2.5f + 0.6f * (float) Math.sin(t * 2.6f), pop)
                    - 22 * sink;
            class_243 pos = new class_243(headAt.field_1352, base.field_1351 + rose * (1f / 16f) * scale, headAt.field_1350);
            // Pitches 0.18 rad into the nod, with a gentle roll.
            float[] m = KillCreatures.euler(headYaw, 0.18f * dip, 0.06f * (float) Math.sin(t * 1.7f));
            // The closed-lid model is shown over 0.95..1.06.
            boolean blink = t > 0.95f && t < 1.06f;
            (blink ? BLINK : HEAD).draw(ctx, pos, m, scale, 1);
            // Eye glow, kept above the water line.
            if (!blink && dip > 0.01f)
                for (int side = -1; side <= 1; side += 2) {
                    // The glow sits at local EZ + EYE_R + 0.6, in front of the eye ball, only
                    // during the nod, and is skipped for an eye at or below base's height.
                    class_243 e = KillCreatures.at(pos, m, scale, side * EX, EY, EZ + EYE_R + 0.6f);
                    if (e.field_1351 <= base.field_1351) continue;
                    ctx.sprite(Sprite.GLOW, e.field_1352, e.field_1351, e.field_1350, 0.3f * s, 0,
                            Colors.fade(-19398, 0.55f * dip));
                }
        }

        private void arm(Shapes.Ctx ctx, int i, float t, float sink, float shock, float askew) {
            // Arms start rising 0.07 apart and each takes 0.55; the root climbs from len below its
            // resting spot and also follows sink.
            float t0 = RISE + i * 0.07f;
            float rise = Easing.outCubic(KillCreatures.range(t, t0, t0 + 0.55f));
            if (rise <= 0.001f) return;
            double c = Math.cos(angle[i]), sn = Math.sin(angle[i]);
            class_243 inward = new class_243(-c, 0, -sn);
            class_243 root = base.method_1031(c * 0.95 * s, -0.12 * s - len * (1 - rise) - sink, sn * 0.95 * s);
            // Surfacing splash once the arm is 8% up.
            if (!out[i] && rise > 0.08f) {
                out[i] = true;
                rip.add(root.field_1352, root.field_1350, t, 0.75f * s);
                KillCreatures.splash(new class_243(root.field_1352, base.field_1351, root.field_1350), s * 0.5f, 10, 3, -11912592);
            }
            // The wrap blend is staggered 0.04 per arm and lasts 0.42.
            float wrap = Easing.smooth(KillCreatures.range(t, 0.8f + i * 0.04f, 1.22f + i * 0.04f));
            // After 1.25 each arm's radius pulses 6% at its own phase.
            float throb = t > 1.25f ? 0.06f * (float) Math.sin(t * 22 + i * 1.3f) : 0f;
            float bend = 0.12f * (float) Math.sin(t * 3.1f + sway[i]);
            // Where the arm grips the victim, and the control point of the reach toward it.
            class_243 grip = new class_243(base.field_1352 + c * rho * askew, base.field_1351 + wrapY[i] + shock - sink,
                    base.field_1350 + sn * rho * askew);
            // ctrl is the control point of a quadratic curve from root to grip: just inside the
            // root and 0.2 · s above the grip height, so the arm arches over before reaching in.
            class_243 ctrl = new class_243(root.field_1352 - c * 0.1 * s, grip.field_1351 + 0.2 * s,
                    root.field_1350 - sn * 0.1 * s);
            class_243[] pts = new class_243[SEG + 1];
            class_243[] ups = new class_243[SEG + 1];
            float[] rad = new float[SEG + 1];
            // Length of each free-pose step.
            double step = len / SEG;
            class_243 free = root;
            for (int j = 0; j <= SEG; j++) {
                float u = j / (float) SEG;
                // Tapers from 0.192 · s at the root to 0.032 · s at the tip.
                rad[j] = s * (0.16f * (float) Math.pow(1 - u, 0.8f) + 0.032f) * (1 + throb);
                // Free pose: a curl rising out of the water.
                class_243 up = inward;
                // The free pose is marched step by step, each step of len / SEG at angle a from
                // the inward direction, starting near π/2, straight up, and bending past it by up
                // to 1.2 rad toward the tip so the tip curls back; up stays square to the step.
                if (j > 0) {
                    float mid = (j - 0.5f) / SEG;
                    double a = Math.PI / 2 + bend + 1.2 * Math.pow(mid, 2.4)
                            + 0.2 * Math.sin(t * 4.0 + mid * 6f + sway[i]);
                    free = free.method_1019(inward.method_1021(Math.cos(a) * step))
                            .method_1019(KillCreatures.UP.method_1021(Math.sin(a) * step));
                    up = inward.method_1021(Math.sin(a)).method_1020(KillCreatures.UP.method_1021(Math.cos(a)));
                }
                // Wrapped pose: a curve up to the grip, then a coil around the victim.
                class_243 wrapped;
                class_243 wrappedUp;
                // First 42% of the wrapped pose: a quadratic Bézier root → ctrl → grip, with an up
                // hint pointing horizontally at base.
                if (u <= CLIMB) {
                    double q = u / CLIMB;
                    double r = 1.0 - q;
                    wrapped = root.method_1021(r * r).method_1019(ctrl.method_1021(2.0 * q * r))
                            .method_1019(grip.method_1021(q * q));
                    wrappedUp = new class_243(base.field_1352 - wrapped.field_1352, 0, base.field_1350 - wrapped.field_1350);
                } else {
                    // Remaining 58%: q from 0 to 1 coils around base from the arm's own angle by
                    // turn radians, the radius shrinking 12% and the height dropping 0.2h, up
                    // pointing at base's axis.
                    double q = (u - CLIMB) / 0.58000004f;
                    double a = angle[i] + turn[i] * q;
                    double r = rho * askew * (1.0 - 0.12 * q);
                    wrapped = new class_243(base.field_1352 + Math.cos(a) * r, grip.field_1351 - q * 0.2 * h,
                            base.field_1350 + Math.sin(a) * r);
                    wrappedUp = new class_243(-Math.cos(a), 0, -Math.sin(a));
                }
                // A point right over base has no horizontal direction to base, so inward is used.
                if (wrappedUp.method_1027() < 1.0e-6) wrappedUp = inward;
                // wrap blends each point and its up hint from the free curl to the wrapped pose,
                // over 0.8 + 0.04i to 1.22 + 0.04i.
                pts[j] = free.method_1019(wrapped.method_1020(free).method_1021(wrap));
                ups[j] = up.method_1029().method_1021(1 - wrap).method_1019(wrappedUp.method_1029().method_1021(wrap));
            }
            // Cells 1.5 px wide; segment runs 0..17 and shifts the hue from ROOT to TIP.
            KillCreatures.chain(ctx, pts, rad, ups, PX * s * 1.5f,
                    (face, u, v, su, sv) -> {
                        int hue = Colors.lerp(ROOT, TIP, KillCreatures.segment / (float) SEG);
                        // Face 0 is the +side face of each box: its edge columns are a pale rim,
                        // every other row (by v + segment) is a cup with a darker centre when at
                        // least 3 columns wide, and the rows between are pale.
                        if (face == 0) {
                            // Suckers down the underside, pale rims framing the cups.
                            if (su >= 3 && (u == 0 || u == su - 1))
                                return KillCreatures.grain(Colors.lerp(hue, PALE, 0.6f), u, v, KillCreatures.segment);
                            if ((v + KillCreatures.segment) % 2 == 0) return su >= 3 && u == su / 2 ? CUP_IN : CUP;
                            return KillCreatures.grain(PALE, u, v, KillCreatures.segment * 7 + i);
                        }
                        // The last column of faces 4 and 5 is a pale stripe; other cells are
                        // spotted where a hash byte is under 34, about 13%.
                        if ((face == 4 || face == 5) && u == su - 1 && su >= 2)
                            return KillCreatures.grain(Colors.lerp(hue, PALE, 0.45f), u, v, KillCreatures.segment);
                        return (KillCreatures.hash(u, v, KillCreatures.segment * 31 + face + i * 101) & 255) < 34
                                ? KillCreatures.grain(Colors.lerp(hue, SPOT, 0.6f), u, v, KillCreatures.segment)
                                : KillCreatures.grain(hue, u, v, KillCreatures.segment + face);
                    }, 1);
        }
    }

    // ---- rocket ----------------------------------------------------------------------

    /**
     * A rocket rises out of the ground under the victim, launches with the victim
     * riding on top, and bursts into shards.
     */
    static final class Rocket extends Shapes.Shape {
        static final float DUR = 4.4f;
        /**
         * Rises out of the ground until EMERGE, waits on the pad until LAUNCH, bursts at BURST.
         */
        static final float EMERGE = 0.5f, LAUNCH = 1.2f, BURST = 2.75f;
        /**
         * Equals the 18 body levels plus the ten nose-cone levels stacked from y 18, so at() with
         * local y TOP gives the tip.
         */
        private static final float TOP = 28f;   // body top (16ths)
        private static final Model BODY = new Model();

        final KillVoxels.Kill k;
        final Voxels.Body b;
        final KillVictim victim;
        final class_243 base;
        final float s, yaw;
        boolean launched, burst;
        float lastSmoke;

        static {
            // Builds the hull bottom-up in one Model: nozzle discs from y -4 to 0, an 18-level
            // body, six nose tiers up to y 28, then four flat fins; column faces are culled
            // against the neighbouring tiers through rTop and rBottom.
            int hull = -1183758;
            int red = -2804673;
            int finDark = -5757648;
            int nozzle = -12894136;
            int nozzleRing = -8484716;
            int stripe = -3946032;
            // Nozzle.
            BODY.column(-4f, 1, 3.3f, 2.7f, 0, (face, x, y, z) -> face == 3 ? -14539221 : nozzle);
            BODY.column(-3f, 1, 2.7f, 2.3f, 0, (face, x, y, z) -> nozzle);
            BODY.column(-2f, 2, 2.3f, 2.3f, 0, (face, x, y, z) -> y == 1 ? nozzleRing : nozzle);
            // Body with red bands, a porthole and a checkered stripe.
            BODY.column(0f, 18, 4.6f, 4.3f, 2.3f, (face, x, y, z) -> {
                // The body's bottom ring matches the nozzle ring; levels 2, 3, 14 and 15 are red
                // bands. Elsewhere side faces with z ≥ 2 carry a porthole centred at x -0.5, level
                // 10: r² ≤ 3.6 is glass with one lighter cell, up to 7.6 a frame; level 7 is a
                // checkered stripe.
                if (face == 3) return nozzleRing;
                if (y != 2 && y != 3 && y != 14 && y != 15) {
                    if (face != 2 && z >= 2) {
                        float wx = x + 0.5f, wy = y - 10f;
                        float r2 = wx * wx + wy * wy;
                        if (r2 <= 3.6f) return x == -1 && y == 11 ? -1772545 : -11556626;
                        if (r2 <= 7.6f) return -4669240;
                    }
                    if (y == 7) return (x + z) % 2 == 0 ? stripe : hull;
                    return hull;
                }
                return red;
            });
            // Nose cone tiers.
            float[] radii = {4.3f, 3.7f, 3f, 2.2f, 1.4f, 0.8f};
            int[] levels = {2, 2, 2, 2, 1, 1};
            float y = 18f;
            // Each tier passes the next tier's radius as rTop and the previous one's as rBottom:
            // tier 0 (4.3) gets no bottom, since all its cells lie inside the body's 4.6, and the
            // last tier (0.8, rTop 0) is the four cells centred at (±0.5, ±0.5), capped on top.
            for (int i = 0; i < radii.length; i++) {
                float next = i + 1 < radii.length ? radii[i + 1] : 0;
                // Captures i for the lambda; tier 0's first level is hull colour, the rest red.
                final int tier = i;
                BODY.column(y, levels[i], radii[i], next, i == 0 ? 4.6f : radii[i - 1],
                        (face, x, yy, z) -> tier == 0 && yy == 0 ? hull : red);
                y += levels[i];
            }
            // Four fins.
            for (int r = 0; r < 4; r++) {
                // Fins at 45°, 135°, 225° and 315°: each is a flat +Z sheet 7 wide and 12 tall
                // from x 3.5 outward and y -4, trimmed below v = 0.55u - 0.5 and above v = 11 -
                // 1.3u, with a dark band along the lower edge.
                float[] m = KillCreatures.yawY((float) (Math.PI / 4 + r * Math.PI / 2));
                BODY.box(3.5f, -4f, 0, 7, 12, 0, 16, (face, u, v, su, sv) ->
                        v < u * 0.55f - 0.5f || v > 11 - u * 1.3f ? 0 : v <= u * 0.55f + 0.5f ? finDark : red, m, 0, 0, 0);
            }
        }

        Rocket(KillVoxels.Kill k, KillPlayerSkin skin) {
            super(DUR);
            this.k = k;
            this.b = k.body();
            this.victim = new KillVictim(b, skin);
            this.s = k.s();
            this.base = new class_243(k.pos().field_1352, KillVoxels.ground(k.pos()), k.pos().field_1350);
            class_243 away = k.away();
            // The rocket's yaw faces along -away.
            this.yaw = KillCreatures.yawOf(new class_243(-away.field_1352, 0, -away.field_1350));
        }

        /** Vertical offset: rising out of the ground, resting, then accelerating up. */
        private float lift(float t) {
            // Starts 2.0625 · s under its resting height, eases out by EMERGE, rests until LAUNCH,
            // then climbs (2.2 dt + 9 dt²) · s; at BURST dt is 1.55, giving about 25.0 · s.
            float buried = 2.0625f * s;
            if (t < EMERGE) {
                return -buried * (1 - Easing.outCubic(t / EMERGE));
            }
            if (t < LAUNCH) return 0;
            float dz = t - LAUNCH;
            return (2.2f * dz + 9f * dz * dz) * s;
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float t, float interp) {
            // From BURST on only the burst is drawn; top is fixed at the height lift reached at
            // BURST plus 1.625 · s.
            if (t >= BURST) {
                class_243 top = base.method_1031(0, lift(BURST) + 1.625f * s, 0);
                if (!burst) {
                    burst = true;
                    for (int i = 0; i < 150; i++) {
                        class_243 d = KillCreatures.randomDir();
                        double sp = 9 * (0.55 + KillCreatures.R.nextDouble() * 0.6);
                        // Shards cycle through the kill's two colours, white and one fixed colour.
                        int c = switch (i % 4) { case 0 -> k.c0(); case 1 -> k.c1(); case 2 -> 0xFFFFFFFF; default -> -11654; };
                        Fx.spawn().at(top.field_1352, top.field_1351, top.field_1350)
                                .vel(d.field_1352 * sp * s, d.field_1351 * sp * s, d.field_1350 * sp * s)
                                .drag(0.93f).gravity(3.5f).sprite(Sprite.SQUARE).size(0.08f * s, 0.02f)
                                .life(0.9f + KillCreatures.R.nextFloat() * 0.7f).color(c).flicker(0.3f);
                    }
                    // Unskinned victims scatter their own voxel colours.
                    for (int i = 0; !victim.skinned() && i < Math.min(b.count, 70); i++) {
                        int pick = KillCreatures.R.nextInt(b.count);
                        class_243 d = KillCreatures.randomDir();
                        Fx.spawn().at(top.field_1352, top.field_1351, top.field_1350)
                                .vel(d.field_1352 * 5 * s, d.field_1351 * 5 * s + 2, d.field_1350 * 5 * s)
                                .gravity(9).drag(0.96f).sprite(Sprite.SQUARE).additive(false)
                                .size(b.pixel * 1.4f, b.pixel)
                                .spin(KillCreatures.R.nextFloat() * 6, (KillCreatures.R.nextFloat() - 0.5f) * 12)
                                .life(1.2f + KillCreatures.R.nextFloat() * 0.6f).color(b.color[pick]).fade(0, 0.3f);
                    }
                    CameraFx.shake(0.25f * k.shake());
                }
                // A brief flash.
                if (t < 3.0f)
                    ctx.sprite(Sprite.GLOW, top.field_1352, top.field_1351, top.field_1350,
                            7 * s * (1 - KillCreatures.range(t, BURST, 3.0f) * 0.5f), 0,
                            Colors.fade(Colors.mixWhite(k.c0(), 0.5f), 1 - KillCreatures.range(t, BURST, 3.0f)));
                // Returns early so the rocket and victim are not drawn after the burst.
                return;
            }

            // The hull is drawn 0.25 · s above lift.
            float lift = lift(t) + 0.25f * s;
            float jx = 0, jz = 0;
            // The jitter grows from 0 at EMERGE to 0.025 · s at LAUNCH and holds until 1.5.
            if (t > EMERGE && t < 1.5f) {
                float jitter = 0.025f * s * KillCreatures.range(t, EMERGE, LAUNCH);
                jx = (KillCreatures.R.nextFloat() - 0.5f) * jitter;
                jz = (KillCreatures.R.nextFloat() - 0.5f) * jitter;
            }
            // Slight rocking after launch.
            float rock = t > LAUNCH
                    ? 0.12f * (float) Math.sin((t - LAUNCH) * 2.2f) * KillCreatures.range(t, LAUNCH, 1.8000001f) : 0;
            // rock is a 0.12 rad pitch swing ramped in over LAUNCH..1.8; a small roll wobble runs
            // the whole time.
            float[] m = KillCreatures.euler(yaw, rock, 0.04f * (float) Math.sin(t * 3));
            class_243 pos = base.method_1031(jx, lift, jz);
            BODY.draw(ctx, pos, m, s, 1);

            // The victim rides on the nose.
            class_243 topY = KillCreatures.at(pos, m, s, 0, TOP, 0);
            // The victim is drawn at its own origin shifted by the nose tip's offset from base,
            // with the height never below base, so it rides the tip up out of the ground.
            double atY = Math.max(0, topY.field_1351 - base.field_1351);
            // phase ramps over the pad wait and drives a fast wobble; launch ramps over
            // LAUNCH..1.48.
            float phase = Easing.smooth(KillCreatures.range(t, EMERGE, LAUNCH));
            float launch = Easing.smooth(KillCreatures.range(t, LAUNCH, 1.48f));
            victim.draw(ctx, b.origin.method_1031(topY.field_1352 - base.field_1352, atY, topY.field_1350 - base.field_1350), 1,
                    0, -0.19f * launch, 0.07f * phase * (float) Math.sin(t * 19),
                    Math.max(phase * 0.65f, launch), Double.NEGATIVE_INFINITY);

            // Dirt thrown up while it breaks out of the ground.
            if (t < EMERGE && KillCreatures.R.nextFloat() < ctx.dt * 60) {
                // During EMERGE dirt spawns with chance ctx.dt · 60 per frame from a ring 0.4 · s
                // around base.
                double a = KillCreatures.R.nextDouble() * Math.PI * 2;
                Fx.spawn().at(base.field_1352 + Math.cos(a) * 0.4 * s, base.field_1351 + 0.05, base.field_1350 + Math.sin(a) * 0.4 * s)
                        .vel(Math.cos(a) * 1.5, 2 + KillCreatures.R.nextDouble() * 2, Math.sin(a) * 1.5)
                        .gravity(12).sprite(Sprite.SQUARE).additive(false)
                        .size(0.06f * s, 0.03f).life(0.6f).color(-9744072).collide();
            }
            // Local y -4.5 is half a unit under the nozzle's bottom at -4.
            class_243 nozzle = KillCreatures.at(pos, m, s, 0, -4.5f, 0);
            if (t > EMERGE) {
                // crown is 0..0.3 on the pad and 1 after launch, so the exhaust ribbon, shown only
                // above 0.5, appears only after launch.
                float crown = t < LAUNCH ? 0.3f * KillCreatures.range(t, EMERGE, LAUNCH) : 1f;
                float lick = 0.85f + 0.3f * KillCreatures.R.nextFloat();
                ctx.sprite(Sprite.GLOW, nozzle.field_1352, nozzle.field_1351 - 0.15 * s * crown, nozzle.field_1350,
                        0.9f * s * crown * lick, 0, -26052);
                if (crown > 0.5f) {
                    ctx.ribbon(nozzle, nozzle.method_1031(0, -1.6 * s * lick, 0), 0.42f * s, 0.05f * s,
                            -19641, Colors.fade(-42465, 0f));
                }
                // Sparks out of the nozzle.
                if (KillCreatures.R.nextFloat() < ctx.dt * (t < LAUNCH ? 25 : 90)) {
                    // Spark chance per frame rises from ctx.dt · 25 on the pad to ctx.dt · 90
                    // after launch.
                    Fx.spawn().at(nozzle.field_1352 + (KillCreatures.R.nextDouble() - 0.5) * 0.2 * s, nozzle.field_1351,
                                    nozzle.field_1350 + (KillCreatures.R.nextDouble() - 0.5) * 0.2 * s)
                            .vel((KillCreatures.R.nextDouble() - 0.5) * 0.8, -2 - KillCreatures.R.nextDouble() * 2,
                                    (KillCreatures.R.nextDouble() - 0.5) * 0.8)
                            .sprite(Sprite.SQUARE).size(0.12f * s, 0.03f).spin(KillCreatures.R.nextFloat() * 6, 6)
                            .life(0.3f).color(-8054, -42465).fade(0, 0.4f);
                }
                // Smoke every 0.05 on the pad, spread wide and drifting up; every 0.018 after
                // launch, tighter and driven down at -1.5.
                if (t - lastSmoke > (t < LAUNCH ? 0.05f : 0.018f)) {
                    lastSmoke = t;
                    double spread = t < LAUNCH ? 1.4 : 0.5;
                    Fx.spawn().at(nozzle.field_1352, nozzle.field_1351 - 0.1 * s, nozzle.field_1350)
                            .vel((KillCreatures.R.nextDouble() - 0.5) * spread, t < LAUNCH ? 0.2 : -1.5,
                                    (KillCreatures.R.nextDouble() - 0.5) * spread)
                            .drag(0.9f).sprite(Sprite.SQUARE).additive(false).size(0.22f * s, 0.6f * s)
                            .spin(KillCreatures.R.nextFloat() * 6, 1).life(1.1f + KillCreatures.R.nextFloat() * 0.6f)
                            .color(-1059531570, 11315362).fade(0.05f, 0.6f);
                }
            }

            if (!launched && t >= LAUNCH) { launched = true; CameraFx.shake(0.4f * k.shake()); }
        }
    }

    // ---- flytrap ---------------------------------------------------------------------

    /**
     * A flytrap grows out of the ground, lunges and snaps the victim up, chews,
     * swallows it down the stalk, and withers back into the ground.
     */
    static final class Flytrap extends Shapes.Shape {
        static final float DUR = 4.4f;
        /**
         * Grows from GROW, lunges at LUNGE, bites shut at SNAP, swallows from GULP, withers from
         * WITHER.
         */
        static final float GROW = 0.25f, LUNGE = 0.9f, SNAP = 1.05f, GULP = 2.25f, WITHER = 2.85f;
        private static final float DEPTH = 14f;
        private static final Model UPPER = lobe(1), LOWER = lobe(-1);
        private static final Model LEAF = new Model();

        final KillVoxels.Kill k;
        final Voxels.Body b;
        final KillVictim victim;
        final class_243 base, root, away;
        final float s, h;
        final float[] leafYaw;
        boolean snapped, gulped;

        static {
            // A single +Y sheet (dy 0, mask 4) 6 wide and 12 long, trimmed to a lens of half width
            // 3.2 · sin(π (v + 0.5) / 12), with columns 2 and 3 as the vein.
            LEAF.box(-3, 0, 0, 6, 0, 12, 4, (face, u, v, su, sv) -> {
                float half = 3.2f * (float) Math.sin(Math.PI * (v + 0.5f) / 12.0);
                if (Math.abs(u + 0.5f - 3) > half) return 0;
                return u != 2 && u != 3 ? -12613067 : -9586096;   // centre vein
            }, null, 0, 0, 0);
        }

        /** One jaw lobe: +1 the upper lobe, -1 the lower one, mirrored about the bite plane. */
        private static Model lobe(int side) {
            // lobe(1) is the upper jaw at y 0..2 above the bite plane y 0, lobe(-1) the lower one
            // at y -2..0.
            int leaf = -11756996, mid = -12680144, rim = -5845426;
            int pulp = -3591096, pulpDark = -6873041, spike = -1904730;
            // The upper lobe's top is its outside and its bottom the cup facing the bite; the
            // lower lobe swaps them.
            int rimFace = side > 0 ? 2 : 3, cupFace = side > 0 ? 3 : 2;
            // Cup cells are pulp with about 16% darker (hash byte under 40); the outer face has
            // leaf and mid stripes inside a rim border; other faces are rim.
            Skin skin = (face, u, v, su, sv) -> {
                if (face == cupFace)
                    return (KillCreatures.hash(u, v, face) & 255) < 40 ? pulpDark : pulp;
                if (face == rimFace)
                    return u != 0 && u != su - 1 && v != sv - 1 ? (u % 3 == 1 ? mid : leaf) : rim;
                return rim;
            };
            Model model = new Model();
            float top = side > 0 ? 0 : -2;
            // Three slabs taper from 14 to 12 to 8 wide along z 0..14 into a rounded blade; a 10 ×
            // 1 × 8 hump sits on the outside.
            model.box(-7, top, 0, 14, 2, 7, skin);
            model.box(-6, top, 7, 12, 2, 4, skin);
            model.box(-4, top, 11, 8, 2, 3, skin);
            model.box(-5, side > 0 ? 2 : -3, 1, 10, 1, 8, (face, u, v, su, sv) ->
                    face == rimFace ? (u % 3 == 1 ? mid : leaf) : leaf);
            // Spikes along the front and both sides.
            float sawY = side > 0 ? 0 : -1;
            // Four front spikes 1 × 1 × 4 at z 14, at x -3.5, -1.5, 0.5 and 2.5 on the upper lobe
            // and shifted +1 on the lower so they interleave, tilted ±0.25 about their own base.
            for (int i = 0; i < 4; i++) {
                float sx = -3.5f + i * 2 + (side > 0 ? 0 : 1);   // lower spikes offset by one
                if (sx > 3.5f) continue;
                model.box(sx, sawY, 14, 1, 1, 4, 63, (face, u, v, su, sv) -> spike,
                        KillCreatures.pitchX(side > 0 ? 0.25f : -0.25f), sx, sawY, 14);
            }
            // Three spikes per flank, 4 long in x from x 7 or -11, at z 1, 4, 7 on the upper lobe
            // or 2.5, 5.5, 8.5 on the lower, rolled ±0.25 about their inner end by flank and lobe.
            for (int flank = -1; flank <= 1; flank += 2)
                for (int i = 0; i < 3; i++) {
                    float sz = 1 + i * 3 + (side > 0 ? 0 : 1.5f);
                    model.box(flank > 0 ? 7 : -11, sawY, sz, 4, 1, 1, 63, (face, u, v, su, sv) -> spike,
                            KillCreatures.rollZ(flank * (side > 0 ? -0.25f : 0.25f)), flank * 7, sawY, sz);
                }
            return model;
        }

        Flytrap(KillVoxels.Kill k, KillPlayerSkin skin) {
            super(DUR);
            this.k = k;
            this.b = k.body();
            this.victim = new KillVictim(b, skin);
            this.s = k.s();
            this.h = k.h();
            this.base = new class_243(k.pos().field_1352, KillVoxels.ground(k.pos()), k.pos().field_1350);
            this.away = k.away();
            // The stalk roots 0.8 · s from base along away.
            this.root = base.method_1019(away.method_1021(0.8 * s));
            this.leafYaw = new float[5];
            float yaw = KillCreatures.R.nextFloat() * 6.28f;
            // Five leaves 1.2566 rad apart, a fifth of a turn, from a random start with ±0.2
            // jitter.
            for (int i = 0; i < leafYaw.length; i++) leafYaw[i] = yaw + i * 1.2566f + (KillCreatures.R.nextFloat() - 0.5f) * 0.4f;
        }

        /** Head position and normalized bite direction for this frame. */
        private class_243[] head(float t) {
            // Three anchors: grow, above base and slightly along away; crown, at half the victim
            // height; lunge, 0.5 · s past crown along away and 0.4 · s higher.
            class_243 grow = base.method_1019(away.method_1021(0.15 * s)).method_1031(0, h + 1.2 * s, 0);
            class_243 crown = base.method_1031(0, h * 0.5, 0);
            class_243 lunge = crown.method_1019(away.method_1021(0.5 * s)).method_1031(0, 0.4 * s, 0);
            class_243 hinge;
            // Before LUNGE the hinge rises from under the root to grow, eased by Easing.outBack,
            // with a small bob. Until GULP it moves to lunge by SNAP, then bobs in a decaying
            // chew. After GULP it is pulled back toward grow + 0.2 · s by 2.65.
            if (t < LUNGE) {
                // Grow out of the ground and bob.
                float bloom = Easing.outBack(KillCreatures.range(t, GROW, LUNGE));
                class_243 neck = root.method_1031(0, -0.2 * s, 0);
                hinge = neck.method_1019(grow.method_1020(neck).method_1021(bloom)).method_1031(0, 0.08 * s * Math.sin(t * 5), 0);
            } else if (t < GULP) {
                // Lunge onto the victim, then chew.
                hinge = grow.method_1019(lunge.method_1020(grow).method_1021(Easing.smooth(KillCreatures.range(t, LUNGE, SNAP))));
                if (t > SNAP)
                    hinge = hinge.method_1031(0, 0.06 * s * Math.abs(Math.sin((t - SNAP) * 9.0))
                            * (1 - KillCreatures.range(t, SNAP, GULP)), 0);
            } else {
                float pull = Easing.smooth(KillCreatures.range(t, GULP, 2.65f));
                hinge = lunge.method_1019(grow.method_1031(0, 0.2 * s, 0).method_1020(lunge).method_1021(pull));
            }
            // Over WITHER..4.2 the head drops h + 1.6 · s into the ground.
            hinge = hinge.method_1031(0, -Easing.smooth(KillCreatures.range(t, WITHER, 4.2000003f)) * (h + 1.6 * s), 0);
            // The bite direction aims from the hinge at crown; after GULP it aims 0.2 above crown
            // and tips upward by up to 1.4 over GULP..2.75, turning the head up to swallow. A zero
            // vector falls back to straight down.
            class_243 fromA = (t < GULP ? crown : crown.method_1031(0, 0.2, 0)).method_1020(hinge);
            if (t >= GULP) fromA = fromA.method_1031(0, 1.4 * Easing.smooth(KillCreatures.range(t, GULP, 2.75f)), 0);
            if (fromA.method_1027() < 1.0e-6) fromA = new class_243(0, -1, 0);
            return new class_243[]{hinge, fromA.method_1029()};
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float t, float interp) {
            // Withering: brown tint, then fade out.
            float k0 = Easing.smooth(KillCreatures.range(t, WITHER, 4.2000003f));
            // k0 sets the brown veil's weight up to 0.85; it reaches every part through draw's
            // tint argument.
            int veil = k0 > 0.01f ? Colors.withAlpha(-9741766, k0 * 0.85f) : 0;
            // Everything fades out over the last 0.35 of DUR.
            float vA = 1 - KillCreatures.range(t, 4.05f, DUR);

            // Leaves grow in over 0..0.4, shrink up to 60% and droop from pitch -0.35 toward +0.15
            // as the plant withers.
            float shift = Easing.outBack(KillCreatures.range(t, 0, 0.4f)) * (1 - k0 * 0.6f);
            if (shift > 0.01f)
                for (float a : leafYaw)
                    LEAF.draw(ctx, root.method_1031(0, 0.05, 0), KillCreatures.euler(a, -0.35f + k0 * 0.5f, 0),
                            s * 1.2f * shift, vA, null, 0, 0, 0, veil);

            class_243[] pose = head(t);
            class_243 tip = pose[0], stand = pose[1];
            // The stalk is a cubic Bézier from under the root, through a point 90% up the grow
            // height and a point 1.1 · s behind the head, to the head hinge.
            if (t > GROW) {
                // Stalk: a cubic curve from the root up to just behind the head.
                class_243 ext = root.method_1031(0, -0.25 * s, 0);
                class_243 topR = ext.method_1031(0, (h + 1.2 * s) * 0.9, 0);
                class_243 gript = tip.method_1020(stand.method_1021(1.1 * s));
                int n = 12;
                class_243[] pts = new class_243[n + 1];
                float[] rad = new float[n + 1];
                // A swallowed bulge travelling down the stalk after the gulp.
                float wavePos = t > 2.35f ? 1 - KillCreatures.range(t, 2.35f, 3.15f) : -1;
                // wavePos runs from 1 to 0 over 2.35..3.15, moving the swallowed bulge from head
                // to root, and is -1 (off) before; grip grows the stalk from zero thickness over
                // GROW..0.5.
                float grip = KillCreatures.range(t, GROW, 0.5f);
                for (int i = 0; i <= n; i++) {
                    double q = (double) i / n, mt = 1 - q;
                    pts[i] = ext.method_1021(mt * mt * mt).method_1019(topR.method_1021(3 * mt * mt * q))
                            .method_1019(gript.method_1021(3 * mt * q * q)).method_1019(tip.method_1021(q * q * q));
                    // The bulge is a Gaussian of width 0.09 in q: at q = wavePos the radius is 1.9
                    // times normal, 0.09 away about 1.33 times.
                    float bolus = wavePos >= 0 ? 0.9f * (float) Math.exp(-Math.pow((q - wavePos) / 0.09, 2)) : 0;
                    // Tapers from 0.12 · s at the root to 0.085 · s at the head and thins by up to
                    // 40% while withering.
                    rad[i] = s * (0.12f - 0.035f * (float) q) * (1 + bolus) * (1 - k0 * 0.4f) * grip;
                }
                class_243 perp = stand.method_1036(KillCreatures.UP);
                if (perp.method_1027() < 1.0e-6) perp = new class_243(1, 0, 0);
                // Stalk colours move toward brown with k0; every fourth row v is darker.
                int c1 = Colors.lerp(-12944849, -9741766, k0 * 0.85f);
                int c2 = Colors.lerp(-10508219, -8754616, k0 * 0.85f);
                KillCreatures.chain(ctx, pts, rad, perp.method_1029(), PX * s, (face, u, v, su, sv) -> {
                    int hue = Colors.lerp(c1, c2, (float) KillCreatures.segment / n);
                    return KillCreatures.grain(v % 4 == 0 ? KillCreatures.mul(hue, 0.8f) : hue, u, v,
                            KillCreatures.segment * 5 + face);
                }, vA);
            }
            float fang;
            // fang is each lobe's opening angle: 0 to 0.8 over 0.35..LUNGE and held to 1.01,
            // slammed shut by SNAP in 0.04, a decaying 0.04..0.17 chew until GULP, then opening to
            // 0.39 over 2.6..WITHER.
            if (t < 1.01f) {
                fang = 0.8f * Easing.outCubic(KillCreatures.range(t, 0.35f, LUNGE));
            } else if (t < SNAP) {
                fang = 0.8f * (1 - KillCreatures.range(t, 1.01f, SNAP));
            } else if (t < GULP) {
                fang = 0.04f + 0.13f * (float) Math.abs(Math.sin((t - SNAP) * 9))
                        * (1 - KillCreatures.range(t, SNAP, GULP));
            } else {
                fang = 0.04f + 0.35f * Easing.smooth(KillCreatures.range(t, 2.6f, WITHER));
            }

            // Lobes grow in over GROW..0.8, eased by Easing.outBack, and lose up to half their
            // size while withering.
            float lobe = s * 1.1f * Easing.outBack(KillCreatures.range(t, GROW, 0.79999995f)) * (1 - k0 * 0.5f);
            if (lobe > 0.01f) {
                // Local +Z points along the bite direction, with a horizontal quarter turn of away
                // as the up hint; the lobes open by ±fang about local origin, the hinge.
                float[] m = KillCreatures.basis(stand, new class_243(-away.field_1350, 0, away.field_1352));
                UPPER.draw(ctx, tip, m, lobe, vA, KillCreatures.pitchX(-fang), 0, 0, 0, veil);
                LOWER.draw(ctx, tip, m, lobe, vA, KillCreatures.pitchX(fang), 0, 0, 0, veil);
            }
            // 0.875 · s · 1.1 is 14 model units at the full lobe scale s · 1.1, the lobes' length.
            float depth = 0.875f * s * 1.1f;
            if (t < 1.15f) {
                // The victim is pulled into the closing jaws and shrinks.
                float coil = Easing.smooth(KillCreatures.range(t, 0.94f, 1.15f));
                // coil over 0.94..1.15 moves the victim's centre into the mouth, 57% of the lobe
                // length from the hinge, and shrinks it to 5%; after 1.15 it is no longer drawn.
                float ls = 1 - 0.95f * coil;
                class_243 mouth = tip.method_1019(stand.method_1021(depth * 0.57));
                class_243 centre = b.origin.method_1031(0, b.height * 0.55, 0).method_35590(mouth, coil);
                victim.draw(ctx, centre.method_1031(0, -b.height * ls * 0.55, 0), ls, coil * 0.44f, coil * 1.65f,
                        -0.28f * coil, coil, Double.NEGATIVE_INFINITY);
            }

            // The snap: a strong shake and 16 bits from 60% along the jaws.
            if (!snapped && t >= SNAP) {
                snapped = true;
                CameraFx.shake(0.55f * k.shake());
                class_243 bite = tip.method_1019(stand.method_1021(depth * 0.6));
                for (int i = 0; i < 16; i++) {
                    class_243 d = KillCreatures.randomDir();
                    Fx.spawn().at(bite.field_1352, bite.field_1351, bite.field_1350)
                            .vel(d.field_1352 * 3, d.field_1351 * 2 + 1, d.field_1350 * 3)
                            .gravity(10).drag(0.95f).sprite(Sprite.SQUARE).additive(false).size(0.08f * s, 0.04f * s)
                            .spin(KillCreatures.R.nextFloat() * 6, 6).life(0.9f)
                            .color(i % 2 == 0 ? -10508219 : -5845426).collide();
                }
            }
            // Fires at WITHER, throwing 20 bits around the root at random heights up to h.
            if (!gulped && t >= WITHER) {
                gulped = true;
                for (int i = 0; i < 20; i++) {
                    double a = KillCreatures.R.nextDouble() * Math.PI * 2;
                    Fx.spawn().at(root.field_1352 + Math.cos(a) * 0.5 * s, root.field_1351 + 0.2 + KillCreatures.R.nextDouble() * h,
                                    root.field_1350 + Math.sin(a) * 0.5 * s)
                            .vel(Math.cos(a) * 0.6, 0.4, Math.sin(a) * 0.6).gravity(2.5f).drag(0.95f)
                            .sprite(Sprite.SQUARE).additive(false).size(0.09f * s, 0.05f * s)
                            .spin(KillCreatures.R.nextFloat() * 6, 3).life(1.4f)
                            .color(i % 2 == 0 ? -7701938 : -9741766).collide();
                }
            }
        }
    }

    // ---- shark -----------------------------------------------------------------------

    /**
     * A shark circles in the water, breaches across the victim with its jaw open,
     * bites, dives back in and circles off.
     */
    static final class Shark extends Shapes.Shape {
        static final float DUR = 3.7f;
        /**
         * Leaves the water at BREACH, bites at BITE, lands at LAND; RETURN and SINK bound the
         * second circling pass.
         */
        static final float BREACH = 0.8f;
        static final float BITE = 1.16f;
        static final float LAND = 1.52f;
        static final float GONE = 1.77f;
        /**
         * The shark is not drawn before SWIM.
         */
        private static final float SWIM = 0.12f;
        private static final float RETURN = 1.95f;
        private static final float SINK = 2.6f;
        /**
         * Half-width of the breach arc, times s; it is also the circling radius at BREACH, so the
         * circle ends where the arc starts.
         */
        private static final float SPAN = 1.35f;
        private static final Model BODY = new Model();
        private static final Model JAW = new Model();
        private static final Model TAIL = new Model();
        private static final Model FIN = new Model();
        /**
         * Jaw hinge, tail stock pivot, fin pivot, mouth and throat points in model units.
         */
        private static final float HINGE_Y = -1f;
        private static final float HINGE_Z = 5f;
        private static final float TAIL_Z = -6f;
        private static final float FIN_Z = -16f;
        private static final float MOUTH_Y = -1.5f;
        private static final float MOUTH_Z = 14f;
        private static final float THROAT_Y = -0.5f;
        private static final float THROAT_Z = 7f;
        private static final float CRUISE = 7.5f;
        private static final int BACK = -10653053;
        private static final int MID = -7562842;
        private static final int BELLY = -1511952;
        private static final int DARK = -13484471;
        private static final int GUM = -6408890;
        private static final int MOUTH = -9823704;
        private static final int TONGUE = -7063222;
        private static final int THROAT = -14022126;
        private static final int TOOTH = -592918;
        private static final int EYE = -15986668;
        private static final int GLINT = -1380108;

        final KillVoxels.Kill k;
        final Voxels.Body b;
        final KillVictim victim;
        final class_243 base;
        final class_243 side;
        final float s;
        final float h;
        final float dir;
        final float angA;
        final float angB;
        final Ripples rip = new Ripples();
        boolean breached;
        boolean bitten;
        boolean dived;
        boolean back;
        boolean gone;
        float lastWake;

        /** Body cross-section at local z: half width, half height, centre height. */
        private static float[] section(float z) {
            // In front of z 3 the body narrows to a point at z 18.5 as sqrt(1 - t^1.6), its centre
            // rising to 0.6; behind it tapers by powers of t to 20% width and 30% height at z -22,
            // centre rising 0.5. At z 3 the half-width is 5.6 and the half-height 5.
            if (z >= 3) {
                float t = Math.min(1, (z - 3) / 15.5f);
                float k = (float) Math.sqrt(Math.max(0.0, 1.0 - Math.pow(t, 1.6)));
                return new float[]{5.6f * k, 5f * k, 0.6f * t};
            }
            float t = Math.min(1, (3 - z) / 25f);
            return new float[]{5.6f * (1 - 0.8f * (float) Math.pow(t, 1.25)),
                    5f * (1 - 0.7f * (float) Math.pow(t, 1.15)), 0.5f * t};
        }

        /** 1 body, 2 mouth cavity, 3 tail stock, 4 tail fin, 0 outside. */
        private static int part(int x, int y, int z) {
            // Empty outside z -23..18 or where the section is under 0.4; otherwise inside when the
            // centre lies in the elliptical section. The lower front, z 5..14 below y -1, is part
            // 2 and becomes JAW so it can hinge; behind z -6 is the tail stock, behind -16 the
            // fin.
            if (z < -23 || z > 18) return 0;
            float[] sec = section(z + 0.5f);
            if (sec[0] < 0.4f || sec[1] < 0.4f) return 0;
            float u = (x + 0.5f) / sec[0];
            float v = (y + 0.5f - sec[2]) / sec[1];
            if (u * u + v * v > 1) return 0;
            if (z >= 5 && z < 15 && y + 0.5f < -1) return 2;
            return z < -16 ? 4 : z < -6 ? 3 : 1;
        }

        /** Countershaded flank: belly, a mid band, then the back. */
        private static int skin(int y, int z) {
            // The belly line sits 0.2 of the half-height below the section centre, jittered by
            // -0.45, 0 or +0.45 per z so the boundary is ragged; one row above it is mid tone,
            // higher is back colour.
            float[] sec = section(z + 0.5f);
            float line = sec[2] - sec[1] * 0.2f + (Math.floorMod(z * 5, 3) - 1) * 0.45f;
            float py = y + 0.5f;
            return py < line ? BELLY : py < line + 1 ? MID : BACK;
        }

        static {
            // Body paint. Faces toward the jaw (fill 2) are the mouth roof: throat on face 4, a
            // teeth and gum checker on face 5, mouth colour where the jaw continues on both sides
            // and ahead. Faces against the tail stock are back colour. The sides carry a two-cell
            // eye with a glint at z 11..12, gill slits at z 1, 3, 5 and teeth over the jaw from z
            // 7.
            BODY.solid(-7, -7, -24, 7, 7, 19, Shark::part, 1, (face, x, y, z, fill) -> {
                if (fill == 2) {
                    // Upper teeth around the mouth roof.
                    if (face == 4) return THROAT;
                    if (face == 5) return Math.floorMod(x + y, 2) == 0 ? TOOTH : GUM;
                    return part(x + 1, y - 1, z) == 2 && part(x - 1, y - 1, z) == 2 && part(x, y - 1, z + 1) == 2
                            ? MOUTH : (Math.floorMod(x + z, 2) == 0 ? TOOTH : GUM);
                }
                if (fill != 0) return BACK;
                if (face == 3) return BELLY;
                if (face == 2) return Math.abs(x + 0.5f) < 1 ? KillCreatures.mul(BACK, 0.9f) : BACK;
                if (face <= 1) {
                    float[] sec = section(z + 0.5f);
                    int eyeY = Math.round(sec[2] + 1.5f);
                    if ((z == 11 || z == 12) && (y == eyeY || y == eyeY - 1))
                        return z == 12 && y == eyeY ? GLINT : EYE;
                    // Gill slits.
                    if ((z == 1 || z == 3 || z == 5) && y + 0.5f > sec[2] - 1.2f && y + 0.5f < sec[2] + 2)
                        return KillCreatures.mul(BACK, 0.72f);
                    if (z >= 7 && part(x, y - 1, z) == 2) return Math.floorMod(z, 2) == 0 ? TOOTH : DARK;
                }
                return skin(y, z);
            });
            // Jaw paint: its top faces under the body are tongue and mouth inside, with a teeth
            // and gum rim; the face toward the body behind is throat; side faces under body voxels
            // get teeth from z 7; other top faces are mid tone, the front is belly.
            JAW.solid(-7, -7, 4, 7, 2, 16, Shark::part, 2, (face, x, y, z, fill) -> {
                if (fill == 1 && face == 2) {
                    return part(x + 1, y, z) == 2 && part(x - 1, y, z) == 2 && part(x, y, z + 1) == 2
                            ? (Math.abs(x + 0.5f) < 1.6f ? TONGUE : MOUTH)
                            : (Math.floorMod(x + z, 2) == 1 ? TOOTH : GUM);
                }
                if (fill == 1 && face == 5) return THROAT;
                if (face <= 1 && z >= 7 && part(x, y + 1, z) == 1) return Math.floorMod(z, 2) == 1 ? TOOTH : DARK;
                if (face == 2) return MID;
                return face == 4 ? BELLY : skin(y, z);
            });
            // Shared by the tail stock and fin: faces against any other part are back colour.
            Paint4 fin = (face, x, y, z, fill) -> fill != 0 ? BACK
                    : face == 3 ? BELLY : face == 2 ? BACK : skin(y, z);
            TAIL.solid(-7, -7, -17, 7, 7, -5, Shark::part, 3, fin);
            FIN.solid(-7, -7, -24, 7, 7, -15, Shark::part, 4, fin);
            // Dorsal fin.
            BODY.box(0, 4, -4, 0, 11, 9, 1, (face, u, v, su, sv) -> {
                float pu = u + 0.5f, pv = v + 0.5f;
                return pu <= 9 - pv * 0.82f && pu >= Math.max(0, 2 - pv * 0.3f)
                        ? (v >= 8 ? KillCreatures.mul(BACK, 0.86f) : BACK) : 0;
            }, null, 0, 0, 0);
            // Pectoral fins, angled down on each side.
            for (int flank = -1; flank <= 1; flank += 2) {
                final int sign = flank;
                BODY.box(flank > 0 ? 4 : -12, -3, -1, 8, 0, 7, 4, (face, u, v, su, sv) -> {
                    float pu = (sign > 0 ? u : su - 1 - u) + 0.5f;
                    float pv = v + 0.5f;
                    return pv >= pu * 0.1f && pv <= 7 - pu * 0.95f
                            ? (pu > 4 ? KillCreatures.mul(BACK, 0.86f) : BACK) : 0;
                }, KillCreatures.rollZ(-0.55f * flank), flank > 0 ? 4 : -4, -3, 2);
            }
            // Tail fin lobes.
            TAIL.box(0, 2, -15, 0, 4, 4, 1,
                    (face, u, v, su, sv) -> u + 0.5f <= 4 - (v + 0.5f) * 0.9f ? BACK : 0, null, 0, 0, 0);
            TAIL.box(0, -5, -15, 0, 4, 4, 1,
                    (face, u, v, su, sv) -> u + 0.5f <= 4 - (sv - v - 0.5f) * 0.9f ? MID : 0, null, 0, 0, 0);
            FIN.box(0, -9, -29, 0, 21, 8, 1, (face, u, v, su, sv) -> {
                float pu = u + 0.5f;
                float pv = v - 9 + 0.5f;
                boolean inside = pv >= 0
                        ? pu <= 8 - (pv - 1) * 0.72f && pu >= 4.6f - pv * 0.42f
                        : pu <= 8 + pv * 0.62f && pu >= 4.6f + pv * 0.25f;
                return inside ? (pv > 7 || pv < -4.5f ? KillCreatures.mul(BACK, 0.84f) : BACK) : 0;
            }, null, 0, 0, 0);
        }

        Shark(KillVoxels.Kill k, KillPlayerSkin skin) {
            super(DUR);
            this.k = k;
            this.b = k.body();
            this.victim = new KillVictim(b, skin);
            this.s = k.s();
            this.h = k.h();
            this.base = new class_243(k.pos().field_1352, KillVoxels.ground(k.pos()), k.pos().field_1350);
            class_243 away = k.away();
            float flip = KillCreatures.R.nextBoolean() ? 1 : -1;
            this.side = new class_243(-away.field_1350 * flip, 0, away.field_1352 * flip);
            this.dir = KillCreatures.R.nextBoolean() ? 1 : -1;
            this.angA = (float) Math.atan2(-side.field_1350, -side.field_1352);
            this.angB = (float) Math.atan2(side.field_1350, side.field_1352);
        }

        /** Point along the breach arc across the victim, t in 0..1. */
        private class_243 leap(float t) {
            double top = h * 0.55f;
            double low = -0.25f * s;
            return base.method_1019(side.method_1021(SPAN * s * (2 * t - 1)))
                    .method_1031(0, low + (top - low) * (1 - (2 * t - 1) * (2 * t - 1)), 0);
        }

        private class_243 leapDir(float t) {
            double top = h * 0.55f;
            double low = -0.25f * s;
            return side.method_1021(2.7f * s).method_1031(0, -4 * (2 * t - 1) * (top - low), 0).method_1029();
        }

        private record Pose(class_243 pos, float[] rot, float jaw, float wag) {}

        private Pose circling(float angle, float radius, float depth, float t) {
            class_243 heading = new class_243(-Math.sin(angle) * dir, 0, Math.cos(angle) * dir);
            class_243 pos = new class_243(base.field_1352 + Math.cos(angle) * radius,
                    base.field_1351 - 0.46875f * s - depth, base.field_1350 + Math.sin(angle) * radius);
            return new Pose(pos, KillCreatures.euler(KillCreatures.yawOf(heading), 0.04f, -0.22f * dir), 0.05f,
                    (float) Math.sin(t * 9) * 0.3f);
        }

        private Pose pose(float t) {
            if (t < SWIM) return null;
            if (t < BREACH) {
                float angle = angA + dir * (t - BREACH) * 5.6f;
                float rise = 0.7f * s * (1 - Easing.smooth(KillCreatures.range(t, SWIM, 0.34f)));
                float drop = 0.9f * s * Easing.smooth(KillCreatures.range(t, 0.64f, BREACH));
                return circling(angle, KillCreatures.lerp(1.75f, 1.35f, KillCreatures.range(t, SWIM, BREACH)) * s,
                        rise + drop, t);
            }
            if (t < 1.9000001f) {
                // Breach: the mouth follows the arc, rolling through the peak.
                float p = (t - BREACH) / (LAND - BREACH);
                float[] m = KillCreatures.mulM(KillCreatures.basis(leapDir(p), KillCreatures.UP),
                        KillCreatures.rollZ(0.35f * dir * (float) Math.sin(Math.PI * KillCreatures.clamp01(p))));
                class_243 pos = leap(p).method_1020(KillCreatures.at(class_243.field_1353, m, s, 0, MOUTH_Y, MOUTH_Z));
                float jaw;
                if (t < 1.11f) {
                    jaw = 0.04f + 1.05f * Easing.outCubic(KillCreatures.range(t, 0.83f, 0.96000004f));
                } else if (t < 1.31f) {
                    jaw = KillCreatures.lerp(1.09f, 0.3f, KillCreatures.range(t, 1.11f, BITE));
                } else {
                    jaw = KillCreatures.lerp(0.3f, 0.03f, KillCreatures.range(t, 1.31f, 1.46f));
                }
                return new Pose(pos, m, jaw, (float) Math.sin(t * 14) * 0.22f);
            }
            if (!(t < RETURN) && !(t > 2.8999999f)) {
                float rise = 0.8f * s * (1 - Easing.smooth(KillCreatures.range(t, RETURN, 2.25f)));
                float drop = 0.9f * s * Easing.smooth(KillCreatures.range(t, SINK, 2.8999999f));
                return circling(angB + dir * (t - RETURN) * 2.6f, 1.2f * s, rise + drop, t);
            }
            return null;
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float t, float interp) {
            float pool = Easing.outCubic(KillCreatures.range(t, 0, 0.3f))
                    * (1 - Easing.smooth(KillCreatures.range(t, 2.9499998f, 3.6000001f)));
            KillCreatures.water(ctx, base, 2.1f * s * pool, t, KillCreatures.SEA, rip, 0);
            Pose pose = pose(t);
            if (t < 1.46f) {
                // The victim is carried into the mouth, then swallowed down the throat.
                float grab = Easing.smooth(KillCreatures.range(t, 1.02f, BITE));
                float swallow = Easing.smooth(KillCreatures.range(t, BITE, 1.46f));
                float ls = (1 - 0.09f * grab) * (1 - 0.99f * swallow);
                class_243 rest = b.origin.method_1031(0, b.height * 0.53, 0);
                class_243 centre = rest;
                if (pose != null && grab > 0) {
                    class_243 mouth = KillCreatures.at(pose.pos(), pose.rot(), s, 0, MOUTH_Y, MOUTH_Z);
                    class_243 throat = KillCreatures.at(pose.pos(), pose.rot(), s, 0, THROAT_Y, THROAT_Z);
                    centre = rest.method_35590(mouth, grab * 0.72f + swallow * 0.28f).method_35590(throat, swallow);
                }
                victim.draw(ctx, centre.method_1031(0, -b.height * ls * 0.53, 0), ls, grab * 0.28f,
                        grab * 0.88f, grab * -0.3f, grab * (1 - swallow), Double.NEGATIVE_INFINITY);
            }
            if (pose != null) {
                class_243 pos = pose.pos();
                float[] m = pose.rot();
                BODY.draw(ctx, pos, m, s, 1);
                JAW.draw(ctx, pos, m, s, 1, KillCreatures.pitchX(pose.jaw()), 0, HINGE_Y, HINGE_Z, 0);
                float tailYaw = pose.wag() * 0.55f;
                float wag = pose.wag();
                TAIL.draw(ctx, pos, m, s, 1, KillCreatures.yawY(tailYaw), 0, 0, TAIL_Z, 0);
                // The fin hangs off the end of the swung tail stock.
                float finReach = -10f;
                class_243 finAt = KillCreatures.at(pos, m, s, (float) Math.sin(tailYaw) * finReach, 0,
                        TAIL_Z + (float) Math.cos(tailYaw) * finReach - FIN_Z);
                FIN.draw(ctx, finAt, m, s, 1, KillCreatures.yawY(tailYaw + wag), 0, 0, FIN_Z, 0);
                boolean swimming = t > 0.22f && t < 0.68f || t > 2.1000001f && t < 2.6999998f;
                if (swimming && t - lastWake > 0.06f) {
                    lastWake = t;
                    class_243 wake = KillCreatures.at(pos, m, s, 0, 10, 0);
                    rip.add(wake.field_1352, wake.field_1350, t, 0.42f * s);
                    for (int i = 0; i < 3; i++)
                        Fx.spawn().at(wake.field_1352, base.field_1351 + 0.05, wake.field_1350)
                                .vel((KillCreatures.R.nextFloat() - 0.5f) * 0.8f, 0.5f + KillCreatures.R.nextFloat() * 0.7f,
                                        (KillCreatures.R.nextFloat() - 0.5f) * 0.8f)
                                .gravity(7).sprite(Sprite.SQUARE).additive(false).size(0.055f * s, 0.02f).life(0.45f)
                                .color(-1640705).fade(0, 0.5f);
                }
                // Drips off the body while airborne.
                if (t > BREACH && t < LAND && KillCreatures.R.nextFloat() < ctx.dt * 50) {
                    class_243 drip = KillCreatures.at(pos, m, s, (KillCreatures.R.nextFloat() - 0.5f) * 9,
                            (KillCreatures.R.nextFloat() - 0.5f) * 8, -18 + KillCreatures.R.nextFloat() * 32);
                    Fx.spawn().at(drip.field_1352, drip.field_1351, drip.field_1350).vel(0, -0.5, 0)
                            .gravity(14).sprite(Sprite.SQUARE).additive(false).size(0.05f * s, 0.03f * s).life(0.5f)
                            .color(-6302476).fade(0, 0.3f).collide();
                }
            }
            if (!breached && t >= 0.84000003f) {
                breached = true;
                class_243 p = leap(0.05f);
                rip.add(p.field_1352, p.field_1350, t, 1.4f * s);
                KillCreatures.splash(new class_243(p.field_1352, base.field_1351, p.field_1350), s, 44, 6.5f, -12613950);
            }
            if (!bitten && t >= BITE) {
                bitten = true;
                CameraFx.shake(0.55f * k.shake());
                KillCreatures.splash(pose == null ? base.method_1031(0, h * 0.55, 0)
                        : KillCreatures.at(pose.pos(), pose.rot(), s, 0, 0, 17), s * 0.7f, 16, 2.5f, -8406816);
            }
            if (!dived && t > 1.3399999f) {
                class_243 p = leap((t - BREACH) / (LAND - BREACH));
                if (p.field_1351 < base.field_1351 + 0.05) {
                    dived = true;
                    rip.add(p.field_1352, p.field_1350, t, 1.6f * s);
                    KillCreatures.splash(new class_243(p.field_1352, base.field_1351, p.field_1350), s, 56, 7.5f, -12613950);
                    CameraFx.shake(0.4f * k.shake());
                }
            }
            if (!back && t >= 2.07f) {
                back = true;
                Pose later = pose(t);
                if (later != null) rip.add(later.pos().field_1352, later.pos().field_1350, t, 0.9f * s);
            }
            if (!gone && t >= 2.75f) {
                gone = true;
                Pose later = pose(t);
                if (later != null) rip.add(later.pos().field_1352, later.pos().field_1350, t, 1.1f * s);
            }
        }
    }

    // ---- ufo -------------------------------------------------------------------------

    /**
     * A saucer descends over the victim, beams its voxels up in a spiral, and flies off.
     */
    static final class Ufo extends Shapes.Shape {
        static final float DUR = 3.9f;
        static final float ARRIVE = 0.8f;
        static final float BEAM_ON = 0.9f;
        static final float BEAM_OFF = 2.55f;
        static final float LEAVE = 2.7f;
        private static final float RIM = 15.2f;
        private static final float BOTTOM = -5f;
        private static final float ANTENNA = 13f;
        private static final int LAMPS = 16;
        private static final Model HULL = new Model();
        private static final Model DOME = new Model();

        final KillVoxels.Kill k;
        final Voxels.Body b;
        final class_243 base;
        final class_243 leaveDir;
        final float s;
        final float h;
        final float hover;
        final float[] delay;
        final float[] ang0;
        final float[] rad0;
        boolean left;

        static {
            int topPlate = -4602931;
            int upper = -5984326;
            int hull = -7563357;
            int under = -10787471;
            int trim = -12630191;
            int seamLine = -8945010;
            int lamp = -7558;
            int engine = -3656;
            // Radial panel seams plus one ring seam.
            Paint3 panels = (face, x, y, z) -> {
                float angle = KillCreatures.angleOf(x, z);
                float r = (float) Math.sqrt((x + 0.5) * (x + 0.5) + (z + 0.5) * (z + 0.5));
                boolean onSeam = Math.abs((angle + 12.566371f) % 0.7853982f - 0.3926991f)
                        > 0.3926991f - 0.5f / Math.max(2, r) || Math.abs(r - 12.6f) < 0.5f;
                return switch (face) {
                    case 2 -> onSeam ? seamLine : topPlate;
                    case 3 -> onSeam ? KillCreatures.mul(under, 0.85f) : under;
                    default -> hull;
                };
            };
            HULL.column(-5f, 1, 3f, 3f, 0, (face, x, y, z) -> face == 3 ? engine : -1518198);
            HULL.column(-4f, 1, 6f, 6f, 3f, (face, x, y, z) -> face == 3 ? trim : hull);
            HULL.column(-3f, 2, 10.5f, 10.5f, 6f, panels);
            // Rim with lamp stripes on its side.
            HULL.column(-1f, 2, 15f, 11f, 10.5f, (face, x, y, z) -> {
                if (face != 2 && face != 3) {
                    float a = (KillCreatures.angleOf(x, z) + 6.2831855f) % 0.3926991f;
                    return Math.min(a, 0.3926991f - a) < 0.1f ? lamp : y == 1 ? -3550759 : hull;
                }
                return panels.at(face, x, y, z);
            });
            HULL.column(1f, 2, 11f, 7.5f, 15f, (face, x, y, z) -> face == 2 ? panels.at(2, x, y, z) : upper);
            HULL.column(3f, 1, 8f, 7f, 11f, (face, x, y, z) -> face == 2 ? upper : trim);
            // Antenna.
            HULL.box(-0.5f, 9f, -0.5f, 1, 3, 1, (face, u, v, su, sv) -> -7563357);
            HULL.box(-1f, 12f, -1f, 2, 2, 2, (face, u, v, su, sv) -> -1554353);
            // Glass dome with one highlight.
            Paint3 glass = (face, x, y, z) -> x < -1 && z < -1 && (face == 2 || face == 1 || face == 5) ? -925437185
                    : -1469004050;
            DOME.column(4f, 3, 7f, 5f, 8f, glass);
            DOME.column(7f, 1, 5f, 2.6f, 7f, glass);
            DOME.column(8f, 1, 2.6f, 0, 5f, glass);
        }

        Ufo(KillVoxels.Kill k) {
            super(DUR);
            this.k = k;
            this.b = k.body();
            this.s = k.s();
            this.h = k.h();
            this.base = new class_243(k.pos().field_1352, KillVoxels.ground(k.pos()), k.pos().field_1350);
            this.hover = h + 2.3f * s;
            class_243 away = k.away();
            this.leaveDir = new class_243(away.field_1352 * 0.8 + (KillCreatures.R.nextDouble() - 0.5) * 0.6, 0.75,
                    away.field_1350 * 0.8 + (KillCreatures.R.nextDouble() - 0.5) * 0.6).method_1029();
            this.delay = new float[b.count];
            this.ang0 = new float[b.count];
            this.rad0 = new float[b.count];
            // Voxels lower on the body lift later.
            for (int i = 0; i < b.count; i++) {
                delay[i] = (1 - b.hy[i]) * 0.3f + KillCreatures.R.nextFloat() * 0.12f;
                double dx = b.x[i] - base.field_1352;
                double dz = b.z[i] - base.field_1350;
                ang0[i] = (float) Math.atan2(dz, dx);
                rad0[i] = (float) Math.sqrt(dx * dx + dz * dz);
            }
        }

        private class_243 centre(float t) {
            float arrive = Easing.outCubic(KillCreatures.range(t, 0, ARRIVE));
            class_243 c = base.method_1031(0, hover + 14 * (1 - arrive), 0)
                    .method_1031(Math.sin(t * 1.3f) * 0.06 * s, Math.sin(t * 2.1f) * 0.08 * s,
                            Math.cos(t * 1.1f) * 0.06 * s);
            if (t > LEAVE) {
                float dt = t - LEAVE;
                c = c.method_1019(leaveDir.method_1021((3 * dt + 26 * dt * dt) * s));
            }
            return c;
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float t, float interp) {
            class_243 c = centre(t);
            float pitch = t > LEAVE ? -0.45f * Easing.smooth(KillCreatures.range(t, LEAVE, 3.0f)) : 0;
            float[] m = KillCreatures.euler(KillCreatures.yawOf(leaveDir), pitch + 0.05f * (float) Math.sin(t * 2.6f),
                    0.05f * (float) Math.cos(t * 2.2f));
            float[] spun = KillCreatures.mulM(m, KillCreatures.yawY(t * 1.8f));
            float alpha = 1 - KillCreatures.range(t, 3.5500002f, DUR);
            float beam = Easing.smooth(KillCreatures.range(t, BEAM_ON, 1.05f))
                    * (1 - Easing.smooth(KillCreatures.range(t, 2.3999999f, BEAM_OFF)));
            int c0 = k.c0();
            class_243 emitter = KillCreatures.at(c, m, s, 0, -5.2f, 0);
            // Victim voxels spiral in and shrink on their way up the beam.
            for (int i = 0; i < b.count; i++) {
                float p = KillCreatures.range(t, 1.0f + delay[i], 2.15f + delay[i]);
                if (p >= 1) continue;
                float e = p * p * (3 - 2 * p);
                double a = ang0[i] + e * 5.5;
                double r = rad0[i] * (1 - e * 0.9f);
                double x = base.field_1352 + Math.cos(a) * r + (emitter.field_1352 - base.field_1352) * e;
                double z = base.field_1350 + Math.sin(a) * r + (emitter.field_1350 - base.field_1350) * e;
                ctx.cube(x, b.y[i] + (emitter.field_1351 - b.y[i]) * e * e, z,
                        b.pixel * 0.5f * (1 - e * e), b.yaw + e * 4, e * 2, b.color[i]);
            }
            HULL.draw(ctx, c, spun, s, alpha);
            DOME.draw(ctx, c, spun, s, alpha);
            // Chasing rim lamps.
            for (int i = 0; i < LAMPS; i++) {
                double a = i * Math.PI * 2.0 / LAMPS;
                class_243 lampAt = KillCreatures.at(c, spun, s, (float) (Math.cos(a) * RIM), 0,
                        (float) (Math.sin(a) * RIM));
                boolean lit = ((int) (t * 12) + i) % 4 == 0;
                ctx.sprite(Sprite.GLOW, lampAt.field_1352, lampAt.field_1351, lampAt.field_1350,
                        (lit ? 0.34f : 0.16f) * s, 0,
                        Colors.fade(lit ? c0 : -7558, (lit ? 0.9f : 0.45f) * alpha));
            }
            if ((int) (t * 3) % 2 == 0) {
                class_243 tip = KillCreatures.at(c, spun, s, 0, ANTENNA, 0);
                ctx.sprite(Sprite.GLOW, tip.field_1352, tip.field_1351, tip.field_1350, 0.3f * s, 0,
                        Colors.fade(-42401, 0.9f * alpha));
            }
            ctx.sprite(Sprite.GLOW, emitter.field_1352, emitter.field_1351, emitter.field_1350, (0.8f + 0.6f * beam) * s,
                    0, Colors.fade(c0, (0.35f + 0.5f * beam) * alpha));
            if (beam > 0.01f) {
                int rayColor = Colors.fade(c0, 0.1f * beam);
                double top = 0.42 * s;
                double bottom = 1.05 * s;
                class_243 ground = base.method_1031(0, 0.03, 0);
                ctx.ribbon(emitter, ground, 0.7f * s, 1.9f * s, Colors.fade(c0, 0.12f * beam),
                        Colors.fade(c0, 0.2f * beam));
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI / 8.0;
                    ctx.ribbon(emitter.method_1031(Math.cos(a) * top, 0, Math.sin(a) * top),
                            ground.method_1031(Math.cos(a) * bottom, 0, Math.sin(a) * bottom), 0.22f * s, 0.42f * s,
                            rayColor, Colors.fade(c0, 0.16f * beam));
                }
                ctx.flat(Sprite.RING, ground.field_1352, ground.field_1351, ground.field_1350, 1.15f * s, t * 2,
                        Colors.fade(c0, 0.7f * beam));
                if (KillCreatures.R.nextFloat() < ctx.dt * 45) {
                    double a = KillCreatures.R.nextDouble() * Math.PI * 2;
                    double r = KillCreatures.R.nextDouble() * 0.8 * s;
                    Fx.spawn().at(base.field_1352 + Math.cos(a) * r, base.field_1351 + 0.1, base.field_1350 + Math.sin(a) * r)
                            .vel(0, 2.5 + KillCreatures.R.nextDouble() * 1.5, 0)
                            .sprite(Sprite.SQUARE).size(0.06f * s, 0.02f).spin(KillCreatures.R.nextFloat() * 6, 4)
                            .life(0.9f).color(Colors.mixWhite(c0, 0.5f)).fade(0.1f, 0.5f);
                }
            }
            if (!left && t >= LEAVE) {
                left = true;
                for (int i = 0; i < 24; i++) {
                    class_243 d = KillCreatures.randomDir();
                    Fx.spawn().at(c.field_1352, c.field_1351, c.field_1350)
                            .vel(d.field_1352 * 4 * s, d.field_1351 * 2 * s, d.field_1350 * 4 * s)
                            .drag(0.9f).sprite(Sprite.SQUARE).size(0.08f * s, 0.02f)
                            .life(0.6f).color(Colors.mixWhite(c0, 0.4f)).fade(0, 0.4f);
                }
            }
        }
    }

    // ---- mimic -----------------------------------------------------------------------

    /**
     * A chest mimic rises out of the ground, hops up to the victim, bites it,
     * burps out loot and sinks back down.
     */
    static final class Mimic extends Shapes.Shape {
        static final float DUR = 3.1f;
        static final float RISE = 0.3f;
        static final float LUNGE = 0.95f;
        static final float BITE = 1.2f;
        static final float BURP = 1.95f;
        static final float SINK = 2.35f;
        private static final float SIZE = 1.35f;
        private static final float[] HOPS = {0.42f, 0.6f, 0.64f, 0.82f, 0.95f, 1.2f};   // start/end per hop
        private static final float HINGE_Y = 10f;
        private static final float HINGE_Z = -7f;
        private static final Model BOX = new Model();
        private static final Model LID = new Model();
        private static final int PLANK = -6526154;
        private static final int SEAM = -9550302;
        private static final int TRIM = -11652584;
        private static final int IRON = -9473931;
        private static final int RIVET = -12237237;
        private static final int RIM = -10601186;
        private static final int FLESH = -9824734;
        private static final int GUM = -6408890;
        private static final int TOOTH = -856353;
        private static final int EYE = -11718;

        final KillVoxels.Kill k;
        final Voxels.Body b;
        final KillVictim victim;
        final class_243 base;
        final class_243 start;
        final class_243[] stops;
        final float s;
        final float h;
        final float yaw;
        final boolean[] landed = new boolean[3];
        boolean risen;
        boolean bitten;
        boolean burped;
        boolean sunk;

        /** 1 for the hollow box below y 10, 2 for the hollow lid above, 0 outside. */
        private static int part(int x, int y, int z) {
            if (x < -7 || x >= 7 || z < -7 || z >= 7 || y < 0 || y >= 15) return 0;
            boolean hollow = x >= -5 && x < 5 && z >= -5 && z < 5;
            if (y < 10) return hollow && y >= 4 ? 0 : 1;
            return hollow && y < 13 ? 0 : 2;
        }

        /** Planked wood with iron corner bands and trim on the rows {@code lo} and {@code hi}. */
        private static int wood(int face, int x, int y, int z, int lo, int hi) {
            boolean corner = (x == -7 || x == 6) && (z == -7 || z == 6);
            if (corner && face != 2 && face != 3) return y % 3 == 1 ? RIVET : IRON;
            if (y != lo && y != hi) {
                if (face != 2 && face != 3) return Math.floorMod(y, 3) == 0 ? SEAM : plank(y / 3 + (face < 2 ? 7 : 0));
                if (x != -7 && x != 6 && z != -7 && z != 6) return Math.floorMod(z, 4) == 0 ? SEAM : plank(z / 4);
                return TRIM;
            }
            return TRIM;
        }

        private static int plank(int i) {
            return KillCreatures.mul(PLANK, 0.9f + 0.18f * ((KillCreatures.hash(i, 3, 5) & 0xff) / 255f));
        }

        /** Whether the face points into the hollow interior. */
        private static boolean inward(int face, int x, int y, int z) {
            int nx = x + (face == 0 ? 1 : face == 1 ? -1 : 0);
            int ny = y + (face == 2 ? 1 : face == 3 ? -1 : 0);
            int nz = z + (face == 4 ? 1 : face == 5 ? -1 : 0);
            return nx >= -5 && nx < 5 && nz >= -5 && nz < 5 && ny >= 4 && ny < 13;
        }

        /** A two-row tooth strip, {@code offset} shifting the pattern, {@code flip} for the lid. */
        private static Skin teeth(int offset, boolean flip) {
            return (face, u, v, su, sv) -> {
                int phase = Math.floorMod(u + offset, 3);
                return (flip ? sv - 1 - v : v) == 0 ? (phase != 2 ? TOOTH : 0) : (phase == 1 ? TOOTH : 0);
            };
        }

        static {
            BOX.solid(-8, 0, -8, 8, 10, 8, Mimic::part, 1, (face, x, y, z, fill) -> {
                if (inward(face, x, y, z))
                    return face == 2 ? (Math.abs(x + 0.5f) < 2 && z < 3 ? GUM : FLESH)
                            : y >= 8 ? GUM : FLESH;
                if (fill == 2) return RIM;
                if (face == 2) return RIM;
                if (face == 3) return TRIM;
                return wood(face, x, y, z, 0, 9);
            });
            LID.solid(-8, 10, -8, 8, 15, 8, Mimic::part, 2, (face, x, y, z, fill) -> {
                if (inward(face, x, y, z)) {
                    // Eyes on the inside of the lid.
                    if (face == 3 && (x == -3 || x == -2 || x == 1 || x == 2) && (z == 2 || z == 3))
                        return x != -2 && x != 1 || z != 3 ? EYE : -14675968;
                    return y <= 11 ? GUM : FLESH;
                }
                if (fill != 1 && face != 3) return wood(face, x, y, z, 10, 14);
                return RIM;
            });
            // Lock plate.
            LID.box(-1f, 8f, 7f, 2, 4, 1, (face, u, v, su, sv) -> face == 4 && v == 1 && u == 0 ? -14671836
                    : face == 4 && v == 1 ? RIVET : -4604734);
            BOX.box(-5f, 10f, 4.95f, 10, 2, 0, 16, teeth(0, false), null, 0, 0, 0);
            BOX.box(-5f, 10f, -4.95f, 10, 2, 0, 16, teeth(1, false), null, 0, 0, 0);
            BOX.box(-4.95f, 10f, -5f, 0, 2, 10, 1, teeth(2, false), null, 0, 0, 0);
            BOX.box(4.95f, 10f, -5f, 0, 2, 10, 1, teeth(0, false), null, 0, 0, 0);
            LID.box(-5f, 8f, 4.85f, 10, 2, 0, 16, teeth(2, true), null, 0, 0, 0);
            LID.box(-5f, 8f, -4.85f, 10, 2, 0, 16, teeth(0, true), null, 0, 0, 0);
            LID.box(-4.85f, 8f, -5f, 0, 2, 10, 1, teeth(1, true), null, 0, 0, 0);
            LID.box(4.85f, 8f, -5f, 0, 2, 10, 1, teeth(2, true), null, 0, 0, 0);
        }

        Mimic(KillVoxels.Kill k, KillPlayerSkin skin) {
            super(DUR);
            this.k = k;
            this.b = k.body();
            this.victim = new KillVictim(b, skin);
            this.s = k.s();
            this.h = k.h();
            this.base = new class_243(k.pos().field_1352, KillVoxels.ground(k.pos()), k.pos().field_1350);
            class_243 away = k.away();
            float flip = KillCreatures.R.nextBoolean() ? 1 : -1;
            class_243 approach = new class_243(-away.field_1350 * flip, 0, away.field_1352 * flip)
                    .method_1019(away.method_1021(-0.35)).method_1029();
            this.start = base.method_1019(approach.method_1021(1.9 * s));
            this.stops = new class_243[]{start, base.method_1019(approach.method_1021(1.3 * s)),
                    base.method_1019(approach.method_1021(0.7 * s)), base};
            this.yaw = KillCreatures.yawOf(base.method_1020(start));
        }

        /** Position along the hops; {@code hop[0]} gets the hop in progress or -1. */
        private class_243 where(float t, int[] hop) {
            hop[0] = -1;
            for (int i = 0; i < 3; i++) {
                float from = HOPS[i * 2];
                float to = HOPS[i * 2 + 1];
                if (t < from) return stops[i];
                if (t < to) {
                    hop[0] = i;
                    float p = (t - from) / (to - from);
                    double height = (i == 2 ? 0.8 : 0.32) * s;
                    return stops[i].method_1019(stops[i + 1].method_1020(stops[i]).method_1021(p))
                            .method_1031(0, height * 4.0 * p * (1 - p), 0);
                }
            }
            return stops[3];
        }

        /** Lid opening angle. */
        private float lid(float t, int hop) {
            if (t < RISE) return 0;
            if (t < HOPS[0]) return 0.28f * (float) Math.sin(Math.PI * KillCreatures.range(t, RISE, HOPS[0]));
            if (hop != 0 && hop != 1) {
                if (t < LUNGE) return 0;
                if (t < 1.1500001f) return 1.75f * Easing.outCubic(KillCreatures.range(t, LUNGE, 1.09f));
                if (t < BITE) return 1.75f * (1 - KillCreatures.range(t, 1.1500001f, BITE));
                if (t < BURP) return 0.06f + 0.16f * (float) Math.abs(Math.sin((t - BITE) * 13))
                        * (1 - KillCreatures.range(t, 1.6500001f, BURP));
                return 0.7f * (float) Math.sin(Math.PI * KillCreatures.range(t, BURP, 2.27f));
            }
            return 0.18f * (float) Math.sin(Math.PI * KillCreatures.range(t, HOPS[hop * 2], HOPS[hop * 2 + 1]));
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float t, float interp) {
            float scale = s * SIZE;
            int[] hop = new int[1];
            class_243 spot = where(t, hop);
            float lid = lid(t, hop[0]);
            double buried = 0.9375f * scale * (1 - Easing.outCubic(KillCreatures.range(t, 0, RISE))
                    + Easing.smooth(KillCreatures.range(t, SINK, 2.85f)));
            // Squash on each landing, stretch during each hop.
            float squash = 0;
            for (int i = 0; i < 3; i++) {
                squash += 0.2f * (float) Math.sin(Math.PI
                        * KillCreatures.range(t, HOPS[i * 2 + 1], HOPS[i * 2 + 1] + 0.14f));
            }
            if (hop[0] >= 0) {
                squash -= 0.12f * (float) Math.sin(Math.PI
                        * KillCreatures.range(t, HOPS[hop[0] * 2], HOPS[hop[0] * 2 + 1]));
            }
            float chew = t > BITE && t < BURP ? (float) Math.sin((t - BITE) * 13) : 0;
            float swell = t > BITE ? 0.08f * (1 - KillCreatures.range(t, BURP, 2.3500001f)) : 0;
            float lean = hop[0] == 2 ? -0.35f * (float) Math.sin(Math.PI * KillCreatures.range(t, LUNGE, BITE)) : 0;
            float[] m = KillCreatures.mulM(KillCreatures.euler(yaw, lean, 0.07f * chew),
                    new float[]{1 + squash * 0.5f + swell, 0, 0, 0, 1 - squash + swell * 0.5f, 0, 0, 0,
                            1 + squash * 0.5f + swell});
            class_243 pos = spot.method_1031(0, -buried, 0);
            if (t < 1.24f) {
                // The victim is pulled into the box and shrinks.
                float p = KillCreatures.range(t, 1.0600001f, 1.24f);
                float g = p * p;
                class_243 mouth = KillCreatures.at(pos, m, scale, 0, 7, 0);
                float ls = 1 - 0.96f * g;
                class_243 centre = b.origin.method_1031(0, b.height * 0.55, 0).method_35590(mouth, g);
                victim.draw(ctx, centre.method_1031(0, -b.height * ls * 0.55, 0), ls, 0.39f * g, g * 1.89f,
                        -0.38f * g, p, Double.NEGATIVE_INFINITY);
            }
            if (t < 2.8999999f) {
                BOX.draw(ctx, pos, m, scale, 1);
                LID.draw(ctx, pos, m, scale, 1, KillCreatures.pitchX(-lid), 0, HINGE_Y, HINGE_Z, 0);
                if (lid > 0.6f) {
                    // Tongue lolling out while the lid is wide open.
                    float out = KillCreatures.range(lid, 0.6f, 1.6f);
                    float wag = (float) Math.sin(t * 16) * 1.5f;
                    float[][] knots = {{0, 4.5f, -2}, {0, 7.5f, 2}, {wag * 0.4f, 10.5f, 5.5f},
                            {wag, 10 + 1.5f * out, 7 + 3 * out},
                            {wag * 1.4f, 8 + 3 * out, 7.5f + 5.5f * out}};
                    class_243[] pts = new class_243[knots.length];
                    float[] rad = new float[knots.length];
                    for (int i = 0; i < knots.length; i++) {
                        pts[i] = KillCreatures.at(pos, m, scale, knots[i][0], knots[i][1], knots[i][2]);
                        rad[i] = scale * PX * (i == knots.length - 1 ? 1.6f : 2.2f);
                    }
                    KillCreatures.chain(ctx, pts, rad, new class_243(m[0], m[3], m[6]), PX * scale,
                            (face, u, v, su, sv) -> KillCreatures.grain(u == su / 2 && face == 2
                                    ? KillCreatures.mul(-2594176, 0.82f) : -2594176, u, v, KillCreatures.segment), 1);
                }
                if (lid > 0.08f && t < BITE) {
                    for (int side = -1; side <= 1; side += 2) {
                        class_243 e = KillCreatures.at(pos, m, scale, side * 2.5f, 10.5f, 5.5f);
                        ctx.sprite(Sprite.GLOW, e.field_1352, e.field_1351, e.field_1350, 0.22f * scale,
                                0, Colors.fade(-15814, 0.8f));
                    }
                }
            }
            if (!risen && t >= 0.02f) {
                risen = true;
                dirt(start, s, 24);
            }
            for (int i = 0; i < 3; i++) {
                if (!landed[i] && t >= HOPS[i * 2 + 1] && i < 2) {
                    landed[i] = true;
                    dirt(stops[i + 1], s * 0.6f, 8);
                }
            }
            if (!bitten && t >= BITE) {
                bitten = true;
                CameraFx.shake(0.5f * k.shake());
                dirt(base, s, 14);
            }
            if (!burped && t >= 2.0f) {
                burped = true;
                // Coins and a puff out of the open lid.
                class_243 gullet = KillCreatures.at(pos, m, scale, 0, 12, 4);
                for (int i = 0; i < 26; i++) {
                    class_243 d = KillCreatures.randomDir();
                    boolean coin = i % 3 != 0;
                    Fx.spawn().at(gullet.field_1352, gullet.field_1351, gullet.field_1350)
                            .vel(d.field_1352 * 2.2 * s, 2.5 + Math.abs(d.field_1351) * 2.5 * s, d.field_1350 * 2.2 * s)
                            .gravity(9).drag(0.97f)
                            .sprite(coin ? Sprite.SQUARE : Sprite.SMOKE).additive(false)
                            .size((coin ? 0.075f : 0.2f) * s, (coin ? 0.06f : 0.35f) * s)
                            .spin(KillCreatures.R.nextFloat() * 6, 6).life(coin ? 1.1f : 0.6f)
                            .color(coin ? (KillCreatures.R.nextBoolean() ? -11446 : -1529558) : -2567484)
                            .fade(0, 0.3f).collide();
                }
            }
            if (!sunk && t >= SINK) {
                sunk = true;
                dirt(base, s, 22);
            }
        }

        private static void dirt(class_243 at, float scale, int count) {
            for (int i = 0; i < count; i++) {
                double a = KillCreatures.R.nextDouble() * Math.PI * 2;
                double speed = 0.8 + KillCreatures.R.nextDouble() * 1.8;
                Fx.spawn().at(at.field_1352 + Math.cos(a) * 0.5 * scale, at.field_1351 + 0.05,
                                at.field_1350 + Math.sin(a) * 0.5 * scale)
                        .vel(Math.cos(a) * speed * scale, (2.5 + KillCreatures.R.nextDouble() * 2.5) * scale,
                                Math.sin(a) * speed * scale)
                        .gravity(13).drag(0.97f).sprite(Sprite.SQUARE).additive(false)
                        .size((0.07f + KillCreatures.R.nextFloat() * 0.05f) * scale, 0.04f * scale)
                        .spin(KillCreatures.R.nextFloat() * 6, (KillCreatures.R.nextFloat() - 0.5f) * 8)
                        .life(0.8f + KillCreatures.R.nextFloat() * 0.4f)
                        .color(Colors.lerp(-9745877, -7574971, KillCreatures.R.nextFloat())).fade(0, 0.3f).collide();
            }
        }
    }

    // ---- helpers ------------------------------------------------------------------

    private static void smoke(class_243 at, float scale, int count) {
        for (int i = 0; i < count; i++) {
            class_243 d = randomDir();
            Fx.spawn().at(at.field_1352 + d.field_1352 * 0.3 * scale, at.field_1351 + Math.abs(d.field_1351) * 0.4 * scale,
                            at.field_1350 + d.field_1350 * 0.3 * scale)
                    .vel(d.field_1352 * 1.6 * scale, 0.4 + Math.abs(d.field_1351) * 1.2 * scale, d.field_1350 * 1.6 * scale)
                    .drag(0.86f).gravity(-0.8f).sprite(Sprite.SMOKE).additive(false)
                    .size((0.3f + R.nextFloat() * 0.25f) * scale, 0.55f * scale)
                    .spin(R.nextFloat() * 6, (R.nextFloat() - 0.5f) * 3).life(0.55f + R.nextFloat() * 0.4f)
                    .color(Colors.lerp(-4604732, -1183757, R.nextFloat()))
                    .fade(0.02f, 0.4f);
        }
    }
}
