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

import org.joml.Vector4f;

/**
 * Distance fog and a ground-hugging mist layer.
 * <p>The fog colour is either vanilla's own open-air fog colour or a custom
 * colour scaled by vanilla's luminance. The effective distance density is
 * {@code density·density} so the slider stays gentle over its full travel.
 * Fog strength eases down where there is little sky light, and the mist
 * base trails the player's feet.</p>
 */
@Environment(EnvType.CLIENT)
public class Fog extends com.lannevex.wifiVisuals.client.core.module.Module {

	public final NumberSetting density = add(new NumberSetting("density", 0.35, 0, 1, 0.01));
	public final NumberSetting start = add(new NumberSetting("start", 6.0, 0, 64, 1));

	// --- feature: mist -----------------------------------------------------
	public final BoolSetting mist = add(new BoolSetting("mist", true).section("wifi.section.mist"));
	/** Mist density; squared in {@link #mistDensityPerBlock}. */
	public final NumberSetting mistDensity = add(new NumberSetting("mist_density", 0.55, 0.05, 1, 0.01))
			.visibleIf(mist::on);
	public final NumberSetting mistHeight = add(new NumberSetting("mist_height", 3.5, 0.5, 16, 0.5))
			.visibleIf(mist::on);
	public final NumberSetting wisps = add(new NumberSetting("wisps", 0.7, 0, 1, 0.01)).visibleIf(mist::on);
	public final NumberSetting wind = add(new NumberSetting("wind", 0.6, 0, 3, 0.05)).visibleIf(mist::on);

	// --- colour --------------------------------------------------------------
	public final ModeSetting colorMode = add(new ModeSetting("color_mode", "auto", "auto", "custom").section("wifi.section.colors"));
	public final ColorSetting color = add(new ColorSetting("color", 0xFFC4D2EA, false))
			.visibleIf(() -> colorMode.is("custom"));
	public final NumberSetting sunGlow = add(new NumberSetting("sun_glow", 0.7, 0, 1, 0.01));
	public final NumberSetting sky = add(new NumberSetting("sky", 0.5, 0, 1, 0.01));

	// --- vanilla fog (hide mode) -----------------------------------------------
	/** KEEP leaves vanilla fog as it is; HIDE suppresses it while the camera
	 * is not submerged. */
	public final ModeSetting vanilla = add(new ModeSetting("vanilla_fog", "keep", "keep", "hide").section("wifi.section.details"));
	/** Pull vanilla's own fog colour toward the custom colour. */
	public final BoolSetting tintVanilla = add(new BoolSetting("tint_vanilla", true))
			.visibleIf(() -> colorMode.is("custom"));

	/** Vanilla's last open-air fog colour, recorded in {@link #onVanillaFogColor}. */
	private static float vanillaR = 0.62f, vanillaG = 0.74f, vanillaB = 0.92f;

	/** The registered Fog module, or null when modules are not loaded. */
	private static Fog get() {
		return Wifi.modules() == null ? null : Wifi.modules().get(Fog.class);
	}

	/** Records vanilla's fog colour while the camera is in open air and, in
	 * custom mode with tinting on, pulls it toward the custom colour. */
	public static void onVanillaFogColor(Vector4f color, class_4184 camera) {
		Fog fog = get();
		if (fog == null || !fog.isEnabled() || color == null || camera == null) return;
		if (camera.method_19334() != class_5636.field_27888) return;
		// This is recorded before the tint below, so colour() scales by vanilla's own luminance
		// rather than by the tinted result.
		vanillaR = color.x; vanillaG = color.y; vanillaB = color.z;
		if (fog.colorMode.is("custom") && fog.tintVanilla.on()) {
			float[] c = fog.customRgb();
			// Moves 80% of the way to the custom colour, e.g. 0.62 toward 0.77 becomes 0.74.
			final float ADOPT = 0.8f;
			color.x += (c[0] - color.x) * ADOPT;
			color.y += (c[1] - color.y) * ADOPT;
			color.z += (c[2] - color.z) * ADOPT;
		}
	}

	/** Whether vanilla fog is hidden: hide mode, in a world, camera not submerged. */
	public static boolean hidesVanillaFog() {
		Fog fog = get();
		if (fog == null || !fog.isEnabled() || !fog.vanilla.is("hide")) return false;
		class_310 mc = class_310.method_1551();
		// Outside a world, hide mode hides nothing.
		if (mc == null || mc.field_1773 == null || mc.field_1687 == null) return false;
		class_4184 camera = mc.field_1773.method_19418();
		return camera != null && camera.method_19334() == class_5636.field_27888;
	}

	public Fog() {
		super("fog", Category.AMBIENCE, "fog");
	}

	/**
	 * NaN marks a mist base that has not been placed yet. mistBase() substitutes a fixed height
	 * until the first update.
	 */
	private float caveFade = 1f, mistBase = Float.NaN, previewMistBase = Float.NaN;

	@Override
	public Play preview() {
		return new Plays.Over(Plays.pose(this)) {
			@Override
			public void start(Stage s) {
				super.start(s);
				s.focus(0, 1, 0.4, 6.5f);
			}
		};
	}

