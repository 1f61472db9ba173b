/*
 * Spawns small sprite particles inside an entity's bounding box when the player attacks it, then
 * ages, moves and draws them every world-render frame. onAttack fills the list returned by
 * particles() and caps it at 600 entries. renderWorld advances each particle by frame time and
 * runs fixed 20-per-second physics steps with block collision. It then removes expired particles
 * and emits billboards into additive or alpha-blended batches, using the x-ray layer batches when
 * through_walls is on. The four static batches are created on the first draw and shared by every
 * instance.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_4588;

@Environment(EnvType.CLIENT)
public class HitParticles extends com.lannevex.wifiVisuals.client.core.module.Module {

    /**
     * "mix" picks one of the four kinds at random for each particle. "dreamy" sets kind, colour
     * and size through dreamy(). Any other value, including "stars", falls to STAR.
     */
    public final ModeSetting shape = add(new ModeSetting(
            "shape", "stars", "stars", "hearts", "dots", "sparks", "mix", "dreamy"));
    public final ColorSetting color = add(new ColorSetting("color", 0xFFFFFFFF, true));
    public final NumberSetting count = add(new NumberSetting("count", 14.0, 2.0, 40.0, 1.0));
    public final NumberSetting size = add(new NumberSetting("size", 1.0, 0.3, 2.5, 0.05));
    public final NumberSetting life = add(new NumberSetting("lifetime", 1.4, 0.3, 4.0, 0.1).unit("s"));
    public final NumberSetting velocity = add(new NumberSetting("force", 1.0, 0.2, 3.0, 0.05));
    public final BoolSetting physics = add(new BoolSetting("physics", true));
    public final BoolSetting glow = add(new BoolSetting("glow", true));
    public final BoolSetting throughWalls = add(new BoolSetting("through_walls", false));

    /**
     * Kind ids double as indices into SPRITES, so their order must match that array. "mix" relies
     * on them being 0 to 3.
     */
    private static final int STAR = 0;
    private static final int HEART = 1;
    private static final int DOT = 2;
    private static final int SPARK = 3;

    /** indexed by kind: STAR, HEART, DOT, SPARK */
    private static final Sprite[] SPRITES = {Sprite.STAR, Sprite.HEART, Sprite.GLOW, Sprite.SPARK};

    @Environment(EnvType.CLIENT)
    private static final class Particle {
        double x, y, z;
        double px, py, pz;   // previous tick position (interpolated in world render)
        double vx, vy, vz;
        /**
         * age and max are in seconds of particle time, and a particle is removed once age reaches
         * max.
         */
        float age, max;
        float size;
        float rot, spin;
        int color;
        int kind;
    }

    private final Scene.Local<List<Particle>> particleLists =
            Scene.local(ArrayList::new);

    private List<Particle> particles() {
        return particleLists.get();
    }
    private final Random random = new Random();
    /**
     * One mutable position is reused by every solid() call, so solid() writes shared state.
     */
    private final class_2338.class_2339 mut = new class_2338.class_2339();

    public HitParticles() {
        super("hit_particles", Category.ENTITY, "particles");
    }

    @Override
    public String suffix() {
        return shape.modeName(shape.get());
    }

    @Override
    public void onDisable() {
        // Clearing here keeps stale particles from resuming when the module is enabled again.
        particles().clear();
    }

    @Override
    public Play preview() {
        return Plays.hits(this);
    }

    @Override
    public void onAttack(class_1297 target) {
        // Targets that are not class_1309 spawn nothing.
        if (!(target instanceof class_1309)) return;
        class_238 box = target.method_5829();

        List<Particle> particles = particles();
        int total = count.i();
        for (int i = 0; i < total; i++) {
            Particle p = new Particle();
            // Each axis picks a fraction of the box span: 0.2 to 0.8 horizontally and 0.3 to 0.9
            // vertically, so spawns sit off the edges and lean upward. A box spanning x 0 to 0.6
            // gives x between 0.12 and 0.48.
            p.x = box.field_1323 + (box.field_1320 - box.field_1323) * (0.2 + random.nextDouble() * 0.6);
            p.y = box.field_1322 + (box.field_1325 - box.field_1322) * (0.3 + random.nextDouble() * 0.6);
            p.z = box.field_1321 + (box.field_1324 - box.field_1321) * (0.2 + random.nextDouble() * 0.6);
            // Previous position equals the current one, so the first interpolated frame doesn't
            // streak from the origin.
            p.px = p.x; p.py = p.y; p.pz = p.z;

            double ang = random.nextDouble() * Math.PI * 2;
            // Horizontal speed is 0.06 to 0.20 per step in a random direction. Upward speed is
            // 0.05 to 0.21. Both are scaled by force.
            double speed = (0.06 + random.nextDouble() * 0.14) * velocity.d();
            p.vx = Math.cos(ang) * speed;
            p.vz = Math.sin(ang) * speed;
            p.vy = (0.05 + random.nextDouble() * 0.16) * velocity.d();

            // Lifetime is 70% to 130% of the setting, so 1.4 s gives 0.98 to 1.82 s. Base size is
            // 0.08 to 0.15 times the size setting.
            p.max = (float) (life.d() * (0.7 + random.nextDouble() * 0.6));
            p.size = (float) ((0.08 + random.nextDouble() * 0.07) * size.d());
            p.rot = random.nextFloat() * 6.28f;
            // Spin is -3 to 3 radians per second and is applied with frame time in renderWorld.
            p.spin = (random.nextFloat() - 0.5f) * 6f;
            p.color = color.color(random.nextFloat());

            // dreamy() replaces the colour just picked, and the kind switch is skipped.
            if (shape.is("dreamy")) {
                dreamy(p);
                particles.add(p);
                continue;
            }
            int kindId;
            switch (shape.get()) {
                case "hearts" -> kindId = HEART;
                case "dots" -> kindId = DOT;
                case "sparks" -> kindId = SPARK;
                case "mix" -> kindId = random.nextInt(4);
                default -> kindId = STAR;
            }
            p.kind = kindId;
            particles.add(p);
        }
        while (particles.size() > 600) particles.remove(0);
    }

    /** a soft mixed dream: pastel colours and bigger hearts */
    private void dreamy(Particle p) {
        // About 40% become hearts at 1.4x size, 35% stars, and 25% stars at 0.9x. Each uses fixed
        // colours instead of the colour setting.
        float roll = random.nextFloat();
        if (roll < 0.4f) {
            p.kind = HEART;
            p.color = random.nextBoolean() ? 0xDDEAE4FF : 0xDDCDE6FF;
            p.size *= 1.4f;
        } else if (roll < 0.75f) {
            p.kind = STAR;
            p.color = 0xFFFF6FCF;
        } else {
            p.kind = STAR;
            p.color = random.nextBoolean() ? 0xFFFFE97A : 0xFFD4F4FF;
            p.size *= 0.9f;
        }
    }

    /**
     * Reports whether the block at the floored coordinates blocks movement, using two block-state
     * checks. Returns false when there is no world.
     */
    private boolean solid(double x, double y, double z) {
        if (mc.field_1687 == null) return false;
        mut.method_10102(Math.floor(x), Math.floor(y), Math.floor(z));
        class_2680 state = mc.field_1687.method_8320(mut);
        return !state.method_26215() && !state.method_26220(mc.field_1687, mut).method_1110();
    }

    /**
     * One physics tick. It records the previous position first so renderWorld can interpolate
     * between ticks.
     */
    private void step(Particle p) {
        p.px = p.x; p.py = p.y; p.pz = p.z;     // record prev for render interp
        if (physics.on()) {
            // Gravity plus drag. Without physics, there is only 10% drag per tick, with no gravity
            // or collision.
            p.vy -= 0.035;
            p.vx *= 0.96;
            p.vz *= 0.96;
            p.vy *= 0.98;

            // Axes are tested one at a time from the old position, so a blocked axis stays put
            // while the others still move. For example, vx 0.1 into a wall becomes -0.05.
            double nx = p.x + p.vx;
            if (solid(nx, p.y, p.z)) {
                p.vx = -p.vx * 0.5;
                nx = p.x;
            }
            double ny = p.y + p.vy;
            if (solid(p.x, ny, p.z)) {
                // A vertical hit also cuts horizontal speed by 20%, so particles slow as they
                // bounce on floors.
                p.vy = -p.vy * 0.45;
                p.vx *= 0.8;
                p.vz *= 0.8;
                ny = p.y;
            }
            double nz = p.z + p.vz;
            if (solid(p.x, p.y, nz)) {
                p.vz = -p.vz * 0.5;
                nz = p.z;
            }
            p.x = nx; p.y = ny; p.z = nz;
        } else {
            p.vx *= 0.9; p.vy *= 0.9; p.vz *= 0.9;
            p.x += p.vx; p.y += p.vy; p.z += p.vz;
        }
    }

    private static WorldDraw.Batch add;
    private static WorldDraw.Batch alpha;
    private static WorldDraw.Batch addXray;
    private static WorldDraw.Batch alphaXray;

    @Override
    public void renderWorld(float tickDelta) {
        // Frame time is capped at 0.1 s and is zero while the scene is paused, which freezes
        // ageing and physics.
        float dt = Scene.paused() ? 0f : Math.min(0.1f, Frame.delta());
        List<Particle> particles = particles();
        if (particles.isEmpty()) return;

        // Physics steps 20 times per second of particle age, not per frame,
        // so motion stays consistent across FPS and halts while paused.
        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            HitParticles.Particle p = it.next();
            float before = p.age;
            p.age += dt;

            // Counts the whole 1/20 s boundaries crossed this frame. Age 0.04 to 0.07 crosses from
            // 0 to 1, giving one step.
            int steps = (int) (p.age * 20) - (int) (before * 20);
            for (int s = 0; s < Math.min(steps, 4); s++) {
                step(p);
            }

            p.rot += p.spin * dt;
            // Expired particles are removed only after their final step.
            if (p.age >= p.max) it.remove();
        }
        if (particles.isEmpty()) return;

        boolean xray = this.throughWalls.on();
        WorldDraw.Batch addB, alphaB;
        // All four batches are created together on first use with a size argument of 16384. The
        // null check on add alone stands for all four.
        if (add == null) {
            add = new WorldDraw.Batch(WorldPipelines.FX_ADD_LAYER, 16384);
            alpha = new WorldDraw.Batch(WorldPipelines.FX_ALPHA_LAYER, 16384);
            addXray = new WorldDraw.Batch(WorldPipelines.FX_ADD_XRAY_LAYER, 16384);
            alphaXray = new WorldDraw.Batch(WorldPipelines.FX_ALPHA_XRAY_LAYER, 16384);
        }
        addB = xray ? addXray : add;
        alphaB = xray ? alphaXray : alpha;
        WorldDraw.beginFrame();

        class_243 cam = WorldDraw.camera();
        class_4588 ab = null, rb = null;
        for (Particle p : particles) {
            // Lerp render position with this tick's physics substep progress
            float alpha2 = (p.age * 20) % 1f;
            float x = (float) (p.px + (p.x - p.px) * alpha2 - cam.field_1352);
            float y = (float) (p.py + (p.y - p.py) * alpha2 - cam.field_1351);
            float z = (float) (p.pz + (p.z - p.pz) * alpha2 - cam.field_1350);

            float t = p.age / p.max;
            // Fade-in reaches full after 1/12 s. Fade-out is linear over the last 40% of life, so
            // t = 0.8 gives 0.5.
            float fadeIn = Math.min(1f, p.age * 12f);
            float fadeOut = t > 0.6f ? 1f - (t - 0.6f) / 0.4f : 1f;
            float a = Math.max(0f, fadeIn * fadeOut);
            // Size grows from 60% to full during fade-in, and dots are drawn at 80%.
            float s = p.size * (p.kind == DOT ? 0.8f : 1f) * (0.6f + 0.4f * fadeIn);
            // Fade multiplies the colour's own alpha rather than replacing it.
            int tint = Colors.withAlpha(p.color, a * Colors.alpha(p.color) / 255f);
            Sprite sprite = SPRITES[p.kind];
            float rot = p.kind == DOT ? 0f : p.rot;

            // Hearts always use the alpha batch. Other kinds go additive only while glow is on.
            boolean additive = glow.on() && p.kind != HEART;
            class_4588 batch;
            if (additive) {
                // Batches are begun only when a particle needs them, and only begun batches are
                // drawn at the end.
                if (ab == null) ab = addB.begin();
                batch = ab;
            } else {
                if (rb == null) rb = alphaB.begin();
                batch = rb;
            }
            WorldDraw.billboard(batch, x, y, z, s, rot,
                    sprite.u0(), sprite.v0(), sprite.u1(), sprite.v1(), tint);
            // Glowing dots get a smaller core sprite on top, tinted halfway toward white.
            if (p.kind == DOT && glow.on()) {
                WorldDraw.billboard(batch, x, y, z, s * 0.4f, 0f,
                        Sprite.CORE.u0(), Sprite.CORE.v0(), Sprite.CORE.u1(), Sprite.CORE.v1(),
                        Colors.mixWhite(tint, 0.5f));
            }
            // Glowing hearts get a 1.6x glow halo at 30% of the faded alpha in the additive batch.
            if (p.kind == HEART && glow.on()) {
                if (ab == null) ab = addB.begin();
                WorldDraw.billboard(ab, x, y, z, s * 1.6f, 0f,
                        Sprite.GLOW.u0(), Sprite.GLOW.v0(), Sprite.GLOW.u1(), Sprite.GLOW.v1(),
                        Colors.withAlpha(p.color, 0.3f * a));
            }
        }
        // The alpha batch is drawn before the additive one.
        if (rb != null) alphaB.draw();
        if (ab != null) addB.draw();
    }
}
