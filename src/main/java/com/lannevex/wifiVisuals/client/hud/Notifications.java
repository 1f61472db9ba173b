/*
 * Keeps one shared list of toasts. push adds a toast only when the NotificationsModule exists and
 * is enabled, replaces any live toast with the same title, and drops the oldest entries beyond
 * six. moduleToggled turns a module's on/off change into such a push. list returns the live list
 * itself, not a copy.
 */
package com.lannevex.wifiVisuals.client.hud;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.modules.hud.NotificationsModule;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Small HUD toasts; at most six are kept at once.
 */
@Environment(EnvType.CLIENT)
public final class Notifications {
    @Environment(EnvType.CLIENT)
    public static final class Toast {
        public final String title, subtitle, icon;
        public final boolean positive;
        public final long created = System.currentTimeMillis();
        public float anim;
        public float y = Float.NaN;
        public boolean removing;
        Toast(String title, String subtitle, String icon, boolean positive) {
            this.title = title; this.subtitle = subtitle; this.icon = icon; this.positive = positive;
        }
    }

    private static final List<Toast> TOASTS = new ArrayList<>();
    private Notifications() {}

    public static void push(String title, String subtitle, String icon, boolean positive) {
        NotificationsModule module = Wifi.modules() == null ? null : Wifi.modules().get(NotificationsModule.class);
        if (module == null || !module.isEnabled()) return;
        // Only toasts not marked removing are replaced, so a toast already marked removing stays
        // next to the new one.
        TOASTS.removeIf(t -> t.title.equals(title) && !t.removing);
        TOASTS.add(new Toast(title, subtitle, icon, positive));
        while (TOASTS.size() > 6) TOASTS.remove(0);
    }

    public static void moduleToggled(Module module) {
        // Returns early so that toggling the notifications module itself raises no toast.
        if (module instanceof NotificationsModule) return;
        NotificationsModule n = Wifi.modules() == null ? null : Wifi.modules().get(NotificationsModule.class);
        // The toggles setting must be on here, and push then also requires the module to be
        // enabled.
        if (n == null || !n.toggles.on()) return;
        push(module.displayName(), Lang.get(module.isEnabled() ? "wifi.ui.enabled" : "wifi.ui.disabled"), module.icon, module.isEnabled());
    }

    public static List<Toast> list() { return TOASTS; }
}
