/*
 * Computes, once per frame in update(), an 18-float palette of six RGB colours, a unit sun
 * direction and fade factors from the time of day, sky light, rain and the chosen mode. write()
 * then packs these with the settings into ten vec4 entries of a uniform block for the fog,
 * god-ray, flare and rainbow pass. update() must run before write() in a frame, because write()
 * only reads the palette, sun, strength, lowSun, nightAmount and layer-bottom fields that update()
 * fills. In the preview scene the fog layer follows the preview player, and strength is forced to
 * 1.
 */
package com.lannevex.wifiVisuals.client.modules.ambience;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.post.UboWriter;
import com.lannevex.wifiVisuals.client.render.world.SkyState;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5636;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Fog layer, god rays, sun flare and rainbow; the colours and sun position are
 * computed each frame and written to a uniform block.
 */
@Environment(EnvType.CLIENT)
public class Atmosphere extends com.lannevex.wifiVisuals.client.core.module.Module {

    /**
     * "auto" follows the world's time of day, "moonlit" fixes a night sky, "theme" builds the
     * palette from the theme accent colour, and the rest pick a fixed preset.
     */
    public final ModeSetting mode = add(new ModeSetting("mode", "auto",
            "auto", "dawn", "dusk", "golden", "moonlit", "theme"));

    /**
     * write() squares this and multiplies by 0.07 for the fog coefficient, so the default 0.40
     * gives 0.0112 and the maximum 1.0 gives 0.07.
     */
    public final NumberSetting density = add(new NumberSetting("density", 0.40, 0.05, 1.0, 0.01));
    /**
     * Height and drift go unchanged into the w slots of the third and fourth vec4.
     */
    public final NumberSetting height = add(new NumberSetting("height", 18.0, 4.0, 60.0, 1.0));
    public final NumberSetting drift = add(new NumberSetting("drift", 0.65, 0.0, 1.0, 0.01));

    /**
     * write() scales this by the rain dimming and by up to half at full night before sending it.
     */
    public final NumberSetting rays = add((NumberSetting) new NumberSetting("god_rays", 0.75, 0.0, 1.0, 0.01).section("wifi.section.light"));
    public final NumberSetting flare = add(new NumberSetting("sun_flare", 0.60, 0.0, 1.0, 0.01));

    public final BoolSetting rainbow = add(new BoolSetting("rainbow", true));
    /**
     * Only shown while the rainbow toggle is on; write() sends a rainbow strength of 0 when it is
     * off.
     */
    public final NumberSetting rainbowStrength = (NumberSetting) add(new NumberSetting("rainbow_strength", 0.55, 0.1, 1.0, 0.01)).visibleIf(rainbow::on);
    public final NumberSetting rainbowSize = (NumberSetting) add(new NumberSetting("rainbow_size", 42.0, 30.0, 60.0, 0.5)).visibleIf(rainbow::on);

    public final NumberSetting sky = add((NumberSetting) new NumberSetting("sky", 0.65, 0.0, 1.0, 0.01).section("wifi.section.colors"));
    /**
     * Only shown for dawn and golden because update() calls tintSun() only in those two modes.
     */
    public final ColorSetting sunColor = (ColorSetting) add(new ColorSetting("sun_color", 0xFFFFB07C, false))
            .visibleIf(() -> mode.is("dawn") || mode.is("golden"));

    public final NumberSetting softness = add((NumberSetting) new NumberSetting("softness", 0.55, 0.0, 1.0, 0.01).section("wifi.section.details"));
    /**
     * Read only by hidesVanillaFog(); shouldRender() ignores it.
     */
    public final BoolSetting hideVanilla = add(new BoolSetting("hide_vanilla_fog", true));

    public Atmosphere() {
        super("atmosphere", Category.AMBIENCE, "sun");
    }

    @Override
    public Play preview() {
        // The preview reuses the pose play and only moves the stage camera focus when it starts.
        return new Plays.Over(Plays.pose(this)) {
            @Override
            public void start(Stage s) {
                super.start(s);
                s.focus(0, 1.6, 0.4, 7f);
            }
        };
    }

