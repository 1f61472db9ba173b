package com.lannevex.wifiVisuals.client.modules.client;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Frame;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The shared accent that effects sample from, so the whole client uses one hue
 * family.
 *
 * <p>
 * <b>Palette:</b> a few fixed duos (Signal / Obsidian / Voltage / Copper /
 * Pearl) plus a {@code custom} mode whose two anchors you pick.
 *
 * <p>
 * <b>Sampling</b> ({@link #accent}) has two modes that share one code path:
 * <ul>
 * <li><b>flow on</b> — the position is offset by the shared time phase, so the
 * gradient scrolls.</li>
 * <li><b>flow off</b> — the position is sampled directly, so a value keeps a
 * steady colour.</li>
 * </ul>
 *
 * <p>
 * This module is always on ({@link #alwaysOn()}). It also holds the HUD surface
 * settings (glass, style, shadows, shine).
 */
@Environment(EnvType.CLIENT)
public class Theme extends com.lannevex.wifiVisuals.client.core.module.Module {

	/**
	 * Set by the constructor. get() falls back to the module list if this is still null.
	 */
	private static Theme instance;

	public Theme() {
		super("theme", Category.CLIENT, "palette");
		alwaysOn();
		instance = this;
	}

	public final ModeSetting palette = add(new ModeSetting("palette", "signal",
			"signal", "palette_obsidian", "palette_voltage", "palette_copper", "palette_pearl", "custom"));

	public final ColorSetting customA = (ColorSetting) add(new ColorSetting("custom_a", 0xFF38F9D7))
			.visibleIf(() -> palette.is("custom"));
	public final ColorSetting customB = (ColorSetting) add(new ColorSetting("custom_b", 0xFF43A0FF))
			.visibleIf(() -> palette.is("custom"));

	public final BoolSetting flow = add(new BoolSetting("flow", true));
	/**
	 * The offset is time × speed. If Frame.time() is in seconds, as shineAt assumes, 0.25 scrolls
	 * one full a→b→a cycle every 4 s.
	 */
	public final NumberSetting flowSpeed = (NumberSetting) add(new NumberSetting("flow_speed", 0.25, 0.05, 1.5, 0.05))
			.visibleIf(() -> flow().on());

	/** Surface opacity, read through {@link #glassOpacity()}. */
	public final NumberSetting glass = add(
			(NumberSetting) new NumberSetting("glass", 0.78, 0.35, 1.00, 0.01).section("wifi.section.hud"));

	public final ModeSetting hudStyle = add(new ModeSetting("hud_style", "hud_normal", "hud_normal", "hud_liquid"));

	public final BoolSetting hudShadows = add(new BoolSetting("hud_shadows", true));

	/** A brief gleam that sweeps a HUD panel. On by default. */
	public final BoolSetting hudShine = add(new BoolSetting("hud_shine", true));
	public final NumberSetting shineEvery = (NumberSetting) add(new NumberSetting("shine_every", 4.0, 3.0, 30.0, 1.0)
			.unit("s")).visibleIf(() -> hudShine().on());

	private BoolSetting flow() {
		return flow;
	}

	private BoolSetting hudShine() {
		return hudShine;
	}

	/** The sweep's on-time within each interval, in seconds. {@code shine_every} only sets how often one happens. */
	private static final double SHINE_TIME = 2.8;

	/**
	 * Returns null until a Theme exists and the module list is available. Every caller then uses
	 * built-in defaults instead of failing.
	 */
	private static Theme get() {
		if (instance == null)
			instance = Wifi.modules() != null ? Wifi.modules().get(Theme.class) : null;
		return instance;
	}

	public static int a() {
		return paletteColor(false);
	}

	public static int b() {
		return paletteColor(true);
	}

	private static int paletteColor(boolean end) {
		Theme t = get();
		// With no theme, the built-in "signal" duo is used.
		return paletteColor(t == null ? "signal" : t.palette.get(), end);
	}

	public static int paletteColor(String palette, boolean end) {
		return switch (palette) {
			case "palette_obsidian" -> end ? 0xFF8D9DB5 : 0xFFE3E8F2;
			case "palette_voltage" -> end ? 0xFF53E89C : 0xFFD3FB55;
			case "palette_copper" -> end ? 0xFFE76B52 : 0xFFFFCE8A;
			case "palette_pearl" -> end ? 0xFF8CA6FF : 0xFFF3DBFF;
			case "custom" -> {
				Theme theme = get();
				if (theme == null)
					yield end ? 0xFF43A0FF : 0xFF38F9D7;
				yield end ? theme.customB.get() : theme.customA.get();
			}
			// Covers "signal" and any unknown name. These are the same colours as the custom
			// fallback and the custom_a / custom_b defaults.
			default -> end ? 0xFF43A0FF : 0xFF38F9D7;
		};
	}

	/** Whether HUDs use the liquid surface style. */
	public static boolean liquidHud() {
		Theme theme = get();
		return theme != null && theme.hudStyle.is("hud_liquid");
	}

	/**
	 * The accent at fraction {@code t}. With flow on, the position scrolls with
	 * time; the colour runs from one anchor to the other and back.
	 */
	public static int accent(float t) {
		Theme th = get();
		float p = t;
		if (th != null && th.flow.on())
			p = t + (float) (Frame.time() * th.flowSpeed.d());
		// Wraps p into [0,1). floor also handles negatives, so -0.25 becomes 0.75.
		p -= (float) Math.floor(p);
		// Triangle wave: 0→0, 0.5→1, 1→0, so the colour goes a→b→a with no jump at the wrap. For
		// example, p=0.75 gives w=0.5.
		float w = p < 0.5f ? p * 2f : 2f - p * 2f;
		return Colors.lerp(a(), b(), w);
	}

	/** A fixed mix of the two anchors (no time flow). */
	public static int mix(float t) {
		return Colors.lerp(a(), b(), t);
	}

	/** Surface opacity (0..1) from the glass setting. */
	public static float glassOpacity() {
		Theme t = get();
		// 0.78 matches the glass setting's default.
		return t == null ? 0.78f : t.glass.f();
	}

	/**
	 * Sweep progress in [0,1] while a gleam is passing, {@code NaN} otherwise.
	 *
	 * <p>Each sweep runs in a fixed {@link #SHINE_TIME}; only the gap between sweeps grows with
	 * {@code shine_every}. The period is at least {@code SHINE_TIME + 0.5}, so the gap stays positive.
	 */
	public static float shineAt() {
		Theme t = get();
		if (t == null || !t.hudShine.on())
			return Float.NaN;
		// shine_every can go down to 3.0, below SHINE_TIME + 0.5 = 3.3. A setting of 3 therefore
		// gives a 3.3 s period: a 2.8 s sweep and a 0.5 s gap.
		double period = Math.max(SHINE_TIME + 0.5, t.shineEvery.d());
		double ph = Frame.time() % period;
		if (ph > SHINE_TIME)
			return Float.NaN; // the quiet gap between sweeps
		return Easing.inOutSine((float) (ph / SHINE_TIME));
	}

	/** Whether a HUD panel draws a drop shadow. */
	public static boolean shadows() {
		Theme t = get();
		// With no theme, shadows default to on.
		return t == null || t.hudShadows.on();
	}
}
