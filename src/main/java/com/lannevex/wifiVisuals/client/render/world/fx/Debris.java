package com.lannevex.wifiVisuals.client.render.world.fx;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.render.world.SkyState;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_638;

/**
 * Debris with a tiny gravity world: oriented sprite discs, thin plates,
 * cubes and glowing orbs. Each piece flies ballistically, collides with
 * terrain, can come to rest on the ground, and shrinks away at the end of
 * its life. Pieces aloft with a trail draw fading glow puffs.
 *
 * <p>Spawned through {@link #spawn(Kind)} which returns a mutable builder.
 * All rendering is buffered per pass (solid / alpha sprite / add glow) by
 * {@link #render()}, which must run every frame (it also integrates physics).
 */
@Environment(EnvType.CLIENT)
public final class Debris {
	/**
	 * The cap counts live and pending pieces together.
	 */
	private static final int MAX = 1400;

	private Debris() {
	}

	/** Shape the debris piece renders as. */
	@Environment(EnvType.CLIENT)
	public enum Kind {
		/** Solid box of the piece size. */
		CUBE,
		/** Solid box flattened by the thickness. */
		PLATE,
		/** Flat oriented sprite quad. */
		DISC,
		/** Glowing billboard orb. */
		ORB
	}

	/** A single piece of debris with all physics knobs; configure via the builder methods. */
	@Environment(EnvType.CLIENT)
	public static final class Piece {
		Kind kind = Kind.CUBE;
		/** render/physics world position */
		double x;
		double y;
		double z;
		/** velocity blocks/s */
		float vx;
		float vy;
		float vz;
		/** base size blocks */
		float size = 0.05F;
		/** normal-axis scale for PLATE */
		float thickness = 0.2F;
		/** side-axis stretch for CUBE/PLATE */
		float aspect = 1.0F;
		/** current orientation radians */
		float yaw;
		float tilt;
		/** orientation spin radians/sec */
		float yawSpin;
		float tiltSpin;
		float gravity = 22.0F;
		/** restitution 0..1 */
		float bounce = 0.42F;
		/** ground slide damping */
		float friction = 7.0F;
		/** air drag coefficient (exp decay) */
		float airDrag = 0.4F;
		/** air flutter/float strength */
		float flutter;
		/** seconds alive */
		float life;
		/** seconds until gone */
		float maxLife = 4.0F;
		int color = 0xFFFFFFFF;
		/** sprite drawn for DISC pieces */
		Sprite sprite = Sprite.DISC;
		/** render fullbright */
		boolean glow;
		/** leave a fading Fx glow trail while flying */
		boolean trail;
		boolean grounded;
		/** smoothed sampled block+sky brightness */
		float light = 1.0F;
		float seed;
		float trailTimer;

		public Piece at(double x, double y, double z) {
			this.x = x;
			this.y = y;
			this.z = z;

			return this;
		}

		public Piece vel(double x, double y, double z) {
			this.vx = (float) x;
			this.vy = (float) y;
			this.vz = (float) z;

			return this;
		}

		public Piece size(float s) {
			this.size = s;

			return this;
		}

		public Piece thickness(float t) {
			this.thickness = t;

			return this;
		}

		public Piece aspect(float a) {
			this.aspect = a;

			return this;
		}

		public Piece color(int c) {
			this.color = c;

			return this;
		}

		public Piece life(float seconds) {
			// Lifetimes shorter than 0.3 s are raised to 0.3 s.
			this.maxLife = Math.max(0.3F, seconds);

			return this;
		}

		public Piece gravity(float g) {
			this.gravity = g;

			return this;
		}

		public Piece bounce(float b) {
			this.bounce = b;

			return this;
		}

		public Piece friction(float f) {
			this.friction = f;

			return this;
		}

		public Piece airDrag(float d) {
			this.airDrag = d;

			return this;
		}

		public Piece flutter(float f) {
			this.flutter = f;

			return this;
		}

		public Piece sprite(Sprite s) {
			this.sprite = s;

			return this;
		}

		public Piece glow() {
			this.glow = true;

			return this;
		}

