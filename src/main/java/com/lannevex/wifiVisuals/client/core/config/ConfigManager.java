/*
 * Keeps every module's state in a pretty-printed JSON file under the config directory and moves it
 * in both directions between that file and the live modules. The constructor snapshots the current
 * module state as defaults. load reads the file, upgrades older layouts in place through
 * cumulative migration steps and applies the result. save writes a fresh snapshot. Profiles are
 * exported as the difference from defaults and imported by laying them over a copy of defaults.
 * load records legacyMenuKey and migrateOnStart for a later finishMigration call, so the
 * constructor must run before load, and load before finishMigration.
 */
package com.lannevex.wifiVisuals.client.core.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.ModuleManager;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.setting.Setting;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.modules.camera.Zoom;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

@Environment(EnvType.CLIENT)
public final class ConfigManager {
	/**
	 * Pretty printing is used only for the main config written by save.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Written into every saved config and exported profile; a file with a lower version runs the
	 * matching migrate steps and is rewritten by finishMigration.
	 */
	static final int CONFIG_VERSION = 13;
	/**
	 * Module ids whose default entry is forced to enabled=true in the constructor; an id with no
	 * snapshot entry is skipped.
	 */
	private static final Set<String> DEFAULT_ON = Set.of("watermark", "module_list", "notifications", "target_hud",
		"block_outline", "better_rain", "wet_floor", "hit_effects", "jump_circles", "smooth_hotbar", "crosshair",
		"server_ip");

	/**
	 * Setting ids that snapshot never writes and applyModules never reads.
	 */
	private static final Set<String> ACTIONS = Set.of("open_folder", "preview", "edit_keys", "save_preset", "delete_preset");

	private final Path dir = FabricLoader.getInstance().getConfigDir().resolve("wifi-visuals");
	private final Path file = dir.resolve("config.json");

	/**
	 * Captured from module state before load runs; serves as the fallback on a missing or
	 * unreadable file and as the baseline for profile export and import.
	 */
	private final JsonObject defaults;
	private final ConfigProfiles profiles;
	/**
	 * Set only when load reads a file older than CONFIG_VERSION; null when that file has no usable
	 * click_gui key.
	 */
	private Integer legacyMenuKey;
	/**
	 * Set by load for an older file; cleared by finishMigration only after a successful save.
	 */
	private boolean migrateOnStart;

	public ConfigManager(ModuleManager modules) {
		// Must run before load so that defaults hold the modules' state before the file is
		// applied.
		this.defaults = snapshot(modules);
		DEFAULT_ON.forEach(id -> {
			var element = defaults.get(id);
			if (element instanceof JsonObject module)
				module.addProperty("enabled", true);
		});
		this.profiles = new ConfigProfiles(dir.resolve("profiles"), this, modules);
	}

	public ConfigProfiles profiles() {
		return profiles;
	}

