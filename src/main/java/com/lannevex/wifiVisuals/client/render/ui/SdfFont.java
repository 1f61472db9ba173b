/*
 * Serves glyph metrics, font metrics and kerning for one SDF face. A face made with the public
 * constructor reads its JSON resource the first time an accessor calls ensureLoaded(), which fills
 * low or high with glyphs whose UVs are computed from atlas pixel positions, along with the
 * kerning map and the font metrics. A face from runtime() is marked loaded and gets everything
 * from the caller. glyph() always answers, falling back to '?' or to an invisible half-em glyph,
 * while has() reports only real entries, and width() sums advances and kerning scaled by size.
 */
package com.lannevex.wifiVisuals.client.render.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannevex.wifiVisuals.client.WifiVisualsClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/**
 * A face rendered from a prebuilt single-channel SDF atlas plus its glyph-metrics JSON, both loaded
 * lazily from the mod's resources, or built at runtime from supplied glyphs.
 *
 * <p>Metrics and glyph placement are in em.
 */
@Environment(EnvType.CLIENT)
public final class SdfFont {
    /** A glyph: advance, placement relative to the baseline and size in em, plus its atlas UVs;
     * {@code visible=false} for glyphs without a field, such as whitespace. */
    @Environment(EnvType.CLIENT)
    public record Glyph(float adv, boolean visible, float pl, float pt, float pw, float ph,
            float u0, float v0, float u1, float v1) {}

    /**
     * Picks both the texture path and the JSON resource path.
     */
    private final String name;
    private final class_2960 texture;
    private boolean loaded;
    /**
     * Defaults in em: ascent and descent are always replaced by the JSON or by runtime(), while
     * cap and xHeight are replaced by the JSON only when it supplies them.
     */
    private float ascent = 0.97f;
    private float descent = 0.24f;
    private float cap = 0.73f;
    private float xHeight = 0.55f;
    // Codepoints below 9216 by slot; the rest live in the map.
    private final Glyph[] low = new Glyph[9216];
    private final java.util.Map<Integer, Glyph> high = new java.util.HashMap<>();
    /**
     * Keyed by the first UTF-16 char in the high 16 bits and the second in the low 16; values are
     * in em and are scaled by size in width().
     */
    private final java.util.Map<Integer, Float> kerning = new java.util.HashMap<>();
    /**
     * Returned by glyph() for any codepoint without an entry; set when the face is loaded.
     */
    private Glyph fallback;

    /**
     * Only the texture id is built here; the JSON is read lazily.
     */
    public SdfFont(String name) {
        this.name = name;
        this.texture = WifiVisualsClient.id("textures/font/" + name + ".png");
    }

