/*
 * Builds five scripted death animations as Shapes.Shape subclasses. Each one takes a kill,
 * computes its fixed geometry in the constructor, and then redraws the whole scene on every draw
 * call from the age it is given. One-shot events use boolean latches that fire the first time age
 * passes a threshold: camera shake, Fx particles, debris, sounds, blowing apart or dropping.
 * Pieces and Shards hold the simple rigid-body and loose-cube physics, and some scenes step them
 * forward by the frame dt capped at 0.05. Because latches never reset and physics builds up across
 * calls, the scenes expect age to rise from call to call.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Sounds;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Debris;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.class_243;
import net.minecraft.class_4588;

/** Scripted kill scenes: lightning barrage, black hole, cleave, meteor and rune. */
final class KillScenes {
  /**
   * Not instantiable; the helpers and nested scene classes are reached through the class itself.
   */
  private KillScenes() {}

  /**
   * One unseeded Random is shared by every helper and scene, so each kill looks different. Barrage
   * draws a seed from it to get a repeatable stream of its own.
   */
  private static final Random R = new Random();
  /**
   * World up, (0, 1, 0). It is used to build frames and as the ring axis in Rune.
   */
  private static final class_243 UP = new class_243(0.0, 1.0, 0.0);

  /**
   * Turns "(t - start) / span" into a progress fraction. For example, (0.6 - 0.4) / 0.4 = 0.5, and
   * anything outside the span pins to 0 or 1. A NaN input comes back as NaN, because Math.max and
   * Math.min pass NaN through.
   */
  private static float clamp01(float v) {
    return Math.max(0f, Math.min(1f, v));
  }

  /** Uniformly distributed unit vector. */
  private static class_243 randomDir() {
    // Draws the height y uniformly in [-1, 1) and the azimuth uniformly, then puts the vector on
    // the unit circle at that height with radius sqrt(1 - y²). By the sphere's equal-area
    // property, a uniform height gives directions that are uniform over the sphere.
    final double y = R.nextDouble() * 2.0 - 1.0;
    final double a = R.nextDouble() * Math.PI * 2.0;
    final double r = Math.sqrt(1.0 - y * y);
    return new class_243(r * Math.cos(a), y, r * Math.sin(a));
  }

  /** Horizontal unit direction, falling back to +Z when the input is vertical. */
  private static class_243 flat(class_243 v) {
    // Keeps the x and z components and zeroes y. If the result falls under the 1e-6 threshold, for
    // example for an input straight up or down, the fixed (0, 0, 1) is returned instead.
    final class_243 h = new class_243(v.field_1352, 0.0, v.field_1350);
    return h.method_1027() < 1e-6 ? new class_243(0.0, 0.0, 1.0) : h.method_1029();
  }

  /** A body counts as humanoid when it is about 30.7 voxels tall. */
  static boolean humanoid(Voxels.Body body) {
    // Height divided by pixel gives the height in voxels, and anything within 0.6 of 30.7 counts.
    // With pixel 0.06, a height of 1.842 gives 30.7 and passes, while 1.8 gives 30.0 and fails.
    // The same 30.7 reference scales the player model in Barrage.
    return Math.abs(body.height / body.pixel - 30.7f) < 0.6f;
  }

  /**
   * Returns nine floats indexed [row * 3 + col], taking angles in radians. With all angles zero
   * the result is the identity. Column 2 is (sin yaw·cos pitch, −sin pitch, cos yaw·cos pitch),
   * and it turns with yaw then pitch.
   */
  private static float[] euler(float yaw, float pitch, float roll) {
    final float cy = (float) Math.cos(yaw);
    final float sy = (float) Math.sin(yaw);
    final float cp = (float) Math.cos(pitch);
    final float sp = (float) Math.sin(pitch);
    final float cr = (float) Math.cos(roll);
    final float sr = (float) Math.sin(roll);
    return new float[] {cy * cr + sy * sp * sr, -cy * sr + sy * sp * cr, sy * cp, cp * sr, cp * cr, -sp,
        -sy * cr + cy * sp * sr, sy * sr + cy * sp * cr, cy * cp};
  }

  /** Cube whose half-axes are the columns of the rotation matrix, scaled per axis. */
  private static void box(Shapes.Ctx ctx, double x, double y, double z, float[] m, float hx, float hy, float hz,
      int color) {
    // Passes column 0 of m scaled by hx, column 1 by hy and column 2 by hz as the three half-axes
    // of the cube. Meteor calls this with one shared matrix for every rock cell, so all cells turn
    // together with the rock.
    ctx.cube(x, y, z, m[0] * hx, m[3] * hx, m[6] * hx, m[1] * hy, m[4] * hy, m[7] * hy, m[2] * hz, m[5] * hz,
        m[8] * hz, color);
  }

  /** Horizontal arc with a faint wide halo under the core line. */
  private static void arc(Shapes.Ctx ctx, class_243 c, double r, double a0, double a1, float w, int color) {
    // Draws nothing when the radius is at most 0.001 or the top byte of color (color >>> 24) is
    // below 2.
    if (r <= 0.001 || color >>> 24 < 2) return;
    // The segment count grows with the swept angle and with the radius, with a floor of 6. A full
    // turn at r = 1.6 gives (int)(2π × 25.6) = 160 segments. At r = 0.1 the factor stays at 8,
    // giving 50.
    final int n = Math.max(6, (int) (Math.abs(a1 - a0) * Math.max(8.0, r * 16.0)));
    final int halo = Colors.fade(color, 0.25f);
    double px = c.field_1352 + Math.cos(a0) * r;
    double pz = c.field_1350 + Math.sin(a0) * r;
    // The previous point starts at a0 and is carried forward, so n segments join end to end. When
    // a1 < a0 the arc is swept backwards, which Rune uses for its counter-rotating ring.
    for (int i = 1; i <= n; i++) {
      final double a = a0 + (a1 - a0) * i / n;
      final double x = c.field_1352 + Math.cos(a) * r;
      final double z = c.field_1350 + Math.sin(a) * r;
      // The wide halo, 3.2 times the width and faded to 25%, is drawn before the core stroke for
      // each segment.
      ctx.ribbon(px, c.field_1351, pz, x, c.field_1351, z, w * 3.2f, w * 3.2f, halo, halo);
      ctx.ribbon(px, c.field_1351, pz, x, c.field_1351, z, w, w, color, color);
      px = x;
      pz = z;
    }
  }

  /**
   * Draws one straight ribbon between two points on a horizontal circle at the height of c, with
   * no halo. Rune joins chords spaced 2π/3 apart into triangles and chords spaced π/2 apart into a
   * square.
   */
  private static void chord(Shapes.Ctx ctx, class_243 c, double r, double a0, double a1, float w, int color) {
    ctx.ribbon(c.field_1352 + Math.cos(a0) * r, c.field_1351, c.field_1350 + Math.sin(a0) * r,
        c.field_1352 + Math.cos(a1) * r, c.field_1351, c.field_1350 + Math.sin(a1) * r, w, w, color, color);
  }

  /** Draws 3-4 strokes between cells of a 3x3 grid, chosen by a hash of the seed. */
  private static void glyph(Shapes.Ctx ctx, int seed, class_243 at, class_243 u, class_243 v, float size, float w,
      int color) {
    // Scrambles the seed with wrapping int multiplications and xor-shifts, so consecutive seeds
    // such as seed + i give different stroke patterns. Overflow here is ordinary two's-complement
    // wrap.
    final int mix = seed * -1640531535 + 2135587861;
    final int hashed = (mix ^ mix >>> 15) * 739982445;
    int h = hashed ^ hashed >>> 12;
    // Bit 7 of the hash chooses 3 or 4 strokes.
    final int strokes = 3 + (h >>> 7 & 1);
    // floorMod keeps the start cell in 0..8 even when h is negative.
    int from = Math.floorMod(h, 9);
    for (int i = 0; i < strokes; i++) {
      // Advances h with a wrapping linear congruential step, so each stroke reads fresh bits.
      h = h * 1103515245 + 12345;
      int to = Math.floorMod(h >>> 8, 9);
      // Stops a stroke from being zero length by moving the end four cells on. For example, from 4
      // with to 4 gives 8.
      if (to == from) to = (to + 4) % 9;
      // Bit 16 decides whether this stroke continues from the previous end or starts at another
      // hashed cell. If that start equals the end, it moves two cells on, which can never land
      // back on to.
      int begin = (h & 0x10000) != 0 ? from : Math.floorMod(h >>> 20, 9);
      if (begin == to) begin = (begin + 2) % 9;
      // Cell k sits at column k % 3 − 1 and row k / 3 − 1, each in −1..1. Columns are spaced size
      // × 0.5 along u and rows size × 0.62 along v. Cell 5 maps to (+1, 0), which is at plus
      // u·0.5·size.
      ctx.ribbon(at.method_1019(u.method_1021((begin % 3 - 1) * size * 0.5))
              .method_1019(v.method_1021((begin / 3 - 1) * size * 0.62)),
          at.method_1019(u.method_1021((to % 3 - 1) * size * 0.5))
              .method_1019(v.method_1021((to / 3 - 1) * size * 0.62)), w, w, color, color);
      // The end becomes the next start even when this stroke began elsewhere, so the next
      // connected stroke continues from its end.
      from = to;
    }
  }

  /** Splits a voxel body into rigid pieces that can be moved and rotated independently. */
  static final class Pieces {
    /**
     * Body whose voxel layout and base positions the pieces are built from.
     */
    final Voxels.Body b;
    /**
     * Number of distinct groups seen. Piece indices run from 0 to count − 1.
     */
    final int count;
    /**
     * Piece index of each voxel, indexed like the voxel arrays of b.
     */
    final int[] piece;
    /**
     * Group id (0..63) of each piece, in order of first appearance.
     */
    final int[] kind;
    /**
     * Each voxel's offset from its piece's centroid in the unrotated pose. Together with rot it
     * rebuilds the world position.
     */
    final float[] ox;
    final float[] oy;
    final float[] oz;
    /**
     * Piece centroids in world space. They start at the voxel average and are moved by step and by
     * the scenes.
     */
    final double[] px;
    final double[] py;
    final double[] pz;
    /**
     * Linear velocity per piece, in world units per second.
     */
    final float[] vx;
    final float[] vy;
    final float[] vz;
    /**
     * Angular velocity per piece, as a rotation vector (axis times rad/s) consumed by rotate.
     */
    final float[] wx;
    final float[] wy;
    final float[] wz;
    /**
     * Per-piece 3×3 rotation indexed [row * 3 + col]. It starts as the identity and multiplies the
     * offsets in x, y, z and cube.
     */
    final float[][] rot;
    /**
     * Half a voxel edge. It is used as cube half-size and to find a piece's lowest point.
     */
    final float half;
    /**
     * a0, b0 and q0 are the unrotated half-axes of a voxel cube: right and forward keep only their
     * x and z components, and the vertical axis is b0. All three are scaled by half.
     */
    private final float[] a0;
    private final float[] b0;
    private final float[] q0;

