package com.lannevex.wifiVisuals.client.modules.ambience;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.SkyState;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;

import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_5636;

import org.joml.Vector4f;

/**
 * Replaces the Overworld sky with a shader-drawn preset.
 * <p>One batch is recorded over the whole unit cube and the presets differ
 * only in what the shader computes on it; the preset index and the time are
 * passed through the vertex texture coordinates, the tint through the vertex
 * colour and the sun direction through the vertex normal.</p>
 */
public class CustomSky extends com.lannevex.wifiVisuals.client.core.module.Module {

	/**
	 * A name's position in this list is the preset index sent to the shader, so reordering or
	 * inserting names changes what every later name draws. Names with no case in horizonColor,
	 * such as deep_night, get its default colour.
	 */
	public final ModeSetting preset = add(new ModeSetting("preset", "black_hole",
			"cosmos", "aurora_night", "sunset", "dream", "deep_night",
			"black_hole", "nebula", "galaxy", "meteor_shower", "wormhole",
			"golden_clouds", "storm", "eclipse", "synthwave", "inferno",
			"golden_energy", "milky_way", "gas_giant",
			"starry_night", "rainbow", "blood_moon", "comet", "sakura",
			"neon_galaxy", "twin_suns", "underwater",
			"code_rain", "pixel_sky", "supernova", "void_rift",
			"frozen_night", "tropical_day", "toxic", "ender_void",
			"azure_meadow", "honey_stratus", "frost_halo",
			"opal_twilight", "copper_squall"));
	public final NumberSetting brightness = add(new NumberSetting("brightness", 1.0, 0.3, 1.6, 0.05));
	public final ColorSetting tint = add(new ColorSetting("tint", 0xFFFFFFFF));
	/** 0 leaves vanilla's fog untouched; 1 repaints it in the horizon colour
	 * of the selected preset. In between pulls it that far. */
	public final NumberSetting fogMatch = add(new NumberSetting("fog_match", 0.8, 0.0, 1.0, 0.05));

	/** Preset index used for the aurora overlay. */
	public static final int OVERLAY_AURORA = 99;

	/**
	 * Created on first use and shared by renderPass and the preview.
	 */
	private static WorldDraw.Batch batch;

	public CustomSky() {
		super("custom_sky", Category.AMBIENCE, "planet");
	}

	@Override
	public String suffix() {
		return preset.modeName(preset.get());
	}

	public float blend() {
		return 1f; // always drawn at full strength
	}

	private static CustomSky instance() {
		return Wifi.modules() == null ? null : Wifi.modules().get(CustomSky.class);
	}

	/** Whether the custom sky runs: enabled, and the Overworld sky is being drawn. */
	private static boolean active() {
		CustomSky s = instance();
		return s != null && s.isEnabled() && SkyState.overworldSky;
	}

	/** Whether the custom sky should be rendered this frame. */
	public static boolean renderSky() {
		return active();
	}

	/**
	 * Draw the replacement sky dome, tinted and faded in by the rain gradient.
	 */
	public static void renderPass() {
		CustomSky s = instance();
		if (s == null || !s.isEnabled() || !SkyState.overworldSky) return;
		int c = s.tint.color();
		float br = s.brightness.f();
		// Alpha carries the rain gradient clamped to 0..1. RGB is the tint times brightness, so a
		// white tint at brightness 1.6 passes 1.6 per channel into Colors.argb.
		int tinted = Colors.argb(Math.max(0f, Math.min(1f, SkyState.rainGradient)),
				Colors.red(c) / 255f * br, Colors.green(c) / 255f * br, Colors.blue(c) / 255f * br);
		if (batch == null) batch = new WorldDraw.Batch(WorldPipelines.SKY_LAYER, 16384);
		drawDome(batch, s.preset.index(), tinted);
	}

	/**
	 * The preview draws the same dome as {@link #renderPass}, with zero alpha
	 * in place of the rain gradient.
	 */
	@Override
	public Play preview() {
		return new Plays.Over(Plays.sky(this)) {
			@Override
			public void sky(Stage s) {
				int c = tint.color();
				float br = brightness.f();
				if (batch == null) batch = new WorldDraw.Batch(WorldPipelines.SKY_LAYER, 16384);
				drawDome(batch, preset.index(), Colors.argb(0f,
						Colors.red(c) / 255f * br, Colors.green(c) / 255f * br,
						Colors.blue(c) / 255f * br));
			}
		};
	}