		public Piece trail() {
			this.trail = true;

			return this;
		}

		public Piece spin(float yawSpin, float tiltSpin) {
			this.yawSpin = yawSpin;
			this.tiltSpin = tiltSpin;

			return this;
		}
	}

	/**
	 * Not final, so swap() can exchange them with a Store's lists.
	 */
	private static List<Piece> LIVE = new ArrayList<>(512);
	/**
	 * Spawns wait here until the next render(), so LIVE never changes while render() loops over
	 * it.
	 */
	private static List<Piece> PENDING = new ArrayList<>();

	/** A swappable pair of debris lists. */
	@Environment(EnvType.CLIENT)
	static final class Store {
		List<Piece> live = new ArrayList<>();
		List<Piece> pending = new ArrayList<>();
	}

	/** Exchanges the active debris lists with the store's lists. */
	static void swap(Store s) {
		// Swaps the list references; no pieces are copied.
		List<Piece> l = LIVE;
		List<Piece> p = PENDING;

		LIVE = s.live;
		PENDING = s.pending;
		s.live = l;
		s.pending = p;
	}

	private static final Random RANDOM = new Random();
	private static final class_2338.class_2339 MUT = new class_2338.class_2339();

	private static WorldDraw.Batch solid;
	private static WorldDraw.Batch sprites;
	private static WorldDraw.Batch glows;

	/**
	 * Spawns a debris piece. The returned {@link Piece} builder is mutable
	 * and is picked up by the next {@link #render} call. Once the cap is
	 * reached the piece is still returned but never added.
	 *
	 * @param kind the piece shape
	 * @return the new piece builder
	 */
	public static Piece spawn(Kind kind) {
		Piece p = new Piece();

		p.kind = kind;
		// The seed gives each piece its own phase for the flutter drift and the orb pulse.
		p.seed = RANDOM.nextFloat() * 100.0F;
		p.yaw = RANDOM.nextFloat() * 6.283F;
		p.tilt = RANDOM.nextFloat() * 6.283F;
		// random default spin, callers may override
		p.yawSpin = (RANDOM.nextFloat() - 0.5F) * 10.0F;
		p.tiltSpin = (RANDOM.nextFloat() - 0.5F) * 26.0F;

		// Once the cap is reached, the caller can still configure the piece, but it is never
		// simulated or drawn.
		if (LIVE.size() + PENDING.size() < MAX) PENDING.add(p);

		return p;
	}

	/** Live debris count. */
	public static int count() {
		return LIVE.size();
	}

	/** Purge all debris. */
	public static void clear() {
		LIVE.clear();
		PENDING.clear();
	}

	/** Top Y of the solid block containing (x,y,z), or NaN. Terrain only, piles don't stack. */
	private static double solidTop(class_638 world, double x, double y, double z) {
		// Preview scenes collide only with the scene floor, never with world blocks.
		if (Scene.preview()) return Scene.floorTop(y);

		// MUT is shared by every probe and by the light sampling, so each call overwrites it.
		MUT.method_10102(Math.floor(x), Math.floor(y), Math.floor(z));

		class_2680 state = world.method_8320(MUT);

		if (state.method_26215()) return Double.NaN;

		class_265 shape = state.method_26220(world, MUT);

		if (shape.method_1110()) return Double.NaN;

		class_238 box = shape.method_1107();
		double lx = x - MUT.method_10263();
		double ly = y - MUT.method_10264();
		double lz = z - MUT.method_10260();

		// The bounds are tested in block-local coordinates and include the edges, so a point
		// exactly on a face counts as inside.
		if (!(lx < box.field_1323) && !(lx > box.field_1320) && !(ly < box.field_1322) && !(ly > box.field_1325)
				&& !(lz < box.field_1321) && !(lz > box.field_1324)) {
			return MUT.method_10264() + box.field_1325;
		}

		return Double.NaN;
	}

	private static boolean solid(class_638 world, double x, double y, double z) {
		return !Double.isNaN(solidTop(world, x, y, z));
	}

