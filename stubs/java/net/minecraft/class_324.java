// Stand-in for Minecraft's BlockColors (class_324): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** No colour providers are registered, so every block reports -1 (no tint). */
public class class_324 {
    public int method_1697(class_2680 state, class_1937 world, class_2338 pos, int tintIndex) {
        // Even grass, leaves and water report -1 here, while vanilla registers tint providers for
        // them.
        return -1;
    }
}
