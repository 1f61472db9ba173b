package com.lannevex.wifiVisuals.client.modules.camera;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/**
 * Static first-person hand placement — offset, rotate and scale the held hands (rotY = yaw,
 * rotX = pitch, rotZ = roll). With mirror on, the left arm flips x, yaw and roll so one value
 * moves both hands symmetrically. This is NOT viewmodel bob (a moving hand).
 */
@Environment(EnvType.CLIENT)
public class ViewModel extends com.lannevex.wifiVisuals.client.core.module.Module {
    public final ModeSetting hands = add(new ModeSetting("hands", "both_hands", "both_hands", "right_hand", "left_hand"));
    public final NumberSetting x = add(new NumberSetting("x", 0.0, -1.0, 1.0, 0.01));
    public final NumberSetting y = add(new NumberSetting("y", 0.0, -1.0, 1.0, 0.01));
    public final NumberSetting z = add(new NumberSetting("z", 0.0, -1.0, 1.0, 0.01));
    public final NumberSetting rotX = add((NumberSetting) new NumberSetting("rot_x", 0.0, -180.0, 180.0, 1.0).section("wifi.section.rotation"));
    public final NumberSetting rotY = add(new NumberSetting("rot_y", 0.0, -180.0, 180.0, 1.0));
    public final NumberSetting rotZ = add(new NumberSetting("rot_z", 0.0, -180.0, 180.0, 1.0));
    public final NumberSetting scale = add((NumberSetting) new NumberSetting("scale", 1.0, 0.3, 1.5, 0.01).section("wifi.section.details"));
    public final BoolSetting mirror = add(new BoolSetting("mirror", true));

    public ViewModel() { super("view_model", Category.CAMERA, "move"); }

    /** Applies the offset, rotation and scale to the given arm's matrices. */
    public static void apply(class_4587 m, class_1306 arm) {
        var vm = Wifi.modules() == null ? null : Wifi.modules().get(ViewModel.class);
        if (vm == null || !vm.isEnabled()) return;
        // "both_hands" passes either arm; the other two modes return early for the non-matching
        // arm.
        if (vm.hands.is("right_hand") && arm != class_1306.field_6183) return;
        if (vm.hands.is("left_hand") && arm != class_1306.field_6182) return;
        // Mirroring across the vertical plane flips only x, yaw and roll. y, z and pitch are
        // shared unchanged by both arms.
        float side = (arm != class_1306.field_6183 && vm.mirror.on()) ? -1 : 1;
        // The translation goes first, so the offset is neither rotated nor scaled by the steps
        // below.
        m.method_46416(vm.x.f() * side, vm.y.f(), vm.z.f());
        // Yaw first, then pitch, then roll.
        if (vm.rotY.f() != 0) m.method_22907(class_7833.field_40716.rotationDegrees(vm.rotY.f() * side));
        if (vm.rotX.f() != 0) m.method_22907(class_7833.field_40714.rotationDegrees(vm.rotX.f()));
        if (vm.rotZ.f() != 0) m.method_22907(class_7833.field_40718.rotationDegrees(vm.rotZ.f() * side));
        float s = vm.scale.f();
        // Scaling comes last, about the already moved and rotated origin. A scale of 1 leaves the
        // matrix untouched.
        if (s != 1) m.method_22905(s, s, s);
    }
}
