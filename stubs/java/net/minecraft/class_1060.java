// Stand-in for Minecraft's TextureManager (class_1060): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Registered textures by id; an unknown id is loaded from resources (1x1 when missing) and kept. */
public class class_1060 {
    public final Map<class_2960, class_1044> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
    }

    public void method_4615(class_2960 id) {
        class_1044 texture = textures.remove(id);
        if (texture != null) texture.close();
    }

    public class_1044 method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, key -> new class_1043(key::toString, load(key)));
    }

    private static class_1011 load(class_2960 id) {
        Optional<class_3298> res = class_310.method_1551().method_1478().method_14486(id);
        if (res.isPresent()) {
            try (InputStream in = res.get().method_14482()) {
                return class_1011.method_4309(in);
            } catch (IOException | RuntimeException ignored) {
            }
        }
        // Minecraft falls back to its missing texture; this stub swallows the error and gives a
        // 1x1 image.
        return new class_1011(1, 1, false);
    }
}
