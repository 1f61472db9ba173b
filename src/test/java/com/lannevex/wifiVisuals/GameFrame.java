/*
 * Test helper that replays one renderer frame, makes the mod's hook calls in their hook order,
 * scripts an eight-tick fight and counts output, so a module can be compared switched on and off.
 * frame drives PostFx through capture, afterWorld, handRendered and afterHand; it never calls
 * beforeEntities or afterEntities, so afterWorld makes the body copy itself. run calls play and
 * host.tick once per tick, then frame three times. produced sums cumulative counters, so callers
 * always subtract a before value. eachModuleProduces uses quiet to reset the scene between
 * modules.
 */
package com.lannevex.wifiVisuals;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.client.core.Events;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.modules.ambience.Ambience;
import com.lannevex.wifiVisuals.client.modules.ambience.BetterRain;
import com.lannevex.wifiVisuals.client.modules.camera.CameraTweaks;
import com.lannevex.wifiVisuals.client.modules.camera.HandShader;
import com.lannevex.wifiVisuals.client.modules.camera.ViewRatio;
import com.lannevex.wifiVisuals.client.modules.camera.Zoom;
import com.lannevex.wifiVisuals.client.modules.entity.EatSounds;
import com.lannevex.wifiVisuals.client.modules.hud.TargetHud;
import com.lannevex.wifiVisuals.client.render.post.PostFx;
import com.lannevex.wifiVisuals.client.render.world.SkyState;
import com.lannevex.wifiVisuals.client.render.world.fx.Debris;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.mojang.blaze3d.systems.RenderPass;
import host.ExampleHost;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_11684;
import net.minecraft.class_12079;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1304;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_8685;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * One frame of the game's renderer with the mod's mixin hooks in it (the mixins are not woven, so
 * their handlers' calls are made here in their order), a short fight for input, and a count of
 * what the mod produced.
 */
public final class GameFrame {
    private GameFrame() {
    }

    /** A 60 fps frame: GameRenderer, WorldRenderer (world events, sky, weather), hand, then post. */
    public static class_332 frame(ExampleHost host, float partial) {
        // Moves class_156.skipped on by 16,666,667 ns, a sixtieth of a second, before Frame.tick,
        // so each frame is one 60 fps step later.
        class_156.skipped += 16_666_667L;
        HandShader.endHandRender(); // GameRendererMixin.wifi$frame
        Frame.tick();
        CameraTweaks tweaks = CameraTweaks.active(); // CameraMixin.wifi$distance
        // With no CameraTweaks active the camera distance stays 4.
        host.cameraDistance = tweaks != null ? tweaks.distance(4f) : 4f;
        class_4184 camera = host.placeCamera();
        float fov = 70f * Zoom.fovMultiplier() * CameraFx.fovMultiplier(); // GameRendererMixin.wifi$zoom
        // Vertical field of view, 16:9 aspect, near plane 0.05 and far plane 1024. Zoom and
        // CameraFx scale the 70-degree base before it is used.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov), 16f / 9f, 0.05f, 1024f);
        // Scaling m00 stretches only the horizontal axis of clip space.
        projection.m00(projection.m00() * ViewRatio.stretch()); // wifi$viewRatio
        // The conjugate of the camera rotation is its inverse, giving a view matrix with no
        // translation, which suits PostFx's camera-relative positions.
        PostFx.capture(new Matrix4f().rotation(new Quaternionf(camera.method_23767()).conjugate()), projection);
        TargetHud.beginFollowWorld();
        int sky = 0xFF78A7FF; // SkyRenderingMixin.wifi$capture: the overworld's day sky
        SkyState.skyColor = Ambience.active() ? Ambience.get().tintSky(sky) : sky;
        SkyState.overworldSky = true;
        class_332 ctx = host.frame(partial);
        float rain = host.world.method_8430(partial); // WorldMixin.wifi$rain
        if (Ambience.active()) rain = Ambience.get().rainOverride(rain);
        BetterRain.render(camera.method_71156(), rain); // WeatherRenderingMixin
        TargetHud.finishFollowWorld();
        // Runs after the world frame and the rain, then hands over to the after-post event.
        PostFx.afterWorld(partial); // GameRendererMixin.wifi$afterWorld
        Events.onAfterPost(partial);
        // When the zoom hides the hand, neither the hand render calls nor the hand passes happen;
        // afterHand still runs.
        if (!Zoom.hidesHand()) { // wifi$hideHand, wifi$handRendered
            HandShader.beginHandRender();
            HandShader.endHandRender();
            PostFx.handRendered();
        }
        PostFx.afterHand();
        return ctx;
    }

    /** Switches every module off (no toast), lets what was showing fade out and clears lasting effects. */
    public static void quiet(ExampleHost host) {
        // Every module, not just the category under test, so no other module's output leaks into a
        // measurement.
        Wifi.modules().all().forEach(m -> m.setEnabled(false, false));
        // Twenty ticks let fading effects run out before the lasting effects below are cleared.
        run(host, 20);
        Fx.clear();
        Shapes.clear();
        Debris.clear();
    }

    /**
     * Each module of the category (but the skipped), on alone in the fight, produces more than the
     * fight without it: geometry, GPU passes, GUI draws or sounds, plus the answer of the mixin
     * handler it acts through, where it has one (1 when the module has its effect there).
     */
    public static void eachModuleProduces(ExampleHost host, Category category, Set<String> skip,
                                          Map<String, LongSupplier> answers) {
        for (Module m : Wifi.modules().in(category)) {
            if (skip.contains(m.id)) continue;
            // Modules with no mixin answer add 0 to both counts.
            LongSupplier answer = answers.getOrDefault(m.id, () -> 0);
            quiet(host);
            // Baseline after quiet, taken with the same eight ticks as the module's turn.
            long off = run(host, 8) + answer.getAsLong();
            m.setEnabled(true);
            long on = run(host, 8) + answer.getAsLong();
            // Checked before switching off: a module that fails gets switched off, and this assert
            // catches it.
            assertTrue(m.isEnabled(), m.id + " failed and was switched off");
            m.setEnabled(false);
            // A strict increase is required; equal output counts as producing nothing.
            assertTrue(on > off, m.id + " produced nothing of its own: " + on + " with it, " + off + " without");
        }
    }

    /** Everything drawn, submitted, passed to the GPU or played so far. */
    public static long produced(ExampleHost host) {
        // Totals since the counters were last reset, not per call; run takes the difference.
        return class_4588.Counter.total + class_4597.class_4598.drawnVertices + class_11684.drawnModels
                + class_1921.drawnMeshes + RenderPass.draws + host.client.sounds.played.size() + host.world.sounds.size();
    }

    /** Runs ticks of the fight (three frames each) and counts what they produced, GUI draws included. */
    public static long run(ExampleHost host, int ticks) {
        // GUI draws come from each frame's returned context and are summed separately, since
        // produced does not include them.
        long before = produced(host), gui = 0;
        for (int t = 0; t < ticks; t++) {
            play(host, t);
            host.tick();
            for (int f = 0; f < 3; f++) {
                // Partial ticks 0, 1/3 and 2/3 within each tick.
                class_332 ctx = frame(host, f / 3f);
                gui += ctx.draws + ctx.field_59826.simple.size() + ctx.field_59826.special.size();
            }
        }
        return produced(host) - before + gui;
    }

    /**
     * The player's part in tick {@code t}: from the start, sword in hand, walking past the rival
     * (geared, in a cape, at full health); hits the rival in tick 1, jumps in tick 2, eats in tick 3
     * and lands in tick 6.
     */
    public static void play(ExampleHost host, int t) {
        class_746 p = host.player;
        class_745 rival = host.rival;
        // Tick 0 places the player and gears the rival; method_6033 with method_6063 sets the
        // rival's value to that maximum.
        if (t == 0) {
            p.method_5808(0.5, 64, 0.5, 0, 0);
            p.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8802));
            rival.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8058));
            rival.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8802));
            rival.skin = new class_8685(rival.skin.comp_1626(),
                    new class_12079.class_12081(class_2960.method_60656("textures/entity/cape.png")), null);
            rival.method_6033(rival.method_6063());
        }
        // The y speed comes from the table at min(t, 7): ticks 2 to 5 give 0.42, 0.2, -0.2 and
        // -0.42, and later ticks stay at 0, while x is always 0.15.
        p.setVelocity(new class_243(0.15, new double[] {0, 0, 0.42, 0.2, -0.2, -0.42, 0, 0}[Math.min(t, 7)], 0));
        // The flag is true in ticks 0, 1 and from 6 on, false during ticks 2 to 5 of the jump.
        p.method_24830(t < 2 || t > 5);
        // The attack's steps keep this order: swing, HandShader, the attack callback, then the
        // rival is hurt and loses 3 from method_6032.
        if (t == 1) { // the interaction manager's attack (HandAttackMixin, the attack callback), then the server's hurt
            p.method_6104(class_1268.field_5808);
            HandShader.attacked(p);
            AttackEntityCallback.EVENT.invoker().interact(p, host.world, class_1268.field_5808, rival, null);
            rival.method_48922(new class_1282(p));
            rival.method_6033(rival.method_6032() - 3);
        }
        if (t == 3) { // EatSoundMixin: a bite of beef
            EatSounds.playBite(p, new class_1799(class_1802.field_8176),
                    new class_3414(class_2960.method_60656("entity.generic.eat")), 1f, 1f, false);
        }
    }
}
