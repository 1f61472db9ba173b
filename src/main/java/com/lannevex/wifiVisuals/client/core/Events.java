package com.lannevex.wifiVisuals.client.core;

import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.compat.Hooks;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.compat.WorldItems;
import com.lannevex.wifiVisuals.client.gui.preview.LivePreview;
import com.lannevex.wifiVisuals.client.modules.ambience.Aurora;
import com.lannevex.wifiVisuals.client.modules.ambience.CustomSky;
import com.lannevex.wifiVisuals.client.modules.ambience.Lyrics3D;
import com.lannevex.wifiVisuals.client.modules.client.MenuBackground;
import com.lannevex.wifiVisuals.client.modules.entity.KillEffects;
import com.lannevex.wifiVisuals.client.modules.entity.PlayerEsp;
import com.lannevex.wifiVisuals.client.modules.hud.HotbarCustomizer;
import com.lannevex.wifiVisuals.client.modules.world.BlockOutline;
import com.lannevex.wifiVisuals.client.render.post.PostFx;
import com.lannevex.wifiVisuals.client.render.world.HologramText;
import com.lannevex.wifiVisuals.client.render.world.fx.Debris;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.class_1269;
import net.minecraft.class_2338;
import net.minecraft.class_265;
import net.minecraft.class_310;

/**
 * One home for every global event subscription and the render dispatch
 * targets the mixins call.
 */
@Environment(EnvType.CLIENT)
public final class Events {
    private Events() {}

    /** Wire all global events. */
    static void register() {
        // These four run before the world check so they also work on menus.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            Wifi.autosave();
            MenuBackground.tickFiles();
            HotbarCustomizer.tickSettings();
            LivePreview.tick();
            // Without a player or world, tick-rate and effect state is cleared so nothing carries
            // into the next world, and module ticks are skipped.
            if (client.field_1724 == null || client.field_1687 == null) {
                ServerTickRate.clear();
                Fx.clear();
                Shapes.clear();
                Debris.clear();
                return;
            }
            Wifi.modules().tick();
            ShieldTracker.tick();
            EatTracker.tick();
            Fx.tick();
        });

        // world render hooks
        Hooks.registerWorld();

        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Only our own player's attacks feed the trackers and modules.
            if (player == class_310.method_1551().field_1724) {
                ShieldTracker.onAttack(entity);
                Combat.onAttack(entity);
                Wifi.modules().attack(entity);
            }
            return class_1269.field_5811;
        });

        // deaths seen by the integrated server
        ServerLivingEntityEvents.AFTER_DEATH.register(KillEffects::serverDeath);

        // chat messages (not the action bar) may be death messages
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action bar messages are skipped; only chat lines are checked as death messages.
            if (!overlay) {
                KillEffects.onDeathMessage(message);
            }
        });

        // finish moving the config over once the client has started
        ClientLifecycleEvents.CLIENT_STARTED
                .register(client -> Wifi.finishConfigMigration());

        // save before exit so changes still waiting on the autosave aren't lost
        ClientLifecycleEvents.CLIENT_STOPPING
                .register(client -> Wifi.saveNow());
    }

    // ---------------------------------------------------------------------------
    // Render dispatch targets. One-line hooks in the mixins land here so all the
    // module wiring lives in a single, visible place.
    // ---------------------------------------------------------------------------

    /** Right after the sky is drawn. */
    public static void onSkyDone() {
        CustomSky.renderPass();
        Aurora.renderOverlay();
    }

    /** Before entities draw. */
    public static void onBeforeEntities() {
        PostFx.beforeEntities(false);
        Lyrics3D.beforeEntities();
        // Reset here, before entities draw, so each frame starts with no items from the last one.
        WorldItems.clear();
        HologramText.beginFrame();
        float td = tickDelta();
        PlayerEsp.beforeEntities(td);
    }

    /** Before translucent geometry is drawn. */
    public static void onBeforeTranslucent() {
        Wifi.modules().renderBeforeTranslucent(tickDelta());
    }

    /** After post-processing, before the HUD draws. */
    public static void onAfterPost(float tickDelta) {
        // This may be reached before init, while modules are still null. The other dispatch
        // targets assume init has run.
        if (Wifi.modules() == null) {
            return;
        }
        try {
            // Failures are logged at debug level and swallowed, so a broken overlay cannot break
            // the frame. A hologram failure still lets the module pass run.
            Mc.withWorldView(() -> {
                // hologram text is drawn again over the post-processed image
                try {
                    HologramText.redraw();
                } catch (RuntimeException e) {
                    WifiVisualsClient.LOGGER.debug("Drawing the hologram text again failed", e);
                }
                Wifi.modules().renderAfterPost(tickDelta);
            });
        } catch (RuntimeException e) {
            WifiVisualsClient.LOGGER.debug("Drawing over the world failed", e);
        }
    }

    /** End of the main world render: module world rendering and world-space FX. */
    public static void onWorldEnd() {
        // Module rendering comes first, then shapes, debris and effects.
        float td = tickDelta();
        Wifi.modules().renderWorld(td);
        Shapes.render();
        Debris.render();
        Fx.render(td);
    }

    /**
     * Lets an enabled BlockOutline module draw its own outline; its answer
     * decides whether the vanilla outline is drawn as well.
     */
    public static boolean onBlockOutline(class_2338 pos, class_265 shape) {
        BlockOutline m = Wifi.modules().get(BlockOutline.class);
        // With no enabled module, true keeps the vanilla outline.
        if (m == null || !m.isEnabled()) {
            return true;
        }
        return m.renderOutline(pos, shape, tickDelta());
    }

    static float tickDelta() {
        return Mc.tickDelta();
    }
}