    @Override public String suffix() { return mode.modeName(mode.get()); }

    /**
     * Returns null until the module registry exists, so the static callers must check for null.
     */
    private static Atmosphere get() {
        return Wifi.modules() == null ? null : Wifi.modules().get(Atmosphere.class);
    }

    /**
     * True only when the module is enabled, the hide toggle is on, none of the objects read is
     * null, and the same world and camera checks as shouldRender() pass.
     */
    public static boolean hidesVanillaFog() {
        var a = get();
        if (a == null || !a.isEnabled() || !a.hideVanilla.on()) return false;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1773 == null || mc.field_1687 == null
                || !mc.field_1687.method_8597().comp_642()) return false;
        class_4184 c = mc.field_1773.method_19418();
        return c != null && c.method_19334() == class_5636.field_27888;
    }

    public boolean shouldRender() {
        if (!isEnabled() || mc.field_1687 == null || mc.field_1773 == null
                || !mc.field_1687.method_8597().comp_642()) return false;
        return mc.field_1773.method_19418().method_19334() == class_5636.field_27888;
    }

    /** Six RGB colours per preset, laid out in the uniform block's order. */
    private static final float[]
            DAY    = {0.30f, 0.48f, 0.84f,  0.98f, 0.92f, 0.82f,  0.70f, 0.79f, 0.92f,  0.93f, 0.92f, 0.90f,  0.70f, 0.77f, 0.89f,  1.00f, 0.95f, 0.84f},
            DAWN   = {0.19f, 0.23f, 0.44f,  1.00f, 0.62f, 0.42f,  0.60f, 0.64f, 0.83f,  0.99f, 0.71f, 0.66f,  0.58f, 0.64f, 0.81f,  1.00f, 0.80f, 0.60f},
            DUSK   = {0.11f, 0.10f, 0.27f,  0.94f, 0.46f, 0.53f,  0.41f, 0.37f, 0.62f,  0.83f, 0.53f, 0.69f,  0.44f, 0.41f, 0.66f,  0.98f, 0.63f, 0.71f},
            GOLDEN = {0.28f, 0.40f, 0.68f,  1.00f, 0.74f, 0.38f,  0.79f, 0.77f, 0.73f,  1.00f, 0.83f, 0.57f,  0.70f, 0.72f, 0.79f,  1.00f, 0.87f, 0.56f},
            NIGHT  = {0.02f, 0.03f, 0.08f,  0.30f, 0.36f, 0.58f,  0.12f, 0.15f, 0.29f,  0.42f, 0.49f, 0.72f,  0.17f, 0.21f, 0.36f,  0.72f, 0.80f, 1.00f};

    /**
     * Working palette, fully rewritten each update(); its six colours map in order onto the first
     * six vec4s that write() sends.
     */
    private final float[] palette = new float[18];
    /**
     * Unit vector, because its horizontal part is normalised and scaled by cos(elevation) while y
     * is sin(elevation).
     */
    private final float[] sun = new float[3];
    private float strength = 1f, lowSun, nightAmount;
    /**
     * NaN until the first non-preview update(); the NaN forces the first value to be taken as is,
     * and write() uses 60 while it is still NaN.
     */
    private float layerBottom = Float.NaN;
    private float previewBottom = Float.NaN; // fog bottom in the preview scene

    public void update() {
        if (mc.field_1687 == null || mc.field_1773 == null) return;
        // Used as the time step of the exponential easing below, so the smoothing does not depend
        // on frame rate.
        float dt = Frame.delta();

        if (Scene.preview()) {
            // Keep the layer 5 blocks under the preview player's feet.
            class_1657 me = Stage.self();
            // Falls back to camera height minus 1.62 when there is no preview player.
            previewBottom = (me != null ? (float) me.method_23318() : (float) WorldDraw.camera().field_1351 - 1.62f) - 5f;
        } else {
            class_243 cam = Mc.camPos();
            // Dividing by 15 maps the light level into 0..1, which smooth() then shapes into the
            // target strength.
            float skyLight = mc.field_1687.method_8314(class_1944.field_9284,
                    class_2338.method_49638(cam)) / 15f;
            float target = smooth(skyLight);
            // Each step closes 1 - e^(-1.4·dt) of the gap; with dt = 0.5 that is about half.
            strength += (target - strength) * (1f - (float) Math.exp(-1.4f * dt));

            // Anchor the layer 5 blocks under the lower of the player's feet
            // and method_8615() + 3; large jumps snap, small ones ease.
            float feet = mc.field_1724 != null ? (float) mc.field_1724.method_23318()
                    : (float) cam.field_1351 - 1.62f;
            // Example: method_8615() = 63 and feet at 70 give min(66, 70) - 5 = 61.
            float bottom = Math.min(mc.field_1687.method_8615() + 3f, feet) - 5f;
            // A change of more than 32 blocks snaps at once; smaller changes ease with the slower
            // rate of 0.30.
            if (Float.isNaN(layerBottom) || Math.abs(bottom - layerBottom) > 32f) {
                layerBottom = bottom;
            } else {
                layerBottom += (bottom - layerBottom) * (1f - (float) Math.exp(-0.30f * dt));
            }
        }

        // A full day is 24000 ticks mapped to one turn: tod 0 gives sun (1, 0) and tod 6000 gives
        // sy = 1.
        long tod = mc.field_1687.method_8532() % 24000L;
        double ang = tod / 24000.0 * Math.PI * 2.0;
        float sx = (float) Math.cos(ang), sy = (float) Math.sin(ang);
        // Ticks 18000 to 6000 are the half where sy is rising, so that half uses the dawn colours
        // and the other half uses dusk.
        boolean morning = tod >= 18000 || tod < 6000;
        float rain = SkyState.rainGradient;

        String m = mode.get();
        // Only the fixed presets lower dim; auto and moonlit keep 1.
        float dim = 1f;
        float elevation, azX;
        switch (m) {
            case "auto" -> {
                // Bands on sy: 0.40 and above is day, 0.08 to 0.40 blends dawn or dusk into day,
                // -0.12 to 0.08 blends night into dawn or dusk, and below that is night. For
                // example, sy = 0.24 gives t = 0.5 and a halfway mix.
                if (sy >= 0.40f) copy(DAY);
                else if (sy >= 0.08f) { blend(morning ? DAWN : DUSK, DAY, (sy - 0.08f) / 0.32f); }
                else if (sy >= -0.12f) { blend(NIGHT, morning ? DAWN : DUSK, (sy + 0.12f) / 0.20f); }
                else copy(NIGHT);
                // Below sy = -0.06 the moon takes the sun's place: its elevation is made positive
                // and its azimuth mirrored. For example, sy = -0.5 gives asin(0.5) ≈ 0.52 rad
                // above the horizon.
                boolean moon = sy < -0.06f;
                elevation = (float) Math.asin(Math.min(1f, Math.abs(sy))) * (moon ? 1f : Math.signum(sy));
                azX = moon ? -sx : sx;
                // nightAmount reaches 1 at sy = -0.2.
                nightAmount = clamp01(-sy * 5f);
            }
            case "moonlit" -> {
                copy(NIGHT);
                // Fixed moon elevation of 0.32 rad on the mirrored side, with full night.
                elevation = 0.32f; azX = -sx; nightAmount = 1f;
            }
            default -> {
                switch (m) {
                    case "dusk" -> copy(DUSK);
                    case "golden" -> copy(GOLDEN);
                    case "theme" -> theme();
                    default -> copy(DAWN);
                }
                // Golden pulls the top colours 50% toward the sun colour and dawn pulls them 65%.
                if (m.equals("dawn") || m.equals("golden"))
                    tintSun(m.equals("golden") ? 0.50f : 0.65f);
                // Fixed elevations in radians; dusk sits just below the horizon.
                elevation = switch (m) {
                    case "dusk" -> -0.03f;
                    case "golden" -> 0.24f;
                    case "theme" -> 0.14f;
                    default -> 0.10f;
                };
                azX = sx;
                // Fade the fixed preset out as the real sun drops, so it blends
                // into a night sky instead of sticking around all night.
                dim = 0.4f + 0.6f * clamp01(sy * 3f + 0.55f);
                // With dim above, sy = 0 gives 0.73, sy ≥ 0.15 gives 1 and sy ≤ -0.18 gives 0.4;
                // nightAmount here caps at 0.6, reached at sy = -0.2.
                nightAmount = clamp01(-sy * 3f) * 0.6f;
            }
        }

        // The horizontal direction clamps azX·4 to ±1 against a fixed z of 0.3 and normalises it.
        // For example, azX = 0.1 gives (0.4, 0.3) / 0.5 = (0.8, 0.6).
        float hx = Math.max(-1f, Math.min(1f, azX * 4f)), hz = 0.3f;
        float hlen = (float) Math.sqrt(hx * hx + hz * hz); hx /= hlen; hz /= hlen;
        float ce = (float) Math.cos(elevation);
        sun[0] = hx * ce; sun[1] = (float) Math.sin(elevation); sun[2] = hz * ce;

        // lowSun is 1 with the sun on the horizon and falls to 0 once |sun.y| reaches about 0.45.
        lowSun = clamp01(1f - Math.abs(sun[1]) * 2.2f);

        // Desaturate towards grey in rain, then apply the dimming.
        for (int i = 0; i < 18; i += 3) {
            float r = palette[i], g = palette[i + 1], b = palette[i + 2];
            // Luminance uses 0.30/0.59/0.11 weights, and k = rain·0.6. For example, pure red in
            // rain 1 gives lum 0.30 and r = 1 + (0.24 - 1)·0.6 ≈ 0.54 before dim.
            float lum = 0.30f * r + 0.59f * g + 0.11f * b;
            float k = rain * 0.6f;
            palette[i] = (r + (lum * 0.80f - r) * k) * dim;
            palette[i + 1] = (g + (lum * 0.82f - g) * k) * dim;
            palette[i + 2] = (b + (lum * 0.88f - b) * k) * dim;
        }
    }

    /**
     * Overwrites all 18 entries, so no earlier frame's values survive.
     */
    private void copy(float[] p) { System.arraycopy(p, 0, palette, 0, 18); }

    /**
     * Only the second, fourth and sixth colours (offsets 3, 9, 15) are tinted, and the fourth gets
     * half the amount.
     */
    private void tintSun(float amount) {
        int c = sunColor.color();
        float tr = Colors.red(c) / 255f;
        float tg = Colors.green(c) / 255f;
        float tb = Colors.blue(c) / 255f;
        for (int top : new int[]{3, 9, 15}) {
            float a = top == 9 ? amount * 0.5f : amount;
            palette[top] += (tr - palette[top]) * a;
            palette[top + 1] += (tg - palette[top + 1]) * a;
            palette[top + 2] += (tb - palette[top + 2]) * a;
        }
    }

    /**
     * t is clamped and smoothstepped, so the blend starts and ends without a sudden change in
     * rate.
     */
    private void blend(float[] from, float[] to, float t) {
        t = smooth(clamp01(t));
        for (int i = 0; i < 18; i++) palette[i] = from[i] + (to[i] - from[i]) * t;
    }

    /**
     * Each colour lerps between a fixed shade and the accent by the given fraction, so
     * even-numbered slots are mostly fixed and odd ones mostly accent.
     */
    private void theme() {
        int a = Theme.accent(0);
        float r = Colors.red(a) / 255f, g = Colors.green(a) / 255f, b = Colors.blue(a) / 255f;
        put(0, 0.07f, 0.08f, 0.17f, r, g, b, 0.32f);
        put(3, r, g, b, 1f, 0.94f, 0.86f, 0.30f);
        put(6, 0.50f, 0.55f, 0.72f, r, g, b, 0.30f);
        put(9, r, g, b, 0.98f, 0.94f, 0.90f, 0.50f);
        put(12, 0.55f, 0.60f, 0.74f, r, g, b, 0.32f);
        put(15, r, g, b, 1f, 0.97f, 0.90f, 0.35f);
    }

    /**
     * Linear mix of (r, g, b) toward (to0, to1, to2) by t, written at offset i.
     */
    private void put(int i, float r, float g, float b, float to0, float to1, float to2, float t) {
        palette[i] = r + (to0 - r) * t; palette[i + 1] = g + (to1 - g) * t; palette[i + 2] = b + (to2 - b) * t;
    }

    /**
     * The ten putVec4 calls define the block layout by their order, so adding or reordering one
     * shifts every later slot.
     */
    public void write(UboWriter ubo, Matrix4f view, Matrix4f proj) {
        class_310 mc = class_310.method_1551();
        float rain = SkyState.rainGradient;

        float sigma = density.f() * density.f() * 0.07f;

        // Sun on screen, to anchor the god rays and flare.
        Vector4f clip = new Vector4f(sun[0], sun[1], sun[2], 0f);
        // w = 0 makes the sun a direction, so the view translation does not move it.
        view.transform(clip);
        proj.transform(clip);
        float su = 0.5f, sv = 0.5f, sameVis = 0f;
        // Only a positive w projects in front of the camera; otherwise the anchor stays at screen
        // centre with 0 visibility.
        if (clip.w > 1e-4f) {
            float nx = clip.x / clip.w, ny = clip.y / clip.w;
            su = nx * 0.5f + 0.5f;
            sv = ny * 0.5f + 0.5f;
            // off ≤ 0 while the sun is on screen; visibility fades to 0 at 0.6 beyond the edge in
            // normalised coordinates and also as sun.y drops to -0.075.
            float off = Math.max(Math.abs(nx), Math.abs(ny)) - 1f;
            sameVis = clamp01(1f - off / 0.6f) * clamp01(sun[1] * 8f + 0.6f);
        }

        // The sky wash mostly yields when a custom sky replaces the vanilla one.
        float sky = this.sky.f() * (CustomSky.replacesVanilla() ? 0.25f : 1f);
        boolean preview = Scene.preview();
        // In the world, range is method_38521() times 16; the preview uses a fixed 36.
        float range = preview ? 36f : mc.field_1690.method_38521() * 16f;
        // Falls back to fixed heights while the matching bottom is still NaN.
        float playerY = preview ? (Float.isNaN(previewBottom) ? 3195f : previewBottom)
                : (Float.isNaN(layerBottom) ? 60f : layerBottom);

        float strengthNow = preview ? 1f : strength;

        // Rain 1 leaves 15% of the rays and flare.
        float dim = 1f - rain * 0.85f;
        ubo.putVec4(palette[0], palette[1], palette[2], sigma);
        ubo.putVec4(palette[3], palette[4], palette[5], playerY);
        ubo.putVec4(palette[6], palette[7], palette[8], height.f());
        ubo.putVec4(palette[9], palette[10], palette[11], drift.f());
        ubo.putVec4(palette[12], palette[13], palette[14], softness.f());
        // Example: rays 0.75, no rain and full night give 0.75 × 1 × 0.5 = 0.375.
        ubo.putVec4(palette[15], palette[16], palette[17], rays.f() * dim * (1f - nightAmount * 0.5f));
        ubo.putVec4(sun[0], sun[1], sun[2], flare.f() * dim);
        ubo.putVec4(su, sv, sameVis, sky);
        // The rainbow fades to 0 at full night and keeps 30% in full rain.
        ubo.putVec4(rainbow.on() ? rainbowStrength.f() * (1f - rain * 0.7f) * (1f - nightAmount) : 0f,
                rainbowSize.f(), clamp01(strengthNow), range);
        ubo.putVec4(lowSun, nightAmount, Frame.timeF(), 1f);
    }

    /**
     * Smoothstep of the clamped input; for example, 0.25 gives 0.156.
     */
    private static float smooth(float x) { x = clamp01(x); return x * x * (3f - 2f * x); }
    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }
}
