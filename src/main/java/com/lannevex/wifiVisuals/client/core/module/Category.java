/*
 * Fixed set of module categories, each with an id that builds its translation keys and an icon
 * name.
 */
package com.lannevex.wifiVisuals.client.core.module;

import com.lannevex.wifiVisuals.client.core.util.Lang;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum Category {
    AMBIENCE("ambience", "cat_ambience"),
    WORLD("world", "cat_world"),
    ENTITY("entity", "cat_entity"),
    HUD("hud", "cat_hud"),
    CAMERA("camera", "cat_camera"),
    CLIENT("client", "cat_client");

    public final String id;
    public final String icon;

    Category(String id, String icon) {
        this.id = id;
        this.icon = icon;
    }

    /**
     * HUD resolves to "wifi.category.hud", and its description to "wifi.category.hud.desc".
     */
    public String displayName() {
        return Lang.get("wifi.category." + id);
    }

    public String description() {
        return Lang.get("wifi.category." + id + ".desc");
    }
}
