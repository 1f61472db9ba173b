// Stand-in for Minecraft's GuiRenderState (class_11246): not served by any registry; members written from the mod's calls.
// Keeps every submitted element so a run can see what the GUI produced.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_11246 {
    public final List<class_11244> simple = new ArrayList<>();
    public final List<class_11256> special = new ArrayList<>();

    public void method_70919(class_11244 element) {
        simple.add(element);
    }

    public void method_70922(class_11256 element) {
        special.add(element);
    }

    // Later elements go on a new layer above; one flat list is enough here.
    public void method_71067() {
    }
}
