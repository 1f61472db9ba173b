// Stand-in for Minecraft's ServerList (class_641): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** The saved servers in memory; saving copies the visible ones into {@code saved}. */
public class class_641 {
    private final List<class_642> servers = new ArrayList<>();
    public final List<class_642> saved = new ArrayList<>();

    public class_641(class_310 client) {
    }

    public class_642 method_2982(int index) {
        return servers.get(index);
    }

    public int method_2984() {
        return servers.size();
    }

    public void method_2988(class_642 info, boolean hidden) {
        if (!hidden) servers.add(info);
    }

    public void method_2983(class_642 info) {
        servers.remove(info);
    }

    public void method_2980(int index, class_642 info) {
        servers.set(index, info);
    }

    public void method_2985(int a, int b) {
        class_642 first = method_2982(a);
        servers.set(a, servers.get(b));
        servers.set(b, first);
        method_2987();
    }

    public void method_2987() {
        saved.clear();
        saved.addAll(servers);
    }
}
