package com.lannevex.wifiVisuals.client.compat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.minecraft.class_10017;
import net.minecraft.class_10366;
import net.minecraft.class_11239;
import net.minecraft.class_11246;
import net.minecraft.class_11256;
import net.minecraft.class_11286;
import net.minecraft.class_11684;
import net.minecraft.class_12075;
import net.minecraft.class_2338;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_6367;
import net.minecraft.class_8030;
import net.minecraft.class_898;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;

/**
 * Draws a preview {@link Stage} as a special gui element with its own perspective projection.
 * When {@link Stage#wantsPost} the stage renders into an off-screen target that is blitted
 * back afterwards. A failing stage is marked through {@link Stage#fail} instead of reaching
 * the screen.
 */
@Environment(EnvType.CLIENT)
public final class StageView {
    /** Set by {@link #init}; {@link #draw} fails the stage while it is unset. */
    private static boolean registered;

    private StageView() {
    }

    /**
     * Must run before any draw, because until it does, draw fails every stage instead of queueing
     * it. Each context the registry supplies gets its own shared Renderer.
     */
    public static void init() {
        SpecialGuiElementRegistry.register(ctx -> new Renderer(ctx.vertexConsumers()));
        registered = true;
    }

    /**
     * Queue the stage for the gui element pass, clipped to the current scissor area.
     */
    public static void draw(class_332 context, Stage stage, float x, float y, float width, float height) {
        if (!registered) {
            stage.fail(new IllegalStateException("the stage renderer is not registered"));
            return;
        }
        // Screen-space bounds of the slot through the current transform, intersected with the
        // scissor area. Too small or fully clipped draws nothing.
        float[] a = Gui.toScreen(context, x, y);
        float[] b = Gui.toScreen(context, x + width, y + height);
        // Min and max keep the rectangle ordered even when the current transform mirrors an axis.
        // For example, a = (30.4, 50) and b = (10, 20.6) give ax 10, ay 21, bx 30, by 50.
        int ax = Math.round(Math.min(a[0], b[0]));
        int ay = Math.round(Math.min(a[1], b[1]));
        int bx = Math.round(Math.max(a[0], b[0]));
        int by = Math.round(Math.max(a[1], b[1]));
        // Slots under 4 pixels in either direction are skipped, so a 3-pixel-wide slot draws
        // nothing.
        if (bx - ax < 4 || by - ay < 4) {
            return;
        }
        class_8030 clip = context.field_44659.method_70863();
        class_8030 area = class_11256.method_71535(ax, ay, bx, by, clip);
        if (area == null) {
            return;
        }
        context.field_59826.method_70922(new State(stage, ax, ay, bx, by, clip, area));
        context.field_59826.method_71067();
    }

    /**
     * The pixel rectangle is the unclipped slot. scissorArea is the clip at queue time, and bounds
     * is the slot intersected with that clip.
     */
    @Environment(EnvType.CLIENT)
    record State(Stage stage, int x1, int y1, int x2, int y2,
                 class_8030 scissorArea, class_8030 bounds) implements class_11256 {
        @Override
        public float comp_4133() {
            return 1.0F;
        }

        @Override
        public int comp_4122() {
            return x1;
        }

        @Override
        public int comp_4123() {
            return y1;
        }

        @Override
        public int comp_4124() {
            return x2;
        }

        @Override
        public int comp_4125() {
            return y2;
        }

        @Override
        public class_8030 comp_4128() {
            return scissorArea;
        }

        @Override
        public class_8030 comp_4274() {
            return bounds;
        }
    }

    /**
     * Renders a stage with its own perspective projection. Stages other than
     * {@link Stage#get()} are handed to pooled twins, which are closed after idling.
     */
    @Environment(EnvType.CLIENT)
    static final class Renderer extends class_11239<State> {
        private class_11286 projection;
        private class_6367 target;
        /** Twins keyed by stage. */
        private final Map<Stage, Renderer> others = new IdentityHashMap<>();
        /** Whether this is a pooled twin rather than the shared self. */
        private final boolean pooled;
        /** Render clock at the last use; idle twins are released after {@link #GRACE}. */
        private double lastUsed;

        /** A twin is closed after being unused for this long. */
        private static final double GRACE = 1.5;

        Renderer(class_4597.class_4598 vertexConsumers) {
            this(vertexConsumers, false);
        }

        private Renderer(class_4597.class_4598 vertexConsumers, boolean pooled) {
            super(vertexConsumers);
            this.pooled = pooled;
        }

        @Override
        public void method_70913(State state, class_11246 contextProvider, int guiScale) {
            double now = Frame.time();
            // Only the shared renderer prunes its idle twins.
            if (!pooled) {
                prune(now);
            }
            // The stage from Stage.get() draws on this shared renderer. Every other stage gets its
            // own twin, keyed by identity, so stages never share a projection or post target.
            if (!pooled && state.stage() != Stage.get()) {
                Renderer twin = others.get(state.stage());
                if (twin == null) {
                    // Twins are created pooled, so they never create twins of their own and never
                    // prune.
                    twin = new Renderer(field_59933, true);
                    others.put(state.stage(), twin);
                }
                twin.method_70913(state, contextProvider, guiScale);
                return;
            }
            // Only the renderer that actually draws records the time. Pruning reads this value
            // only on twins.
            lastUsed = now;
            super.method_70913(state, contextProvider, guiScale);
        }

        /**
         * A twin is closed only when the shared renderer next renders. For example, a twin last
         * used at 10.0 stays open until the first shared render after 11.5, however long that
         * takes.
         */
        private void prune(double now) {
            if (others.isEmpty()) {
                return;
            }
            Iterator<Renderer> it = others.values().iterator();
            while (it.hasNext()) {
                Renderer twin = it.next();
                if (now - twin.lastUsed > GRACE) {
                    twin.close();
                    it.remove();
                }
            }
        }

