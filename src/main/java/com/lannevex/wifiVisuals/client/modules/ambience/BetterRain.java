package com.lannevex.wifiVisuals.client.modules.ambience;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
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
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;
import com.lannevex.wifiVisuals.client.render.world.WorldUtil;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_638;

import org.joml.Vector3f;

/**
 * Replacement weather. Renders its own world geometry for rain, snow, ash and
 * petals, so drops can be recolored, glow and take any shape.
 *
 * <h2>Styles live in data, not in code</h2>
 * Each style is a {@link Kind}: a few multipliers, how its drops color
 * themselves, which splash they make, and whether they fall as streaks or
 * flakes. Adding one is a line in {@link #kind}.
 *
 * <h2>Splashes</h2>
 * Impacts are small FX emitters, spawned where the drop lands.
 *
 * <p>Particles live in a fixed pool and recycle: each particle falls, and the
 * ones that hit the floor respawn overhead.
 */
@Environment(EnvType.CLIENT)
public class BetterRain extends Module
{
	/** Hard pool size. */
	private static final int MAX = 9000;

	public final ModeSetting style = add(new ModeSetting("style", "glass", "glass", "heavy", "drizzle", "storm", "neon", "gold", "rainbow", "blood", "acid", "starlight", "ember", "void", "snow", "blizzard", "snowflakes", "hail", "ash", "sakura"));
	public final BoolSetting onlyWhenRaining = add(new BoolSetting("only_when_raining", true));
	/** On, drops under a roof fall through it to the floor below the camera instead of stopping on the roof. */
	public final BoolSetting ignoreCeiling = add(new BoolSetting("ignore_ceiling", false));
	public final NumberSetting density = add(new NumberSetting("density", 1.0, 0.2, 2.5, 0.05));
	public final NumberSetting length = add(new NumberSetting("length", 1.0, 0.4, 2.0, 0.05));
	public final NumberSetting speed = add(new NumberSetting("speed", 1.0, 0.5, 1.8, 0.05));
	public final NumberSetting wind = add(new NumberSetting("wind", 0.35, 0.0, 1.0, 0.05));
	public final NumberSetting opacity = add(new NumberSetting("opacity", 0.75, 0.2, 1.0, 0.05));
	public final ColorSetting color = (ColorSetting) add(new ColorSetting("color", 0xFFCFE0F5)).visibleIf(this::ownColor);

	public final BoolSetting splashes = add((BoolSetting) new BoolSetting("splashes", true).section("wifi.section.details"));
	public final BoolSetting mist = (BoolSetting) add(new BoolSetting("mist", true)).visibleIf(() -> !kind(style.get()).flakes());
	public final NumberSetting radius = add(new NumberSetting("radius", 18, 8, 32, 1));

	// Splash kinds.
	private static final int SPLASH_WATER = 0, SPLASH_SPARKLE = 1, SPLASH_EMBER = 2, SPLASH_ACID = 3, SPLASH_HEAVY = 4,
		SPLASH_NONE = 5,
		SPLASH_SNOW = 6, SPLASH_HAIL = 7, SPLASH_PETAL = 8;

	// Flake shapes. NONE = falling streaks.
	private static final int FLAKE_NONE = 0, FLAKE_SOFT = 1, FLAKE_CRYSTAL = 2, FLAKE_ASH = 3, FLAKE_PETAL = 4;

	/**
	 * A style, as numbers. {@code flake != NONE} turns the drop from a falling
	 * streak into a camera-facing sprite — and the sprite rotates, so the same
	 * record gives steady snow, tumbling ash and spinning petals, glowing or not.
	 * The flow fields (sway/spin/streak) do nothing for streaks.
	 */
	@Environment(EnvType.CLIENT)
	private record Kind(float count, float len, float speed, float wind, float width, float alpha, int colorFrom, int[] palette, boolean glow, int splash,
						int flake, float size, float sway, float spin, boolean streakToo)
	{
		/**
		 * Streak styles: no flake shape, with size, sway and spin at 0, so flakes() is false.
		 */
		Kind(float count, float len, float speed, float wind, float width, float alpha, int colorFrom, int[] palette, boolean glow, int splash)
		{
			this(count, len, speed, wind, width, alpha, colorFrom, palette, glow, splash, FLAKE_NONE, 0, 0, 0, false);
		}

		boolean flakes() { return flake != FLAKE_NONE; }
	}

