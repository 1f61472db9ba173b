/*
 * Spawns a burst of debris, particles and shapes where the local player's melee hit meets the
 * target, each time onAttack runs. onAttack finds the point on the target's box with hitPoint and
 * the face direction with faceNormal, scales counts and sizes for crits, then hands off to one
 * look method chosen by the mode setting, or to a random one. Every look aims its pieces through
 * spray and launch, so they fan around the same face normal and their speeds follow the force
 * setting. All looks share one Random and read the colour settings through col and shade when each
 * piece spawns.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Combat;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.world.fx.Debris;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import java.util.Optional;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3966;

/**
 * Shapes and particle bursts that rise from the struck face of the target when the local player lands
 * a melee hit. Spray direction follows the hit face, so a hit on an entity's top face throws debris up
 * and out instead of straight back at the player.
 */
@Environment(EnvType.CLIENT)
public class HitEffects extends com.lannevex.wifiVisuals.client.core.module.Module {

	/**
	 * The default is "cubes"; any mode string that no switch case in onAttack names, "cubes"
	 * included, falls to the plain cube look.
	 */
	public final ModeSetting mode = add(new ModeSetting("mode", "cubes",
			"cubes", "neon_cubes", "sparks", "shards", "crystals",
			"coins", "orbs", "embers", "droplets", "ice", "confetti",
			"petals", "hearts", "stars", "impact", "slash", "lightning", "shockwave",
			"random"));
	public final ColorSetting color = add(new ColorSetting("color", 0xFFFFFFFF, true));
	/**
	 * amount multiplies every piece count through mul in onAttack; for example the 13 plain cubes
	 * at amount 1.0 become Math.round(13 * 0.3) = 4 at 0.3.
	 */
	public final NumberSetting amount = add(new NumberSetting("amount", 1.0, 0.3, 3.0, 0.05));
	public final NumberSetting size = add(new NumberSetting("size", 1.0, 0.5, 2.0, 0.05));
	/**
	 * Lifetime feeds Debris life after a random factor per piece, so at 4 s plain cubes live 3 to
	 * 4.6 s; orbs and embers cap it at 5 and 3.5 first.
	 */
	public final NumberSetting lifetime = add(new NumberSetting("lifetime", 4.0, 1.0, 12.0, 0.5).unit("s"));
	/**
	 * force scales both the speed and the upward kick in launch, but not the Fx pieces whose
	 * velocity comes straight from spray.
	 */
	public final NumberSetting force = add(new NumberSetting("force", 1.0, 0.4, 2.0, 0.05));
	public final BoolSetting flash = add(new BoolSetting("flash", true));
	/**
	 * With crit_boost on and Combat.lastWasCrit() true, onAttack raises mul by 1.7 and sz by 1.2,
	 * and flash grows and adds a star.
	 */
	public final BoolSetting critBoost = add(new BoolSetting("crit_boost", true));
	/**
	 * When this is on, onAttack ignores targets that are not class_1309.
	 */
	public final BoolSetting onlyLiving = add(new BoolSetting("only_living", false));

	/** "random" picks one of these on every hit. */
	private static final String[] RANDOM_MODES = {
			"cubes", "neon_cubes", "sparks", "shards", "crystals", "coins",
			"orbs", "embers", "droplets", "ice", "confetti", "petals", "hearts",
			"stars", "impact", "slash", "lightning", "shockwave"
	};

	/**
	 * One unseeded Random serves every pick in the module: the random mode, shades, spray
	 * directions, speeds, sizes and lifetimes.
	 */
	private final Random random = new Random();

	public HitEffects() {
		super("hit_effects", Category.ENTITY, "burst");
	}

	@Override
	public String suffix() {
		// The suffix shows the setting itself, so under "random" it names random rather than the
		// look picked for the last hit.
		return mode.modeName(mode.get());
	}

	// --- colour ----------------------------------------------------------------------------------

	private int col(float t) {
		// When the colour follows the theme, t selects a point along Theme.accent; otherwise t is
		// ignored and every piece gets the fixed colour.
		return color.followsTheme() ? Theme.accent(t) : color.color();
	}

