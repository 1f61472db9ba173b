/*
 * Draws a box for each selected nearby entity every frame, and optionally an eye-height ring and a
 * short look ray. renderWorld filters Stage.entities() through wanted and the range check, then
 * moves each hitbox into camera space. It picks a colour with baseColor and adjusts it for hurt
 * time and aim. Geometry is written into two batches through box, edges or corners (corners uses
 * seg), and the fill batch is drawn before the line batch. The aim map keeps per-entity easing
 * state between frames and is pruned every frame; both batches are static and created on first
 * use.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1429;
import net.minecraft.class_1542;
import net.minecraft.class_1569;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3966;
import net.minecraft.class_4588;

/**
 * Per-entity hitbox renderer.
 *
 * <p>Styles: {@code outline} (wireframe), {@code glow} (wireframe with a wide soft halo and a light
 * fill), {@code filled} (fill + edges) and {@code corners} (short edge marks at each corner). Colour
 * can follow the theme, entity health, team colour, distance or a rainbow. Hurt entities flash red
 * and the aimed entity is eased towards white. Optional eye-height ring and look ray per entity.
 *
 * <p>Fills are emitted as quads, edges and the look ray as ribbon quads, all batched across the
 * whole frame and drawn at the end.
 */
@Environment(EnvType.CLIENT)
public class Hitboxes extends com.lannevex.wifiVisuals.client.core.module.Module {
    /**
     * renderWorld branches on the mode name: "filled" and "glow" enable the fill batch, "corners"
     * replaces edges with corner marks, and "glow" always turns on the halo pass in edges.
     */
    public final ModeSetting style = add(new ModeSetting("style", "glow", "outline", "glow", "filled", "corners"));
    /**
     * baseColor reads this for every entity, and any name it does not match falls to the default
     * branch, which "theme" uses.
     */
    public final ModeSetting colorMode = add(new ModeSetting("color_mode", "theme", "theme", "health", "team", "distance", "rainbow"));
    public final ColorSetting color = (ColorSetting) add(new ColorSetting("color", 0xFF7FE3FF, true))
            .visibleIf(() -> colorMode.is("theme"));
    /**
     * Multiplies the base ribbon width of 0.0075 before the aim and style factors. At 1.0 an edge
     * is 0.0075 wide, and at 3.0 it is 0.0225.
     */
    public final NumberSetting width = add(new NumberSetting("width", 1.0, 0.4, 3.0, 0.1));
    /**
     * At 0.001 or below the fill batch is skipped entirely. The glow style uses 55% of this value
     * and filled uses all of it.
     */
    public final NumberSetting fillAlpha = (NumberSetting) add(new NumberSetting("fill_alpha", 0.14, 0.0, 0.6, 0.01))
            .visibleIf(() -> style.is("filled") || style.is("glow"));
    // targets
    public final BoolSetting players = add((BoolSetting) new BoolSetting("players", true).section("wifi.section.targets"));
    public final BoolSetting mobs = add(new BoolSetting("mobs", true));
    public final BoolSetting animals = add(new BoolSetting("animals", false));
    public final BoolSetting items = add(new BoolSetting("items", false));
    public final BoolSetting projectiles = add(new BoolSetting("projectiles", false));
    public final BoolSetting self = add(new BoolSetting("self", false));
    /**
     * Entities beyond this distance are skipped, and the last 20% of the range (at least one unit)
     * fades them out.
     */
    public final NumberSetting range = add(new NumberSetting("range", 48.0, 6.0, 128.0, 2.0));
    // details
    public final BoolSetting lookLine = add((BoolSetting) new BoolSetting("look_line", true).section("wifi.section.details"));
    public final BoolSetting eyeLine = add(new BoolSetting("eye_line", false));
    public final BoolSetting hurtFlash = add(new BoolSetting("hurt_flash", true));
    /**
     * With this off the eased aim level moves towards zero, so an entity that was highlighted
     * fades back instead of snapping.
     */
    public final BoolSetting highlight = add(new BoolSetting("highlight", true));

    public Hitboxes() {
        super("hitboxes", Category.ENTITY, "target");
    }

    @Override
    public String suffix() { return style.modeName(style.get()); }