	private static void step(class_638 world, Piece p, float dt) {
		// collision footprint for each kind, cheap box half-extent
		float radius = (p.kind == Kind.CUBE || p.kind == Kind.ORB) ? p.size : p.size * 0.35F;

		if (p.grounded) {
			// The probe sits 0.03 below the resting bottom; when support is lost, the piece falls
			// again.
			if (!solid(world, p.x, p.y - radius - 0.03, p.z)) {
				p.grounded = false;
			} else {
				// resting: bleed horizontal speed, stay put
				float f = (float) Math.exp(-p.friction * dt);

				p.vx *= f;
				p.vz *= f;
				p.vy = 0.0F;
			}
		}

		if (!p.grounded) {
			p.vy -= p.gravity * dt;

			// horizontal air drag
			float drag = (float) Math.exp(-p.airDrag * dt);

			p.vx *= drag;
			p.vz *= drag;

			if (p.flutter > 0.0F) {
				// light debris floats down and drifts
				p.vy = Math.max(p.vy, -1.1F - p.flutter * 0.4F);
				p.vx += (float) Math.sin(p.seed + p.life * 5.0) * p.flutter * dt * 3.0F;
				p.vz += (float) Math.cos(p.seed * 1.7 + p.life * 4.3) * p.flutter * dt * 3.0F;
			}
		}

		// horizontal axes first (wall bounce), then vertical
		double nx = p.x + p.vx * dt;

		if (p.vx != 0.0F && solid(world, nx + Math.signum(p.vx) * radius, p.y, p.z)) {
			p.vx = -p.vx * p.bounce * 0.7F;
			p.yawSpin = -p.yawSpin * 0.6F;
		} else {
			p.x = nx;
		}

		double nz = p.z + p.vz * dt;

		if (p.vz != 0.0F && solid(world, p.x, p.y, nz + Math.signum(p.vz) * radius)) {
			p.vz = -p.vz * p.bounce * 0.7F;
			p.yawSpin = -p.yawSpin * 0.6F;
		} else {
			p.z = nz;
		}

		// Grounded pieces keep their Y fixed; only horizontal sliding moves them.
		if (!p.grounded) {
			double ny = p.y + p.vy * dt;

			if (p.vy < 0.0F) {
				double top = solidTop(world, p.x, ny - radius, p.z);

				if (!Double.isNaN(top)) {
					// Placing the piece 0.002 above the surface keeps the grounded probe, 0.03
					// lower, inside the block.
					ny = top + radius + 0.002;

					float impact = -p.vy;

					// At the default bounce of 0.42, impacts slower than about 3.1 blocks/s stop
					// the piece instead of bouncing it.
					if (impact * p.bounce < 1.3F) {
						// too slow to bounce again: come to rest
						p.vy = 0.0F;
						p.grounded = true;
					} else {
						p.vy = impact * p.bounce;
						p.tiltSpin *= 0.6F;
					}

					// scrub horizontal speed on floor contact
					p.vx *= 0.72F;
					p.vz *= 0.72F;
				}
			} else if (p.vy > 0.0F && solid(world, p.x, ny + radius, p.z)) {
				// On hitting a ceiling, the piece stays where it was and falls back at 30% of its
				// speed.
				ny = p.y;
				p.vy = -p.vy * 0.3F;
			}

			p.y = ny;
		}

		if (p.grounded) {
			// ground roll: yaw spin scales with sliding speed
			float speed = (float) Math.sqrt(p.vx * p.vx + p.vz * p.vz);

			// cubes settle on quarter turns, other pieces on half turns
			float halfTurn = p.kind == Kind.CUBE ? (float) (Math.PI / 2.0) : 3.1415927F;
			// Rounds the tilt to the nearest resting angle. At 1/60 s, each step closes about 21%
			// of the gap.
			float settle = Math.round(p.tilt / halfTurn) * halfTurn;

			p.tilt += (settle - p.tilt) * (1.0F - (float) Math.exp(-14.0F * dt));
			// Yaw spin reaches full rate at a slide speed of about 1.67 blocks/s.
			p.yaw += p.yawSpin * dt * Math.min(1.0F, speed * 0.6F);
		} else {
			p.yaw += p.yawSpin * dt;
			p.tilt += p.tiltSpin * dt;
		}
	}

