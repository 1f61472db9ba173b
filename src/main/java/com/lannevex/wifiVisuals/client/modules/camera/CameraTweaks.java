/*
 * Scales the third-person camera distance the game asks for by a user factor, optionally easing
 * that factor through an Anim. The ease restarts close in whenever the perspective changes.
 * active() returns the module only when it is registered and enabled, otherwise null.
 */
package com.lannevex.wifiVisuals.client.modules.camera;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Anim;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_5498;

@Environment(EnvType.CLIENT)
public class CameraTweaks extends Module {

    public final BoolSetting noHurtCam = add(new BoolSetting("no_hurt_cam", true));
    public final NumberSetting distance = add(new NumberSetting("distance", 4.0, 1.5, 12.0, 0.25).unit("m"));
    public final BoolSetting smoothSwitch = add(new BoolSetting("smooth_switch", true));

    private final Anim dist = new Anim(0.2f, 7.0f);
    /**
     * Starts null, so the first call with a non-null perspective counts as a change.
     */
    private class_5498 lastPerspective;

    public CameraTweaks() {
        super("camera_tweaks", Category.CAMERA, "cat_camera");
    }

    public static CameraTweaks active() {
        CameraTweaks c = Wifi.modules() == null ? null : Wifi.modules().get(CameraTweaks.class);
        return (c != null && c.isEnabled()) ? c : null;
    }

    /** Third-person arm length — {@code vanilla} is the distance the game asked for. */
    public float distance(float vanilla) {
        class_5498 p = mc.field_1690.method_31044();
        if (p != lastPerspective) {
            // The ease restarts only on a change to a perspective whose method_31034 is false; the
            // factor then grows from 0.15 toward the target instead of jumping.
            if (smoothSwitch.on() && !p.method_31034()) dist.snap(0.15f); // ease in from close
            lastPerspective = p;
        }
        // Worked: 8 m gives k = 2, doubling vanilla; 1.5 m gives 0.375.
        float target = distance.f() / 4.0f; // the default of 4 keeps the vanilla distance
        float k = smoothSwitch.on() ? dist.to(target) : target;
        return vanilla * k;
    }
}
