package com.lannevex.wifiVisuals.client.hud;

import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.compat.Hooks;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.gui.HudEditorScreen;
import com.lannevex.wifiVisuals.client.modules.entity.KillEffects;
import com.lannevex.wifiVisuals.client.modules.hud.FloatingHud;
import com.lannevex.wifiVisuals.client.modules.hud.TargetHud;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public final class HudManager {
    private HudManager() {}

    public static void register() {
        Hooks.registerHud();
    }

    public static void render(class_332 ctx, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn while field_1842 is set or no player exists.
        if (mc.field_1690.field_1842 || mc.field_1724 == null) return;
        // The editor draws its own preview of every element.
        if (mc.field_1755 instanceof HudEditorScreen) return;

        // Resets shared Ui state so nothing left from other drawing leaks into the HUD.
        Ui.resetState();
        // The kill overlay draws first, so HUD elements land on top of it.
        KillEffects.renderOverlay(ctx);

        float pt = Mc.tickDelta(tickCounter);
        float sw = ctx.method_51421(), sh = ctx.method_51443();
        // A world-following TargetHud and elements held by FloatingHud are
        // drawn elsewhere.
        for (com.lannevex.wifiVisuals.client.core.module.Module m : Wifi.modules().all()) {
            if (m instanceof HudModule hud && hud.isEnabled() && hud.shouldRender()) {
                if (hud instanceof TargetHud th && th.followsInWorld()) continue;
                if (FloatingHud.holds(hud)) continue;
                drawElement(ctx, hud, pt, sw, sh, false);
            }
        }
    }

    /**
     * Draws a single HUD element at its screen position and scale.
     *
     * <p>Also used by {@link HudEditorScreen} for its preview.
     */
    public static void drawElement(class_332 ctx, HudModule hud, float pt,
                                   float sw, float sh, boolean preview) {
        // Vivid HUD mode is on while the element draws; the previous state
        // is restored afterwards.
        boolean prevHudVivid = Ui.setVividHud(true);
        // The push comes before the try, so the pop in finally always has a matching push.
        Ui.push(ctx);
        try {
            hud.prepareDraw(ctx, preview);
            // Translate, then scale: the element draws from its own origin at its screen position,
            // scaled about that point.
            Ui.translate(ctx, hud.screenX(sw), hud.screenY(sh));
            Ui.scale(ctx, hud.scale.f(), hud.scale.f());
            hud.drawStyled(ctx, pt, preview);
        } catch (RuntimeException e) {
            // A failing element is logged and disabled so it cannot break
            // the rest of the HUD.
            WifiVisualsClient.LOGGER.error("HUD element {} failed", hud.id, e);
            hud.setEnabled(false, false);
            // finally still runs after this return, popping the matrix and restoring vivid mode.
            // Errors other than RuntimeException pass through after the same restore.
            return;
        } finally {
            Ui.pop(ctx);
            Ui.setVividHud(prevHudVivid);
        }
    }

}
