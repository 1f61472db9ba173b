/*
 * Runs the post-effect modules' GPU passes in a fixed order, sharing one set of static frame state
 * between the game's hooks and a preview stage. capture fills that state through frame and
 * rebuilds running, and every later game hook returns at once while running is empty. The two copy
 * hooks fill the terrain and body textures that the world, hand and finish passes read afterwards.
 * Each pass fills DATA through vec, then fx uploads DATA behind the shared matrices and camera.
 * Game hooks go through run, so one exception empties running and keeps it empty until retry.
 */
package com.lannevex.wifiVisuals.client.render.post;

import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.compat.PostGpu;
import com.lannevex.wifiVisuals.client.compat.PostGpu.Bind;
import com.lannevex.wifiVisuals.client.compat.PostGpu.Block;
import com.lannevex.wifiVisuals.client.compat.PostGpu.Tex;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.module.ModuleManager;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.modules.ambience.AmbientParticles;
import com.lannevex.wifiVisuals.client.modules.ambience.Atmosphere;
import com.lannevex.wifiVisuals.client.modules.ambience.Fog;
import com.lannevex.wifiVisuals.client.modules.ambience.WetFloor;
import com.lannevex.wifiVisuals.client.modules.camera.HandShader;
import com.lannevex.wifiVisuals.client.modules.camera.MotionBlur;
import com.lannevex.wifiVisuals.client.modules.entity.EntityGlow;
import com.lannevex.wifiVisuals.client.modules.entity.GlassOutline;
import com.lannevex.wifiVisuals.client.modules.entity.HitWave;
import com.lannevex.wifiVisuals.client.modules.world.ColorGrading;
import com.lannevex.wifiVisuals.client.modules.world.EdgeGlow;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_745;

import org.joml.Matrix4f;

/**
 * Runs the post-effect modules' passes through {@link PostGpu} at fixed points of the game's
 * frame, and of a preview stage's.
 *
 * <p>Game frame: {@link #capture} (world render start) keeps the matrices, updates the enabled
 * modules and picks the ones that draw, preparing the private targets (or freeing them when none
 * does). Terrain and bodies are copied around the entity draw; {@link #afterWorld} runs the world
 * passes, {@link #handRendered} the hand passes and {@link #afterHand} motion blur and the grade.
 * A failing pass stops them all until {@link #retry()}.
 *
 * <p>Every pass but the grade reads the shared FX block: view-projection and its inverse (for
 * camera-relative positions), (width, height, time, partial), the camera position, then
 * {@value #SLOTS} vec4 slots of the pass's own values.
 */
@Environment(EnvType.CLIENT)
public final class PostFx {
    private PostFx() {}

    /**
     * Fetched once at class load; capture sets up modules only while its field_1687 and field_1773
     * are non-null.
     */
    private static final class_310 mc = class_310.method_1551();

    /** Post modules in drawing order; a module's passes belong to one or more of the phases. */
    private static final List<Class<? extends Module>> ORDER = List.of(WetFloor.class, Fog.class, Atmosphere.class,
        EntityGlow.class, GlassOutline.class, HitWave.class, EdgeGlow.class, AmbientParticles.class,
        HandShader.class, MotionBlur.class, ColorGrading.class);

    /**
     * FX_SIZE counts vec4s of 16 bytes: 8 for the two matrices, 2 for the screen/time and camera
     * rows, then 24 slots, so (8 + 2 + 24) * 16 = 544 bytes. MAX_BODIES keeps a body list with its
     * count inside the 24 slots: at slot 3 it uses slots 3 to 19.
     */
    private static final int SLOTS = 24, FX_SIZE = (8 + 2 + SLOTS) * 16, MAX_BODIES = 8;
    /**
     * Slot storage for the current pass, 4 floats per slot. world and hand zero it first, so
     * values from the previous module never reach the next upload.
     */
    private static final float[] DATA = new float[SLOTS * 4];

    // The game's matrices, as captured this frame.
    private static final Matrix4f VIEW = new Matrix4f(), PROJ = new Matrix4f();
    /**
     * False until the first capture, so PREV is never built from the identity matrices VIEW and
     * PROJ start with.
     */
    private static boolean captured;
    /**
     * Set through viewOverride and returned by view() in place of VIEW; the passes themselves read
     * the view field, not this.
     */
    private static Matrix4f override;

