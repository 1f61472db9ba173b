// Stand-in for Fabric API (not served by any registry): members written from the mod's calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * The HUD layers in drawing order. The game's own layers draw nothing here; they count how often
 * they were drawn, so a run can see whether a replacement handed on to them.
 */
public final class HudElementRegistry {
    private static final Map<class_2960, HudElement> LAYERS = new LinkedHashMap<>();
    public static final Map<class_2960, Integer> VANILLA_DRAWS = new LinkedHashMap<>();

    static {
        // Only these four of the game's layers exist here, so attaching before or replacing any
        // other id does nothing. The game has many more layers.
        for (class_2960 id : List.of(VanillaHudElements.CROSSHAIR, VanillaHudElements.HOTBAR,
                VanillaHudElements.STATUS_EFFECTS, VanillaHudElements.CHAT)) {
            LAYERS.put(id, (ctx, tick) -> VANILLA_DRAWS.merge(id, 1, Integer::sum));
        }
    }

    private HudElementRegistry() {
    }

    public static void attachElementBefore(class_2960 before, class_2960 id, HudElement element) {
        List<Map.Entry<class_2960, HudElement>> old = new ArrayList<>(LAYERS.entrySet());
        LAYERS.clear();
        for (Map.Entry<class_2960, HudElement> e : old) {
            if (e.getKey().equals(before)) LAYERS.put(id, element);
            LAYERS.put(e.getKey(), e.getValue());
        }
    }

    public static void replaceElement(class_2960 id, Function<HudElement, HudElement> replacer) {
        LAYERS.computeIfPresent(id, (k, vanilla) -> replacer.apply(vanilla));
    }

    /** Draws every layer in order, as the game's HUD pass does each frame. */
    public static void render(class_332 context, class_9779 tickCounter) {
        for (HudElement e : List.copyOf(LAYERS.values())) e.render(context, tickCounter);
    }
}
