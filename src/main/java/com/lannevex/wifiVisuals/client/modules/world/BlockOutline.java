/*
 * Outlines a targeted block shape in the world. renderOutline receives a shape and position: when
 * the shape reference changes, it caches the shape's edges and boxes normalized to its bounds,
 * then points six springs at the world-space bounds. renderWorld, called each frame, advances
 * those springs and fades out when no target arrived this frame. It then stretches the normalized
 * fill boxes and edge ribbons over the eased box relative to the camera. All mutable outline state
 * is swapped per scene by useScene, so the live world and the settings preview each keep their
 * own. The preview stage cycles a target through four placed blocks using the same two calls.
 */
package com.lannevex.wifiVisuals.client.modules.world;

import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.core.util.Spring;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_4588;

/**
 * Draws the targeted block's outline as ribbons with an optional eased fill,
 * gliding between blocks instead of jumping.
 */
@Environment(EnvType.CLIENT)
public class BlockOutline extends com.lannevex.wifiVisuals.client.core.module.Module {

    public final ModeSetting  style     = add(new ModeSetting("style", "glow",
            "glow", "outline", "fill"));
    public final ModeSetting  colorMode = add(new ModeSetting("color_mode", "single",
            "single", "rainbow", "rainbow_wave"));
    /**
     * The fixed colour is offered only in single mode; rainbow_speed is offered only in the two
     * rainbow modes.
     */
    public final ColorSetting color     = (ColorSetting) add(new ColorSetting("color", 0xFFFFFFFF, true))
            .visibleIf(() -> colorMode.is("single"));
    public final NumberSetting rainbowSpeed = (NumberSetting) add(new NumberSetting("rainbow_speed", 1.0, 0.1, 4.0, 0.05))
            .visibleIf(() -> !colorMode.is("single"));
    public final NumberSetting width    = add(new NumberSetting("width", 1.0, 0.40, 3.0, 0.1));
    public final NumberSetting fillAlpha = add(new NumberSetting("fill_alpha", 0.12, 0.0, 0.50, 0.01));
    public final BoolSetting  glide     = add(new BoolSetting("glide", true));
    public final BoolSetting  pulse     = add(new BoolSetting("pulse", true));

    /**
     * Six floats per segment (two endpoints), each axis scaled to 0..1 of the shape bounds so they
     * can be stretched over the eased box.
     */
    private float[] edges = new float[0];          // edge segments, normalized to the shape bounds
    private float[] boxes = new float[0];          // boxes for the fill; more than 12 collapse to one unit box
    /** Detect a new shape by reference. */
    private class_265 lastShape;
    /** Eased bounds of the block the crosshair is on. */
    private Spring[] box = new Spring[6];
    /**
     * Eased 0..1 opacity multiplier; renderWorld drives it toward 1 while a target arrives each
     * frame and toward 0 otherwise.
     */
    private Anim visible = new Anim(0f, 14f);
    /**
     * Frame.time() of the last accepted target; -1 before any.
     */
    private double lastSeen = -1;
    /**
     * True once the springs hold a real position; cleared when the outline fades out, so the next
     * target snaps instead of gliding from a stale block.
     */
    private boolean snapped;

    // Per-scene copy of the outline state, swapped in by useScene().
    @Environment(EnvType.CLIENT) private static final class Saved {
        float[] edges = new float[0];
        float[] boxes = new float[0];
        class_265 lastShape;
        /**
         * Left null until the Saved is first loaded; useScene then creates springs matching the
         * constructor's.
         */
        Spring[] box;
        Anim visible;
        double lastSeen = -1;
        boolean snapped;
    }
    /**
     * One Saved per scene, created on demand through Saved::new.
     */
    private final Scene.Local<Saved> saved = Scene.local(Saved::new);
    /**
     * The Saved whose state is currently held in the live fields above.
     */
    private Saved loaded;