    /**
     * groups needs at least b.count entries. Their values are clamped to 0..63, so ids of 64 or
     * more merge into 63 and negative ids merge into 0.
     */
    Pieces(Voxels.Body b, int[] groups) {
      this.b = b;
      half = b.pixel * 0.5f;
      final int n = b.count;
      piece = new int[n];
      // Maps group id to piece index, with −1 meaning not yet seen. Its 64 slots match the clamp
      // range.
      final int[] slot = new int[64];
      Arrays.fill(slot, -1);
      final int[] kinds = new int[64];
      int used = 0;
      for (int i = 0; i < n; i++) {
        final int g = Math.max(0, Math.min(63, groups[i]));
        // A group's first voxel takes the next piece index. For example, groups [3, 1, 3] give
        // piece [0, 1, 0] and kind [3, 1].
        if (slot[g] < 0) {
          slot[g] = used;
          kinds[used++] = g;
        }
        piece[i] = slot[g];
      }
      this.count = used;
      kind = Arrays.copyOf(kinds, used);
      px = new double[used];
      py = new double[used];
      pz = new double[used];
      vx = new float[used];
      vy = new float[used];
      vz = new float[used];
      wx = new float[used];
      wy = new float[used];
      wz = new float[used];
      rot = new float[used][];
      final int[] members = new int[used];
      // Sums member positions so the next loop can divide them into centroids.
      for (int i = 0; i < n; i++) {
        final int p = piece[i];
        px[p] += b.x[i];
        py[p] += b.y[i];
        pz[p] += b.z[i];
        members[p]++;
      }
      for (int p = 0; p < used; p++) {
        // Every piece has at least one member by construction. The Math.max(1, ...) only guards
        // the division.
        px[p] /= Math.max(1, members[p]);
        py[p] /= Math.max(1, members[p]);
        pz[p] /= Math.max(1, members[p]);
        rot[p] = new float[] {1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
      }
      ox = new float[n];
      oy = new float[n];
      oz = new float[n];
      // Offsets are measured from the centroid, so rotating rot spins each piece about its own
      // centre of mass.
      for (int i = 0; i < n; i++) {
        final int p = piece[i];
        ox[i] = (float) (b.x[i] - px[p]);
        oy[i] = (float) (b.y[i] - py[p]);
        oz[i] = (float) (b.z[i] - pz[p]);
      }
      // The y components of right and forward are dropped, which keeps the voxel cubes upright at
      // rest.
      a0 = new float[] {(float) b.right.field_1352 * half, 0f, (float) b.right.field_1350 * half};
      b0 = new float[] {0f, half, 0f};
      q0 = new float[] {(float) b.forward.field_1352 * half, 0f, (float) b.forward.field_1350 * half};
    }

    /** Humanoids split into head, torso, arms and legs; other bodies into head and four quadrants. */
    static int[] limbs(Voxels.Body body) {
      // Returns one group id per voxel, ready to pass to the constructor.
      final int[] groups = new int[body.count];
      final boolean humanoid = KillScenes.humanoid(body);
      for (int i = 0; i < body.count; i++) {
        // lr and lu are converted into voxel units so the thresholds below are in voxels.
        final float right = body.lr[i] / body.pixel;
        final float up = body.lu[i] / body.pixel;
        if (humanoid) {
          // The checks are ordered, so the first match wins. Up ≥ 24 is the head (0), right ≥ 4 is
          // group 2, right ≤ −4 is group 3, below 12 up splits by side into 4 and 5, and the rest
          // is 1. A voxel at right 5, up 26 therefore joins the head, not an arm.
          if (up >= 24f) groups[i] = 0;
          else if (right >= 4f) groups[i] = 2;
          else if (right <= -4f) groups[i] = 3;
          else if (up < 12f) groups[i] = right >= 0f ? 4 : 5;
          else groups[i] = 1;
        } else if (body.hy[i] > 0.7f) {
          groups[i] = 0;
        } else {
          groups[i] = 1 + (body.lr[i] >= 0f ? 0 : 1) + (body.lf[i] >= 0f ? 0 : 2);
        }
      }
      return groups;
    }

    /**
     * Rebuilds the world position as the piece centroid plus row 0 of rot times the stored offset.
     * y and z do the same with rows 1 and 2.
     */
    double x(int i) {
      final float[] m = rot[piece[i]];
      return px[piece[i]] + m[0] * ox[i] + m[1] * oy[i] + m[2] * oz[i];
    }

    double y(int i) {
      final float[] m = rot[piece[i]];
      return py[piece[i]] + m[3] * ox[i] + m[4] * oy[i] + m[5] * oz[i];
    }

    double z(int i) {
      final float[] m = rot[piece[i]];
      return pz[piece[i]] + m[6] * ox[i] + m[7] * oy[i] + m[8] * oz[i];
    }

    /**
     * Gives the rotated offset alone, without the centroid, so the caller can add its own base
     * point.
     */
    void offset(int i, float[] out) {
      final float[] m = rot[piece[i]];
      out[0] = m[0] * ox[i] + m[1] * oy[i] + m[2] * oz[i];
      out[1] = m[3] * ox[i] + m[4] * oy[i] + m[5] * oz[i];
      out[2] = m[6] * ox[i] + m[7] * oy[i] + m[8] * oz[i];
    }

    /**
     * Same as the full overload, with the trailing flag false.
     */
    void cube(Shapes.Ctx ctx, int i, double x, double y, double z, float scale, float[] extra, int color) {
      cube(ctx, i, x, y, z, scale, extra, color, false);
    }

    /**
     * Turns the three voxel half-axes by the piece's rot and multiplies them by scale, where 1 is
     * the full voxel and 0 shrinks it to a point. It then hands them to ctx.cube together with
     * flag. Cleave passes flag as true.
     */
    void cube(Shapes.Ctx ctx, int i, double x, double y, double z, float scale, float[] extra, int color,
        boolean flag) {
      final float[] m = rot[piece[i]];
      float ax = (m[0] * a0[0] + m[1] * a0[1] + m[2] * a0[2]) * scale;
      float ay = (m[3] * a0[0] + m[4] * a0[1] + m[5] * a0[2]) * scale;
      float az = (m[6] * a0[0] + m[7] * a0[1] + m[8] * a0[2]) * scale;
      float bx = (m[0] * b0[0] + m[1] * b0[1] + m[2] * b0[2]) * scale;
      float by = (m[3] * b0[0] + m[4] * b0[1] + m[5] * b0[2]) * scale;
      float bz = (m[6] * b0[0] + m[7] * b0[1] + m[8] * b0[2]) * scale;
      float cx = (m[0] * q0[0] + m[1] * q0[1] + m[2] * q0[2]) * scale;
      float cy = (m[3] * q0[0] + m[4] * q0[1] + m[5] * q0[2]) * scale;
      float cz = (m[6] * q0[0] + m[7] * q0[1] + m[8] * q0[2]) * scale;
      // An optional extra matrix, in the same [row * 3 + col] layout, is applied after the piece
      // rotation, so the axes become extra · rot · axis.
      if (extra != null) {
        final float[] a = {ax, ay, az};
        ax = extra[0] * a[0] + extra[1] * a[1] + extra[2] * a[2];
        ay = extra[3] * a[0] + extra[4] * a[1] + extra[5] * a[2];
        az = extra[6] * a[0] + extra[7] * a[1] + extra[8] * a[2];
        final float[] bb = {bx, by, bz};
        bx = extra[0] * bb[0] + extra[1] * bb[1] + extra[2] * bb[2];
        by = extra[3] * bb[0] + extra[4] * bb[1] + extra[5] * bb[2];
        bz = extra[6] * bb[0] + extra[7] * bb[1] + extra[8] * bb[2];
        final float[] c = {cx, cy, cz};
        cx = extra[0] * c[0] + extra[1] * c[1] + extra[2] * c[2];
        cy = extra[3] * c[0] + extra[4] * c[1] + extra[5] * c[2];
        cz = extra[6] * c[0] + extra[7] * c[1] + extra[8] * c[2];
      }
      ctx.cube(x, y, z, ax, ay, az, bx, by, bz, cx, cy, cz, color, flag);
    }

    /** Integrates the active pieces and bounces them off the ground level. */
    void step(float dt, float gravity, double ground, boolean[] active, float scale) {
      // Semi-implicit Euler: gravity changes vy before the position moves, so the new velocity is
      // used in the same step. Inactive pieces keep their pose and velocities.
      for (int p = 0; p < count; p++) {
        if (!active[p]) continue;
        vy[p] -= gravity * dt;
        px[p] += vx[p] * dt;
        py[p] += vy[p] * dt;
        pz[p] += vz[p] * dt;
        // Spins each piece by its angular velocity times dt, applied on the world side of the
        // existing rotation.
        rotate(rot[p], wx[p] * dt, wy[p] * dt, wz[p] * dt);
      }
      // A second pass finds each piece's lowest voxel bottom (y − half), using the rotations just
      // updated.
      final double[] lowest = new double[count];
      Arrays.fill(lowest, Double.MAX_VALUE);
      for (int i = 0; i < b.count; i++) {
        final int p = piece[i];
        if (!active[p]) continue;
        final double bottom = y(i) - half;
        if (bottom < lowest[p]) lowest[p] = bottom;
      }
      // Pieces with no active voxels or already above ground are skipped. Penetrating pieces are
      // lifted by exactly the overlap, so their lowest voxel bottom rests on ground.
      for (int p = 0; p < count; p++) {
        if (!active[p] || lowest[p] == Double.MAX_VALUE || lowest[p] >= ground) continue;
        py[p] += ground - lowest[p];
        // A piece landing faster than 1.5 downward bounces with 28% of its speed, so vy −4 becomes
        // 1.12. It also loses 40% of its horizontal speed and part of its spin, and a smoke puff
        // scaled by scale spawns under its centroid.
        if (vy[p] < -1.5f) {
          vy[p] = -vy[p] * 0.28f;
          vx[p] *= 0.6f;
          vz[p] *= 0.6f;
          wx[p] *= 0.5f;
          wy[p] *= 0.6f;
          wz[p] *= 0.5f;
          Fx.spawn().at(px[p], ground + 0.05, pz[p]).vel(0.0, 0.3, 0.0).drag(0.9f).sprite(Sprite.SMOKE)
              .additive(false).size(0.2f * scale, 0.5f * scale).life(0.6f).color(1434482800).fade(0.05f, 0.7f);
        } else {
          // A slow contact removes downward speed and damps the rest by exp(−5·dt). At dt = 0.05
          // that is about 0.78 per step, so speeds halve roughly every 0.14 s of contact.
          vy[p] = Math.max(0f, vy[p]);
          final float damp = (float) Math.exp(-5f * dt);
          vx[p] *= damp;
          vz[p] *= damp;
          wx[p] *= damp;
          wy[p] *= damp;
          wz[p] *= damp;
        }
      }
    }

    /** Pre-multiplies the matrix by a rotation of the given rotation vector (axis times angle). */
    static void rotate(float[] m, float x, float y, float z) {
      // The length of the rotation vector is the angle. Below 1e-6 the matrix is left alone, which
      // also avoids dividing by zero when normalising.
      final float angle = (float) Math.sqrt(x * x + y * y + z * z);
      if (angle < 1e-6f) return;
      // Builds R from the unit axis and angle with Rodrigues' rotation formula.
      final float ux = x / angle;
      final float uy = y / angle;
      final float uz = z / angle;
      final float c = (float) Math.cos(angle);
      final float sn = (float) Math.sin(angle);
      final float k = 1f - c;
      final float r00 = k * ux * ux + c;
      final float r01 = k * ux * uy - sn * uz;
      final float r02 = k * ux * uz + sn * uy;
      final float r10 = k * ux * uy + sn * uz;
      final float r11 = k * uy * uy + c;
      final float r12 = k * uy * uz - sn * ux;
      final float r20 = k * ux * uz - sn * uy;
      final float r21 = k * uy * uz + sn * ux;
      final float r22 = k * uz * uz + c;
      // m is overwritten in place, so the old values are copied first. Each column of the result
      // is R times the old column, which means m becomes R · m.
      final float[] old = m.clone();
      for (int i = 0; i < 3; i++) {
        m[i] = r00 * old[i] + r01 * old[3 + i] + r02 * old[6 + i];
        m[3 + i] = r10 * old[i] + r11 * old[3 + i] + r12 * old[6 + i];
        m[6 + i] = r20 * old[i] + r21 * old[3 + i] + r22 * old[6 + i];
      }
    }
  }

  /** Loose cubes with yaw/pitch spin that bounce on a flat floor. */
  static final class Shards {
    /**
     * Number of slots. Barrage sizes this to the voxel count but launches only every
     * debrisStride-th slot.
     */
    final int n;
    final double[] x;
    final double[] y;
    final double[] z;
    final float[] vx;
    final float[] vy;
    final float[] vz;
    final float[] yaw;
    final float[] pitch;
    final float[] wyaw;
    final float[] wpitch;
    /**
     * Only launched slots are integrated. The rest keep zeroed state.
     */
    final boolean[] flying;
    /**
     * Height of the flat floor that shards rest on.
     */
    final double floor;
    final float half;

    Shards(int n, float half, double floor) {
      this.n = n;
      this.half = half;
      this.floor = floor;
      x = new double[n];
      y = new double[n];
      z = new double[n];
      vx = new float[n];
      vy = new float[n];
      vz = new float[n];
      yaw = new float[n];
      pitch = new float[n];
      wyaw = new float[n];
      wpitch = new float[n];
      flying = new boolean[n];
    }

    /**
     * Resets one slot to the given position, velocity and yaw, with pitch at 0. Yaw and pitch
     * rates are drawn independently from [−spin/2, spin/2).
     */
    void launch(int i, double px, double py, double pz, double svx, double svy, double svz, float startYaw,
        float spin) {
      x[i] = px;
      y[i] = py;
      z[i] = pz;
      vx[i] = (float) svx;
      vy[i] = (float) svy;
      vz[i] = (float) svz;
      yaw[i] = startYaw;
      pitch[i] = 0f;
      // Uses the shared KillScenes random, so spin rates differ between runs.
      wyaw[i] = (KillScenes.R.nextFloat() - 0.5f) * spin;
      wpitch[i] = (KillScenes.R.nextFloat() - 0.5f) * spin;
      flying[i] = true;
    }

    /**
     * damp is computed once per call from dt, so every shard in the same step shares one factor.
     */
    void step(float dt, float gravity) {
      final float damp = (float) Math.exp(-6f * dt);
      for (int i = 0; i < n; i++) {
        if (!flying[i]) continue;
        vy[i] -= gravity * dt;
        x[i] += vx[i] * dt;
        y[i] += vy[i] * dt;
        z[i] += vz[i] * dt;
        yaw[i] += wyaw[i] * dt;
        pitch[i] += wpitch[i] * dt;
        // Contact happens when the cube bottom (y − half) goes below the floor. The cube is then
        // placed to rest exactly on it.
        if (y[i] - half < floor) {
          y[i] = floor + half;
          // Hits faster than 1.2 downward bounce with 30% of their speed, so −5 becomes 1.5. They
          // also lose 38% of their horizontal speed and some spin.
          if (vy[i] < -1.2f) {
            vy[i] = -vy[i] * 0.3f;
            vx[i] *= 0.62f;
            vz[i] *= 0.62f;
            wyaw[i] *= 0.6f;
            wpitch[i] *= 0.5f;
          } else {
            // Slow contact stops vertical motion and damps drift and spin by exp(−6·dt) per step.
            vy[i] = 0f;
            vx[i] *= damp;
            vz[i] *= damp;
            wyaw[i] *= damp;
            wpitch[i] *= damp;
            // Settle the pitch onto the nearest quarter turn so resting cubes lie flat.
            final float quarter = 1.5707964f;
            // Nearest multiple of a quarter turn; for example, pitch 1.2 snaps to π/2. Pitch moves
            // toward it by 1 − damp each step, about 26% at dt 0.05.
            final float snapped = Math.round(pitch[i] / quarter) * quarter;
            pitch[i] += (snapped - pitch[i]) * (1f - damp);
          }
        }
      }
    }
  }

  /**
   * Lightning kill. Six bolts are fixed in the constructor and strike at the AT times. Each strike
   * chars the body, and the last one blows it into shards that tumble, bounce and shrink away.
   */
  static final class Barrage extends Shapes.Shape {

    /**
     * Scene length in seconds, passed to Shapes.Shape.
     */
    static final float DUR = 3.8f;
    /**
     * Strike times in seconds. Index e also selects bolts, branches and struck, and the last
     * entry, 1.13, is the finale that triggers blowApart.
     */
    static final float[] AT = {0.12f, 0.34f, 0.52f, 0.67f, 0.80f, 1.13f};

    /**
     * Colour blended into each voxel by up to 85% of its charL.
     */
    private static final int CHAR = -15461865;

    final KillVoxels.Kill kill;
    final Voxels.Body body;
    final float s, half;
    final float volume;
    final double floor;
    /**
     * Step between simulated voxels, chosen to keep about 260 shards. For example, 1000 voxels
     * give (1000 + 259) / 260 = 4, so 250 shards.
     */
    final int debrisStride;

    private final KillPlayerSkin skin;
    private final KillShowcase.Puppet player;
    /**
     * Drawn once from R. It seeds the bolt shapes in the constructor and the per-frame jitter
     * stream in drawScene.
     */
    final long seed = R.nextLong();

    /**
     * Set by blowApart. From then on drawScene draws shards instead of the intact body.
     */
    boolean burst;
    /**
     * Per-strike latch, so strike runs once for each entry of AT.
     */
    final boolean[] struck = new boolean[AT.length];
    /**
     * Per-voxel charring in 0..1, raised on every strike and capped at 1.
     */
    final float[] charL;
    /**
     * Per-voxel time at which a shard starts its 0.5 s shrink. Only the strided slots are set.
     */
    final float[] delay;
    final Shards shards;

    /**
     * ice is color mixed toward white by 0.75 with Colors.mixWhite. It is used for the brightest
     * flashes and tints.
     */
    final int color, ice;

