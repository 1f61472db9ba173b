package com.lannevex.wifiVisuals.client.render.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.compat.Mc;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_5912;

/**
 * The game's own font, rebuilt from its font providers as a signed
 * distance field.
 *
 * <p>The providers are read on the calling thread; the scan into the
 * distance field runs on a background thread, and the result is
 * uploaded on a later call to {@link #get}.
 */
@Environment(EnvType.CLIENT)
public final class MinecraftFont {
    private MinecraftFont() {}

    private static final class_2960 TEXTURE =
            WifiVisualsClient.id("dynamic/minecraft_font");
    /** The size of the distance field atlas the font is scanned into, in texels. */
    private static final int ATLAS_W = 2048;
    private static final int ATLAS_H = 1024;

    /** The last font uploaded; null until the first build has finished. */
    private static SdfFont font;
    /**
     * The key the uploaded font was built for. building is the key of the build in flight, or null
     * if none.
     */
    private static String builtFor;
    private static String building;

    /**
     * Once set, no further build starts for the rest of the run.
     */
    private static boolean gaveUp;
    private static long nextPackCheck;

    /** What the worker hands over, for [get] to turn into a font here. */
    private record Built(class_1011 image, Map<Integer, float[]> glyphs, String packs) {}

    /**
     * Written by the worker, then taken and cleared on the calling thread. Volatile so the
     * handover is seen across threads.
     */
    private static volatile Built built;
    private static volatile boolean workerFailed;

    /**
     * Must be called where textures can be made, because a finished build is uploaded inside this
     * call. Returns the last uploaded font, or null.
     */
    public static SdfFont get() {
        try {
            long now = System.currentTimeMillis();
            if (now >= nextPackCheck) {
                // The key is checked at most once every 1.5 seconds.
                nextPackCheck = now + 1500;
                String packs = packs();
                // A build starts only for a key that is neither built nor in flight, and never
                // after giving up.
                if (!packs.equals(builtFor) && !packs.equals(building) && !gaveUp) {
                    building = packs;
                    workerFailed = false;
                    start(packs);
                }
            }
            if (workerFailed) {
                // Both are reset so the next check may start a build again, unless giving up was
                // just set.
                workerFailed = false;
                building = null;
                // A failed first build gives up; a failed rebuild keeps the font in use.
                if (font == null) gaveUp = true;
            }
            // Read once into a local so the check and the use see the same build.
            Built b = built;
            if (b != null) {
                // Cleared before the upload, so a build is taken only once even if the upload
                // throws.
                built = null;
                font = upload(b);
                builtFor = b.packs();
                building = null;
            }
        } catch (Throwable t) {
            // Clearing the in-flight key lets a later check start a new build.
            building = null;
            // Without a font yet, stop retrying rather than failing again every call.
            if (font == null) gaveUp = true;
            WifiVisualsClient.LOGGER.warn(
                    "The Minecraft font could not be prepared, another font is used instead", t);
        }
        return font;
    }

    /**
     * Whether no font can be had for this run, so fitting should stop waiting
     * for one.
     */
    public static boolean unavailable() {
        return gaveUp;
    }

    /**
     * The key the font is built for; a new key starts a rebuild.
     */
    private static String packs() {
        // The key is always the same, so at most one build succeeds per run.
        return "vanilla";
    }

    /** A TTF file queued up, to be read off the render thread. */
    private record TtfSpec(byte[] data, float size, float shiftX, float shiftY,
                           Set<Integer> skip) {}

