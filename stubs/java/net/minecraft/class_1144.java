// Stand-in for Minecraft's SoundManager (class_1144): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Records every sound played; sound sets are read from assets/<namespace>/sounds.json. */
public class class_1144 {
    public final List<class_1113> played = new ArrayList<>();

    public void method_4873(class_1113 sound) {
        played.add(sound);
    }

    /** The sound set of an event, or null when no sounds.json lists it. */
    public class_1146 method_4869(class_2960 id) {
        // The file is read again on every call, and only the top resource is used, whereas
        // Minecraft merges every pack's sounds.json at reload.
        Optional<class_3298> res = class_310.method_1551().method_1478()
                .method_14486(class_2960.method_60655(id.method_12836(), "sounds.json"));
        if (res.isEmpty()) return null;
        try (Reader reader = res.get().method_43039()) {
            JsonObject event = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject(id.method_12832());
            if (event == null) return null;
            List<class_1111> sounds = new ArrayList<>();
            for (JsonElement e : event.getAsJsonArray("sounds")) {
                JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                // Entries of type event are taken as file names here, whereas Minecraft resolves
                // them as other events.
                String name = e.isJsonObject() ? o.get("name").getAsString() : e.getAsString();
                class_2960 file = name.contains(":") ? class_2960.method_60654(name) : class_2960.method_60655(id.method_12836(), name);
                sounds.add(new class_1111(file, number(o, "volume", 1), number(o, "pitch", 1),
                        (int) number(o, "weight", 1), o.has("stream") && o.get("stream").getAsBoolean()));
            }
            return new class_1146(sounds);
        } catch (Exception e) {
            return null;
        }
    }

    private static float number(JsonObject o, String key, float def) {
        return o.has(key) ? o.get(key).getAsFloat() : def;
    }
}
