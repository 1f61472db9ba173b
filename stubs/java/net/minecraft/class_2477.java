// Stand-in for Minecraft's Language (class_2477): not served by any registry; members written from the mod's calls.
// Translations come from the mod's own assets/wifi-visuals/lang/en_us.json on the class path.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class class_2477 {
    private static final String FILE = "assets/wifi-visuals/lang/en_us.json";
    private static class_2477 instance;
    private final Map<String, String> entries = new HashMap<>();

    private class_2477() {
        try (InputStream in = class_2477.class.getClassLoader().getResourceAsStream(FILE)) {
            if (in == null) return;
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) entries.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + FILE, e);
        }
    }

    public static synchronized class_2477 method_10517() {
        if (instance == null) instance = new class_2477();
        return instance;
    }

    // The translation of key, or null when the file has none.
    public String get(String key) {
        // A missing key gives null here, while Minecraft's Language returns the key itself.
        return entries.get(key);
    }

    public class_5481 method_30934(class_5348 text) {
        return text::getString;
    }
}