	/**
	 * Builds a fresh record on every call. Unlisted names, including "glass", get the default.
	 */
	private static Kind kind(String style)
	{
		return switch (style)
		{
			case "heavy"  -> new Kind(1.9f, 1.35f, 1.25f, 1.2f, 1.25f, 1.0f, 0, null, false, SPLASH_HEAVY);
			case "drizzle"-> new Kind(0.65f, 0.42f, 0.6f, 0.6f, 0.7f, 0.7f, 0, null, false, SPLASH_WATER);
			case "storm"  -> new Kind(1.7f, 1.5f, 1.4f, 2.6f, 1.15f, 0.95f, 0, null, false, SPLASH_HEAVY);
			case "neon"   -> new Kind(1.0f, 1.1f, 1.0f, 0.8f, 1.1f, 1.0f, 1, new int[]{0xFF35F2FF, 0xFFFF3DDB, 0xFFB36BFF, 0xFF3DFF9E}, true, SPLASH_SPARKLE);
			case "gold"   -> new Kind(0.9f, 0.8f, 0.8f, 0.5f, 1.0f, 1.0f, 1, new int[]{0xFFFFD36B, 0xFFFFE9A8, 0xFFFFB13D}, true, SPLASH_SPARKLE);
			case "rainbow"-> new Kind(1.0f, 1.0f, 1.0f, 0.8f, 1.1f, 1.0f, 2, null, true, SPLASH_SPARKLE);
			case "blood"  -> new Kind(1.1f, 1.0f, 1.0f, 0.8f, 1.15f, 0.95f, 1, new int[]{0xFFB3101E, 0xFF7A0A14, 0xFFD42A2A}, false, SPLASH_WATER);
			case "acid"   -> new Kind(1.0f, 0.9f, 0.9f, 0.7f, 1.1f, 1.0f, 1, new int[]{0xFF8CFF3D, 0xFFC6FF4D, 0xFF3DFF7A}, true, SPLASH_ACID);
			case "starlight" -> new Kind(0.45f, 1.7f, 0.42f, 0.4f, 0.9f, 1.0f, 1, new int[]{0xFFFFFFFF, 0xFFCFE3FF, 0xFFFFF1C4}, true, SPLASH_SPARKLE);
			case "ember"  -> new Kind(0.7f, 0.7f, 0.5f, 0.9f, 1.0f, 1.0f, 1, new int[]{0xFFFF7A1F, 0xFFFFB347, 0xFFFF4A12}, true, SPLASH_EMBER);
			case "void"   -> new Kind(1.0f, 1.0f, 0.9f, 0.8f, 1.25f, 0.9f, 1, new int[]{0xFF2A0F45, 0xFF5B2A99, 0xFF120020}, false, SPLASH_WATER);
			case "snow"      -> new Kind(1.25f, 1.0f, 0.095f, 1.5f, 1.0f, 1.0f, 1, new int[]{0xFFFFFFFF, 0xFFF6F9FF, 0xFFEAF2FF}, false, SPLASH_SNOW, FLAKE_SOFT, 0.045f, 0.6f, 0.5f, false);
			case "blizzard"  -> new Kind(2.2f, 0.35f, 0.38f, 4.2f, 0.8f, 0.9f, 1, new int[]{0xFFFFFFFF, 0xFFEAF2FF, 0xFFDDE8FA}, false, SPLASH_SNOW, FLAKE_SOFT, 0.035f, 1.1f, 0, true);
			case "snowflakes"-> new Kind(0.6f, 1.0f, 0.08f, 1.2f, 1.0f, 1.0f, 1, new int[]{0xFFFFFFFF, 0xFFE2F1FF, 0xFFCFE8FF}, true, SPLASH_SPARKLE, FLAKE_CRYSTAL, 0.12f, 0.7f, 0.6f, false);
			case "hail"      -> new Kind(0.8f, 0.28f, 1.15f, 0.5f, 1.7f, 1.0f, 1, new int[]{0xFFF2F8FF, 0xFFDDEBFA, 0xFFFFFFFF}, false, SPLASH_HAIL);
			case "ash"       -> new Kind(0.9f, 1.0f, 0.065f, 1.3f, 1.0f, 0.95f, 1, new int[]{0xFF6E6A66, 0xFF8C8782, 0xFF4A4744, 0xFF5C5854, 0xFFFF8A3D}, false, SPLASH_NONE, FLAKE_ASH, 0.04f, 0.8f, 2.5f, false);
			case "sakura"    -> new Kind(0.6f, 1.0f, 0.075f, 1.4f, 1.0f, 1.0f, 1, new int[]{0xFFFFB7D5, 0xFFFFC9DE, 0xFFF79AC0, 0xFFFFE4EE}, false, SPLASH_PETAL, FLAKE_PETAL, 0.075f, 1.3f, 3.2f, false);
			default       -> new Kind(1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0, null, false, SPLASH_WATER);
		};
	}

	/** Only styles without their own palette use the color setting. */
	private boolean ownColor() { return kind(style.get()).colorFrom == 0; }

	/** The styles that stand in for snow rather than rain. */
	private static boolean snowy(String style) {
		// Separate from Kind.flakes(): hail counts as snowy here though it falls as streaks.
		return switch (style) {
			case "snow", "blizzard", "snowflakes", "hail", "ash", "sakura" -> true;
			default -> false;
		};
	}

	/** Whether this module is enabled with a snow-like style picked. */
	public static boolean replacesSnow() {
		BetterRain r = Wifi.modules() == null ? null : Wifi.modules().get(BetterRain.class);
		return r != null && r.isEnabled() && snowy(r.style.get());
	}

	/** Pooled particles in SoA form; positions are relative to {@link #baseX}/{@link #baseY}/{@link #baseZ}. */
	private float[] x = new float[MAX], y = new float[MAX], z = new float[MAX];
	private float[] spd = new float[MAX], len = new float[MAX], alpha = new float[MAX];
	/** Landing Y per particle, fixed at spawn. */
	private int[] floorY = new int[MAX];
	/** Per-particle ARGB, picked at spawn. */
	private int[] col = new int[MAX];
	/** Number of live particles. */
	private int count;

