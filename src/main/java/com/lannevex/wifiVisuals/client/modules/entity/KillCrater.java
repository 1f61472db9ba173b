/*
 * Plays a timed kill effect on the client: ground under the victim cracks, a three-piece plug
 * bursts out at BURST, the victim's voxel body arcs up and lands at LAND, then sinks while rim
 * slabs, jets, waves, debris and smoke play out around it. The constructor fixes scale, facing and
 * the crater center, raycasts rim floors once and seeds the debris, so later frames only evaluate
 * the timeline. Each frame drawScene is called with the current age; it latches the burst and land
 * moments to fire camera shake once, then draws every layer from that age alone. All model parts
 * go through place, which turns local offsets into world positions with worldX/worldZ.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4588;

@Environment(EnvType.CLIENT)
final class KillCrater extends Shapes.Shape
{
  private static final BlockbenchEffectModel MODEL =
      new BlockbenchEffectModel("crater");

  /**
   * Age at which the plug bursts: it starts the first camera shake, the main jet, the wave, the
   * basin and the first debris batch, which is stone.
   */
  static final float BURST = 0.34F;

  /**
   * Age at which the victim lands: it starts the weaker second shake, the second jet, the splash,
   * the last ember batch, the smoke and the body's sinking.
   */
  static final float LAND  = 1.17F;

  /**
   * Every layer's timeline ends by 2.58 (drain ends at 2.58; the rim's last slab fades by 2.48 +
   * 0.100), so nothing is still visible when this lifetime runs out.
   */
  private static final float DURATION = 2.68F;

  private static final int WHITE = 0xFFFFFFFF;

  /**
   * Heat tint that the flashes, embers and the victim's colour are lerped toward.
   */
  private static final int HOT   = 0xFFFFD071;

  private final Voxels.Body body;

  /**
   * When false, the plug and victim flashes around BURST are zero.
   */
  private final boolean    impact;

  /**
   * Multiplies every local offset and size given to place, and the heights built in the draw
   * methods.
   */
  private final float      scale;

  /**
   * Camera shake strength; zero or less disables both shakes.
   */
  private final float      shake;

  private final float      yaw;

  /**
   * Cached so worldX and worldZ need no trigonometry per part per frame.
   */
  private final double     cosYaw;

  private final double     sinYaw;

  private final class_243  center;

  private final List<Slab> rim;

  /**
   * floor is the height the slab rests on, NaN when its raycast missed; delay shifts both its rise
   * and its fade.
   */
  @Environment(EnvType.CLIENT)
  private record Slab(BlockbenchEffectModel.Part model, double floor,
                      float pitch, float roll, float delay) { }

  /**
   * angle is in radians around the center; a piece is visible while age lies in [start, start +
   * life).
   */
  @Environment(EnvType.CLIENT)
  private record Debris(float angle, float speed, float peak, float start,
                        float life, float size, boolean stone) { }

  private final List<Debris>           debris = new ArrayList<>();

  private final BlockbenchEffectModel.Part plugLeft;

  private final BlockbenchEffectModel.Part plugRight;

  private final BlockbenchEffectModel.Part plugBack;

  private final BlockbenchEffectModel.Part pool;

  private final BlockbenchEffectModel.Part cooled;

  private final BlockbenchEffectModel.Part cracks;

  private final BlockbenchEffectModel.Part jet;

  private final BlockbenchEffectModel.Part wave;

  private final BlockbenchEffectModel.Part splash;

  private final BlockbenchEffectModel.Part shard;

  private final BlockbenchEffectModel.Part ember;

  private final BlockbenchEffectModel.Part smoke;

  /**
   * Latches so each shake fires once per instance, even though drawScene runs every frame past the
   * threshold.
   */
  private boolean burst;

  private boolean landed;

  KillCrater(KillVoxels.Kill kill, boolean impact)
  {
    super(DURATION);
    this.body = kill.body();
    this.impact = impact;
    // Body size picks a factor clamped to [0.78, 1.32]: height 1.8 and width 0.85 both give 1.0,
    // so scale equals kill.s(); height 3.0 gives 1.67, clamped to 1.32.
    this.scale = kill.s()
        * Math.max(0.78F, Math.min(1.32F,
            Math.max(this.body.height / 1.8F, kill.w() / 0.85F)));
    this.shake = kill.shake();
    final class_243 away = kill.away();
    // Yaw comes from the negated horizontal components of kill.away(), and worldX/worldZ rotate
    // every local offset by it.
    this.yaw  = (float) Math.atan2(-away.field_1352, -away.field_1350);
    this.cosYaw = Math.cos(this.yaw);
    this.sinYaw = Math.sin(this.yaw);
    // The crater center keeps the kill position horizontally and sits 0.021 above
    // KillVoxels.ground.
    this.center = new class_243(
        kill.pos().field_1352, KillVoxels.ground(kill.pos()) + 0.021,
        kill.pos().field_1350);

    // contour must be false whenever mc.field_1687 or mc.field_1724 is null, because surface
    // dereferences the first and passes the second to the raycast.
    final class_310 mc = class_310.method_1551();
    // Rim slabs follow the terrain only when a real world surface is under the crater.
    final boolean contour =
      !Scene.preview() && mc.field_1687 != null && mc.field_1724 != null
          && Double.isFinite(surface(mc, this.center.field_1352, this.center.field_1350));

    // Rim slabs are staggered by delays from 0.015 to 0.100; their pitch and roll are later
    // multiplied by the wobble in drawRim.
    this.rim = List.of(
        slab(mc, contour, "rim_back",  -0.18F, -0.02F, 0.015F),
        slab(mc, contour, "rim_left",   0.06F,  0.25F, 0.045F),
        slab(mc, contour, "rim_right", -0.10F, -0.23F, 0.070F),
        slab(mc, contour, "rim_front", 0.20F,  0.02F, 0.100F));

    this.plugLeft  = MODEL.part("plug_left");
    this.plugRight = MODEL.part("plug_right");
    this.plugBack  = MODEL.part("plug_back");
    this.pool   = MODEL.part("pool");
    this.cooled = MODEL.part("cooled");
    this.cracks = MODEL.part("cracks");
    this.jet    = MODEL.part("jet");
    this.wave   = MODEL.part("wave");
    this.splash = MODEL.part("splash");
    this.shard  = MODEL.part("shard");
    this.ember  = MODEL.part("ember");
    this.smoke  = MODEL.part("smoke");

    // Seeding from the center position makes the same spot always yield the same debris.
    final Random rng = new Random(
        Double.doubleToLongBits(
            31.0 * this.center.field_1352 + 17.0 * this.center.field_1350));

    // The three batches share rng, so their order fixes every value: 9 stones at BURST, 13 embers
    // at 0.38 and 8 embers at LAND.
    scatter(rng, BURST,  9, true);
    scatter(rng, 0.38F, 13, false);
    scatter(rng, LAND,   8, false);
  }

  /**
   * With contour the floor is raycast under the slab's rotated, scaled model position and may
   * still be NaN; without it every slab rests at the center height.
   */
  private Slab slab(class_310 mc, boolean contour, String name,
                    float pitch, float roll, float delay)
  {
    final BlockbenchEffectModel.Part part = MODEL.part(name);
    final double floor = contour
        ? surface(mc, worldX(part.x, part.z), worldZ(part.x, part.z))
        : this.center.field_1351;
    return new Slab(part, floor, pitch, roll, delay);
  }

  /**
   * Casts a vertical ray from 0.43 above to 0.53 below the center height at (x, z); a hit of type
   * class_239.class_240.field_1332 returns its height plus 0.021, anything else returns NaN.
   */
  private double surface(class_310 mc, double x, double z)
  {
    final class_3965 hit = mc.field_1687.method_17742(new class_3959(
        new class_243(x, this.center.field_1351 + 0.43, z),
        new class_243(x, this.center.field_1351 - 0.53, z),
        class_3959.class_3960.field_17558, class_3959.class_242.field_1348,
        mc.field_1724));
    return hit.method_17783() == class_239.class_240.field_1332
        ? hit.method_17784().field_1351 + 0.021
        : Double.NaN;
  }

  /**
   * Rotates local (x, z) by yaw, scales and offsets by the center; at yaw 0 this is center + scale
   * * x, at yaw pi/2 it is center + scale * z.
   */
  private double worldX(double x, double z)
  {
    return this.center.field_1352 + this.scale * (x * this.cosYaw + z * this.sinYaw);
  }

  /**
   * Partner of worldX: at yaw pi/2 the result is center - scale * x.
   */
  private double worldZ(double x, double z)
  {
    return this.center.field_1350 + this.scale * (z * this.cosYaw - x * this.sinYaw);
  }

  /**
   * Each piece gets its own sector of the circle plus up to 0.70 of a sector of jitter: for count
   * 9, piece 2 lies in [4pi/9, 5.4pi/9]. Starts step by 0.024 in groups of four. Stones fly faster
   * and live longer but peak lower.
   */
  private void scatter(Random rng, float start, int count,
                       boolean stone)
  {
    for (int i = 0; i < count; i++)
      {
        final float angle =
            (float) (Math.PI * 2 * (i + 0.70F * rng.nextFloat()) / count);
        this.debris.add(new Debris(
            angle,
            (stone ? 1.40F : 1.05F) + rng.nextFloat() * 1.30F,
            (stone ? 0.48F : 0.67F) + rng.nextFloat() * 1.45F,
            start + (i % 4) * 0.024F,
            (stone ? 0.67F : 0.41F) + rng.nextFloat() * 0.29F,
            0.29F + rng.nextFloat() * 0.60F, stone));
      }
  }

  @Override
  protected void draw(Shapes.Ctx c, float a, float t)
  {
    drawScene(c, c.blocks(MODEL.layer()), a);
  }

  /**
   * Both camera shakes fire before any drawing; the victim alone is drawn as cubes through
   * geometry instead of through vc.
   */
  void drawScene(Shapes.Ctx geometry, class_4588 vc, float age)
  {
    if (!this.burst && age >= KillCrater.BURST)
      {
        this.burst = true;
        if (this.shake > 0.0F) CameraFx.shake(1.07F * this.shake);
      }
    if (!this.landed && age >= KillCrater.LAND)
      {
        this.landed = true;
        if (this.shake > 0.0F) CameraFx.shake(0.53F * this.shake);
      }
    final class_243 cam = geometry.cam;

    drawGround(vc, cam, age);
    drawRim(vc, cam, age);
    drawPlug(vc, cam, age);
    // Burst jet lasts 0.67 at full width; the landing jet is shorter (0.29) and narrower (0.39).
    drawJet(vc, cam, age - KillCrater.BURST, 0.67F, 1.00F);
    drawJet(vc, cam, age - KillCrater.LAND,  0.29F, 0.39F);
    drawDebris(vc, cam, age);
    drawSmoke(vc, cam, age);
    drawVictim(geometry, age);
  }

  /**
   * Cracks grow over [0, BURST] and fade over [0.62, 0.81]; the basin opens at BURST, grows until
   * 0.58, becomes the cooled part once dry reaches 0.7 (age about 1.73) and drains away by 2.58.
   */
  private void drawGround(class_4588 vc, class_243 cam, float age)
  {
    final float open   = range(age, 0.00F, KillCrater.BURST);
    final float fade   = range(age, 0.62F, 0.81F);
    final float dry    = range(age, 1.50F, 1.83F);
    final float drain  = range(age, 1.93F, 2.58F);

    if (age < 0.81F)
      place(this.cracks, vc, cam, 0.0, 0.0, this.center.field_1351,
          this.yaw, 0.0F, 0.0F,
          (0.23F + 0.80F * Easing.outCubic(open)) * (1.0F - fade * fade),
          1.0F, WHITE);

    if (age >= KillCrater.BURST && drain < 1.0F)
      {
        final float grow = Easing.outCubic(
            range(age, KillCrater.BURST, 0.58F));
        // At age 0.58, grow is 1 and the width is 1.09 before drain shrinks it.
        final float width = (0.48F + 0.61F * grow) * (1.0F - drain * drain);
        final BlockbenchEffectModel.Part basin =
            dry >= 0.7F ? this.cooled : this.pool;
        place(basin, vc, cam, 0.0, 0.0, this.center.field_1351 + 0.004,
            this.yaw, 0.0F, 0.0F, width, 1.0F,
            dry >= 0.7F ? WHITE
                        : Colors.lerp(WHITE, 0xFF9C5F78, dry));
      }

    drawWave(this.wave,   vc, cam, age - KillCrater.BURST,
        0.40F, 1.44F);
    drawWave(this.splash, vc, cam, age - KillCrater.LAND,
        0.30F, 0.83F);
  }

  /**
   * age is relative to the wave's start; the part widens and rises 0.020 while its second size
   * falls to 1 - k, so place stops drawing it once k passes 0.975.
   */
  private void drawWave(BlockbenchEffectModel.Part part,
                        class_4588 vc, class_243 cam,
                        float age, float life, float reach)
  {
    if (age < 0.0F || age >= life) return;
    final float k = age / life;
    place(part, vc, cam, 0.0, 0.0, this.center.field_1351 + 0.060 + k * 0.020,
        this.yaw, 0.0F, 0.0F,
        reach * (0.31F + Easing.outCubic(k)), 1.0F - k,
        Colors.lerp(WHITE, 0xFF8A392C, k * k));
  }

  private void drawRim(class_4588 vc, class_243 cam, float age)
  {
    // A slab is skipped before it begins rising (t == 0), once it has fully faded (f == 1), and
    // always when its floor is NaN.
    for (Slab slab : this.rim)
      {
        if (!Double.isFinite(slab.floor)) continue;
        final float begin = 0.25F + slab.delay;
        final float t = range(age, begin, begin + 0.34F);
        final float f = range(age, 1.72F + slab.delay,
            2.48F + slab.delay);
        if (t == 0.0F || f == 1.0F) continue;

        final float rise = Easing.outCubic(t);
        final float out  = 0.78F + 0.29F * rise;
        final double x = slab.model.x * out;
        final double z = slab.model.z * out;
        // At t = 0 the slab sits 0.81 * scale below its floor, at t = 1 exactly on it; the sine
        // adds an overshoot and f sinks it again by up to 0.48 * scale.
        final double y = slab.floor + this.scale * (
            0.81 * (rise - 1.0F) + 0.18 * Math.sin(t * Math.PI)
            - f * f * 0.48);
        final float wobble = (float) Math.sin(t * Math.PI * 1.5)
            * (1.0F - t) + 0.56F * f;
        final float grow = 0.44F + 0.56F * rise - 0.47F * f;
        place(slab.model, vc, cam, x, z, y, this.yaw,
            slab.pitch * wobble, slab.roll * wobble,
            grow, grow,
            Colors.lerp(WHITE, 0xFF887C94, f * f));
      }
  }

  /**
   * The three pieces rise over [0.06, 0.34], then fly apart from BURST until 0.95; sin(pi * away)
   * lifts them and tilts them in an arc. At away 0.5 with up 1 they are 1.065 * scale above the
   * center.
   */
  private void drawPlug(class_4588 vc, class_243 cam, float age)
  {
    final float up    = Easing.outCubic(range(age, 0.06F, 0.34F));
    final float away  = range(age, KillCrater.BURST, 0.95000005F);
    if (up == 0.0F || away == 1.0F) return;
    final float back  = Easing.outCubic(away);
    final float spin  = (float) Math.sin(Math.PI * away);
    final double y    = this.center.field_1351 + this.scale
        * (0.65 * (up - 1.0F) + 1.18 * spin - 0.46 * away * away);
    final float shrink = (0.62F + 0.38F * up) * (1.0F - away * away * 0.64F);
    // Triangle flash peaking at BURST and zero beyond 0.097 from it; at most 0.42 of HOT reaches
    // tone.
    final float flash  = this.impact
        ? Math.max(0.0F, 1.0F - Math.abs(age - KillCrater.BURST) / 0.097F)
        : 0.0F;
    final int tone = Colors.lerp(WHITE, HOT, flash * 0.42F);

    // Model y is scaled here because place scales only x, z and sizes.
    place(this.plugLeft, vc, cam,
        this.plugLeft.x - back * 1.29,
        this.plugLeft.z + back * 0.40,
        y + this.plugLeft.y * this.scale,
        this.yaw - back * 0.31F,
        -spin * 0.31F,
        spin * 0.68F + back * 0.42F,
        shrink, shrink, tone);
    place(this.plugRight, vc, cam,
        this.plugRight.x + back * 1.32,
        this.plugRight.z + back * 0.50,
        y + this.plugRight.y * this.scale,
        this.yaw + back * 0.38F,
        -spin * 0.46F,
        -spin * 0.67F - back * 0.44F,
        shrink, shrink, tone);
    place(this.plugBack, vc, cam,
        this.plugBack.x + back * 0.23,
        this.plugBack.z - back * 1.38,
        y + this.plugBack.y * this.scale,
        this.yaw + back * 0.72F,
        spin * 0.73F + back * 0.28F,
        back * 0.28F,
        shrink, shrink, tone);
  }

  /**
   * k runs 0..1 over life; the jet grows in the first 26%, then from 30% it leans back, slides
   * backward to -0.36 and its height falls to zero.
   */
  private void drawJet(class_4588 vc, class_243 cam,
                       float age, float life, float width)
  {
    if (age <= 0.0F || age >= life) return;
    final float k    = age / life;
    final float grow = Easing.outCubic(range(k, 0.00F, 0.26F));
    final float die  = range(k, 0.30F, 1.00F);
    place(this.jet, vc, cam, 0.0, -0.12 - 0.24 * die,
        this.center.field_1351 + 0.045, this.yaw,
        -0.10F - die * 0.30F, 0.18F * (0.55F - k),
        width * (0.48F + 0.55F * grow + 0.32F * die) * (1.0F - die * die),
        width * (1.30F * grow) * (1.0F - die),
        Colors.lerp(WHITE, 0xFFD6806F, die * die));
  }

  private void drawDebris(class_4588 vc, class_243 cam, float age)
  {
    for (Debris part : this.debris)
      {
        final float k = (age - part.start) / part.life;
        if (k < 0.0F || k >= 1.0F) continue;
        // out eases from 0.25 to 0.25 + speed; lift is a parabola topping at 0.16 + peak when k is
        // 0.5.
        final float out    = 0.25F + part.speed * (1.0F - (1.0F - k) * (1.0F - k));
        final double x     = Math.cos(part.angle) * out;
        final double z     = Math.sin(part.angle) * out;
        final float lift   = 0.16F + part.peak * 4.0F * k * (1.0F - k);
        final float shrink = part.size * (1.0F - k * k);
        // Stones tumble on all axes; embers turn toward the camera, stretch and heat toward HOT.
        if (part.stone)
          place(this.shard, vc, cam, x, z, this.center.field_1351 + this.scale * lift,
              this.yaw + part.angle + k * 4.0F, k * 3.1F, k * 2.7F,
              shrink, shrink, WHITE);
        else
          place(this.ember, vc, cam, x, z, this.center.field_1351 + this.scale * lift,
              facing(cam, x, z), 0.0F, k * 1.75F,
              shrink, shrink * (1.25F - k * 0.50F),
              Colors.lerp(WHITE, HOT, k));
      }
  }

  private void drawSmoke(class_4588 vc, class_243 cam, float age)
  {
    // Seven puffs, each starting 0.073 after the previous one from LAND and living 0.84; i % 3
    // varies their reach and climb.
    for (int i = 0; i < 7; i++)
      {
        final float k = (age - KillCrater.LAND - i * 0.073F) / 0.84F;
        if (k < 0.0F || k >= 1.0F) continue;
        // Puffs are spread around the crater by the golden angle.
        final double angle = i * 2.39996323;
        final double reach = 0.31 + (i % 3) * 0.15 + k * 0.67;
        final double x = Math.cos(angle) * reach;
        final double z = Math.sin(angle) * reach;
        final double y = this.center.field_1351 + this.scale
            * (0.28 + k * (0.96 + (i % 3) * 0.12));
        final float radius = (0.43F + Easing.outCubic(k) * 0.76F)
            * (1.0F - k * k * k);
        place(this.smoke, vc, cam, x, z, y, facing(cam, x, z),
            0.0F, 0.08F * (i - 3), radius, radius, WHITE);
      }
  }

  private void drawVictim(Shapes.Ctx c, float age)
  {
    // The body recoils, is flung up in an arc, tumbles back into the crater
    // and sinks below the surface after landing.
    final float sink = range(age, KillCrater.LAND, 1.52F);
    // Once fully sunk, at age 1.52, the body is no longer drawn.
    if (sink == 1.0F) return;
    final float yank = range(age, 0.22F, KillCrater.LAND);
    // leap peaks at 1 halfway through the arc, age 0.695, and is back near zero at LAND.
    final float leap = (float) Math.sin(Math.PI * yank);
    final float rock = range(age, 0.00F, 0.22F);
    // At LAND, rock and yank are 1 and leap is 0, giving a spin of -0.16 + 1.47 = 1.31 radians.
    final float spin = -0.16F * rock - 0.38F * leap
        + 1.47F * yank * yank + 0.18F * sink;
    final float up   = this.body.height * 0.47F;
    final double sideways = -0.54 * leap;
    final double x = worldX(0.23 * leap, sideways);
    final double z = worldZ(0.23 * leap, sideways);
    // Blends from the body's own height offset to zero as the arc completes.
    final double start = (this.body.origin.field_1351 - this.center.field_1351)
        * (1.0F - yank);
    final double y = this.center.field_1351 + up * (1.0F - 0.59F * yank)
        + start
        + (0.57 + 1.13 * this.scale) * leap
        - rock * (1.0F - yank) * 0.045 * this.scale
        - (up * 0.61F + 0.20) * sink;
    final float size = 1.0F - 0.38F * sink;
    final float h = this.body.pixel * 0.5F * size;
    final float cos = (float) Math.cos(spin);
    final float sin = (float) Math.sin(spin);
    final float rx = (float) this.body.right.field_1352;
    final float rz = (float) this.body.right.field_1350;
    final float fx = (float) this.body.forward.field_1352;
    final float fz = (float) this.body.forward.field_1350;
    // Flash peaks at 0.55 at BURST and is zero beyond 0.090 from it.
    final float flash = this.impact
        ? 0.55F * Math.max(0.0F, 1.0F
            - Math.abs(age - KillCrater.BURST) / 0.090F)
        : 0.0F;

    for (int i = 0; i < this.body.count; i++)
      {
        // Each cube's up and forward offsets, measured about the body's mid-height, are rotated by
        // spin around the body's right axis.
        final float vertical = (this.body.lu[i] - up) * size;
        final float planar = this.body.lf[i] * size;
        final double cubeY = y + vertical * cos - planar * sin;
        // After landing, cubes that have sunk below the crater floor are hidden.
        if (age >= KillCrater.LAND
            && cubeY < this.center.field_1351 + 0.085 * this.scale)
          continue;
        // On skinned bodies, cubes wide of the torso and below 24 px
        // are pushed outward with the arc.
        final float belly = this.body.skin == null
            || Math.abs(this.body.lr[i]) <= this.body.pixel * 4.01F
            || this.body.lu[i] >= this.body.pixel * 24.0F
                ? 0.0F
                : Math.copySign(
                    (this.body.pixel * 24.0F - this.body.lu[i])
                        * 0.29F * leap,
                    this.body.lr[i]);
        final float wide = (this.body.lr[i] + belly) * size;
        final float deep = vertical * sin + planar * cos;
        // tone adds the flash, a leap tint weighted by 1 - hy[i] and up to 0.34 while sinking.
        final float tone = flash + 0.22F * leap * (1.0F - this.body.hy[i])
            + 0.34F * sink;
        final int colour = Colors.lerp(this.body.color[i], HOT, tone);
        // The three edge vectors are the right axis and the spun up and forward axes, each half a
        // scaled pixel long.
        c.cube(x + rx * wide + fx * deep, cubeY, z + rz * wide + fz * deep,
            rx * h, 0.0F, rz * h,
            fx * sin * h, cos * h, fz * sin * h,
            fx * cos * h, -sin * h, fz * cos * h, colour);
      }
  }

  private void place(BlockbenchEffectModel.Part part,
                     class_4588 vc, class_243 cam,
                     double x, double z, double y,
                     float yaw, float pitch, float roll,
                     float sx, float sz, int color)
  {
    // Parts shrunk below 0.025 in either size are skipped, which also ends fades cleanly.
    if (sx < 0.025F || sz < 0.025F) return;
    part.draw(vc, cam, worldX(x, z), y, worldZ(x, z), yaw, pitch, roll,
        sx * this.scale, sz * this.scale, color);
  }

  /**
   * Yaw from the part's world position toward the camera, so smoke and embers face the viewer.
   */
  private float facing(class_243 cam, double x, double z)
  {
    return (float) Math.atan2(cam.field_1352 - worldX(x, z), cam.field_1350 - worldZ(x, z));
  }

  /**
   * Linear 0..1 across [from, to], clamped: range(0.5, 0.25, 0.75) is 0.5, and any age past to
   * gives 1.
   */
  private static float range(float value, float from, float to)
  {
    return Easing.clamp01((value - from) / (to - from));
  }
}