    /**
     * Field initialisers run before this body, so bolts and branches already exist here even
     * though they are declared further down. feet must be assigned before the bolt loop because
     * every bolt ends at it.
     */
    Barrage(KillVoxels.Kill k, int color, float volume, KillPlayerSkin skin) {
      super(DUR);
      this.kill = k;
      this.body = k.body();
      this.skin = skin;
      this.player = skin == null ? null : skin.model();
      this.s = k.s();
      this.half = body.pixel * 0.5f;
      this.color = color;
      this.volume = volume;
      this.ice = Colors.mixWhite(color, 0.75f);
      // Only about 260 voxels are simulated as shards; the rest are skipped.
      this.debrisStride = Math.max(1, (body.count + 259) / 260);
      this.floor = KillVoxels.ground(k.pos());

      // Ground point under the body, 0.02 above the floor. Every strike, wave and spark is centred
      // here.
      this.feet = new class_243(body.origin.field_1352, floor + 0.02, body.origin.field_1350);
      // A private Random seeded from seed, so the bolts depend only on seed and not on other uses
      // of R.
      Random gen = new Random(seed);
      for (int i = 0; i < AT.length; i++) {
        final boolean last = i == AT.length - 1;
        // Steps each strike around the victim by 2.399963 rad and widens the radius by 0.24·s per
        // strike. Strike 2, for example, starts 1.56·s out at angle 4.80 rad and 9.66·s high,
        // while the last starts 19·s up.
        final double ang = i * 2.399963;
        final double r = (1.08 + i * 0.24) * s;
        final class_243 top = feet.method_1031(Math.cos(ang) * r, (last ? 19.0 : 7.8 + i * 0.93) * s,
            Math.sin(ang) * r);
        // Jagged path from top to feet, passing 5 for the last bolt and 4 for the others, with a
        // spread of 22% of the top-to-feet distance.
        final List<class_243> bolt = KillStrikes.jagged(top, feet, last ? 5 : 4, top.method_1022(feet) * 0.22, gen);
        bolts.add(bolt);
        // The branch starts at point 22 of the last bolt and point 11 of the others. This needs
        // jagged to return more points than that, or get throws.
        final class_243 tip = bolt.get(last ? 22 : 11);
        // The branch runs to a grazing point 1 rad further around, at 1.41 times the radius and
        // 0.24·s above the feet.
        final class_243 graze = feet.method_1031(Math.cos(ang + 1.0) * r * 1.41, 0.24 * s,
            Math.sin(ang + 1.0) * r * 1.41);
        branches.add(KillStrikes.jagged(tip, graze, 3, s * 0.76, gen));
      }
      // Two fixed extra bolts used only by drawFinale. Both end at feet.
      closingBolts = List.of(
          KillStrikes.jagged(feet.method_1031(-3.3 * s, 10.4 * s, 1.8 * s), feet, 4, 2.3 * s, gen),
          KillStrikes.jagged(feet.method_1031(2.77 * s, 7.8 * s, -1.8 * s), feet, 4, 1.9 * s, gen));
      // Ground forks for the finale discharge, built from the same seeded generator.
      finaleGround = KillStormFlash.groundForks(feet, 4.1f * s, 10, gen);

      charL = new float[body.count];
      delay = new float[body.count];
      // Sized to the voxel count, so a shard slot index equals its voxel index.
      shards = new Shards(body.count, half, floor);
    }

    /**
     * One jagged path per AT entry, in strike order.
     */
    final List<List<class_243>> bolts = new ArrayList<>();
    final List<List<class_243>> branches = new ArrayList<>();
    private final List<List<class_243>> closingBolts;
    private final List<List<class_243>> finaleGround;

    /**
     * Assigned in the constructor before bolts are built.
     */
    final class_243 feet;

    @Override
    protected void draw(Shapes.Ctx ctx, float age, float partial) {
      // Skin vertices are fetched only while a skin exists and the last strike is still ahead.
      // Otherwise null selects the per-voxel cube path, or the shard path once burst is set.
      drawScene(ctx, skin != null && age < AT[AT.length - 1] ? skin.vertices(ctx) : null, age);
    }

    void drawScene(Shapes.Ctx ctx, class_4588 skinBuffer, float t) {
      // A long frame is capped at 0.05 s so shards cannot leap through the floor in one step.
      final float dt = Math.min(ctx.dt, 0.05f);
      // Reseeded every 35 ms bucket, so the jitter and crackle pattern holds within a bucket and
      // changes between buckets. For example, t = 0.10 falls in bucket 2.
      final Random jit = new Random(seed + (long) (t / 0.035f) * 104729L);

      float flash = 0f;
      // A strike is handled from 71 ms before its time to 0.89 s after it, and ignored outside
      // that window.
      for (int e = 0; e < AT.length; e++) {
        final float dt0 = t - AT[e];
        if (dt0 < -0.071f || dt0 > 0.89f) continue;
        final boolean last = e == AT.length - 1;
        final List<class_243> bolt = bolts.get(e);
        final int col = Colors.lerp(color, ice, e * 0.095f);
        final float w = (last ? 0.202f : 0.055f + 0.010f * e) * s;
        // Leader phase: the channel grows from 1 point to the whole bolt as dt0 runs from −0.071
        // to 0. At dt0 = −0.0355 the input to outCubic is 0.5.
        if (dt0 < 0f) {
          final float grow = Easing.outCubic(KillScenes.clamp01(1f + dt0 / 0.071f));
          KillStormFlash.channel(ctx, bolt, 1 + (int) ((bolt.size() - 1) * grow), w * 0.66f, col, 0.49f, 0.23f);
          continue;
        }
        // strike fires on the first frame at or after the strike time, even if a long frame
        // skipped past it.
        if (!struck[e]) {
          struck[e] = true;
          strike(e, last);
        }
        final float live = last ? 0.157f : 0.083f;
        // Exponential fade with a time constant of 157 ms for the last bolt and 83 ms for the
        // others. At dt0 = 0.083 an ordinary strike is at about 0.37.
        final float fade = (float) Math.exp(-dt0 / live);
        KillStormFlash.returnStroke(ctx, bolt, w, col, fade, 0.21f);
        final List<class_243> branch = branches.get(e);
        KillStormFlash.channel(ctx, branch, branch.size(), w * 0.54f, color, fade * 0.90f, 0.67f);
        if (fade > 0.03f) {
          ctx.sprite(Sprite.PIXEL_STAR, feet.field_1352, feet.field_1351 + 0.25 * s, feet.field_1350,
              (last ? 1.65f : 0.53f + 0.11f * e) * s, e * 0.61f, Colors.fade(ice, fade * 0.8f));
        }
        KillStormFlash.wave(ctx, feet, dt0, last ? 0.86f : 0.44f, (last ? 4.35f : 0.93f + 0.21f * e) * s, col,
            e * 0.48f);
        if (last) drawFinale(ctx, dt0);
        // The strongest fade among active strikes. It sets how much the body jitters and is tinted
        // toward ice.
        flash = Math.max(flash, fade);
      }

      // Until the finale, the intact body is drawn and the method returns before the shard code.
      if (!burst) {
        // Jitter amplitude is proportional to flash, so the body is still between strikes.
        final double jitter = 0.035 * s * flash;
        if (skinBuffer != null) {
          // Places the player model at the origin with a sideways shake and a small lift. Its
          // scale is height / 30.7, the humanoid reference height.
          player.place(body.origin.method_1031(jitter * Math.sin(t * 55.0), flash * 0.09 * s, 0.0), body.right,
              body.forward, body.height / 30.7f, 0.0);
          player.rootPitch = -0.16f * flash;
          player.roll[2] = 0.32f * flash;
          player.roll[3] = -0.37f * flash;
          // Tints the model toward ice by up to 59%, following flash.
          player.look(1f, -1e9, 0f, 0f, Colors.lerp(-1, ice, flash * 0.59f));
          player.draw(skinBuffer, null, ctx.cam);
        } else for (int i = 0; i < body.count; i++) {
          final double px = body.x[i] + (jit.nextDouble() - 0.5) * jitter;
          final double py = body.y[i] + (jit.nextDouble() - 0.5) * jitter * 0.5;
          final double pz = body.z[i] + (jit.nextDouble() - 0.5) * jitter;
          final int charred = Colors.lerp(body.color[i], CHAR, charL[i] * 0.85f);
          final int c = Colors.lerp(charred, ice, flash * 0.85f);
          ctx.cube(px, py, pz, half, body.yaw, 0f, c);
          // During strong flashes, every sixth voxel also gets a glow sprite.
          if (flash > 0.3f && (i % 6) == 0)
            ctx.sprite(Sprite.GLOW, px, py, pz, half * 8f, 0f, Colors.fade(color, 0.4f * flash));
        }
        // In about 60% of frames after 0.05 s, one or two tiny random bolts crackle within 0.3 of
        // the feet, anywhere up the body's height.
        if (t > 0.05f && jit.nextFloat() < 0.6f) {
          for (int k = 0, n = 1 + jit.nextInt(2); k < n; k++) {
            final class_243 a = new class_243(feet.field_1352 + (jit.nextDouble() - 0.5) * 0.6,
                floor + jit.nextDouble() * body.height, feet.field_1350 + (jit.nextDouble() - 0.5) * 0.6);
            final class_243 b = a.method_1031((jit.nextDouble() - 0.5) * 0.6, (jit.nextDouble() - 0.5) * 0.6,
                (jit.nextDouble() - 0.5) * 0.6);
            KillStrikes.bolt(ctx, KillStrikes.jagged(a, b, 3, 0.2, jit), 99, 0.01f * s, color, 0.8f, 0.5f);
          }
        }
        // Nothing below runs before burst is set.
        return;
      }

      // Shards are stepped only when time advanced, so a zero-dt frame redraws the same state.
      if (dt > 0f) shards.step(dt, 15f);
      // Seconds since the final strike. It drives the afterglow and the ground twigs.
      final float u = t - AT[AT.length - 1];
      final float glow = (float) Math.exp(-u / 0.45f);
      final int scorch = Colors.mixWhite(color, 0.48f);
      // Uses the same stride as blowApart, so only launched slots are drawn. Changing either
      // stride alone would draw unlaunched slots.
      for (int i = 0; i < body.count; i += debrisStride) {
        // Shrinks over 0.5 s from delay[i]. The delays fall between 2.45 and 3.23 s, so every
        // shard is gone by about 3.73 s, before DUR.
        final float vanish = KillScenes.clamp01((t - delay[i]) / 0.5f);
        if (vanish >= 1f) continue;
        final int base = Colors.lerp(body.color[i], -13548453, 0.44f + charL[i] * 0.23f);
        // i / debrisStride is the shard's ordinal. Every sixth ordinal glows toward ice and the
        // others toward the mixWhite scorch tint.
        final int c = Colors.lerp(base, (i / debrisStride) % 6 == 0 ? ice : scorch, glow * 0.49f + vanish * 0.27f);
        final float big = (i / debrisStride) % 4 == 0 ? 1.61f : 1.14f;
        final float sc = half * big * (1f - vanish);
        ctx.cube(shards.x[i], shards.y[i], shards.z[i], sc, shards.yaw[i], shards.pitch[i], c);
        if (glow > 0.10f && (i / debrisStride) % 7 == 0)
          ctx.sprite(Sprite.PIXEL_PLUS, shards.x[i], shards.y[i], shards.z[i], sc * 3.6f, 0f,
              Colors.fade(ice, 0.56f * glow));
      }
      // The ground crackle fades linearly to zero over 1.4 s after the finale.
      final float fog = KillScenes.clamp01(1f - u / 1.4f);
      if (fog > 0f && jit.nextFloat() < 0.7f)
        for (int k = 0; k < 2; k++) {
          final double a = jit.nextDouble() * Math.PI * 2, d = (0.6 + jit.nextDouble() * 1.4) * s;
          final class_243 root = feet.method_1031(0.0, 0.03, 0.0);
          final List<class_243> twig = KillStrikes.jagged(root,
              root.method_1031(Math.cos(a) * d, 0.0, Math.sin(a) * d), 3, d * 0.35, jit);
          // Every twig point is flattened to just above the floor, so the crackle lies on the
          // ground.
          for (int n = 0; n < twig.size(); n++)
            twig.set(n, new class_243(twig.get(n).field_1352, floor + 0.035, twig.get(n).field_1350));
          KillStrikes.bolt(ctx, twig, twig.size(), 0.014f * s, color, fog * (0.5f + 0.5f * jit.nextFloat()), 0.6f);
        }
    }

    /**
     * u is the time since the last strike. The two closing bolts start at 38 ms and 105 ms, each
     * fading with a 103 ms time constant.
     */
    private void drawFinale(Shapes.Ctx ctx, float u) {
      for (int i = 0; i < closingBolts.size(); i++) {
        final float p = u - (i == 0 ? 0.038f : 0.105f);
        if (p < 0f) continue;
        final float fade = (i == 0 ? 0.88f : 0.72f) * (float) Math.exp(-p / 0.103f);
        KillStormFlash.returnStroke(ctx, closingBolts.get(i), s * (i == 0 ? 0.108f : 0.081f), color, fade, 0.39f);
      }
      KillStormFlash.groundDischarge(ctx, finaleGround, u, s * 1.36f, ice);
      KillStormFlash.wave(ctx, feet.method_1031(0.0, 0.004, 0.0), u - 0.10f, 0.69f, 2.94f * s, color, -0.46f);
      KillStormFlash.embers(ctx, feet, u, s * 1.40f, color, 43, 0f);
    }

    /**
     * Runs once per strike from drawScene. Its shake, ground glow and spark count all grow on the
     * final strike.
     */
    private void strike(int e, boolean last) {
      final class_243 at = feet;
      CameraFx.shake((last ? 1.37f : 0.30f + e * 0.027f) * kill.shake());
      Fx.spawn().at(at.field_1352, at.field_1351 + 0.01 + e * 0.002, at.field_1350).mode(Fx.Mode.FLAT)
          .sprite(Sprite.GLOW).size((last ? 2.6f : 1.3f) * s, 1f * s).life(last ? 1.8f : 0.8f)
          .color(Colors.withAlpha(color, 0.7f)).fade(0f, 1f).flicker(0.15f);
      // 31 sparks burst on the finale and 9 on ordinary strikes, launched outward and upward from
      // just above the feet.
      final int grains = last ? 31 : 9;
      for (int i = 0; i < grains; i++) {
        final double a = R.nextDouble() * Math.PI * 2, sp = (last ? 3.0 : 1.5) + R.nextDouble() * (last ? 7.0 : 3.5);
        Fx.spawn().at(at.field_1352, at.field_1351 + 0.15, at.field_1350)
            .vel(Math.cos(a) * sp, 1.5 + R.nextDouble() * (last ? 6 : 3), Math.sin(a) * sp)
            .drag(0.9f).gravity(11f).sprite(Sprite.SPARK).size(0.025f * s).streak(0.16f)
            .life(0.35f + R.nextFloat() * 0.4f).color(Colors.mixWhite(color, 0.6f)).collide();
      }
      // Each voxel's charring rises by 0.06 plus a random part (up to 0.22, or 0.5 on the finale)
      // and is capped at 1.
      for (int i = 0; i < body.count; i++)
        charL[i] = Math.min(1f, charL[i] + 0.06f + R.nextFloat() * (last ? 0.5f : 0.22f));

      // A volume of zero silences the strike sounds without touching the visuals.
      if (volume > 0f) {
        if (last) {
          Sounds.playLoud("kill.thunder", 0.86f, volume);
          Sounds.playLoud("hit.zeus", 0.90f, volume * 0.9f);
        } else {
          Sounds.playLoud("hit.zap", 1.05f + R.nextFloat() * 0.4f, volume * 0.75f);
          Sounds.playLoud("kill.thunder", 1.45f + e * 0.06f, volume * 0.45f);
        }
      }
      // strike runs inside the drawScene loop, before the burst check, so the finale frame already
      // draws shards.
      if (last) blowApart();
    }

