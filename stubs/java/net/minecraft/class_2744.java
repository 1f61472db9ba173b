// Stand-in for Minecraft's EntityEquipmentUpdateS2CPacket (class_2744): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import java.util.List;

public class class_2744 {
    private final int id;
    private final List<Pair<class_1304, class_1799>> equipment;

    public class_2744(int id, List<Pair<class_1304, class_1799>> equipment) {
        this.id = id;
        this.equipment = equipment;
    }

    public int method_11820() {
        return id;
    }

    public List<Pair<class_1304, class_1799>> method_30145() {
        return equipment;
    }
}
