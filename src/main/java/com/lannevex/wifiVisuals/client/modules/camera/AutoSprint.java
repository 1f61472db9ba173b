/*
 * Each tick while a player exists, calls method_23481(true) on the sprint binding whenever
 * method_1434 reports false. On disable, a binding that reports true is either kept set or
 * released through class_304.method_1424, depending on an options flag.
 */
package com.lannevex.wifiVisuals.client.modules.camera;

import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;

@Environment(EnvType.CLIENT)
public class AutoSprint extends Module {

    public AutoSprint() {
        super("auto_sprint", Category.CAMERA, "wind");
    }

    @Override
    public void onTick() {
        // Before a player exists nothing is forced, so the binding keeps whatever state it had.
        if (mc.field_1724 == null) return;
        class_304 sprint = mc.field_1690.field_1867;
        if (!sprint.method_1434()) sprint.method_23481(true);
    }

    @Override
    public void onDisable() {
        class_304 sprint = mc.field_1690.field_1867;
        // A binding that reports false is left untouched on disable.
        if (!sprint.method_1434()) return;
        // Hand control back to the real input state unless sprint is toggled
        if (mc.field_1690.method_42450().method_41753()) sprint.method_23481(true);
        else class_304.method_1424();
    }
}
