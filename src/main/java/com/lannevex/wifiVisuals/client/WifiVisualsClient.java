package com.lannevex.wifiVisuals.client;

import com.lannevex.wifiVisuals.client.compat.StageView;
import com.lannevex.wifiVisuals.client.core.Wifi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client loader entrypoint: initialises the modules, then sets up the menu previews
 * ({@link com.lannevex.wifiVisuals.client.compat.StageView}).
 */
@Environment(EnvType.CLIENT)
public class WifiVisualsClient implements ClientModInitializer {

    public static final String MOD_ID = "wifi-visuals";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        // Runs first and outside the try below, so the modules load whatever StageView.init does.
        Wifi.init();

        // A staging failure must never keep the modules themselves from loading.
        try {
            StageView.init();
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("The menu previews could not be set up", e);
        }
        // Logged after staging, so this line appears even when the previews fail.
        LOGGER.info("wifi Visuals initialised with {} modules", Wifi.modules().all().size());
    }

    /** Namespaced resource id. */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

}