	private double baseX, baseY, baseZ;
	private boolean init;
	private String lastStyle = "";

	/** One scene's particle state, swapped in and out by {@link #useScene()}. */
	@Environment(EnvType.CLIENT)
	private static final class Saved
	{
		float[] x, y, z, spd, len, alpha;
		int[] floorY, col;
		int count;
		double baseX, baseY, baseZ;
		boolean init;
		float windAngle;
		String lastStyle = "";
	}

	/** Particle state kept per scene, so each scene has its own drops. */
	private final Scene.Local<Saved> saved = Scene.local(Saved::new);
	private Saved loaded;

	/** Point the drop machinery at the current scene's state, and save the previous one's. */
	private void useScene()
	{
		Saved s = saved.get();
		if (s == loaded) return;
		if (loaded != null)
		{
			// The arrays are shared by reference with the saved copy, but count, base, init,
			// windAngle and lastStyle live only in the fields. They must be copied back before
			// switching.
			loaded.x = x; loaded.y = y; loaded.z = z; loaded.spd = spd;
			loaded.len = len; loaded.alpha = alpha; loaded.floorY = floorY; loaded.col = col; loaded.count = count;
			loaded.baseX = baseX; loaded.baseY = baseY; loaded.baseZ = baseZ;
			loaded.init = init; loaded.windAngle = windAngle; loaded.lastStyle = lastStyle;
		}
		// A scene seen for the first time gets its own arrays. The pools from the field
		// initializers are replaced on the first call.
		if (s.x == null)
		{
			s.x = new float[MAX]; s.y = new float[MAX]; s.z = new float[MAX];
			s.spd = new float[MAX]; s.len = new float[MAX]; s.alpha = new float[MAX];
			s.floorY = new int[MAX]; s.col = new int[MAX];
		}
		x = s.x; y = s.y; z = s.z; spd = s.spd; len = s.len; alpha = s.alpha;
		floorY = s.floorY; col = s.col; count = s.count;
		baseX = s.baseX; baseY = s.baseY; baseZ = s.baseZ;
		init = s.init; windAngle = s.windAngle; lastStyle = s.lastStyle;
		loaded = s;
	}

	/** Preview: the module's pose with the live weather drawn over it. */
	@Override
	public Play preview()
	{
		return new Plays.Over(Plays.pose(this))
		{
			@Override public void start(Stage s) { super.start(s); s.focus(0, 1.4, 0.4, 3.8f); }

			/** Draws the live particles every frame. */
			@Override public void frame(Stage s, float partial)
			{
				super.frame(s, partial);
				WorldDraw.beginFrame();
				BetterRain.this.draw(WorldDraw.camera(), 1.0f);
			}
		};
	}

	private final Random random = new Random();
	private float windAngle;
	/** Streak mesh. */
	private static WorldDraw.Batch batch;
	/** Flake shapes are quads, not streaks, so they can't share the streak batch. */
	private static WorldDraw.Batch flakeBatch;
	/** Additive glow layer for glowing flake styles. */
	private static WorldDraw.Batch flakeGlowBatch;
	/** Last time the weather hook drew, so the fallback path can stay out of its way. */
	private double lastDrawn = -10.0;

	public BetterRain()
	{
		super("better_rain", Category.AMBIENCE, "rain");
	}

	@Override
	public String suffix() { return style.modeName(style.get()); }

	@Override
	public void onDisable()
	{
		// Resets only the loaded scene's count and init. On re-enable the pool re-anchors on the
		// camera and refills from empty.
		count = 0;
		init = false;
	}

	/** Draws the weather when the module is enabled; returns whether it drew. */
	public static boolean render(class_243 cam, float intensity)
	{
		BetterRain r = Wifi.modules() == null ? null : Wifi.modules().get(BetterRain.class);
		if (r != null && r.isEnabled())
		{
			r.lastDrawn = Frame.time();
			// Without the rain check, the weather draws at full intensity whatever value the hook
			// passes.
			float it = r.onlyWhenRaining.on() ? intensity : 1.0f;
			r.draw(cam, it);
			return true;
		}
		return false;
	}

	/** Fallback for weather shown regardless of rain: draws here only when the weather hook hasn't drawn recently. */
	@Override
	public void renderWorld(float tickDelta)
	{
		boolean always = !onlyWhenRaining.on();
		// With only_when_raining on, this never draws. Otherwise it stays quiet while the hook has
		// drawn within the last 0.15 s, so the weather isn't drawn twice.
		if (!always || Frame.time() - lastDrawn < 0.15) return;
		draw(Mc.camPos(), 1.0f);
	}

