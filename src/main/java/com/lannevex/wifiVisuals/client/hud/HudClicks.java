package com.lannevex.wifiVisuals.client.hud;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.modules.hud.FloatingHud;

import net.minecraft.class_310;
import net.minecraft.class_408;

/** Mouse input for HUD module panels while the chat screen is open. */
public final class HudClicks {
    private HudClicks() {}

    /** HUD clicks are taken only while the chat screen is open. */
    public static boolean active() {
        return class_310.method_1551().field_1755 instanceof class_408;
    }

    /** The pointer in a module's unscaled local coordinate space. */
    public static float[] mouse(HudModule module) {
        class_310 client = class_310.method_1551();
        double mx = Mc.mouseX(), my = Mc.mouseY();
        float screenW = client.method_22683().method_4486(), screenH = client.method_22683().method_4502();
        float scale = module.scale.f();
        // Example: panel at x = 100, scale 2, mouse at 140 gives local x = 20.
        return new float[]{(float) ((mx - module.screenX(screenW)) / scale),
                (float) ((my - module.screenY(screenH)) / scale)};
    }

    /**
     * Routes a click to the first clickable HUD element under the cursor,
     * only while the chat screen is open. Returns {@code true} when a click
     * was consumed.
     */
    public static boolean click(double mx, double my) {
        if (Wifi.modules() == null || !active()) return false;
        class_310 client = class_310.method_1551();
        // Clicks are refused under the same field_1842 check that skips HUD rendering.
        if (client.field_1690.field_1842) return false;
        FloatingHud media = FloatingHud.get();
        // The media panel gets the click before any module panel.
        if (media != null && media.clickMedia(mx, my)) return true;

        float screenW = client.method_22683().method_4486();
        float screenH = client.method_22683().method_4502();
        // With overlapping panels, module order decides the winner: the first that consumes the
        // click ends the search.
        for (com.lannevex.wifiVisuals.client.core.module.Module m : Wifi.modules().all()) {
            if (!(m instanceof HudModule hud) || !(m instanceof Clickable clickable)) continue;
            if (!hud.isEnabled() || !hud.shouldRender()) continue;
            // Panels held by FloatingHud take clicks through clickMedia instead.
            if (FloatingHud.holds(hud)) continue;
            float x = hud.screenX(screenW), y = hud.screenY(screenH);
            float scale = hud.scale.f();
            // Bounds are in scaled screen units, and the edges count as inside.
            if (mx < x || my < y || mx > x + hud.scaledWidth() || my > y + hud.scaledHeight()) continue;
            if (clickable.click((float) ((mx - x) / scale), (float) ((my - y) / scale))) return true;
        }
        return false;
    }

    /** Implemented by a HUD module whose panel owns clickable controls. */
    public interface Clickable {
        boolean click(float localX, float localY);
    }

}
