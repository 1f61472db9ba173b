/*
 * Defines the mod's world-space render pipelines and the named layers that pair each pipeline with
 * a texture. All pipelines and most layers are built once, as static fields, when the class loads.
 * Pipelines come from base(), which applies the shared defaults; each one then picks its blend,
 * sampler, depth test and vertex format. The helpers textured(), plain() and pixelTexture() wrap a
 * pipeline into a layer whose name starts with "wifi_". The lookup methods return a fixed layer
 * for the bundled font, or else build a layer for the given texture on first request and keep it
 * in one of six static maps.
 */
package com.lannevex.wifiVisuals.client.render.world;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lannevex.wifiVisuals.client.WifiVisualsClient;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * World-space render pipelines and the render layers bound to them.
 * <p>
 * Unless a pipeline says otherwise it is:
 * <ul>
 * <li>depth-write off</li>
 * <li>cull off: quads are view-facing billboards</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class WorldPipelines {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private WorldPipelines() {}

    /** Base sprite texture sampled by the fx layers. */
    public static final class_2960 FX_TEXTURE = WifiVisualsClient.id("textures/fx/fx.png");

    /** Noise texture sampled by the sky layers. */
    public static final class_2960 NOISE_TEXTURE = WifiVisualsClient.id("textures/fx/noise.png");

    /** Square sprite texture. */
    public static final class_2960 SQUARE_TEXTURE = WifiVisualsClient.id("textures/fx/square.png");

    /** Signed-distance-field glyph atlas. */
    public static final class_2960 FONT_TEXTURE = WifiVisualsClient.id("textures/font/inter_display.png");

    /** Pill panel mask (signed distance field). */
    public static final class_2960 PILL_TEXTURE = WifiVisualsClient.id("textures/fx/pill.png");

    /**
     * Source color is scaled by its alpha and added to what is already drawn, so overlapping quads
     * only brighten. Example: source 0.5 at alpha 0.5 over a destination of 0.4 gives 0.4 + 0.25 =
     * 0.65.
     */
    private static final BlendFunction ADDITIVE = new BlendFunction(
            SourceFactor.SRC_ALPHA, DestFactor.ONE);

    /** Non-premultiplied alpha blend. */
    private static final BlendFunction TRANSLUCENT = new BlendFunction(
            SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA);

    private static final BlendFunction PREMULTIPLIED = new BlendFunction(
            SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA);

    /**
     * Static fields initialize top to bottom, so this helper and the blend constants must stay
     * above every pipeline field that uses them.
     */
    private static RenderPipeline.Builder base(String name, String shader, RenderPipeline.Snippet... snippets) {
        // Every caller passes the single snippet class_10799.field_60127. The location becomes
        // "pipeline/<name>", and the vertex and fragment shaders both become "core/<shader>". For
        // example, base("fx_add", "fx", ...) yields pipeline/fx_add with core/fx for both stages.
        // Callers that need a different fragment shader or depth setting call the builder again
        // after this.
        return RenderPipeline.builder(snippets)
                .withLocation(WifiVisualsClient.id("pipeline/" + name))
                .withVertexShader(WifiVisualsClient.id("core/" + shader))
                .withFragmentShader(WifiVisualsClient.id("core/" + shader))
                .withDepthWrite(false)
                .withCull(false);
    }

    /** Textured, additive. */
    public static final RenderPipeline FX_ADD = base("fx_add", "fx", class_10799.field_60127)
            .withSampler("Sampler0")
            .withBlend(ADDITIVE)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();

    /** Textured, straight alpha. */
    public static final RenderPipeline FX_ALPHA = base("fx_alpha", "fx", class_10799.field_60127)
            .withSampler("Sampler0")
            .withBlend(TRANSLUCENT)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();

    /** Textured, additive, depth test off: reads through walls. */
    public static final RenderPipeline FX_ADD_XRAY = base("fx_add_xray", "fx", class_10799.field_60127)
            .withSampler("Sampler0")
            .withBlend(ADDITIVE)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();

    /** Straight-alpha counterpart of the through-walls pipeline. */
    public static final RenderPipeline FX_ALPHA_XRAY = base("fx_alpha_xray", "fx", class_10799.field_60127)
            .withSampler("Sampler0")
            .withBlend(TRANSLUCENT)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();

    /** Flat vertex-color, additive. */
    public static final RenderPipeline COLOR_ADD = base("color_add", "fx_color", class_10799.field_60127)
            .withBlend(ADDITIVE)
            .withVertexFormat(class_290.field_1576, VertexFormat.class_5596.field_27382)
            .build();

    /** Flat vertex-color, straight alpha. */
    public static final RenderPipeline COLOR_ALPHA = base("color_alpha", "fx_color", class_10799.field_60127)
            .withBlend(TRANSLUCENT)
            .withVertexFormat(class_290.field_1576, VertexFormat.class_5596.field_27382)
            .build();

    /** Flat vertex-color, depth-written for the solid voxel mesh. */
    public static final RenderPipeline VOXEL = base("voxel", "fx_color", class_10799.field_60127)
            .withBlend(TRANSLUCENT)
            .withDepthWrite(true)
            .withVertexFormat(class_290.field_1576, VertexFormat.class_5596.field_27382)
            .build();

    /** Ribbon through the ribbon core, additive. */
    public static final RenderPipeline RIBBON = base("ribbon", "ribbon", class_10799.field_60127)
            .withBlend(ADDITIVE)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();

    /** Rain/snow streak columns through the rain core, straight alpha. */
    public static final RenderPipeline RAIN = base("rain", "rain", class_10799.field_60127)
            .withBlend(TRANSLUCENT)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();

    /** {@code sky} core, straight alpha. */
    public static final RenderPipeline SKY = base("sky", "sky", class_10799.field_60127)
            .withSampler("Sampler0")
            .withBlend(TRANSLUCENT)
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withVertexFormat(class_290.field_1577, VertexFormat.class_5596.field_27382)
            .build();

    /** Additive {@code sky} variant. */
    public static final RenderPipeline SKY_ADD = base("sky_add", "sky", class_10799.field_60127)
            .withSampler("Sampler0")
            .withBlend(ADDITIVE)
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withVertexFormat(class_290.field_1577, VertexFormat.class_5596.field_27382)
            .build();

    // ---- SDF text and panels ----

    /** SDF glyphs, straight alpha. */
    public static final RenderPipeline SDF_TEXT = base("sdf_text", "sdf_world", class_10799.field_60127)
            .withSampler("Sampler0")
            .withBlend(TRANSLUCENT)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();

    /** Lyrics glyphs. */
    public static final RenderPipeline LYRICS_TEXT = base("lyrics_text", "lyrics_world", class_10799.field_60127)
            .withSampler("Sampler0")
            .withBlend(TRANSLUCENT)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();

    /** Lyrics glyphs, depth test off. */
    public static final RenderPipeline LYRICS_TEXT_XRAY = base("lyrics_text_xray", "lyrics_world", class_10799.field_60127)
            .withSampler("Sampler0")
            .withBlend(TRANSLUCENT)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();

    /** Lyrics glyphs through the {@code lyrics_sharp} fragment shader. */
    public static final RenderPipeline LYRICS_SHARP = base("lyrics_sharp", "lyrics_world", class_10799.field_60127)
            .withFragmentShader(WifiVisualsClient.id("core/lyrics_sharp"))
            .withSampler("Sampler0")
            .withBlend(TRANSLUCENT)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();

    /** Sharp lyrics glyphs, depth test off. */
    public static final RenderPipeline LYRICS_SHARP_XRAY = base("lyrics_sharp_xray", "lyrics_world", class_10799.field_60127)
            .withFragmentShader(WifiVisualsClient.id("core/lyrics_sharp"))
            .withSampler("Sampler0")
            .withBlend(TRANSLUCENT)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();

    /** Glyph fill through the {@code lyrics_fill} fragment shader. */
    public static final RenderPipeline LYRICS_FILL = base("lyrics_fill", "lyrics_world", class_10799.field_60127)
            .withFragmentShader(WifiVisualsClient.id("core/lyrics_fill"))
            .withSampler("Sampler0")
            .withBlend(TRANSLUCENT)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();

    /** Vanilla text-background shaders with depth write off. */
    public static final RenderPipeline TEXT_BACKGROUND_NO_DEPTH =
            RenderPipeline.builder(class_10799.field_56856, class_10799.field_56848)
                    .withLocation(WifiVisualsClient.id("pipeline/text_background_no_depth"))
                    .withVertexShader("core/rendertype_text_background")
                    .withFragmentShader("core/rendertype_text_background")
                    .withSampler("Sampler2")
                    .withDepthWrite(false)
                    .withVertexFormat(class_290.field_21468, VertexFormat.class_5596.field_27382)
                    .build();

    /** Flat SDF surface through the {@code sdf_plain} fragment shader. */
    public static final RenderPipeline SDF_PLAIN = base("sdf_plain", "sdf_world", class_10799.field_60127)
            .withFragmentShader(WifiVisualsClient.id("core/sdf_plain"))
            .withSampler("Sampler0").withBlend(TRANSLUCENT)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382).build();
    /**
     * Private, so it is reached only through PILL_XRAY_LAYER and sdfPlainLayer(atlas, true).
     */
    private static final RenderPipeline SDF_PLAIN_XRAY = base("sdf_plain_xray", "sdf_world", class_10799.field_60127)
            .withFragmentShader(WifiVisualsClient.id("core/sdf_plain"))
            .withSampler("Sampler0").withBlend(TRANSLUCENT)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382).build();
    /** Soft SDF fill that ignores depth. */
    private static final RenderPipeline SDF_SOFT_XRAY = base("sdf_soft_xray", "sdf_world", class_10799.field_60127)
            .withFragmentShader(WifiVisualsClient.id("core/sdf_soft"))
            .withSampler("Sampler0").withBlend(TRANSLUCENT)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382).build();
    /** Soft SDF fill, straight alpha rather than additive. */
    public static final RenderPipeline SDF_SOFT_ALPHA = base("sdf_soft_alpha", "sdf_world", class_10799.field_60127)
            .withFragmentShader(WifiVisualsClient.id("core/sdf_soft"))
            .withSampler("Sampler0").withBlend(TRANSLUCENT)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382).build();

    /** Soft SDF fill, additive. */
    public static final RenderPipeline SDF_SOFT = base("sdf_soft", "sdf_world", class_10799.field_60127)
            .withFragmentShader(WifiVisualsClient.id("core/sdf_soft"))
            .withSampler("Sampler0")
            .withBlend(ADDITIVE)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();

    /**
     * Builds a layer that samples one fixed texture through Sampler0. Used for every pipeline that
     * declares a Sampler0 sampler, apart from the NEAREST skin layers.
     */
    private static class_1921 textured(String name, RenderPipeline pipeline, class_2960 texture, boolean translucent) {
        // The lambda is not invoked here; the texture's sampler is looked up only when the setup
        // calls it, not while the class loads.
        class_12247.class_12248 params = class_12247.method_75927(pipeline)
                .method_76560("Sampler0", texture, () ->
                        class_310.method_1551().method_1531()
                                .method_4619(texture).method_75484());
        // The extra method_75937 step is applied only when the caller passes translucent as true;
        // otherwise the setup is left as built.
        if (translucent) params.method_75937();
        // method_75938 turns the builder into the class_12247 setup that method_75940 takes. The
        // "wifi_" prefix keeps these names apart, so "fx_add" becomes "wifi_fx_add".
        return class_1921.method_75940("wifi_" + name, params.method_75938());
    }

    /**
     * For pipelines that declare no sampler (COLOR_ADD, COLOR_ALPHA, VOXEL, RIBBON, RAIN), so no
     * texture is bound.
     */
    private static class_1921 plain(String name, RenderPipeline pipeline, boolean translucent) {
        // Same sequence as textured() minus the Sampler0 binding.
        class_12247.class_12248 params = class_12247.method_75927(pipeline);
        if (translucent) params.method_75937();
        return class_1921.method_75940("wifi_" + name, params.method_75938());
    }

    /**
     * These layer fields depend on the pipeline fields above them, so the pipelines must keep
     * being declared first.
     */
    public static final class_1921 FX_ADD_LAYER =
            textured("fx_add", FX_ADD, FX_TEXTURE, false);
    /**
     * Reuses the FX_ADD pipeline with a different texture. The distinct name "aura_sprite" keeps
     * it a separate layer from FX_ADD_LAYER.
     */
    public static final class_1921 AURA_SPRITE_LAYER =
            textured("aura_sprite", FX_ADD, WifiVisualsClient.id("textures/fx/aura.png"), false);
    /**
     * Straight-alpha fx layer; passes true for the translucent step.
     */
    public static final class_1921 FX_ALPHA_LAYER =
            textured("fx_alpha", FX_ALPHA, FX_TEXTURE, true);
    /**
     * Through-walls additive fx; translucent step off like its depth-tested twin.
     */
    public static final class_1921 FX_ADD_XRAY_LAYER =
            textured("fx_add_xray", FX_ADD_XRAY, FX_TEXTURE, false);
    /**
     * Through-walls straight-alpha fx; translucent step on like FX_ALPHA_LAYER.
     */
    public static final class_1921 FX_ALPHA_XRAY_LAYER =
            textured("fx_alpha_xray", FX_ALPHA_XRAY, FX_TEXTURE, true);
    /**
     * Same FX_ADD pipeline as FX_ADD_LAYER, bound to the square sprite instead of the fx atlas.
     */
    public static final class_1921 SQUARE_LAYER =
            textured("square_add", FX_ADD, SQUARE_TEXTURE, false);
    /**
     * Square sprite through FX_ADD_XRAY, so it ignores depth.
     */
    public static final class_1921 SQUARE_XRAY_LAYER =
            textured("square_add_xray", FX_ADD_XRAY, SQUARE_TEXTURE, false);
    /**
     * VOXEL is the only pipeline here that writes depth. This layer passes false for the
     * translucent step.
     */
    public static final class_1921 VOXEL_LAYER = plain("voxel", VOXEL, false);
    /**
     * Untextured additive vertex-color quads.
     */
    public static final class_1921 COLOR_ADD_LAYER = plain("color_add", COLOR_ADD, false);
    /**
     * Untextured straight-alpha vertex-color quads; translucent step on.
     */
    public static final class_1921 COLOR_ALPHA_LAYER = plain("color_alpha", COLOR_ALPHA, true);
    /**
     * RIBBON has no sampler, so plain() is used and no texture is bound.
     */
    public static final class_1921 RIBBON_LAYER = plain("ribbon", RIBBON, false);
    /**
     * RAIN has no sampler; translucent step on.
     */
    public static final class_1921 RAIN_LAYER = plain("rain", RAIN, true);
    /**
     * The two sky pipelines are the only ones that set LEQUAL depth testing and use vertex format
     * field_1577. Both sky layers sample the noise texture with the translucent step off.
     */
    public static final class_1921 SKY_LAYER =
            textured("sky", SKY, NOISE_TEXTURE, false);
    /**
     * Additive twin of SKY_LAYER over the same noise texture.
     */
    public static final class_1921 SKY_ADD_LAYER =
            textured("sky_add", SKY_ADD, NOISE_TEXTURE, false);

    /** SDF glyph layer for the bundled font. */
    public static final class_1921 SDF_TEXT_LAYER =
            textured("sdf_text", SDF_TEXT, FONT_TEXTURE, true);

    // ---- Pill panel layers ----

    /** Pill panel, depth test off. */
    public static final class_1921 PILL_XRAY_LAYER =
            textured("pill_xray", SDF_PLAIN_XRAY, PILL_TEXTURE, true);
    /**
     * SDF_SOFT_XRAY is private and used only here, so this is the one layer that exposes it.
     */
    public static final class_1921 PILL_SOFT_XRAY_LAYER =
            textured("pill_soft_xray", SDF_SOFT_XRAY, PILL_TEXTURE, true);

    /**
     * A fixed pill layer on SDF_PLAIN. sdfPlainLayer(PILL_TEXTURE) does not return this field; it
     * builds its own cached layer named with the "sdfp_" prefix.
     */
    public static final class_1921 PILL_LAYER =
            textured("pill", SDF_PLAIN, PILL_TEXTURE, true);
    /**
     * Additive soft fill over the pill mask; the translucent step is off here, unlike the other
     * pill layers.
     */
    public static final class_1921 PILL_GLOW_LAYER =
            textured("pill_glow", SDF_SOFT, PILL_TEXTURE, false);
    /** Soft pill fill, straight alpha. */
    public static final class_1921 PILL_SOFT_LAYER =
            textured("pill_soft", SDF_SOFT_ALPHA, PILL_TEXTURE, true);

    // ---- Lyrics text + glyph fill ----

    public static final class_1921 LYRICS_TEXT_LAYER =
            textured("lyrics_text", LYRICS_TEXT, FONT_TEXTURE, true);
    /**
     * lyricsLayer returns this field, not a cached one, for the bundled font when xray is true and
     * sharp is false.
     */
    public static final class_1921 LYRICS_TEXT_XRAY_LAYER =
            textured("lyrics_text_xray", LYRICS_TEXT_XRAY, FONT_TEXTURE, true);
    /**
     * String-keyed cache shared by lyricsLayer and lyricsFillLayer. The key prefixes
     * "lyrics_text_", "lyrics_sharp_" and "lyrics_fill_" keep their entries apart. The map must
     * stay declared before any static field that calls these methods.
     */
    private static final Map<String, class_1921> LYRICS_LAYERS = new HashMap<>();

    /** Lyrics glyph layer; {@code xray} ignores depth. */
    public static class_1921 lyricsLayer(class_2960 fontTexture, boolean xray) {
        // Passes sharp as false, so the bundled font still resolves to the two shared fields.
        return lyricsLayer(fontTexture, xray, false);
    }

    /** {@code sharp}: the {@code lyrics_sharp} fragment shader instead of the default one.
     *  Layers for other atlases are created once and cached by name. */
    public static class_1921 lyricsLayer(class_2960 fontTexture, boolean xray, boolean sharp) {
        // the bundled font without sharp uses the shared layers
        if (!sharp && FONT_TEXTURE.equals(fontTexture)) {
            // Returning the static fields means the bundled font never adds a cache entry. Sharp
            // requests for the bundled font skip this branch and go through the cache.
            return xray ? LYRICS_TEXT_XRAY_LAYER : LYRICS_TEXT_LAYER;
        }
        // The key encodes sharp, xray and the atlas string with '/' and '.' turned into '_'. For
        // example, sharp and xray with "font/a.png" give "lyrics_sharp_xray_font_a_png".
        String key = (sharp ? "lyrics_sharp_" : "lyrics_text_") + (xray ? "xray_" : "")
                + fontTexture.method_12832().replace('/', '_').replace('.', '_');
        // The four sharp/xray combinations map one-to-one onto the four lyrics pipelines.
        RenderPipeline pipeline = sharp
                ? (xray ? LYRICS_SHARP_XRAY : LYRICS_SHARP)
                : (xray ? LYRICS_TEXT_XRAY : LYRICS_TEXT);
        // The key also becomes the layer name, so the example above becomes
        // "wifi_lyrics_sharp_xray_font_a_png". Because the key already encodes sharp and xray, the
        // pipeline captured for the first build matches every later hit.
        return LYRICS_LAYERS.computeIfAbsent(key,
                k -> textured(k, pipeline, fontTexture, true));
    }

    /** Glyph fill layer for any font atlas. */
    public static class_1921 lyricsFillLayer(class_2960 fontTexture) {
        // Has no bundled-font shortcut, so even FONT_TEXTURE gets a cached fill layer under
        // "lyrics_fill_".
        String key = "lyrics_fill_" + fontTexture.method_12832().replace('/', '_').replace('.', '_');
        // Built once per key through LYRICS_FILL with the translucent step on; later calls return
        // the same instance.
        return LYRICS_LAYERS.computeIfAbsent(key,
                k -> textured(k, LYRICS_FILL, fontTexture, true));
    }

    /** Vanilla text-background quad without depth write, translucent. */
    public static final class_1921 TEXT_BACKGROUND_NO_DEPTH_LAYER = class_1921.method_75940(
            "wifi_text_background_no_depth",
            class_12247.method_75927(TEXT_BACKGROUND_NO_DEPTH)
                    .method_75928()
                    .method_75937()
                    .method_75938());

    /**
     * Identifier-keyed caches, one per lookup method and depth mode. Each entry is built on the
     * first request for that texture and then reused. This one backs sdfLayer for atlases other
     * than the bundled font.
     */
    private static final Map<class_2960, class_1921> SDF_LAYERS = new HashMap<>();
    /**
     * Backs sdfPlainLayer(atlas) and the throughWalls-false path of its overload.
     */
    private static final Map<class_2960, class_1921> SDF_PLAIN_LAYERS = new HashMap<>();
    /**
     * Backs skinLayer(texture) and the throughWalls-false path of its overload.
     */
    private static final Map<class_2960, class_1921> SKIN_LAYERS = new HashMap<>();
    /**
     * Backs sdfPlainLayer(atlas, true).
     */
    private static final Map<class_2960, class_1921> PANEL_XRAY_SDF = new HashMap<>();
    /**
     * Backs skinLayer(texture, true).
     */
    private static final Map<class_2960, class_1921> PANEL_XRAY_TEXTURE = new HashMap<>();

    static {
        // The static block runs after every static field above it and no static field follows it,
        // so this message logs only once all pipelines, layers and maps exist.
        WifiVisualsClient.LOGGER.debug("wifi Visuals world pipelines ready");
    }

    /** Pixel-art textures: NEAREST-filtered so single pixels stay crisp. */
    private static class_1921 pixelTexture(String name, class_2960 texture, RenderPipeline pipeline) {
        // The sampler comes from RenderSystem's sampler cache with FilterMode.NEAREST rather than
        // from the texture itself. Unlike textured(), the method_75937 step is applied every time,
        // with no flag.
        class_12247 setup = class_12247.method_75927(pipeline)
                .method_76560("Sampler0", texture, () -> RenderSystem.getSamplerCache()
                        .method_75294(FilterMode.NEAREST))
                .method_75937().method_75938();
        // Same "wifi_" prefix as the other helpers; callers pass names starting with "tex_".
        return class_1921.method_75940("wifi_" + name, setup);
    }

    /** Plain flat SDF surface layer for an atlas. */
    public static class_1921 sdfPlainLayer(class_2960 atlas) {
        // The name is "sdfp_" plus the atlas string with '/' and '.' replaced. For example,
        // "x/y.png" gives the layer "wifi_sdfp_x_y_png".
        return SDF_PLAIN_LAYERS.computeIfAbsent(atlas, a -> textured(
                "sdfp_" + a.method_12832().replace('/', '_').replace('.', '_'), SDF_PLAIN, a, true));
    }

    /** Plain SDF surface; with {@code throughWalls} it ignores depth. */
    public static class_1921 sdfPlainLayer(class_2960 atlas, boolean throughWalls) {
        // Delegating keeps the depth-tested case in SDF_PLAIN_LAYERS, so both overloads share one
        // entry per atlas.
        if (!throughWalls) return sdfPlainLayer(atlas);
        // This name comes from toString() with only ':' replaced, so slashes and dots stay in it.
        // The "sdfp_xray_" prefix keeps it distinct from the depth-tested layer.
        return PANEL_XRAY_SDF.computeIfAbsent(atlas, a -> textured(
                "sdfp_xray_" + a.toString().replace(':', '_'), SDF_PLAIN_XRAY, a, true));
    }

    /** Pixel-art texture surface: NEAREST. */
    public static class_1921 skinLayer(class_2960 texture) {
        // Uses the FX_ALPHA pipeline (fx shader, straight alpha) but with the NEAREST sampler that
        // pixelTexture binds.
        return SKIN_LAYERS.computeIfAbsent(texture, a -> pixelTexture(
                "tex_" + a.toString().replace(':', '_'), a, FX_ALPHA));
    }

    /** Pixel-art texture surface; with {@code throughWalls} it ignores depth. */
    public static class_1921 skinLayer(class_2960 texture, boolean throughWalls) {
        // Delegating keeps depth-tested skins in SKIN_LAYERS, shared with the one-argument
        // overload.
        if (!throughWalls) return skinLayer(texture);
        // Same as skinLayer but through FX_ALPHA_XRAY, and named with the "tex_xray_" prefix.
        return PANEL_XRAY_TEXTURE.computeIfAbsent(texture, a -> pixelTexture(
                "tex_xray_" + a.toString().replace(':', '_'), a, FX_ALPHA_XRAY));
    }

    /** Glyph layer for any atlas. */
    public static class_1921 sdfLayer(class_2960 atlas) {
        // The bundled font returns the shared SDF_TEXT_LAYER and never adds a cache entry.
        if (FONT_TEXTURE.equals(atlas)) return SDF_TEXT_LAYER;
        // Other atlases get an SDF_TEXT layer named "sdf_" plus the atlas string with '/' and '.'
        // turned into '_'; the translucent step is on.
        return SDF_LAYERS.computeIfAbsent(atlas, a -> textured(
                "sdf_" + a.method_12832().replace('/', '_').replace('.', '_'), SDF_TEXT, a, true));
    }
}