	/**
	 * A missing file gets defaults and is written at once. An unreadable file is backed up,
	 * defaults are applied and nothing is saved, so the broken file stays in place until the next
	 * save.
	 */
	public void load(ModuleManager modules) {
		if (!Files.exists(file)) {
			applyModules(modules, defaults, false);
			save(modules);
			return;
		}

		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			// Throws when the root is not an object; the RuntimeException branch below catches it,
			// as it does a non-numeric version.
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			int version = version(root);
			// A missing modules object is treated as empty, so every module keeps its current
			// state.
			JsonObject mods = root.has("modules") ? root.getAsJsonObject("modules") : new JsonObject();
			// Runs before the legacy key is read, so the v2 key rewrite is already in place when
			// legacyMenuKey looks at click_gui.
			migrate(mods, version);
			applyModules(modules, mods, false);
			if (version < CONFIG_VERSION) {
				legacyMenuKey = legacyMenuKey(mods);
				migrateOnStart = true;
			}
		} catch (IOException | RuntimeException e) {
			WifiVisualsClient.LOGGER.error("Could not read {}, using defaults", file, e);
			backupBroken();
			applyModules(modules, defaults, false);
		}
	}

	/**
	 * Does nothing unless load saw an older file. The menu key is rebound only when
	 * OPEN_MENU.method_1427() is true. A failed save leaves the flag set, so a later call retries.
	 */
	public void finishMigration(ModuleManager modules) {
		if (!migrateOnStart)
			return;
		if (legacyMenuKey != null && ClickGuiModule.OPEN_MENU.method_1427()) {
			// Passing null for zoom leaves the zoom binding unchanged.
			setControls(class_3675.class_307.field_1668.method_1447(legacyMenuKey), null);
		}
		if (save(modules))
			migrateOnStart = false;
	}

	/**
	 * A missing version counts as 1, which makes every migration step run.
	 */
	static int version(JsonObject root) {
		return root.has("version") ? root.get("version").getAsInt() : 1;
	}

	/**
	 * Steps are cumulative and run in ascending order: a file at version 9 runs only the steps for
	 * versions below 10, 11 and 12, while a file at version 12 or 13 runs none.
	 */
	private static void migrate(JsonObject mods, int version) {
		if (version < 2)
			migrateToV2(mods);
		if (version < 3)
			migrateToV3(mods);
		if (version < 4)
			migrateToV4(mods);
		if (version < 5)
			migrateToV5(mods);
		if (version < 6)
			removeSettings(mods, "player_esp", "set_side", "set_height");
		if (version < 7)
			migrateToV7(mods);
		// color_mode is removed whatever its value; only "trail_rgb" becomes rgb=true. A v6 file
		// whose style was "rainbow" gets trail_rgb in migrateToV7 and then ends here with
		// rgb=true.
		if (version < 8 && mods.get("trails") instanceof JsonObject trails
				&& trails.get("settings") instanceof JsonObject settings
				&& settings.remove("color_mode") instanceof JsonPrimitive mode && "trail_rgb".equals(mode.getAsString()))
			settings.addProperty("rgb", true);
		if (version < 9) {
			mods.remove("afterglow");
			removeSettings(mods, "player_aura", "first_person");
		}
		if (version < 10) {
			removeSettings(mods, "player_aura", "motes", "motes_amount");
			// color is dropped only for the exact pair theme=true and argb "#FFFFFFFF"; any other
			// color is kept.
			if (mods.get("player_aura") instanceof JsonObject aura && aura.get("settings") instanceof JsonObject values
					&& values.get("color") instanceof JsonObject color
					&& new JsonPrimitive(true).equals(color.get("theme"))
					&& new JsonPrimitive("#FFFFFFFF").equals(color.get("argb")))
				values.remove("color");
		}
		// origin is removed in every case; style is set only when origin was "trail_body".
		if (version < 11 && mods.get("trails") instanceof JsonObject trails
				&& trails.get("settings") instanceof JsonObject settings
				&& new JsonPrimitive("trail_body").equals(settings.remove("origin")))
			settings.addProperty("style", "trail_body_helix");
		// Applies only when target_hud already has a settings object; no settings object is
		// created.
		if (version < 12 && mods.get("target_hud") instanceof JsonObject hud
				&& hud.get("settings") instanceof JsonObject settings)
			settings.addProperty("through_walls", true);
	}

	/**
	 * Modules absent from mods, or whose entry is not an object, are left untouched, and a missing
	 * enabled keeps the module's current state. With live set, a module that will end up disabled
	 * is turned off before its settings change, and the final state is applied through setEnabled;
	 * otherwise loadEnabled sets the state directly.
	 */
	private static void applyModules(ModuleManager modules, JsonObject mods, boolean live) {
		for (var module : modules.all()) {
			if (!(mods.get(module.id) instanceof JsonObject entry))
				continue;
			boolean enabled = entry.has("enabled") ? entry.get("enabled").getAsBoolean() : module.isEnabled();
			if (live && !enabled)
				module.setEnabled(false, false);

			if (entry.get("favorite") instanceof JsonPrimitive favorite && favorite.isBoolean())
				module.loadFavorite(favorite.getAsBoolean());

			// The click_gui key is never read from module entries; its binding goes through
			// OPEN_MENU in setControls.
			if (!(module instanceof ClickGuiModule) && entry.has("key"))
				module.loadKey(entry.get("key").getAsInt());

			if (entry.get("settings") instanceof JsonObject values) {
				for (Setting<?> setting : module.settings()) {
					// A setting absent from the file keeps its current value.
					if (ACTIONS.contains(setting.id) || !values.has(setting.id))
						continue;
					setting.fromJson(values.get(setting.id));
				}
			}
			if (module instanceof HudModule hud && entry.get("hud") instanceof JsonObject layout)
				hud.readLayout(layout);

			if (live)
				module.setEnabled(enabled, false);
			else
				module.loadEnabled(enabled);
		}
	}

	/**
	 * Returns the stored code only when it lies in 1..348; 0, negative or larger values give null.
	 */
	private static Integer legacyMenuKey(JsonObject mods) {
		if (!(mods.get("click_gui") instanceof JsonObject menu) || !(menu.get("key") instanceof JsonPrimitive key)
				|| !key.isNumber())
			return null;
		int code = key.getAsInt();
		return code > 0 && code <= 348 ? code : null;
	}

	/**
	 * The non-short-circuit | makes both removals run. migrate ignores the returned flag.
	 */
	private static boolean migrateToV5(JsonObject mods) {
		boolean changed = removeSettings(mods, "theme", "shine_every");
		return changed | removeSettings(mods, "player_esp", "health", "set_side");
	}

	/**
	 * Returns true if at least one key was removed. getAsJsonObject throws if the module entry or
	 * its settings is not an object.
	 */
	private static boolean removeSettings(JsonObject mods, String module, String... keys) {
		if (!mods.has(module))
			return false;
		JsonObject m = mods.getAsJsonObject(module);
		if (!m.has("settings"))
			return false;
		JsonObject s = m.getAsJsonObject("settings");
		boolean changed = false;
		for (String k : keys)
			changed |= s.remove(k) != null;
		return changed;
	}

	/**
	 * Drops mode only when it is "soup" or "ghosts"; every other mode is kept.
	 */
	private static boolean migrateToV4(JsonObject mods) {
		if (!mods.has("target_esp"))
			return false;
		JsonObject esp = mods.getAsJsonObject("target_esp");
		if (!esp.has("settings"))
			return false;
		JsonObject s = esp.getAsJsonObject("settings");
		if (!s.has("mode"))
			return false;
		String mode = s.get("mode").getAsString();
		if (!mode.equals("soup") && !mode.equals("ghosts"))
			return false;
		s.remove("mode");
		return true;
	}

	private static boolean migrateToV3(JsonObject mods) {
		if (!mods.has("lyrics_3d"))
			return false;
		JsonObject lyrics = mods.getAsJsonObject("lyrics_3d");
		if (!lyrics.has("settings"))
			return false;
		JsonObject s = lyrics.getAsJsonObject("settings");
		boolean changed = false;
		for (String k : new String[] { "size", "distance", "follow", "run_ahead", "through_walls" })
			changed |= s.remove(k) != null;
		return changed;
	}

	/**
	 * Rewrites only a click_gui key of 344 to 79; any other key is left as is.
	 */
	private static boolean migrateToV2(JsonObject mods) {
		if (!mods.has("click_gui"))
			return false;
		JsonObject gui = mods.getAsJsonObject("click_gui");
		if (gui.has("key") && gui.get("key").getAsInt() == 344) {
			gui.addProperty("key", 79);
			return true;
		}
		return false;
	}

	private static void migrateToV7(JsonObject mods) {
		removeSettings(mods, "color_grading", "hud", "vivid_hud");
		removeSettings(mods, "damage_numbers", "shadow");
		// high is removed only when argb matches case-insensitively and theme is true.
		if (mods.get("damage_numbers") instanceof JsonObject damage
				&& damage.get("settings") instanceof JsonObject settings
				&& settings.get("high") instanceof JsonObject high
				&& high.has("argb") && high.has("theme") && "#FFFF4D6A".equalsIgnoreCase(high.get("argb").getAsString())
				&& high.get("theme").getAsBoolean())
			settings.remove("high");

		if (mods.get("trails") instanceof JsonObject trails && trails.get("settings") instanceof JsonObject settings) {
			// The first match decides color_mode: rainbow style gives trail_rgb, a color with
			// theme false gives trail_custom, natural_colors false gives trail_theme, and
			// otherwise nothing is set. natural_colors is removed afterwards in all cases.
			if (settings.has("style") && "rainbow".equals(settings.get("style").getAsString()))
				settings.addProperty("color_mode", "trail_rgb");
			else if (settings.get("color") instanceof JsonObject color
					&& color.has("theme") && !color.get("theme").getAsBoolean())
				settings.addProperty("color_mode", "trail_custom");
			else if (settings.has("natural_colors") && !settings.get("natural_colors").getAsBoolean())
				settings.addProperty("color_mode", "trail_theme");
			settings.remove("natural_colors");
		}

		// Creates the entry if it is missing, and turns server_ip on even if it was stored as
		// disabled.
		if (!(mods.get("server_ip") instanceof JsonObject))
			mods.add("server_ip", new JsonObject());
		mods.getAsJsonObject("server_ip").addProperty("enabled", true);
	}

	/**
	 * Every module gets enabled, favorite and settings entries; all modules except ClickGuiModule
	 * also get key, and HUD modules get their layout under hud.
	 */
	private static JsonObject snapshot(ModuleManager modules) {
		JsonObject mods = new JsonObject();
		for (var module : modules.all()) {
			JsonObject entry = new JsonObject();
			entry.addProperty("enabled", module.isEnabled());
			entry.addProperty("favorite", module.isFavorite());
			if (!(module instanceof ClickGuiModule))
				entry.addProperty("key", module.key());
			JsonObject values = new JsonObject();
			for (Setting<?> setting : module.settings()) {
				if (!ACTIONS.contains(setting.id))
					values.add(setting.id, setting.toJson());
			}
			entry.add("settings", values);
			if (module instanceof HudModule hud)
				entry.add("hud", hud.writeLayout());
			mods.add(module.id, entry);
		}
		return mods;
	}

	/**
	 * Returns false on an IOException instead of throwing, which finishMigration uses to decide
	 * whether to retry.
	 */
	public boolean save(ModuleManager modules) {
		JsonObject root = new JsonObject();
		root.addProperty("version", CONFIG_VERSION);
		JsonObject mods = snapshot(modules);
		// The favorite flag is only written for modules that are favorites.
		for (var element : mods.asMap().values()) {
			// snapshot always writes favorite, so get here never returns null.
			JsonObject e = element.getAsJsonObject();
			if (!e.get("favorite").getAsBoolean())
				e.remove("favorite");
		}
		root.add("modules", mods);

		try {
			write(file, GSON.toJson(root));
			return true;
		} catch (IOException e) {
			WifiVisualsClient.LOGGER.error("Could not save config", e);
			return false;
		}
	}

	/**
	 * Keeps only the fields that differ from defaults and omits modules that match entirely; a
	 * module whose only change is being turned on exports as {"enabled": true}.
	 */
	JsonObject exportProfile(ModuleManager modules) {
		JsonObject mods = new JsonObject();
		for (var entry : snapshot(modules).entrySet()) {
			JsonObject delta = difference(entry.getValue().getAsJsonObject(),
				defaults.getAsJsonObject(entry.getKey()));
			if (!delta.isEmpty())
				mods.add(entry.getKey(), delta);
		}
		JsonObject root = new JsonObject();
		root.addProperty("format", "wifi-visuals-profile");
		root.addProperty("version", CONFIG_VERSION);
		root.add("modules", mods);
		JsonObject controls = new JsonObject();
		// Bindings are stored as the strings from method_1428, which readKey parses back with
		// method_15981.
		controls.addProperty("menu", ClickGuiModule.OPEN_MENU.method_1428());
		controls.addProperty("zoom", Zoom.ZOOM_KEY.method_1428());
		root.add("controls", controls);
		return root;
	}

	/**
	 * Top-level fields are compared whole, so a changed hud layout is copied in full; settings
	 * recurses one level to keep only the changed setting ids.
	 */
	private static JsonObject difference(JsonObject current, JsonObject base) {
		JsonObject delta = new JsonObject();
		for (var entry : current.entrySet()) {
			String key = entry.getKey();
			JsonElement value = entry.getValue();
			if (value.equals(base.get(key)))
				continue;
			if (key.equals("settings"))
				value = difference(value.getAsJsonObject(), base.getAsJsonObject(key));
			delta.add(key, value);
		}
		return delta;
	}

	void applyProfile(JsonObject root, ModuleManager modules) {
		// Deep copy so that migrate does not change the caller's profile object.
		JsonObject incoming = root.getAsJsonObject("modules").deepCopy();
		migrate(incoming, version(root));
		JsonObject controls = root.getAsJsonObject("controls");
		var menu = readKey(controls, "menu");
		var zoom = readKey(controls, "zoom");
		var legacyKey = legacyMenuKey(incoming);
		// Falls back to the old click_gui key only when controls has no parseable menu binding.
		if (menu == null && legacyKey != null)
			menu = class_3675.class_307.field_1668.method_1447(legacyKey);

		// Starts from defaults, so any module or field missing from the profile reverts to its
		// default; module ids not present in defaults are ignored.
		JsonObject next = defaults.deepCopy();
		for (var known : next.entrySet())
			if (incoming.get(known.getKey()) instanceof JsonObject entry) {
				JsonObject module = known.getValue().getAsJsonObject();
				// These four fields replace the default value whole; settings below are merged one
				// id at a time.
				for (String key : Set.of("enabled", "favorite", "key", "hud"))
					if (entry.has(key))
						module.add(key, entry.get(key));
				if (entry.get("settings") instanceof JsonObject values)
					for (var option : values.entrySet())
						module.getAsJsonObject("settings").add(option.getKey(), option.getValue());
			}

		// live=true sends enable and disable changes through setEnabled rather than loadEnabled.
		applyModules(modules, next, true);
		setControls(menu, zoom);
		Wifi.markDirty();
	}

	/**
	 * Expects the modules object of a profile. It throws on the first NumberSetting value that is
	 * not a primitive or not finite; a non-numeric string fails inside getAsDouble with
	 * NumberFormatException, itself an IllegalArgumentException. Other setting types are not
	 * checked.
	 */
	static void validateValues(JsonObject profile, ModuleManager modules) {
		for (var module : modules.all())
			if (profile.get(module.id) instanceof JsonObject entry && entry.get("settings") instanceof JsonObject values)
				for (var setting : module.settings())
					if (setting instanceof NumberSetting && values.has(setting.id)) {
						var value = values.get(setting.id);
						if (!value.isJsonPrimitive() || !Double.isFinite(value.getAsDouble()))
							throw new IllegalArgumentException(
								"Invalid numeric setting " + module.id + "/" + setting.id);
					}
	}

	/**
	 * Returns null when controls is missing, when the value is not a string, or when parsing
	 * fails.
	 */
	private static class_3675.class_306 readKey(JsonObject controls, String key) {
		if (controls == null || !(controls.get(key) instanceof JsonPrimitive p) || !p.isString())
			return null;
		try {
			return class_3675.method_15981(p.getAsString());
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Does nothing when both keys are null; otherwise sets the given bindings, then calls
	 * class_304.method_1426 and the options' method_1640 once.
	 */
	private static void setControls(class_3675.class_306 menu, class_3675.class_306 zoom) {
		if (menu == null && zoom == null)
			return;
		if (menu != null)
			ClickGuiModule.OPEN_MENU.method_1422(menu);
		if (zoom != null)
			Zoom.ZOOM_KEY.method_1422(zoom);
		class_304.method_1426();
		class_310.method_1551().field_1690.method_1640();
	}

	static void write(Path path, String json) throws IOException {
		Path directory = path.getParent();
		Files.createDirectories(directory);
		// The temp file lives in the target directory so that the move can stay on one file store.
		Path tmp = Files.createTempFile(directory, "wifi-", ".tmp");
		try {
			try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
				writer.write(json);
			}
			try {
				// Falls back to a plain replacing move when the file system cannot move
				// atomically.
				Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// Deletes the temp file if writing or moving failed; after a successful move it no
			// longer exists, so this does nothing.
			Files.deleteIfExists(tmp);
		}
	}

	private void backupBroken() {
		try {
			// Overwrites any earlier backup. A copy failure is ignored so that load still falls
			// back to defaults.
			Files.copy(file, dir.resolve("config.broken.json"), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ignored) {
		}
	}
}
