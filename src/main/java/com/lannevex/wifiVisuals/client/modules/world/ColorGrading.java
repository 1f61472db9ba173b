package com.lannevex.wifiVisuals.client.modules.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.setting.Setting;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;

import java.util.ArrayList;
import java.util.List;

/**
 * Color grading: built-in whole-screen looks plus player-saved presets, with a setting for each value.
 * Picking a look writes its values onto the settings; any later edit turns the grade "custom".
 */
public class ColorGrading extends Module {

    /**
     * Placeholder colour for looks that set no tint or split; apply() and matches() skip a colour
     * while its strength or split is 0, so this value is never written or compared.
     */
    private static final int WHITE = 0xFFFFFFFF;

    /** One whole-screen look and the finishing values it applies to the tools. */
    public record Look(String id, float saturation, float brightness, float vibrance, float contrast,
                      float clarity, float sharpness, float shadows, float warmth, float vignette,
                      int tint, float tintStrength, int shadowTint, int highlightTint, float split,
                      float daylightPalette) {

        Look withId(String newId) {
            return new Look(newId, saturation, brightness, vibrance, contrast, clarity, sharpness,
                shadows, warmth, vignette, tint, tintStrength, shadowTint, highlightTint, split, daylightPalette);
        }

        /**
         * Layout: indices 0-10 hold the eleven floats in this order, then tint at 11, shadowTint
         * at 12, highlightTint at 13 and daylightPalette at 14. fromJson reads these exact
         * positions, so the two must change together.
         */
        JsonArray toJson() {
            JsonArray values = new JsonArray();
            for (float value : new float[] {saturation, brightness, vibrance, contrast, clarity,
                    sharpness, shadows, warmth, vignette, tintStrength, split}) {
                values.add(value);
            }
            values.add(tint);
            values.add(shadowTint);
            values.add(highlightTint);
            values.add(daylightPalette);
            return values;
        }

        /**
         * Arrays shorter than 14 give null and the entry is dropped. Index 14 is optional and
         * defaults to 0. A non-numeric element throws, and the saved-presets loader catches that.
         */
        static Look fromJson(String id, JsonArray values) {
            if (values == null || values.size() < 14) {
                return null;
            }
            float[] number = new float[11];
            for (int i = 0; i < number.length; i++) {
                number[i] = values.get(i).getAsFloat();
            }
            // number[9] is tintStrength and number[10] is split, matching where toJson wrote them.
            return new Look(id, number[0], number[1], number[2], number[3], number[4], number[5],
                number[6], number[7], number[8], values.get(11).getAsInt(), number[9],
                values.get(12).getAsInt(), values.get(13).getAsInt(), number[10],
                values.size() > 14 ? values.get(14).getAsFloat() : 0f);
        }
    }

    /** Built-in looks. Ids are frozen: they are the saved ids. */
    private static final Look[] LOOKS = {
        new Look("cg_vivid", 1.50f, 0.00f, 0.30f, 1.10f, 0.00f, 0.00f, 0.00f,
            0.00f, 0.00f, WHITE, 0.00f, WHITE, WHITE, 0.00f, 1.00f),
        new Look("cg_cinematic", 0.90f, -0.05f, -0.10f, 1.20f, 0.15f, 0.10f, 0.05f,
            0.08f, 0.30f, 0xFFFFB070, 0.10f, 0xFF1F7F96, 0xFFFFB070, 0.30f, 0f),
        new Look("cg_pvp", 1.25f, 0.30f, 0.35f, 1.08f, 0.45f, 0.65f, 0.50f,
            0.00f, 0.00f, WHITE, 0.00f, WHITE, WHITE, 0f, 0f),
        new Look("cg_bright", 1.15f, 0.60f, 0.20f, 1.00f, 0.20f, 0.20f, 0.85f,
            0.05f, 0.00f, WHITE, 0.00f, WHITE, WHITE, 0f, 0f),
        new Look("cg_warm", 1.20f, 0.10f, 0.20f, 1.05f, 0.10f, 0.10f, 0.15f,
            0.45f, 0.15f, 0xFFFFB070, 0.12f, WHITE, WHITE, 0f, 0f),
        new Look("cg_cold", 0.95f, 0.10f, 0.15f, 1.06f, 0.20f, 0.10f, 0.20f,
            -0.45f, 0.15f, 0xFF8FC8FF, 0.15f, WHITE, WHITE, 0f, 0f)
    };