	private void draw(class_243 cam, float intensity)
	{
		class_310 mc = class_310.method_1551();
		class_638 world = mc.field_1687;
		if (world == null) return;
		// Must run before any particle field is read, including the style check below.
		useScene();

		Kind kind = kind(style.get());

		// Style change: dump the particles.
		if (!style.get().equals(lastStyle))
		{
			lastStyle = style.get();
			// Emptying the pool lets the top-up below refill it at once with the new colors and
			// speeds.
			count = 0;
		}

		// While paused, dt is 0: drops hold still and nothing is shed, but the pool is still
		// topped up and drawn.
		float dt = Scene.paused() ? 0 : Frame.delta();
		// Live count goal. Example: density 1.0 with "heavy" (1.9) at full intensity gives
		// round(2600 × 1.9) = 4940. Density 2.5 with "blizzard" (2.2) gives 14300, which is capped
		// at MAX. Zero intensity makes the target 0, so the pool drains through the shedding step.
		int target = Math.min(MAX, Math.round(2600f * density.f() * kind.count * intensity));
		float rad = radius.f();

		if (!init)
		{
			baseX = cam.field_1352;
			baseY = cam.field_1351;
			baseZ = cam.field_1350;
			init = true;
		}
		// Re-anchor: the camera moved by `shift` since the particles were
		// last written, and every stored position is relative to `base`.
		float shiftX = (float) (cam.field_1352 - baseX);
		float shiftY = (float) (cam.field_1351 - baseY);
		float shiftZ = (float) (cam.field_1350 - baseZ);
		baseX = cam.field_1352;
		baseY = cam.field_1351;
		baseZ = cam.field_1350;

		// The wind direction turns 0.05 rad per second, a full turn in about 126 s. x and z use
		// different rates, so the heading doesn't trace a plain circle.
		windAngle += dt * 0.05f;
		float w = wind.f() * kind.wind;
		if (style.is("storm"))
		{
			// Gusts: wind strength swells and ebbs.
			double t = Frame.time();
			// The clamped product lies in 0..1, so the base swings between 0.65 and 1.2. The fast
			// term adds ±0.15, giving 0.5 to 1.35 overall.
			w *= (float) (0.65 + 0.55 * Math.max(0, Math.sin(t * 0.7) * Math.sin(t * 0.23 + 1.0)) + 0.15 * Math.sin(t * 3.1));
		}
		// Example: default wind 0.35 with a factor-1 style gives up to 0.35 × 3.2 = 1.12 blocks
		// per second along each axis.
		float wx = (float) Math.cos(windAngle) * w * 3.2f;
		float wz = (float) Math.sin(windAngle * 0.7f) * w * 3.2f;

		// Top up.
		while (count < target)
		{
			// anywhere = true scatters fresh particles vertically, so a refill doesn't arrive as
			// one sheet.
			spawn(count++, world, rad, true, kind);
		}

		// Shed extra particles gradually rather than all at once.
		if (count > target) count = Math.max(target, count - (int) Math.ceil((count - target) * Math.min(1f, dt * 2f)));

		// Reached once the target is 0 and shedding has finished, so nothing is begun or drawn.
		// Shedding removes ceil(excess × min(1, 2·dt)) per frame: at dt = 1/60 that is about 3% of
		// the surplus, so most of it drains within a second or two.
		if (count == 0) return;

		// The batches are static, so every instance shares them.
		if (batch == null) batch = new WorldDraw.Batch(WorldPipelines.RAIN_LAYER, 0x80000);

		class_4588 vc = batch.begin();
		boolean flakes = kind.flakes();
		class_4588 fvc = null, gvc = null;
		if (flakes)
		{
			if (flakeBatch == null) flakeBatch = new WorldDraw.Batch(WorldPipelines.FX_ALPHA_LAYER, 0x40000);
			fvc = flakeBatch.begin();
			// Additive glow layer for flake styles that glow.
			if (kind.glow)
			{
				if (flakeGlowBatch == null) flakeGlowBatch = new WorldDraw.Batch(WorldPipelines.FX_ADD_LAYER, 0x20000);
				gvc = flakeGlowBatch.begin();
			}
		}
		// FLAKE_SOFT falls to DOT here; its icons are picked per particle below.
		Sprite sprite = switch (kind.flake)
		{
			case FLAKE_CRYSTAL -> Sprite.FLAKE;
			case FLAKE_ASH -> Sprite.SQUARE;
			case FLAKE_PETAL -> Sprite.PETAL;
			default -> Sprite.DOT;
		};
		float sizeMul = length.f() * kind.size;
		// Wrapping keeps the float small enough to stay precise. Every 10000 s the flutter and
		// spin phases jump once.
		float time = (float) (Frame.time() % 10000);
		float op = opacity.f() * kind.alpha;
		float lenMul = length.f() * kind.len;
		float spMul = speed.f() * kind.speed;
		float twinkleT = (float) (Frame.time() % 1000);

		for (int i = 0; i < count; i++)
		{
			// Keep the stored state anchored to world space across the camera move.
			x[i] -= shiftX; y[i] -= shiftY; z[i] -= shiftZ;

			float s = spd[i] * spMul;
			y[i] -= s * dt;
			x[i] += wx * dt;
			z[i] += wz * dt;
			if (flakes)
			{
				// Per-flake lateral flutter.
				float ph = i * 2.39996f;
				x[i] += (float) Math.cos(time * (0.9f + (i % 7) * 0.08f) + ph) * kind.sway * dt;
				z[i] += (float) Math.sin(time * (0.7f + (i % 5) * 0.09f) + ph * 1.3f) * kind.sway * dt;
			}

			// World-space height for the landing test.
			double wy = baseY + y[i];
			// A particle dies when it sinks below its landing height, drifts past 1.1 × rad²
			// horizontally (about 1.05 × rad, so 18.9 blocks at radius 18), or falls more than 14
			// blocks below the camera. The parked state from spawn (y = -100) trips the last test
			// on the next frame.
			if (wy < floorY[i] || x[i] * x[i] + z[i] * z[i] > rad * rad * 1.1f || y[i] < -14)
			{
				// Dead: splash if it landed, then respawn. Splash BEFORE
				// spawn overwrites floorY.
				if (wy < floorY[i] && splashes.on()) splash(baseX + x[i], floorY[i] + 0.02, baseZ + z[i], x[i] * x[i] + z[i] * z[i], col[i], kind);
				spawn(i, world, rad, false, kind);
				continue;
			}

			float dist = (float) Math.sqrt(x[i] * x[i] + y[i] * y[i] + z[i] * z[i]);
			if (flakes)
			{
				// Flake: camera-facing quad, fading close to the camera and
				// toward the edge of the radius.
				float fa = Math.min(1f, alpha[i] * 1.3f) * op
					* Math.min(1f, dist / 0.8f)
					* (1f - Math.max(0f, dist - rad * 0.8f) / (rad * 0.4f));
				// Full alpha from 0.8 blocks out to 0.8 × rad, falling to 0 at 1.2 × rad.
				if (fa <= 0.01f) continue;
				int fc = col[i];
				// The distance factor only enlarges flakes beyond about 28.6 blocks (1 / 0.035),
				// reachable only at the larger radii.
				float size = sizeMul * (0.6f + len[i] * 0.7f) * Math.max(1f, dist * 0.035f);
				float rot = kind.spin == 0 ? 0 : i * 1.7f + time * kind.spin * (0.5f + (i % 3) * 0.25f);
				// Ember-colored ash flickers.
				if (kind.flake == FLAKE_ASH && (fc & 0xFFFFFF) == 0xFF8A3D)
				{
					// Matches ash's last palette color by RGB alone. Such flakes flicker between
					// 0.5 and 1.0 of their alpha and shrink to 70%.
					fa *= 0.75f + 0.25f * (float) Math.sin(time * 7 + i);
					size *= 0.7f;
				}
				// Blizzard: faint wind streaks under the flakes.
				if (kind.streakToo)
				{
					float l = 0.35f * lenMul;
					float dx = wx / s, dz = wz / s;
					streak(vc, x[i] + dx * l, y[i] + l, z[i] + dz * l, x[i], y[i], z[i], size * 0.45f, Colors.fade(fc, fa * 0.35f));
				}
				if (gvc != null)
				{
					// Glow halo (additive), twinkling.
					float tw = 0.6f + 0.4f * (float) Math.sin(time * 5 + i * 1.3f);
					WorldDraw.billboard(gvc, x[i], y[i], z[i], size * 1.8f, 0, Sprite.GLOW.u0(), Sprite.GLOW.v0(), Sprite.GLOW.u1(), Sprite.GLOW.v1(), Colors.fade(fc, fa * 0.25f * tw));
				}
				Sprite sp = sprite;
				float flip = 1f;
				if (kind.flake == FLAKE_SOFT || kind.flake == FLAKE_CRYSTAL)
				{
					// Some flakes use the snowflake atlas icons, squashed and
					// spinning; the rest stay plain sprites.
					boolean icon = kind.flake == FLAKE_CRYSTAL || i % 3 != 0 && !kind.streakToo || kind.streakToo && i % 4 == 0;
					if (icon)
					{
						// The index is masked to 0..3, so SNOWFLAKES needs at least four entries.
						sp = Sprite.SNOWFLAKES[(i * 7 + (i >> 3)) & 3];
						if (kind.flake == FLAKE_SOFT) size *= 1.75f;
						// Flip scales only the horizontal half-extent, between 0.45 and 1.0, so
						// the icon seems to turn edge-on.
						flip = 0.45f + 0.55f * Math.abs((float) Math.cos(time * (0.6f + (i % 5) * 0.13f) + i * 0.9f));
						rot = i * 1.7f + time * (0.35f + (i % 4) * 0.12f) * ((i & 1) == 0 ? 1f : -1f);
					}
				}
				else if (kind.flake == FLAKE_PETAL)
				{
					// Tumble: petals flip edge-on while they fall.
					flip = 0.35f + 0.65f * Math.abs((float) Math.cos(time * (1.1f + (i % 5) * 0.2f) + i));
				}
				flake(fvc, x[i], y[i], z[i], size * flip, size, rot, sp, Colors.fade(fc, fa));
				continue;
			}

			// width grows with distance so far drops stay visible
			float width = Math.max(0.011f, dist * 0.0016f) * kind.width;
			float l = len[i] * lenMul;
			// Horizontal travel per unit of fall, so the streak leans along its velocity. s is
			// never 0, because spd is at least 1 and both speed factors are positive.
			float dx = wx / s, dz = wz / s;
			// The tail sits above and upwind of the head, which is the particle position.
			float tx = x[i] + dx * l, ty = y[i] + l, tz = z[i] + dz * l;

			// particles fade near the camera and dissolve near the radius instead of popping
			float a = alpha[i] * op * Math.min(1f, dist / 1.5f)
				* (1f - Math.max(0f, dist - rad * 0.8f) / (rad * 0.4f));
			// Glowing streaks twinkle between 0.5 and 1.0 of their alpha.
			if (kind.glow) a *= 0.75f + 0.25f * (float) Math.sin(twinkleT * 9 + i * 1.7f);
			if (a <= 0.01f) continue;

			int c = col[i];
			if (kind.glow)
			{
				// Glow: a wide faint halo streak around a whitened core.
				streak(vc, tx, ty, tz, x[i], y[i], z[i], width * 3.6f, Colors.fade(c, a * 0.22f));
				c = Colors.mixWhite(c, 0.25f);
			}
			streak(vc, tx, ty, tz, x[i], y[i], z[i], width, Colors.fade(c, a));
		}

		batch.draw();
		if (fvc != null) flakeBatch.draw();
		if (gvc != null) flakeGlowBatch.draw();
	}

