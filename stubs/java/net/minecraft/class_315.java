// Stand-in for Minecraft's GameOptions (class_315): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.api.FabricLoader;

/** Settable options and the vanilla key bindings; write saves the bindings to options.txt. */
public class class_315 {
    private static final class_304.class_11900 MOVEMENT = class_304.class_11900.method_74698(class_2960.method_60656("movement"));
    private static final class_304.class_11900 GAMEPLAY = class_304.class_11900.method_74698(class_2960.method_60656("gameplay"));
    private static final class_304.class_11900 INVENTORY = class_304.class_11900.method_74698(class_2960.method_60656("inventory"));

    public boolean field_1914;
    public boolean field_1842;
    public final class_304 field_1894 = key("key.forward", 87, MOVEMENT);
    public final class_304 field_1913 = key("key.left", 65, MOVEMENT);
    public final class_304 field_1881 = key("key.back", 83, MOVEMENT);
    public final class_304 field_1849 = key("key.right", 68, MOVEMENT);
    public final class_304 field_1903 = key("key.jump", 32, MOVEMENT);
    public final class_304 field_1867 = key("key.sprint", 341, MOVEMENT);
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, GAMEPLAY);
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, GAMEPLAY);
    public final class_304 field_1831 = key("key.swapOffhand", 70, INVENTORY);
    public final class_304[] field_1852 = new class_304[9];
    public final Map<class_3419, Float> volumes = new EnumMap<>(class_3419.class);
    public final class_7172<Double> gamma = new class_7172<>(0.5);
    public final class_7172<Boolean> sprintToggled = new class_7172<>(false);
    public final class_7172<Integer> fov = new class_7172<>(70);
    public class_5498 perspective = class_5498.field_26664;
    public int viewDistance = 12;
    public boolean nativeTransport = true;
    public Path file;

    public class_315() {
        for (int i = 0; i < 9; i++) field_1852[i] = key("key.hotbar." + (i + 1), 49 + i, INVENTORY);
    }

    private static class_304 key(String id, int code, class_304.class_11900 category) {
        return new class_304(id, class_3675.class_307.field_1668, code, category);
    }

    public float method_71978(class_3419 category) {
        return volumes.getOrDefault(category, 1.0F);
    }

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }

    public int method_38521() {
        return viewDistance;
    }

    public boolean method_1639() {
        return nativeTransport;
    }

    public class_7172<Double> method_42473() {
        return gamma;
    }

    public class_7172<Boolean> method_42450() {
        return sprintToggled;
    }

    public class_7172<Integer> method_41808() {
        return fov;
    }

    /** Writes "key_<name>:<bound key>" for every key binding. */
    public void method_1640() {
        Path out = file != null ? file : FabricLoader.getInstance().getConfigDir().resolveSibling("options.txt");
        List<String> lines = new ArrayList<>();
        // Only key bindings are written, whereas the real options file holds every game option.
        for (class_304 binding : class_304.ALL) lines.add("key_" + binding.translationKey + ":" + binding.method_1428());
        try {
            Files.write(out, lines);
        } catch (IOException e) {
            System.err.println("Failed to save options: " + e);
        }
    }
}
