package com.lannevex.wifiVisuals.client.render.world;

import com.lannevex.wifiVisuals.client.compat.Mc;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Emits position/texture/colour vertices relative to the current world camera.
 */
@Environment(EnvType.CLIENT)
public final class WorldDraw {
	private WorldDraw() {} // static util

	// Cached camera basis so per-particle emitters do not allocate.
	private static final Vector3f RIGHT = new Vector3f();
	private static final Vector3f UP = new Vector3f();
	private static final Vector3f FORWARD = new Vector3f();
	private static class_243 camPos = class_243.field_1353;
	private static final Quaternionf ROT = new Quaternionf();

	// Optional camera override; null means the live camera is used.
	private static class_243 overridePos;
	private static Quaternionf overrideRot;

	/**
	 * Uses the given origin and rotation for world elements; {@code null} restores the live camera.
	 *
	 * @param pos world origin, or null
	 * @param rotation camera orientation, or null
	 */
	public static void cameraOverride(class_243 pos, Quaternionf rotation) {
		overridePos = pos;
		overrideRot = rotation;
		// Reapply immediately; without an override this needs the game renderer's camera.
		if (pos != null
				|| class_310.method_1551().field_1773 != null) {
			beginFrame();
		}
	}

	/**
	 * Resolves the camera position and basis for the frame.
	 */
	public static void beginFrame() {
		final Quaternionf rot;
		// The position alone decides whether the override applies. The rotation is used as given.
		if (overridePos != null) {
			camPos = overridePos;
			rot = overrideRot;
		} else {
			class_4184 cam = class_310.method_1551().field_1773.method_19418();
			camPos = Mc.camPos(cam);
			rot = cam.method_23767();
		}
		// ROT copies the values, so it keeps this frame's orientation regardless of what later
		// happens to rot.
		ROT.set(rot);
		RIGHT.set(1, 0, 0).rotate(rot);
		UP.set(0, 1, 0).rotate(rot);
		// Forward is -Z rotated into the world, matching right = +X and up = +Y.
		FORWARD.set(0, 0, -1).rotate(rot);
	}

	/**
	 * Returns the camera position from the current or overridden frame.
	 *
	 * @return the render camera translation
	 */
	public static class_243 camera() {
		return camPos;
	}

	/**
	 * Returns the camera orientation for the current or overridden frame.
	 *
	 * @return the frame rotation
	 */
	public static Quaternionf rotation() {
		// This is a shared instance that is overwritten on every beginFrame. Copy it if it must
		// outlive the frame.
		return ROT;
	}

	/**
	 * Returns the camera right vector.
	 *
	 * @return the shared right basis vector
	 */
	public static Vector3f right() {
		// Right, up and forward are shared instances refreshed by beginFrame. Callers must not
		// modify them.
		return RIGHT;
	}

	/**
	 * Returns the camera up vector.
	 *
	 * @return the shared up basis vector
	 */
	public static Vector3f up() {
		return UP;
	}

	/**
	 * Returns the camera forward vector.
	 *
	 * @return the shared forward basis vector
	 */
	public static Vector3f forward() {
		return FORWARD;
	}

	/**
	 * Accumulates quads for one render layer in its own buffer.
	 */
	@Environment(EnvType.CLIENT)
	public static final class Batch {
		private final class_1921 layer;
		private final class_9799 allocator;
		private class_287 builder;

		/**
		 * Creates a dedicated buffer for one render layer.
		 *
		 * @param layer the layer receiving quads
		 * @param bufferBytes the initial allocation size
		 */
		public Batch(class_1921 layer, int bufferBytes) {
			this.layer = layer;
			this.allocator = new class_9799(bufferBytes);
		}

		/** Begin-or-reuse within this Batch's own buffer. */
		public class_4588 begin() {
			// Repeated begin calls return the same builder, so quads accumulate until draw. After
			// a draw the next begin starts a fresh builder in the same allocator.
			if (builder == null) {
				builder = new class_287(allocator, layer.method_23033(), layer.method_23031());
			}
			return builder;
		}

		/**
		 * Returns whether this Batch contains unflushed quads.
		 *
		 * @return whether {@link #draw()} has work to flush
		 */
		public boolean active() {
			return builder != null;
		}

