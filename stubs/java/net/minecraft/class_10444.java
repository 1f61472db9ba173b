// Stand-in for Minecraft's ItemRenderState (class_10444): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// field_55340 layers, field_55339 how many are in use.
// The mod's accessor mixins are woven into the game class; the stand-in implements them directly.
public class class_10444 implements com.lannevex.wifiVisuals.client.mixin.ItemIconStateAccessor {
    public class_10446[] getWifiIconLayers() {
        return field_55340;
    }

    public int getWifiLayerCount() {
        return field_55339;
    }

    public class_10446[] field_55340 = new class_10446[0];
    public int field_55339;

    public boolean method_65606() {
        return field_55339 == 0;
    }

    // The first sprite of the model's quads, or null when it has none.
    public class_1058 method_65603(class_5819 random) {
        // The random argument is ignored here, whereas Minecraft takes the particle sprite of a
        // randomly picked layer.
        for (int i = 0; i < field_55339; i++) {
            for (class_777 q : field_55340[i].quads) return q.comp_3724();
        }
        return null;
    }

    public void method_65604(class_4587 matrices, class_11659 queue, int light, int overlay, int outline) {
        // One pose is submitted and light, overlay and outline are ignored, whereas Minecraft
        // renders each layer.
        if (!method_65606()) queue.submit(matrices.method_23760().method_23761());
    }

    // One model layer: its quads and field_55349 tint colours.
    public static class class_10446 implements com.lannevex.wifiVisuals.client.mixin.ItemIconLayerAccessor {
        public int[] getWifiTints() {
            return field_55349;
        }

        public final List<class_777> quads = new ArrayList<>();
        public int[] field_55349;

        public List<class_777> method_67997() {
            return quads;
        }
    }
}