    /**
     * Launches every debrisStride-th voxel from its current position and gives each one a vanish
     * delay.
     */
    private void blowApart() {
      burst = true;
      final float t1 = AT[AT.length - 1];
      // Shards fly away from a point 0.3 below the feet, so most of them head outward and up.
      final class_243 core = feet.method_1031(0.0, -0.3, 0.0);
      for (int i = 0; i < body.count; i += debrisStride) {
        final class_243 out = new class_243(body.x[i] - core.field_1352, body.y[i] - core.field_1351,
            body.z[i] - core.field_1350).method_1029();
        final double sp = (3.0 + R.nextDouble() * 4.5) * s;
        // Outward speed is 3 to 7.5 times s. The vertical part is cut to 60%, then raised by 2 to
        // 4.5.
        shards.launch(i, body.x[i], body.y[i], body.z[i], out.field_1352 * sp,
            out.field_1351 * sp * 0.6 + 2.0 + R.nextDouble() * 2.5, out.field_1350 * sp, body.yaw, 14f);
        // The shrink starts 1.32 to 2.10 s after the finale.
        delay[i] = t1 + 1.32f + R.nextFloat() * 0.78f;
      }
      // Twelve smoke puffs rise from around the body, plus one flat ripple on the ground.
      for (int i = 0; i < 12; i++)
        Fx.spawn().at(feet.field_1352 + (R.nextDouble() - 0.5) * 0.8,
                feet.field_1351 + 0.3 + R.nextDouble() * body.height * 0.6,
                feet.field_1350 + (R.nextDouble() - 0.5) * 0.8)
            .vel((R.nextDouble() - 0.5) * 0.5, 0.7 + R.nextDouble() * 0.6, (R.nextDouble() - 0.5) * 0.5)
            .drag(0.97f).sprite(Sprite.SMOKE).additive(false).size(0.4f * s, 1.6f * s).life(2.2f)
            .color(-2010107850).fade(0.08f, 0.7f);
      Fx.spawn().at(feet.field_1352, feet.field_1351 + 0.02, feet.field_1350).mode(Fx.Mode.FLAT)
          .sprite(Sprite.RIPPLE).size(0.4f * s, 4.2f * s).life(0.6f).color(Colors.withAlpha(ice, 0.85f))
          .fade(0f, 1f);
    }
  }

  /**
   * Black-hole kill. A tilted vortex opens above the victim, pulls the body in along a spiral
   * until CAPTURE, pinches shut from COLLAPSE, and bursts at BANG.
   */
  static final class BlackHole extends Shapes.Shape {

    /**
     * Times in seconds: FORM opens the hole, COLLAPSE starts the pinch and BANG closes it and
     * explodes.
     */
    static final float DUR = 3.8f;
    static final float FORM = 0.4f;
    static final float COLLAPSE = 2.45f;
    static final float BANG = 2.72f;

    /**
     * PULL starts the spiral and CAPTURE ends it, when the victim is no longer drawn.
     */
    private static final float PULL = 0.46f;
    private static final float CAPTURE = 2.12f;

    /**
     * Palette: VOID and DEEP shade the core sphere, RIM and VIOLET the arms, rings and particles.
     */
    private static final int VOID = -16711421;
    private static final int DEEP = -15398362;
    private static final int RIM = -1778945;
    private static final int VIOLET = -7709441;

    private final KillVoxels.Kill kill;
    private final Voxels.Body body;
    private final KillVictim victim;
    /**
     * dir is ±1, chosen at random. It sets the turning sense of the spiral, arms, core, motes and
     * inflow alike.
     */
    private final float s, dir;
    /**
     * The victim's chest point in disk coordinates (polar radius, angle and height along normal),
     * computed once. The spiral starts from it.
     */
    private final double floor, distance, angle, elevation;
    private final class_243 hole, normal, basisA, basisB;

    private boolean captured, banged;

    BlackHole(KillVoxels.Kill k, KillPlayerSkin skin) {
      super(DUR);
      this.kill = k;
      this.body = k.body();
      this.victim = new KillVictim(body, skin);
      this.s = k.s();
      this.floor = KillVoxels.ground(k.pos());
      // The hole centre sits 0.9·s above the top of the body and 0.5·s out along k.away().
      this.hole = new class_243(body.origin.field_1352, floor, body.origin.field_1350)
          .method_1019(k.away().method_1021(0.50 * s))
          .method_1031(0.0, body.height + 0.90 * s, 0.0);
      final class_243 toward = k.away().method_1021(-1.0);
      // Blends up and the direction toward the victim with weights cos 0.72 and sin 0.72, tipping
      // the disk about 41° toward the victim.
      this.normal = UP.method_1021(Math.cos(0.72)).method_1019(toward.method_1021(Math.sin(0.72))).method_1029();
      // fromDisk and the chest decomposition below use basisA, basisB and normal as the disk
      // frame.
      final class_243[] basis = Shapes.basis(normal);
      this.basisA = basis[0];
      this.basisB = basis[1];
      this.dir = R.nextBoolean() ? 1f : -1f;

      // The chest point, 39% of the height above the origin, relative to the hole and projected
      // onto the frame axes.
      final class_243 rel = body.origin.method_1031(0.0, body.height * 0.39, 0.0).method_1020(hole);
      final double a = rel.method_1026(basisA), b = rel.method_1026(basisB);
      // hypot and atan2 turn the in-plane components into the polar radius and angle.
      this.distance = Math.hypot(a, b);
      this.angle = Math.atan2(b, a);
      this.elevation = rel.method_1026(normal);
    }

    /** Point in the tilted disk frame of the hole: polar radius and angle plus height along the normal. */
    private class_243 fromDisk(double radius, double theta, double height) {
      // Linear combination of the frame axes around the hole centre.
      final double a = Math.cos(theta) * radius, b = Math.sin(theta) * radius;
      return new class_243(hole.field_1352 + basisA.field_1352 * a + basisB.field_1352 * b + normal.field_1352 * height,
          hole.field_1351 + basisA.field_1351 * a + basisB.field_1351 * b + normal.field_1351 * height,
          hole.field_1350 + basisA.field_1350 * a + basisB.field_1350 * b + normal.field_1350 * height);
    }

    /**
     * Gap radius over time, returning 0 from BANG on. It is 0.51·s times the opening ease over
     * FORM, a growth of up to 38% between PULL and CAPTURE, a capture bump and the pinch.
     */
    private float radius(float age) {
      if (age >= BANG) return 0f;
      final float open = Easing.outBack(KillScenes.clamp01(age / FORM));
      final float grow = Easing.smooth(KillScenes.clamp01((age - PULL) / (CAPTURE - PULL)));
      // At CAPTURE the rim swells by 14%, decaying with a 0.12 s time constant.
      final float rim = age >= CAPTURE ? 0.14f * (float) Math.exp(-(age - CAPTURE) / 0.12f) : 0f;
      float pinch = 1f;
      // p runs from 0 to 1 across the 0.27 s from COLLAPSE to BANG. Until p = 0.4 (t ≈ 2.558) the
      // radius swells by up to 28%. After that, 1.28 is multiplied by a factor that eases down.
      if (age > COLLAPSE) {
        final float p = (age - COLLAPSE) / (BANG - COLLAPSE);
        pinch = p < 0.4f
            ? 1f + 0.28f * Easing.smooth(p / 0.4f)
            : 1.28f * (1f - Easing.smooth((p - 0.4f) / 0.6f));
      }
      return 0.51f * s * open * (1f + 0.38f * grow + rim) * pinch;
    }

    @Override
    protected void draw(Shapes.Ctx ctx, float age, float partial) {
      // Victim vertices are requested only before CAPTURE, which is also when the victim is drawn.
      drawScene(ctx, age < CAPTURE ? victim.vertices(ctx) : null, age);
    }

    void drawScene(Shapes.Ctx ctx, class_4588 vc, float t) {
      // Draws nothing once the scene length is reached.
      if (t >= DUR) return;
      if (t < CAPTURE) {
        // f is 0 before PULL and 1 at CAPTURE. The body stays full size for the first half, then
        // shrinks toward 2%.
        final float f = KillScenes.clamp01((t - PULL) / (CAPTURE - PULL));
        final float ease = Easing.smooth(f);
        final float shown = 1f - 0.98f * Easing.smooth(KillScenes.clamp01((f - 0.50f) / 0.50f));

        // The angle reaches 0.93 of a turn. Its 1.72 power makes a slow start, and reach falls
        // from 1 to 0. At f = 0.5 the angle is about 1.77 rad and reach is about 0.63, while the
        // height above the disk eases to 0.
        final double theta = dir * Math.PI * 2 * 0.93 * Math.pow(f, 1.72);
        final double reach = 1.0 - Math.pow(f, 1.45);
        final class_243 station = fromDisk(distance * reach, angle + theta, elevation * (1f - ease));
        // Flattening and tilt peak halfway through the pull and are gone at both ends.
        final float flatten = (float) Math.sin(Math.PI * f);
        // A fast sideways whip (38 rad/s) that ramps in over PULL and dies out as the pull
        // completes.
        final double whip = 0.016 * s * (1f - ease) * KillScenes.clamp01(t / PULL) * Math.sin(t * 38.0f);
        // Removes the 39% chest offset used in the constructor, scaled by shown, so the shrinking
        // body follows the spiral point.
        final class_243 pos = station.method_1019(basisA.method_1021(whip))
            .method_1031(0.0, -body.height * 0.39 * shown, 0.0);
        victim.draw(ctx, vc, pos, shown, (float) theta + 0.06f * flatten, -1.23f * flatten, dir * flatten * 0.84f,
            flatten * 1.15f, Double.NEGATIVE_INFINITY, 1f, Colors.lerp(-1, RIM, 0.49f * ease));
      } else if (!captured) {
        // Runs on the first frame at or after CAPTURE: a thin ring and a small shake, once.
        captured = true;
        Fx.spawn().at(hole.field_1352, hole.field_1351, hole.field_1350).sprite(Sprite.RING_THIN)
            .size(0.20f * s, 1.3f * s).life(0.30f).color(RIM).fade(0f, 1f);
        CameraFx.shake(0.21f * kill.shake());
      }

      final float dt = Math.min(ctx.dt, 0.05f);
      final float gap = radius(t);
      // Skips the hole once its radius is negligible, which includes every frame from BANG on.
      if (gap > 0.002f) drawHole(ctx, t, gap);

      // A plus sprite grows over the last 0.15 s before BANG, starting at COLLAPSE + 0.12 = 2.57.
      if (t > 2.57f && t < BANG) {
        final float f = KillScenes.clamp01((t - COLLAPSE - 0.12f) / 0.14999998f);
        ctx.sprite(Sprite.PIXEL_PLUS, hole.field_1352, hole.field_1351, hole.field_1350, s * (0.12f + 0.22f * f),
            t * 4f, Colors.fade(RIM, f * 0.87f));
      }

      // After BANG, a broken ring widens from 0.32·s to 3.0·s over 0.76 s while fading, alongside
      // a ground wave and embers.
      if (t >= BANG) {
        final float u = t - BANG;
        final float outward = Easing.outCubic(KillScenes.clamp01(u / 0.76f));
        final float fade = 1f - outward;
        ringDisk(ctx, (0.32f + outward * 2.68f) * s, u * 2.4, 12, 0.020f * s, Colors.fade(RIM, fade * 0.76f));
        KillStormFlash.wave(ctx, new class_243(hole.field_1352, floor + 0.018, hole.field_1350), u - 0.045f, 0.75f,
            3.24f * s, VIOLET, 0.18f);
        KillStormFlash.embers(ctx, hole.method_1031(0.0, -0.13, 0.0), u, s * 1.15f, VIOLET, 20, 1.1f);
      }

      // Inflow runs from 0.15 s until COLLAPSE at about 34 particles per second, rounded up to at
      // least one per frame. They spawn on a ring 2·s to 3.8·s from the hole, anywhere between
      // floor and hole height.
      if (dt > 0f && t > 0.15f && t < COLLAPSE) {
        final int n = (int) Math.ceil(dt * 34f);
        for (int i = 0; i < n; i++) {
          final double a = R.nextDouble() * Math.PI * 2;
          final double r = (2.0 + R.nextDouble() * 1.8) * s;
          final class_243 p = new class_243(hole.field_1352 + Math.cos(a) * r,
              floor + 0.15 + R.nextDouble() * (hole.field_1351 - floor), hole.field_1350 + Math.sin(a) * r);
          final class_243 rel = hole.method_1020(p);
          final double len = rel.method_1033();
          final class_243 tan = rel.method_1036(normal).method_1029().method_1021(dir * 0.9);
          final double sp = 3.2 + R.nextDouble() * 1.6;
          // Velocity is rel scaled by sp / len plus a swirl term from normal and dir. The
          // lifetime, len / sp × 0.92, is cut to 92% of the straight-line travel time.
          final class_243 v = rel.method_1021(sp / len).method_1019(tan);
          final boolean spark = R.nextInt(3) == 0;
          Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351, v.field_1350)
              .drag(1.0f).sprite(spark ? Sprite.DOT : Sprite.SMOKE).additive(spark)
              .size(spark ? 0.035f * s : 0.16f * s, 0.010f).life((float) (len / sp) * 0.92f)
              .color(spark ? Colors.mixWhite(VIOLET, 0.40f) : 1880099862).fade(0.20f, 0.15f);
        }
      }
      // bang runs once, on the first frame at or after BANG.
      if (!banged && t >= BANG) {
        banged = true;
        bang();
      }
    }

    /**
     * Fades in over FORM, then draws the glow, core sphere, three spiral arms, broken rim ring and
     * falling motes, all sized by r.
     */
    private void drawHole(Shapes.Ctx ctx, float t, float r) {
      final float life = KillScenes.clamp01(t / FORM);
      ctx.sprite(Sprite.GLOW, hole.field_1352, hole.field_1351, hole.field_1350, r * 3.2f, 0f,
          Colors.fade(VIOLET, 0.27f * life));
      drawCore(ctx, t, r);

      final double spin = t * dir * 3.3;
      // Each arm runs 19 segments from 1.03·r to 3.42·r, trailing against dir by up to 3.69 rad.
      // Its width peaks halfway along.
      for (int arm = 0; arm < 3; arm++) {
        final double start = arm * Math.PI * 2 / 3.0 + spin;
        class_243 last = fromDisk(r * 1.03, start, 0.018 * s);
        float lw = 0.022f * s;
        for (int i = 1; i <= 19; i++) {
          final float u = i / 19.0f;
          final double rr = r * (1.03 + 2.39 * u * u);
          final double a = start - dir * (u * 2.87 + u * u * 0.82);
          final class_243 p = fromDisk(rr, a, 0.032 * s * Math.sin(a * 2.0 + arm));
          final float w = r * (0.034f + 0.110f * (float) Math.sin(Math.PI * u));
          final int c = Colors.fade(i % 5 == 2 ? RIM : VIOLET, (1f - u * 0.76f) * life * 0.83f);
          // A faint halo 2.95 times as wide is drawn before each arm segment.
          ctx.ribbon(last, p, lw * 2.95f, w * 2.95f, Colors.fade(VIOLET, 0.21f * life),
              Colors.fade(VIOLET, 0.21f * life));
          ctx.ribbon(last, p, lw, w, c, c);
          if (i % 4 == 0) ctx.cube(p.field_1352, p.field_1351, p.field_1350, w * 0.82f, (float) a, u * 2.8f, c);
          last = p;
          lw = w;
        }
      }

      // A broken rim ring just outside the gap, turning at 0.7 of the arm speed.
      ringDisk(ctx, r * 1.14f, spin * 0.7, 16, r * 0.066f, Colors.fade(RIM, life * 0.81f));
      // 28 motes follow phases offset by the golden ratio, cycling at 0.67 per second. Each falls
      // from 3.78·r to 1.10·r, and its size follows sin(born·π), so it is zero when it appears and
      // when it reaches the rim.
      for (int i = 0; i < 28; i++) {
        final double born = (t * 0.67 + i * 0.618034) % 1.0;
        final double a = i * 2.399963 + spin * 0.52 + dir * born * born * 4.1;
        final double rr = r * (1.10 + 2.68 * (1.0 - born) * (1.0 - born));
        final class_243 p = fromDisk(rr, a, 0.32 * s * Math.sin(i * 1.76) * (1.0 - born));
        final float size = r * (i % 5 == 0 ? 0.116f : 0.055f) * (float) Math.sin(born * Math.PI);
        ctx.cube(p.field_1352, p.field_1351, p.field_1350, size, (float) a, (float) born * 4.0f,
            Colors.fade(i % 4 == 0 ? RIM : VIOLET, life * 0.89f));
      }
    }