    /**
     * Reads the game's font providers here, then scans them into a
     * distance field on a background thread.
     */
    private static void start(String packs) throws Exception {
        class_5912 rm = class_310.method_1551().method_45573().method_43032();
        List<Object> order = new ArrayList<>();
        Map<Integer, Float> spaces = new HashMap<>();
        // The providers are read here, and the worker touches only the data collected from them.
        readFont(rm, class_2960.method_60656("font/default.json"), order, spaces, 0);
        if (order.isEmpty()) {
            throw new IllegalStateException("the game's font has nothing this can draw");
        }
        // A space of 4 units is added when no provider defines one.
        if (!spaces.containsKey(32)) spaces.put(32, 4f);
        Thread worker = new Thread(() -> {
            try {
				List<PixelFontSdf.Source> sources = new ArrayList<>();
				for (Object o : order) {
                    if (o instanceof PixelFontSdf.Sheet s) {
						sources.add(s);
					} else if (o instanceof TtfSpec t) {
						try {
							// TrueType parsing runs on the worker. A file that fails to load is
							// skipped and the other sources still build.
							Font f = Font.createFont(
									Font.TRUETYPE_FONT, new ByteArrayInputStream(t.data()));
							sources.add(new PixelFontSdf.Outline(f, t.size(), t.shiftX(), t.shiftY(), t.skip()));
						} catch (Throwable e) {
							WifiVisualsClient.LOGGER
									.warn("Skipping a TrueType font of the game", e);
						}
                    }
				}
                PixelFontSdf.Atlas atlas = PixelFontSdf.build(sources, ATLAS_W, ATLAS_H);
                Map<Integer, float[]> glyphs = new HashMap<>(atlas.glyphs);
                for (Map.Entry<Integer, Float> e : spaces.entrySet()) {
                    // A space becomes a one-float entry holding its advance divided by 10 (4
                    // becomes 0.4). Drawn glyphs for the same code point keep precedence.
                    glyphs.putIfAbsent(e.getKey(), new float[] { e.getValue() / 10f });
                }
                class_1011 image = new class_1011(atlas.width, atlas.height, false);
                for (int y = 0; y < atlas.height; y++) {
                    for (int x = 0; x < atlas.width; x++) {
                        // The color channels are white and the distance field goes into alpha.
                        Mc.setArgb(image, x, y,
                                ((atlas.alpha[y * atlas.width + x] & 0xFF) << 24) | 0x00FFFFFF);
                    }
                }
                // Set last, so get sees only a finished image.
                built = new Built(image, glyphs, packs);
            } catch (Throwable t) {
                workerFailed = true;
                WifiVisualsClient.LOGGER.warn(
                        "The Minecraft font could not be prepared, another font is used instead", t);
            }
        }, "wifi-visuals-minecraft-font");
        // Daemon, so the thread does not hold the game open on exit.
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /** Reads one font file's providers, following references up to six levels deep. */
    private static void readFont(class_5912 rm, class_2960 file, List<Object> order,
                                 Map<Integer, Float> spaces, int depth) {
        // Ends reference loops, so a file that refers to itself stops after depth 6.
        if (depth > 6) return;
        Optional<class_3298> res = rm.method_14486(file);
        if (res.isEmpty()) return;
        JsonObject root;
        try (BufferedReader reader = res.get().method_43039()) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            WifiVisualsClient.LOGGER.debug("Skipping font file {}", file, e);
            return;
        }
        if (!root.has("providers")) return;
        for (JsonElement el : root.getAsJsonArray("providers")) {
            try {
                // Each provider is tried on its own, so one bad entry does not drop the rest of
                // the file.
                provider(rm, el.getAsJsonObject(), order, spaces, depth);
            } catch (Exception e) {
                WifiVisualsClient.LOGGER.debug("Skipping a font provider in {}", file, e);
            }
        }
    }

