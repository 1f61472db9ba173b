// Stand-in for Fabric API (not served by any registry): members written from the mod's calls.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.class_2960;

/** Keeps listeners per phase and combines them into one invoker; phases run in their ordering, the default phase last unless ordered otherwise. */
public class Event<T> {
    public static final class_2960 DEFAULT_PHASE = class_2960.method_60655("fabric", "default");

    private final Function<List<T>, T> combiner;
    private final Map<class_2960, List<T>> phases = new LinkedHashMap<>();
    private final List<class_2960[]> orderings = new ArrayList<>();

    /**
     * Public and given the combiner directly, unlike Fabric, where Event is abstract and made
     * through EventFactory.createArrayBacked.
     */
    public Event(Function<List<T>, T> combiner) {
        this.combiner = combiner;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public void register(class_2960 phase, T listener) {
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
    }

    public void addPhaseOrdering(class_2960 first, class_2960 second) {
        orderings.add(new class_2960[] {first, second});
        phases.computeIfAbsent(first, p -> new ArrayList<>());
        phases.computeIfAbsent(second, p -> new ArrayList<>());
    }

    /** Listeners of every phase, a phase that must come first before the one it precedes. */
    public List<T> listeners() {
        List<class_2960> order = new ArrayList<>(phases.keySet());
        for (int pass = 0; pass < order.size(); pass++) {
            for (class_2960[] o : orderings) {
                int a = order.indexOf(o[0]), b = order.indexOf(o[1]);
                if (a > b) {
                    order.remove(a);
                    order.add(b, o[0]);
                }
            }
        }
        List<T> all = new ArrayList<>();
        for (class_2960 phase : order) all.addAll(phases.get(phase));
        return all;
    }

    /**
     * Builds a new combined invoker on each call; Fabric keeps one invoker and rebuilds it when a
     * listener registers.
     */
    public T invoker() {
        return combiner.apply(listeners());
    }
}