    @Override
    public Play preview() { return Plays.hits(this); }

    /**
     * These batches are shared by every instance and are not created until the first renderWorld
     * call. lines carries edges, rings and rays; fills carries box faces.
     */
    private static WorldDraw.Batch lines, fills;
    /**
     * Each value is a one-element array so the level can be changed in place after
     * computeIfAbsent. Ids of entities not processed in a frame are removed at the end of
     * renderWorld.
     */
    private final Map<Integer, float[]> aim = new HashMap<>(); // id -> [0..1] on target eases

    /**
     * Does this entity's hitbox get drawn under the current target settings.
     *
     * @param entity a world entity
     * @return true when it is selected for drawing
     */
    private boolean wanted(class_1297 entity) {
        // Null entities, and entities for which method_31481 returns true, are never drawn.
        if (entity == null || entity.method_31481()) return false;
        // The self entity is tested before the type checks, so only the self setting and this
        // option decide it, never players.
        if (Stage.isSelf(entity))
            return self.on() && !mc.field_1690.method_31044().method_31034();
        // A class_1657 is also rejected when method_7325 returns true.
        if (entity instanceof class_1657 p) return players.on() && !p.method_7325();
        // The first matching instanceof decides. Types caught here never reach the broader
        // class_1309 test, which accepts the remaining entities when either mobs or animals is on.
        if (entity instanceof class_1542) return items.on();
        if (entity instanceof class_1676) return projectiles.on();
        if (entity instanceof class_1429) return animals.on();
        if (entity instanceof class_1569) return mobs.on();
        if (entity instanceof class_1309) return mobs.on() || animals.on();
        // Entity types not matched above are never drawn.
        return false;
    }

