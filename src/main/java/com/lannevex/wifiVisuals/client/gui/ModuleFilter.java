/*
 * Filter modes for the module list; each id builds the key wifi.ui.filter_<id>, so ENABLED looks
 * up wifi.ui.filter_on.
 */
package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.util.Lang;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** User-facing module-list filter modes. */
@Environment(EnvType.CLIENT)
enum ModuleFilter {
    ALL("all"),
    ENABLED("on"),
    FAVORITED("favorite");

    private final String id;

    ModuleFilter(String id) { this.id = id; }

    String label() { return Lang.get("wifi.ui.filter_" + this.id); }

    boolean accepts(Module module) {
        // The switch covers all three constants, so it needs no default.
        return switch (this) {
            case ALL -> true;
            case ENABLED -> module.isEnabled();
            case FAVORITED -> module.isFavorite();
        };
    }
}