    /** Modules drawing in this game frame; empty when post is off. */
    private static final List<Module> running = new ArrayList<>();
    /**
     * failed is set by run and cleared only by retry; while it is set, capture leaves running
     * empty. rendererHook latches once the renderer's own beforeEntities call is seen.
     * bodiesCopied is reset by every capture and tells afterWorld whether afterEntities already
     * made the body copy.
     */
    private static boolean failed, rendererHook, bodiesCopied;

    // The frame being processed, game or stage.
    private static class_243 cam = class_243.field_1353;
    /**
     * Point at VIEW and PROJ after a game capture, or at the stage's matrices after stagePasses,
     * until frame runs again.
     */
    private static Matrix4f view = VIEW, proj = PROJ;
    /**
     * VP is proj times view; INV is its inverse. frame recomputes both, and fx uploads them.
     */
    private static final Matrix4f VP = new Matrix4f(), INV = new Matrix4f();
    /**
     * Read only by bodies; when eyes is true, hero is skipped there.
     */
    private static Iterable<class_1297> entities = List.of();
    private static class_1297 hero;
    private static boolean eyes, onStage;
    private static float partial;

    // Last frame's view-projection and camera, for motion blur.
    private static final Matrix4f PREV = new Matrix4f(), STAGE_PREV = new Matrix4f();
    /**
     * gameCam is the latest capture's camera and prevCam the one before it. stagePrevCam stays
     * null until a stage has run once, so the first stage frame draws no motion blur.
     */
    private static class_243 gameCam, prevCam, stagePrevCam;

    // ---- matrices ----------------------------------------------------------------------------

    /** World render start: keeps the matrices (copied) and sets up this frame's passes. */
    public static void capture(Matrix4f viewMatrix, Matrix4f projection) {
        // Last frame's view-projection must be saved before VIEW and PROJ are overwritten below;
        // swapping the order would blur against the current frame.
        if (captured) PREV.set(PROJ).mul(VIEW);
        prevCam = gameCam;
        VIEW.set(viewMatrix);
        PROJ.set(projection);
        captured = true;
        // Rebuilt every frame, so a module switched off since the last frame drops out at once.
        running.clear();
        bodiesCopied = false;
        // After a failure, running stays empty and the target setup below is skipped, so every
        // hook this frame returns early.
        if (failed) return;
        ModuleManager modules = Wifi.modules();
        if (modules != null && mc.field_1687 != null && mc.field_1773 != null) {
            gameCam = Mc.camPos();
            frame(gameCam, VIEW, PROJ, mc.field_1687.method_18112(), mc.field_1724,
                mc.field_1690.method_31044().method_31034(), Mc.tickDelta());
            // Walking ORDER keeps running in drawing order whatever order the manager holds
            // modules in. update runs for every enabled module, even one that live then leaves
            // out.
            for (Class<? extends Module> type : ORDER) {
                Module m = modules.get(type);
                if (m == null || !m.isEnabled()) continue;
                update(m);
                if (live(m)) running.add(m);
            }
        }
        // The targets are freed only while they exist (width above 0). They are reallocated only
        // when sizeMatches is false, so an unchanged size reuses them frame after frame.
        run(() -> {
            // Nothing draws: the private targets are freed until something does.
            if (running.isEmpty()) {
                if (PostGpu.width() > 0) PostGpu.reset();
            } else if (!PostGpu.sizeMatches()) {
                PostGpu.prepare();
            }
        });
    }

    public static boolean hasMatrices() { return captured; }

    /** The world view matrix: a scene's own while one is running, the game's otherwise. */
    public static Matrix4f view() { return override != null ? override : VIEW; }

    public static Matrix4f projection() { return PROJ; }

    public static void viewOverride(Matrix4f matrix) { override = matrix; }

    /** Lets the passes run again after a failure; modules call it when switched on. */
    public static void retry() { failed = false; }

    // ---- the game's frame --------------------------------------------------------------------

    /**
     * Before entities draw: copies the terrain. The renderer's own hook is exact; the event's
     * call ({@code fromRenderer} false) only counts until that hook has been seen.
     */
    public static void beforeEntities(boolean fromRenderer) {
        // Until the renderer's hook has fired once, the event's call copies the terrain. After
        // that the event's calls are ignored, so the terrain is never copied twice in one frame.
        if (fromRenderer) rendererHook = true;
        else if (rendererHook) return;
        if (!running.isEmpty()) run(PostFx::copyTerrain);
    }

    /** After entities, before translucent geometry: copies the scene with the bodies. */
    public static void afterEntities() {
        if (running.isEmpty()) return;
        // Set before the copy, so afterWorld does not copy the bodies a second time in the same
        // frame.
        bodiesCopied = true;
        run(PostFx::copyBodies);
    }

