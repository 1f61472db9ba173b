/*
 * Saves, lists, imports and applies module configuration profiles kept as JSON files in one
 * folder. Profiles come from ConfigManager.exportProfile and are applied through
 * ConfigManager.applyProfile against the ModuleManager, and applying saves at once through
 * Wifi.saveNow. Every incoming file passes through read, which checks extension, size, JSON shape
 * and module values first. Every new file goes through add, which picks a free name and writes it.
 */
package com.lannevex.wifiVisuals.client.core.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.ModuleManager;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ConfigProfiles {
    static final String FORMAT = "wifi-visuals-profile";
    /**
     * 1 MiB (1,048,576 bytes), checked against UTF-8 size when writing and raw byte count when
     * reading.
     */
    private static final int MAX_BYTES = 1024 * 1024;
    public static final int MAX_NAME = 48;
    public static final String DEFAULT_NAME = "Default";

    private final Path folder;
    private final ConfigManager config;
    private final ModuleManager modules;

    ConfigProfiles(Path folder, ConfigManager config, ModuleManager modules) {
        this.folder = folder;
        this.config = config;
        this.modules = modules;
    }

    public Path folder() throws IOException {
        return Files.createDirectories(folder);
    }

    /**
     * Keeps regular files ending in .json in any case and sorts them by name without extension,
     * ignoring case, so "alpha.JSON" precedes "Beta.json"; try-with-resources closes the directory
     * stream.
     */
    public List<Path> list() throws IOException {
        try (Stream<Path> files = Files.list(folder())) {
            return files.filter(Files::isRegularFile)
                    .filter(ConfigProfiles::isJson)
                    .sorted(Comparator.comparing(ConfigProfiles::name, String.CASE_INSENSITIVE_ORDER))
                    .toList();
        }
    }

    /**
     * The label is stripped first, so "  PvP " is saved as PvP.json.
     */
    public Path save(String label) throws IOException {
        String base = label.strip();
        if (!validName(base)) throw new IllegalArgumentException("Invalid profile name");
        return add(base, config.exportProfile(modules));
    }

    public Path importFile(Path path) throws IOException {
        JsonObject profile = read(path);
        // A file already directly inside the profile folder is not copied again, so its path there
        // is returned.
        if (path.toAbsolutePath().normalize().getParent()
                .equals(folder.toAbsolutePath().normalize())) {
            return folder.resolve(path.getFileName());
        }
        // Each control character or < > : " / \ | ? * becomes "_", so "my:cfg?.json" gives
        // "my_cfg_"; the name is then cut to 48 characters and trailing dots and spaces are
        // removed.
        String base = name(path).replaceAll("[\\p{Cntrl}<>:\"/\\\\|?*]", "_").strip();
        base = base.substring(0, Math.min(MAX_NAME, base.length())).replaceAll("[. ]+$", "");
        // A name still rejected, such as a blank one or "CON", falls back to "Wifi Visuals"; the
        // parsed JSON is written, not the original bytes.
        return add(validName(base) ? base : "Wifi Visuals", profile);
    }

    public void apply(Path path) throws IOException {
        // Only a file whose parent is exactly the profile folder is accepted, so one in a
        // subfolder is rejected too.
        if (!folder.toAbsolutePath().normalize().equals(path.toAbsolutePath().normalize().getParent()))
            throw new IllegalArgumentException("Profile is outside the profile list");
        config.applyProfile(read(path), modules);
        Wifi.saveNow();
    }

    /**
     * Builds a profile whose only module entry holds the click GUI's current style value, so the
     * chosen menu style carries into the reset.
     */
    public void applyDefault() {
        ClickGuiModule menu = modules.get(ClickGuiModule.class);
        JsonObject settings = new JsonObject();
        settings.addProperty(menu.style.id, menu.style.get());
        JsonObject entry = new JsonObject();
        entry.add("settings", settings);
        JsonObject overrides = new JsonObject();
        overrides.add(menu.id, entry);
        JsonObject root = new JsonObject();
        root.addProperty("version", Integer.valueOf(13));
        root.add("modules", overrides);
        config.applyProfile(root, modules);
        Wifi.saveNow();
    }

    public static String name(Path path) {
        String file = path.getFileName().toString();
        // Drops the five characters of ".json", so "PvP.JSON" yields "PvP".
        return isJson(path) ? file.substring(0, file.length() - 5) : file;
    }

    /**
     * Reserved device names are rejected alone or with any extension, ignoring case: "com1.txt"
     * fails, "COM0" passes.
     */
    public static boolean validName(String name) {
        return !name.isBlank() && name.length() <= MAX_NAME && !name.endsWith(".")
                && !name.matches(".*[\\p{Cntrl}<>:\"/\\\\|?*].*")
                && !name.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?");
    }

    private static boolean isJson(Path path) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json");
    }

    private Path add(String base, JsonObject profile) throws IOException {
        String json = profile.toString();
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new IOException("Profile is too large");
        Path directory = folder();
        // Copies of a profile named "Default" are numbered starting at (2)
        int copy = base.equalsIgnoreCase(DEFAULT_NAME) ? 2 : 1;
        // Tries base, then "base (2)", "base (3)" and so on: with PvP.json taken, the profile
        // becomes "PvP (2).json".
        while (true) {
            String label = copy == 1 ? base : base + " (" + copy + ")";
            Path file = directory.resolve(label + ".json");
            try {
                // createFile checks and creates in one step, so the name is claimed before writing
                // and no existing profile is overwritten.
                Files.createFile(file);
            } catch (FileAlreadyExistsException ignored) {
                copy++;
                continue;
            }
            try {
                ConfigManager.write(file, json);
                return file;
            } catch (IOException | RuntimeException e) {
                // Removes the claimed file so a failed write leaves no broken profile in the list.
                Files.deleteIfExists(file);
                throw e;
            }
        }
    }

    private JsonObject read(Path path) throws IOException {
        if (!isJson(path) || !Files.isRegularFile(path))
            throw new IOException("Expected a Wifi Visuals JSON file");
        try (InputStream input = Files.newInputStream(path)) {
            // Reading one byte past the limit detects an oversized file without loading all of it.
            byte[] data = input.readNBytes(MAX_BYTES + 1);
            if (data.length > MAX_BYTES) throw new IOException("Profile is too large");
            String json = new String(data, StandardCharsets.UTF_8);
            // Strip a leading byte order mark
            if (json.startsWith("\ufeff")) json = json.substring(1);
            // "format" and "controls" are optional, but when present they must be exactly FORMAT
            // and an object.
            if (!(JsonParser.parseString(json) instanceof JsonObject profile)
                    || !(profile.get("modules") instanceof JsonObject mods)
                    || (profile.has("format") && !new JsonPrimitive(FORMAT).equals(profile.get("format")))
                    || (profile.has("controls") && !profile.get("controls").isJsonObject()))
                throw new IOException("Unknown Wifi Visuals profile format");
            if (ConfigManager.version(profile) < 1) throw new IOException("Invalid config version");
            for (JsonElement value : mods.asMap().values()) validateModule(value);
            ConfigManager.validateValues(mods, modules);
            return profile;
        } catch (RuntimeException e) {
            throw new IOException("Invalid Wifi Visuals profile", e);
        }
    }

    private static void validateModule(JsonElement value) throws IOException {
        if (!(value instanceof JsonObject entry)
                || entry.has("settings") && !entry.get("settings").isJsonObject()
                || entry.has("hud") && !entry.get("hud").isJsonObject())
            throw new IOException("Invalid module settings");
        for (String key : List.of("enabled", "favorite"))
            if (entry.has(key) && (!(entry.get(key) instanceof JsonPrimitive p) || !p.isBoolean()))
                throw new IOException("Invalid module flag");
        if (entry.has("key") && (!(entry.get("key") instanceof JsonPrimitive p) || !p.isNumber()))
            throw new IOException("Invalid module key");
        // HUD x and y must be finite, and a non-numeric string makes getAsFloat throw, which read
        // wraps.
        if (entry.get("hud") instanceof JsonObject hud)
            for (String key : List.of("x", "y"))
                if (hud.has(key) && (!(hud.get(key) instanceof JsonPrimitive p) || !Float.isFinite(p.getAsFloat())))
                    throw new IOException("Invalid HUD coordinates");
    }
}
