package com.lannevex.wifiVisuals.client.render.world.fx;

import com.lannevex.wifiVisuals.client.core.util.Frame;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/** Per-frame camera effects layered on top of the world camera. */
@Environment(EnvType.CLIENT)
public final class CameraFx {
	private CameraFx() {
	}

	/** Decaying shake; a new shake only takes over if it is stronger. */
	public static void shake(float strength) {
		Scene.current().kick.shake(strength);
	}

	/** Quick FOV punch in that settles back out. */
	public static void punch(float amount) {
		Scene.current().kick.punch(amount);
	}

	/** Applies the shake rotation (roll and pitch wobble) to the world matrices. */
	public static void applyShake(class_4587 matrices) {
		// The camera reads Scene.MAIN's kick, while shake() and punch() write to Scene.current(),
		// so a kick sent to any other scene never reaches this camera.
		float[] shake = Scene.MAIN.kick.shakeDegrees();

		if (shake == null) return;

		matrices.method_22907(class_7833.field_40718.rotationDegrees(shake[0]));
		matrices.method_22907(class_7833.field_40714.rotationDegrees(shake[1]));
	}

	/** FOV multiplier for this frame's punch. */
	public static float fovMultiplier() {
		return Scene.MAIN.kick.fovMultiplier();
	}

	/** Camera kick state, one per scene instance. */
	@Environment(EnvType.CLIENT)
	public static final class Kick {
		private float shakeStrength;
		/**
		 * The -100 start puts the age far past every window, so no shake or punch runs until one
		 * is triggered.
		 */
		private double shakeStart = -100.0;
		private float punchAmount;
		private double punchStart = -100.0;

		/** Decaying shake; a new shake only takes over if it is stronger now. */
		public void shake(float strength) {
			// Compared against the decayed strength, so a 1.0 shake that is 0.2 s old (about 0.41)
			// gives way to a new 0.5 shake.
			if (strength > shakeNow()) {
				this.shakeStrength = strength;
				this.shakeStart = Frame.time();
			}
		}

		/** Quick FOV punch in that settles back out. */
		public void punch(float amount) {
			this.punchAmount = amount;
			this.punchStart = Frame.time();
		}

		/** Clears all active shake and punch state. */
		public void reset() {
			this.shakeStart = -100.0;
			this.punchStart = -100.0;
		}

		private float shakeNow() {
			double age = Frame.time() - this.shakeStart;

			// The 2 s cutoff can't be seen: e^-9 leaves about 0.0001 of the strength.
			if (age < 0.0 || age > 2.0) return 0.0F;

			return this.shakeStrength * (float) Math.exp(-age * 4.5);
		}

		/** {@code [roll, pitch]} wobble degrees for the current frame, or null when quiet. */
		public float[] shakeDegrees() {
			float amount = shakeNow();

			// A 1.0 shake drops below this threshold after about 1.02 s.
			if (amount < 0.01F) return null;

			double t = Frame.time();
			float roll = (float) (Math.sin(t * 47.0) * 0.6 + Math.sin(t * 83.0 + 1.3) * 0.4) * amount * 1.6F;
			float pitch = (float) (Math.sin(t * 59.0 + 2.1) * 0.6 + Math.sin(t * 97.0 + 0.4) * 0.4) * amount * 1.1F;

			return new float[]{roll, pitch};
		}

		/** FOV multiplier for this frame's punch. */
		public float fovMultiplier() {
			double age = Frame.time() - this.punchStart;

			if (age < 0.0 || age > 0.90 || this.punchAmount <= 0.0F) return 1.0F;

			// fast punch in, smooth settle back out
			float out;

			if (age < 0.07) {
				out = (float) (age / 0.07);
			} else {
				float x = (float) ((age - 0.07) / 0.83);

				// Smoothstep settle. At age 0.485 s, x is 0.5, so a 0.1 punch gives a multiplier
				// of 0.95.
				out = 1.0F - (x * x * (3.0F - 2.0F * x));
			}

			return 1.0F - this.punchAmount * out;
		}
	}
}
