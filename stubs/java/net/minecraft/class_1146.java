// Stand-in for Minecraft's WeightedSoundSet (class_1146): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.List;

/** The sounds of one event; a pick is weighted. */
public class class_1146 {
    private final List<class_1111> sounds;

    public class_1146(List<class_1111> sounds) {
        this.sounds = sounds;
    }

    public int method_4894() {
        int total = 0;
        for (class_1111 s : sounds) total += s.weight;
        return total;
    }

    public class_1111 method_4887(class_5819 random) {
        int total = method_4894();
        // Minecraft returns its missing-sound placeholder here, whereas this stub gives null.
        if (total <= 0) return null;
        int r = Math.min(total - 1, (int) (random.method_43057() * total));
        for (class_1111 s : sounds) {
            r -= s.weight;
            if (r < 0) return s;
        }
        return null;
    }
}