    /** After the world: the world passes. */
    public static void afterWorld(float tickDelta) {
        if (running.isEmpty()) return;
        // Replaces the tick delta that capture took from Mc.tickDelta with the value passed to
        // this hook.
        partial = tickDelta;
        run(() -> {
            // That hook is optional; without it the bodies are copied here, translucents included.
            if (!bodiesCopied) copyBodies();
            // DEPTH is taken after all world drawing, while TERRAIN_DEPTH and ENTITY_DEPTH were
            // taken earlier; passes choose which stage of the scene they read.
            PostGpu.copyDepth(Tex.DEPTH);
            for (Module m : running) world(m);
        });
    }

    /** After the first-person hand: the hand passes. */
    public static void handRendered() {
        if (!running.isEmpty()) run(() -> running.forEach(PostFx::hand));
    }

    /** End of the world and hand: motion blur, then the grade. */
    public static void afterHand() {
        if (!running.isEmpty()) run(() -> running.forEach(PostFx::finish));
    }

    // ---- preview stage (drawing into a redirected target, see PostGpu.target) ---------------

    public static boolean stageWants(Module module) {
        // A stage draws no first-person hand.
        return module.getClass() != HandShader.class && ORDER.contains(module.getClass());
    }

    /**
     * A stage may run without any game capture, so the targets are sized here, outside run;
     * failures reach the caller.
     */
    public static void stageTerrain() {
        if (!PostGpu.sizeMatches()) PostGpu.prepare();
        copyTerrain();
    }

    public static void stageBodies() { copyBodies(); }

    /** The previewed module's passes, whether or not it is switched on. Failures reach the stage. */
    public static void stagePasses(Module module, class_243 camera, Matrix4f stageView, Matrix4f stageProj,
                                   Iterable<class_1297> bodies, class_745 stageHero, boolean firstPerson,
                                   float tickDelta) {
        // This overwrites the shared frame state, so cam, view, proj and the entity list stay the
        // stage's until the next capture.
        frame(camera, stageView, stageProj, bodies, stageHero, firstPerson, tickDelta);
        // Makes finish use STAGE_PREV and stagePrevCam instead of the game frame's previous
        // values.
        onStage = true;
        try {
            if (!PostGpu.sizeMatches()) PostGpu.prepare();
            PostGpu.copyDepth(Tex.DEPTH);
            // update runs and live is never asked, so the module draws even when it would be left
            // out of the game frame.
            update(module);
            world(module);
            finish(module);
        } finally {
            onStage = false;
            // In finally, so the next stage frame's motion blur has a previous matrix even after a
            // failed pass.
            STAGE_PREV.set(VP);
            stagePrevCam = camera;
        }
    }

    // ---- passes ------------------------------------------------------------------------------

    private static void frame(class_243 camera, Matrix4f v, Matrix4f p, Iterable<class_1297> bodies,
                              class_1297 self, boolean firstPerson, float tickDelta) {
        cam = camera;
        view = v;
        proj = p;
        entities = bodies;
        hero = self;
        eyes = firstPerson;
        partial = tickDelta;
        // set(p).mul(v) gives p times v: clip from camera-relative positions. INV maps clip back
        // to camera-relative positions.
        VP.set(p).mul(v);
        VP.invert(INV);
    }

    private static void update(Module m) {
        // Only these three modules need per-frame work before drawing; every other module's values
        // are read directly by its pass.
        switch (m) {
            case Atmosphere a -> a.update();
            case Fog f -> f.update();
            case WetFloor w -> w.update(partial);
            default -> { }
        }
    }

    /** Whether an enabled module draws this frame. */
    private static boolean live(Module m) {
        return switch (m) {
            case Atmosphere a -> a.shouldRender();
            case Fog f -> f.shouldRender();
            case WetFloor w -> w.shouldRender();
            // Every other enabled module joins running; its pass may still skip itself, as
            // EntityGlow does with no bodies in range.
            default -> true;
        };
    }

