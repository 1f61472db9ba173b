package com.lannevex.wifiVisuals.client.core.setting;

import com.google.gson.JsonElement;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.util.Lang;

import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public abstract class Setting<T> {
    public final String id;
    protected final T defaultValue;
    protected T value;

    private BooleanSupplier visibility = () -> true;
    private String ownerId = "";
    /** Translation key of the menu group this setting renders under ("wifi.section.*"), or null. */
    private String section;

    protected Setting(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        T old = this.value;
        this.value = sanitize(value);
        // The comparison uses the sanitized value, so setting an equal value does not mark the
        // config dirty. A null old value always marks it dirty.
        if (old == null || !old.equals(this.value)) {
            Wifi.markDirty();
        }
    }

    /**
     * Replaces the value with no sanitize, equality check or markDirty, and returns the
     * previous value so the caller can restore it.
     */
    public T swapRaw(T v) {
        // Meant for temporary values that the caller swaps back; sanitize is skipped, so v is
        // stored exactly as given.
        T old = value;
        value = v;
        return old;
    }

    /**
     * Goes through set(), so the default is sanitized and marks dirty only if it differs.
     */
    public void reset() {
        set(defaultValue);
    }

    public T getDefault() {
        return defaultValue;
    }

    protected T sanitize(T value) {
        return value;
    }

    public <S extends Setting<T>> S visibleIf(BooleanSupplier supplier) {
        this.visibility = supplier;
        // Unchecked cast: S must match the real subclass, or a ClassCastException appears where
        // the result is used.
        return (S) this;
    }

    /** Files this setting under a section header in its module's menu. */
    public <S extends Setting<T>> S section(String sectionKey) {
        this.section = sectionKey;
        return (S) this;
    }

    /** Translation key of this setting's menu section, or null when it sits in the module's main block. */
    public String section() {
        return section;
    }

    public boolean isVisible() {
        return visibility.getAsBoolean();
    }

    public void setOwner(String ownerId) {
        this.ownerId = ownerId;
    }

    public String translationKey() {
        // ownerId is "" until setOwner() runs, which gives "wifi.module..<id>".
        return "wifi.module." + ownerId + "." + id;
    }

    public String displayName() {
        String key = translationKey();
        if (Lang.has(key)) {
            return Lang.get(key);
        }
        // Falls back to a key shared by every module with this setting id.
        return Lang.get("wifi.setting." + id);
    }

    public String tooltip() {
        String key = translationKey() + ".desc";
        if (Lang.has(key)) {
            return Lang.get(key);
        }
        String generic = "wifi.setting." + id + ".desc";
        // null when neither the module key nor the shared key exists.
        return Lang.has(generic) ? Lang.get(generic) : null;
    }

    public abstract JsonElement toJson();

    public abstract void fromJson(JsonElement element);
}
