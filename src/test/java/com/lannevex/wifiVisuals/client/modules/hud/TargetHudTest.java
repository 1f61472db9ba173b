/*
 * Checks the target card end to end on the shared host: a demo card in the HUD editor, none on a
 * bare HUD, the rival's health and face after an attack, and a draw over the world once the card
 * follows and the world render hooks run in order. Every reading comes from what a frame queued on
 * its context, read through fill.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Events;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.gui.HudEditorScreen;
import com.lannevex.wifiVisuals.client.render.post.PostFx;
import host.ExampleHost;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_10017;
import net.minecraft.class_1268;
import net.minecraft.class_1921;
import net.minecraft.class_332;
import net.minecraft.class_8030;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class TargetHudTest {
    static final ExampleHost host = TestGame.start();

    /**
     * Width of the card's health fill: of the two 7 px bars 21 px down the card (the 77 px track and
     * the fill, each with 2 px of soft edge), the narrower one; 0 when the card is not drawn.
     */
    static int fill(class_332 ctx, TargetHud card) {
        int x = (int) card.screenX(960) + 43, y = (int) card.screenY(540) + 20;
        // Keeps the recorded simple elements whose box starts at exactly that corner and is 7 px
        // tall, and takes the narrower of track and fill; orElse(0) covers a frame that queued no
        // card.
        return ctx.field_59826.simple.stream().map(e -> e.comp_4274())
                .filter(b -> b.x() == x && b.y() == y && b.height() == 7).mapToInt(class_8030::width).min().orElse(0);
    }

    @Test
    void showsTheRivalAfterAnAttackADemoInTheEditorAndFollowsInTheWorld() {
        TargetHud card = Wifi.modules().get(TargetHud.class);
        host.client.method_1507(new HudEditorScreen(null));
        // At 14 of 20 the fill is 77 * 14 / 20 = 53.9, plus the 2 px edge makes 55.9, matched
        // within 1 px.
        assertEquals(77 * 14 / 20f + 2, fill(host.frame(0.5f), card), 1, "with no target the editor shows a demo card at 14 of 20");
        host.client.method_1507(null);
        class_332 before = host.frame(0.5f);
        assertEquals(0, fill(before, card), "no card on the HUD without a target");

        // Health 10 is expected to read as half: 77 * 0.5 + 2 = 40.5 px.
        host.rival.method_6033(10);
        AttackEntityCallback.EVENT.invoker().interact(host.player, host.world, class_1268.field_5808, host.rival, null);
        class_332 ctx = host.frame(0.5f);
        assertEquals(77 * 0.5f + 2, fill(ctx, card), 1, "the card shows the rival's health");
        assertEquals(before.draws + 1, ctx.draws, "and the rival's face");

        card.follow.set(true);
        assertEquals(0, fill(host.frame(0.5f), card), "a following card leaves the HUD pass");
        // The world render as the mixins hand it on: matrices, the rival's render state and pose.
        PostFx.capture(new Matrix4f(), new Matrix4f().perspective(1.2f, 16 / 9f, 0.05f, 256));
        // Called in the order a world render makes them: begin, register the entity's state,
        // capture its pose, then finish; the card is then drawn from Events.onAfterPost.
        TargetHud.beginFollowWorld();
        class_10017 state = host.client.method_1561().method_72977(host.rival, 0.5f);
        TargetHud.registerFollowState(host.rival, state);
        TargetHud.captureFollowPose(state, new Matrix4f().translation(0, -1.62f, 4), state.field_53329, state.field_53330);
        TargetHud.finishFollowWorld();
        // The mesh counter spans the whole run, so it is read just before the call.
        int meshes = class_1921.drawnMeshes;
        Events.onAfterPost(0.5f);
        assertTrue(class_1921.drawnMeshes > meshes, "the card is drawn over the world above the rival");
    }
}