    private static void world(Module m) {
        // Clears the slots left from the previous module's pass.
        Arrays.fill(DATA, 0f);
        switch (m) {
            case WetFloor w -> wetFloor(w);
            case Fog f -> {
                vec(0, f.rgb(), f.distanceDensity());
                vec(1, f.start.f(), f.edgeDistance(), f.strength(), f.sunGlow.f());
                vec(2, f.mistBase(), f.mistDensityPerBlock(), f.mistHeight.f(), f.wisps.f());
                vec(3, f.wind.f(), f.sky.f(), 0f, 0f);
                fx();
                PostGpu.screen("post_fog", Tex.DEPTH);
            }
            case Atmosphere a -> {
                fx();
                // Atmosphere has its own 160-byte block (10 vec4s) written by the module from the
                // frame's view and projection. The FX block is uploaded too and bound beside it.
                PostGpu.uniforms(Block.ATMO, 160, u -> a.write(u, view, proj));
                PostGpu.screen("post_atmosphere", Tex.DEPTH, Block.ATMO, Bind.ubo(Block.FX));
            }
            case EntityGlow g -> {
                // The count goes in slot 3 and boxes in slots 4 upward, after the three colour and
                // style slots. With no body in range the pass is skipped.
                if (bodies(3, g::applies) == 0) return;
                vec(0, g.rgb(), g.intensity.f());
                vec(1, g.rgb2(), g.fill.f());
                vec(2, g.width.f(), g.speed.f(), g.style.index(), 0f);
                fx();
                PostGpu.screen("post_entity_glow", Tex.ENTITY_DEPTH, terrainDepth());
            }
            case GlassOutline g -> glass(g);
            case HitWave h -> {
                // Two vec4s per hit. They are copied from float 8 (slot 2) of DATA's 96, so
                // HitWave.HITS must be at most 11; the hit count travels in slot 1's w.
                float[] hits = new float[HitWave.HITS * 8];
                int n = h.hits(hits, cam, partial);
                if (n == 0) return;
                vec(0, h.strength.f(), h.reach.f(), h.life.f(), h.stain.f());
                vec(1, h.rgb2(), n);
                System.arraycopy(hits, 0, DATA, 8, hits.length);
                fx();
                PostGpu.screen("post_hit_wave", Tex.DEPTH, terrainDepth());
            }
            // The world pass runs only while the world toggle is on; the hand toggle is checked in
            // hand.
            case EdgeGlow e -> { if (e.world.on()) edgeGlow(e, false); }
            case AmbientParticles p -> {
                if (!p.hasParticles()) return;
                // Particles get the FX block with all slots zero: only the matrices, screen, time
                // and camera matter here.
                fx();
                PostGpu.particles(p::emit, p.additive());
            }
            default -> { }
        }
    }

    private static void hand(Module m) {
        Arrays.fill(DATA, 0f);
        switch (m) {
            case HandShader h -> {
                // One timestamp feeds both hasTrail and writeTrail, so the trail test and its
                // upload see the same instant.
                long now = System.nanoTime();
                boolean trail = h.hasTrail(now);
                float strength = h.strength();
                // The pass is skipped when the strength is at most 0.005 and there is no trail to
                // draw.
                if (strength <= 0.005f && !trail) return;
                // 33 vec4s; trail widths are set in pixels at 1080p.
                PostGpu.uniforms(Block.HAND, 528, u -> h.writeTrail(u, now, PostGpu.height() / 1080f, trail));
                vec(0, ColorGrading.rgb(h.color.color()), strength);
                vec(1, h.style.index(), h.radius.f(), h.fill.f(), 0f);
                fx();
                PostGpu.screen("post_hand", Tex.MAIN_DEPTH, Bind.ubo(Block.HAND));
            }
            case EdgeGlow e -> { if (e.hand.on()) edgeGlow(e, true); }
            default -> { }
        }
    }

    private static void finish(Module m) {
        switch (m) {
            case MotionBlur b -> {
                // The stage and the game keep separate previous frames, so a preview never blurs
                // against the game's last frame.
                Matrix4f prev = onStage ? STAGE_PREV : PREV;
                class_243 before = onStage ? stagePrevCam : prevCam;
                // With no earlier camera (the first capture, or the first stage frame) there is
                // nothing to reproject against, so no blur is drawn.
                if (before == null) return;
                // Current clip -> camera-relative -> last frame's camera-relative -> last clip.
                Matrix4f reproject = new Matrix4f(prev).translate((float) (cam.field_1352 - before.field_1352),
                    (float) (cam.field_1351 - before.field_1351), (float) (cam.field_1350 - before.field_1350)).mul(INV);
                // 80 bytes: one mat4 (64) and one vec4.
                PostGpu.uniforms(Block.MOTION, 80, u -> u.putMat4f(reproject)
                    .putVec4(b.strength.f(), b.samples(), b.maxLength(), 0f));
                PostGpu.screen("post_motion_blur", Tex.DEPTH, Block.MOTION);
            }
            case ColorGrading g -> {
                ColorGrading.Look l = g.current();
                float[] tint = ColorGrading.rgb(l.tint()), low = ColorGrading.rgb(l.shadowTint()),
                    high = ColorGrading.rgb(l.highlightTint());
                // The first two rows are neutral at (1, 0, 1, 0) and zeros, as in PostGpu.blit.
                PostGpu.uniforms(Block.GRADE, 96, u -> u
                    .putVec4(l.saturation(), l.brightness(), l.contrast(), l.vibrance())
                    .putVec4(l.clarity(), l.sharpness(), l.shadows(), l.warmth())
                    .putVec4(l.vignette(), l.tintStrength(), l.split(), g.strength.f())
                    .putVec4(tint[0], tint[1], tint[2], l.daylightPalette())
                    .putVec4(low[0], low[1], low[2], 0f)
                    .putVec4(high[0], high[1], high[2], 0f));
                PostGpu.grade();
            }
            default -> { }
        }
    }

