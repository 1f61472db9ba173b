package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * See Through - other entities fade towards translucency as they
 * approach the camera. Renderers query {@link #fade} per entity.
 */
@Environment(EnvType.CLIENT)
public class SeeThrough extends Module {

    // Lowest alpha multiplier, reached when the camera touches the entity.
    public final NumberSetting opacity =
            add(new NumberSetting("opacity", 0.30, 0.00, 0.90, 0.05));

    /**
     * Distance in metres from the entity's box over which the fade runs from the opacity floor to
     * fully opaque.
     */
    public final NumberSetting range =
            add(new NumberSetting("range", 0.35, 0.0, 1.5, 0.05).unit("m"));

    // When on, armour and held items are hidden once the body is faded past halfway.
    public final BoolSetting hideGear =
            add(new BoolSetting("hide_gear", true));

    public SeeThrough() {
        super("see_through", Category.ENTITY, "ghost");
    }

    @Override
    public Play preview() {
        return new Play() {
            @Override public boolean targetsOpponent() { return true; }
            @Override public void start(Stage s) {
                s.eyes(true);
                s.hero().at(0, 0, 0).face(-90f).pitch = 5f;
                s.foe().at(2.6, 0, 0).face(90f);
            }
            @Override public void tick(Stage s, int t) {
                Stage.Actor f = s.foe();
                double ph = t * 0.045;
                f.x = 1.0 + 1.6 * Math.cos(ph);      // swing back and forth past the hero
                f.yaw = Math.sin(ph) > 0 ? 90f : -90f;
            }
        };
    }

    /**
     * While a preview runs, only a previewed SeeThrough counts, even if the real module is off.
     * Otherwise the module is active only when the manager exists and the module is enabled.
     */
    private static SeeThrough active() {
        if (com.lannevex.wifiVisuals.client.gui.preview.stage.Stage.previewing())
            return com.lannevex.wifiVisuals.client.gui.preview.stage.Stage.previewed() instanceof SeeThrough m ? m : null;
        var mgr = Wifi.modules();
        if (mgr == null) return null;
        SeeThrough m = mgr.get(SeeThrough.class);
        return (m == null || !m.isEnabled()) ? null : m;
    }

    /**
     * Alpha multiplier (opacity..1) for an entity whose feet are at the given
     * position. 1.0 = fully opaque. The local player is never faded.
     */
    public static float fade(int entityId, double ex, double ey, double ez,
                             float width, float height) {
        SeeThrough m = active();
        if (m == null) return 1f;
        class_310 mc = class_310.method_1551();
        // The viewer's own entity is never faded. In a preview that is the stage's self entity,
        // otherwise the local player.
        if (com.lannevex.wifiVisuals.client.gui.preview.stage.Stage.previewing()
                ? com.lannevex.wifiVisuals.client.gui.preview.stage.Stage.self() != null
                        && com.lannevex.wifiVisuals.client.gui.preview.stage.Stage.self().method_5628() == entityId
                : mc.field_1724 != null && mc.field_1724.method_5628() == entityId) {
            return 1f;
        }

        class_243 cam = Scene.preview()
                ? WorldDraw.camera()
                : Mc.camPos();
        // Closest distance from the camera to the entity's bounding box.
        double hw = width * 0.5 + 0.06; // small safety margin
        // The gap along each axis is zero while the camera is within the box's extent on that
        // axis.
        double dx = Math.max(0, Math.abs(cam.field_1352 - ex) - hw);
        double dz = Math.max(0, Math.abs(cam.field_1350 - ez) - hw);
        double dy;
        // The vertical extent uses the same 0.06 margin below the feet and above the head.
        if (cam.field_1351 < ey - 0.06)              dy = (ey - 0.06) - cam.field_1351;
        else if (cam.field_1351 > ey + height + 0.06) dy = cam.field_1351 - (ey + height + 0.06);
        else                                         dy = 0;
        double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);
        float r = m.range.f();
        // With zero range only a camera inside the box fades the entity.
        float t;
        // Any distance outside the box gives full opacity.
        if (r <= 0f)              t = dist > 0 ? 1f : 0f;
        else                      t = (float) Math.min(1, dist / r);
        // smoothstep the fade across the range
        t = t * t * (3f - 2f * t);
        float o = m.opacity.f();
        // For example, opacity 0.3 and t 0.5 give 0.65.
        return o + (1f - o) * t;
    }

    /**
     * Whether gear should be hidden for an entity at the given fade.
     */
    public static boolean hidesGear(float fade) {
        SeeThrough m = active();
        if (m == null || !m.hideGear.on()) return false;
        if (fade >= 1f) return false;
        // hide once the fade is past halfway between the opacity floor and opaque
        float o = m.opacity.f();
        // For example, opacity 0.3 gives a threshold of 0.65.
        return fade < o + (1f - o) * 0.5f;
    }

    // Scales the colour's existing alpha by the fade, clamped to 0..1.
    public static int fadeColor(int abgr, float fade) {
        // The unsigned shift keeps the alpha in 0..255. A signed shift would make alpha 255 come
        // out as -1.
        int a = abgr >>> 24;
        int na = Math.round(a * Math.max(0f, Math.min(1f, fade)));
        return (na << 24) | (abgr & 0x00FFFFFF);
    }
}
