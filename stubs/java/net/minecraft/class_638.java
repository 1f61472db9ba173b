// Stand-in for Minecraft's ClientWorld (class_638): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 {
    public final class_5271 properties = new class_5271();

    public void method_53875(class_1297 entity) {
        entities.put(entity.method_5628(), entity);
    }

    public void method_2945(int id, class_1297.class_5529 reason) {
        class_1297 e = entities.remove(id);
        if (e != null) e.method_31745(reason);
    }

    public Iterable<class_1297> method_18112() {
        return entities.values();
    }

    public List<class_742> method_18456() {
        List<class_742> players = new ArrayList<>();
        for (class_1297 e : entities.values()) if (e instanceof class_742 p) players.add(p);
        return players;
    }

    public class_5271 method_28104() {
        return properties;
    }

    // time: the world age in ticks.
    public static class class_5271 {
        public long time;
        public boolean hardcore;

        public long method_188() {
            return time;
        }

        public boolean method_152() {
            return hardcore;
        }
    }
}