    /** Face over a given texture whose glyphs and metrics are supplied by {@link #runtime}. */
    private SdfFont(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    /**
     * Builds a face that is already loaded, so ensureLoaded() never reads JSON for it and it has
     * no kerning pairs; negative codepoints go to the map.
     */
    public static SdfFont runtime(String name, class_2960 texture, float ascent, float descent,
            float cap, float xHeight, java.util.Map<Integer, Glyph> glyphs) {
        SdfFont f = new SdfFont(name, texture);
        f.loaded = true;
        f.ascent = ascent;
        f.descent = descent;
        f.cap = cap;
        f.xHeight = xHeight;
        for (java.util.Map.Entry<Integer, Glyph> e : glyphs.entrySet()) {
            int cp = e.getKey();
            if (cp >= 0 && cp < f.low.length) f.low[cp] = e.getValue();
            else f.high.put(cp, e.getValue());
        }
        // Uses '?' when it was supplied, and otherwise an invisible glyph with a half-em advance.
        f.fallback = f.low['?'] != null ? f.low['?']
                : new Glyph(0.5f, false, 0, 0, 0, 0, 0, 0, 0, 0);
        return f;
    }

    public String name() {
        return name;
    }

    public class_2960 texture() {
        return texture;
    }

    /**
     * Unlike glyph(), this does not substitute the fallback, so it tells whether the face really
     * has the codepoint.
     */
    public boolean has(int cp) {
        ensureLoaded();
        Glyph g = cp >= 0 && cp < low.length ? low[cp] : high.get(cp);
        return g != null;
    }

    /**
     * loaded is set before reading, so a failed load is not retried and keeps whatever was parsed
     * before the failure; any exception is logged and the fallback is still set.
     */
    private void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        String path = "/assets/wifi-visuals/font/" + name + ".json";
        try (java.io.InputStream in = SdfFont.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("missing " + path);
            JsonObject root = JsonParser.parseReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Atlas px per em, used below to turn the em sizes pw and ph into atlas px for the far
            // UV corner.
            int em = root.get("em").getAsInt();
            float aw = root.get("atlasW").getAsFloat(), ah = root.get("atlasH").getAsFloat();
            ascent = root.get("ascent").getAsFloat();
            descent = root.get("descent").getAsFloat();
            if (root.has("cap")) cap = root.get("cap").getAsFloat();
            if (root.has("xh")) xHeight = root.get("xh").getAsFloat();
            for (JsonElement e : root.getAsJsonArray("glyphs")) {
                JsonObject g = e.getAsJsonObject();
                int cp = g.get("cp").getAsInt();
                float adv = g.get("adv").getAsFloat();
                Glyph glyph;
                if (g.has("ax")) {
                    float pw = g.get("pw").getAsFloat(), ph = g.get("ph").getAsFloat();
                    float ax = g.get("ax").getAsFloat(), ay = g.get("ay").getAsFloat();
                    // UVs come from the atlas pixel origin and the size in em; with em 48, an
                    // atlas width of 512, ax 100 and pw 0.5, u0 is 100/512 and u1 is 124/512.
                    glyph = new Glyph(adv, true,
                            g.get("pl").getAsFloat(), g.get("pt").getAsFloat(), pw, ph,
                            ax / aw, ay / ah, (ax + pw * em) / aw, (ay + ph * em) / ah);
                } else {
                    // Entries without an atlas position are invisible and only advance the pen.
                    glyph = new Glyph(adv, false, 0, 0, 0, 0, 0, 0, 0, 0);
                }
                if (cp < low.length) low[cp] = glyph;
                else high.put(cp, glyph);
            }
            JsonObject kern = root.getAsJsonObject("kerning");
            for (java.util.Map.Entry<String, JsonElement> k : kern.entrySet()) {
                String pair = k.getKey();
                // Only keys of exactly two UTF-16 chars are treated as kerning pairs; all others
                // are skipped.
                if (pair.length() != 2) continue;
                kerning.put(pair.charAt(0) << 16 | pair.charAt(1), k.getValue().getAsFloat());
            }
        } catch (Exception ex) {
            WifiVisualsClient.LOGGER.error("Failed to load font {}", name, ex);
        }
        // glyph('?') returns the fallback when '?' is missing, which is still null on the first
        // load, so the next line supplies an invisible half-em glyph.
        fallback = glyph('?');
        if (fallback == null) fallback = new Glyph(0.5f, false, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public Glyph glyph(int cp) {
        ensureLoaded();
        Glyph g = cp >= 0 && cp < low.length ? low[cp] : high.get(cp);
        return g != null ? g : fallback;
    }

    /**
     * Reads the kerning map as it stands; ensureLoaded() fills it, and width() calls that first.
     */
    public float kern(char a, char b) {
        Float k = kerning.get(a << 16 | b);
        return k == null ? 0 : k;
    }

    /** Width of a string at {@code size}: glyph advances plus kerning between adjacent pairs. */
    public float width(String s, float size) {
        // Null and empty strings are zero wide without loading the face.
        if (s == null || s.isEmpty()) return 0;
        ensureLoaded();
        float w = 0;
        char prev = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Kerning applies between each char and the one before it, never before the first; for
            // "AV" at size 10 the width is (adv A + kern AV + adv V) * 10.
            if (prev != 0) w += kern(prev, c) * size;
            // Walks UTF-16 chars, looking each one up as its own codepoint; unknown chars take the
            // fallback's advance.
            w += glyph(c).adv() * size;
            prev = c;
        }
        return w;
    }

    public float ascent() {
        ensureLoaded();
        return ascent;
    }

    public float descent() {
        ensureLoaded();
        return descent;
    }

    public float cap() {
        ensureLoaded();
        return cap;
    }

    public float xHeight() {
        ensureLoaded();
        return xHeight;
    }
}
