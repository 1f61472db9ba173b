/*
 * Draws a cone-shaped hat above players' heads in the world, using one of seven ring profiles
 * chosen by the style setting. Each frame renderWorld begins two shared batches: one for the
 * filled cone surface, one for lit rim ribbons. It walks the staged entities, filters them by the
 * visibility settings and range, and calls hat with the head position relative to the camera. hat
 * sweeps the cone around its axis in slices, emitting one shaded quad per pair of adjacent rings
 * plus rim segments. Both batches are drawn after all players are done.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_4588;

public class ChinaHat extends com.lannevex.wifiVisuals.client.core.module.Module {
  public final ModeSetting style;
  public final ColorSetting color;
  public final NumberSetting radius;
  public final NumberSetting height;
  public final NumberSetting spin;
  public final BoolSetting firstPerson;
  public final BoolSetting others;

  /**
   * Static and created lazily on the first render, each with size 16,384, so every instance shares
   * the same two batches; they are begun and drawn inside each renderWorld call.
   */
  private static WorldDraw.Batch fill;
  private static WorldDraw.Batch rim;

  public ChinaHat() {
    super("china_hat", Category.ENTITY, "hat");
    style = add((ModeSetting) new ModeSetting("style",
        "hat_cone", "hat_cone", "hat_cone_low",
        "hat_cone_stepped", "hat_cone_ridge", "hat_cone_curve",
        "hat_cone_double", "hat_cone_ribbed")
            .section("wifi.section.content"));
    color = add(new ColorSetting("color", 0xC0FFFFFF, true));
    radius = add(new NumberSetting("radius", 0.62, 0.30, 1.20, 0.01));
    height = add(new NumberSetting("height", 0.30, 0.10, 0.80, 0.01));
    spin = add(new NumberSetting("spin", 0.4, 0.0, 3.0, 0.05));
    firstPerson = add(new BoolSetting("first_person", false));
    others = add(new BoolSetting("others", false));
  }

  @Override
  public Play preview() {
    return Plays.pose(this);
  }

  @Override
  public String suffix() {
    return style.modeName(style.get());
  }

  /**
   * sides is the slice count around the axis. radii, heights and tones are parallel arrays with
   * one entry per ring, and radii and heights are scaled by the radius and height settings. trim
   * is the index of a ring that gets a second, thinner rim, with 0 meaning none.
   */
  private record Cone(int sides, float[] radii, float[] heights,
      float[] tones, int trim) {}

  // One profile per style: ring radii and heights from brim to tip, with a tone per ring.
  private static final Cone[] CONES = {
      new Cone(48, new float[] {1.00f, 0.00f}, new float[] {0.00f, 1.00f},
          new float[] {0.00f, 0.44f}, 0),
      new Cone(48, new float[] {1.12f, 0.96f, 0.00f}, new float[] {0.00f, 0.09f, 0.56f},
          new float[] {0.00f, 0.20f, 0.48f}, 1),
      new Cone(12, new float[] {1f, .85f, .82f, .55f, .52f, .26f, .23f, 0f},
          new float[] {0f, .18f, .27f, .52f, .60f, .83f, .90f, 1.16f},
          new float[] {0f, .18f, .30f, .18f, .38f, .26f, .43f, .62f}, 4),
      new Cone(6, new float[] {1.00f, 0.86f, 0.00f}, new float[] {0.00f, 0.16f, 1.22f},
          new float[] {0.00f, 0.20f, 0.58f}, 1),
      new Cone(48, new float[] {1.05f, 0.88f, 0.61f, 0.36f, 0.16f, 0.00f},
          new float[] {0.00f, 0.10f, 0.33f, 0.67f, 0.96f, 1.19f},
          new float[] {0.03f, 0.19f, 0.12f, 0.25f, 0.38f, 0.58f}, 1),
      new Cone(48, new float[] {1.00f, 0.94f, 0.67f, 0.69f, 0.48f, 0.00f},
          new float[] {0.00f, 0.12f, 0.39f, 0.47f, 0.69f, 1.22f},
          new float[] {0.00f, 0.20f, 0.19f, 0.40f, 0.28f, 0.52f}, 3),
      new Cone(48, new float[] {1.00f, 0.92f, 0.42f, 0.00f},
          new float[] {0.00f, 0.08f, 0.72f, 1.02f},
          new float[] {0.00f, 0.22f, 0.28f, 0.60f}, 1)
  };

  @Override
  public void renderWorld(float pt) {
    class_1657 self = Stage.self();
    if (mc.field_1687 == null || self == null) return;
    WorldDraw.beginFrame();
    if (fill == null) {
      fill = new WorldDraw.Batch(WorldPipelines.COLOR_ALPHA_LAYER, 16_384);
      rim = new WorldDraw.Batch(WorldPipelines.RIBBON_LAYER, 16_384);
    }
    class_4588 solid = fill.begin();
    class_4588 light = rim.begin();
    class_243 camera = WorldDraw.camera();
    for (class_1297 entity : Stage.entities()) {
      // Only players pass, and players for which method_5767 returns true are skipped as well.
      if (!(entity instanceof class_1657 player) || player.method_5767()) continue;
      boolean mine = player == self;
      // Other players need the others setting; the local player's own hat is hidden in first
      // person unless first_person is on.
      if (!mine && !others.on()) continue;
      if (mine && Stage.firstPerson() && !firstPerson.on()) continue;
      // Compares squared distance with 48² = 2304, limiting hats to 48 blocks without a square
      // root.
      if (self.method_5858(entity) > 48.0 * 48.0) continue;
      class_243 point = player.method_30950(pt);
      float x = (float) (point.field_1352 - camera.field_1352);
      float z = (float) (point.field_1350 - camera.field_1350);
      // Coordinates are passed camera-relative, and the brim sits at the player's position raised
      // by method_17682() plus 0.05.
      hat(solid, light, x, (float) (point.field_1351 - camera.field_1351) + player.method_17682() + 0.05f, z);
    }
    fill.draw();
    rim.draw();
  }

  private void hat(class_4588 s, class_4588 l, float x, float y, float z) {
    // CONES is indexed by style.index(); it holds seven profiles for the seven style modes.
    int variant = style.index();
    Cone cone = CONES[variant];
    float radius = this.radius.f();
    float height = this.height.f();
    // The angle is time times spin, wrapped to one full turn so the float stays small.
    float turn = (float) (Frame.time() * spin.d() % 6.2831854820251465);
    for (int i = 0; i < cone.sides(); i++) {
      float u0 = i / (float) cone.sides();
      float u1 = (i + 1) / (float) cone.sides();
      float a0 = u0 * 6.2831855f + turn;
      float a1 = u1 * 6.2831855f + turn;
      float c0 = (float) Math.cos(a0);
      float q0 = (float) Math.sin(a0);
      float c1 = (float) Math.cos(a1);
      float q1 = (float) Math.sin(a1);
      // The colour setting is sampled at each slice edge's fraction 0..1 around the circle, so
      // neighbouring slices share the colour on their common edge.
      int first = color.color(u0);
      int second = color.color(u1);
      // Every style but the first fakes directional light: brightness runs from 1.0 on a slice
      // facing +x (mean cosine 1) down to 0.63 facing −x, and the ribbed style then darkens two of
      // every four slices to 65%.
      float face = variant == 0 ? 1 : 0.63f + 0.37f * (0.5f + 0.5f * (c0 + c1) / 2f);
      if (variant == 6) face *= i % 4 < 2 ? 0.65f : 1f;
      // Each pair of consecutive rings becomes one quad per slice, from brim to tip. For example,
      // the low style with radius 0.62 and height 0.30 has a brim radius of 0.694 and a tip 0.168
      // above the brim.
      for (int ring = 1; ring < cone.radii().length; ring++) {
        float low = radius * cone.radii()[ring - 1];
        float high = radius * cone.radii()[ring];
        float y0 = y + height * cone.heights()[ring - 1];
        float y1 = y + height * cone.heights()[ring];
        float t0 = cone.tones()[ring - 1];
        float t1 = cone.tones()[ring];
        s.method_22912(x + c0 * low, y0, z + q0 * low).method_39415(shade(first, t0, face));
        s.method_22912(x + c1 * low, y0, z + q1 * low).method_39415(shade(second, t0, face));
        s.method_22912(x + c1 * high, y1, z + q1 * high).method_39415(shade(second, t1, face));
        s.method_22912(x + c0 * high, y1, z + q0 * high).method_39415(shade(first, t1, face));
      }
      // Lit rim along the brim of every model, plus a thinner one at the trim ring.
      drawRim(l, x, y, z, radius * cone.radii()[0], c0, q0, c1, q1, first, second, 0.019f);
      if (cone.trim() > 0) {
        int ring = cone.trim();
        drawRim(l, x, y + height * cone.heights()[ring], z, radius * cone.radii()[ring],
            c0, q0, c1, q1, Colors.mixWhite(first, 0.36f), Colors.mixWhite(second, 0.36f),
            0.009f);
      }
    }
  }

  /**
   * Mixes the colour toward white by tone, scales brightness by face, and fades alpha by 0.78 +
   * 0.22 × tone, so the brim (tone 0) keeps 78% and a tone of 0.5 gives 89%.
   */
  private static int shade(int base, float tone, float face) {
    return Colors.fade(Colors.brightness(Colors.mixWhite(base, tone), face), 0.78f + 0.22f * tone);
  }

  /**
   * Draws one flat ribbon segment between the slice's two corners at the given ring radius and
   * height, blending from first to second colour.
   */
  private static void drawRim(class_4588 l, float x, float y, float z,
      float radius, float c0, float q0, float c1, float q1,
      int first, int second, float width) {
    WorldDraw.ribbonSegment(l,
        x + c0 * radius, y, z + q0 * radius,
        x + c1 * radius, y, z + q1 * radius,
        width, width, first, second, 0.0f, 1.0f);
  }
}