	/** Renders all live debris and runs physics; call every frame. */
	public static void render() {
		class_310 mc = class_310.method_1551();

		// Pending pieces are merged even when there is no world to simulate in.
		if (!PENDING.isEmpty()) {
			LIVE.addAll(PENDING);
			PENDING.clear();
		}

		if (LIVE.isEmpty() || mc.field_1687 == null) return;

		boolean preview = Scene.preview();
		// paused scenes freeze physics and lighting
		float frame = Scene.paused() ? 0.0F : Math.min(Frame.delta(), 0.1F);
		// substep long frames so collisions stay stable
		int steps = frame > 0.034F ? 3 : (frame > 0.017F ? 2 : 1);
		float dt = frame / steps;
		class_638 world = mc.field_1687;

		// Iterates backwards because removal moves the last piece into slot i. That piece was
		// already visited, so nothing is skipped or stepped twice, but the order is not kept.
		for (int i = LIVE.size() - 1; i >= 0; i--) {
			Piece p = LIVE.get(i);

			p.life += frame;

			// The age check comes before stepping. Pieces also die 8 blocks below the world or
			// preview floor.
			if (p.life >= p.maxLife || p.y < (preview ? Scene.current().floorY : world.method_31607()) - 8.0) {
				LIVE.set(i, LIVE.get(LIVE.size() - 1));
				LIVE.remove(LIVE.size() - 1);

				continue;
			}

			if (frame > 0.0F) {
				for (int s = 0; s < steps; s++) step(world, p, dt);

				if (preview) {
					p.light = 1.0F;
				} else if (!p.glow && ((int) (p.life * 5.0F) != (int) ((p.life - frame) * 5.0F) || p.life == frame)) {
					// brightness sample on the first tick and ~5 times a second, smoothed
					MUT.method_10102(Math.floor(p.x), Math.floor(p.y + 0.2), Math.floor(p.z));

					int block = world.method_8314(class_1944.field_9282, MUT);
					int sky = world.method_8314(class_1944.field_9284, MUT);
					// Night removes up to 72% of the sky light. The target spans 0.3 (dark) to 1.0
					// (level 15).
					float skyFactor = sky * (1.0F - 0.72F * SkyState.night());
					float target = 0.3F + 0.7F * Math.max(block, skyFactor) / 15.0F;

					// The first sample sets the light directly; later samples close half the gap.
					p.light = p.life == frame ? target : p.light + (target - p.light) * 0.5F;
				}

				if (p.trail && !p.grounded) {
					// airborne trail pieces leave glow puffs at a fixed interval
					p.trailTimer -= frame;

					if (p.trailTimer <= 0.0F) {
						// Emits at most one puff per frame, so at low frame rates puffs come less
						// often than every 0.022 s.
						p.trailTimer = 0.022F;
						Fx.spawn().at(p.x, p.y, p.z).sprite(Sprite.GLOW)
								.size(p.size * 1.6F, 0.0F).life(0.28F).color(Colors.fade(p.color, 0.55F))
								.fade(0.0F, 1.0F).drag(1.0F);
					}
				}
			}
		}

		if (LIVE.isEmpty()) return;

		WorldDraw.beginFrame();

		// The batches are created on the first frame that has debris to draw.
		if (solid == null) {
			solid = new WorldDraw.Batch(WorldPipelines.COLOR_ALPHA_LAYER, 65536);
			sprites = new WorldDraw.Batch(WorldPipelines.FX_ALPHA_LAYER, 16384);
			glows = new WorldDraw.Batch(WorldPipelines.FX_ADD_LAYER, 16384);
		}

		class_243 cam = WorldDraw.camera();
		class_4588 ss = null;
		class_4588 sa = null;
		class_4588 sg = null;

		for (Piece p : LIVE) {
			float dxc = (float) (p.x - cam.field_1352);
			float dyc = (float) (p.y - cam.field_1351);
			float dzc = (float) (p.z - cam.field_1350);

			// Compares squared distances; pieces more than 96 blocks from the camera are skipped.
			if (dxc * dxc + dyc * dyc + dzc * dzc > 96.0F * 96.0F) continue;

			// grow in over 60 ms, shrink out over the last 0.5 s
			float age = p.life / 0.06F;
			float left = (p.maxLife - p.life) / 0.5F;
			float fade = Math.min(1.0F, age) * Math.min(1.0F, left);
			float scale = p.size * fade;

			if (scale <= 0.0005F) continue;

			float light = p.glow ? 1.0F : p.light;
			// orientation basis: heading f, normal u, side r
			float yc = (float) Math.cos(p.yaw);
			float ys = (float) Math.sin(p.yaw);
			float cp = (float) Math.cos(p.tilt);
			float sp = (float) Math.sin(p.tilt);
			float fx = yc;
			float fy = 0.0F;
			float fz = ys;
			// f is horizontal and u is tilted around f; both are unit length and perpendicular to
			// each other, so r = f × u completes an orthonormal basis.
			float ux = -ys * sp;
			float uy = cp;
			float uz = yc * sp;
			float rx = fy * uz - fz * uy;
			float ry = fz * ux - fx * uz;
			float rz = fx * uy - fy * ux;

			switch (p.kind) {
				case CUBE, PLATE -> {
					if (ss == null) ss = solid.begin();

					// plates are flattened along the normal axis
					float t = p.kind == Kind.PLATE ? scale * p.thickness : scale;
					// aspect stretches the side axis
					float au = scale * p.aspect;

					box(ss, dxc, dyc, dzc, fx * scale, fy * scale, fz * scale,
							ux * t, uy * t, uz * t, rx * au, ry * au, rz * au, p.color, light, p.glow);

					if (p.glow) {
						if (sg == null) sg = glows.begin();

						WorldDraw.billboard(sg, dxc, dyc, dzc, scale * 3.2F, 0.0F,
								Sprite.GLOW.u0(), Sprite.GLOW.v0(), Sprite.GLOW.u1(), Sprite.GLOW.v1(),
								Colors.fade(p.color, 0.3F));
					}
				}
				case DISC -> {
					if (sa == null) sa = sprites.begin();

					// whiten discs that face the camera
					float glint = (float) Math.pow(
							Math.abs(ux * dxc + uy * dyc + uz * dzc) / (float) Math.sqrt(dxc * dxc + dyc * dyc + dzc * dzc + 1e-6F),
							6.0) * 0.45F;
					// Flat discs get the full light; upright ones get 0.62 of it.
					float shade = light * (0.62F + 0.38F * Math.abs(uy));
					int tint = Colors.brightness(p.color, shade);

					tint = Colors.mixWhite(tint, glint);

					Sprite s = p.sprite;
					// lift grounded discs slightly so they don't z-fight with the ground
					float lift = p.grounded ? 0.004F : 0.0F;

					sa.method_22912(dxc - fx * scale - rx * scale, dyc - fy * scale - ry * scale + lift, dzc - fz * scale - rz * scale)
							.method_22913(s.u0(), s.v1()).method_39415(tint);
					sa.method_22912(dxc - fx * scale + rx * scale, dyc - fy * scale + ry * scale + lift, dzc - fz * scale + rz * scale)
							.method_22913(s.u0(), s.v0()).method_39415(tint);
					sa.method_22912(dxc + fx * scale + rx * scale, dyc + fy * scale + ry * scale + lift, dzc + fz * scale + rz * scale)
							.method_22913(s.u1(), s.v0()).method_39415(tint);
					sa.method_22912(dxc + fx * scale - rx * scale, dyc + fy * scale - ry * scale + lift, dzc + fz * scale - rz * scale)
							.method_22913(s.u1(), s.v1()).method_39415(tint);

					if (p.glow) {
						if (sg == null) sg = glows.begin();

						WorldDraw.billboard(sg, dxc, dyc, dzc, scale * 2.4F, 0.0F,
								Sprite.GLOW.u0(), Sprite.GLOW.v0(), Sprite.GLOW.u1(), Sprite.GLOW.v1(),
								Colors.fade(p.color, 0.28F));
					}
				}
				case ORB -> {
					if (sg == null) sg = glows.begin();

					// The pulse stays between 0.85 and 1.0, at about 1.43 Hz.
					float pulse = 0.85F + 0.15F * (float) Math.sin(p.seed + p.life * 9.0F);

					WorldDraw.billboard(sg, dxc, dyc, dzc, scale * 3.4F * pulse, 0.0F,
							Sprite.GLOW.u0(), Sprite.GLOW.v0(), Sprite.GLOW.u1(), Sprite.GLOW.v1(),
							Colors.fade(p.color, 0.55F));
					WorldDraw.billboard(sg, dxc, dyc, dzc, scale * 1.15F, 0.0F,
							Sprite.CORE.u0(), Sprite.CORE.v0(), Sprite.CORE.u1(), Sprite.CORE.v1(),
							Colors.mixWhite(p.color, 0.6F));
				}
			}
		}

		// Only batches that were begun this frame are drawn.
		if (ss != null) solid.draw();
		if (sa != null) sprites.draw();
		if (sg != null) glows.draw();
	}

