package com.lannevex.wifiVisuals.client.render.world;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.modules.ambience.Atmosphere;
import com.lannevex.wifiVisuals.client.modules.ambience.Fog;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1294;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4597;
import net.minecraft.class_5481;
import net.minecraft.class_9799;

import org.joml.Matrix4f;

/**
 * Captures world text draw commands and replays them after the world pass.
 */
@Environment(EnvType.CLIENT)
public final class HologramText {

	private HologramText() {}

	/** Disabled window mode. */
	public static final int NONE = 0;
	/** Captures label draws. */
	public static final int LABELS = 1;
	/** Captures ordered text draws. */
	public static final int TEXTS = 2;

	/**
	 * Caps the captured lines per frame. Draws past the cap are dropped for that frame.
	 */
	private static final int MAX_LINES = 2048;

	@Environment(EnvType.CLIENT)
	private record Line(class_2561 text, class_5481 ordered, float x, float y,
			int color, boolean shadow, Matrix4f matrix,
			class_327.class_6415 layer, int light) {}

	private static final List<Line> LINES = new ArrayList<>();
	private static int window = NONE;
	private static boolean active;
	private static class_4597.class_4598 immediate;

	/**
	 * Starts a new capture for the frame.
	 */
	public static void beginFrame() {
		LINES.clear();
		// Whether capture is active is fixed here, so module changes take effect from the next
		// frame.
		active = screenFog();
	}

	/**
	 * Returns whether the atmosphere or fog module is currently rendering.
	 */
	public static boolean screenFog() {
		if (Wifi.modules() == null) return false;
		Atmosphere atmo = Wifi.modules().get(Atmosphere.class);
		Fog fog = Wifi.modules().get(Fog.class);
		return (atmo != null && atmo.shouldRender()) || (fog != null && fog.shouldRender());
	}

	/**
	 * Selects the translucent background layer without depth tests.
	 *
	 * @param vanilla the layer the caller requested
	 * @return the no-depth layer while capturing, otherwise vanilla
	 */
	public static class_1921 background(class_1921 vanilla) {
		return active ? WorldPipelines.TEXT_BACKGROUND_NO_DEPTH_LAYER : vanilla;
	}

	/**
	 * Selects the source window for upcoming draw calls.
	 *
	 * @param mode {@link #NONE}, {@link #LABELS}, or {@link #TEXTS}
	 */
	public static void window(int mode) {
		window = mode;
	}

	/** Returns the current source window, or {@link #NONE} while not capturing. */
	public static int window() {
		// While not capturing this reports NONE even if a mode was selected.
		return active ? window : NONE;
	}

	/**
	 * Stores one label draw command for replay.
	 *
	 * @param layer the requested source layer; see-through labels are not captured
	 */
	public static void noteLabel(class_2561 text, float x, float y, int color, boolean shadow,
			Matrix4f matrix, class_327.class_6415 layer, int light) {
		// Draws are only kept while the matching window is selected. See-through labels are never
		// stored.
		if (!active || window != LABELS || text == null || matrix == null
				|| seeThrough(layer) || LINES.size() >= MAX_LINES) {
			return;
		}
		// The matrix is copied because replay happens later, after the caller may have reused its
		// own matrix.
		LINES.add(new Line(text, null, x, y, color, shadow, new Matrix4f(matrix), layer, light));
	}

	/**
	 * Stores one ordered text draw command for replay.
	 *
	 * @param layer the requested source layer, replayed unchanged
	 */
	public static void noteText(class_5481 text, float x, float y, int color, boolean shadow,
			Matrix4f matrix, class_327.class_6415 layer, int light) {
		if (!active || window != TEXTS || text == null || matrix == null || LINES.size() >= MAX_LINES) {
			return;
		}
		LINES.add(new Line(null, text, x, y, color, shadow, new Matrix4f(matrix), layer, light));
	}

	/** Returns whether the layer draws through other geometry. */
	private static boolean seeThrough(class_327.class_6415 layer) {
		return layer == class_327.class_6415.field_33994;
	}

	/** Redraws the captured text and clears the capture. */
	public static void redraw() {
		if (LINES.isEmpty()) return;
		try {
			class_310 mc = class_310.method_1551();
			// With a vision-limiting effect the current fog is kept for the replay. Otherwise the
			// text is drawn with fog disabled.
			if (veiled(mc)) {
				drawLines(mc);
			} else {
				Mc.withoutFog(() -> drawLines(mc));
			}
		} finally {
			// Lines are cleared even if drawing throws, so a failed frame is not replayed again.
			LINES.clear();
		}
	}

	private static void drawLines(class_310 mc) {
		class_327 tr = mc.field_1772;
		if (immediate == null) {
			// Created once at 256 * 1024 = 262144 bytes and reused by every later replay.
			immediate = class_4597.method_22991(new class_9799(256 * 1024));
		}
		for (Line l : LINES) {
			if (l.text != null) {
				tr.method_27522(l.text, l.x, l.y, l.color, l.shadow, l.matrix, immediate,
						l.layer, 0, l.light);
			} else {
				tr.method_22942(l.ordered, l.x, l.y, l.color, l.shadow, l.matrix, immediate,
						l.layer, 0, l.light);
			}
		}
		// Flushes everything queued above in one pass.
		immediate.method_22993();
	}

	/**
	 * Returns whether the local player has a vision-limiting status effect, in
	 * which case the text is replayed with the current fog.
	 */
	private static boolean veiled(class_310 mc) {
		return mc.field_1724 != null
				&& (mc.field_1724.method_6059(class_1294.field_5919)
					|| mc.field_1724.method_6059(class_1294.field_38092));
	}
}