    /** Id of the vivid look, which re-applies itself while its daylight palette is unset. */
    private static final String VIVID = "cg_vivid";

    /** Player-saved looks and their id counter. Persisted as one setting. */
    private final List<Look> mine = new ArrayList<>();
    /**
     * Ids are numbered from this counter, e.g. 3 gives "my_3". It only ever goes up and is
     * persisted, so a deleted preset's id is not handed out again.
     */
    private int nextMine = 1;

    /** The id of the look whose values are currently on the sliders ("custom" when none). */
    private String applied = "custom";

    /** Hidden storage for the mine list; read and written only via toJson/fromJson. */
    private final Setting<String> saved = add(new Setting<String>("saved_presets", "") {
        // Stored shape: {"next": n, "list": [{"id": "my_1", "v": [15 numbers]}, ...]}.
        public JsonElement toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("next", nextMine);
            JsonArray list = new JsonArray();
            for (Look look : mine) {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", look.id());
                entry.add("v", look.toJson());
                list.add(entry);
            }
            object.add("list", list);
            return object;
        }

        // Clears first so a reload replaces the list instead of appending to it.
        public void fromJson(JsonElement element) {
            mine.clear();
            nextMine = 1;
            try {
                if (element != null && element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    if (object.has("next")) {
                        // Kept at least 1, so a zero or negative counter cannot produce "my_0" or
                        // negative ids.
                        nextMine = Math.max(1, object.get("next").getAsInt());
                    }
                    if (object.has("list")) {
                        for (JsonElement item : object.getAsJsonArray("list")) {
                            JsonObject entry = item.getAsJsonObject();
                            Look look = Look.fromJson(entry.get("id").getAsString(),
                                entry.getAsJsonArray("v"));
                            // Entries whose id lacks the "my_" prefix are dropped, as are entries
                            // with too few values.
                            if (look != null && look.id().startsWith(MINE)) {
                                mine.add(look);
                            }
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                // a damaged entry stops loading; the looks read before it are kept
            }
            // Runs even after a damaged entry, so the mode list always matches the looks actually
            // kept.
            refreshModes();
        }

        // Left empty so a settings reset keeps the player's saved looks.
        public void reset() {
        }
    }).visibleIf(() -> false);

    /**
     * Prefix that marks saved looks. modeName, the delete toggle's visibility, deleteCurrent and
     * the loader all test for it.
     */
    private static final String MINE = "my_";

    /** Mode list handed to the preset setting; kept in sync with the built-in and saved looks. */
    private final List<String> presetModes = new ArrayList<>(baseModes());

    /**
     * "custom" has no look, so picking it records the selection but leaves the sliders as they
     * are.
     */
    public final ModeSetting preset = add(new ModeSetting("preset", "custom", presetModes) {
        public void set(String value) {
            super.set(value);
            // Read back from get() so applied always equals what the mode setting accepted. It is
            // recorded before apply() writes the sliders.
            applied = get();
            Look look = look(get());
            if (look != null) {
                apply(look);
            }
        }

        // Loading records the selection without apply(), so the loaded slider values stay. If they
        // no longer match the look, checkPreset turns the grade custom.
        public void fromJson(JsonElement element) {
            super.fromJson(element);
            applied = get();
        }

        public String modeName(String id) {
            if (id != null && id.startsWith(MINE)) {
                return mineName(id);
            }
            return super.modeName(id);
        }
    });

    /**
     * Percent sliders hold fractions: 1.30 is shown as "130%".
     */
    public final NumberSetting saturation = add(percent("saturation", 1.30, 0.0, 2.5));
    public final NumberSetting vibrance = add(percent("vibrance", 0.25, -1.0, 1.0));
    public final NumberSetting contrast = add(percent("contrast", 1.05, 0.5, 1.6));
    public final NumberSetting brightness = add(percent("brightness", 0.25, -0.6, 1.5));
    public final NumberSetting tintStrength = add(percent("tint_strength", 0.0, 0.0, 1.0));

    public final ColorSetting tint = add((ColorSetting) new ColorSetting("tint", 0xFFFFA45C).section("wifi.section.tint"));
    public final ColorSetting shadowTint = add(new ColorSetting("shadow_tint", 0xFF1F8FA8));
    public final ColorSetting highlightTint = add(new ColorSetting("highlight_tint", 0xFFFFA45C));
    public final NumberSetting split = add(new NumberSetting("split", 0.0, 0.0, 1.0, 0.01));
    public final NumberSetting shadows = add((NumberSetting) new NumberSetting("shadows", 0.20, 0.0, 1.0, 0.01).section("wifi.section.details"));
    public final NumberSetting clarity = add(new NumberSetting("clarity", 0.0, 0.0, 1.0, 0.01));
    public final NumberSetting sharpness = add(new NumberSetting("sharpness", 0.0, 0.0, 1.0, 0.01));
    public final NumberSetting warmth = add(new NumberSetting("warmth", 0.0, -1.0, 1.0, 0.01));
    public final NumberSetting vignette = add(new NumberSetting("vignette", 0.0, 0.0, 1.0, 0.01));
    /**
     * Not part of a Look, so it is never saved in a preset and changing it never turns the grade
     * custom.
     */
    public final NumberSetting strength = add(new NumberSetting("strength", 1.0, 0.0, 1.0, 0.01));

    /**
     * Part of a look's data, never shown as a slider: set per preset while its own setting stays hidden.
     * A change to it still marks the grade custom.
     */
    private final NumberSetting daylightPalette =
        (NumberSetting) add(new NumberSetting("daylight_palette", 0.0, 0.0, 1.0, 0.01))
            .visibleIf(() -> false);

    // Action toggles: switching one on runs the action and flips it back off.
    public final BoolSetting savePreset = add((BoolSetting) new BoolSetting("save_preset", false) {
        // The action runs before the toggle is forced back off, so the toggle never stays on.
        public void set(Boolean value) {
            if (Boolean.TRUE.equals(value)) {
                saveCurrent();
            }
            super.set(false);
        }
    }.section("wifi.section.my_presets"));

    /**
     * Visible only for saved presets; deleteCurrent repeats the same check.
     */
    public final BoolSetting deletePreset = (BoolSetting) add(new BoolSetting("delete_preset", false) {
        public void set(Boolean value) {
            if (Boolean.TRUE.equals(value)) {
                deleteCurrent();
            }
            super.set(false);
        }
    }).visibleIf(() -> preset.get().startsWith(MINE));

    public ColorGrading() {
        super("color_grading", Category.WORLD, "palette");
    }

    /**
     * The vivid grade applied to a HUD colour: contrast around mid-grey, chroma-dependent saturation, and
     * hue-gated shifts for green-yellow and light-blue tones. Greys pass through unchanged.
     */
    public static int vividHudColor(int argb) {
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        // Exact greys skip all steps, including contrast, so e.g. 0xFF808080 comes back unchanged.
        if (r == g && g == b) {
            return argb;
        }
        // contrast 1.1 around mid-grey, on the in-game fractions.
        float pivot = 0.5f;
        // Example: 0.8 becomes (0.8 - 0.5) * 1.1 + 0.5 = 0.83.
        float cr = clamp((r - pivot) * 1.1f + pivot);
        float cg = clamp((g - pivot) * 1.1f + pivot);
        float cb = clamp((b - pivot) * 1.1f + pivot);
        // Rec. 709 luma weights, taken on the contrasted channels.
        float luma = cr * 0.2126f + cg * 0.7152f + cb * 0.0722f;
        float chroma = Math.max(cr, Math.max(cg, cb)) - Math.min(cr, Math.min(cg, cb));
        // Weaker colours get more saturation: chroma 0 gives 2.04, chroma 2/3 gives 1.5 and chroma
        // 1 gives 1.23.
        float sat = 1.5f * (1f + 0.36f * (1f - 1.5f * chroma));
        // Green-yellow tones: pulled toward red with a green lift; gates use the original channels.
        float wIsland = smooth(0.025f, 0.18f, g - r) * smooth(0.06f, 0.26f, g - b) * smooth(0.22f, 0.43f, g);
        // Bright light-blue tones: a small cool push.
        float wCool = smooth(0.04f, 0.14f, b - r) * smooth(0.52f, 0.82f, b) * smooth(0.46f, 0.73f, g)
            * (1f - smooth(0.21f, 0.38f, b - g));
        // 0.066 for g up to 0.68, easing to 0.066 * 0.32 = 0.021 from g 0.81.
        float maxLift = 0.066f * (1f - 0.68f * smooth(0.68f, 0.81f, g));
        // 0.13 for g up to 0.64, falling to 0.103 from g 0.69.
        float maxWarm = 0.103f + 0.027f * (1f - smooth(0.64f, 0.69f, g));
        // The saturated channel is floored at 0 before the hue shifts, then clamped again below.
        // The input's alpha is kept.
        float outR = Math.max(0f, luma + (cr - luma) * sat) - wIsland * maxWarm - wCool * 0.1f;
        float outG = Math.max(0f, luma + (cg - luma) * sat) + wIsland * maxLift - wCool * 0.017f;
        float outB = Math.max(0f, luma + (cb - luma) * sat) - wIsland * 0.198f + wCool * 0.016f;
        return (argb & 0xFF000000)
            | (Math.round(clamp(outR) * 255f) << 16)
            | (Math.round(clamp(outG) * 255f) << 8)
            | Math.round(clamp(outB) * 255f);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Smoothstep: 0 at or below edge0, 1 at or above edge1. The two edges must differ, or the
     * division is by zero.
     */
    private static float smooth(float edge0, float edge1, float x) {
        float t = clamp((x - edge0) / (edge1 - edge0));
        return t * t * (3f - 2f * t);
    }

    /** Slider shown as a percentage, e.g. 1.3 as "130%". */
    private static NumberSetting percent(String key, double def, double min, double max) {
        return new NumberSetting(key, def, min, max, 0.01) {
            public String format() {
                // Rounded to whole percents, e.g. 1.254 shows as "125%".
                return Math.round(d() * 100) + "%";
            }
        };
    }

    public Play preview() {
        return Plays.hits(this);
    }

    public String suffix() {
        // Custom shows the saturation percent; any preset shows its display name.
        return preset.is("custom") ? Math.round(saturation.d() * 100) + "%" : preset.modeName(preset.get());
    }

    public void onTick() {
        checkPreset();
    }

    /** "custom" followed by the built-in look ids. */
    private static List<String> baseModes() {
        List<String> modes = new ArrayList<>();
        modes.add("custom");
        for (Look look : LOOKS) {
            modes.add(look.id());
        }
        return modes;
    }

    /**
     * Rebuilt in place in a fixed order: custom, the built-ins, then saved looks in list order.
     */
    private void refreshModes() {
        presetModes.clear();
        presetModes.addAll(baseModes());
        for (Look look : mine) {
            presetModes.add(look.id());
        }
    }

    /** Display name of a saved look, numbered from its id. */
    private String mineName(String id) {
        try {
            // "my_3" passes the number 3 to the translation. A non-numeric suffix falls back to
            // the raw id.
            return Lang.get("wifi.module.color_grading.my_preset", Integer.parseInt(id.substring(MINE.length())));
        } catch (NumberFormatException notNumeric) {
            return id;
        }
    }

    /**
     * Built-ins are searched first. null, "custom" and unknown ids give null.
     */
    private Look look(String id) {
        if (id == null) {
            return null;
        }
        for (Look look : LOOKS) {
            if (look.id().equals(id)) {
                return look;
            }
        }
        for (Look look : mine) {
            if (look.id().equals(id)) {
                return look;
            }
        }
        return null;
    }

    /** Everything currently dialled in, as a saveable look. */
    private Look fromSliders(String id) {
        // Takes every value a Look holds, including the hidden daylightPalette but not strength.
        return new Look(id, saturation.f(), brightness.f(), vibrance.f(), contrast.f(),
            clarity.f(), sharpness.f(), shadows.f(), warmth.f(), vignette.f(),
            tint.color(0), tintStrength.f(), shadowTint.color(0), highlightTint.color(0),
            split.f(), daylightPalette.f());
    }

    /** The grade to render: the picked look untouched, otherwise what the sliders dialled in. */
    public Look current() {
        String selected = preset.get();
        // While the selection differs from applied, the picked look's stored values are returned
        // instead of the sliders.
        if (!selected.equals(applied)) {
            Look picked = look(selected);
            return picked != null ? picked : fromSliders("custom");
        }
        checkPreset(); // slider edits since the last tick turn the grade custom first
        // Re-reads the selection because checkPreset may just have switched it to custom.
        return fromSliders(preset.get());
    }

    /** Saves the dialled-in look as a new preset and selects it. */
    private void saveCurrent() {
        // Post-increment: the id takes the current counter, e.g. 3 gives "my_3", and the counter
        // moves on to 4.
        Look look = fromSliders(MINE + nextMine++);
        mine.add(look);
        // The new id must be in the mode list before it is selected.
        refreshModes();
        Wifi.markDirty(); // the hidden storage changed outside a setting write
        // Selecting it re-applies the same values, so the sliders do not change.
        preset.set(look.id());
    }

    /** Deletes the selected saved preset and falls back to custom. */
    private void deleteCurrent() {
        String selected = preset.get();
        if (!selected.startsWith(MINE)) {
            return;
        }
        // The mode list is refreshed before switching to custom, so the deleted id is gone by
        // then. The sliders keep its values.
        mine.removeIf(look -> look.id().equals(selected));
        refreshModes();
        Wifi.markDirty();
        preset.set("custom");
    }

    /** Writes a look's values onto the settings; tint colours only where the look uses them. */
    private void apply(Look look) {
        saturation.set((double) look.saturation());
        brightness.set((double) look.brightness());
        vibrance.set((double) look.vibrance());
        contrast.set((double) look.contrast());
        clarity.set((double) look.clarity());
        sharpness.set((double) look.sharpness());
        shadows.set((double) look.shadows());
        warmth.set((double) look.warmth());
        vignette.set((double) look.vignette());
        tintStrength.set((double) look.tintStrength());
        split.set((double) look.split());
        daylightPalette.set((double) look.daylightPalette());
        // Colours are written only where the look uses them; otherwise the player's own tint
        // colours stay.
        if (look.tintStrength() > 0f) {
            setColor(tint, look.tint());
        }
        if (look.split() > 0f) {
            setColor(shadowTint, look.shadowTint());
            setColor(highlightTint, look.highlightTint());
        }
    }

    private static void setColor(ColorSetting setting, int value) {
        // Must stop following the theme first: sameColor never matches a theme-following setting,
        // so the preset would drop to custom on the next check.
        setting.setFollowTheme(false);
        setting.set(value);
    }

    /**
     * Called each tick and from {@link #current()}: switches the selection to "custom" once the settings no
     * longer match the applied look.
     */
    public void checkPreset() {
        Look look = look(preset.get());
        // Acts only while the selected look is the applied one; custom and unknown ids are left
        // alone.
        if (look == null || !look.id().equals(applied)) {
            return;
        }
        // vivid re-applies itself while its daylight palette value is still unset
        if (VIVID.equals(look.id()) && daylightPalette.f() == 0f) {
            apply(look);
        } else if (!matches(look)) {
            // Selecting custom leaves the sliders untouched, so the player's edit stays.
            preset.set("custom");
        }
    }

    /**
     * Whether the settings still hold {@code look}'s values within a small tolerance; tint colours are
     * compared only where the look uses them.
     */
    private boolean matches(Look look) {
        // The 0.006 tolerance is below the 0.01 slider step, so a one-step nudge (1.50 to 1.51)
        // always breaks the match.
        return near(saturation, look.saturation()) && near(brightness, look.brightness())
            && near(vibrance, look.vibrance()) && near(contrast, look.contrast())
            && near(clarity, look.clarity()) && near(sharpness, look.sharpness())
            && near(shadows, look.shadows()) && near(warmth, look.warmth())
            && near(vignette, look.vignette()) && near(tintStrength, look.tintStrength())
            && near(split, look.split()) && near(daylightPalette, look.daylightPalette())
            && (look.tintStrength() <= 0f || sameColor(tint, look.tint()))
            && (look.split() <= 0f || sameColor(shadowTint, look.shadowTint())
                && sameColor(highlightTint, look.highlightTint()));
    }

    private static boolean near(NumberSetting setting, float value) {
        return Math.abs(setting.f() - value) < 0.006f;
    }

    private static boolean sameColor(ColorSetting setting, int value) {
        // Alpha is forced to 0xFF on both sides so only rgb is compared. A theme-following colour
        // never matches.
        return !setting.followsTheme() && (setting.get() | 0xFF000000) == (value | 0xFF000000);
    }

    /** 0..1 rgb channels of a tint setting, for per-frame use. */
    public static float[] rgb(ColorSetting setting) {
        return rgb(setting.color(0));
    }

    /** 0..1 rgb channels of an ARGB int. */
    public static float[] rgb(int argb) {
        // Example: 0xFFFFB070 gives about {1.0, 0.69, 0.44}.
        return new float[] {((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f};
    }
}