	private int shade(float t) {
		// Scales the brightness of col(t) by a random factor from 0.72 to 1.0 (nextFloat 0.5 gives
		// 0.86) and forces alpha to 255, so pieces of one burst differ slightly in shade.
		return Colors.withAlpha(Colors.brightness(col(t), 0.72f + random.nextFloat() * 0.28f), 255);
	}

	// --- preview ---------------------------------------------------------------------------------

	@Override
	public Play preview() {
		return Plays.hits(this);
	}

	// --- the hit ---------------------------------------------------------------------------------

	@Override
	public void onAttack(class_1297 target) {
		class_1657 me = Stage.self();
		// Without a local player from Stage there is no eye or look to aim with, so nothing
		// spawns.
		if (me == null) return;
		if (onlyLiving.on() && !(target instanceof class_1309)) return;

		// Eye and look are both sampled with this one tickDelta so they stay consistent with each
		// other.
		float td = Mc.tickDelta();
		class_243 eye = me.method_5836(td);
		class_243 look = me.method_5828(td);
		class_238 box = target.method_5829().method_1014(target.method_5871());
		class_243 hit = hitPoint(target, box, eye, look);
		class_243 n = faceNormal(box, hit, look);
		// p is the hit point moved 0.03 along the face normal, so pieces start just off the face
		// rather than on it.
		class_243 p = hit.method_1019(n.method_1021(0.03));

		boolean crit = critBoost.on() && Combat.lastWasCrit();
		// Example: amount 1.2 with a crit gives mul 2.04, so plain cubes spawn Math.round(13 *
		// 2.04) = 27 pieces.
		float mul = amount.f() * (crit ? 1.7f : 1f);
		float sz = size.f() * (crit ? 1.2f : 1f);
		// RANDOM_MODES leaves out "random" itself, so nextInt(18) always lands on a concrete look,
		// drawn fresh on each hit.
		String m = mode.is("random") ? RANDOM_MODES[random.nextInt(RANDOM_MODES.length)] : mode.get();

		switch (m) {
			case "neon_cubes" -> cubes(p, n, mul, sz, true);
			case "sparks"     -> sparks(p, n, mul, sz);
			case "shards"     -> shards(p, n, mul, sz, false);
			case "crystals"   -> shards(p, n, mul, sz, true);
			case "coins"      -> coins(p, n, mul, sz);
			case "orbs"       -> orbs(p, n, mul, sz);
			case "embers"     -> embers(p, n, mul, sz);
			case "droplets"   -> droplets(p, n, mul, sz);
			case "ice"        -> ice(p, n, mul, sz);
			case "confetti"   -> confetti(p, n, mul, sz);
			case "petals"     -> discs(p, n, mul, sz, Sprite.PETAL, 0xFFFFA6C9, 1.3F, false);
			case "hearts"     -> discs(p, n, mul, sz, Sprite.HEART, 0xFFFF4D7D, 0f, false);
			case "stars"      -> discs(p, n, mul, sz, Sprite.STAR, 0xFFFFE066, 0f, true);
			// impact and shockwave take no mul, so the amount setting and a crit change them only
			// through sz and the fixed-count helpers they call.
			case "impact"     -> impact(p, n, sz);
			case "slash"      -> slash(p, n, mul, sz);
			case "lightning"  -> lightning(p, n, mul, sz);
			case "shockwave"  -> shockwave(target, p, n, sz);
			default           -> cubes(p, n, mul, sz, false);
		}

		// The flash is spawned after the look, at the same point p.
		if (flash.on()) flash(p, sz, crit);
	}

	// --- where the blow lands --------------------------------------------------------------------

	/** Where the view ray meets the entity's box, or the box point nearest the view line when it
	 *  misses. */
	private class_243 hitPoint(class_1297 target, class_238 box, class_243 eye, class_243 look) {
		// The ray runs 12 units along look from the eye; an empty Optional sends control to the
		// fallbacks below.
		Optional<class_243> ray = box.method_992(eye, eye.method_1019(look.method_1021(12.0)));
		if (ray.isPresent()) return ray.get();
		// When method_1006 reports the eye inside the box, a point 0.35 along the view is used
		// instead.
		if (box.method_1006(eye)) return eye.method_1019(look.method_1021(0.35));
		// Otherwise use the vanilla crosshair hit if it is on this entity.
		if (mc.field_1765 instanceof class_3966 ehr && ehr.method_17782() == target) {
			return ehr.method_17784();
		}
		// Last fallback: t is how far along look the box centre lies, floored at 0 so the point
		// never goes behind the eye, and the point at t is clamped into the box on each axis; for
		// example a box spanning x 1 to 2 and q.x 2.4 gives x 2.
		class_243 c = box.method_1005();
		double t = Math.max(0, c.method_1020(eye).method_1026(look));
		class_243 q = eye.method_1019(look.method_1021(t));
		return new class_243(
				Math.max(box.field_1323, Math.min(box.field_1320, q.field_1352)),
				Math.max(box.field_1322, Math.min(box.field_1325, q.field_1351)),
				Math.max(box.field_1321, Math.min(box.field_1324, q.field_1350)));
	}

