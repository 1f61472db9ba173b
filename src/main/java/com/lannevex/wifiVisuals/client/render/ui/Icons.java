package com.lannevex.wifiVisuals.client.render.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannevex.wifiVisuals.client.WifiVisualsClient;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/** The icon atlas and the index of its cells. */
@Environment(EnvType.CLIENT)
public final class Icons {
    private Icons() {}

    private static final class_2960 TEXTURE =
            WifiVisualsClient.id("textures/gui/icons.png");
    private static final Map<String, Integer> INDEX = new HashMap<>();
    /**
     * Defaults, kept when icons.json is absent or fails before a field is read.
     */
    private static int cell = 64, spread = 8, cols = 16, w = 1024, h = 512;
    private static boolean loaded;

    private static void load() {
        if (loaded) return;
        // Set before reading, so a missing or broken index is tried once and not on every call.
        loaded = true;
        try (InputStream in = Icons.class.getResourceAsStream(
                "/assets/wifi-visuals/font/icons.json")) {
            if (in == null) return;
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            cell = root.get("cell").getAsInt();
            spread = root.get("spread").getAsInt();
            cols = root.get("cols").getAsInt();
            w = root.get("w").getAsInt();
            h = root.get("h").getAsInt();
            for (Map.Entry<String, JsonElement> e :
                    root.getAsJsonObject("icons").entrySet()) {
                INDEX.put(e.getKey(), e.getValue().getAsInt());
            }
        } catch (Exception ex) {
            WifiVisualsClient.LOGGER.error("Failed to load icon atlas", ex);
        }
    }

    /**
     * UV rectangle for the named icon, plus the SDF crispness to draw
     * with. The tile is {@code cell} atlas pixels on a side including
     * a {@code spread} margin, so the glyph occupies the inner
     * fraction and the shader has to be told.
     */
    public static float[] uv(String name) {
        load();
        Integer i = INDEX.get(name);
        // Unknown names fall back to the info icon, and the result is null only when that is
        // missing too.
        if (i == null) i = INDEX.get("info");
        if (i == null) return null;
        // Cells fill row by row, cols to a row. With the defaults, index 17 gives ax = 64 and ay =
        // 64.
        float ax = (i % cols) * cell, ay = (i / cols) * cell;
        return new float[] {
                ax / w, ay / h, (ax + cell) / w, (ay + cell) / h,
                (float) cell / (cell - 2f * spread)
        };
    }

    public static class_2960 texture() { return TEXTURE; }
}