    private static void wetFloor(WetFloor w) {
        // The sky panorama the mirror falls back on where its rays find nothing.
        vec(0, WetFloor.reflectedSky(), 0f);
        fx();
        PostGpu.probe(WorldPipelines.NOISE_TEXTURE);
        Arrays.fill(DATA, 0f);
        vec(0, w.wetness(), w.rain(), w.mirror(), w.steps());
        vec(1, w.reflection.f(), w.puddles.f(), w.ripples.f(), w.gloss.f());
        vec(2, w.distance.f(), w.reflectPlayers.on() ? 1f : 0f, WetFloor.maxRipples(), 0f);
        // Reused for every ripple, which overwrites all four values. Ripples take slots 3 upward,
        // so maxRipples must be at most 21 to fit the 24 slots.
        float[] r = new float[4];
        for (int i = 0; i < WetFloor.maxRipples(); i++) {
            w.ripple(i, cam, r);
            vec(3 + i, r[0], r[1], r[2], r[3]);
        }
        fx();
        // Without reflected players the mirror reads the terrain copy, taken before the bodies.
        PostGpu.screen("post_wet_floor", Tex.DEPTH, Bind.wrapX("ProbeSampler", Tex.PROBE),
            Bind.tex("TerrainColorSampler", Tex.TERRAIN_COLOR, true));
    }

    private static void glass(GlassOutline g) {
        // Slot 0 holds the count and slots 1 to 16 the boxes; they travel in the FX block uploaded
        // after the GLASS block.
        if (bodies(0, g::applies) == 0) return;
        float[] hits = new float[GlassOutline.HITS * 8];
        // The whole hits array is uploaded whatever n is; entries past n are as hits left them,
        // and the shader gets n in the fifth vec4.
        int n = g.hits(hits, cam, partial);
        float[] tint = g.tint(), wave = g.waveRgb2();
        // 5 + 16 vec4s: looks, wave, the hit count, then two per hit.
        PostGpu.uniforms(Block.GLASS, 336, u -> {
            u.putVec4(tint[0], tint[1], tint[2], g.intensity.f())
                .putVec4(g.seeThrough.f(), g.bodyTint.f(), g.outline.f(), g.edge.f())
                .putVec4(g.refraction.f(), g.shine.f(), g.waveReach.f(), g.waveLife.f())
                .putVec4(wave[0], wave[1], wave[2], g.waveStain.f())
                .putVec4(n, g.wave.on() ? 1f : 0f, 0f, 0f);
            put(u, hits);
        });
        fx();
        PostGpu.screen("post_glass_outline", Tex.ENTITY_DEPTH, Block.GLASS, Bind.ubo(Block.FX), terrainDepth(),
            Bind.tex("TerrainColorSampler", Tex.TERRAIN_COLOR, true), Bind.tex("BodyColorSampler", Tex.ENTITY_COLOR, true));
    }

    /**
     * Hand passes test against MAIN_DEPTH and world passes against DATA's DEPTH copy; slot 2's z
     * tells the shader which case it is.
     */
    private static void edgeGlow(EdgeGlow e, boolean hand) {
        vec(0, e.rgb(), e.opacity.f());
        vec(1, e.width.f(), e.intensity.f(), e.darken.f(), e.range());
        vec(2, e.styleId(), e.targetId(), hand ? 1f : 0f, e.handFill.f());
        vec(3, e.patternScale.f(), e.patternSpeed.f(), e.patternStrength.f(), e.marble() ? 1f : 0f);
        fx();
        // Terrain and body depths tell blocks from bodies for the "targets" choice.
        PostGpu.screen("post_edge_glow", hand ? Tex.MAIN_DEPTH : Tex.DEPTH, terrainDepth(),
            Bind.tex("EntityDepthSampler", Tex.ENTITY_DEPTH, false));
    }

