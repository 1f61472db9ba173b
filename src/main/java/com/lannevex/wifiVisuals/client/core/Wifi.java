package com.lannevex.wifiVisuals.client.core;

import com.lannevex.wifiVisuals.client.core.config.ConfigManager;
import com.lannevex.wifiVisuals.client.core.config.ConfigProfiles;
import com.lannevex.wifiVisuals.client.core.module.ModuleManager;
import com.lannevex.wifiVisuals.client.hud.HudManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;

/**
 * Lifecycle and wiring for the client: modules, config, events and the
 * debounced saves.
 */
@Environment(EnvType.CLIENT)
public final class Wifi {
    private Wifi() {}

    private static ModuleManager modules;
    private static ConfigManager config;

    /** A setting changed; flush to disk shortly (debounced). */
    private static volatile boolean dirty;
    private static long dirtySince;
    private static boolean initialised;

    /** Bring everything up. */
    public static void init() {
        modules = new ModuleManager();
        modules.registerAll();
        config = new ConfigManager(modules);
        // Loading happens while initialised is still false, so markDirty calls during load
        // schedule no save.
        config.load(modules);

        // Wire the global event buses and the HUD.
        initialised = true;
        dirty = false;
        // Events are registered last, so the first tick already sees modules with loaded config.
        Events.register();
        HudManager.register();
    }

    public static ModuleManager modules() {
        return modules;
    }

    public static ConfigProfiles profiles() {
        return config.profiles();
    }

    /** Finishes migrating the config; called once the client has started. */
    static void finishConfigMigration() {
        // Relies on init having run; config is null before that.
        config.finishMigration(modules);
    }

    /**
     * A setting changed somewhere; schedule a debounced save. Ignored before
     * init.
     */
    public static void markDirty() {
        if (!initialised) {
            return;
        }
        // dirtySince is set only on the first change, so steady edits don't push the save back. It
        // happens about 1.5 s after the first unsaved change.
        if (!dirty) {
            dirtySince = class_156.method_658();
        }
        dirty = true;
    }

    /** Saves once changes have been pending for more than 1.5 seconds. */
    public static void autosave() {
        // Called every client tick, on menus too.
        if (dirty && class_156.method_658() - dirtySince > 1500L) {
            saveNow();
        }
    }

    /**
     * Saves now. Stays dirty if the save failed, so it is retried after
     * another interval.
     */
    public static void saveNow() {
        // Before init there is no config to save.
        if (!initialised) {
            return;
        }
        if (config.save(modules)) {
            dirty = false;
        } else {
            // keep dirty, retry after another interval
            dirtySince = class_156.method_658();
        }
    }

}
