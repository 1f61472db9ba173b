/*
 * Base class for feature modules, holding their settings, enabled, favorite and key state, and
 * empty hooks that ModuleManager calls only while a module is enabled. User actions go through
 * toggleFavorite, setEnabled and setKey, which mark the config dirty. The load methods set the
 * same state without hooks or dirty marking, for restoring saved values. A module made alwaysOn
 * reports enabled and ignores setEnabled.
 */
package com.lannevex.wifiVisuals.client.core.module;

import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.setting.Setting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.hud.Notifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public abstract class Module {
    protected static final class_310 mc = class_310.method_1551();

    public final String id;
    public final Category category;
    public final String icon;

    private final List<Setting<?>> settings = new ArrayList<>();
    private boolean enabled;
    private boolean favorite;
    /**
     * -1 means unbound; ModuleManager.keyPressed never matches keys of 0 or less.
     */
    private int key = -1;
    private boolean alwaysOn;
    private boolean hiddenInList;

    public final Anim listAnim = new Anim(0.0f, 10f);

    protected Module(String id, Category category, String icon) {
        this.id = id;
        this.category = category;
        this.icon = icon;
    }

    /**
     * Tags the setting with this module's id and returns it, so the call can initialize a typed
     * field.
     */
    protected <S extends Setting<?>> S add(S setting) {
        setting.setOwner(this.id);
        settings.add(setting);
        return setting;
    }

    public List<Setting<?>> settings() {
        return Collections.unmodifiableList(settings);
    }

    /**
     * Linear search in add order; returns null when no setting matches.
     */
    public Setting<?> setting(String id) {
        for (Setting<?> s : settings) if (s.id.equals(id)) return s;
        return null;
    }

    public String displayName() {
        return Lang.get("wifi.module." + id);
    }

    public String description() {
        return Lang.get("wifi.module." + id + ".desc");
    }

    public boolean isEnabled() {
        return enabled || alwaysOn;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void toggleFavorite() {
        favorite = !favorite;
        Wifi.markDirty();
    }

    public void loadFavorite(boolean value) {
        favorite = value;
    }

    /**
     * Flips the stored flag, not isEnabled(), so an alwaysOn module stays on.
     */
    public void toggle() {
        setEnabled(!enabled);
    }

    public void setEnabled(boolean value) {
        setEnabled(value, true);
    }

    public void setEnabled(boolean value, boolean notify) {
        // No change means no hook, notification or dirty mark. The flag is set before the hook, so
        // a hook that throws is logged and the module keeps its new state.
        if (alwaysOn || enabled == value) return;
        enabled = value;
        try {
            if (value) onEnable();
            else onDisable();
        } catch (RuntimeException e) {
            WifiVisualsClient.LOGGER.error("Module {} failed to {}", id, value ? "enable" : "disable", e);
        }
        if (notify) Notifications.moduleToggled(this);
        Wifi.markDirty();
    }

    public void loadEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Setting enabled too keeps the stored flag true, and from then on setEnabled returns early.
     */
    protected Module alwaysOn() {
        alwaysOn = true;
        enabled = true;
        return this;
    }

    public boolean isAlwaysOn() {
        return alwaysOn;
    }

    protected Module hiddenInList() {
        hiddenInList = true;
        return this;
    }

    /**
     * alwaysOn modules are hidden as well.
     */
    public boolean isHiddenInList() {
        return hiddenInList || alwaysOn;
    }

    public int key() {
        return key;
    }

    public void setKey(int value) {
        key = value;
        Wifi.markDirty();
    }

    public void loadKey(int value) {
        key = value;
    }

    public String suffix() {
        return null;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public void onTick() {
    }

    public void renderBeforeTranslucent(float tickDelta) {
    }

    public void renderWorld(float tickDelta) {
    }

    public void renderAfterPost(float tickDelta) {
    }

    public void onAttack(class_1297 target) {
    }

    public Play preview() {
        return null;
    }

    protected static boolean inWorld() {
        // True only when both fields of the shared client instance are non-null.
        return mc.field_1724 != null && mc.field_1687 != null;
    }
}