    private static void provider(class_5912 rm, JsonObject p, List<Object> order,
                                 Map<Integer, Float> spaces, int depth) throws Exception {
        String type = p.has("type") ? p.get("type").getAsString() : "";
        // Stripping the namespace lets "minecraft:bitmap" and "bitmap" match the same case.
        if (type.startsWith("minecraft:")) type = type.substring("minecraft:".length());
        switch (type) {
            case "reference" -> {
                // A reference names another font file, bare and under font/.
                class_2960 id = class_2960.method_60654(p.get("id").getAsString());
                readFont(rm, class_2960.method_60655(id.method_12836(), "font/" + id.method_12832() + ".json"),
                        order, spaces, depth + 1);
            }
            case "space" -> {
                for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("advances").entrySet()) {
                    if (!e.getKey().isEmpty()) {
                        // Only the first code point of each key counts, and the first definition
                        // read wins.
                        spaces.putIfAbsent(e.getKey().codePointAt(0), e.getValue().getAsFloat());
                    }
                }
            }
            case "bitmap" -> {
                PixelFontSdf.Sheet s = readSheet(rm, p);
                if (s != null) order.add(s);
            }
            case "ttf" -> {
                class_2960 id = class_2960.method_60654(p.get("file").getAsString());
                // The file path is used as given under font/, with no ".json" added, unlike a
                // reference.
                Optional<class_3298> res = rm.method_14486(class_2960.method_60655(id.method_12836(), "font/" + id.method_12832()));
                if (res.isEmpty()) return;
                byte[] data;
                try (InputStream in = res.get().method_14482()) {
                    data = in.readAllBytes();
                }
                // Size defaults to 11 and shift to 0, 0.
                float size = p.has("size") ? p.get("size").getAsFloat() : 11f;
                float sx = 0, sy = 0;
                if (p.has("shift")) {
                    JsonArray sh = p.getAsJsonArray("shift");
                    sx = sh.get(0).getAsFloat();
                    sy = sh.get(1).getAsFloat();
                }
                Set<Integer> skip = new HashSet<>();
                if (p.has("skip")) {
                    JsonElement sk = p.get("skip");
                    if (sk.isJsonArray()) for (JsonElement e : sk.getAsJsonArray()) {
                        // Skip may be one string or an array of strings, and every code point in
                        // them is skipped.
                        e.getAsString().codePoints().forEach(skip::add);
                    }
                    else sk.getAsString().codePoints().forEach(skip::add);
                }
                order.add(new TtfSpec(data, size, sx, sy, skip));
            }
            // Other provider types are not drawn.
            default -> {
            }
        }
    }

    private static PixelFontSdf.Sheet readSheet(class_5912 rm, JsonObject p) throws Exception {
        class_2960 id = class_2960.method_60654(p.get("file").getAsString());
        // A missing texture drops only this provider.
        Optional<class_3298> res = rm.method_14486(class_2960.method_60655(id.method_12836(), "textures/" + id.method_12832()));
        if (res.isEmpty()) return null;
        JsonArray rows = p.getAsJsonArray("chars");
        int[][] chars = new int[rows.size()][];
        for (int r = 0; r < chars.length; r++) {
            chars[r] = rows.get(r).getAsString().codePoints().toArray();
        }
        float height = p.has("height") ? p.get("height").getAsFloat() : 8f;
        int ascent = p.has("ascent") ? p.get("ascent").getAsInt() : 7;
        try (InputStream in = res.get().method_14482();
             class_1011 img = class_1011.method_4309(in)) {
            int w = img.method_4307(), h = img.method_4323();
            boolean[] on = new boolean[w * h];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                // A texel counts as ink when its alpha is above 25 of 255, so faint pixels are
                // left out.
                on[y * w + x] = (Mc.argb(img, x, y) >>> 24) > 25;
            }
            return new PixelFontSdf.Sheet(w, h, on, chars, height, ascent);
        }
    }

    /**
     * Upload an atlas built off-thread. Runs on the calling thread, so
     * the GPU texture is made here.
     */
    private static SdfFont upload(Built b) {

        // Linear, because this texture is a distance field.
        Mc.registerLinearTexture(TEXTURE, b.image(), "wifi visuals minecraft font");
        Map<Integer, SdfFont.Glyph> glyphs = new HashMap<>();
        for (Map.Entry<Integer, float[]> e : b.glyphs().entrySet()) {
            float[] g = e.getValue();
            // Entries shorter than 9 floats carry only an advance and are not drawn. Full entries
            // carry the advance and eight more values.
            glyphs.put(e.getKey(), g.length < 9
                    ? new SdfFont.Glyph(g[0], false, 0, 0, 0, 0, 0, 0, 0, 0)
                    : new SdfFont.Glyph(g[0], true, g[1], g[2], g[3], g[4], g[5], g[6], g[7], g[8]));
        }
        // Cap height and x-height are measured from the built 'H' and 'x' glyphs.
        float pad = 0.15f;
        float[] hg = b.glyphs().get((int) 'H');
        float[] xg = b.glyphs().get((int) 'x');
        // Without a full 'H' or 'x' glyph, the fallbacks are 0.7 and 0.5.
        float cap = hg != null && hg.length >= 9 ? hg[2] - pad : 0.7f;
        float xh = xg != null && xg.length >= 9 ? xg[2] - pad : 0.5f;
        // The third value is cap + 0.2 but never below 0.9. For example, cap 0.55 gives 0.9 and
        // cap 0.8 gives 1.0.
        return SdfFont.runtime("minecraft", TEXTURE,
                Math.max(0.9f, cap + 0.2f), 0.2f, cap, xh, glyphs);
    }
}