	/** An oriented box from its center and three half-extent axes. */
	private static void box(class_4588 vc, float cx, float cy, float cz,
							float ax, float ay, float az, float bx, float by, float bz,
							float dx, float dy, float dz, int color, float light, boolean glow) {
		// Opposite faces swap their two edge axes, which reverses the vertex order to match the
		// flipped normal.
		face(vc, cx, cy, cz, ax, ay, az, bx, by, bz, dx, dy, dz, color, light, glow);
		face(vc, cx, cy, cz, -ax, -ay, -az, dx, dy, dz, bx, by, bz, color, light, glow);
		face(vc, cx, cy, cz, bx, by, bz, dx, dy, dz, ax, ay, az, color, light, glow);
		face(vc, cx, cy, cz, -bx, -by, -bz, ax, ay, az, dx, dy, dz, color, light, glow);
		face(vc, cx, cy, cz, dx, dy, dz, ax, ay, az, bx, by, bz, color, light, glow);
		face(vc, cx, cy, cz, -dx, -dy, -dz, bx, by, bz, ax, ay, az, color, light, glow);
	}

	private static void face(class_4588 vc, float cx, float cy, float cz,
							 float nx, float ny, float nz, float ux, float uy, float uz,
							 float vx, float vy, float vz, int color, float light, boolean glow) {
		float fx = cx + nx;
		float fy = cy + ny;
		float fz = cz + nz;

		// cull faces whose outward normal points away from the camera at the origin
		if (fx * nx + fy * ny + fz * nz >= 0.0F) return;

		// directional shading baked into the tint (no lightmap needed)
		float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-6F;
		float ny2 = ny / len;
		// up 1.0, x sides 0.82, z sides 0.66, bottom 0.5
		float shade = Math.abs(nx / len) * 0.82F + Math.abs(nz / len) * 0.66F;

		// Blends by the vertical part of the normal: straight up gives 1.0, straight down gives
		// 0.5, and an x side stays at 0.82.
		shade = ny2 > 0.0F ? shade * (1.0F - ny2) + ny2 : shade * (1.0F + ny2) - ny2 * 0.5F;
		// Glowing faces ignore the sampled light and stay between 0.75 and 1.0; other faces span
		// 0.35 to 1.0, scaled by the light.
		shade = glow ? 0.75F + 0.25F * shade : (0.35F + 0.65F * shade) * light;

		int tint = Colors.brightness(color, shade);

		vc.method_22912(fx - ux - vx, fy - uy - vy, fz - uz - vz).method_39415(tint);
		vc.method_22912(fx - ux + vx, fy - uy + vy, fz - uz + vz).method_39415(tint);
		vc.method_22912(fx + ux + vx, fy + uy + vy, fz + uz + vz).method_39415(tint);
		vc.method_22912(fx + ux - vx, fy + uy - vy, fz + uz - vz).method_39415(tint);
	}
}
