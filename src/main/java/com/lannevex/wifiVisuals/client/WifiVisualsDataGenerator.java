package com.lannevex.wifiVisuals.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

/**
 * Data-generation entry point. Creates an empty pack; no providers are registered.
 */
@Environment(EnvType.CLIENT)
public class WifiVisualsDataGenerator implements DataGeneratorEntrypoint {
	@Override
	public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {
		// The pack gets no providers, so nothing is generated into it.
		fabricDataGenerator.createPack();
	}
}