    @Override
    public void renderWorld(float tickDelta) {
        // beginFrame runs before the camera position is read and before any batch is started.
        WorldDraw.beginFrame();
        class_243 cam = WorldDraw.camera();
        // Capacities 1 << 16 and 1 << 14 are passed to the Batch constructor once, on the first
        // call.
        if (lines == null) lines = new WorldDraw.Batch(WorldPipelines.RIBBON_LAYER, 1 << 16);
        if (fills == null) fills = new WorldDraw.Batch(WorldPipelines.COLOR_ALPHA_LAYER, 1 << 14);
        class_4588 lineVc = lines.begin();
        // Fill is needed only for the two filled styles and only when the fill alpha is visible at
        // all.
        boolean fill = (style.is("filled") || style.is("glow")) && fillAlpha.f() > 0.001f;
        class_4588 fillVc = fill ? fills.begin() : null;
        // The entity from a class_3966 in mc.field_1765 is preferred, and Stage.target() is the
        // fallback.
        class_1297 aimed = mc.field_1765 instanceof class_3966 hit ? hit.method_17782() : Stage.target();
        float maxD = range.f();
        float dt = Frame.delta();
        double now = Frame.time();
        float w = 0.0075f * width.f();
        boolean any = false;
        // Collects the ids processed this frame so that stale aim entries can be removed
        // afterwards.
        Set<Integer> seen = new HashSet<>();

        for (class_1297 e : Stage.entities()) {
            if (!wanted(e)) continue;
            class_243 p = e.method_30950(tickDelta);
            double dist = p.method_1022(cam);
            if (dist > maxD) continue;
            // The ramp width is max(1, 20% of range). With range 48 it is 9.6, so an entity at
            // 43.2 gets (48 - 43.2) / 9.6 = 0.5, and anything at 38.4 or closer gets 1.
            float fade = (float) Math.min(1.0, (maxD - dist) / Math.max(1.0, maxD * 0.2));
            // eased highlight
            float[] aimLevel = aim.computeIfAbsent(e.method_5628(), id -> new float[]{0});
            // Moves the level towards 1 (the aimed entity with highlight on) or towards 0 by a
            // fraction min(1, dt*12) of the gap. When dt*12 reaches 1 the level jumps straight to
            // its target.
            aimLevel[0] += (((highlight.on() && e == aimed) ? 1f : 0f) - aimLevel[0]) * Math.min(1f, dt * 12f);
            seen.add(e.method_5628());

            class_238 bounds = e.method_5829();
            // translate the entity hitbox to the interpolated position and to camera space
            double ox = p.field_1352 - e.method_23317() - cam.field_1352, oy = p.field_1351 - e.method_23318() - cam.field_1351, oz = p.field_1350 - e.method_23321() - cam.field_1350;
            float x0 = (float) (bounds.field_1323 + ox), y0 = (float) (bounds.field_1322 + oy), z0 = (float) (bounds.field_1321 + oz);
            float x1 = (float) (bounds.field_1320 + ox), y1 = (float) (bounds.field_1325 + oy), z1 = (float) (bounds.field_1324 + oz);

            // The colour is built in a fixed order: base colour, then the red hurt tint, then the
            // white aim tint, and finally the range fade.
            int c = baseColor(e, dist, now);
            if (hurtFlash.on() && e instanceof class_1309 living && living.field_6235 > 0) {
                // The tint fades out over 10 ticks. With field_6235 = 10 and tickDelta 0.5, k =
                // 0.95, and the clamp on the next line keeps k from going negative.
                float k = Math.min(1f, (living.field_6235 - tickDelta) / 10f);
                c = Colors.lerp(c, 0xFFFF3B3B, Math.max(0f, k));
            }
            float hl = aimLevel[0];
            if (hl > 0.01f) c = Colors.mixWhite(c, 0.25f * hl);
            int top = Colors.fade(c, fade);
            int bot = Colors.fade(Colors.brightness(c, 0.75f), fade); // shade the bottom half for depth
            // At full aim the line grows to 1.8 times its width.
            float lw = w * (1f + hl * 0.8f);
            any = true;

            if (fillVc != null) {
                // With fill_alpha 0.14 the glow style gives 0.077, rising to about 0.139 at full
                // aim. The lower corners get half of that.
                float fa = fillAlpha.f() * (style.is("filled") ? 1f : 0.55f) * (1f + hl * 0.8f);
                box(fillVc, x0, y0, z0, x1, y1, z1, Colors.fade(top, fa), Colors.fade(bot, fa * 0.5f));
            }
            boolean glow = style.is("glow");
            // Corner marks are 1.4 times wider and always have a halo. Plain edges get a halo only
            // in the glow style or once the aim level passes 0.3.
            if (style.is("corners")) corners(lineVc, x0, y0, z0, x1, y1, z1, lw * 1.4f, top, bot, true);
            else edges(lineVc, x0, y0, z0, x1, y1, z1, lw, top, bot, glow || hl > 0.3f);

            if (eyeLine.on()) { // horizontal ring at eye height
                // Eye height is p.y plus method_5751, relative to the camera, so the ring follows
                // the interpolated position.
                float ey = (float) (p.field_1351 + e.method_5751() - cam.field_1351);
                int ec = Colors.fade(0xFFFF5A5A, fade * 0.9f);
                // The four corners of the box footprint are listed in order around it, and (i + 1)
                // % 4 closes the loop back to the first one.
                float[][] r = {{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}};
                for (int i = 0; i < 4; i++) {
                    float[] u = r[i], v = r[(i + 1) % 4];
                    WorldDraw.ribbonSegment(lineVc, u[0], ey, u[1], v[0], ey, v[1], lw * 0.7f, lw * 0.7f, ec, ec, 0, 1);
                }
            }
            // The ray starts at eye height and runs 1.6 units along method_5828. Its width tapers
            // from 0.9 to 0.5 of the line width and its alpha falls to zero at the tip.
            if (lookLine.on() && e instanceof class_1309) {
                class_243 look = e.method_5828(tickDelta);
                float ex = (float) (p.field_1352 - cam.field_1352), ey = (float) (p.field_1351 + e.method_5751() - cam.field_1351), ez = (float) (p.field_1350 - cam.field_1350);
                float len = 1.6f;
                int lc0 = Colors.fade(0xFF5AA8FF, fade), lc1 = Colors.fade(0xFF5AA8FF, 0f);
                WorldDraw.ribbonSegment(lineVc, ex, ey, ez, ex + (float) look.field_1352 * len, ey + (float) look.field_1351 * len, ez + (float) look.field_1350 * len, lw * 0.9f, lw * 0.5f, lc0, lc1, 0, 1);
            }
        }
        // Pruning happens before the early return, so aim entries are removed even when nothing is
        // drawn.
        aim.keySet().retainAll(seen);
        // When no entity passed the filters, neither batch is drawn.
        if (!any) return;
        // Fills are drawn first so that the edges appear over the faces.
        if (fillVc != null) fills.draw();
        lines.draw();
    }

