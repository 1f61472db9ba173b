/*
 * Holds an on/off setting as a Boolean, reading it through on(), flipping it through toggle() and
 * saving and loading it as a JSON boolean.
 */
package com.lannevex.wifiVisuals.client.core.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class BoolSetting extends Setting<Boolean> {
    public BoolSetting(String id, boolean def) {
        super(id, def);
    }

    /**
     * A null value reads as off, and toJson() goes through this, so a null is saved as false.
     */
    public boolean on() {
        return Boolean.TRUE.equals(value);
    }

    /** Goes through set(), so subclasses that override set() see the flip. */
    public void toggle() {
        set(!on());
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(on());
    }

    @Override
    public void fromJson(JsonElement element) {
        // Anything but a JSON boolean keeps the current value; loading never marks the config dirty.
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            value = sanitize(element.getAsBoolean());
        }
    }
}
