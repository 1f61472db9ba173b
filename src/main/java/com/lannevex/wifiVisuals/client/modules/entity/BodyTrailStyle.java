/*
 * Draws a glow effect around an entity's body in one of three styles chosen by a setting string,
 * plus a trailing wake built from recorded trail points. draw derives a stroke thickness and
 * radius from mix, paints the wake, then dispatches to helix, mantle or pulse. Every shape is
 * built from two helpers. strand layers a wide faint ribbon under a thin whitened core. glint
 * places a glow sprite and a rotating diamond sprite. t drives every animation phase, and the wake
 * ages each point by t minus its recorded time over lifetime.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
enum BodyTrailStyle {
  HELIX,
  MANTLE,
  PULSE;

  /**
   * Any other id returns null, so callers must check the result before calling draw.
   */
  static BodyTrailStyle from(String style) {
    return switch (style) {
      case "trail_body_helix" -> HELIX;
      case "trail_body_mantle" -> MANTLE;
      case "trail_body_pulse" -> PULSE;
      default -> null;
    };
  }

  /**
   * Thickness grows with the square root of mix, and radius goes from 0.78 to 1.0 times width as
   * mix goes from 0 to 1. For mix 0.25, thickness is 0.010 and radius is 0.835 × width. rotation
   * arrives in degrees.
   */
  void draw(Shapes.Ctx ctx, class_243 feet, float height, float width, float rotation, double t,
      float mix, int primary, int diamond, Iterable<Trails.Point> wake, double lifetime) {
    double yaw = Math.toRadians(rotation);
    float thickness = 0.020f * (float) Math.sqrt(mix);
    double radius = width * (0.78 + mix * 0.22);
    wake(ctx, wake, t, lifetime, thickness, primary, diamond, radius);
    switch (this) {
      case HELIX -> helix(ctx, feet, height, radius, yaw, t, thickness, primary, diamond);
      case MANTLE -> mantle(ctx, feet, height, radius, yaw, t, thickness, primary, diamond);
      case PULSE -> pulse(ctx, feet, height, radius, yaw, t, thickness, primary, diamond);
    }
  }

  private static void helix(Shapes.Ctx ctx, class_243 feet, float height, double radius,
      double yaw, double t, float thick, int primary, int diamond) {
    // Two strands half a turn apart. Each is a 27-point curve that sweeps 3.75 radians while
    // rising from 0.27 to 0.70 of height with a small sine wobble. Width and alpha grow along it
    // by u^0.65, and a glint sits on the top end.
    for (int i = 0; i < 2; i++) {
      int color = i == 0 ? primary : diamond;
      double phase = t * 2.7 + yaw + i * Math.PI;
      class_243 previous = null;
      for (int step = 0; step <= 26; step++) {
        double u = step / 26.0;
        double a = phase + u * 3.75;
        double y = height * (0.27 + u * 0.43 + 0.048 * Math.sin(a * 1.6));
        double orbit = radius * (1.0 + 0.16 * Math.sin(Math.PI * u));
        class_243 point = orbit(feet, orbit, y, a);
        float fade = (float) Math.pow(u, 0.65);
        if (previous != null) {
          strand(ctx, previous, point, thick * (0.34f + 0.66f * fade), color, fade);
        }
        if (step == 26) glint(ctx, point, color, 0.19f, t, i);
        previous = point;
      }
    }
  }

  private static void mantle(Shapes.Ctx ctx, class_243 feet, float height, double radius,
      double yaw, double t, float thick, int primary, int diamond) {
    // Forward and right are unit directions in the horizontal plane derived from yaw; points are
    // placed behind (minus forward) and to each side (right times edge).
    double forwardX = -Math.sin(yaw);
    double forwardZ = Math.cos(yaw);
    double rightX = Math.cos(yaw);
    double rightZ = Math.sin(yaw);
    // edge -1 and +1 build the two halves of a cape. Along u, each point moves further back and
    // lower and flares sideways by a sine. A travelling wave ripples it, growing toward the tail.
    // The inner point hangs below and outward. A glow quad between consecutive outer and inner
    // pairs fills the sheet, fading from 0.32 alpha at the top toward zero at the tail.
    for (int edge = -1; edge <= 1; edge += 2) {
      int color = edge < 0 ? primary : diamond;
      class_243 previous = null;
      class_243 previousInner = null;
      for (int step = 0; step <= 22; step++) {
        double u = step / 22.0;
        double wave = Math.sin(u * 4.6 - t * 4.4 + edge) * 0.09 * u;
        double lateral = radius * (0.66 + 0.66 * Math.sin(u * 2.4) + wave) * edge;
        double back = radius * (0.31 + 1.76 * u);
        double dy = height * (0.74 - 0.46 * u) + wave;
        class_243 point = feet.method_1031(rightX * lateral - forwardX * back,
            dy, rightZ * lateral - forwardZ * back);
        class_243 inner = point.method_1031(rightX * edge * (0.04 + u * 0.10), -0.04 - u * 0.17,
            rightZ * edge * (0.04 + u * 0.10));
        float fade = (float) (1.0 - u);
        if (previous != null) {
          ctx.glowQuad(previous, point, inner, previousInner,
              Colors.fade(color, 0.32f * fade), Colors.fade(color, 0.26f * fade),
              Colors.fade(color, 0.025f), Colors.fade(color, 0.025f));
          strand(ctx, previous, point, thick * (0.42f + 0.58f * fade), color, fade);
        }
        if (step == 2 || step == 10) glint(ctx, point, color, step == 2 ? 0.15f : 0.10f, t, step + edge);
        previous = point;
        previousInner = inner;
      }
    }
  }

  private static void pulse(Shapes.Ctx ctx, class_243 feet, float height, double radius,
      double yaw, double t, float thick, int primary, int diamond) {
    // Two rings of eight chevrons, spaced 45 degrees apart, at 0.36 and 0.56 of height. The rings
    // turn in opposite directions at 0.9 and 0.7 radians per unit of t. Each chevron's front value
    // pulses between 0.34 and 1 as a squared sine shifted per slot, so a bright wave runs around
    // the ring. Only chevrons above 0.80 get a glint.
    for (int ring = 0; ring < 2; ring++) {
      int color = ring == 0 ? primary : diamond;
      for (int slot = 0; slot < 8; slot++) {
        double angle = yaw + slot * Math.PI / 4.0 + t * (ring == 0 ? 0.9 : -0.7);
        float front = 0.34f + 0.66f * (float) Math.pow(0.5 + 0.5 * Math.sin(t * 6.0 - slot * 0.8 + ring), 2.0);
        double y = height * (0.36 + 0.20 * ring);
        class_243 a = orbit(feet, radius, y - 0.026, angle);
        class_243 b = orbit(feet, radius * 1.14, y + 0.051, angle + 0.23);
        class_243 c = orbit(feet, radius, y - 0.024, angle + 0.49);
        strand(ctx, a, b, thick, color, front);
        strand(ctx, b, c, thick * 0.77f, color, front);
        if (front > 0.80f) glint(ctx, b, color, 0.11f, t, slot);
      }
    }
  }

  /**
   * age is 1 for a point recorded at t and falls to 0 after span; segments at or below 0 are
   * skipped, and each segment uses the age of its second point p for both ends. Example: span 2
   * and a point 0.5 old give age 0.75, a side offset of 0.50 × offset, thickness scaled by 0.75
   * and alpha 0.75² × 0.58 ≈ 0.33. PULSE drops every segment ending on a point whose number is a
   * multiple of 3, which makes the wake dashed.
   */
  private void wake(Shapes.Ctx ctx, Iterable<Trails.Point> points, double t,
      double span, float thick, int primary, int diamond, double offset) {
    Trails.Point previous = null;
    for (Trails.Point p : points) {
      float age = (float) (1.0 - (t - p.time()) / span);
      if (previous != null && age > 0.0f && (this != PULSE || p.number() % 3 != 0)) {
        for (int edge = -1; edge <= 1; edge += 2) {
          double side = edge * offset * (0.44 + 0.24 * (1.0f - age));
          class_243 a = wakePoint(previous, side, age);
          class_243 b = wakePoint(p, side, age);
          strand(ctx, a, b, thick * (this == MANTLE ? 1.1f : 0.76f) * age,
              edge < 0 ? primary : diamond, age * age * 0.58f);
        }
      }
      previous = p;
    }
  }

  /**
   * Shifts the point sideways along its stored side direction (sx, sz). MANTLE sinks the wake by
   * up to 0.30 as it ages, while the other styles ripple it by 0.055 with distance along the
   * trail.
   */
  private class_243 wakePoint(Trails.Point p, double side, float age) {
    double rise = this == MANTLE ? (1.0f - age) * 0.30 : Math.sin(p.distance() * 3.6) * 0.055;
    return new class_243(p.x() + p.sx() * side, p.y() - rise, p.z() + p.sz() * side);
  }

  private static class_243 orbit(class_243 feet, double radius, double y, double a) {
    return feet.method_1031(Math.cos(a) * radius, y, Math.sin(a) * radius);
  }

  /**
   * The halo ribbon is 3.1 times as wide at 31% of alpha, and the core is the colour mixed 64%
   * toward white at 94% of alpha.
   */
  private static void strand(Shapes.Ctx ctx, class_243 a, class_243 b, float thick,
      int color, float alpha) {
    int soft = Colors.fade(color, alpha * 0.31f);
    int core = Colors.fade(Colors.mixWhite(color, 0.64f), alpha * 0.94f);
    ctx.ribbon(a, b, thick * 3.1f, thick * 3.1f, soft, soft);
    ctx.ribbon(a, b, thick, thick, core, core);
  }

  /**
   * index offsets the diamond's spin angle, so glints drawn in the same frame don't rotate in
   * step.
   */
  private static void glint(Shapes.Ctx ctx, class_243 p, int color, float scale,
      double t, int index) {
    ctx.sprite(Sprite.GLOW, p.field_1352, p.field_1351, p.field_1350, scale * 1.6f, 0.0f,
        Colors.fade(color, 0.69f));
    ctx.sprite(Sprite.DIAMOND, p.field_1352, p.field_1351, p.field_1350, scale * 0.34f,
        (float) (t * 1.2 + index), Colors.mixWhite(color, 0.85f));
  }
}
