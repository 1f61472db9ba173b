/*
 * Checks the post-processing hub. Captured matrices must be kept as copies, and a scene's view
 * override must win until it is cleared. Each listed post module, switched on alone, must prepare
 * targets at the framebuffer's size, write uniforms and run a pass, while with all modules off
 * none of these may happen. GPU work shows only through the stubs' static counters and
 * PostGpu.width().
 */
package com.lannevex.wifiVisuals.client.render.post;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.GameFrame;
import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.compat.PostGpu;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Module;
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
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import host.ExampleHost;
import java.util.List;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class PostFxTest {
    @Test
    void theMatricesCapturedAtTheFrameStartAreTheWorldView() {
        TestGame.start();
        Matrix4f view = new Matrix4f().rotateY(1f), projection = new Matrix4f().perspective(1.2f, 1.5f, 0.05f, 100f);
        // Copies are taken before capture, so the identity() calls after it show whether PostFx
        // kept its own values.
        Matrix4f v = new Matrix4f(view), p = new Matrix4f(projection);
        PostFx.capture(view, projection); // WorldRendererMixin.wifi$captureMatrices
        view.identity(); // the game reuses its matrices
        projection.identity();
        assertTrue(PostFx.hasMatrices());
        assertEquals(v, PostFx.view());
        assertEquals(p, PostFx.projection());
        Matrix4f scene = new Matrix4f().translate(1, 2, 3);
        PostFx.viewOverride(scene); // a scene's own view while it runs
        // assertSame: the override comes back as the same object, not a copy.
        assertSame(scene, PostFx.view());
        // Null clears the override, and the captured view returns.
        PostFx.viewOverride(null);
        assertEquals(v, PostFx.view());
    }

    @Test
    void anEnabledPostModuleHasItsPassPreparedAndUniformsWrittenAndNoneRunsWithAllOff() {
        ExampleHost host = TestGame.start();
        for (Class<? extends Module> type : List.of(WetFloor.class, Fog.class, Atmosphere.class, EntityGlow.class,
                GlassOutline.class, HitWave.class, EdgeGlow.class, AmbientParticles.class, HandShader.class,
                MotionBlur.class, ColorGrading.class)) {
            // quiet runs before every module, so each round measures one module alone, starting
            // from all off.
            GameFrame.quiet(host);
            // The counters are static and grow over the whole run, so only the change across the 8
            // frames counts.
            int writes = CommandEncoder.writes, draws = RenderPass.draws;
            GameFrame.run(host, 8);
            assertEquals(-1, PostGpu.width(), "all off: no private targets");
            assertEquals(writes, CommandEncoder.writes, "all off: no uniforms");
            assertEquals(draws, RenderPass.draws, "all off: no passes");
            Module m = Wifi.modules().get(type);
            m.setEnabled(true);
            GameFrame.run(host, 8);
            // Fails with the module's id if the module switched itself back off during the frames.
            assertTrue(m.isEnabled(), m.id + " failed");
            assertEquals(host.client.framebuffer.field_1482, PostGpu.width(), m.id + ": targets prepared at the frame's size");
            assertTrue(CommandEncoder.writes > writes, m.id + ": uniforms written");
            assertTrue(RenderPass.draws > draws, m.id + ": its pass ran");
        }
    }
}