	/**
	 * Camera-facing quad for one streak, widened perpendicular to both the
	 * streak and the direction from the camera to its midpoint.
	 */
	private static void streak(class_4588 vc, float x0, float y0, float z0,
	                           float x1, float y1, float z1, float width, int color)
	{
		float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
		float mx = (x0 + x1) * 0.5f, my = (y0 + y1) * 0.5f, mz = (z0 + z1) * 0.5f;
		// Cross product of the streak direction with the vector from the midpoint to the camera.
		// The camera is the origin, since positions are camera-relative.
		float sx = dy * -mz - dz * -my;
		float sy = dz * -mx - dx * -mz;
		float sz = dx * -my - dy * -mx;
		float l = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
		// The streak points straight at or away from the camera, or has no length. No sideways
		// direction exists, so no vertices are written.
		if (l < 1.0E-6f) return;
		// Scales the offset to length width, so the quad is 2 × width across.
		float k = width / l;
		sx *= k;
		sy *= k;
		sz *= k;

		// u runs from -1 to 1 across the streak, and v from 0 at the first point to 1 at the
		// second. Callers pass the tail first.
		vc.method_22912(x0 - sx, y0 - sy, z0 - sz).method_22913(-1f, 0f).method_39415(color);
		vc.method_22912(x1 - sx, y1 - sy, z1 - sz).method_22913(-1f, 1f).method_39415(color);
		vc.method_22912(x1 + sx, y1 + sy, z1 + sz).method_22913(1f, 1f).method_39415(color);
		vc.method_22912(x0 + sx, y0 + sy, z0 + sz).method_22913(1f, 0f).method_39415(color);
	}

