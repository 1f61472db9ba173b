package com.lannevex.wifiVisuals.client.render.world.fx;

import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.render.post.PostFx;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A self-contained world of effects, camera and clock.
 *
 * <p>The game world is the {@linkplain #MAIN main} scene. A private scene
 * owns its own particle, shape and debris buffers, its own floor level and
 * clock, and the shared systems ({@link PostFx post-processing},
 * {@link Frame frame clock}, the world camera) are pointed at it for the
 * duration of {@link #run}.
 */
@Environment(EnvType.CLIENT)
public final class Scene {

    /** The game world. */
    public static final Scene MAIN = new Scene(false);

    final boolean preview;

    public static final float PREVIEW_VOLUME = 0.6f;

    final Fx.Store fx = new Fx.Store();
    final Shapes.Store shapes = new Shapes.Store();
    final Debris.Store debris = new Debris.Store();

    /** Camera kick owned by this scene; reset by {@link #clear()}. */
    public final CameraFx.Kick kick = new CameraFx.Kick();

    /** Y of the scene's floor plane, queried via {@link #floorTop}. */
    public double floorY;

    private double clock;          // accumulated seconds — the scene's time
    private double base;           // Frame-timeline origin
    private boolean frozen;

    private Scene(boolean preview) { this.preview = preview; }

    /** A new private scene with its floor plane at {@code floorY}. */
    public static Scene create(double floorY) {
        Scene s = new Scene(true);
        s.floorY = floorY;
        // The private timeline starts at the frame time when the scene was created, and now() adds
        // the private clock to it.
        s.base = Frame.time();
        return s;
    }

    /** The active scene — MAIN outside of a {@link #run} block. */
    public static Scene current() { return current; }
    private static Scene current = MAIN;

    /** True inside a private scene's {@link #run} block. */
    public static boolean preview() { return current.preview; }

    /** Pause source for simulation: the private clock's freeze for preview
     *  scenes, the game's pause otherwise. */
    public static boolean paused() {
        return current.preview
                ? current.frozen
                : class_310.method_1551().method_1493();
    }

    /** The scene's timeline in seconds: the private clock for preview scenes,
     *  otherwise the frame clock. */
    public static double now() {
        return current.preview ? current.base + current.clock : Frame.time();
    }

    /** Advance the private clock unless it is frozen. */
    public void advance(double seconds) {
        if (!frozen) clock += seconds;
    }

    /** Freeze/thaw the private clock. */
    public void freeze(boolean on) { frozen = on; }

    public boolean frozen() { return frozen; }

    /** The private clock's elapsed seconds. */
    public double clockTime() { return clock; }

    /** Camera the scene's view renders from, applied during {@link #run}. */
    public void camera(class_243 pos, Quaternionf rot) {
        this.camPos = pos;
        this.camRot.set(rot);
        // The conjugate of the unit rotation is its inverse, which turns world directions into
        // view space.
        this.view.identity().rotate(new Quaternionf(rot).conjugate());
    }

    public class_243 cameraPos() { return camPos; }
    public Matrix4f view() { return view; }
    private class_243 camPos = class_243.field_1353;
    private final Quaternionf camRot = new Quaternionf();
    private final Matrix4f view = new Matrix4f();

    /** Run with this scene active: its systems are swapped in, statics the
     *  effects touch are pointed at its camera, frame and view. Nestable and
     *  a no-op when already active. Restores everything afterwards. */
    public void run(Runnable r) {
        // When the scene is already active, swapping again would put the previous scene's buffers
        // back, so r simply runs directly.
        if (current == this) { r.run(); return; }
        Scene before = current;
        double clockBefore = Frame.clock();
        boolean stillBefore = Frame.still();
        swap();
        current = this;
        // MAIN passes NaN. A frozen preview scene is also marked still.
        Frame.clock(preview ? base + clock : Double.NaN, preview && frozen);
        WorldDraw.cameraOverride(camPos, camRot);
        PostFx.viewOverride(view);
        try {
            r.run();
        } finally {
            PostFx.viewOverride(before.preview ? before.view : null);
            WorldDraw.cameraOverride(before.preview ? before.camPos : null,
                    before.preview ? before.camRot : null);
            Frame.clock(clockBefore, stillBefore);
            current = before;
            // A second swap with the same stores hands this scene's buffers back to it and
            // restores the previous ones.
            swap();
        }
    }

    /** Swaps (symmetric) the facade-backing systems with this scene's. */
    private void swap() {
        Fx.swap(fx);
        Shapes.swap(shapes);
        Debris.swap(debris);
    }

    /** Drop everything this scene holds (systems + its camera kick). */
    public void clear() {
        // Clearing inside run() makes the static clear() calls reach this scene's buffers, not the
        // active scene's.
        run(() -> {
            Fx.clear();
            Shapes.clear();
            Debris.clear();
        });
        kick.reset();
    }

    /** The current scene's {@code floorY} when {@code y} lies at most 6
     *  below it (and not above it), otherwise NaN. */
    public static double floorTop(double y) {
        Scene s = current;
        // With floorY 64, y 64 gives 64, y 58 gives NaN because the lower bound is exclusive, and
        // y 64.5 gives NaN.
        return y <= s.floorY && y > s.floorY - 6.0 ? s.floorY : Double.NaN;
    }

    /** A value with one instance per scene: MAIN keeps a single shared
     *  instance, each preview scene gets its own. */
    public static <T> Local<T> local(Supplier<T> make) {
        return new Local<>(make);
    }

    @Environment(EnvType.CLIENT)
    public static final class Local<T> {
        private final Supplier<T> make;
        private T main;
        /**
         * Weak keys let a preview scene's value be dropped once the scene itself is unreachable.
         */
        private final Map<Scene, T> others = new WeakHashMap<>();

        private Local(Supplier<T> make) { this.make = make; }

        public T get() {
            Scene s = current;
            if (!s.preview) {
                if (main == null) main = make.get();
                return main;
            }
            return others.computeIfAbsent(s, k -> make.get());
        }
    }
}
