/*
 * Registers the Fabric world-render and HUD callbacks that hand each frame stage to Events and
 * draw module output. The world callbacks relay render stages to Events, and the entity stage also
 * flushes WorldItems. The HUD callbacks add one layer before chat and wrap the vanilla crosshair,
 * status-effect and hotbar elements. Each wrapper looks its module up on every render, so enabling
 * or disabling a module takes effect without registering again.
 */
package com.lannevex.wifiVisuals.client.compat;

import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.core.Events;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.hud.HudManager;
import com.lannevex.wifiVisuals.client.modules.hud.HotbarCustomizer;
import com.lannevex.wifiVisuals.client.modules.hud.PotionHud;
import com.lannevex.wifiVisuals.client.modules.hud.SmoothHotbar;
import com.lannevex.wifiVisuals.client.modules.world.Crosshair;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2960;

/**
 * Fabric runtime callback registrations.
 */
@Environment(EnvType.CLIENT)
public final class Hooks {

    private Hooks() {}

    /**
     * Register world-render callbacks. The START_MAIN callback is registered in its own
     * phase, ordered before the default phase.
     */
    public static void registerWorld() {
        // A named phase, ordered before the default phase, makes onSkyDone run ahead of START_MAIN
        // listeners registered without a phase.
        class_2960 early = WifiVisualsClient.id("sky_first");
        WorldRenderEvents.START_MAIN.addPhaseOrdering(early, Event.DEFAULT_PHASE);
        WorldRenderEvents.START_MAIN.register(early, ctx -> Events.onSkyDone());

        WorldRenderEvents.BEFORE_ENTITIES.register(ctx -> {
            Events.onBeforeEntities();
            // Runs after the Events hook and gives WorldItems this frame's command queue and pose
            // stack.
            WorldItems.flush(ctx.commandQueue(), ctx.matrices());
        });
        WorldRenderEvents.BEFORE_TRANSLUCENT.register(ctx -> Events.onBeforeTranslucent());
        WorldRenderEvents.END_MAIN.register(ctx -> Events.onWorldEnd());
        WorldRenderEvents.BEFORE_BLOCK_OUTLINE.register(
                (ctx, outline) -> Events.onBlockOutline(outline.comp_4932(), outline.comp_4935()));
    }

    /** Register every HUD element owned by wifi Visuals. */
    public static void registerHud() {
        // Drawn before the chat element, so chat stays on top of this layer.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                WifiVisualsClient.id("hud"), (ctx, tickCounter) -> HudManager.render(ctx, tickCounter));

        HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR, vanilla ->
                (ctx, tickCounter) -> {
                    // Vanilla always draws first, so the module crosshair is layered over it, not
                    // swapped in.
                    vanilla.render(ctx, tickCounter);
                    Crosshair crosshair = Wifi.modules().get(Crosshair.class);
                    if (crosshair != null && crosshair.isEnabled()) {
                        // Shared UI state is reset before the crosshair draws so that earlier
                        // draws leave nothing behind in it.
                        Ui.resetState();
                        crosshair.draw(ctx);
                    }
                });

        HudElementRegistry.replaceElement(VanillaHudElements.STATUS_EFFECTS, vanilla ->
                (ctx, tickCounter) -> {
                    PotionHud potions = Wifi.modules().get(PotionHud.class);
                    // Vanilla is hidden only when all three checks pass. For example, an enabled
                    // PotionHud with hideVanilla off still shows both.
                    if (potions == null || !potions.isEnabled() || !potions.hideVanilla.on()) {
                        vanilla.render(ctx, tickCounter);
                    }
                });

        HudElementRegistry.replaceElement(VanillaHudElements.HOTBAR, vanilla ->
                (ctx, tickCounter) -> {
                    SmoothHotbar hotbar = Wifi.modules().get(SmoothHotbar.class);
                    // Any failed check, including a module that is missing or cannot replace,
                    // falls back to the vanilla hotbar.
                    boolean smooth = hotbar != null && hotbar.isEnabled() && hotbar.canReplace();
                    float tickDelta = Mc.tickDelta(tickCounter);
                    if (smooth) {
                        hotbar.renderHotbar(ctx, tickDelta);
                    } else {
                        vanilla.render(ctx, tickCounter);
                    }
                    // Runs in both branches and is told which hotbar was drawn.
                    HotbarCustomizer.render(ctx, tickDelta, smooth);
                });
    }
}
