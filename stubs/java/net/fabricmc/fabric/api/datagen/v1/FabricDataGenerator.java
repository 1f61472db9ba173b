// Stand-in for Fabric API (not served by any registry): members written from the mod's calls.
package net.fabricmc.fabric.api.datagen.v1;

import java.util.ArrayList;
import java.util.List;

/** Hands out packs; a pack collects the providers added to it (this mod adds none). */
public class FabricDataGenerator {
    public final List<Pack> packs = new ArrayList<>();

    public Pack createPack() {
        Pack pack = new Pack();
        packs.add(pack);
        return pack;
    }

    /**
     * Pack here has no addProvider; Fabric's does.
     */
    public static class Pack {
        public final List<Object> providers = new ArrayList<>();
    }
}