	/** The horizon colour of the selected preset. */
	public float[] horizonColor() {
		return switch (preset.get()) {
			case "black_hole" -> new float[]{0.05f, 0.04f, 0.06f};
			case "nebula" -> new float[]{0.12f, 0.05f, 0.16f};
			case "galaxy", "cosmos" -> new float[]{0.05f, 0.05f, 0.11f};
			case "aurora_night" -> new float[]{0.03f, 0.07f, 0.10f};
			case "sunset" -> new float[]{0.95f, 0.58f, 0.40f};
			case "dream" -> new float[]{0.92f, 0.78f, 0.90f};
			case "meteor_shower" -> new float[]{0.06f, 0.08f, 0.14f};
			case "wormhole" -> new float[]{0.06f, 0.04f, 0.12f};
			case "golden_clouds" -> new float[]{0.98f, 0.64f, 0.48f};
			case "storm" -> new float[]{0.14f, 0.15f, 0.18f};
			case "eclipse" -> new float[]{0.06f, 0.06f, 0.10f};
			case "synthwave" -> new float[]{0.92f, 0.36f, 0.50f};
			case "inferno" -> new float[]{0.85f, 0.22f, 0.04f};
			case "golden_energy" -> new float[]{0.42f, 0.26f, 0.06f};
			case "milky_way" -> new float[]{0.03f, 0.04f, 0.07f};
			case "gas_giant" -> new float[]{0.05f, 0.05f, 0.10f};
			case "starry_night" -> new float[]{0.08f, 0.14f, 0.32f};
			case "rainbow" -> new float[]{0.74f, 0.85f, 0.95f};
			case "blood_moon" -> new float[]{0.20f, 0.03f, 0.03f};
			case "comet" -> new float[]{0.20f, 0.17f, 0.28f};
			case "sakura" -> new float[]{1.00f, 0.82f, 0.86f};
			case "neon_galaxy" -> new float[]{0.12f, 0.05f, 0.20f};
			case "twin_suns" -> new float[]{0.95f, 0.60f, 0.36f};
			case "underwater" -> new float[]{0.02f, 0.20f, 0.27f};
			case "code_rain" -> new float[]{0.00f, 0.06f, 0.02f};
			case "pixel_sky" -> new float[]{0.62f, 0.76f, 0.98f};
			case "supernova" -> new float[]{0.06f, 0.05f, 0.12f};
			case "void_rift" -> new float[]{0.05f, 0.02f, 0.08f};
			case "frozen_night" -> new float[]{0.20f, 0.28f, 0.42f};
			case "tropical_day" -> new float[]{0.70f, 0.88f, 0.98f};
			case "toxic" -> new float[]{0.40f, 0.52f, 0.07f};
			case "ender_void" -> new float[]{0.06f, 0.02f, 0.09f};
			case "azure_meadow" -> new float[]{0.69f, 0.85f, 0.96f};
			case "honey_stratus" -> new float[]{0.92f, 0.66f, 0.40f};
			case "frost_halo" -> new float[]{0.78f, 0.84f, 0.94f};
			case "opal_twilight" -> new float[]{0.36f, 0.65f, 0.68f};
			case "copper_squall" -> new float[]{0.55f, 0.36f, 0.29f};
			default -> new float[]{0.03f, 0.04f, 0.08f};
		};
	}

	/** The flat sky colour used for reflections: the horizon colour. */
	public float[] reflectionColor() {
		return horizonColor();
	}

	/**
	 * Pulls vanilla's open-air fog colour toward the preset's horizon colour,
	 * brightness included, by {@link #fogMatch}.
	 */
	public static void tintVanillaFog(Vector4f color, class_4184 camera) {
		CustomSky s = instance();
		if (s == null || !s.isEnabled() || !SkyState.overworldSky || color == null || camera == null) return;
		if (camera.method_19334() != class_5636.field_27888) return;
		float strength = s.fogMatch.f();
		// At zero the method returns before any channel is touched, so the slider's low end leaves
		// the colour exactly as it was.
		if (strength <= 0f) return;
		float[] h = s.horizonColor();
		float b = s.brightness.f();
		// Brightness can push the target past 1, e.g. sakura red 1.00 × 1.6 = 1.6.
		float tr = h[0] * b, tg = h[1] * b, tb = h[2] * b;
		// This is a linear pull by strength. With color.x 0.5, target 0.1 and strength 0.8, x
		// becomes 0.5 + (0.1 − 0.5)·0.8 = 0.18. The w component is never changed.
		color.x += (tr - color.x) * strength;
		color.y += (tg - color.y) * strength;
		color.z += (tb - color.z) * strength;
	}