	public void update() {
		if (mc.field_1687 == null || mc.field_1773 == null) return;
		// The preview sets its mist base directly with no easing. It leaves caveFade alone because
		// strength() returns 1 there.
		if (Scene.preview()) {
			class_1657 viewer = Stage.self();
			float feet = viewer != null ? (float) viewer.method_23318() : (float) WorldDraw.camera().field_1351 - 1.62f;
			previewMistBase = feet - 0.4f;
			colour();
			return;
		}
		class_4184 camera = mc.field_1773.method_19418();
		class_243 pos = Mc.camPos(camera);
		float dt = Frame.delta();

		// In dimensions with sky light, low sky light at the camera fades the fog down.
		float target = 1f;
		if (mc.field_1687.method_8597().comp_642()) {
			// Sky light 0..15 is scaled to 0..1, smoothed, then mapped to 0.1..1. Light 7 gives t
			// ≈ 0.467, smooth ≈ 0.450 and target ≈ 0.505. Fog never fades below 0.1.
			float smooth = smooth(mc.field_1687.method_8314(class_1944.field_9284, class_2338.method_49638(pos)) / 15f);
			target = 0.1f + 0.9f * smooth;
		}
		// Eased so the fade never jumps between frames.
		caveFade += (target - caveFade) * (1f - (float) Math.exp(-1.2f * dt));

		// The mist base trails the player's feet, slightly below them.
		float feet = mc.field_1724 != null ? (float) mc.field_1724.method_23318() : (float) pos.field_1351 - 1.62f;
		float want = feet - 0.4f;
		// A first frame or a jump of more than 24 blocks would take many frames to ease, so it
		// snaps instead.
		if (Float.isNaN(mistBase) || Math.abs(want - mistBase) > 24f) {
			mistBase = want; // first frame or large jump: snap
		} else {
			// This is slower than the cave fade: dt = 1 closes about 30% of the gap.
			mistBase += (want - mistBase) * (1f - (float) Math.exp(-0.35f * dt));
		}

		colour();
	}

	/**
	 * rgb() returns this array itself, so callers see it overwritten on every update.
	 */
	private final float[] rgb = new float[3];

	/** The fog colour: the custom colour scaled by vanilla's fog luminance, or
	 * vanilla's fog colour unchanged. */
	private void colour() {
		if (colorMode.is("custom")) {
			float[] tint = customRgb();
			// These are the Rec. 601 luma weights, and k is the luma relative to 0.62, held to
			// 0.07..1. The initial colour (0.62, 0.74, 0.92) has luma ≈ 0.725, which gives k = 1.
			// Very dark fog still keeps 7% of the custom colour.
			float luma = 0.299f * vanillaR + 0.587f * vanillaG + 0.114f * vanillaB;
			float k = Math.max(0.07f, Math.min(1f, luma / 0.62f));
			rgb[0] = tint[0] * k; rgb[1] = tint[1] * k; rgb[2] = tint[2] * k;
		} else {
			rgb[0] = vanillaR; rgb[1] = vanillaG; rgb[2] = vanillaB;
		}
	}

	private static float smooth(float t) {
		// The input is clamped first, so an out-of-range value still yields 0..1.
		t = Math.max(0f, Math.min(1f, t));
		return t * t * (3f - 2f * t);
	}

	private float[] customRgb() {
		int c = color.color();
		return new float[]{Colors.red(c) / 255f, Colors.green(c) / 255f, Colors.blue(c) / 255f};
	}

	public boolean shouldRender() {
		if (!isEnabled() || mc.field_1687 == null || mc.field_1773 == null) return false;
		// Only in open air.
		if (mc.field_1773.method_19418().method_19334() != class_5636.field_27888) return false;
		// The pass still renders at zero density when mist or hide mode needs it.
		return density.f() > 0.001f || mist.on() || vanilla.is("hide");
	}

	public float[] rgb() { return rgb; }

	/**
	 * The slider is squared. The default 0.35 gives 0.35² × 0.04 = 0.0049 per block, and the
	 * maximum is 0.04.
	 */
	public float distanceDensity() { return density.f() * density.f() * 0.04f; }
	/** Distance where hidden vanilla fog is replaced: the view distance in
	 * blocks, or 0 when vanilla fog is kept. */
	public float edgeDistance() {
		if (!vanilla.is("hide")) return 0f;
		if (Scene.preview()) return 40f;
		// For example, 12 gives 192.
		return mc.field_1690.method_38521() * 16f;
	}

	/** Fog strength, lowered where there is little sky light. */
	public float strength() { return Scene.preview() ? 1f : caveFade; }

	/** The height the mist rises from. */
	public float mistBase() {
		if (Scene.preview()) return Float.isNaN(previewMistBase) ? 3199.6f : previewMistBase;
		return Float.isNaN(mistBase) ? 64f : mistBase;
	}

	/** Mist density per block, on a squared slider curve; 0 when mist is off. */
	public float mistDensityPerBlock() {
		if (!mist.on()) return 0f;
		float d = mistDensity.f();
		// The default 0.55 gives 0.3025 × 0.08 ≈ 0.024 per block. The 0.05 minimum gives 0.0002.
		return d * d * 0.08f;
	}
}
