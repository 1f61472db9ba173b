// Stand-in for Fabric Loader (not served by any registry): members written from the mod's calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** The config folder is "config" under the working folder, or the system property fabric.configDir. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty("fabric.configDir", "config")).toAbsolutePath();
    }
}
