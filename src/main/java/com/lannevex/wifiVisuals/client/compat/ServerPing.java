/*
 * Starts a server status ping for one entry through class_644, passing a no-op first callback, the
 * caller's pong callback, and a value built from useEpoll.
 */
package com.lannevex.wifiVisuals.client.compat;

import java.net.UnknownHostException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12239;
import net.minecraft.class_642;
import net.minecraft.class_644;

@Environment(EnvType.CLIENT)
public final class ServerPing {

	private ServerPing() {}

	public static void start(class_644 pinger, class_642 entry, Runnable pong, boolean useEpoll) throws UnknownHostException {
		pinger.method_3003(entry, () -> {}, pong, class_12239.method_75867(useEpoll));
	}
}
