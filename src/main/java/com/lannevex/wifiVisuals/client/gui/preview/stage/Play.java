package com.lannevex.wifiVisuals.client.gui.preview.stage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/**
 * The choreography of a {@link Stage}: {@link #start} once per take, {@link #tick} moving the
 * actors, {@link #frame} drawing each frame.
 */
@Environment(EnvType.CLIENT)
public interface Play {

    /** Arrange the cast and the camera for the opening of a take. */
    default void start(Stage s) {
    }

    /** Does this play act on the opponent? */
    default boolean targetsOpponent() {
        // By default a play leaves the opponent alone. Over forwards this to the play it wraps.
        return false;
    }

    /** One tick of the take. */
    void tick(Stage s, int tick);

    /** Runs after {@link #tick}; plays call the module's {@code onTick} here. */
    default void after(Stage s, int tick) {
    }

    /** Per-frame update with the partial tick. */
    default void update(Stage s, float partial) {
    }

    /** Per-frame drawing; plays render the module here. */
    default void frame(Stage s, float partial) {
    }

    /** Sky backdrop hook. */
    default void sky(Stage s) {
    }

    /** Drawing around the actors: {@code before} is {@code true} ahead of them, {@code false}
     *  after. */
    default void aroundActors(Stage s, boolean before) {
    }

    /** GUI overlay drawn over the stage area. */
    default void overlay(Stage s, class_332 ctx, float x, float y, float w, float h) {
    }

    /** Whether the take restarts when the module changes. */
    default boolean restartOnChange() {
        // By default a take keeps running when the module changes.
        return false;
    }
}
