package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * <b>Big Pearls</b> — scales Ender Pearls up by the {@code size} setting.
 */
@Environment(EnvType.CLIENT)
public final class BigPearls extends com.lannevex.wifiVisuals.client.core.module.Module {

	/** Scale factor applied to pearls while the module is enabled. */
	public final NumberSetting size = add(new NumberSetting("size", 2.0, 1.0, 4.0, 0.05).unit("×"));

	public BigPearls() {
		super("big_pearls", Category.ENTITY, "planet");
	}

	/**
	 * The scale to apply: the {@code size} setting for a pearl while the module
	 * is enabled, otherwise {@code 1}. Also {@code 1} when the module list is not
	 * available.
	 */
	public static float scale(boolean isPearl) {
		// Anything not a pearl, or any call before the module list exists, keeps its normal size.
		if (!isPearl || Wifi.modules() == null)
			return 1f;
		BigPearls m = Wifi.modules().get(BigPearls.class);
		// A disabled or unregistered module also gives 1. size is at least 1, so a pearl is never
		// shrunk.
		return m != null && m.isEnabled() ? m.size.f() : 1f;
	}

	/**
	 * Marks whether a render state belongs to an ender pearl.
	 */
	@Environment(EnvType.CLIENT)
	public interface RenderState {
		boolean wifi$isPearl();

		void wifi$setPearl(boolean value);
	}
}