    /**
     * The colour an entity is outlined with.
     *
     * @param e the entity being highlighted
     * @param dist its distance from the camera
     * @param now the frame time, for the animated {@code rainbow} mode
     * @return an ARGB colour
     */
    private int baseColor(class_1297 e, double dist, double now) {
        return switch (colorMode.get()) {
            // Hue is 0.33 times the ratio of method_6032 to method_6063, clamped to 0..1, so half
            // of method_6063 gives hue 0.165. A non-class_1309 entity, or a method_6063 of zero or
            // less, gives white.
            case "health" -> e instanceof class_1309 living && living.method_6063() > 0 ? Colors.hsv(0.33f * Math.max(0, Math.min(1, living.method_6032() / living.method_6063())), 0.85f, 1f, 255) : 0xFFFFFFFF;
            case "team" -> { // team colour made opaque; unset/white falls back to white for players, orange otherwise
                int t = e.method_22861();
                yield (t & 0xFFFFFF) == 0xFFFFFF || t == 0 ? ((e instanceof class_1657) ? 0xFFFFFFFF : 0xFFFF9A5A) : (t | 0xFF000000);
            }
            case "distance" -> {
                // The distance scale is a fixed 24, not the range setting. At 12 units the colour
                // is halfway between the two end colours, and from 24 units on it is the second
                // colour.
                float k = (float) Math.min(1.0, dist / 24.0);
                yield Colors.lerp(0xFFFF4A4A, 0xFF5AFF8A, k);
            }
            case "rainbow" -> { // time-driven hue with a per-entity offset
                // The hue cycles once every 4 time units, and each id step shifts it by 0.137.
                // Only the fractional part is used as the hue.
                double t = now * 0.25 + e.method_5628() * 0.137;
                yield Colors.hsv((float) (t - Math.floor(t)), 0.8f, 1f, 255);
            }
            // The theme colour is sampled at 0 and made fully opaque.
            default -> color.color(0f) | 0xFF000000;
        };
    }

    /**
     * Index pairs into the corner array built in edges. 0 to 3 form the y0 ring, 4 to 7 form the
     * y1 ring, and the last four pairs are the verticals.
     */
    private static final int[][] EDGES = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    /**
     * Draw the twelve edges of a box as ribbon quads.
     *
     * <p>{@code top} tints the upper four corners and {@code bot} the lower four, so the box
     * gets a vertical shading gradient. {@code glow} adds a wider soft halo line underneath.
     */
    private static void edges(class_4588 consumer, float x0, float y0, float z0, float x1, float y1, float z1, float w, int top, int bot, boolean glow) {
        // The vertex order must match the indices in EDGES.
        float[][] p = {
                {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1},
                {x0, y1, z0}, {x1, y1, z0}, {x1, y1, z1}, {x0, y1, z1}
        };
        for (int[] e : EDGES) {
            float[] a = p[e[0]], b = p[e[1]];
            // Corner indices 4 and above lie on y1 and take the top colour.
            int ca = e[0] >= 4 ? top : bot, cb = e[1] >= 4 ? top : bot;
            // The halo is 4.5 times wider at 25% alpha and is emitted before the core ribbon, so
            // within the batch the core comes after it.
            if (glow) WorldDraw.ribbonSegment(consumer, a[0], a[1], a[2], b[0], b[1], b[2], w * 4.5f, w * 4.5f,
                    Colors.fade(ca, 0.25f), Colors.fade(cb, 0.25f), 0, 1);
            WorldDraw.ribbonSegment(consumer, a[0], a[1], a[2], b[0], b[1], b[2], w, w, ca, cb, 0, 1);
        }
    }