    /**
     * Five latitude bands of twelve quads each form a sphere of radius r. It is squashed to 75%
     * along normal and turns at 0.62 rad/s times dir.
     */
    private void drawCore(Shapes.Ctx ctx, float t, float r) {
      for (int band = 0; band < 5; band++) {
        final double lat0 = Math.PI * ((band / 5.0) - 0.5);
        final double lat1 = Math.PI * (((band + 1) / 5.0) - 0.5);
        for (int seg = 0; seg < 12; seg++) {
          final double lon = seg * Math.PI * 2 / 12.0 + t * dir * 0.62;
          final class_243 a = fromDisk(r * Math.cos(lat0), lon, r * Math.sin(lat0) * 0.75);
          final class_243 b = fromDisk(r * Math.cos(lat0), lon + Math.PI / 6, r * Math.sin(lat0) * 0.75);
          final class_243 c = fromDisk(r * Math.cos(lat1), lon + Math.PI / 6, r * Math.sin(lat1) * 0.75);
          final class_243 d = fromDisk(r * Math.cos(lat1), lon, r * Math.sin(lat1) * 0.75);
          // The middle band (band 2) uses the darker 0.17 blend. The other bands step their shade
          // every segment in a cycle of four.
          final int col = Colors.lerp(VOID, DEEP, band == 2 ? 0.17f : 0.45f + seg % 4 * 0.14f);
          ctx.quad(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350,
              c.field_1352, c.field_1351, c.field_1350, d.field_1352, d.field_1351, d.field_1350, col);
        }
      }
    }

    /**
     * Draws seg arcs, each covering 0.9 of its step, so small gaps separate them. Segments with i
     * % 5 == 2 are left out for wider gaps, so 16 segments draw 13 and 12 draw 10.
     */
    private void ringDisk(Shapes.Ctx ctx, float r, double theta, int seg, float w, int color) {
      if (color >>> 24 < 2) return;
      final double step = Math.PI * 2 / seg;
      for (int i = 0; i < seg; i++) {
        if (i % 5 == 2) continue;
        ctx.ribbon(fromDisk(r, theta + i * step, 0.012 * s),
            fromDisk(r, theta + (i + 0.9) * step, 0.012 * s), w, w * 0.86f, color, color);
      }
    }

    /**
     * Runs once at BANG. Twelve smoke puffs spread in the disk plane, 46 sparks go in random
     * directions and 16 cube debris are thrown up with a +2 upward boost.
     */
    private void bang() {
      CameraFx.shake(0.84f * kill.shake());
      Fx.spawn().at(hole.field_1352, hole.field_1351, hole.field_1350).sprite(Sprite.PIXEL_STAR)
          .size(0.36f * s, 2.45f * s).life(0.27f).color(RIM).fade(0f, 1f);
      Fx.spawn().at(hole.field_1352, hole.field_1351, hole.field_1350).sprite(Sprite.GLOW)
          .size(2.8f * s, 0.45f * s).life(0.41f).color(Colors.withAlpha(VIOLET, 0.59f)).fade(0f, 1f);
      for (int i = 0; i < 12; i++) {
        final double a = R.nextDouble() * Math.PI * 2;
        final double sp = 3.0 + R.nextDouble() * 3.5;
        final class_243 v = basisA.method_1021(Math.cos(a) * sp).method_1019(basisB.method_1021(Math.sin(a) * sp));
        Fx.spawn().at(hole.field_1352, hole.field_1351, hole.field_1350)
            .vel(v.field_1352, v.field_1351, v.field_1350).drag(0.87f).sprite(Sprite.SMOKE)
            .additive(false).size(0.30f * s, 1.10f * s).life(0.9f + R.nextFloat() * 0.5f)
            .color(-1073281776).fade(0.02f, 0.70f);
      }
      for (int i = 0; i < 46; i++) {
        final class_243 v = KillScenes.randomDir().method_1021(6.0 + R.nextDouble() * 6.0);
        Fx.spawn().at(hole.field_1352, hole.field_1351, hole.field_1350)
            .vel(v.field_1352, v.field_1351, v.field_1350).drag(0.86f)
            .sprite(Sprite.SPARK).size(0.028f * s).streak(0.20f).life(0.45f + R.nextFloat() * 0.4f)
            .color(R.nextBoolean() ? RIM : VIOLET);
      }
      for (int i = 0; i < 16; i++) {
        final class_243 v = KillScenes.randomDir().method_1021(2.5 + R.nextDouble() * 3.0);
        Debris.spawn(Debris.Kind.CUBE).at(hole.field_1352, hole.field_1351, hole.field_1350)
            .vel(v.field_1352, v.field_1351 + 2.0, v.field_1350)
            .size((0.03f + R.nextFloat() * 0.03f) * s).color(i % 4 == 0 ? DEEP : -16119794)
            .life(2.0f + R.nextFloat()).bounce(0.35f).friction(2.4f);
      }
    }
  }

  /**
   * Cleave kill. A tilted plane splits the body into two rigid pieces. The upper piece slides
   * along the cut, then drops and tumbles under Pieces physics, while the lower piece tips over
   * about a floor pivot.
   */
  static final class Cleave extends Shapes.Shape {

    static final float DUR = 3.9f;

    /**
     * Seconds: the slide starts at HOLD, the upper piece drops at DROP, the lower one starts
     * tipping at TOPPLE, and the tip takes FALL seconds.
     */
    static final float HOLD = 0.36f, DROP = 0.72f, TOPPLE = 0.96f, FALL = 0.55f;

    final KillVoxels.Kill kill;
    final Voxels.Body body;
    final Pieces parts;
    final float s, half, slideLen;
    final double floor;

    /**
     * Unit cut normal in body-local components (right, up, forward).
     */
    final float[] normalBody;
    /**
     * Cut height above the origin, between 50% and 58% of the body height.
     */
    final float cutY;
    final class_243 cutNormal, centre, along, across, slideDir, pivot, tipAxis;

    /**
     * Voxels within 1.15 voxels of the plane glow after the cut and drip sparks.
     */
    final boolean[] seam;
    /**
     * Pieces that Pieces.step integrates. Only the upper piece is ever set, and only in drop.
     */
    final boolean[] free;
    /**
     * Piece indices of the sides above (kind 0) and below (kind 1) the plane, or −1 if a side has
     * no voxels.
     */
    final int upper, lower;

    final int hot, baseColor;
    /**
     * One-way latches for the drop, the start of tipping and the landing effects.
     */
    boolean dropped, toppled, landed;

    Cleave(KillVoxels.Kill k) {
      super(DUR);
      this.kill = k;
      this.body = k.body();
      this.s = k.s();
      this.half = body.pixel * 0.5f;
      this.floor = KillVoxels.ground(k.pos());
      this.baseColor = k.c0();
      this.hot = Colors.mixWhite(baseColor, 0.70f);

      // The normal leans 36° to 52° from vertical toward a random side, with a small forward
      // component of up to ±0.125. It is normalised below.
      final float side = R.nextBoolean() ? 1f : -1f;
      final float tilt = (float) Math.toRadians(36f + R.nextFloat() * 16f);
      float nx = side * (float) Math.sin(tilt), ny = (float) Math.cos(tilt), nz = (R.nextFloat() - 0.5f) * 0.25f;
      final float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
      normalBody = new float[] {nx / nl, ny / nl, nz / nl};
      cutY = body.height * (0.5f + R.nextFloat() * 0.08f);

      final int[] group = new int[body.count];
      seam = new boolean[body.count];
      this.delay = new float[body.count];
      for (int i = 0; i < body.count; i++) {
        // Signed distance in body units: positive puts a voxel above the plane, in group 0. A
        // voxel on the axis 0.1 above cutY gets d = ny·0.1 > 0, so it joins the upper piece.
        final float d = normalBody[0] * body.lr[i] + normalBody[1] * (body.lu[i] - cutY) + normalBody[2] * body.lf[i];
        group[i] = d > 0f ? 0 : 1;
        seam[i] = Math.abs(d) < body.pixel * 1.15f;
        // Voxels fade between 2.9 and 3.42 s over 0.45 s, so all are gone by 3.87 s, before DUR.
        delay[i] = 2.9f + R.nextFloat() * 0.52f;
      }
      // Only group ids 0 and 1 exist, so there are at most two pieces.
      this.parts = new Pieces(body, group);
      int up = -1, down = -1;
      // kind 0 becomes upper and any other piece lower.
      for (int i = 0; i < parts.count; i++)
        if (parts.kind[i] == 0) up = i; else down = i;
      this.upper = up;
      this.lower = down;
      this.free = new boolean[parts.count];

      // Turns the local normal into world space through the body's right and forward axes and
      // world up.
      cutNormal = body.right.method_1021(normalBody[0]).method_1031(0.0, normalBody[1], 0.0)
          .method_1019(body.forward.method_1021(normalBody[2])).method_1029();
      centre = body.origin.method_1031(0.0, cutY, 0.0);
      // Straight down with its component along cutNormal removed gives the downhill direction in
      // the cut plane. body.right is the fallback when that comes out near zero.
      final class_243 slide = new class_243(0.0, -1.0, 0.0);
      final class_243 parallel = slide.method_1020(cutNormal.method_1021(slide.method_1026(cutNormal)));
      this.slideDir = parallel.method_1027() < 1e-6 ? body.right : parallel.method_1029();
      // Distance the upper half slides before it drops.
      this.slideLen = 0.29f * s;

      // along is derived from cutNormal and the direction to the player, falling back to (0, 0, 1)
      // when the first result is near zero. across is derived from cutNormal and along.
      final class_243 facing = k.toPlayer();
      class_243 a = cutNormal.method_1036(facing);
      if (a.method_1027() < 1e-4) a = cutNormal.method_1036(new class_243(0.0, 0.0, 1.0));
      this.along = a.method_1029();
      this.across = cutNormal.method_1036(along).method_1029();
      final class_243 out = k.away();
      // The tipping pivot is on the floor, 2.2 voxels out from the origin in the away direction.
      // tipAxis comes from world up and that direction.
      this.pivot = new class_243(body.origin.field_1352, floor, body.origin.field_1350)
          .method_1019(out.method_1021(body.pixel * 2.2));
      this.tipAxis = UP.method_1036(out).method_1029();

      // The slash effects fire when the scene is constructed, not on its first draw.
      slash();
    }

    /**
     * Per-voxel vanish start times, filled in the constructor.
     */
    final float[] delay;

    /**
     * A star flash at the cut centre, 22 sparks thrown both ways along the blade line, and a
     * shake.
     */
    private void slash() {
      Fx.spawn().at(centre.field_1352, centre.field_1351, centre.field_1350).sprite(Sprite.PIXEL_STAR)
          .size(0.29f * s, 1.42f * s).life(0.18f).color(Colors.mixWhite(baseColor, 0.85f)).fade(0f, 1f);
      for (int i = 0; i < 22; i++) {
        final class_243 p = centre.method_1019(along.method_1021((R.nextDouble() - 0.5) * 0.9));
        final class_243 v = along.method_1021((R.nextBoolean() ? 1 : -1) * (3.0 + R.nextDouble() * 4.0))
            .method_1019(cutNormal.method_1021((R.nextDouble() - 0.5) * 2.0)).method_1031(0.0, 1.0, 0.0);
        Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351, v.field_1350)
            .drag(0.88f).gravity(8f).sprite(Sprite.SPARK).size(0.024f * s).streak(0.16f)
            .life(0.3f + R.nextFloat() * 0.3f).color(Colors.mixWhite(baseColor, 0.6f));
      }
      CameraFx.shake(0.25f * kill.shake());
    }

