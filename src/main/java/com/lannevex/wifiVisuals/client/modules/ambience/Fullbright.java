package com.lannevex.wifiVisuals.client.modules.ambience;

import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Easing;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Raises gamma toward the configured strength. Enabling and disabling ease
 * in and out over {@link #FADE_SECONDS} instead of snapping.
 */
@Environment(EnvType.CLIENT)
public class Fullbright extends com.lannevex.wifiVisuals.client.core.module.Module {

	/** Length of the on/off fade, eased in and out. */
	private static final float FADE_SECONDS = 0.6f;

	/** The last constructed instance; {@link #gamma} returns vanilla while null. */
	private static Fullbright instance;

	public final NumberSetting strength = add(new NumberSetting("strength", 10, 1.5, 15, 0.5));

	private long toggledAt;
	private float from, target;

	public Fullbright() {
		super("fullbright", Category.AMBIENCE, "sun");
		// A later construction replaces the instance that gamma() reads.
		instance = this;
	}

	@Override
	public void onEnable() { retarget(1f); }

	@Override
	public void onDisable() { retarget(0f); }

	private void retarget(float newTarget) {
		// Starting from the current blended value lets a toggle in mid-fade reverse smoothly
		// instead of jumping.
		from = value();
		target = newTarget;
		toggledAt = System.nanoTime();
	}

	private float value() {
		// Before the first toggle there is no fade, so the value is simply 1 or 0.
		if (toggledAt == 0L) return isEnabled() ? 1f : 0f;
		// Elapsed time over 0.6 s, clamped at 1. At 0.3 s, t = 0.5.
		float t = Math.min(1f, (System.nanoTime() - toggledAt) / (FADE_SECONDS * 1e9f));
		return from + (target - from) * Easing.inOutSine(t);
	}

	/** The effective gamma for the current fade: vanilla's own value when
	 * off, the configured strength when fully on, blended in between. */
	public static double gamma(double vanilla) {
		if (instance == null) return vanilla;
		float v = instance.value();
		// Near zero this returns vanilla exactly. At v = 0.5 with vanilla 1.0 and strength 10, the
		// result is 5.5.
		return v <= 0.001f ? vanilla : vanilla + (instance.strength.d() - vanilla) * v;
	}
}