        @Override
        public Class<State> method_70903() {
            return State.class;
        }

        @Override
        protected String method_70906() {
            return "wifi_stage";
        }

        @Override
        protected void method_70905(State state, class_4587 matrices) {
            Stage stage = state.stage();
            // Once failed, a stage is skipped on every later frame rather than retried.
            if (stage.failed()) {
                return;
            }
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null) {
                return;
            }
            // The minimum of 1 keeps a zero-height rectangle from dividing by zero; a 200 by 100
            // slot gives an aspect of 2.0.
            float aspect = (float) (state.x2() - state.x1()) / Math.max(1, state.y2() - state.y1());
            if (projection == null) {
                projection = new class_11286("wifi_stage");
            }
            Matrix4f proj = new Matrix4f().perspective(
                    (float) Math.toRadians(stage.fov(aspect)), aspect, 0.05F, 400.0F);
            // The element's own outputs, restored after drawing.
            GpuTextureView pipColor = RenderSystem.outputColorTextureOverride;
            GpuTextureView pipDepth = RenderSystem.outputDepthTextureOverride;
            // The target is sized from the colour override, so post runs only when one exists.
            boolean post = stage.wantsPost() && pipColor != null;
            boolean drawn = false;
            // Off-screen post target sized to the picture.
            if (post) {
                int pw = pipColor.getWidth(0);
                int ph = pipColor.getHeight(0);
                // The target is created once and reused, and it is resized only when the picture
                // size changes.
                if (target == null) {
                    target = new class_6367("wifi stage", pw, ph, true);
                } else if (target.field_1482 != pw || target.field_1481 != ph) {
                    target.method_1234(pw, ph);
                }
                // Cleared on every draw so the previous frame never shows through.
                RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
                        target.method_30277(), -16777216,
                        target.method_30278(), 1.0D);
                // Drawing is redirected into the target until the finally block puts back the
                // saved outputs.
                RenderSystem.outputColorTextureOverride = target.method_71639();
                RenderSystem.outputDepthTextureOverride = target.method_71640();
                PostGpu.target(target);
                stage.postBegin();
            }
            RenderSystem.backupProjectionMatrix();
            RenderSystem.setProjectionMatrix(projection.method_71123(proj), class_10366.field_54953);
            Matrix4fStack view = RenderSystem.getModelViewStack();
            view.pushMatrix();
            // This replaces the top matrix rather than multiplying it; the push and pop keep the
            // caller's matrix.
            view.set(stage.view());
            try {
                Mc.withoutFog(() -> {
                    mc.field_1773.method_71114().method_71034(
                            class_308.class_11274.field_60025);
                    stage.drawBackdrop();
                    drawActors(mc, stage);
                    stage.drawEffects();
                    stage.drawPost(proj);
                });
                drawn = true;
            } catch (RuntimeException | LinkageError e) {
                WifiVisualsClient.LOGGER.warn("Drawing the preview stage failed", e);
                stage.fail(e);
            } finally {
                // Fully paired: a mid-draw throw must not strand the matrix stack or outputs.
                view.popMatrix();
                RenderSystem.restoreProjectionMatrix();
                if (post) {
                    PostGpu.target(null);
                    RenderSystem.outputColorTextureOverride = pipColor;
                    RenderSystem.outputDepthTextureOverride = pipDepth;
                }
            }
            // Copy the compositing target back only after a completed draw.
            if (post && drawn) {
                try {
                    PostGpu.blit(target, pipColor);
                } catch (RuntimeException e) {
                    stage.fail(e);
                }
            }
        }

        /**
         * Twins are closed before the shared renderer itself. projection and target are nulled, so
         * a later render recreates them lazily.
         */
        @Override
        public void close() {
            for (Renderer twin : others.values()) {
                twin.close();
            }
            others.clear();
            super.close();
            if (projection != null) {
                projection.close();
            }
            projection = null;
            if (target != null) {
                target.method_1238();
            }
            target = null;
        }

        private static void drawActors(class_310 mc, Stage stage) {
            mc.field_1773.method_71114().method_71034(class_308.class_11274.field_60025);
            class_898 entities = mc.method_1561();
            // Queued world items are flushed into the dispatcher's queue before it draws.
            class_11684 dispatcher = mc.field_1773.method_72911();
            // A fresh camera is built for each call from the stage alone. The rotation is copied,
            // so the stage's quaternion is never changed here.
            class_12075 camera = new class_12075();
            camera.field_63078 = stage.cameraPos();
            camera.field_63080 = stage.cameraPos();
            camera.field_63077 = class_2338.method_49638(stage.cameraPos());
            camera.field_63081 = new Quaternionf(stage.cameraRotation());
            camera.field_63079 = true;
            stage.drawActors((entity, x, y, z, yaw, partial) -> {
                class_10017 renderState = entities.method_72977(entity, partial);
                // Reset state the stage does not draw and force full brightness.
                renderState.field_53337 = null;
                renderState.field_53338 = null;
                renderState.field_61823.clear();
                renderState.field_61822 = 0.0F;
                renderState.field_61820 = 15_728_880;
                renderState.field_61821 = 0;
                entities.method_72976(renderState, camera, x, y, z,
                        new class_4587(), dispatcher.method_73003());
            }, () -> {
                // Without worldItems, the queued items are not flushed here and stay in the
                // WorldItems queue.
                if (stage.worldItems()) {
                    WorldItems.flush(dispatcher.method_73003(), new class_4587());
                }
                dispatcher.method_73002();
            });
        }
    }
}