	/**
	 * Camera-facing textured quad for a flake, rotated about the view axis by
	 * {@code rot} (radians). Half-extents are separate so flakes can squash.
	 */
	private static void flake(class_4588 vc, float x, float y, float z,
	                          float hx, float hy, float rot, Sprite s, int color)
	{
		Vector3f r = WorldDraw.right(), u = WorldDraw.up();
		float c = (float) Math.cos(rot), sn = (float) Math.sin(rot);
		// The view-plane right and up vectors, rotated by rot and scaled to the half-extents hx
		// and hy.
		float rx = (r.x * c + u.x * sn) * hx, ry = (r.y * c + u.y * sn) * hx, rz = (r.z * c + u.z * sn) * hx;
		float ux = (u.x * c - r.x * sn) * hy, uy = (u.y * c - r.y * sn) * hy, uz = (u.z * c - r.z * sn) * hy;

		vc.method_22912(x - rx - ux, y - ry - uy, z - rz - uz).method_22913(s.u0(), s.v1()).method_39415(color);
		vc.method_22912(x - rx + ux, y - ry + uy, z - rz + uz).method_22913(s.u0(), s.v0()).method_39415(color);
		vc.method_22912(x + rx + ux, y + ry + uy, z + rz + uz).method_22913(s.u1(), s.v0()).method_39415(color);
		vc.method_22912(x + rx - ux, y + ry - uy, z + rz - uz).method_22913(s.u1(), s.v1()).method_39415(color);
	}

	private int dropColor(Kind kind)
	{
		return switch (kind.colorFrom)
		{
			// Valid only for kinds with a non-null palette.
			case 1 -> kind.palette[random.nextInt(kind.palette.length)];
			case 2 -> Colors.hsv(random.nextFloat(), 0.6f, 1f, 0xFF);
			// The alpha bits are forced opaque. Transparency comes from the opacity setting and
			// the per-drop alpha at draw time.
			default -> color.color(random.nextFloat()) | 0xFF000000;
		};
	}