    private void useScene() {
        Saved s = saved.get();
        // Same scene as last call: the live fields already belong to it.
        if (s == loaded) return;
        // Write the live fields back before switching, otherwise progress made in the previous
        // scene since its last load would be lost.
        if (loaded != null) {
            loaded.edges = edges; loaded.boxes = boxes; loaded.lastShape = lastShape;
            loaded.box = box; loaded.visible = visible;
            loaded.lastSeen = lastSeen; loaded.snapped = snapped;
        }
        // A fresh scene gets its own springs and fade, so it never shares objects with another
        // scene.
        if (s.box == null) {
            s.box = new Spring[6];
            for (int i = 0; i < 6; i++) s.box[i] = new Spring(0f, 420f, 34f);
            s.visible = new Anim(0f, 14f);
        }
        // The live fields now alias the Saved's spring and Anim objects, so their updates land in
        // that scene's copy directly.
        edges = s.edges; boxes = s.boxes; lastShape = s.lastShape;
        box = s.box; visible = s.visible;
        lastSeen = s.lastSeen; snapped = s.snapped;
        loaded = s;
    }

    // Blocks the preview's outline cycles through, as {x, y, z}.
    private static final int[][] STAGE_BLOCKS = {
        {0, 0, -1},
        {1, 0, -1},
        {1, 1, -1},
        {-1, 0, -1},
    };
    /**
     * Static batches are shared by every instance and created lazily on first draw.
     */
    private static WorldDraw.Batch ribbons;
    private static WorldDraw.Batch fill;

    @Override public Play preview() {
        return new Play() {
            int target;   // index into STAGE_BLOCKS the outline is chasing

            @Override public void start(Stage s) {
                // Each preview run restarts at the first block.
                target = 0;
                // hide the foe and park it below the platform
                s.foe().visible = false;
                s.foe().at(0, -40, 0);

                s.block( 0, 0, -1, class_2246.field_9980.method_9564());
                s.block( 1, 0, -1, class_2246.field_10161.method_9564());
                s.block( 1, 1, -1, class_2246.field_10504.method_9564());
                s.block(-1, 0, -1, class_2246.field_10340.method_9564());

                // Hero stands to the left, turned toward the blocks.
                s.hero().at(-1.8, 0, 0.4).face(-110f).pitch = 25f;
                // Places the preview camera around the block cluster.
                s.focus(-0.3, 0.9, -0.3, 3.7f);
            }

            @Override public void tick(Stage s, int t) {
                // Every 24 ticks the target advances through the four blocks and wraps: 0, 1, 2,
                // 3, 0.
                if (t % 24 == 0) target = (target + 1) % STAGE_BLOCKS.length;
                // aim the hero at the current target block
                int[] b = STAGE_BLOCKS[target];
                Stage.Actor h = s.hero();
                // dy aims from eye height 1.62 to the block's vertical centre; for block {0, 0,
                // -1} with the hero at (-1.8, 0.4), dx = 1.8 and dz = -1.4, giving yaw ≈ -127.9°
                // and pitch ≈ +26.2°.
                double dx = b[0] - h.x, dy = b[1] + 0.5 - 1.62, dz = b[2] - h.z;
                h.yaw   = (float) Math.toDegrees(Math.atan2(-dx, dz));
                h.pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            }

            @Override public void frame(Stage s, float pt) {
                // Outline the current target block as a full cube, then draw it.
                int[] b = STAGE_BLOCKS[target];
                class_2338 pos = s.blockPos(b[0], b[1], b[2]);
                // Goes through the same renderOutline and renderWorld path as the live world,
                // inside the preview's own scene.
                renderOutline(pos, class_259.method_1077(), pt);
                renderWorld(pt);
            }
        };
    }

    public BlockOutline() {
        super("block_outline", Category.WORLD, "cube_outline");
        // Same spring parameters that useScene gives a new scene.
        for (int i = 0; i < 6; i++) box[i] = new Spring(0f, 420f, 34f);
    }

    /**
     * The settings list shows the current style's mode name next to the module.
     */
    @Override public String suffix() { return style.modeName(style.get()); }

