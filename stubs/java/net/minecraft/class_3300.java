// Stand-in for Minecraft's ResourceManager (class_3300): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.net.URL;
import java.util.Optional;

/** Reads assets/<namespace>/<path> from the class path; a missing one is absent. */
public class class_3300 implements class_5912 {
    @Override
    public Optional<class_3298> method_14486(class_2960 id) {
        // Only the class path is searched; the real manager looks through the loaded resource
        // packs.
        URL url = class_3300.class.getClassLoader().getResource("assets/" + id.method_12836() + "/" + id.method_12832());
        return url == null ? Optional.empty() : Optional.of(new class_3298(url));
    }
}