	/** The outward normal of the face the point sits on — the direction debris should launch along. */
	private static class_243 faceNormal(class_238 box, class_243 p, class_243 look) {
		// A point within 1e-3 of a face plane counts as on it. Faces are tested x min, x max, z
		// min, z max, y top, y bottom, so a point on an edge or corner takes the first match; a
		// corner at box.field_1323 and box.field_1325 yields (-1, 0, 0).
		double e = 1.0e-3;
		if (Math.abs(p.field_1352 - box.field_1323) < e) return new class_243(-1, 0, 0);
		if (Math.abs(p.field_1352 - box.field_1320) < e) return new class_243(1, 0, 0);
		if (Math.abs(p.field_1350 - box.field_1321) < e) return new class_243(0, 0, -1);
		if (Math.abs(p.field_1350 - box.field_1324) < e) return new class_243(0, 0, 1);
		if (Math.abs(p.field_1351 - box.field_1325) < e) return new class_243(0, 1, 0);
		if (Math.abs(p.field_1351 - box.field_1322) < e) return new class_243(0, -1, 0);
		// A point on no face, such as the eye-inside case from hitPoint, falls back to the
		// reversed look, so pieces head back toward the viewer.
		return look.method_1021(-1.0).method_1029();
	}

	// --- the shared launch, so every piece flies the way the hit points --------------------------

	/** A random direction fanned around the surface normal. */
	private class_243 spray(class_243 n, double spread) {
		// Up to eight Gaussian draws; a draw with method_1027 below 1e-4 is skipped, and if all
		// eight are skipped n itself is returned.
		for (int i = 0; i < 8; i++) {
			class_243 v = new class_243(random.nextGaussian(), random.nextGaussian(), random.nextGaussian());
			if (v.method_1027() < 1.0e-4) continue;
			v = v.method_1029();
			// Flipping any draw with negative method_1026 against n keeps it on the outer side of
			// the face.
			if (v.method_1026(n) < 0) v = v.method_1021(-1.0);
			// spread weights the random direction against the normal: at 0.75 the result is 0.25
			// of n plus 0.75 of v, so larger spread fans pieces wider.
			return n.method_1021(1.0 - spread).method_1019(v.method_1021(spread)).method_1029();
		}
		return n;
	}

	private double rnd(double min, double max) {
		// Uniform between min and max; nextDouble 0.5 with 1.2 and 3.6 gives 2.4.
		return min + random.nextDouble() * (max - min);
	}

	private float rndf(double min, double max) {
		return (float) rnd(min, max);
	}

	/** A rigged piece's launch velocity: the spray direction at a random speed, plus an upward kick. */
	private class_243 launch(class_243 n, double spread, double speedMin, double speedMax, double up) {
		// Speed is drawn per piece and multiplied by force, and the kick up is also multiplied by
		// force and added only to the second component. Example: cubes at force 1.5 get speeds 2.4
		// to 7.8 and kicks 1.8 to 5.4.
		class_243 v = spray(n, spread).method_1021(rnd(speedMin, speedMax) * force.d());
		return v.method_1031(0, up * force.d(), 0);
	}

	// --- the impact flash ------------------------------------------------------------------------

