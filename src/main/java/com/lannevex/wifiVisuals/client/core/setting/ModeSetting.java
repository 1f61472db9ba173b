/*
 * Holds a choice among named string modes: is() and index() compare the current value with the
 * modes list, cycle() steps along it and sanitize() confines loaded strings to it, falling back to
 * the default.
 */
package com.lannevex.wifiVisuals.client.core.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.lannevex.wifiVisuals.client.core.util.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ModeSetting extends Setting<String> {
    /** The selectable modes in menu order; subclasses may clear and refill it. */
    public final List<String> modes;

    public ModeSetting(String id, String def, String... modes) {
        // Copying into an ArrayList gives a growable list that no longer tracks the varargs array,
        // so clearing and refilling it works.
        this(id, def, new ArrayList<>(Arrays.asList(modes)));
    }

    /** Keeps the caller's list, so later changes to it change the choices. */
    public ModeSetting(String id, String def, List<String> modes) {
        super(id, def);
        this.modes = modes;
    }

    public boolean is(String mode) {
        return value != null && value.equals(mode);
    }

    /** Position of the value in modes, or -1 when it is not listed. */
    public int index() {
        return modes.indexOf(value);
    }

    /** Steps through the modes, wrapping at both ends; an unlisted value moves to the first (dir 1). */
    public void cycle(int dir) {
        // With modes a, b, c and value c, dir 1 gives floorMod(3, 3) = 0, so a; dir -1 from a
        // gives floorMod(-1, 3) = 2, so c. The empty check avoids floorMod by zero, which throws.
        if (!modes.isEmpty()) {
            set(modes.get(Math.floorMod(index() + dir, modes.size())));
        }
    }

    public String modeName(String mode) {
        return Lang.get("wifi.mode." + mode);
    }

    /** An unlisted value falls back to the default. Subclasses remap legacy names here. */
    @Override
    protected String sanitize(String v) {
        // The default is returned as it is, even when it is not listed itself.
        return modes.contains(v) ? v : defaultValue;
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(value);
    }

    @Override
    public void fromJson(JsonElement element) {
        // Loading goes through sanitize, so removed or renamed modes are mapped or dropped; it never
        // marks the config dirty.
        if (element != null && element.isJsonPrimitive()) {
            value = sanitize(element.getAsString());
        }
    }
}
