package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Every primitive the player aura is made of. Ring bands are full colour on
 * their centreline and fade to clear inward and outward; filled shapes
 * ({@link #diamond}, {@link #crystal}) shade their faces from a fixed light.
 */
@Environment(EnvType.CLIENT)
final class AuraMesh {

	/** Sides of a filled ring. */
	private static final int RING_STEPS = 56;
	/**
	 * One full turn split into 56 equal steps, about 0.112 rad each.
	 */
	private static final double ANGLE_STEP = 2 * Math.PI / RING_STEPS;

	/** Faces are lit from a fixed direction. */
	private static final class_243 LIGHT = new class_243(0.35, 1.0, 0.25).method_1029();

	/**
	 * These are the eight cube corners in two interleaved sets of four (0–3 and 4–7). STAR_FACES
	 * draws each set as its own four-face tetrahedron.
	 */
	private static final float[][] STAR = { { 1, 1, 1 }, { 1, -1, -1 }, { -1, 1, -1 }, { -1, -1, 1 }, { -1, -1, -1 },
			{ -1, 1, 1 }, { 1, -1, 1 }, { 1, 1, -1 } };
	private static final int[][] STAR_FACES = { { 0, 1, 2 }, { 0, 3, 1 }, { 0, 2, 3 }, { 1, 3, 2 }, { 4, 5, 6 },
			{ 4, 7, 5 }, { 4, 6, 7 }, { 5, 7, 6 } };
	/**
	 * Stretched to 1.8 on Y, so the octahedron is taller than it is wide.
	 */
	private static final float[][] OCTAHEDRON = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1.8f, 0 }, { 0, -1.8f, 0 },
			{ 0, 0, 1 }, { 0, 0, -1 } };
	private static final int[][] OCTAHEDRON_FACES = { { 2, 0, 4 }, { 2, 4, 1 }, { 2, 1, 5 }, { 2, 5, 0 }, { 3, 4, 0 },
			{ 3, 1, 4 }, { 3, 5, 1 }, { 3, 0, 5 } };

	private final Shapes.Ctx ctx;
	private final class_243 origin;
	/** Scales the horizontal distance from {@link #origin}; height is left unchanged. */
	private final double radialInset;
	private final float glow;
	private final float opacity;

	AuraMesh(Shapes.Ctx ctx, class_243 origin, double radialInset, float glow, float opacity) {
		this.ctx = ctx;
		this.origin = origin;
		this.radialInset = radialInset;
		this.glow = glow;
		this.opacity = opacity;
	}

	/**
	 * Only the X/Z offset from origin is scaled. For example, with radialInset 0.5, a point 2
	 * blocks east of origin lands 1 block east at the same height.
	 */
	private class_243 place(class_243 source) {
		return new class_243(origin.field_1352 + (source.field_1352 - origin.field_1352) * radialInset,
				source.field_1351, origin.field_1350 + (source.field_1350 - origin.field_1350) * radialInset);
	}

	/** A camera-facing soft point. */
	void glow(class_243 source, float size, int color, float strength) {

		class_243 p = place(source);

		// Capped at 1 so the combined factors never ask for more than full alpha.
		int tint = Colors.fade(color, Math.min(1f, strength * glow * opacity));

		// Skip the draw when the tint has faded to fully transparent.
		if (Colors.alpha(tint) > 0)

			ctx.sprite(Sprite.AURA_GLOW, p.field_1352, p.field_1351, p.field_1350, size, 0f, tint);
	}

	/** A horizontal soft point. */
	void flatGlow(class_243 source, float size, int color,
			float strength) {

		// Unlike glow, this sprite lies in the horizontal plane, so its size is also scaled by
		// radialInset.
		class_243 p = place(source);

		int tint = Colors.fade(color, Math.min(1f, strength * glow * opacity));

		if (Colors.alpha(tint) > 0)

			ctx.flat(Sprite.AURA_GLOW, p.field_1352, p.field_1351, p.field_1350,
					size * (float) radialInset, 0f, tint);
	}

	void sprite(Sprite mask, class_243 source, float size, float facingRad, int color) {

		class_243 p = place(source);

		ctx.sprite(mask, p.field_1352, p.field_1351, p.field_1350, size, facingRad, Colors.fade(color, opacity));
	}

	/**
	 * A filled horizontal ring around {@code source}: a wide soft band plus a
	 * thinner, whiter band on the same radius.
	 */
	void ring(class_243 source, float radius, float width, int color, float strength) {

		// Rings with near-zero strength are skipped entirely.
		if (strength <= 0.003f)
			return;

		class_243 center = place(source);

		double r = radius * radialInset;

		// The wide band's half-width is 2.2 × width. The core band is at least 0.025 before the
		// inset. The core is not scaled by glow, so it stays visible when glow is 0.
		band(center, r, width * 2.2 * radialInset,
				Colors.fade(color, Math.min(1f, strength * 0.7f * glow * opacity)));

		band(center, r,
				Math.max(0.025f, width * 0.35f) * radialInset,
				Colors.fade(Colors.mixWhite(color, 0.5f), strength * 0.9f * opacity));
	}

	private void band(class_243 center, double radius, double half, int color) {

		// Same RGB at zero alpha, so edges fade the colour out rather than blending toward black.
		int clear = color & 0xffffff;

		// Clamped at 0 so a band wider than its radius fills the centre instead of folding past
		// it.
		double inner = Math.max(0, radius - half);
		double outer = radius + half;

		class_243 i0 = center.method_1031(inner, 0, 0);
		class_243 m0 = center.method_1031(radius, 0, 0);
		class_243 o0 = center.method_1031(outer, 0, 0);

		// Runs to RING_STEPS inclusive. The last angle is 2π, which closes the loop on the
		// starting edge.
		for (int i = 1; i <= RING_STEPS; i++) {

			double a = ANGLE_STEP * i;
			double c = Math.cos(a);
			double s = Math.sin(a);

			class_243 i1 = center.method_1031(c * inner, 0, s * inner);
			class_243 m1 = center.method_1031(c * radius, 0, s * radius);
			class_243 o1 = center.method_1031(c * outer, 0, s * outer);

			// clear at the inner and outer edges, full colour on the centreline
			ctx.glowQuad(i0, m0, m1, i1, clear, color, color, clear);
			ctx.glowQuad(m0, o0, o1, m1, color, clear, clear, color);

			// The new edge becomes the next segment's start, so neighbouring quads share vertices.
			i0 = i1;
			m0 = m1;
			o0 = o1;
		}
	}

	/**
	 * A cylindrical side surface of the given height, fading to clear at the top.
	 */
	void curtain(class_243 source, float radius, float height, int color, float strength) {

		if (strength <= 0.003f)
			return;

		class_243 center = place(source);
		double r = radius * radialInset;
		int bright = Colors.fade(color, Math.min(1f, strength * glow * opacity));
		// The top edge uses the same RGB at zero alpha.
		int clear = bright & 0xffffff;
		class_243 prior = center.method_1031(r, 0, 0);
		for (int i = 1; i <= RING_STEPS; i++) {
			class_243 next = PlayerAura.polar(center, r, 0, ANGLE_STEP * i);
			ctx.glowQuad(prior, next, next.method_1031(0, height, 0), prior.method_1031(0, height, 0), bright, bright,
					clear, clear);
			prior = next;
		}
	}

	/**
	 * Ribbon along {@code samples}: width and alpha run from {@code width0} /
	 * {@code alpha0} at the first sample to {@code width1} / {@code alpha1} at the
	 * last.
	 */
	void ribbon(class_243[] samples, float width0, float width1, int color, float alpha0, float alpha1) {

		// At least two samples are needed for a segment. Only alpha0 is checked, so a ribbon that
		// starts near clear is skipped even if alpha1 is larger.
		if (samples.length < 2 || alpha0 <= 0.003f)
			return;

		class_243 a = place(samples[0]);

		for (int i = 1; i < samples.length; i++) {

			class_243 b = place(samples[i]);

			// Fractions by sample index. With 16 samples, the first segment spans 0 to 1/15.
			float wa = (float) (i - 1) / (samples.length - 1);
			float wb = (float) i / (samples.length - 1);

			float hw0 = (width0 + (width1 - width0) * wa) * 0.5f;
			float hw1 = (width0 + (width1 - width0) * wb) * 0.5f;

			int c0 = Colors.fade(color, (alpha0 + (alpha1 - alpha0) * wa) * opacity);
			int c1 = Colors.fade(color, (alpha0 + (alpha1 - alpha0) * wb) * opacity);

			ctx.ribbon(a, b, hw0, hw1, c0, c1);

			a = b;
		}
	}

	/**
	 * A flat diamond with a lit face. {@code longXZ} runs tip-to-tip along the
	 * long axis and {@code sideXZ} across the short one.
	 */
	void diamond(class_243 p, Vector3f longXZ, Vector3f sideXZ, int faceColor, float strength) {
		// Face normal from the two axes. abs() below lights both sides alike, and shade stays
		// within [0.62, 1].
		Vector3f n = new Vector3f(longXZ).cross(sideXZ).normalize();
		float shade = (float) (0.62
				+ 0.38 * Math.abs(n.x * LIGHT.field_1352 + n.y * LIGHT.field_1351 + n.z * LIGHT.field_1350));
		// Corners in order +long, +side, −long, −side, so the quad walks the outline.
		face(place(p.method_1031(longXZ.x, longXZ.y, longXZ.z)), place(p.method_1031(sideXZ.x, sideXZ.y, sideXZ.z)),
				place(p.method_1031(-longXZ.x, -longXZ.y, -longXZ.z)),
				place(p.method_1031(-sideXZ.x, -sideXZ.y, -sideXZ.z)),
				Colors.fade(Colors.brightness(faceColor, shade), opacity * strength));
	}

	/**
	 * A small star or octahedron rotated about {@code p}. Each face is shaded by
	 * its angle to {@link #LIGHT} and pushed a little toward white on the lit side.
	 */
	void crystal(class_243 p, float radius, Quaternionf spin, int faceColor, float strength, boolean star) {

		float[][] vertices = star ? STAR : OCTAHEDRON;
		int[][] triangles = star ? STAR_FACES : OCTAHEDRON_FACES;
		// The star uses 0.62 of the radius and the octahedron 0.55.
		float scale = radius * (star ? 0.62f : 0.55f);
		class_243[] world = new class_243[vertices.length];
		for (int i = 0; i < world.length; i++) {
			Vector3f local = new Vector3f(vertices[i][0], vertices[i][1], vertices[i][2]).rotate(spin).mul(scale);
			world[i] = place(p.method_1031(local.x, local.y, local.z));
		}
		for (int[] tri : triangles) {
			class_243 a = world[tri[0]], b = world[tri[1]], c = world[tri[2]];
			class_243 n = b.method_1020(a).method_1036(c.method_1020(a)).method_1029();
			// abs() makes shading independent of winding order, giving a range of [0.6, 1].
			float shade = (float) (0.6 + 0.4 * Math.abs(n.method_1026(LIGHT)));
			int shaded = Colors.mixWhite(Colors.brightness(faceColor, shade), 0.35f * shade);
			// A triangle is drawn as a quad with its last corner repeated.
			face(a, b, c, c, Colors.fade(shaded, 0.88f * strength * opacity));
		}
	}

	private void face(class_243 a, class_243 b, class_243 c, class_243 d, int color) {
		ctx.quad(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350, c.field_1352,
				c.field_1351, c.field_1350, d.field_1352, d.field_1351, d.field_1350, color);
	}
}