    /**
     * Draw three short edge marks at each of the eight corners.
     *
     * <p>The marks cover 28% of the horizontal edges and 20% of the vertical ones, so the full
     * outline is never drawn - the "corner brackets" look.
     */
    private static void corners(class_4588 consumer, float x0, float y0, float z0, float x1, float y1, float z1, float w, int top, int bot, boolean glow) {
        // A box 0.6 wide and 1.8 tall gives marks 0.168 along x and z and 0.36 along y.
        float lx = (x1 - x0) * 0.28f, ly = (y1 - y0) * 0.2f, lz = (z1 - z0) * 0.28f;
        float[] xs = {x0, x1}, ys = {y0, y1}, zs = {z0, z1};
        for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) for (int k = 0; k < 2; k++) {
            float x = xs[i], y = ys[j], z = zs[k];
            // Each mark points from its corner towards the opposite face, so it always stays
            // inside the box's extent.
            float sx = i == 0 ? lx : -lx, sy = j == 0 ? ly : -ly, sz = k == 0 ? lz : -lz;
            // Corners on y1 take the top colour.
            int c = j == 1 ? top : bot;
            seg(consumer, x, y, z, x + sx, y, z, w, c, glow);
            seg(consumer, x, y, z, x, y + sy, z, w, c, glow);
            seg(consumer, x, y, z, x, y, z + sz, w, c, glow);
        }
    }

    private static void seg(class_4588 consumer, float ax, float ay, float az, float bx, float by, float bz, float w, int c, boolean glow) {
        // The halo is 4 times wider and fades from 25% to 10% alpha. The core fades to 60% at its
        // far end, so every mark dims away from its corner.
        if (glow) WorldDraw.ribbonSegment(consumer, ax, ay, az, bx, by, bz, w * 4f, w * 4f, Colors.fade(c, 0.25f), Colors.fade(c, 0.1f), 0, 1);
        WorldDraw.ribbonSegment(consumer, ax, ay, az, bx, by, bz, w, w, c, Colors.fade(c, 0.6f), 0, 1);
    }

    /**
     * Fill an axis-aligned box with six quads (24 vertices); upper corners get {@code top},
     * lower corners get {@code bottom}.
     */
    private static void box(class_4588 consumer, float x0, float y0, float z0, float x1, float y1, float z1, int top, int bottom) {
        // top
        consumer.method_22912(x0, y1, z0).method_39415(top);
        consumer.method_22912(x0, y1, z1).method_39415(top);
        consumer.method_22912(x1, y1, z1).method_39415(top);
        consumer.method_22912(x1, y1, z0).method_39415(top);
        // bottom
        consumer.method_22912(x0, y0, z0).method_39415(bottom);
        // The bottom face lists the same four corners as the top face but in the opposite rotation
        // order.
        consumer.method_22912(x1, y0, z0).method_39415(bottom);
        consumer.method_22912(x1, y0, z1).method_39415(bottom);
        consumer.method_22912(x0, y0, z1).method_39415(bottom);
        // sides
        consumer.method_22912(x0, y0, z0).method_39415(bottom);
        consumer.method_22912(x0, y1, z0).method_39415(top);
        consumer.method_22912(x1, y1, z0).method_39415(top);
        consumer.method_22912(x1, y0, z0).method_39415(bottom);
        // Each group of four vertices forms one quad. The side groups are the z0, z1, x0 and x1
        // faces, in that order.
        consumer.method_22912(x1, y0, z1).method_39415(bottom);
        consumer.method_22912(x1, y1, z1).method_39415(top);
        consumer.method_22912(x0, y1, z1).method_39415(top);
        consumer.method_22912(x0, y0, z1).method_39415(bottom);
        consumer.method_22912(x0, y0, z1).method_39415(bottom);
        consumer.method_22912(x0, y1, z1).method_39415(top);
        consumer.method_22912(x0, y1, z0).method_39415(top);
        consumer.method_22912(x0, y0, z0).method_39415(bottom);
        consumer.method_22912(x1, y0, z0).method_39415(bottom);
        consumer.method_22912(x1, y1, z0).method_39415(top);
        consumer.method_22912(x1, y1, z1).method_39415(top);
        consumer.method_22912(x1, y0, z1).method_39415(bottom);
    }
}