    /**
     * Sets the outline's target to the given shape at {@code pos}.
     *
     * @return {@code true} when the shape is missing or empty and nothing was
     *     taken over; {@code false} otherwise.
     */
    public boolean renderOutline(class_2338 pos,
                                 class_265 shape,
                                 float td) {
        // Returns before useScene and without refreshing lastSeen, so an outline already shown
        // fades out on the next renderWorld.
        if (shape == null || shape.method_1110()) return true;
        useScene();
        // Compared by reference: an equal but distinct shape instance is learned again.
        if (shape != lastShape) learnShape(shape);

        // Shape bounds offset to pos give world-space min x, y, z then max x, y, z, the same order
        // as the six springs.
        class_238 bb = shape.method_1107().method_996(pos);
        float[] t = {(float) bb.field_1323, (float) bb.field_1322, (float) bb.field_1321,
                    (float) bb.field_1320, (float) bb.field_1325, (float) bb.field_1324};
        // Glides only when the springs were already placed, glide is on and the outline is at
        // least 5 % visible; otherwise all six springs jump to the target.
        if (snapped && glide.on() && visible.get() >= 0.05f) {
            for (int i = 0; i < 6; i++) box[i].target(t[i]);
        } else {
            for (int i = 0; i < 6; i++) box[i].snap(t[i]);
            snapped = true;                        // first target after off never flies in
        }
        lastSeen = Frame.time();                       // signal "active" for this frame
        return false;
    }

