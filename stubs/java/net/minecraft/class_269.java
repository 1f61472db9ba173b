// Stand-in for Minecraft's Scoreboard (class_269): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_269 {
    public final Map<class_8646, class_266> slots = new HashMap<>();

    public class_266 method_1189(class_8646 slot) {
        return slots.get(slot);
    }
}
