// Stand-in for Fabric Loader (not served by any registry): members written from the mod's calls.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