    /**
     * Emits the fill and ribbon passes for the current scene's eased box;
     * fades out when {@link #renderOutline} was not called this frame.
     */
    @Override public void renderWorld(float td) {
        useScene();
        // Active only if renderOutline ran in this same frame, i.e. its timestamp is within 1e-4
        // of now.
        boolean active = Frame.time() - lastSeen < 1e-4;
        float vis = visible.to(active ? 1f : 0f);
        // Once faded below 1 %, nothing is drawn and snapped is cleared so the next target appears
        // in place.
        if (vis < 0.01f) { snapped = false; return; }

        float dt = Frame.delta();
        float[] b = new float[6];
        // Springs advance only while the outline is drawn, so they hold still while hidden.
        for (int i = 0; i < 6; i++) b[i] = box[i].update(dt);

        WorldDraw.beginFrame();
        class_243 cam = WorldDraw.camera();
        // Camera-relative bounds, grown by 0.002 on every side so lines and fill sit just outside
        // the block faces.
        float x0 = (float) (b[0] - cam.field_1352) - 0.002f, y0 = (float) (b[1] - cam.field_1351) - 0.002f, z0 = (float) (b[2] - cam.field_1350) - 0.002f;
        float x1 = (float) (b[3] - cam.field_1352) + 0.002f, y1 = (float) (b[4] - cam.field_1351) + 0.002f, z1 = (float) (b[5] - cam.field_1350) + 0.002f;

        // With pulse on, alpha is scaled between 0.64 and 1.0 at 3.2 rad/s.
        float breathe = pulse.on() ? 0.82f + 0.18f * (float) Math.sin(Frame.time() * 3.2) : 1f;
        float a = vis * breathe;

        // Eased box extents, used to stretch the 0..1 coordinates back to world size.
        float sx = x1 - x0, sy = y1 - y0, sz = z1 - z0;
        double now = Frame.time();

        // No fill in outline style or when fill_alpha is effectively zero.
        if (!style.is("outline") && fillAlpha.f() > 0.001f) {
            if (fill == null) fill = new WorldDraw.Batch(WorldPipelines.COLOR_ALPHA_LAYER, 4096);
            class_4588 vc = fill.begin();
            // Top and bottom fill alphas: fill style uses 2.2 and 1.2, glow uses 1.4 and 0.4, so
            // fill_alpha 0.12 in glow gives 0.168 at the top and 0.048 at the bottom.
            float top = fillAlpha.f() * (style.is("fill") ? 2.2f : 1.4f);
            float bot = fillAlpha.f() * (style.is("fill") ? 1.2f : 0.4f);
            // Each box is shaded from its top colour down to its bottom colour.
            for (int i = 0; i + 5 < boxes.length; i += 6) {
                // Maps a normalized box into the eased box, e.g. a lower half-slab (y 0..0.5) with
                // sy = 1.004 spans y0 to y0 + 0.502.
                float bx0 = x0 + boxes[i] * sx, by0 = y0 + boxes[i + 1] * sy, bz0 = z0 + boxes[i + 2] * sz;
                float bx1 = x0 + boxes[i + 3] * sx, by1 = y0 + boxes[i + 4] * sy, bz1 = z0 + boxes[i + 5] * sz;
                // Colour is sampled at the box's x/z centre, at its top and at its bottom height.
                float cx = (boxes[i] + boxes[i + 3]) * .5f, cz = (boxes[i + 2] + boxes[i + 5]) * .5f;
                int ct = Colors.fade(colorAt(cx, boxes[i + 4], cz, now), a * top);
                int cb = Colors.fade(colorAt(cx, boxes[i + 1], cz, now), a * bot);
                box(vc, bx0, by0, bz0, bx1, by1, bz1, ct, cb);
            }
            fill.draw();
        }

        if (ribbons == null) ribbons = new WorldDraw.Batch(WorldPipelines.RIBBON_LAYER, 16384);
        class_4588 vc = ribbons.begin();
        // width 1 gives 0.0085; in glow style a halo 4.5 times wider (0.03825) at 28 % alpha is
        // emitted before each core segment.
        float thick = 0.0085f * width.f();
        boolean glow = style.is("glow");
        for (int i = 0; i + 5 < edges.length; i += 6) {
            float ax = x0 + edges[i] * sx, ay = y0 + edges[i + 1] * sy, az = z0 + edges[i + 2] * sz;
            float bx2 = x0 + edges[i + 3] * sx, by2 = y0 + edges[i + 4] * sy, bz2 = z0 + edges[i + 5] * sz;
            int c0 = Colors.fade(colorAt(edges[i], edges[i + 1], edges[i + 2], now), a);
            int c1 = Colors.fade(colorAt(edges[i + 3], edges[i + 4], edges[i + 5], now), a);
            if (glow) WorldDraw.ribbonSegment(vc, ax, ay, az, bx2, by2, bz2,
                    thick * 4.5f, thick * 4.5f, Colors.fade(c0, .28f), Colors.fade(c1, .28f), 0f, 1f);
            WorldDraw.ribbonSegment(vc, ax, ay, az, bx2, by2, bz2, thick, thick, c0, c1, 0f, 1f);
        }
        ribbons.draw();
    }

    /** Colour at a normalized point: a vertical gradient in single mode, otherwise a cycling hue. */
    private int colorAt(float nx, float ny, float nz, double now) {
        if (colorMode.is("single"))
            return Colors.lerp(color.color(0.5f), color.color(0f), Math.min(1f, ny * 1.4f));
        // At rainbow_speed 1, the hue cycles once every 1 / 0.22 ≈ 4.5 s.
        double t = now * 0.22 * rainbowSpeed.d();
        // The wave mode offsets the hue by position, up to 0.5 across x + z and 0.15 up the
        // height, so colours run across the block.
        if (colorMode.is("rainbow_wave")) t += (nx + nz) * 0.25 + ny * 0.15;
        // Keeps only the fractional part, wrapping any t into [0, 1).
        float h = (float) (t - Math.floor(t));
        return Colors.hsv(h, 0.82f, 1f, 255);
    }