    @Override
    protected void draw(Shapes.Ctx ctx, float t, float partial) {
      final float dt = Math.min(ctx.dt, 0.05f);

      // The blade arc is drawn for the first 0.46 s only.
      if (t < 0.46f) {
        final class_243 lead = centre.method_1019(kill.toPlayer().method_1021(0.32 * s));
        final class_243 bladeRideDir = across.method_1021(0.54).method_1019(cutNormal.method_1021(0.84)).method_1029();
        KillCutArc.draw(ctx, lead, along, bladeRideDir, 1.92f * s, t, baseColor, true);
      }

      // Latches run before physics, so the upper piece starts falling in the same frame it is
      // released.
      if (!dropped && t >= DROP) drop();
      if (!toppled && t >= TOPPLE) toppled = true;
      // Physics runs only after the drop and moves only the free upper piece.
      if (dt > 0f && dropped) parts.step(dt, 14f, floor, free, s);

      float slide = 0f;
      // Before the drop, the upper half slides by slideLen·u², with u running from 0 at HOLD to 1
      // at DROP. At DROP both the offset and its speed, 2·slideLen/(DROP − HOLD), match what drop
      // hands over, so there is no jump.
      if (!dropped && t > HOLD) {
        final float u = (t - HOLD) / (DROP - HOLD);
        slide = slideLen * u * u;
      }
      float topple = 0f;
      if (toppled) {
        // The tip grows quadratically to the cap over FALL; at u = FALL/2 it is a quarter of the
        // cap. After that it wobbles by at most 0.09 rad with a 14 rad/s sine that decays as
        // exp(−6u).
        final float u = t - TOPPLE;
        // Just short of a quarter turn so the lower half rests slightly tilted.
        final float cap = 1.5107963f;
        topple = cap * Math.min(1f, (u / FALL) * (u / FALL));
        if (u > FALL) topple = cap - 0.09f * Math.abs((float) Math.sin((u - FALL) * 14f))
            * (float) Math.exp(-(u - FALL) * 6f);
        // On the first frame past FALL: a shake and six dust puffs spread along the away
        // direction.
        if (!landed && u >= FALL) {
          landed = true;
          CameraFx.shake(0.20f * kill.shake());
          for (int i = 0; i < 6; i++) {
            final class_243 spot = pivot.method_1019(kill.away().method_1021(0.3 + R.nextDouble() * body.height * 0.5));
            Fx.spawn().at(spot.field_1352, floor + 0.05, spot.field_1350)
                .vel((R.nextDouble() - 0.5) * 0.6, 0.3, (R.nextDouble() - 0.5) * 0.6)
                .drag(0.9f).sprite(Sprite.SMOKE).additive(false).size(0.25f * s, 0.7f * s)
                .life(0.8f).color(1434482800).fade(0.05f, 0.7f);
          }
        }
      }
      // The tipping matrix is rebuilt every frame. Storing it as the lower piece's rot makes
      // parts.cube orient the lower cubes to match.
      final float[] foot = topple > 0f ? axisAngle(tipAxis, topple) : null;
      if (foot != null && lower >= 0) parts.rot[lower] = foot;

      // Brightness of the slash streaks: up over 60 ms, then decaying with a 0.45 s time constant.
      // They are drawn only until the drop.
      final float premium = t < 0.06f ? t / 0.06f : (float) Math.exp(-(t - 0.06f) / 0.45f);
      if (premium > 0.02f && !dropped) {
        final class_243 mid = centre.method_1019(kill.toPlayer().method_1021(0.21 * s));
        // Seven short streaks along the blade line, thinning by 18% per step from the centre.
        for (int i = -3; i <= 3; i++) {
          final float thin = 1f - 0.18f * Math.abs(i);
          final class_243 ray = mid.method_1019(along.method_1021(i * 0.145 * s));
          final class_243 p0 = ray.method_1019(along.method_1021(-0.067 * s));
          final class_243 p1 = ray.method_1019(along.method_1021(0.066 * s));
          // Java keeps the sign in %, so −3 % 2 is −1. Only even i, negative or not, takes the
          // brighter 0.91 mix.
          final int c = Colors.fade(Colors.mixWhite(baseColor, i % 2 == 0 ? 0.91f : 0.59f), thin * premium);
          ctx.ribbon(p0, p1, 0.018f * s * thin, 0.018f * s * thin, c, c);
        }
      }

      for (int i = 0; i < body.count; i++) {
        final int piece = parts.piece[i];
        double px, py, pz;
        // Lower voxels rotate about the floor pivot from their original positions rather than the
        // piece centroid, because the lower piece is never stepped.
        if (piece == lower && foot != null) {
          final double kx = body.x[i] - pivot.field_1352, ky = body.y[i] - pivot.field_1351,
              kz = body.z[i] - pivot.field_1350;
          px = pivot.field_1352 + foot[0] * kx + foot[1] * ky + foot[2] * kz;
          py = pivot.field_1351 + foot[3] * kx + foot[4] * ky + foot[5] * kz;
          pz = pivot.field_1350 + foot[6] * kx + foot[7] * ky + foot[8] * kz;
        } else {
          // Other voxels come from Pieces. Before the drop, the upper piece also gets the slide
          // offset, which drop later adds to its centroid.
          px = parts.x(i);
          py = parts.y(i);
          pz = parts.z(i);
          if (!dropped && piece == upper) {
            px += slideDir.field_1352 * slide;
            py += slideDir.field_1351 * slide;
            pz += slideDir.field_1350 * slide;
          }
        }

        int c = body.color[i];
        // Seam heat whitens voxels and decays with a 1.1 s time constant. Every eighth seam voxel
        // adds a glow while the heat is above 0.25.
        if (seam[i] && t > 0.05f) {
          final float hotK = (float) Math.exp(-(t - 0.05f) / 1.1f);
          c = Colors.mixWhite(c, hotK * 0.52f);
          if (hotK > 0.25f && (i & 7) == 0)
            ctx.sprite(Sprite.GLOW, px, py, pz, half * 9.0f, 0f, Colors.fade(hot, 0.35f * hotK));
        }
        float shrink = 1f;
        // Once fully vanished a voxel is skipped. While vanishing it shrinks, whitens and rises by
        // up to 0.15.
        final float vanish = KillScenes.clamp01((t - delay[i]) / 0.45f);
        if (vanish >= 1f) continue;
        if (vanish > 0f) {
          shrink = 1f - vanish;
          c = Colors.mixWhite(c, vanish * 0.46f);
          py += vanish * 0.15;
          if ((i % 6) == 0) ctx.sprite(Sprite.GLOW, px, py, pz, half * 6.0f * (1f - vanish),
              0f, Colors.fade(baseColor, 0.50f * (1f - vanish)));
        }
        // Draws with flag true, with scale set by the vanish shrink.
        parts.cube(ctx, i, px, py, pz, shrink, null, c, true);
      }

      // Between HOLD and 1.7 s, three voxels are sampled at random each frame. Only seam voxels of
      // the upper piece drip.
      if (dt > 0f && t > HOLD && t < 1.7f && body.count > 0) {
        for (int i = 0; i < 3; i++) {
          final int idx = R.nextInt(body.count);
          if (seam[idx] && parts.piece[idx] == upper)
            Fx.spawn().at(parts.x(idx), parts.y(idx), parts.z(idx)).vel(0.0, -0.4, 0.0).drag(0.95f)
                .gravity(6f).sprite(Sprite.DOT).size(0.030f * s, 0f).life(0.5f + R.nextFloat() * 0.4f)
                .color(hot, baseColor);
        }
      }
    }

    /**
     * Releases the upper piece once: the slide is moved onto its centroid and physics takes over.
     */
    private void drop() {
      dropped = true;
      // Skipped when no voxel lies above the cut.
      if (upper >= 0) {
        parts.px[upper] += slideDir.field_1352 * slideLen;
        parts.py[upper] += slideDir.field_1351 * slideLen;
        parts.pz[upper] += slideDir.field_1350 * slideLen;
        final class_243 out = kill.away();
        // sep equals the speed of the slide at DROP. The piece is also pushed 0.9 outward, gets a
        // 1.2 upward kick and random sideways jitter.
        final double sep = 2.0 * slideLen / (DROP - HOLD);
        parts.vx[upper] = (float) (slideDir.field_1352 * sep + out.field_1352 * 0.9 + (R.nextDouble() - 0.5) * 0.4);
        parts.vy[upper] = (float) (slideDir.field_1351 * sep + 1.2);
        parts.vz[upper] = (float) (slideDir.field_1350 * sep + out.field_1350 * 0.9 + (R.nextDouble() - 0.5) * 0.4);
        // Spin comes from cutNormal and slideDir at 3.5 to 5.5 rad/s, falling back to tipAxis when
        // that is near zero.
        final class_243 cross = cutNormal.method_1036(slideDir);
        final class_243 spin = cross.method_1027() < 1e-6 ? tipAxis : cross.method_1029();
        final float mag = 3.5f + R.nextFloat() * 2.0f;
        parts.wx[upper] = (float) (spin.field_1352 * mag);
        parts.wy[upper] = (float) (spin.field_1351 * mag);
        parts.wz[upper] = (float) (spin.field_1350 * mag);
        free[upper] = true;
      }
      // A shake and 14 hot sparks thrown up from the cut centre.
      CameraFx.shake(0.30f * kill.shake());
      for (int i = 0; i < 14; i++) {
        final class_243 v = KillScenes.randomDir().method_1021(2.0 + R.nextDouble() * 2.5).method_1031(0.0, 1.0, 0.0);
        Fx.spawn().at(centre.field_1352, centre.field_1351, centre.field_1350)
            .vel(v.field_1352, v.field_1351, v.field_1350).drag(0.9f).gravity(7f)
            .sprite(Sprite.SPARK).size(0.022f * s).streak(0.12f).life(0.35f + R.nextFloat() * 0.3f).color(hot);
      }
    }