	private void flash(class_243 p, float sz, boolean crit) {
		// A crit makes the glow and core 1.5 times larger; the glow is col(0) mixed half with
		// white at 0.75 alpha, the core plain white with a shorter life.
		float k = crit ? 1.5f : 1f;
		Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350).sprite(Sprite.GLOW).size(0.42f * sz * k, 0.05f).life(0.16f)
				.color(Colors.withAlpha(Colors.mixWhite(col(0f), 0.5f), 0.75f)).fade(0f, 1f);
		Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350).sprite(Sprite.CORE).size(0.11f * sz * k, 0.01f).life(0.12f)
				.color(0xFFFFFFFF).fade(0f, 1f);
		if (crit) {
			// The star appears only on crits, sized by sz without the 1.5 factor, with a random
			// start angle below 3.
			Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350).sprite(Sprite.STAR).size(0.5f * sz, 0.05f).life(0.3f)
					.color(Colors.mixWhite(col(0.5f), 0.6f)).fade(0f, 0.8f).spin(random.nextFloat() * 3, 5f);
		}
	}

	// --- looks -----------------------------------------------------------------------------------

	/** Cube chunks that bounce and settle; neon ones glow. */
	private void cubes(class_243 p, class_243 n, float mul, float sz, boolean neon) {
		// Thirteen pieces per unit of mul; impact calls this with mul 0.45, giving
		// Math.round(5.85) = 6 neon cubes whatever the amount setting.
		int count = Math.round(13 * mul);
		for (int i = 0; i < count; i++) {
			class_243 v = launch(n, 0.75, 1.6, 5.2, rnd(1.2, 3.6));
			Debris.Piece d = Debris.spawn(Debris.Kind.CUBE).at(p.field_1352, p.field_1351, p.field_1350)
					.vel(v.field_1352, v.field_1351, v.field_1350).size(rndf(0.028, 0.06) * sz).color(shade(random.nextFloat()))
					.life(lifetime.f() * rndf(0.75, 1.15)).bounce(rndf(0.32, 0.5));
			if (neon) d.glow();
		}
	}

	/** Tumbling shards: flat plates; crystals glow and add sparkles. */
	private void shards(class_243 p, class_243 n, float mul, float sz, boolean crystal) {
		int count = Math.round(12 * mul);
		for (int i = 0; i < count; i++) {
			class_243 v = launch(n, 0.7, 2.0, 6.0, rnd(1.0, 3.2));
			// Crystals use the colour mixed 0.1 to 0.5 toward white at alpha 235; plain shards use
			// shade.
			int c = crystal ? Colors.withAlpha(Colors.mixWhite(col(random.nextFloat()), rndf(0.1, 0.5)), 235)
					: shade(random.nextFloat());
			Debris.Piece d = Debris.spawn(Debris.Kind.PLATE).at(p.field_1352, p.field_1351, p.field_1350)
					.vel(v.field_1352, v.field_1351, v.field_1350).size(rndf(0.03, 0.055) * sz)
					.thickness(rndf(0.12, 0.22)).aspect(rndf(1.6, 2.8)).color(c)
					.life(lifetime.f() * rndf(0.75, 1.15)).bounce(rndf(0.35, 0.52));
			if (crystal) d.glow();
		}
		// Crystals get a few plain rising sparkles on top of the chunks.
		if (crystal) {
			// The sparkle count is Math.round(6 * mul); from slash, mul 1.0 arrives as 0.4, giving
			// Math.round(2.4) = 2 sparkles.
			for (int i = 0; i < Math.round(6 * mul); i++) {
				class_243 v = spray(n, 0.9).method_1021(rnd(0.6, 1.8));
				// Sparkles get a fixed 0.4 extra rise on top of the spray velocity, which force
				// does not scale.
				Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351 + 0.4, v.field_1350).drag(0.9f)
						.sprite(Sprite.STAR).size(0.06f * sz, 0f).life(rndf(0.35, 0.7))
						.color(Colors.mixWhite(col(random.nextFloat()), 0.6f))
						.fade(0f, 0.7f).spin(random.nextFloat() * 6, 6f).flicker(0.5f);
			}
		}
	}

	/** Discs (gold when following the theme) that arc, bounce and spin along the ground. */
	private void coins(class_243 p, class_243 n, float mul, float sz) {
		int count = Math.round(7 * mul);
		// Following the theme switches coins to a range between two fixed colours instead of the
		// accent, and the twinkles follow the same choice.
		boolean gold = color.followsTheme();
		for (int i = 0; i < count; i++) {
			class_243 v = launch(n, 0.7, 1.2, 3.6, rnd(2.6, 5.0));
			int c = gold ? Colors.lerp(0xFFFFC83D, 0xFFFFE9A3, random.nextFloat()) : shade(random.nextFloat());
			Debris.spawn(Debris.Kind.DISC).sprite(Sprite.DISC).at(p.field_1352, p.field_1351, p.field_1350)
					.vel(v.field_1352, v.field_1351, v.field_1350).size(rndf(0.05, 0.065) * sz).color(c)
					.life(lifetime.f() * rndf(0.8, 1.1)).bounce(rndf(0.5, 0.62)).friction(4.5f)
					.spin(rndf(-6, 6), rndf(14, 30));
		}
		// A few twinkling stars.
		for (int i = 0; i < 3; i++) {
			// Always three twinkles, independent of mul.
			class_243 v = spray(n, 0.9).method_1021(rnd(0.4, 1.2));
			Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351 + 0.5, v.field_1350).drag(0.9f).sprite(Sprite.STAR)
					.size(0.07f * sz, 0f).life(rndf(0.3, 0.55))
					.color(gold ? 0xFFFFF1B8 : Colors.mixWhite(col(0f), 0.6f)).fade(0f, 0.7f)
					.spin(random.nextFloat() * 6, 7f);
		}
	}

	/** Glowing orbs that bounce and leave a trail behind. */
	private void orbs(class_243 p, class_243 n, float mul, float sz) {
		int count = Math.round(7 * mul);
		for (int i = 0; i < count; i++) {
			class_243 v = launch(n, 0.8, 1.6, 4.4, rnd(1.6, 4.0));
			Debris.spawn(Debris.Kind.ORB).at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351, v.field_1350)
					.size(rndf(0.03, 0.05) * sz).color(col(random.nextFloat()))
					.life(Math.min(lifetime.f(), 5f) * rndf(0.7, 1.05)).bounce(rndf(0.66, 0.8))
					.gravity(15f).friction(2.5f).glow().trail();
		}
	}

	/** Embers: small glowing orbs with trails, plus a soft glow burst that rises and fades. */
	private void embers(class_243 p, class_243 n, float mul, float sz) {
		// Following the theme swaps the accent for fixed colours in both the embers and their
		// puffs.
		boolean fire = color.followsTheme();
		int count = Math.round(12 * mul);
		for (int i = 0; i < count; i++) {
			class_243 v = launch(n, 0.8, 1.8, 5.5, rnd(1.4, 3.8));
			int c = fire ? Colors.lerp(0xFFFF7A1A, 0xFFFFD27A, random.nextFloat())
					: col(random.nextFloat());
			// Ember life caps lifetime at 3.5 and scales it by 0.5 to 1.0, so no ember outlives
			// 3.5 s.
			Debris.spawn(Debris.Kind.ORB).at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351, v.field_1350)
					.size(rndf(0.012, 0.024) * sz).color(c).life(Math.min(lifetime.f(), 3.5f) * rndf(0.5, 1.0))
					.bounce(rndf(0.3, 0.45)).gravity(13f).friction(5f).glow().trail();
		}
		// Soft glow puffs that rise and fade.
		for (int i = 0; i < Math.round(7 * mul); i++) {
			class_243 v = spray(n, 0.8).method_1021(rnd(0.3, 1.1));
			int c0 = fire ? 0xD0FFB347 : Colors.withAlpha(col(0.3f), 0.8f);
			int c1 = fire ? 0x00D92B0B : Colors.withAlpha(col(0.8f), 0f);
			// Puffs get 1.1 extra upward velocity and negative gravity -1.6, so they keep rising
			// while drag 0.92 slows them; their colour goes from c0 to c1.
			Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351 + 1.1, v.field_1350).drag(0.92f).gravity(-1.6f)
					.sprite(Sprite.GLOW).size(rndf(0.1, 0.17) * sz, 0.02f).life(rndf(0.3, 0.55))
					.color(c0, c1).fade(0.1f, 0.6f);
		}
	}

	/** Droplets that splash out and lie flat, plus thin falling streaks. */
	private void droplets(class_243 p, class_243 n, float mul, float sz) {
		int count = Math.round(16 * mul);
		for (int i = 0; i < count; i++) {
			class_243 v = launch(n, 0.65, 1.4, 5.0, rnd(0.8, 3.0));
			// Bounce 0.04 and friction 30 make droplets stop almost at once on landing, so they
			// stay where they hit.
			Debris.spawn(Debris.Kind.DISC).sprite(Sprite.DISC).at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351, v.field_1350)
					.size(rndf(0.018, 0.05) * sz).color(Colors.withAlpha(shade(random.nextFloat()), 225))
					.life(lifetime.f() * rndf(0.7, 1.2)).bounce(0.04f).friction(30f)
					.spin(0f, rndf(-4, 4));
		}
		// Thin streaks that fall and collide.
		for (int i = 0; i < Math.round(8 * mul); i++) {
			// Streaks use a tighter spread of 0.5 and a fixed kick of 1.0, unlike the random kicks
			// elsewhere.
			class_243 v = launch(n, 0.5, 2.5, 6.0, 1.0);
			Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351, v.field_1350).drag(0.97f).gravity(16f)
					.sprite(Sprite.SPARK).size(0.016f * sz).streak(0.1f).life(rndf(0.3, 0.6))
					.color(Colors.withAlpha(col(random.nextFloat()), 0.9f)).additive(false).fade(0f, 0.4f).collide();
		}
	}

	/** Frost: glowing ice shards, drifting snowflakes and a frost ring. */
	private void ice(class_243 p, class_243 n, float mul, float sz) {
		boolean frost = color.followsTheme();
		int count = Math.round(11 * mul);
		for (int i = 0; i < count; i++) {
			class_243 v = launch(n, 0.7, 2.0, 6.0, rnd(1.0, 3.0));
			// Following the theme picks between two fixed colours; otherwise the accent is mixed
			// 0.4 toward white at alpha 230.
			int c = frost ? Colors.lerp(0xE08FD8FF, 0xF0F2FBFF, random.nextFloat())
					: Colors.withAlpha(Colors.mixWhite(col(random.nextFloat()), 0.4f), 230);
			Debris.spawn(Debris.Kind.PLATE).at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351, v.field_1350)
					.size(rndf(0.025, 0.05) * sz).thickness(rndf(0.15, 0.3)).aspect(rndf(1.8, 3.2))
					.color(c).life(lifetime.f() * rndf(0.7, 1.1)).bounce(rndf(0.3, 0.45)).friction(2.2f)
					.glow();
		}
		// Slowly drifting snowflakes.
		for (int i = 0; i < Math.round(9 * mul); i++) {
			class_243 v = spray(n, 0.9).method_1021(rnd(0.5, 1.8));
			Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351 + 0.3, v.field_1350).drag(0.9f).gravity(1.2f)
					.sprite(Sprite.FLAKE).size(rndf(0.035, 0.06) * sz, 0f).life(rndf(0.5, 1.0))
					.color(frost ? 0xFFE6F6FF : Colors.mixWhite(col(0f), 0.7f)).fade(0f, 0.5f)
					.spin(random.nextFloat() * 6, rndf(-3, 3));
		}
		// One ring at p, oriented by n, whose radius and width scale with sz only.
		Shapes.add(new Shapes.Ring(p, n, 0.05f, 0.55f * sz, 0.02f * sz, 0.3f,
				frost ? 0xFFBFE9FF : col(0.5f)));
	}

	/** Party popper: a cone of fluttering, tumbling pieces. */
	private void confetti(class_243 p, class_243 n, float mul, float sz) {
		boolean rainbow = color.followsTheme();
		int count = Math.round(22 * mul);
		for (int i = 0; i < count; i++) {
			class_243 v = launch(n, 0.85, 1.5, 4.5, rnd(2.2, 4.8));
			// With the theme followed, each piece gets a random hue at saturation 0.75 instead of
			// the accent.
			int c = rainbow ? Colors.hsv(random.nextFloat(), 0.75f, 1f, 255) : shade(random.nextFloat());
			Debris.spawn(Debris.Kind.PLATE).at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351, v.field_1350)
					.size(rndf(0.026, 0.04) * sz).thickness(0.07f).aspect(rndf(0.5, 0.8))
					.color(c).life(lifetime.f() * rndf(0.8, 1.2)).bounce(0.1f).gravity(9f)
					.airDrag(2.2f).flutter(rndf(0.8, 1.6)).friction(12f).spin(rndf(-8, 8), rndf(-16, 16));
		}
	}

	/** Discs that flutter down (petals) or bounce and spin along the ground (hearts, stars). */
	private void discs(class_243 p, class_243 n, float mul, float sz, Sprite sprite, int natural, float flutter,
					   boolean glow) {
		int count = Math.round(8 * mul);
		for (int i = 0; i < count; i++) {
			class_243 v = launch(n, 0.8, 1.2, 3.6, rnd(2.0, 4.2));
			// When following the theme, each look uses the natural colour passed from onAttack,
			// dimmed to 0.8 to 1.0 brightness; otherwise shade.
			int c = color.followsTheme() ? Colors.brightness(natural, 0.8f + random.nextFloat() * 0.2f)
					: shade(random.nextFloat());
			var d = Debris.spawn(Debris.Kind.DISC).sprite(sprite).at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351, v.field_1350)
					.size(rndf(0.05, 0.075) * sz).color(c).life(lifetime.f() * rndf(0.75, 1.1));
			// Only petals pass a positive flutter (1.3), so they drift down with air drag; hearts
			// and stars take the heavier bouncing branch.
			if (flutter > 0f) {
				d.gravity(6f).airDrag(2.4f).flutter(flutter).bounce(0.05f).friction(12f)
						.spin(rndf(-5, 5), rndf(-9, 9));
			} else {
				d.gravity(14f).bounce(rndf(0.5, 0.62)).friction(5f).spin(rndf(-6, 6), rndf(8, 18));
			}
			if (glow) d.glow();
		}
	}

	/** A fast shower of sparks along the face, plus a few small bouncing orbs. */
	private void sparks(class_243 p, class_243 n, float mul, float sz) {
		// Sparks are the fastest launch, 3.5 to 10 times force, with a tight 0.6 spread so they
		// streak out along the face.
		int count = Math.round(20 * mul);
		for (int i = 0; i < count; i++) {
			class_243 v = launch(n, 0.6, 3.5, 10.0, rnd(0.5, 2.5));
			Fx.spawn().at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351, v.field_1350).drag(0.965f).gravity(15f)
					.sprite(Sprite.SPARK).size(rndf(0.012, 0.022) * sz).streak(rndf(0.06, 0.13))
					.life(rndf(0.35, 0.9)).color(Colors.mixWhite(col(random.nextFloat()), 0.35f), col(0.8f))
					.fade(0f, 0.5f).collide();
		}
		// Five small orbs per unit of mul; lightning passes half its mul, so at mul 1.0 it adds
		// Math.round(2.5) = 3 orbs and 10 sparks.
		for (int i = 0; i < Math.round(5 * mul); i++) {
			class_243 v = launch(n, 0.7, 2.5, 6.5, rnd(1.0, 3.0));
			Debris.spawn(Debris.Kind.ORB).at(p.field_1352, p.field_1351, p.field_1350).vel(v.field_1352, v.field_1351, v.field_1350)
					.size(rndf(0.008, 0.014) * sz).color(Colors.mixWhite(col(random.nextFloat()), 0.3f))
					.life(rndf(0.9, 1.8)).bounce(rndf(0.45, 0.6)).gravity(18f).friction(6f).glow().trail();
		}
	}

	// --- single-burst looks ----------------------------------------------------------------------

	/** A burst of lines and two rings, plus a few neon cubes. */
	private void impact(class_243 p, class_243 n, float sz) {
		// Sixteen white lines around p, scaled by sz.
		Shapes.add(new Shapes.Lines(p, 16, 1f * sz, 0.22f, 0xFFFFFFFF));
		Shapes.add(new Shapes.Ring(p, n, 0.06f, 0.85f * sz, 0.035f * sz, 0.32f, Colors.mixWhite(col(0f), 0.3f)));
		// The smaller inner ring is added after a 0.06 delay through Shapes.later, giving a double
		// pulse.
		Shapes.later(0.06f, () -> Shapes.add(new Shapes.Ring(p, n, 0.04f, 0.5f * sz, 0.022f * sz, 0.28f, col(0.6f))));
		// mul is fixed at 0.45 and size shrunk to 0.8 sz, so the cubes stay an accent to the
		// rings.
		cubes(p, n, 0.45f, sz * 0.8f, true);
	}

	/** One or two slash arcs across the face, plus a few crystal shards. */
	private void slash(class_243 p, class_243 n, float mul, float sz) {
		// b holds two vectors from Shapes.basis(n); u and v are b[0] and b[1] turned together by a
		// random angle a, with v a quarter turn ahead of u.
		class_243[] b = Shapes.basis(n);
		// A second cut needs mul above 1.5, for example amount 1.0 with a crit (mul 1.7), or
		// amount 1.55 without one.
		int cuts = mul > 1.5f ? 2 : 1;
		for (int i = 0; i < cuts; i++) {
			double a = random.nextDouble() * Math.PI * 2;
			class_243 u = b[0].method_1021(Math.cos(a)).method_1019(b[1].method_1021(Math.sin(a)));
			class_243 v = b[0].method_1021(-Math.sin(a)).method_1019(b[1].method_1021(Math.cos(a)));
			float r = 0.75f * sz;
			// delay copies i because the lambda may capture only effectively final locals; the
			// second cut starts 0.07 after the first.
			int delay = i;
			// The arc starts 0.2 r back along u from p (0.15 at sz 1) and is given u reversed, v,
			// radius r and width 0.05 sz.
			Shapes.later(delay * 0.07f, () -> Shapes.add(new Shapes.Slash(
					p.method_1020(u.method_1021(r * 0.2)), u.method_1021(-1.0), v, r, 2.3f, 0.05f * sz, 0.34f,
					col(0.2f), 0xFFFFFFFF)));
		}
		shards(p, n, mul * 0.4f, sz * 0.8f, true);
	}

	/** A bolt drops from above onto the impact, with a few short arcs leaping off along the face. */
	private void lightning(class_243 p, class_243 n, float mul, float sz) {
		int c = Colors.mixWhite(col(0.3f), 0.45f);
		// The bolt's top sits 2.2 to 3.2 above p and up to 0.6 off on the other two axes.
		class_243 top = p.method_1031(rnd(-0.6, 0.6), rnd(2.2, 3.2), rnd(-0.6, 0.6));
		Shapes.add(new Shapes.Bolt(top, p, 0.022f * sz, 0.26f, c, 1));
		int arcs = Math.round(3 * mul);
		for (int i = 0; i < arcs; i++) {
			// Each arc ends 0.5 to 1.2 sz along a wide spray from the face, then is lowered by 0.2
			// to 0.8.
			class_243 end = p.method_1019(spray(n, 0.9).method_1021(rnd(0.5, 1.2) * sz)).method_1031(0, -rnd(0.2, 0.8), 0);
			int k = i;
			// Arcs are staggered 0.03 apart; k is copied for lambda capture as in slash.
			Shapes.later(k * 0.03f, () -> Shapes.add(new Shapes.Bolt(p, end, 0.012f * sz, 0.2f, c, 0)));
		}
		sparks(p, n, mul * 0.5f, sz);
	}

	/** Two rings at the hit point and a ground ring at the target's feet, plus a few orbs. */
	private void shockwave(class_1297 target, class_243 p, class_243 n, float sz) {
		int c0 = Colors.mixWhite(col(0f), 0.3f);
		// c0 is the accent lightened 0.3 toward white for the first ring; c1 serves both the later
		// inner ring and the ground ring.
		int c1 = col(0.6f);
		Shapes.add(new Shapes.Ring(p, n, 0.08f, 1.0f * sz, 0.035f * sz, 0.42f, c0));
		Shapes.later(0.07f, () -> Shapes.add(new Shapes.Ring(p, n, 0.05f, 0.65f * sz, 0.025f * sz, 0.35f, c1)));
		// The ground ring lies flat around the target's feet.
		class_243 ground = new class_243(target.method_23317(), target.method_23318() + 0.04, target.method_23321());
		// The ground ring uses the fixed normal (0, 1, 0) rather than n, so it lies flat whichever
		// face was hit, and it appears at 0.05, before the inner ring at 0.07.
		Shapes.later(0.05f, () -> Shapes.add(new Shapes.Ring(ground, new class_243(0, 1, 0), 0.2f, 1.7f * sz,
				0.05f * sz, 0.5f, c1)));
		// orbs at mul 0.5 gives Math.round(3.5) = 4 orbs.
		orbs(p, n, 0.5f, sz);
	}
}