	/**
	 * (Re)seed particle {@code i} above the camera. {@code anywhere} scatters
	 * the initial fill vertically too, so the first frame isn't a sheet.
	 */
	private void spawn(int i, class_638 world, float rad, boolean anywhere, Kind kind)
	{
		// Without the weather check, drops spawn whatever the precipitation.
		boolean always = !onlyWhenRaining.on();

		// Pick a column inside the radius; retry a few times if no drop can fall there.
		for (int tries = 0; tries < 6; tries++)
		{
		double ang = random.nextDouble() * Math.PI * 2;
		// The square root spreads columns evenly over the disc's area instead of bunching them at
		// the centre.
		double r = Math.sqrt(random.nextDouble()) * rad;
		float px = (float) (Math.cos(ang) * r);
		float pz = (float) (Math.sin(ang) * r);
		// The initial fill spans -6 to 16 blocks around camera height; respawns start 10 to 18
		// blocks above it.
		float py = anywhere ? -6f + random.nextFloat() * 22f : 10f + random.nextFloat() * 8f;
		int bx = class_3532.method_15357(baseX + px), bz = class_3532.method_15357(baseZ + pz);
		// The preview lands drops on its stage floor instead of the world surface.
		boolean stage = Scene.preview();
		int top = stage ? (int) Math.floor(Scene.current().floorY) : WorldUtil.surfaceY(world, bx, bz);
		// Ignore-ceiling: under a roof, land on the floor below the camera instead.
		int floor = top;
		// Applies only when the surface is more than one block above the camera. The scan starts
		// 1.5 blocks above the camera. If that block isn't open, or nothing is found, the surface
		// stays the floor.
		if (!stage && ignoreCeiling.on() && top > baseY + 1.0) { int f = floorUnder(world, bx, class_3532.method_15357(baseY + 1.5), bz); if (f != Integer.MIN_VALUE) floor = f; }
		// A drop starting below its floor is rejected and retried.
		boolean afloat = floor > baseY + py;
		// The precipitation test runs only for live-world spawns with only_when_raining on, and
		// only for columns not already rejected. It reads the column at its surface height, not at
		// the ignore-ceiling floor.
		if (!afloat && !stage && !always)
		{
			// Skip columns with no precipitation, and snowy columns for rain-like styles.
			class_1959.class_1963 p = WorldUtil.precipitation(world, bx, top, bz);
			// Hail is let through snowy columns, like the flake styles.
			if (p == class_1959.class_1963.field_9384 || p == class_1959.class_1963.field_9383 && !kind.flakes() && kind.splash != SPLASH_HAIL) afloat = true;
		}
		if (!afloat)
		{
			x[i] = px;
			y[i] = py;
			z[i] = pz;
			floorY[i] = floor;
			// Base speed is 15–22 for streaks and 15–25 for flakes, before the multipliers. At
			// speed 1.0, "snow" scales that by 0.095 to about 1.4–2.4 blocks per second.
			spd[i] = 15f + random.nextFloat() * (kind.flakes() ? 10f : 7f);
			len[i] = 0.55f + random.nextFloat() * 0.5f;
			alpha[i] = 0.35f + random.nextFloat() * 0.55f;
			col[i] = dropColor(kind);
			return;
		}
		}

		// Dead: parked far below so the motion loop respawns it.
		x[i] = 0;
		z[i] = 0;
		y[i] = -100;
		// Integer.MIN_VALUE keeps the landed test false, so recycling this particle spawns no
		// splash.
		floorY[i] = Integer.MIN_VALUE;
		spd[i] = 1f;
		len[i] = 0f;
		alpha[i] = 0f;
	}

	/**
	 * Reused for every column lookup instead of allocating a position each time.
	 */
	private final class_2338.class_2339 scan = new class_2338.class_2339();