		/** Draws the buffered quads now, then resets. */
		public void draw() {
			if (builder == null) return;
			class_287 b = builder;
			// The builder is cleared before building, so a throwing build or draw still leaves the
			// Batch reset.
			builder = null;
			class_9801 built = b.method_60794();
			if (built != null) {
				try {
					Mc.drawInWorld(layer, built);
				} finally {
					// The built buffer is closed even if the draw throws.
					built.close();
				}
			}
		}
	}

	/**
	 * Camera-facing quad rotated by {@code rot} radians around the view axis.
	 *
	 * @param buf vertex target
	 * @param u0 texture u min
	 * @param v0 texture v upper
	 * @param u1 texture u max
	 * @param v1 texture v lower
	 * @param argb packed ARGB colour
	 */
	public static void billboard(class_4588 buf, float ax, float ay, float az,
								 float size, float rot,
								 float u0, float v0, float u1, float v1, int argb) {
		// rotate the camera right/up basis about the view axis
		float c = (float) Math.cos(rot) * size;
		// size is a half-width. With rot = 0 and size 0.5, the corners sit at ±0.5 along right and
		// up, making a quad 1 unit across.
		float s = (float) Math.sin(rot) * size;
		float rx = RIGHT.x * c + UP.x * s;
		float ry = RIGHT.y * c + UP.y * s;
		float rz = RIGHT.z * c + UP.z * s;
		float ux = UP.x * c - RIGHT.x * s;
		float uy = UP.y * c - RIGHT.y * s;
		float uz = UP.z * c - RIGHT.z * s;
		// Corners are emitted bottom-left, top-left, top-right, bottom-right, with v0 on the top
		// edge.
		buf.method_22912(ax - rx - ux, ay - ry - uy, az - rz - uz).method_22913(u0, v1).method_39415(argb);
		buf.method_22912(ax - rx + ux, ay - ry + uy, az - rz + uz).method_22913(u0, v0).method_39415(argb);
		buf.method_22912(ax + rx + ux, ay + ry + uy, az + rz + uz).method_22913(u1, v0).method_39415(argb);
		buf.method_22912(ax + rx - ux, ay + ry - uy, az + rz - uz).method_22913(u1, v1).method_39415(argb);
	}

	// FLAT - horizontal quad in the XZ plane at height ay, rotated by rot radians.
	public static void flat(class_4588 buf, float ax, float ay, float az,
								float size, float rot,
								float u0, float v0, float u1, float v1, int argb) {
		float c = (float) Math.cos(rot) * size;
		float s = (float) Math.sin(rot) * size;
		// With rot = 0 and size 1, the corners in (x, z) are (-1,-1), (-1,1), (1,1), (1,-1): a
		// 2-unit square centred on (ax, az).
		buf.method_22912(ax - c + s, ay, az - s - c).method_22913(u0, v0).method_39415(argb); // -c+s,-s-c
		buf.method_22912(ax - c - s, ay, az - s + c).method_22913(u0, v1).method_39415(argb); // -c-s,-s+c
		buf.method_22912(ax + c - s, ay, az + s + c).method_22913(u1, v1).method_39415(argb); // +c-s,+s+c
		buf.method_22912(ax + c + s, ay, az + s - c).method_22913(u1, v0).method_39415(argb); // +c+s,+s-c
	}

	// STREAK - camera-facing elongated quad spanning x0->x1, with a colour per end.
	public static void streak(class_4588 buf,
								  float x0, float y0, float z0, float x1, float y1, float z1,
								  float spread,
								  float u0, float v0, float u1, float v1, int argb0, int argb1) {
		float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
		// perpendicular = cross(segment, toCamera); coordinates are camera-relative,
		// so toCamera is the negated midpoint.
		float mx = (x0 + x1) * 0.5f, my = (y0 + y1) * 0.5f, mz = (z0 + z1) * 0.5f;
		// Coordinates are camera-relative, so the negated midpoint points at the camera. The cross
		// product is perpendicular to both the segment and the view direction.
		float nx = dy * -mz - dz * -my;   // cross(seg, toCam)
		float ny = dz * -mx - dx * -mz;
		float nz = dx * -my - dy * -mx;
		float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		// A segment pointing straight at the camera, or a zero-length one, has no usable
		// perpendicular and emits nothing.
		if (l < 1e-6f) return;
		// The normal is scaled to length spread, so the streak is 2 * spread wide. For example,
		// spread 0.1 gives 0.2.
		float k = spread / l;
		nx *= k;
		ny *= k;
		nz *= k;
		buf.method_22912(x0 - nx, y0 - ny, z0 - nz).method_22913(u0, v0).method_39415(argb0);
		buf.method_22912(x0 + nx, y0 + ny, z0 + nz).method_22913(u0, v1).method_39415(argb0);
		buf.method_22912(x1 + nx, y1 + ny, z1 + nz).method_22913(u1, v1).method_39415(argb1);
		buf.method_22912(x1 - nx, y1 - ny, z1 - nz).method_22913(u1, v0).method_39415(argb1);
	}