    /**
     * Writes the count of bodies a module applies to in slot {@code at}, then each one's
     * camera-relative box (min, max) in the next two slots; at most 8, within 64 blocks.
     */
    private static int bodies(int at, Predicate<class_1309> applies) {
        // The cap is checked before each entity, so at most MAX_BODIES boxes are written.
        int n = 0;
        for (class_1297 e : entities) {
            if (n == MAX_BODIES) break;
            // Skips entities that are not class_1309, the hero while first person, and any whose
            // method_31481 returns true.
            if (!(e instanceof class_1309 body) || (eyes && e == hero) || e.method_31481()) continue;
            class_243 p = e.method_30950(partial);
            // Bodies more than 64 blocks from the camera are dropped before the module's predicate
            // is asked.
            if (p.method_1022(cam) > 64 || !applies.test(body)) continue;
            class_238 b = e.method_5829();
            // The box moves from the tick position to the drawn one.
            double ox = p.field_1352 - e.method_23317() - cam.field_1352;
            double oy = p.field_1351 - e.method_23318() - cam.field_1351;
            double oz = p.field_1350 - e.method_23321() - cam.field_1350;
            // Two slots per body after the count: with at = 3, the third body (n = 2) uses slots 8
            // and 9.
            int v = at + 1 + n * 2;
            vec(v, (float) (b.field_1323 + ox), (float) (b.field_1322 + oy), (float) (b.field_1321 + oz), 0f);
            vec(v + 1, (float) (b.field_1320 + ox), (float) (b.field_1325 + oy), (float) (b.field_1324 + oz), 0f);
            n++;
        }
        // The count is known only after the loop, so its slot is written last, as a float.
        vec(at, n, 0f, 0f, 0f);
        return n;
    }

    private static Bind terrainDepth() { return Bind.tex("TerrainDepthSampler", Tex.TERRAIN_DEPTH, false); }

    private static void copyTerrain() {
        PostGpu.copyDepth(Tex.TERRAIN_DEPTH);
        PostGpu.copyColor(Tex.TERRAIN_COLOR);
    }

    private static void copyBodies() {
        PostGpu.copyDepth(Tex.ENTITY_DEPTH);
        PostGpu.copyColor(Tex.ENTITY_COLOR);
    }

    /** Uploads the FX block with this pass's slots. */
    private static void fx() {
        // Layout matches FX_SIZE: two mat4s (128 bytes), two vec4s (32), then 24 slots (384), 544
        // bytes in all.
        PostGpu.uniforms(Block.FX, FX_SIZE, u -> {
            u.putMat4f(VP).putMat4f(INV)
                .putVec4(PostGpu.width(), PostGpu.height(), Frame.timeF(), partial)
                .putVec4((float) cam.field_1352, (float) cam.field_1351, (float) cam.field_1350, 0f);
            put(u, DATA);
        });
    }

    /**
     * Writes four floats per vec4, so the array length must be a multiple of 4; DATA and both hit
     * arrays are.
     */
    private static void put(UboWriter u, float[] f) {
        for (int i = 0; i < f.length; i += 4) u.putVec4(f[i], f[i + 1], f[i + 2], f[i + 3]);
    }

    private static void vec(int slot, float x, float y, float z, float w) {
        // Slots run 0 to 23; a higher slot throws, which run turns into a stop of all passes.
        int i = slot * 4;
        DATA[i] = x;
        DATA[i + 1] = y;
        DATA[i + 2] = z;
        DATA[i + 3] = w;
    }

    private static void vec(int slot, float[] rgb, float w) { vec(slot, rgb[0], rgb[1], rgb[2], w); }

    /** Runs the game frame's GPU work; a failure stops every pass until {@link #retry()}. */
    private static void run(Runnable work) {
        // Only RuntimeException is caught; the stage methods do not go through here, so their
        // failures reach the stage.
        try {
            work.run();
        } catch (RuntimeException e) {
            failed = true;
            // Clearing running makes the rest of this frame's hooks return early, and failed keeps
            // capture from filling it again.
            running.clear();
            WifiVisualsClient.LOGGER.warn("Post effects failed; they stay off until a post module is switched on", e);
        }
    }
}
