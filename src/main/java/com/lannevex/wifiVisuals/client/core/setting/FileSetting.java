/*
 * A mode setting whose choices are file names supplied at runtime, starting with the empty string
 * as its value. setFiles replaces the choices and picks the first one when nothing is selected.
 * cycle wraps through them, names are shown without their extension, and sanitize turns path-like
 * names into "".
 */
package com.lannevex.wifiVisuals.client.core.setting;

import com.lannevex.wifiVisuals.client.core.util.Lang;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class FileSetting extends ModeSetting {
    public FileSetting(String id) {
        super(id, "", new ArrayList<>());
    }

    /** Replaces the selectable file list (the available modes). */
    public void setFiles(List<String> files) {
        // The list is only rewritten when its content differs.
        if (!modes.equals(files)) {
            modes.clear();
            modes.addAll(files);
        }
        // Only an empty value is auto-filled; a selection missing from the new list is kept, and
        // hasFile then reports false.
        if (value.isEmpty() && !modes.isEmpty()) {
            set(modes.get(0));
        }
    }

    public boolean hasFile() {
        return !value.isEmpty() && modes.contains(value);
    }

    @Override
    public void cycle(int dir) {
        // Without files there is nothing to step to; otherwise floorMod wraps in both directions.
        if (modes.isEmpty()) {
            return;
        }
        set(modes.get(Math.floorMod(index() + dir, modes.size())));
    }

    @Override
    public String modeName(String mode) {
        if (mode == null || mode.isEmpty()) {
            return Lang.get("wifi.mode.no_files");
        }
        int dot = mode.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole: "track.ogg" shows as "track", ".ogg" stays
        // ".ogg".
        return dot > 0 ? mode.substring(0, dot) : mode;
    }

    @Override
    protected String sanitize(String v) {
        // Dot names, separators, colons and NUL characters all reset the choice to "".
        if (v == null || v.equals(".") || v.equals("..") || v.indexOf('/') >= 0 || v.indexOf('\\') >= 0 || v.indexOf(':') >= 0 || v.indexOf(0) >= 0) {
            return "";
        }
        return v;
    }
}
