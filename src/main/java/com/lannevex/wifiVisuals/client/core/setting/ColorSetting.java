/*
 * Holds an ARGB color that can either be used as stored or take its color from the theme accent
 * while keeping its own alpha. color(shimmer) picks between the two, and setFollowTheme marks the
 * config dirty only on a real change. reset restores both the value and the follow flag. JSON is
 * written as an object with a "#AARRGGBB" string and the theme flag; reading also accepts a bare
 * hex string.
 */
package com.lannevex.wifiVisuals.client.core.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.modules.client.Theme;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ColorSetting extends Setting<Integer> {
    private boolean followTheme;
    private final boolean defaultFollow;

    public ColorSetting(String id, int argb) {
        this(id, argb, false);
    }

    public ColorSetting(String id, int argb, boolean followTheme) {
        super(id, argb);
        this.followTheme = followTheme;
        this.defaultFollow = followTheme;
    }

    public int color(float shimmer) {
        if (followTheme) {
            // The accent for this shimmer is combined with the alpha of the stored value, so a
            // translucent stored color stays translucent when it follows the theme.
            return Colors.withAlpha(Theme.accent(shimmer), Colors.alpha(value));
        }
        return value;
    }

    public int color() {
        return color(0F);
    }

    public boolean followsTheme() {
        return followTheme;
    }

    public void setFollowTheme(boolean follow) {
        if (followTheme != follow) {
            followTheme = follow;
            Wifi.markDirty();
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Goes through setFollowTheme, so the config is marked dirty only if the flag differs from
        // its default.
        setFollowTheme(defaultFollow);
    }

    @Override
    public JsonElement toJson() {
        JsonObject o = new JsonObject();
        // %08X prints the int as eight unsigned hex digits, e.g. 0x80FF0000 becomes "#80FF0000".
        o.add("argb", new JsonPrimitive(String.format("#%08X", value)));
        o.add("theme", new JsonPrimitive(followTheme));
        return o;
    }

    @Override
    public void fromJson(JsonElement element) {
        // Bad hex or wrongly typed fields are swallowed, and the fields not yet assigned keep
        // their previous values.
        try {
            if (element != null && element.isJsonObject()) {
                JsonObject o = element.getAsJsonObject();
                if (o.has("argb")) {
                    // Parsing as long and then casting lets values above 0x7FFFFFFF, such as
                    // "80FF0000", wrap into a negative int.
                    value = (int) Long.parseLong(o.get("argb").getAsString().replace("#", ""), 16);
                }
                if (o.has("theme")) {
                    followTheme = o.get("theme").getAsBoolean();
                }
            } else if (element != null && element.isJsonPrimitive()) {
                value = (int) Long.parseLong(element.getAsString().replace("#", ""), 16);
            }
        } catch (RuntimeException ignored) {
        }
    }
}