	/**
	 * First floor below {@code fromY} at this column, scanning at most 24
	 * blocks down. {@link Integer#MIN_VALUE} if the starting block is not
	 * empty or nothing is found.
	 */
	private int floorUnder(class_638 world, int x, int fromY, int z)
	{
		scan.method_10103(x, fromY, z);
		// The starting block must be open space.
		if (!world.method_8320(scan).method_26220(world, scan).method_1110()) return Integer.MIN_VALUE;
		// Checks the 24 blocks below fromY, down to fromY - 24 inclusive.
		for (int y = fromY - 1; y >= fromY - 24; y--)
		{
			scan.method_10103(x, y, z);
			class_2680 s = world.method_8320(scan);
			// A solid block or a fluid is where the drop lands.
			boolean solid = !s.method_26220(world, scan).method_1110() || !s.method_26227().method_15769();
			if (solid) return y + 1;
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Ring + a shape per kind + maybe a mist puff, spawned where the drop
	 * landed.
	 */
	private void splash(double sx, double sy, double sz, float dist2, int dropColor, Kind kind)
	{
		// dist2 is the horizontal distance squared; 196 = 14².
		if (dist2 > 196) return; // past ~14 blocks from the camera
		int c = Colors.withAlpha(dropColor, 0.55f);
		boolean glow = kind.glow;

		// Snow LANDS instead of splashing: a faint puff on a small fraction
		// of dying drops, and hail cracks off the ground as bouncing chips.
		// Petal kinds drop the odd whole petal instead of a generic splash.
		switch (kind.splash)
		{
			// Kinds in this switch return early, with no ring or mist. All others go on to the
			// ring.
			case SPLASH_NONE ->
			{
				return;
			}
			case SPLASH_SNOW ->
			{
				if (random.nextFloat() < 0.05f)
					Fx.spawn().at(sx, sy + 0.05, sz)
						.vel((random.nextFloat() - 0.5f) * 0.3f, 0.08f, (random.nextFloat() - 0.5f) * 0.3f)
						.sprite(Sprite.SMOKE).size(0.08f, 0.3f).life(0.7f)
						.color(Colors.withAlpha(0xFFFFFFFF, 0.25f)).additive(false).fade(0.05f, 0.6f).drag(0.9f);
				return;
			}
			case SPLASH_HAIL ->
			{
				if (random.nextFloat() < 0.6f)
					Fx.spawn().at(sx, sy + 0.03, sz)
						.vel((random.nextFloat() - 0.5f) * 1.4f, 1.8f + random.nextFloat() * 1.6f, (random.nextFloat() - 0.5f) * 1.4f)
						.gravity(18f).drag(0.99f).size(0.03f + random.nextFloat() * 0.02f)
						.sprite(Sprite.DOT).life(0.35f + random.nextFloat() * 0.2f)
						.color(Colors.withAlpha(dropColor, 0.9f)).additive(false).fade(0.0f, 0.3f);
				return;
			}
			case SPLASH_PETAL ->
			{
				if (random.nextFloat() < 0.18f)
					Fx.spawn().at(sx, sy + 0.01 + random.nextFloat() * 0.01, sz)
						.mode(Fx.Mode.FLAT).sprite(Sprite.PETAL)
						.size(0.07f + random.nextFloat() * 0.03f).life(1.8f + random.nextFloat())
						.color(dropColor).additive(false).spin(random.nextFloat() * 6f, 0).fade(0.0f, 0.4f).drag(1.0f);
				return;
			}
		}

		// Ring: the splash body, flat on the ground.
		Fx.spawn().at(sx, sy, sz)
			.mode(Fx.Mode.FLAT).sprite(Sprite.RING_THIN)
			.size(0.04f, 0.26f + random.nextFloat() * 0.12f)
			.life(0.32f + random.nextFloat() * 0.15f)
			.color(c).additive(glow).drag(1.0f).fade(0.05f, 0.7f);

		// default covers SPLASH_WATER and SPLASH_HEAVY.
		switch (kind.splash)
		{
			case SPLASH_SPARKLE ->
			{
				// Occasional additive star winking and drifting up.
				if (random.nextFloat() < 0.35f)
					Fx.spawn().at(sx, sy + 0.05, sz).vel(0, 0.25 + random.nextFloat() * 0.3, 0)
						.sprite(Sprite.STAR).size(0.05f + random.nextFloat() * 0.04f, 0).life(0.45f + random.nextFloat() * 0.3f)
						.color(Colors.mixWhite(dropColor, 0.3f)).additive(true).spin(random.nextFloat() * 6f, 2f).fade(0.0f, 1.0f);
			}
			case SPLASH_EMBER ->
			{
				// Sparks flying up.
				for (int k = 0; k < 2; k++)
					Fx.spawn().at(sx, sy + 0.02, sz)
						.vel((random.nextFloat() - 0.5f) * 1.6f, (0.8f + random.nextFloat() * 1.4f), (random.nextFloat() - 0.5f) * 1.6f)
						.gravity(7f).drag(0.97f).size(0.018f).streak(0.07f)
						.sprite(Sprite.SPARK).life(0.35f + random.nextFloat() * 0.3f)
						.color(dropColor).additive(true);
			}
			case SPLASH_ACID ->
			{
				// Noxious cloud: a tinted rising puff.
				if (random.nextFloat() < 0.12f)
					Fx.spawn().at(sx, sy + 0.1, sz).vel(0, 0.25, 0).sprite(Sprite.SMOKE)
						.size(0.15f, 0.55f).life(1.1f).color(Colors.withAlpha(dropColor, 0.22f)).additive(true).fade(0.1f, 0.7f).spin(random.nextFloat() * 6f, 0.6f);
			}
			default ->
			{
				// Heavy splashes flick droplets upward more often.
				float chance = kind.splash == SPLASH_HEAVY ? 0.7f : 0.45f;
				if (random.nextFloat() < chance)
					for (int k = 0; k < 2; k++)
						Fx.spawn().at(sx, sy + 0.02, sz)
							.vel((random.nextFloat() - 0.5f) * 1.2f, (1.2f + random.nextFloat() * 1.3f),
								(random.nextFloat() - 0.5f) * 1.2f)
							.gravity(12f).drag(0.99f).size(0.012f).streak(0.05f)
							.sprite(Sprite.DOT).life(0.25f + random.nextFloat() * 0.15f)
							.color(Colors.withAlpha(dropColor, 0.7f)).additive(false);
			}
		}

		// Mist: a faint puff tinted by the drop's own color, only for
		// non-glowing streak styles.
		float mistChance = kind.splash == SPLASH_HEAVY ? 0.09f : 0.04f;
		if (mist.on() && !glow && !kind.flakes() && random.nextFloat() < mistChance)
			Fx.spawn().at(sx, sy + 0.25, sz).vel(0, 0.08, 0).sprite(Sprite.SMOKE)
				.size(0.6f, 1.4f).life(2.2f).color(Colors.withAlpha(dropColor, 0.08f)).additive(false).fade(0.3f,0.6f).spin(random.nextFloat() * 6f, 0.2f);
	}
}