	/**
	 * One camera-facing ribbon segment from the previous point to the current one.
	 * The quad extends {@code wPrev} and {@code wCur} to each side at its two ends,
	 * with u running -1..1 across the ribbon and v taken from {@code vPrev}/{@code vCur}.
	 */
	public static void ribbonSegment(class_4588 buf, float px, float py, float pz,
									 float cx, float cy, float cz,
									 float wPrev, float wCur, int cPrev, int cCur,
									 float vPrev, float vCur) {
		float dx = cx - px, dy = cy - py, dz = cz - pz;
		// perpendicular = cross(segment, toCamera); toCamera is the negated midpoint
		// because coordinates are camera-relative.
		float mx = (px + cx) * 0.5f, my = (py + cy) * 0.5f, mz = (pz + cz) * 0.5f;
		float nx = dy * -mz - dz * -my;   // cross(seg, toCam)
		float ny = dz * -mx - dx * -mz;
		float nz = dx * -my - dy * -mx;
		float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		if (len < 1e-6f) return; // degenerate segment
		// Unlike streak, the normal is normalised to unit length here so each end can apply its
		// own width. The quad is 2 * wPrev wide at the previous point and 2 * wCur at the current
		// one.
		nx /= len; ny /= len; nz /= len;
		buf.method_22912(px - nx * wPrev, py - ny * wPrev, pz - nz * wPrev).method_22913(-1, vPrev).method_39415(cPrev);
		buf.method_22912(px + nx * wPrev, py + ny * wPrev, pz + nz * wPrev).method_22913(1, vPrev).method_39415(cPrev);
		buf.method_22912(cx + nx * wCur, cy + ny * wCur, cz + nz * wCur).method_22913(1, vCur).method_39415(cCur);
		buf.method_22912(cx - nx * wCur, cy - ny * wCur, cz - nz * wCur).method_22913(-1, vCur).method_39415(cCur);
	}

	/**
	 * Builds a cylinder band of position/colour quads.
	 *
	 * @param buf vertex target
	 * @param x center x
	 * @param y center y
	 * @param z center z
	 * @param radius side radius
	 * @param y0 lower height
	 * @param y1 upper height
	 * @param sides side count
	 * @param c0 bottom ARGB
	 * @param c1 top ARGB
	 */
	public static void ringBand(class_4588 buf, float x, float y, float z,
								float radius, float y0, float y1, int sides,
								int c0, int c1) {
		// A sides value of zero or less emits nothing. With sides 4 the edges run 0 to 90, 90 to
		// 180, 180 to 270 and 270 to 360 degrees.
		for (int i = 0; i < sides; i++) {
			// Angles are computed from i rather than accumulated, so the last edge ends at exactly
			// 2π. y0 and y1 are offsets from y.
			double a0 = Math.PI * 2 * i / sides;
			double a1 = Math.PI * 2 * (i + 1) / sides;
			float xa = x + (float) Math.cos(a0) * radius, za = z + (float) Math.sin(a0) * radius;
			float xb = x + (float) Math.cos(a1) * radius, zb = z + (float) Math.sin(a1) * radius;
			buf.method_22912(xa, y + y0, za).method_39415(c0);
			buf.method_22912(xa, y + y1, za).method_39415(c1);
			buf.method_22912(xb, y + y1, zb).method_39415(c1);
			buf.method_22912(xb, y + y0, zb).method_39415(c0);
		}
	}
}
