/*
 * Hold-to-zoom camera module. While the key is held with the module enabled and no screen open,
 * fovMultiplier eases a field-of-view scale toward 1 / (factor * scrollFactor), and back to 1 on
 * release. onTick watches for press and release edges. It resets the scroll zoom on each press,
 * turns a client option on for the zoom and restores the saved value afterward, and onDisable
 * restores it as well. preview runs a separate staged demo that uses the same factor and
 * smoothness settings.
 */
package com.lannevex.wifiVisuals.client.modules.camera;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.gui.preview.LivePreview;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1268;
import net.minecraft.class_304;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class Zoom extends Module {
  /**
   * Registered once when the class loads; C is the default key.
   */
  public static final class_304 ZOOM_KEY =
      KeyBindingHelper.registerKeyBinding(Mc.keyBinding("key.wifi-visuals.zoom", GLFW.GLFW_KEY_C));

  public final NumberSetting factor =
      add(new NumberSetting("factor", 4.0, 1.5, 12.0, 0.5).unit("x"));
  public final NumberSetting smoothness = add(new NumberSetting("smoothness", 12.0, 4.0, 30.0, 1.0));
  public final BoolSetting scroll = add(new BoolSetting("scroll", true));
  public final BoolSetting cinematic = add(new BoolSetting("cinematic", true));
  public final BoolSetting hideHand = add(new BoolSetting("hide_hand", false));

  /**
   * The live zoom animation starts at scale 1. fovMultiplier advances it toward the target each
   * time it is called.
   */
  private final Anim zoom = new Anim(1F, 12F);
  private float scrollFactor = 1F;
  /**
   * Holds the option value from before the zoom so it can be put back on release or on disable.
   */
  private boolean smoothWasOn;
  /**
   * The isZooming result from the previous tick, used to find the press and release edges.
   */
  private boolean wasZooming;

  public Zoom() {
    super("zoom", Category.CAMERA, "zoom");
  }

  @Override
  public Play preview() {
    // Has its own Anim so the demo never moves the real camera zoom.
    Anim z = new Anim(1F, 12F);
    return new Play() {
      @Override
      public void start(Stage s) {
        s.eyes(true);
        s.hero().at(-3.5, 0, 0.2).face(-90).pitch = 4F;
        s.foe().at(4.5, 0, 0).face(90);
        z.snap(1F);
      }

      @Override
      public void tick(Stage s, int t) {
        s.foe().yaw = 90 + (float) Math.sin(t * 0.08) * 25F;
        if (t % 70 == 50) s.foe().entity.method_6104(class_1268.field_5808);
      }

      @Override
      public void update(Stage s, float partial) {
        // Repeats every 100 ticks: ticks 0 to 34 are unzoomed, and ticks 35 to 99 are zoomed.
        boolean zoomed = s.ticks() % 100 >= 35;
        z.setSpeed(Zoom.this.smoothness.f());
        s.fovScale(z.to(zoomed ? 1F / Zoom.this.factor.f() : 1F));
      }
    };
  }

  public boolean isZooming() {
    return isEnabled() && mc.field_1755 == null && ZOOM_KEY.method_1434();
  }

  public boolean onScroll(double amount) {
    if (!scroll.on()) return false;
    // Each scroll step multiplies by 1.15 (up) or divides by 1.15 (down), clamped to 0.5 to 4.
    // With factor 4 at the top of the range, the zoom is 16x and the FOV scale is 1/16.
    scrollFactor = (float) Math.max(0.5, Math.min(4.0, scrollFactor * (amount > 0 ? 1.15 : 1 / 1.15)));
    return true;
  }

  @Override
  public void onTick() {
    boolean zooming = isZooming();
    // Press edge. Scroll zoom starts fresh at 1 for every new press.
    if (zooming && !wasZooming) {
      scrollFactor = 1F;
      if (cinematic.on()) {
        smoothWasOn = mc.field_1690.field_1914;
        mc.field_1690.field_1914 = true;
      }
    } else if (!zooming && wasZooming && cinematic.on()) {
      mc.field_1690.field_1914 = smoothWasOn;
    }
    wasZooming = zooming;
  }

  @Override
  public void onDisable() {
    // Disabling in the middle of a zoom would otherwise leave the option forced on.
    if (wasZooming && cinematic.on()) mc.field_1690.field_1914 = smoothWasOn;
    wasZooming = false;
  }

  public static float fovMultiplier() {
    Zoom zoom = Wifi.modules() == null ? null : Wifi.modules().get(Zoom.class);
    if (zoom == null) return 1F;
    // Speed is reapplied on each call, so changes to smoothness take effect during a zoom.
    zoom.zoom.setSpeed(zoom.smoothness.f());
    // Preview zoom also counts, so the live preview can show the effect without the key.
    float target = zoom.isZooming() || zoom.previewZoom() ? 1F / (zoom.factor.f() * zoom.scrollFactor) : 1F;
    return zoom.zoom.to(target);
  }

  public static boolean hidesHand() {
    Zoom zoom = Wifi.modules() == null ? null : Wifi.modules().get(Zoom.class);
    return zoom != null && (zoom.isZooming() || zoom.previewZoom()) && zoom.hideHand.on();
  }

  private boolean previewZoom() {
    return isEnabled() && LivePreview.zoom();
  }
}
