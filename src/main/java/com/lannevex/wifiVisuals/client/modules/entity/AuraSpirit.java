package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_5819;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Spirit — an orb circling the entity on a tilted orbit.
 *
 * <p>
 * Its orbit is a fixed plane (a seeded basis) combined with a vertical bob at
 * its own frequency; it can leave a ribbon trail and be drawn as an orb or a
 * spinning crystal.
 */
@Environment(EnvType.CLIENT)
final class AuraSpirit {

	private static final int TRAIL_POINTS = 16;
	private static final double TRAIL_STEP = 0.022; // seconds between trail samples

	private final Vector3f u; // unit vector spanning the orbit plane
	private final Vector3f v; // second unit vector, perpendicular to u
	private final double radius;
	private final double speed; // rad/s around the orbit
	private final double phase;
	private final double height; // fraction of the entity height the orbit is centred on
	private final double bobAmp;
	private final double bobFreq;
	private final float spinSpeed;
	private final Quaternionf tilt;

	private final class_243[] trail = new class_243[TRAIL_POINTS];

	AuraSpirit(class_5819 rng, double height) {
		// Tilt the plane off the horizontal so the loop reads as 3D, not a flat ring.
		float tx = (float) ((rng.method_43058() - 0.5) * 1.6);
		// Each tilt angle is in [-0.8, 0.8) rad.
		float tz = (float) ((rng.method_43058() - 0.5) * 1.6);
		Quaternionf q = new Quaternionf().rotateX(tx).rotateZ(tz);
		this.u = new Vector3f(1, 0, 0).rotate(q);
		this.v = new Vector3f(0, 0, 1).rotate(q);
		// 0.85 × [0.88, 1.18) gives a radius of about 0.75 to 1.0.
		this.radius = 0.85 * (0.88 + rng.method_43058() * 0.3);
		// The magnitude is (1.9..3.3) × 0.55, about 1.05 to 1.82 rad/s, with a random direction.
		this.speed = (1.9 + rng.method_43058() * 1.4) * 0.55 * (rng.method_43056() ? 1 : -1);
		this.phase = rng.method_43058() * Math.PI * 2;
		this.height = height;
		this.bobAmp = 0.06 + rng.method_43058() * 0.1;
		this.bobFreq = 1.0 + rng.method_43058() * 1.4;
		this.spinSpeed = (float) (2.0 + rng.method_43058() * 3.0);
		// Only X and Y are tilted, each by up to 3 rad. This sets the crystal's base orientation,
		// not the orbit plane.
		this.tilt = new Quaternionf().rotateXYZ((float) rng.method_43058() * 3, (float) rng.method_43058() * 3, 0);
	}

	private class_243 at(class_243 from, double t, double eh) {
		double a = phase + speed * t;
		double ca = Math.cos(a), sa = Math.sin(a);
		// A circle in the u/v plane, raised by eh × height, plus a sine bob. bobFreq is in cycles
		// per unit of t.
		return from.method_1031((u.x * ca + v.x * sa) * radius,
				(u.y * ca + v.y * sa) * radius + eh * height + Math.sin(t * bobFreq * Math.PI * 2) * bobAmp,
				(u.z * ca + v.z * sa) * radius);
	}

	void render(AuraMesh m, class_243 from, double eh, double t, float sc, int color, boolean orb, boolean star,
			double trailLength) {
		float a = 0.95f;
		class_243 head = at(from, t, eh);
		int core = Colors.mixWhite(color, 0.55f);
		if (trailLength > 0) {
			// Rebuilt every frame from earlier points on the orbit.
			trail[0] = head;
			for (int i = 1; i < TRAIL_POINTS; i++)
				trail[i] = at(from, t - i * TRAIL_STEP * trailLength, eh);
			// Both ribbons taper to zero width and alpha at the tail. The narrower, whiter one is
			// drawn on top.
			m.ribbon(trail, 0.16f * sc, 0f, color, 0.55f * a, 0f);
			m.ribbon(trail, 0.045f * sc, 0f, core, 0.85f * a, 0f);
		}
		if (orb) {
			m.glow(head, 0.36f * sc, color, 0.75f * a);
			m.glow(head, 0.11f * sc, core, a);
			// Orb mode draws only glows and skips the crystal.
			return;
		}
		// Works on a copy so the seeded tilt is not changed by each frame's rotation.
		Quaternionf spin = new Quaternionf(tilt).rotateY((float) t * spinSpeed);
		if (star) {
			spin.rotateX((float) t * spinSpeed * 0.4f);
			m.glow(head, 0.5f * sc, color, 0.6f * a);
			m.crystal(head, 0.16f * sc, spin, color, a, true);
			m.glow(head, 0.08f * sc, core, 0.8f * a);
		} else {
			m.glow(head, 0.34f * sc, color, 0.5f * a);
			m.crystal(head, 0.1f * sc, spin, core, a, false);
		}
	}
}