	/** Whether the vanilla sky is replaced. */
	public static boolean replacesVanilla() {
		return active();
	}

	/** Whether vanilla stars are hidden while the custom sky is active. */
	public static boolean hidesStars() {
		return active();
	}

	/** Whether the vanilla sun is hidden while the custom sky is active. */
	public static boolean hidesSun() {
		return active();
	}

	/**
	 * Draws a preset as an additive overlay, sharing {@link #drawDome} with
	 * {@link #renderPass}.
	 */
	private static WorldDraw.Batch addBatch;

	public static void drawOverlay(int preset, int tint) {
		// Overlays use their own batch on the additive layer and never share the renderPass batch.
		if (addBatch == null) addBatch = new WorldDraw.Batch(WorldPipelines.SKY_ADD_LAYER, 16384);
		drawDome(addBatch, preset, tint);
	}

	/** Sun direction override for the overlay drawn with explicit direction. */
	private static float[] params;

	/**
	 * {@link #drawOverlay} with an explicit sun direction in place of the one
	 * derived from the time of day.
	 */
	public static void drawOverlay(int preset, int tint, float dx, float dy, float dz) {
		// drawDome reads this static override. The finally clears it even if drawing throws, so
		// later draws return to the time-of-day direction.
		params = new float[]{dx, dy, dz};
		try { drawOverlay(preset, tint); } finally { params = null; }
	}

	private static void drawDome(WorldDraw.Batch batch, int preset, int s) {
		class_310 mc = class_310.method_1551();
		float time = Frame.timeF();
		// Sun direction from the time of day, with a small fixed tilt.
		double angle = (mc.field_1687 != null ? mc.field_1687.method_8532() : 6000L) % 24000L / 24000.0
				* Math.PI * 2.0;
		float x = (float) Math.cos(angle), y = (float) Math.sin(angle), z = 0.15f;
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		x /= len; y /= len; z /= len;
		// The override is used as given and is not normalised.
		if (params != null) { x = params[0]; y = params[1]; z = params[2]; }

		class_4588 vc = batch.begin();
		// R = 16 gives a cube 32 units across, centred on the origin.
		float R = 16f;
		// 6 faces × 6 × 6 cells = 216 quads, or 864 vertices per draw.
		int seg = 6; // quads per cube face edge
		for (float[] f : FACES) {
			for (int i = 0; i < seg; i++) for (int j = 0; j < seg; j++) {
				// Cell edges step by 2/seg across −1..1. For i = 0, u runs from −1 to −2/3.
				float u0 = -1 + 2f * i / seg,       u1 = -1 + 2f * (i + 1) / seg;
				float v0 = -1 + 2f * j / seg,       v1 = -1 + 2f * (j + 1) / seg;
				// The four corners go round each cell in one direction. That order sets the
				// winding of every quad, so keep it the same for all cells.
				put(vc, f, u0, v0, R, preset, time, s, x, y, z);
				put(vc, f, u0, v1, R, preset, time, s, x, y, z);
				put(vc, f, u1, v1, R, preset, time, s, x, y, z);
				put(vc, f, u1, v0, R, preset, time, s, x, y, z);
			}
		}
		batch.draw();
	}

	/** Cube faces as (normal, u-axis, v-axis). */
	private static final float[][] FACES = {
			{1, 0, 0, 0, 0, -1, 0, 1, 0}, {-1, 0, 0, 0, 0, 1, 0, 1, 0},
			{0, 1, 0, 1, 0, 0, 0, 0, -1}, {0, -1, 0, 1, 0, 0, 0, 0, 1},
			{0, 0, 1, 1, 0, 0, 0, 1, 0}, {0, 0, -1, -1, 0, 0, 0, 1, 0},
	};

	private static void put(class_4588 vc, float[] f, float u, float v, float R,
							int preset, float time, int s, float sx, float sy, float sz) {
		// Position = (normal + u·uAxis + v·vAxis)·R. On the +X face, u = −1 and v = 1 give (16,
		// 16, 16).
		vc.method_22912((f[0] + f[3] * u + f[6] * v) * R, (f[1] + f[4] * u + f[7] * v) * R,
				(f[2] + f[5] * u + f[8] * v) * R).method_22913(preset, time).method_39415(s)
				.method_22914(sx, sy, sz);
	}
}
