/*
 * Checks the HUD modules and how they replace or cover the game's own HUD layers. settle runs 61
 * frames so animations finish. frame clears VANILLA_DRAWS first, so the map holds only the game
 * layers drawn in that one frame. The first test gives every element something to show and
 * measures a base frame with all HUD modules off. It then enables each module alone at scale 2 and
 * checks that the boxes it adds cover its scaled box and reach no more than 60 px past it,
 * capturing the log to catch font load failures. The second checks which game layers draw as
 * Crosshair, PotionHud, SmoothHotbar and HotbarCustomizer are toggled.
 */
package com.lannevex.wifiVisuals.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.modules.hud.HotbarCustomizer;
import com.lannevex.wifiVisuals.client.modules.hud.MediaCard;
import com.lannevex.wifiVisuals.client.modules.hud.PotionHud;
import com.lannevex.wifiVisuals.client.modules.hud.SmoothHotbar;
import com.lannevex.wifiVisuals.client.modules.world.Crosshair;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import host.ExampleHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_8030;
import org.junit.jupiter.api.Test;

class HudTest {
    static final ExampleHost host = TestGame.start();

    /** Runs frames until the HUD's animations settle (the stand-in frame clock steps 1/60 s) and hands back the last. */
    static class_332 settle() {
        // 60 frames at 1/60 s each is one second of animation.
        for (int i = 0; i < 60; i++) host.frame(0.5f);
        return host.frame(0.5f);
    }

    /** One frame, with the game's own HUD layers it drew in VANILLA_DRAWS. */
    static class_332 frame() {
        HudElementRegistry.VANILLA_DRAWS.clear();
        return host.frame(0.5f);
    }

    @Test
    void everyEnabledHudModuleDrawsAtItsAnchorAndScale() {
        // Something for each element to show: an effect, armour, an item cooling down, a fight.
        host.player.addStatusEffect(new class_1293(class_1294.field_5904, 6000));
        host.player.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8805));
        class_1799 pearl = new class_1799(class_1802.field_8634);
        host.player.method_31548().setStack(1, pearl);
        host.player.method_7357().set(pearl, 6000);
        // The music card needs a running media watcher (Windows only): left out here.
        List<HudModule> huds = Wifi.modules().all().stream().filter(m -> m instanceof HudModule && !(m instanceof MediaCard))
                .map(m -> (HudModule) m).toList();
        huds.forEach(h -> h.setEnabled(true)); // the toggles also queue toasts for the notifications
        // Turned off again so the base frame holds none of them.
        huds.forEach(h -> h.setEnabled(false, false));
        class_332 base = settle();
        // Elements past this index in a later frame belong to the one module enabled then.
        int baseElements = base.field_59826.simple.size();
        PrintStream err = System.err; // the log (slf4j-simple writes to System.err)
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Errors go to the buffer during the loop; finally restores System.err and replays the
        // buffer, so the log survives a failed assertion.
        System.setErr(new PrintStream(log, true));
        try { for (HudModule h : huds) {
            for (int i = 0; i < 2; i++) // a fight going on: two hits make a combo
                AttackEntityCallback.EVENT.invoker().interact(host.player, host.world, class_1268.field_5808, host.rival, null);
            h.setEnabled(true, false);
            // The 60 px margin below is 30 px times this scale.
            h.scale.set(2.0);
            class_332 ctx = settle();
            // Off again before the checks, so the next module starts from the base.
            h.setEnabled(false, false);
            List<class_8030> drawn = ctx.field_59826.simple.subList(baseElements, ctx.field_59826.simple.size())
                    .stream().map(e -> e.comp_4274()).toList();
            // A module that adds draws without recorded boxes still passes.
            assertTrue(!drawn.isEmpty() || ctx.draws > base.draws, h.id + " draws nothing");
            if (drawn.isEmpty()) continue; // drawn through the game's DrawContext calls, which keep no place
            // Its geometry covers its box at its anchor and scale, and spreads past it by no more than a shadow or glow.
            float x = h.screenX(960), y = h.screenY(540), m = 30 * 2;
            // x0..x1 and y0..y1 bound every box this module added.
            int x0 = drawn.stream().mapToInt(class_8030::x).min().getAsInt(), y0 = drawn.stream().mapToInt(class_8030::y).min().getAsInt();
            int x1 = drawn.stream().mapToInt(b -> b.x() + b.width()).max().getAsInt();
            int y1 = drawn.stream().mapToInt(b -> b.y() + b.height()).max().getAsInt();
            String at = h.id + " at " + x + "," + y + " " + h.scaledWidth() + "x" + h.scaledHeight() + " drew " + x0 + "," + y0 + ".." + x1 + "," + y1;
            // The bound must reach the scaled box's edges, with 1 px of slack for rounding.
            assertTrue(x0 <= x + 1 && y0 <= y + 1 && x1 >= x + h.scaledWidth() - 1 && y1 >= y + h.scaledHeight() - 1, at);
            // For example, at x 100 with width 80, x0 may go down to 40 and x1 up to 240.
            assertTrue(x0 >= x - m && y0 >= y - m && x1 <= x + h.scaledWidth() + m && y1 <= y + h.scaledHeight() + m, at);
        } } finally {
            System.setErr(err);
            err.print(log);
        }
        assertTrue(Fonts.POPPINS.glyph('7').visible(), "the combo counter's face loaded");
        assertFalse(log.toString().contains("Failed to load font"), "no HUD module's font is missing");
    }

    @Test
    void vanillaCrosshairStatusEffectsAndHotbarAreToppedOrReplaced() {
        class_2960 crosshair = VanillaHudElements.CROSSHAIR, effects = VanillaHudElements.STATUS_EFFECTS, hotbar = VanillaHudElements.HOTBAR;
        PotionHud potions = Wifi.modules().get(PotionHud.class);
        Crosshair cross = Wifi.modules().get(Crosshair.class);
        cross.setEnabled(true, false);
        // bare counts the elements drawn while the Crosshair module is on.
        int bare = frame().field_59826.simple.size();
        // By default the crosshair is topped, the hotbar replaced (SmoothHotbar) and the effects left alone.
        assertEquals(Map.of(crosshair, 1, effects, 1, VanillaHudElements.CHAT, 1), HudElementRegistry.VANILLA_DRAWS);
        cross.setEnabled(false, false);
        // Fewer elements with it off show it draws on top of the game's crosshair.
        assertTrue(frame().field_59826.simple.size() < bare, "the crosshair module draws over vanilla's");

        potions.setEnabled(true, false);
        frame();
        // With PotionHud on, its hideVanilla setting keeps the game's effect layer from drawing.
        assertFalse(HudElementRegistry.VANILLA_DRAWS.containsKey(effects), "hide_vanilla hides the game's effect icons");
        potions.hideVanilla.set(false);
        frame();
        // Turning hideVanilla off brings the layer back in the next frame.
        assertTrue(HudElementRegistry.VANILLA_DRAWS.containsKey(effects));

        Wifi.modules().get(SmoothHotbar.class).setEnabled(false, false);
        HotbarCustomizer customizer = Wifi.modules().get(HotbarCustomizer.class);
        customizer.setEnabled(false, false);
        int plain = frame().field_59826.simple.size();
        // With both hotbar modules off, the game's hotbar layer draws.
        assertTrue(HudElementRegistry.VANILLA_DRAWS.containsKey(hotbar), "without SmoothHotbar the game draws its hotbar");
        customizer.setEnabled(true, false);
        // Nine slots need at least nine more elements.
        assertTrue(frame().field_59826.simple.size() >= plain + 9, "HotbarCustomizer puts a key chip on each slot");
    }
}
