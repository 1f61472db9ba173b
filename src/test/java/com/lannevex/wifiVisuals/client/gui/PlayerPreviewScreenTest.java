/*
 * Reaches the player preview screen from the deck drawer of HitEffects and drives it with clicks
 * given in deck units. The static screen field tracks whichever screen is current. click sends a
 * press and a release through at, waits 20 frames, then rereads the current screen, so once the
 * preview opens, coordinates are converted through its origin and scale. The first test checks
 * that the stage draws both bodies and the scene, that the Me and Enemy buttons swap which body
 * carries the player profile, and that back returns to the deck. The second covers orbit by drag,
 * zoom by wheel, pause, replay and the module picker.
 */
package com.lannevex.wifiVisuals.client.gui;

import static com.lannevex.wifiVisuals.TestGame.field;
import static com.lannevex.wifiVisuals.TestGame.frames;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Input;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.modules.entity.HitEffects;
import host.ExampleHost;
import net.minecraft.class_11684;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_437;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The player preview, reached from the deck drawer of an entity module, on its 680x389 layout. */
class PlayerPreviewScreenTest {
    static ExampleHost host = TestGame.start();
    static class_437 screen;

    /** Deck units are pixels at 960x540; the preview converts through its own origin and scale. */
    static class_11909 at(float x, float y) {
        // Only the preview rescales; on the deck, points are already pixels.
        if (screen instanceof PlayerPreviewScreen) {
            float s = (float) field(screen, "scale");
            // For example, with scale 0.5 and origin (100, 50), deck point (200, 200) becomes
            // (200, 150).
            x = (float) field(screen, "x") + x * s;
            y = (float) field(screen, "y") + y * s;
        }
        return new class_11909(x, y, new class_11910(0, 0));
    }

    static void click(float x, float y) {
        screen.method_25402(at(x, y), false);
        screen.method_25406(at(x, y));
        frames(20);
        // Reread after each click, since a click can open or close a screen.
        screen = host.client.field_1755;
    }

    static PlayerPreviewScreen openFromDeck() {
        Input.keyPressed(GLFW.GLFW_KEY_O, 0);
        screen = host.client.field_1755;
        frames(60);
        float center = (float) field(field(screen, "dockCenter"), "value");
        click(center - 357 / 2f + 9 + Category.ENTITY.ordinal() * 33 + 13, 506); // dock: entity tiles
        int i = Wifi.modules().in(Category.ENTITY).indexOf(Wifi.modules().get(HitEffects.class));
        click(115 + i % 5 * 148 + 120, 98 + i / 5 * 108 + 82);                   // the tile's gear
        // The entry sits at x 720, 19 above the drawer's listTop.
        click(720, (float) field(screen, "listTop") - 19);                         // "player preview" in the drawer
        return assertInstanceOf(PlayerPreviewScreen.class, screen);
    }

    /** Horizontal angle (degrees) and distance of the camera around the stage focus. */
    static double[] camera(Stage stage) {
        class_243 c = stage.cameraPos();
        // The focus lies 0.15 below Stage.X, so offsets are measured from there.
        double dx = c.field_1352 - Stage.X + 0.15, dz = c.field_1350 - Stage.Z;
        // atan2(dx, dz) gives the angle from the +Z axis toward +X.
        return new double[] {Math.toDegrees(Math.atan2(dx, dz)), Math.hypot(dx, dz)};
    }

    @Test
    void theModulePlaysOnTheStageWhichDrawsBodiesAndScene() {
        PlayerPreviewScreen preview = openFromDeck();
        Stage stage = (Stage) field(preview, "stage");
        int models = class_11684.drawnModels, meshes = class_1921.drawnMeshes;
        frames(40);   // the hero strikes on tick 8 (three frames a tick)
        assertFalse(stage.failed());
        // Two models a frame over 40 frames is exactly 80.
        assertEquals(80, class_11684.drawnModels - models, "hero and foe are drawn every frame");
        // At least three meshes a frame over 40 frames.
        assertTrue(class_1921.drawnMeshes - meshes >= 120, "sky, floor and shadows every frame");
        // Health below its maximum shows the strike landed within the 40 frames.
        assertTrue(stage.foe().entity.method_6032() < stage.foe().entity.method_6063(), "the foe was hit");
        assertEquals("Player", stage.hero().entity.method_7334().name(), "HitEffects shows on the enemy by default");

        click(16 + 38, 64 + 11);                     // "Me": the effect lands on the player
        assertEquals("Player", stage.foe().entity.method_7334().name());
        click(98 + 53, 64 + 11);                     // "Enemy" again
        assertEquals("Player", stage.hero().entity.method_7334().name());

        click(16 + 37, 15 + 12);                     // back
        assertInstanceOf(DeckScreen.class, host.client.field_1755);
    }

    @Test
    void orbitZoomPauseAndReplayMoveTheStage() {
        PlayerPreviewScreen preview = openFromDeck();
        Stage stage = (Stage) field(preview, "stage");
        frames(30);
        double[] before = camera(stage);
        screen.method_25402(at(200, 200), false);    // drag across the view orbits
        screen.method_25403(at(300, 200), 100, 0);
        screen.method_25406(at(300, 200));
        frames(1);
        double[] after = camera(stage);
        // A 100 px drag turns the camera by 100 / scale × 0.62 degrees, within half a degree; at
        // scale 1 that is 62°.
        assertEquals(100 / (float) field(preview, "scale") * 0.62, after[0] - before[0], 0.5);
        // The wheel event takes raw coordinates, so x and y are read out of the converted point.
        screen.method_25401(at(200, 200).comp_4798(), at(200, 200).comp_4799(), 0, 1); // wheel over the view zooms in
        frames(1);
        // One notch up shortens the camera distance to 90%.
        assertEquals(0.9, camera(stage)[1] / after[1], 0.01);

        screen.method_25404(new class_11908(GLFW.GLFW_KEY_SPACE, 0, 0)); // pause
        int ticks = stage.ticks();
        frames(30);
        // While paused, 30 frames add no ticks.
        assertEquals(ticks, stage.ticks());
        click(425 - 77 + 11, 64 + 11);               // replay: starts over and unpauses
        // A lower tick count shows the stage started over.
        assertTrue(stage.ticks() < ticks);
        assertFalse((boolean) field(preview, "paused"));

        click(439 + 100, 83 + 11);                   // the module picker lists the entity modules
        // Picker rows are 23 apart from 114, so row n is clicked at 114 + 23n + 10; this is row 0.
        click(439 + 100, 114 + 23 * 0 + 10);
        assertSame(Wifi.modules().in(Category.ENTITY).get(0), field(preview, "module"));
    }
}
