// Stand-in for Fabric API (not served by any registry): members written from the mod's calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_11239;
import net.minecraft.class_310;
import net.minecraft.class_4597;

/** Keeps the factories; the GUI pass creates one renderer a factory when it starts. */
public final class SpecialGuiElementRegistry {
    public static final List<Factory> FACTORIES = new ArrayList<>();

    private SpecialGuiElementRegistry() {
    }

    public static void register(Factory factory) {
        FACTORIES.add(factory);
    }

    @FunctionalInterface
    public interface Factory {
        class_11239<?> createSpecialRenderer(Context context);
    }

    public record Context(class_310 client, class_4597.class_4598 vertexConsumers) {
    }
}
