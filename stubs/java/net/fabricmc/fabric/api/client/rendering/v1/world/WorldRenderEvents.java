// Stand-in for Fabric API (not served by any registry): members written from the mod's calls.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.OutlineRenderState;

/** A frame fires START_MAIN, BEFORE_ENTITIES, BEFORE_BLOCK_OUTLINE, BEFORE_TRANSLUCENT, END_MAIN in that order. */
public final class WorldRenderEvents {
    public static final Event<Stage> START_MAIN = stage();
    public static final Event<Stage> BEFORE_ENTITIES = stage();
    public static final Event<Stage> BEFORE_TRANSLUCENT = stage();
    public static final Event<Stage> END_MAIN = stage();
    /** Every listener runs; the vanilla outline draws only if all answer true. */
    public static final Event<BeforeBlockOutline> BEFORE_BLOCK_OUTLINE = new Event<>(ls -> (ctx, outline) -> {
        boolean vanilla = true;
        // The non-short-circuit &= still runs later listeners after one answers false; Fabric's
        // invoker returns false at the first such listener.
        for (BeforeBlockOutline l : ls) vanilla &= l.beforeBlockOutline(ctx, outline);
        return vanilla;
    });

    private WorldRenderEvents() {
    }

    private static Event<Stage> stage() {
        return new Event<>(ls -> ctx -> ls.forEach(l -> l.render(ctx)));
    }

    @FunctionalInterface
    public interface Stage {
        void render(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeBlockOutline {
        boolean beforeBlockOutline(WorldRenderContext context, OutlineRenderState outline);
    }
}
