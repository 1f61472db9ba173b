/*
 * Common Fabric mod entrypoint whose initialiser runs no setup.
 */
package com.lannevex.wifiVisuals;

import net.fabricmc.api.ModInitializer;

public class WifiVisuals implements ModInitializer {

	@Override
	public void onInitialize() {
	}
}