    /** Rotation matrix for the given unit axis and angle. */
    private static float[] axisAngle(class_243 axis, float angle) {
      // Same Rodrigues construction as Pieces.rotate, returned as a new [row * 3 + col] matrix.
      // The axis has to be unit length for a pure rotation.
      final float x = (float) axis.field_1352;
      final float y = (float) axis.field_1351;
      final float z = (float) axis.field_1350;
      final float c = (float) Math.cos(angle);
      final float sn = (float) Math.sin(angle);
      final float k = 1f - c;
      return new float[] {k * x * x + c, k * x * y - sn * z, k * x * z + sn * y,
          k * x * y + sn * z, k * y * y + c, k * y * z - sn * x,
          k * x * z - sn * y, k * y * z + sn * x, k * z * z + c};
    }
  }

  /**
   * Meteor kill. A lumpy voxel rock falls along dirIn, trailing fire and smoke, until IMPACT. Then
   * it squashes into a scorch crater, knocks the victim down and under, and sinks away near the
   * end.
   */
  static final class Meteor extends Shapes.Shape {

    /**
     * Long enough for the scorch, which fades until 6.36 s after impact, and for the rock to sink
     * from 6.7 s.
     */
    static final float DUR = 7.4f;

    /**
     * Seconds until touchdown. The flight and the pre-impact scorch are both timed to it.
     */
    static final float IMPACT = 0.94f;

    /**
     * ROCK0 and ROCK1 bound the stone shades, and LAVA0 and LAVA1 the molten veins and glows.
     */
    private static final int ROCK0 = -14936809;
    private static final int ROCK1 = -11912652;
    private static final int LAVA0 = -39916;
    private static final int LAVA1 = -11654;

    final KillVoxels.Kill kill;
    final Voxels.Body body;
    /**
     * radius is 1.08·s and cell, the voxel pitch of the rock shell, is 0.212·s.
     */
    final float s, radius, cell;
    final KillVictim victim;
    final double floor;
    /**
     * target is the floor point under the victim. start is where the flight begins, dirIn the unit
     * travel direction and axis the spin axis.
     */
    final class_243 target, start, dirIn, axis;
    /**
     * Cell offsets from the rock centre before spin, one entry per shell cell.
     */
    final float[] bx, by, bz;
    final int[] color;
    /**
     * True for molten vein cells, which pulse and glow.
     */
    final boolean[] crust;

    /**
     * Latch for the one-time impact effects.
     */
    boolean hit;

    Meteor(KillVoxels.Kill k, KillPlayerSkin skin) {
      super(DUR);
      this.kill = k;
      this.body = k.body();
      this.s = k.s();
      this.victim = new KillVictim(body, skin);
      this.floor = KillVoxels.ground(k.pos());
      // Impact point on the floor below the victim's origin.
      this.target = new class_243(body.origin.field_1352, floor, body.origin.field_1350);

      // Mixes a sideways direction (−z, 0, x) of the flattened line to the player, with a random
      // sign and weight 0.6, with −0.2 of that line and −1 vertical. The rock comes in steeply
      // from one side.
      final class_243 inward = KillScenes.flat(k.toPlayer());
      this.dirIn = new class_243(-inward.field_1350, 0.0, inward.field_1352)
          .method_1021(R.nextBoolean() ? 1.0 : -1.0)
          .method_1021(0.6).method_1019(inward.method_1021(-0.2)).method_1031(0.0, -1.0, 0.0).method_1029();
      this.radius = 1.08f * s;
      this.cell = 0.212f * s;
      // At touchdown the rock centre is 0.7·radius above the floor. The flight starts 18 + 5·s
      // back along dirIn.
      final class_243 anchor = target.method_1031(0.0, radius * 0.7, 0.0);
      this.start = anchor.method_1020(dirIn.method_1021(18.0f + 5.0f * s));
      // Spin axis from dirIn and world up, falling back to +X when that is near zero.
      final class_243 spinAxis = dirIn.method_1036(UP);
      axis = spinAxis.method_1027() < 1e-6 ? new class_243(1.0, 0.0, 0.0) : spinAxis.method_1029();

      // Voxel shell of a lumpy sphere, with lava veins along two random ridges.
      final List<float[]> term = new ArrayList<>();
      // Parallel lists of colour and molten flag, one per kept shell cell.
      final List<Integer> hue = new ArrayList<>();
      final List<Boolean> heat = new ArrayList<>();
      // Six random bump directions with weights in [−0.18, 0.27). Negative weights make dents.
      final class_243[] knob = new class_243[6];
      final float[] knobW = new float[6];
      for (int j = 0; j < knob.length; j++) {
        knob[j] = KillScenes.randomDir();
        knobW[j] = (R.nextFloat() - 0.4f) * 0.45f;
      }
      // Two random ridge directions and phases set where the lava veins run.
      final class_243 ridgeA = KillScenes.randomDir(), ridgeB = KillScenes.randomDir();
      final double phaseA = R.nextDouble() * 6.0, phaseB = R.nextDouble() * 6.0;
      // Half-width of the grid scan in cells, covering 1.5·radius. At s = 1, n = ceil(1.62 /
      // 0.212) = 8, so 17³ = 4913 grid points are tested once.
      final int n = (int) Math.ceil(radius * 1.50f / cell);
      for (int x = -n; x <= n; x++)
        for (int y = -n; y <= n; y++)
          for (int z = -n; z <= n; z++) {
            final double x0 = x * cell, y0 = y * cell, z0 = z * cell;
            final double dd = Math.sqrt(x0 * x0 + y0 * y0 + z0 * z0);
            // The centre cell is skipped; it has no direction and would divide by zero.
            if (dd < 1e-6) continue;
            final double ux = x0 / dd, uy = y0 / dd, uz = z0 / dd;
            double boundary = radius;
            // Each bump adds radius·weight·dot² only on the hemisphere facing it, so the surface
            // stays smooth.
            for (int j = 0; j < knob.length; j++) {
              final double dot = ux * knob[j].field_1352 + uy * knob[j].field_1351 + uz * knob[j].field_1350;
              if (dot > 0) boundary += radius * knobW[j] * dot * dot;
            }
            // Only a shell 1.7 cells thick under the surface is kept, so the hidden interior is
            // never drawn.
            if (dd > boundary || dd < boundary - cell * 1.7) continue;
            final double sa = Math.sin(
                (ux * ridgeA.field_1352 + uy * ridgeA.field_1351 + uz * ridgeA.field_1350) * 8.5 + phaseA);
            final double sb = Math.sin(
                (ux * ridgeB.field_1352 + uy * ridgeB.field_1351 + uz * ridgeB.field_1350) * 7.0 + phaseB);
            // Cells where either ridge sine is near zero (|sa| < 0.16 or |sb| < 0.12) become lava,
            // forming bands around the rock.
            final boolean molten = Math.abs(sa) < 0.16 || Math.abs(sb) < 0.12;
            term.add(new float[] {(float) x0, (float) y0, (float) z0});
            hue.add(molten ? Colors.lerp(LAVA0, LAVA1, R.nextFloat() * 0.7f)
                : Colors.lerp(ROCK0, ROCK1, R.nextFloat()));
            heat.add(molten);
          }
      // The lists are copied into parallel arrays, indexed alike.
      bx = new float[term.size()];
      by = new float[bx.length];
      bz = new float[bx.length];
      color = new int[bx.length];
      crust = new boolean[bx.length];
      for (int i = 0; i < bx.length; i++) {
        final float[] p = term.get(i);
        bx[i] = p[0]; by[i] = p[1]; bz[i] = p[2];
        color[i] = hue.get(i); crust[i] = heat.get(i);
      }
      // A target glow on the floor, spawned at construction and living exactly as long as IMPACT.
      Fx.spawn().at(target.field_1352, floor + 0.03, target.field_1350).mode(Fx.Mode.FLAT).sprite(Sprite.GLOW)
          .size(0.40f * s, 3.2f * s).life(0.94f).color(Colors.withAlpha(LAVA0, 0.65f)).fade(0.90f, 0f);
    }

    /**
     * Rodrigues rotation about axis at 7.5 rad/s times t.
     */
    private float[] spin(float t) {
      final float ang = t * 7.5f;
      final float x = (float) axis.field_1352, y = (float) axis.field_1351, z = (float) axis.field_1350;
      final float c = (float) Math.cos(ang), s1 = (float) Math.sin(ang), k = 1f - c;
      return new float[] {k * x * x + c, k * x * y - s1 * z, k * x * z + s1 * y,
          k * x * y + s1 * z, k * y * y + c, k * y * z - s1 * x,
          k * x * z - s1 * y, k * y * z + s1 * x, k * z * z + c};
    }

    /**
     * The fraction covered is 0.7u + 0.3u², so the rock speeds up and reaches touch exactly at u =
     * 1. At u = 0.5 it has covered 0.425 of the way.
     */
    private class_243 headAt(float t) {
      final float u = KillScenes.clamp01(t / IMPACT);
      final class_243 touch = target.method_1031(0.0, radius * 0.7, 0.0);
      return start.method_1019(touch.method_1020(start).method_1021(u * 0.7f + u * u * 0.3f));
    }

    @Override
    protected void draw(Shapes.Ctx ctx, float t, float partial) {
      // Victim vertices are requested only before 1.2 s, which covers the flight and the 0.26 s
      // knock-down.
      drawScene(ctx, t < 1.2f ? victim.vertices(ctx) : null, t);
    }

    void drawScene(Shapes.Ctx ctx, class_4588 vc, float t) {
      if (t >= DUR) return;
      // In flight: the spinning rock, its trail, the victim leaning back after 42% of the flight,
      // and a growing preview of the scorch.
      if (t < IMPACT) {
        final float u = KillScenes.clamp01(t / IMPACT);
        final class_243 head = headAt(t);
        drawRock(ctx, head, spin(t), t, 0f, 1f, true);
        trail(ctx, head, Math.min(ctx.dt, 0.05f));

        final float look = Easing.smooth(KillScenes.clamp01((u - 0.42f) / 0.58f));
        victim.draw(ctx, vc, body.origin, 1f, -0.15f * look, -0.24f * look, 0.12f * look, 0.32f * look,
            Double.NEGATIVE_INFINITY, 1f, Colors.lerp(-1, LAVA1, 0.30f * u * u));

        drawScorch(ctx, t, false);
        return;
      }

      // Fires impact once, on the first frame at or after IMPACT.
      if (!hit) {
        hit = true;
        impact();
      }

      final float u = t - IMPACT;
      // Over 0.24 s the rock settles 0.61·radius lower and 0.22·radius along the flattened dirIn.
      // From 6.7 s it sinks a further 1.2·radius and shrinks by up to 28%.
      final float squash = Easing.outCubic(KillScenes.clamp01(u / 0.24f));
      final float vanish = Easing.smooth(KillScenes.clamp01((t - 6.7000003f) / 0.7f));

      // The spin angle freezes just past IMPACT. The fourth argument dims the lava over 4.45 s
      // after impact.
      drawRock(ctx, target.method_1019(KillScenes.flat(dirIn).method_1021(squash * radius * 0.22))
              .method_1031(0.0, radius * (0.7 - 0.61 * squash - 1.2 * vanish), 0.0),
          spin(IMPACT + 0.1f * squash), t, Easing.smooth(KillScenes.clamp01(u / 4.45f)),
          1f - 0.28f * vanish, false);
      drawScorch(ctx, u, true);

      // The victim is knocked down and sideways over 0.26 s. It is no longer drawn once knock
      // reaches 1.
      final float knock = Easing.outCubic(KillScenes.clamp01(u / 0.26f));
      if (knock < 1f) {
        final class_243 at = body.origin.method_1019(KillScenes.flat(dirIn).method_1021(0.25 * s * knock))
            .method_1031(0.0, -1.13 * body.height * knock, 0.0);
        victim.draw(ctx, vc, at, 1f, 0f, -0.66f * knock, 0.18f * knock, 0.38f, floor, 1f - knock * knock,
            Colors.lerp(-1, LAVA1, 0.42f));
      }
    }

    /**
     * before mode (after false) grows over 0.94 s to a smaller crater. after mode grows over 0.33
     * s and fades from 0.56 s over 5.8 s. Drawing stops when the scorch is barely visible or
     * nearly faded.
     */
    private void drawScorch(Shapes.Ctx ctx, float u, boolean after) {
      final float appear = after ? Easing.outCubic(KillScenes.clamp01(u / 0.33f))
          : Easing.smooth(KillScenes.clamp01(u / 0.94f));
      final float out = after ? Easing.smooth(KillScenes.clamp01((u - 0.56f) / 5.8f)) : 0f;
      if (appear <= 0.015f || out >= 0.99f) return;
      // Crater radius: 0.49·s to 0.80·s before impact and 0.98·s to 1.93·s after, growing with
      // appear.
      final double r = s * ((after ? 0.98 : 0.49) + (after ? 0.95 : 0.31) * appear);
      final class_243 at = target.method_1031(0.0, 0.038, 0.0);
      // Twelve cracks, each two ground segments: from 22% of r out to a kink at 61%, then on to
      // the full radius.
      for (int i = 0; i < 12; i++) {
        final double a = i * Math.PI * 2 / 12.0 + 0.22;
        final class_243 p0 = at.method_1031(Math.cos(a) * r * 0.22, 0.0, Math.sin(a) * r * 0.22);
        final class_243 p1 = at.method_1031(Math.cos(a + 0.13) * r * 0.61, 0.0, Math.sin(a + 0.13) * r * 0.61);
        final class_243 p2 = at.method_1031(Math.cos(a - 0.02) * r, 0.0, Math.sin(a - 0.02) * r);
        final int c = Colors.fade(Colors.lerp(LAVA1, -5620444, out), (1f - out) * (0.61f + 0.38f * appear));
        ctx.groundLine(p0.field_1352, p0.field_1350, p1.field_1352, p1.field_1350, at.field_1351, 0.038f * s,
            0.074f * s, c, c);
        ctx.groundLine(p1.field_1352, p1.field_1350, p2.field_1352, p2.field_1350, at.field_1351, 0.068f * s,
            0.012f * s, c, Colors.fade(LAVA0, (1f - out) * appear));
        // After impact, every other crack ends in a raised rock cube that shrinks as the scorch
        // fades.
        if (after && (i & 1) == 0) {
          final class_243 rim = p2.method_1031(0.0, 0.09 * s * appear, 0.0);
          ctx.cube(rim.field_1352, rim.field_1351, rim.field_1350,
              (0.16f + (i % 3) * 0.04f) * (1f - out) * s * appear, (float) a,
              (i % 3 - 1) * 0.33f, Colors.lerp(ROCK1, ROCK0, out));
        }
      }
    }

    /**
     * Each cell offset is scaled, rotated by m and added to at. box uses the same m, so the cells
     * turn with the rock.
     */
    private void drawRock(Shapes.Ctx ctx, class_243 at, float[] m, float t, float vanish, float visualScale,
        boolean preImpact) {
      // Half-size of a cell after visualScale, also used to test for cells sunk below the floor.
      final float h = cell * 0.5f * visualScale;
      for (int i = 0; i < bx.length; i++) {
        final float rx = bx[i] * visualScale, ry = by[i] * visualScale, rz = bz[i] * visualScale;
        final float x = m[0] * rx + m[1] * ry + m[2] * rz;
        final float y = m[3] * rx + m[4] * ry + m[5] * rz;
        final float z = m[6] * rx + m[7] * ry + m[8] * rz;
        final double px = at.field_1352 + x, py = at.field_1351 + y, pz = at.field_1350 + z;
        // After impact, cells that sank below the floor are hidden.
        if (!preImpact && py + h < floor) continue;
        int c = color[i];
        // Lava cells pulse in brightness with a per-cell phase. As vanish rises they darken toward
        // a fixed colour.
        if (crust[i]) {
          final float pulse = 0.16f + 0.13f * (float) Math.cos(t * 14f + i);
          c = Colors.lerp(Colors.mixWhite(c, pulse * (1f - vanish)), -11851228, vanish * 0.91f);
        }
        KillScenes.box(ctx, px, py, pz, m, h, h, h, c);
      }
      // A lava glow just above the centre, dimmer after impact. In flight a core sprite also marks
      // the leading face.
      ctx.sprite(Sprite.GLOW, at.field_1352, at.field_1351 + radius * 0.34, at.field_1350, 2.1f * s, 0f,
          Colors.fade(LAVA0, preImpact ? 0.59f : 0.28f * (1f - vanish)));
      if (preImpact) {
        final class_243 front = at.method_1019(dirIn.method_1021(radius * 0.84));
        ctx.sprite(Sprite.CORE, front.field_1352, front.field_1351, front.field_1350, 0.57f * s, t * 5f, -3899);
      }
    }

    /**
     * Three tapered ribbons stream behind the head, 8·s, 4.5·s and 14·s long.
     */
    private void trail(Shapes.Ctx ctx, class_243 head, float dt) {
      final class_243 back = dirIn.method_1021(-1.0);
      final class_243 root = head, tip2 = head.method_1019(back.method_1021(8.0f * s));
      ctx.ribbon(root, tip2, 0.80f * s, 0.04f, -6488, 16734751);
      ctx.ribbon(root, head.method_1019(back.method_1021(4.5 * s)), 1.70f * s, 0.10f, 1728018975, 16726543);
      ctx.ribbon(root, head.method_1019(back.method_1021(14.0f * s)), 0.22f * s, 0.01f, -855638017, 16762992);
      // Zero-dt frames spawn no particles, so a paused frame adds nothing.
      if (dt <= 0f) return;
      // Spawn counts are ceil(dt × rate) at 150, 55 and 40 per second, so there is at least one of
      // each per frame. At dt 0.016 that is 3, 1 and 1.
      for (int i = 0, n = (int) Math.ceil(dt * 150f); i < n; i++) {
        final class_243 p = head.method_1019(back.method_1021(R.nextDouble() * 1.3 * s))
            .method_1019(KillScenes.randomDir().method_1021(radius * 0.6));
        Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350).vel((R.nextDouble() - 0.5) * 1.2,
            0.4 + R.nextDouble(), (R.nextDouble() - 0.5) * 1.2).drag(0.9f).sprite(Sprite.GLOW)
            .size(0.45f * s, 0.05f).life(0.35f + R.nextFloat() * 0.25f).color(-19641, -5234676).fade(0f, 0.6f);
      }
      // Smoke puffs start 0.4·s to 1.8·s behind the head and drift up slowly.
      for (int i = 0, n = (int) Math.ceil(dt * 55f); i < n; i++) {
        final class_243 p = head.method_1019(back.method_1021((0.4 + R.nextDouble() * 1.4) * s))
            .method_1019(KillScenes.randomDir().method_1021(radius * 0.5));
        Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350)
            .vel((R.nextDouble() - 0.5) * 0.3, 0.25, (R.nextDouble() - 0.5) * 0.3)
            .drag(0.97f).sprite(Sprite.SMOKE).additive(false).size(0.35f * s, 1.6f * s)
            .life(2.2f + R.nextFloat()).color(-1976817106).fade(0.1f, 0.7f);
      }
      // Sparks get velocity 3 backward along the path plus 3 in a random direction.
      for (int i = 0, n = (int) Math.ceil(dt * 40f); i < n; i++) {
        final class_243 sp = back.method_1021(3.0).method_1019(KillScenes.randomDir().method_1021(3.0));
        Fx.spawn().at(head.field_1352, head.field_1351, head.field_1350)
            .vel(sp.field_1352, sp.field_1351, sp.field_1350).drag(0.9f).gravity(6f)
            .sprite(Sprite.SPARK).size(0.025f * s).streak(0.15f).life(0.35f + R.nextFloat() * 0.3f)
            .color(LAVA1);
      }
    }

    /**
     * Runs once at touchdown: a shake, a ring of dust and rising smoke.
     */
    private void impact() {
      final class_243 at = target;
      CameraFx.shake(0.93f * kill.shake());
      final int n = 20;
      // Twenty dust puffs sit evenly on a ring at 0.85·radius, each moving outward at a random
      // speed.
      for (int i = 0; i < n; i++) {
        final double a = i * Math.PI * 2 / n;
        final double cx = Math.cos(a), cz = Math.sin(a);
        final double sp = (0.55 + R.nextDouble() * 1.45) * s;
        Fx.spawn().at(at.field_1352 + cx * radius * 0.85, floor + 0.07, at.field_1350 + cz * radius * 0.85)
            .vel(cx * sp, 0.21 + R.nextDouble() * 0.35, cz * sp)
            .drag(0.93f).sprite(Sprite.SMOKE).additive(false).size(0.29f * s, 0.8f * s)
            .life(0.95f + R.nextFloat() * 0.62f).color(-2091693502).fade(0.05f, 0.71f);
      }
      // Eight smoke columns inside the rock's extent rise and drift along the flight direction.
      for (int i = 0; i < 8; i++) {
        final class_243 p = at.method_1031((R.nextDouble() - 0.5) * radius, radius * (0.30 + R.nextDouble() * 0.65),
            (R.nextDouble() - 0.5) * radius);
        Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350)
            .vel(dirIn.field_1352 * 0.24, 0.64, dirIn.field_1350 * 0.24)
            .drag(0.98f).sprite(Sprite.SMOKE).additive(false).size(0.27f * s, 0.95f * s)
            .life(2.1f + R.nextFloat()).color(2117283634).fade(0.12f, 0.72f);
      }
    }
  }

  /**
   * Rune kill. A magic circle is drawn under the victim over DRAW. Glyph bands sweep the body
   * between BAND0 and BAND1, the victim sinks into the floor from SINK, and a beam flares at
   * FLARE; everything fades out from 3.1 s.
   */
  static final class Rune extends Shapes.Shape {

    /**
     * Scene length; the final fade ends exactly here.
     */
    static final float DUR = 4.2f;

    /**
     * Seconds to draw the circle fully.
     */
    static final float DRAW = 0.70f;

    /**
     * The two sweeping glyph bands run between these times.
     */
    static final float BAND0 = 0.35f;
    static final float BAND1 = 1.55f;

    /**
     * The victim starts sinking here and is gone by FLARE.
     */
    static final float SINK = 1.65f;

    /**
     * One-time burst of beam, rings and sparks.
     */
    static final float FLARE = 2.20f;

    final KillVoxels.Kill kill;
    final Voxels.Body body;
    /**
     * radius is the outer circle, 1.6·s. bandR scales with body height, so a height of 1.8 gives
     * 0.72·s.
     */
    final float s, radius, bandR;
    final float spinDir;
    final double floor;
    /**
     * seed is a base in 0..999 for glyph seeds. Each ring adds its own offset (0, 40, 60, 80 and
     * 100), so the glyph ranges do not overlap.
     */
    final int primary, secondary, seed;
    final class_243 centre;
    final KillVictim victim;

    boolean flared;

    Rune(KillVoxels.Kill k, int primary, int secondary, KillPlayerSkin skin) {
      super(DUR);
      this.kill = k;
      this.body = k.body();
      this.s = k.s();
      this.victim = new KillVictim(body, skin);
      this.primary = primary;
      this.secondary = secondary;
      this.floor = KillVoxels.ground(k.pos());
      // Circle centre, 0.07 above the floor under the victim.
      this.centre = new class_243(body.origin.field_1352, floor + 0.07, body.origin.field_1350);
      this.radius = 1.60f * s;
      this.bandR = (0.42f + 0.30f * body.height / 1.80f) * s;
      this.spinDir = R.nextBoolean() ? 1f : -1f;
      // Drawn once, so the glyphs stay the same from frame to frame.
      this.seed = R.nextInt(1000);
    }

    /**
     * The victim and halo rise by up to 0.18·s between 0.5 and 1.3 s.
     */
    private float lift(float t) {
      return 0.18f * s * Easing.smooth(KillScenes.clamp01((t - 0.5f) / 0.8f));
    }

    @Override
    protected void draw(Shapes.Ctx ctx, float t, float partial) {
      // Victim vertices are requested only before FLARE, which is when the victim is still drawn.
      drawScene(ctx, t < FLARE ? victim.vertices(ctx) : null, t);
    }

    void drawScene(Shapes.Ctx ctx, class_4588 vc, float t) {
      if (t >= DUR) return;

      // Not capped here, because dt only sets the spawn chance below.
      final float dt = ctx.dt;
      // draw goes from 0 to 1 over DRAW, fade goes from 1 to 0 between 3.1 and 4.2 s, and flare
      // spikes at FLARE and decays with a 0.25 s time constant.
      final float draw = Easing.smooth(KillScenes.clamp01(t / DRAW));
      final float fade = 1f - Easing.smooth(KillScenes.clamp01((t - 3.1f) / 1.1f));
      final float flare = t >= FLARE ? (float) Math.exp(-(t - FLARE) / 0.25f) : 0f;

      // The primary colour brightens toward white during the flare. Both colours follow the final
      // fade.
      final int lit = Colors.fade(Colors.mixWhite(primary, 0.5f * flare), fade);
      final int neon = Colors.fade(secondary, fade * 0.9f);
      final double spin = t * 0.7 * spinDir;
      final float fw = 0.028f * s * (1f + 0.8f * flare);

      // The outer circle is drawn twice: a wide faint underlay nudged 0.006 lower, then the main
      // stroke.
      KillScenes.arc(ctx, centre.method_1031(0.0, -0.006, 0.0), radius, spin, spin + Math.PI * 2 * draw,
          fw * 2.7f, Colors.fade(lit, 0.18f));
      KillScenes.arc(ctx, centre, radius, spin, spin + Math.PI * 2 * draw, fw, lit);

      // The inner ring at 0.9·radius sweeps the other way, since both its angles are negated.
      KillScenes.arc(ctx, centre, radius * 0.90, -spin, -spin - Math.PI * 2 * draw,
          fw * 0.45f, neon);
      final int rn = 20;
      // Glyphs appear as the circle is drawn: i < 20·draw, so draw 0.5 shows 10 of the 20.
      for (int i = 0; i < rn && i < rn * draw; i++) {
        final double a = -spin * 0.6 + i * Math.PI * 2 / rn;
        final class_243 p = centre.method_1031(Math.cos(a) * radius * 0.95, 0.0, Math.sin(a) * radius * 0.95);
        final class_243 tangent = new class_243(-Math.sin(a), 0.0, Math.cos(a));
        final class_243 out = new class_243(Math.cos(a), 0.0, Math.sin(a));
        KillScenes.glyph(ctx, seed + i, p, tangent, out, 0.07f * radius, 0.009f * s, lit);
      }

      // The inner geometry appears once the circle is 35% drawn, ramping to full by the end.
      if (draw > 0.35f) {
        final float k = KillScenes.clamp01((draw - 0.35f) / 0.65f);
        final int c = Colors.fade(lit, k), cn = Colors.fade(neon, k);
        // Two triangles of chords at 0.86·radius, offset by 60°, form a hexagram.
        for (int t3 = 0; t3 < 2; t3++) {
          for (int i = 0; i < 3; i++) {
            final double a = spin + t3 * Math.PI / 3.0 + i * Math.PI * 2 / 3.0;
            KillScenes.chord(ctx, centre, radius * 0.86, a, a + Math.PI * 2 / 3.0, 0.016f * s, c);
          }
        }

        // Six nodes sit at the hexagram corners. A brightness pulse runs around them, peaking at
        // node i at 1.42 + 0.095·i s.
        for (int i = 0; i < 6; i++) {
          final double a = spin + i * Math.PI / 3.0;
          final class_243 p = centre.method_1031(Math.cos(a) * radius * 0.86, 0.0, Math.sin(a) * radius * 0.86);
          final float roll = (float) Math.exp(-Math.abs(t - (1.42f + 0.095f * i)) * 6f);
          final float sz = radius * (0.090f + 0.015f * roll);
          final int tint = Colors.lerp(c, Colors.fade(secondary, fade), roll);
          KillScenes.arc(ctx, p, sz, 0.0, Math.PI * 2, (0.010f + 0.013f * roll) * s, tint);
          ctx.flat(Sprite.PIXEL_PLUS, p.field_1352, p.field_1351 + 0.011, p.field_1350, radius * 0.13f * roll, 0f,
              Colors.fade(tint, roll));
          final class_243 tang = new class_243(-Math.sin(a), 0.0, Math.cos(a));
          final class_243 outv = new class_243(Math.cos(a), 0.0, Math.sin(a));
          KillScenes.glyph(ctx, seed + 40 + i, p, tang, outv, 0.09f * radius, 0.007f * s, cn);
        }

        // An inner ring at 0.42·radius holding a counter-spinning chord square, and a small ring
        // at the centre.
        KillScenes.arc(ctx, centre, radius * 0.42, 0.0, Math.PI * 2, 0.016f * s, c);
        for (int i = 0; i < 4; i++) {
          final double a = -spin * 1.6 + i * Math.PI / 2.0;
          KillScenes.chord(ctx, centre, radius * 0.42, a, a + Math.PI * 0.5, 0.012f * s, cn);
        }

        KillScenes.arc(ctx, centre, radius * 0.12, 0.0, Math.PI * 2, 0.012f * s, c);
      }

      // Ground glow, scaled by draw and fade and boosted by the flare.
      ctx.flat(Sprite.GLOW, centre.field_1352, centre.field_1351 + 0.02, centre.field_1350, radius * 1.30f, 0f,
          Colors.fade(primary, (0.22f + 0.5f * flare) * fade * draw));

      // At most one spark per frame, with probability dt·45·fade; at dt 0.016 that is about 72%.
      // The square root spreads spawn points evenly over the disc area.
      if (dt > 0f && t > 0.4f && R.nextFloat() < dt * 45f * fade) {
        final double a = R.nextDouble() * Math.PI * 2, rr = Math.sqrt(R.nextDouble()) * radius;
        Fx.spawn().at(centre.field_1352 + Math.cos(a) * rr, centre.field_1351, centre.field_1350 + Math.sin(a) * rr)
            .vel(0.0, 1.4 + R.nextDouble() * 2.2, 0.0).drag(0.98f)
            .sprite(R.nextBoolean() ? Sprite.SPARK : Sprite.STAR)
            .size((0.030f + R.nextFloat() * 0.04f) * s, 0f).life(0.9f + R.nextFloat() * 0.8f)
            .color(Colors.lerp(primary, secondary, R.nextFloat())).fade(0.1f, 0.6f).flicker(0.4f);
      }

      // A halo over the head fades in from 0.4 to 0.7 s and out over 0.35 s after SINK, rising
      // with lift.
      final float rise = lift(t);
      final float ghost = KillScenes.clamp01((t - 0.40f) / 0.30f)
          * (1f - KillScenes.clamp01((t - SINK) / 0.35f));
      if (ghost > 0f) {
        final class_243 top = new class_243(centre.field_1352, body.origin.field_1351 + body.height + 0.5 * s + rise,
            centre.field_1350);
        final double gr = 0.5 * s;
        final int c = Colors.fade(primary, ghost);
        KillScenes.arc(ctx, top, gr, 0.0, Math.PI * 2, 0.014f * s, c);
        KillScenes.arc(ctx, top, gr * 0.78, 0.0, Math.PI * 2, 0.008f * s, Colors.fade(secondary, ghost));
        for (int i = 0; i < 8; i++) {
          final double a = -spin * 2.0 + i * Math.PI / 4.0;
          final class_243 p = top.method_1031(Math.cos(a) * gr * 0.89, 0.0, Math.sin(a) * gr * 0.89);
          KillScenes.glyph(ctx, seed + 60 + i, p, new class_243(-Math.sin(a), 0.0, Math.cos(a)),
              new class_243(Math.cos(a), 0.0, Math.sin(a)), 0.09f * (float) gr, 0.006f * s, c);
        }

        ctx.sprite(Sprite.GLOW, top.field_1352, top.field_1351, top.field_1350, (float) gr * 1.6f, 0f,
            Colors.fade(primary, 0.15f * ghost));
      }

      // Two glyph bands sweep in opposite directions between the floor and the head.
      final double r0 = 0.05, r1 = body.origin.field_1351 + body.height + 0.05 + rise;
      // Band 0 rises from just above the floor to the top of the head, and band 1 comes down the
      // same span. Both share progress u2 between BAND0 and BAND1.
      for (int t2 = 0; t2 < 2; t2++) {
        final float u2 = (t - BAND0) / (BAND1 - BAND0);
        if (u2 <= 0f || u2 >= 1f) continue;
        final float ramp = u2;
        // Visibility is min(1, 4·sin(π·u2)), so the bands pop in and out quickly at the ends. At
        // u2 = 0.05 it is about 0.63.
        final float shown = Math.min(1f, 4f * (float) Math.sin(Math.PI * u2));
        final double yy = t2 == 0 ? floor + r0 + (r1 - floor - r0) * ramp : r1 - (r1 - floor - r0) * ramp;
        final class_243 c = new class_243(centre.field_1352, yy, centre.field_1350);
        // The glyph rings turn in opposite directions at 2.2 rad/s.
        final double sweep = (t2 == 0 ? 1 : -1) * t * 2.2;
        final int col = Colors.fade(primary, shown);
        KillScenes.arc(ctx, c.method_1031(0.0, 0.07 * s, 0.0), bandR, 0.0, Math.PI * 2, 0.012f * s, col);
        KillScenes.arc(ctx, c.method_1031(0.0, -0.07 * s, 0.0), bandR, 0.0, Math.PI * 2, 0.012f * s, col);
        for (int i = 0; i < 12; i++) {
          final double a = sweep + i * Math.PI * 2 / 12.0;
          final class_243 p = c.method_1031(Math.cos(a) * bandR, 0.0, Math.sin(a) * bandR);
          KillScenes.glyph(ctx, seed + 80 + t2 * 20 + i, p, new class_243(-Math.sin(a), 0.0, Math.cos(a)),
              KillScenes.UP, 0.10f * s, 0.008f * s, Colors.fade(secondary, shown));
        }
      }

      // From SINK to FLARE the victim moves from its raised spot toward a point below the centre.
      // It scales down to 40%, turns 4.2 rad in spinDir and dims.
      final float sink = Easing.smooth(KillScenes.clamp01((t - SINK) / (FLARE - SINK)));
      if (sink < 1f) {
        final float rise2 = Easing.smooth(KillScenes.clamp01((t - BAND0) / (BAND1 - BAND0)));
        final float final2 = 1f - 0.60f * sink;
        // method_35590 blends the raised origin and the sunk point by sink.
        final class_243 at = body.origin.method_1031(0.0, rise, 0.0)
            .method_35590(centre.method_1031(0.0, -body.height * final2 - 0.06, 0.0), sink);
        victim.draw(ctx, vc, at, final2, spinDir * 4.2f * sink, -0.16f * sink, 0f,
            0.36f * rise2, centre.field_1351 + 0.005, 1f - sink * sink,
            Colors.lerp(-1, secondary, 0.55f * rise2));
      }

      // flare runs once, on the first frame at or after FLARE.
      if (!flared && t >= FLARE) {
        flared = true;
        flare();
      }
    }

    /**
     * Adds a beam and two rings as separate shapes, the second ring 70 ms later through
     * Shapes.later. It also spawns a flash, a ripple and 40 rising sparks, and shakes the camera.
     */
    private void flare() {
      Shapes.add(new Shapes.Beam(centre, (body.height + 6.0f) * s, 0.60f * s, 1.4f, primary));
      Shapes.add(new Shapes.Ring(centre, UP, 0.3f, 3.4f * s, 0.06f * s, 0.7f, secondary));
      Shapes.later(0.07f, () -> Shapes.add(new Shapes.Ring(centre.method_1031(0.0, 0.02, 0.0), UP, 0.2f, 2.2f * s,
          0.04f * s, 0.6f, primary)));
      Fx.spawn().at(centre.field_1352, centre.field_1351 + 0.30, centre.field_1350).sprite(Sprite.CORE)
          .size(0.30f, 3.0f * s).life(0.3f).color(-1).fade(0f, 1f);
      Fx.spawn().at(centre.field_1352, centre.field_1351 + 0.01, centre.field_1350).mode(Fx.Mode.FLAT)
          .sprite(Sprite.RIPPLE).size(0.40f * s, 4.0f * s).life(0.7f).color(Colors.withAlpha(secondary, 0.8f))
          .fade(0f, 1f);
      for (int i = 0; i < 40; i++) {
        final double a = R.nextDouble() * Math.PI * 2, rr = Math.sqrt(R.nextDouble()) * radius * 0.5;
        Fx.spawn().at(centre.field_1352 + Math.cos(a) * rr, centre.field_1351 + 0.1, centre.field_1350 + Math.sin(a) * rr)
            .vel((R.nextDouble() - 0.5) * 1.5, 3.0 + R.nextDouble() * 5.0, (R.nextDouble() - 0.5) * 1.5)
            .drag(0.93f).sprite(R.nextBoolean() ? Sprite.STAR : Sprite.SPARK)
            .size((0.04f + R.nextFloat() * 0.04f) * s, 0f).life(0.9f + R.nextFloat() * 0.6f)
            .color(Colors.lerp(primary, secondary, R.nextFloat())).flicker(0.3f);
      }
      CameraFx.shake(0.55f * kill.shake());
    }
  }
}
