/*
 * Drives KillEffects through three triggers: the integrated server's death event, a died status
 * after our hit on a remote server, and a death message naming the killer. step() advances the
 * frame clock by 50 ms before each tick and frame, so times read from Frame.time() follow the step
 * count. Shapes holds the running effect. Tests clear it when they finish, because the shape list
 * outlives a single test.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.render.ui.ShapeElement;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.mojang.authlib.GameProfile;
import host.ExampleHost;
import java.util.UUID;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_1113;
import net.minecraft.class_1132;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_745;
import org.junit.jupiter.api.Test;

class KillEffectsTest {
    /**
     * JUnit makes a new instance for each test, so TestGame.start runs before every test.
     */
    private final ExampleHost host = TestGame.start();
    private final KillEffects k = Wifi.modules().get(KillEffects.class);

    /**
     * Every victim is placed at (0.5, 64, 4.5) facing yaw 180, added to the world and reported as
     * attacked by our player, so each one counts as hit by us.
     */
    private class_745 victim(String name) {
        class_745 v = new class_745(host.world, new GameProfile(UUID.randomUUID(), name));
        v.method_5808(0.5, 64, 4.5, 180, 0);
        host.world.method_53875(v);
        AttackEntityCallback.EVENT.invoker().interact(host.player, host.world, class_1268.field_5808, v, null);
        return v;
    }

    /** The integrated server's death of v, dealt by a server player with the given profile. */
    private void serverKill(class_745 v, GameProfile killer) {
        // Setting a server on the client selects the integrated-server path.
        // onlyThePlayersOwnKillPlays sets it back to null to reach the remote path.
        host.client.server = new class_1132();
        v.method_6033(0);
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(v, new class_1282(new class_3222(host.world, killer)));
    }

    /** One 50 ms frame: the frame clock (GameRendererMixin's target) moves on, a tick and a frame run. */
    private class_332 step() {
        class_156.skipped += 50_000_000L;
        Frame.tick();
        host.tick();
        return host.frame(0.5f);
    }

    private boolean flashed(class_332 ctx) {
        // True when some shape covers the whole screen, from (0, 0) to at least its width and
        // height. This is the flash expected on the kill's first frame.
        return ctx.field_59826.simple.stream().anyMatch(e -> e instanceof ShapeElement s
                && s.x0() <= 0 && s.y0() <= 0 && s.x1() >= ctx.method_51421() && s.y1() >= ctx.method_51443());
    }

    /** Every style (those with Blockbench models load them) runs from the own kill to its end. */
    @Test
    void everyStyleRunsFromTheOwnKillWhileTheVictimIsHiddenAndEnds() {
        k.setEnabled(true);
        for (String mode : k.effect.modes) {
            // random is skipped. Every other mode runs on a fresh victim, and a failure names its
            // mode.
            if (!mode.equals("random")) assertDoesNotThrow(() -> runStyle(mode), mode);
        }
    }

    private void runStyle(String mode) {
        k.effect.set(mode);
        // The vertex total over one step before the kill is the idle rate that each effect frame
        // must beat on average.
        long idle = class_4588.Counter.total;
        step();
        idle = class_4588.Counter.total - idle;
        class_745 v = victim("Victim");
        int sounds = host.client.method_1483().played.size();
        serverKill(v, host.player.method_7334());
        long geometry = class_4588.Counter.total;
        double start = Frame.time();
        assertTrue(flashed(step()), "the screen flashes");
        int frames = 1, shown = 0;
        // Runs at most 160 frames of 50 ms, the 8 s the end check allows. shown counts frames that
        // still have shapes while the victim is visible.
        for (; Shapes.count() > 0 && frames < 160; frames++) {
            step();
            if (Shapes.count() > 0 && !KillEffects.hides(v)) shown++;
        }
        geometry = class_4588.Counter.total - geometry;
        assertEquals(0, Shapes.count(), "ended within 8 s");
        // With an idle count of 100 and 40 frames, the effect must add more than 4000 vertices.
        assertTrue(geometry > idle * frames, "drew geometry (" + geometry + " vertices in " + frames + " frames)");
        // A sound must have been added since before the kill. After this, modes with lightning in
        // the name, except those starting with multi, must leave the victim visible.
        assertTrue(host.client.method_1483().played.size() > sounds, "played its sound");
        // lightning and mini_lightning strike the vanilla body; every other style replaces it
        if (mode.contains("lightning") && !mode.startsWith("multi")) assertFalse(KillEffects.hides(v));
        else assertEquals(0, shown, "the victim stayed hidden while the effect ran (" + (Frame.time() - start) + " s)");
        host.world.method_2945(v.method_5628(), null);
    }

    @Test
    void anvilShakesTheCameraWhenItLands() {
        k.setEnabled(true);
        k.effect.set("anvil");
        serverKill(victim("Anvil"), host.player.method_7334());
        double start = Frame.time();
        while (Scene.MAIN.kick.shakeDegrees() == null && Frame.time() - start < 2) step();
        // The shake must start 0.55 s ± 0.06 after the kill, well inside the 2 s the wait allows.
        // With 50 ms steps that is step 10 to 12.
        assertEquals(0.55, Frame.time() - start, 0.06, "shakes on landing");
        class_1113 last = host.client.method_1483().played.get(host.client.method_1483().played.size() - 1);
        assertEquals("kill.anvil", last.method_4775().method_12832(), "with the landing cue");
        // Clears the shapes so this effect does not run into the next test.
        Shapes.clear();
    }

    @Test
    void onlyThePlayersOwnKillPlays() {
        k.setEnabled(true);
        k.effect.set("pixelate");
        Shapes.clear();
        // integrated server: another player's kill
        serverKill(victim("A"), new GameProfile(UUID.randomUUID(), "Other"));
        // One tick lets the module react to the integrated server's event, and no effect may start
        // for another killer.
        host.tick();
        assertEquals(0, Shapes.count(), "another killer on the integrated server");

        host.client.server = null;
        // remote server, entity status 3 right after our hit (players wait two ticks)
        class_745 hit = victim("B");
        // A damage source from our player stands for our recent hit before the death status
        // arrives.
        hit.method_48922(new class_1282(host.player));
        KillEffects.diedStatus(hit);
        host.tick();
        assertEquals(0, Shapes.count(), "a player's death waits");
        // The second tick plays the effect, matching the two-tick wait for players.
        host.tick();
        assertTrue(Shapes.count() > 0 && KillEffects.hides(hit), "status 3 after our hit plays and hides the victim");
        Shapes.clear();
        class_745 old = victim("C");
        old.method_48922(new class_1282(host.player));
        // Per the assertion message, old's field_6235 set to 3 counts as a hit long ago. theirs
        // carries the rival's damage source instead of ours.
        old.field_6235 = 3;
        KillEffects.diedStatus(old);
        class_745 theirs = victim("D");
        theirs.method_48922(new class_1282(host.rival));
        KillEffects.diedStatus(theirs);
        // death messages: ours plays three ticks later, another killer's and the action bar's never
        class_745 slain = victim("E"), other = victim("F"), bar = victim("G");
        // The message arguments are victim then killer. F's killer is Rival, G's message is sent
        // with true (the action bar), and only E's, naming Player, is expected to play.
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43469("death.attack.player", "F", "Rival"), false);
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43469("death.attack.player", "G", "Player"), true);
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43469("death.attack.player", "E", "Player"), false);
        // Three ticks give E's message the delay it waits before playing.
        for (int i = 0; i < 3; i++) host.tick();
        assertFalse(KillEffects.hides(old) || KillEffects.hides(theirs) || KillEffects.hides(other) || KillEffects.hides(bar),
                "no effect for a hit long ago, someone else's hit, someone else's kill or the action bar");
        assertTrue(KillEffects.hides(slain), "our kill named in a death message plays");
        Shapes.clear();
    }
}
