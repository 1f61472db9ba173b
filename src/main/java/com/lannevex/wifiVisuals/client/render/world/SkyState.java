package com.lannevex.wifiVisuals.client.render.world;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Captured sky state so the custom sky fills can track it instead of hardcoding
 * day/night colours.
 */
@Environment(EnvType.CLIENT)
public final class SkyState {

	private SkyState() {}

	/** Sky colour. */
	public static volatile int skyColor = 0xFF78A7FF;

	/** Star brightness. */
	public static volatile float starBrightness = 0.0F;

	/** Rain gradient, 0..1. */
	public static volatile float rainGradient = 0.0F;

	/** Whether the overworld sky is showing. */
	public static volatile boolean overworldSky = true;

	/**
	 * 0..1 "how fully night" fraction.
	 *
	 * <p>Star brightness normalised against 0.5 and clamped to 0..1.
	 */
	public static float night() {
		// Example: starBrightness 0.25 gives 0.5. Values of 0.5 or more give 1, and negative
		// values give 0.
		return Math.max(0.0F, Math.min(1.0F, starBrightness / 0.5F));
	}
}