    /** Convert the shape's edges and boxes to coordinates normalized to its bounds. */
    private void learnShape(class_265 shape) {
        // Stored first, so renderOutline skips relearning while the same instance keeps arriving.
        lastShape = shape;
        class_238 bb = shape.method_1107();
        double ox = bb.field_1323, oy = bb.field_1322, oz = bb.field_1321;
        // Inverse extents per axis; the .0001 floor avoids dividing by zero when the shape is flat
        // in an axis.
        double kx = 1 / Math.max(.0001, bb.field_1320 - bb.field_1323);
        double ky = 1 / Math.max(.0001, bb.field_1325 - bb.field_1322);
        double kz = 1 / Math.max(.0001, bb.field_1324 - bb.field_1321);
        List<float[]> e = new ArrayList<>(), bx = new ArrayList<>();
        // The first traversal collects edge segments into e, the second collects boxes into bx,
        // both in the same normalized space.
        shape.method_1104((x1, y1, z1, x2, y2, z2) ->
                e.add(new float[]{(float) ((x1 - ox) * kx), (float) ((y1 - oy) * ky), (float) ((z1 - oz) * kz),
                                 (float) ((x2 - ox) * kx), (float) ((y2 - oy) * ky), (float) ((z2 - oz) * kz)}));
        // shapes with more than 12 boxes are filled as their whole bounds
        shape.method_1089((x1, y1, z1, x2, y2, z2) ->
                bx.add(new float[]{(float) ((x1 - ox) * kx), (float) ((y1 - oy) * ky), (float) ((z1 - oz) * kz),
                                   (float) ((x2 - ox) * kx), (float) ((y2 - oy) * ky), (float) ((z2 - oz) * kz)}));
        if (bx.size() > 12) { bx.clear(); bx.add(new float[]{0, 0, 0, 1, 1, 1}); }
        // Replaces the previous shape's data in the current scene's live fields.
        edges = flatten(e);
        boxes = flatten(bx);
    }

    /**
     * Concatenates the six-float arrays into one array, six floats per entry.
     */
    private static float[] flatten(List<float[]> l) {
        float[] o = new float[l.size() * 6];
        for (int i = 0; i < l.size(); i++) System.arraycopy(l.get(i), 0, o, i * 6, 6);
        return o;
    }

    /**
     * Emits 24 vertices, four per face: top at y1, bottom at y0, then the z0, z1, x0 and x1 sides.
     * Vertices at y1 take top and those at y0 take bottom, which gives each side a vertical
     * gradient.
     */
    private static void box(class_4588 vc, float x0, float y0, float z0,
                            float x1, float y1, float z1, int top, int bottom) {
        vc.method_22912(x0, y1, z0).method_39415(top); vc.method_22912(x0, y1, z1).method_39415(top);
        vc.method_22912(x1, y1, z1).method_39415(top); vc.method_22912(x1, y1, z0).method_39415(top);
        vc.method_22912(x0, y0, z0).method_39415(bottom); vc.method_22912(x1, y0, z0).method_39415(bottom);
        vc.method_22912(x1, y0, z1).method_39415(bottom); vc.method_22912(x0, y0, z1).method_39415(bottom);
        vc.method_22912(x0, y0, z0).method_39415(bottom); vc.method_22912(x0, y1, z0).method_39415(top);
        vc.method_22912(x1, y1, z0).method_39415(top);   vc.method_22912(x1, y0, z0).method_39415(bottom);
        vc.method_22912(x1, y0, z1).method_39415(bottom); vc.method_22912(x1, y1, z1).method_39415(top);
        vc.method_22912(x0, y1, z1).method_39415(top);   vc.method_22912(x0, y0, z1).method_39415(bottom);
        vc.method_22912(x0, y0, z1).method_39415(bottom); vc.method_22912(x0, y1, z1).method_39415(top);
        vc.method_22912(x0, y1, z0).method_39415(top);   vc.method_22912(x0, y0, z0).method_39415(bottom);
        vc.method_22912(x1, y0, z0).method_39415(bottom); vc.method_22912(x1, y1, z0).method_39415(top);
        vc.method_22912(x1, y1, z1).method_39415(top);   vc.method_22912(x1, y0, z1).method_39415(bottom);
    }

}
