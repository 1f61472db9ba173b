/*
 * Checks the camera modules through the projection PostFx reports and the hand transforms that
 * ViewModel and SwingAnimations apply. The first test runs all of them together through
 * GameFrame.eachModuleProduces; the second runs the zoom alone against the key and the mouse
 * wheel. Each test releases the zoom key at its end so the held state does not carry over.
 */
package com.lannevex.wifiVisuals.client.modules.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.GameFrame;
import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.render.post.PostFx;
import host.ExampleHost;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1306;
import net.minecraft.class_4587;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class CameraModulesTest {
    /**
     * Builds a fresh stack on each call, so two calls under the same module state give equal
     * matrices. The swing is applied at 0.5 only while a SwingAnimations module is active.
     */
    private static class_4587 hand(boolean swing) { // HeldItemRendererMixin: the right hand's transforms
        class_4587 m = new class_4587();
        ViewModel.apply(m, class_1306.field_6183);
        SwingAnimations s = SwingAnimations.active();
        if (swing && s != null) s.apply(0.5f, m, 1, class_1306.field_6183);
        return m;
    }

    @Test
    void eachCameraModuleChangesTheViewInAFight() {
        ExampleHost host = TestGame.start();
        // A non-zero x offset is what gives the view_model hand matrix a non-zero m30.
        Wifi.modules().get(ViewModel.class).x.set(0.3);
        Zoom.ZOOM_KEY.method_23481(true);
        // In a perspective projection m11 is 1/tan(fov/2) and m00 is m11 divided by the aspect
        // ratio. zoom therefore counts once m11 passes 2, a field of view under about 53 degrees.
        // view_ratio counts once m00 × 16/9 strays from m11 by more than 0.01, meaning the ratio
        // is no longer 16:9.
        Matrix4f p = PostFx.projection();
        // Taken before the modules run, as the reference that the swing_animations check must move
        // away from by more than 1e-4.
        Matrix4f still = hand(true).method_23760().method_23761();
        // The projection the frame got, or the answer of the mixin handler a module acts through.
        GameFrame.eachModuleProduces(host, Category.CAMERA, Set.of(), Map.of(
                "zoom", () -> p.m11() > 2 ? 1 : 0,
                "view_ratio", () -> Math.abs(p.m00() * 16 / 9 - p.m11()) > 0.01f ? 1 : 0,
                "auto_sprint", () -> host.client.field_1690.field_1867.method_1434() ? 1 : 0,
                "view_model", () -> hand(false).method_23760().method_23761().m30() != 0 ? 1 : 0,
                "swing_animations", () -> !hand(true).method_23760().method_23761().equals(still, 1e-4f) ? 1 : 0,
                "camera_tweaks", () -> CameraTweaks.active() != null && CameraTweaks.active().noHurtCam.on() ? 1 : 0));
        Zoom.ZOOM_KEY.method_23481(false);
    }

    @Test
    void zoomFollowsTheKeyAndTheWheel() {
        ExampleHost host = TestGame.start();
        Zoom zoom = Wifi.modules().get(Zoom.class);
        zoom.setEnabled(true);
        Zoom.ZOOM_KEY.method_23481(true);
        GameFrame.run(host, 10);
        // 70 / 4 gives 17.5 degrees of view, so m11 is 1/tan(8.75°), about 6.5, within 0.05.
        float held = PostFx.projection().m11(); // 70 degrees over the factor 4
        assertEquals(1 / Math.tan(Math.toRadians(70 / 4.0 / 2)), held, 0.05);
        // The wheel step must be taken while the key is held. Ten frames later the view must be at
        // least 10% narrower than the held value.
        assertTrue(zoom.isZooming() && zoom.onScroll(1)); // MouseMixin.wifi$onScroll
        GameFrame.run(host, 10);
        assertTrue(PostFx.projection().m11() > held * 1.1, "the wheel zooms further in");
        Zoom.ZOOM_KEY.method_23481(false);
        GameFrame.run(host, 10);
        // 1/tan(35°) is about 1.428, the unzoomed 70 degrees.
        assertEquals(1 / Math.tan(Math.toRadians(35)), PostFx.projection().m11(), 0.01, "released: back to 70 degrees");
    }
}
