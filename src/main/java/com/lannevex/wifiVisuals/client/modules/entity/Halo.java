/*
 * Draws one of nine ribbon-and-sparkle halo styles above player heads. renderWorld begins two
 * batches each frame, one for lines and one for additive glows, picks which players qualify,
 * computes a bobbing camera-relative centre and a fade, and passes them to drawHalo. drawHalo
 * builds a rotating horizontal basis and dispatches on the style index to arc, points, line,
 * sparkle and glowingCrown, which all place their geometry through point(center, u, v, r, angle).
 * Both batches must be begun before any drawing and drawn once after the player loop.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_4588;

/**
 * Floats a small tinted halo above the local player's head, and optionally
 * above other nearby players.
 */
@Environment(EnvType.CLIENT)
public class Halo extends com.lannevex.wifiVisuals.client.core.module.Module {

    /**
     * Order matters: drawHalo switches on style.index() and maps these names to 0 through 8, so
     * inserting or reordering entries changes which shape each stored choice draws.
     */
    public final ModeSetting style = add((ModeSetting) new ModeSetting("style", "halo_sun",
            "halo_sun", "halo_twin", "halo_eclipse", "halo_orbits", "halo_crown",
            "halo_starlight", "halo_runic", "halo_clockwork", "crown3d").section("wifi.section.content"));

    public final ColorSetting color = add(new ColorSetting("color", 0xFFFFE9A8));
    public final NumberSetting radius = add(new NumberSetting("radius", 0.32, 0.15, 0.7, 0.01));
    public final NumberSetting glow = add(new NumberSetting("glow", 1.0, 0.0, 2.0, 0.05));
    /** Draw the own halo in first person; off by default. */
    public final BoolSetting firstPerson = add(new BoolSetting("first_person", false));
    /** Halo above other players within 48 blocks. */
    public final BoolSetting others = add((BoolSetting) new BoolSetting("others", false).section("wifi.section.targets"));

    public Halo() {
        super("halo", Category.ENTITY, "halo");
    }

    @Override
    public String suffix() {
        // Shows the display name of the selected style next to the module.
        return style.modeName(style.get());
    }

    @Override
    public Play preview() {
        return Plays.pose(this);
    }

    private static final double TAU = Math.PI * 2;
    private static final class_243 UP = new class_243(0, 1, 0);

    /**
     * Static fields, created on the first renderWorld call and then reused by every later frame
     * and by every Halo instance.
     */
    private static WorldDraw.Batch ring;
    private static WorldDraw.Batch flares;

    @Override
    public void renderWorld(float tickDelta) {
        class_1657 me = Stage.self();
        if (me == null || mc.field_1687 == null) return;
        WorldDraw.beginFrame();
        class_243 camera = WorldDraw.camera();
        if (ring == null) {
            ring = new WorldDraw.Batch(WorldPipelines.RIBBON_LAYER, 16384);
            flares = new WorldDraw.Batch(WorldPipelines.FX_ADD_LAYER, 8192);
        }
        class_4588 lines = ring.begin();
        class_4588 lights = flares.begin();
        double time = Scene.now();

        for (class_1297 entity : Stage.entities()) {
            if (!(entity instanceof class_1657 p) || p.method_5767() || p.method_7325() || !p.method_5805()) continue;
            boolean self = p == me;
            // The own halo is drawn unless the view is first person with first_person off. Other
            // players need the others toggle and a squared distance of at most 2304 (48 squared),
            // which avoids a square root.
            if (!(self ? !Stage.firstPerson() || firstPerson.on() : others.on() && !(p.method_5858(me) > 48 * 48))) {
                continue;
            }

            // The low four bits of method_5628 shift the phase by up to 15 × 0.37 = 5.55, so
            // nearby halos do not bob and spin in step.
            double phase = time + (p.method_5628() & 15) * 0.37;
            // The centre is camera-relative and sits 0.27 above the player's height, plus a bob of
            // 0.04 at twice the phase rate.
            class_243 center = p.method_30950(tickDelta).method_1020(camera)
                    .method_1031(0, p.method_17682() + 0.27 + 0.04 * Math.sin(phase * 2.0), 0);
            // Fade the own halo out as the camera gets close to it
            float fade = self && Stage.firstPerson()
                    ? (float) Math.max(0, Math.min(1, (center.method_1033() - 0.3) / 0.65)) : 1f;
            // The fade maps camera distance 0.3 to 0.95 onto 0..1, so a distance of 0.625 gives
            // 0.5. Halos that would be nearly invisible, below 0.02, are skipped entirely.
            if (fade <= 0.02f) continue;
            drawHalo(lines, lights, center, phase, fade);
        }
        // Each batch is flushed once after all players, so all halos share one draw per batch.
        ring.draw();
        flares.draw();
    }

    /**
     * The time argument is the per-player phase, so rotation and twinkles differ between players.
     * Colour c already carries the fade, and bright is c mixed 0.55 toward white and serves as the
     * accent.
     */
    private void drawHalo(class_4588 out, class_4588 lights, class_243 center,
                          double time, float fade) {
        float r = radius.f();
        float bloom = glow.f();
        int c = Colors.fade(color.color(), fade);
        int bright = Colors.mixWhite(c, 0.55f);
        // u and v are perpendicular horizontal axes rotated by rot, so every shape built through
        // point turns together at 0.75 radians per time unit.
        double rot = (time * 0.75) % TAU;
        class_243 u = new class_243(Math.cos(rot), 0, Math.sin(rot));
        class_243 v = new class_243(-Math.sin(rot), 0, Math.cos(rot));

        switch (style.index()) {
            case 0 -> { // sun halo: bright orbit with a faint inner ring
                arc(out, center, u, v, r, 0, TAU, 48, 0.029f, c, bright);
                arc(out, center.method_1031(0, -0.018, 0), u, v, r * 0.9f, 0, TAU, 40, 0.008f, Colors.fade(c, 0.55f), c);
            }
            case 1 -> { // twin: full lower ring, upper half ring with diamond points
                arc(out, center.method_1031(0, -0.052, 0), u, v, r * 1.06f, 0, TAU, 40, 0.024f, c, bright);
                // A start of π with a sweep of π draws only half of the upper ring.
                arc(out, center.method_1031(0, 0.062, 0), u, v, r * 0.78f, Math.PI, Math.PI, 36, 0.016f, bright, c);
                points(out, lights, center.method_1031(0, 0.062, 0), u, v, r * 0.78f, 4, r * 0.17f, bright, bloom);
            }
            case 2 -> { // eclipse: tilted ring with a brighter crescent and a twinkle
                // 0.92 squared plus 0.39 squared is about 0.9985, so the tilted second axis stays
                // near unit length and the ring keeps radius r while leaning upward on one side.
                class_243 tilt = v.method_1021(0.92).method_1019(UP.method_1021(0.39));
                arc(out, center, u, tilt, r, 0, TAU, 44, 0.016f, Colors.fade(c, 0.43f), c);
                // The crescent spans -1.16 to 1.16 radians, centred on angle 0, where the sparkle
                // sits.
                arc(out, center, u, tilt, r * 1.02f, -1.16, 2.32, 22, 0.033f, c, bright);
                sparkle(lights, point(center, u, tilt, r, 0), r * 0.25f, bright, bloom);
            }
            case 3 -> { // orbits: two oppositely tilted rings with diamond points
                for (int sign = -1; sign <= 1; sign += 2) {
                    // sign runs -1 and then 1. The weights 0.88 and 0.48 also have squares summing
                    // to about 1, which gives two rings leaning opposite ways, and the start
                    // offset of ±0.7 moves each ring's bright midpoint.
                    class_243 tilt = v.method_1021(0.88).method_1019(UP.method_1021(sign * 0.48));
                    arc(out, center, u, tilt, r * 1.04f, sign * 0.7, TAU, 40, 0.018f, c, bright);
                    points(out, lights, center, u, tilt, r * 1.04f, 3, r * 0.14f, bright, bloom);
                }
            }
            case 4 -> { // crown: ring with seven raised peaks
                arc(out, center.method_1031(0, -0.035, 0), u, v, r * 0.96f, 0, TAU, 42, 0.019f, c, bright);
                // Each peak rises from 0.29 rad before its angle to 0.29 rad after it, with the
                // tip pulled in to 0.87r and raised by 0.34r. Sparkles go only on even peaks, four
                // of the seven.
                for (int i = 0; i < 7; i++) {
                    double a = TAU * i / 7;
                    class_243 base = point(center, u, v, r, a - 0.29);
                    class_243 peak = point(center, u, v, r * 0.87f, a).method_1031(0, r * 0.34, 0);
                    class_243 end = point(center, u, v, r, a + 0.29);
                    line(out, base, peak, 0.013f, c, bright);
                    line(out, peak, end, 0.013f, bright, c);
                    if (i % 2 == 0) {
                        sparkle(lights, peak, r * 0.15f, bright, bloom);
                    }
                }
            }
            case 5 -> { // starlight: eight short arc segments with star points
                for (int i = 0; i < 8; i++) {
                    // Each of the eight segments covers 0.47 rad of a 0.785 rad slot, which leaves
                    // gaps of about 0.31 rad.
                    arc(out, center, u, v, r, TAU * i / 8, 0.47, 6,
                            0.018f, c, bright);
                }
                points(out, lights, center, u, v, r * 1.13f, 8, r * 0.22f, bright, bloom);
            }
            case 6 -> { // runic: inner ring plus six spokes with crossbars
                arc(out, center, u, v, r * 0.82f, 0, TAU, 40, 0.017f, c, bright);
                for (int i = 0; i < 6; i++) {
                    double a = TAU * i / 6;
                    // Spokes run outward from 0.97r to 1.21r, and each crossbar sits at 1.06r
                    // spanning ±0.13 rad in one flat colour.
                    class_243 inner = point(center, u, v, r * 0.97f, a);
                    class_243 top = point(center, u, v, r * 1.21f, a);
                    class_243 wing = point(center, u, v, r * 1.06f, a - 0.13);
                    line(out, inner, top, 0.012f, c, bright);
                    line(out, wing, point(center, u, v, r * 1.06f, a + 0.13),
                            0.010f, c, c);
                }
            }
            case 7 -> { // clockwork: inner wheel, four outer arcs joined by spokes
                arc(out, center.method_1031(0, -0.045, 0), u, v, r * 0.76f, 0, TAU, 28, 0.016f, c, bright);
                for (int i = 0; i < 4; i++) {
                    double a = TAU * i / 4;
                    // The four outer arcs of 1.09 rad each leave gaps in their quarter slots.
                    // Spokes join the inner wheel, lowered by 0.045, at 0.72r to the start of each
                    // arc.
                    arc(out, center, u, v, r * 1.14f, a, 1.09, 10, 0.025f, c, bright);
                    line(out, point(center, u, v, r * 0.72f, a).method_1031(0, -0.045, 0),
                            point(center, u, v, r * 1.14f, a), 0.013f, c, bright);
                }
            }
            case 8 -> glowingCrown(out, lights, center, r, time, c, bloom);
            default -> {
            }
        }

        // Adds a faint flat ring sprite of size 1.45r under the whole halo, with alpha scaled by
        // 0.22 × glow. It is skipped when glow is near zero.
        if (bloom > 0.01f) {
            WorldDraw.flat(lights, (float) center.field_1352, (float) center.field_1351, (float) center.field_1350, r * 1.45f, 0,
                    Sprite.RING.u0(), Sprite.RING.v0(), Sprite.RING.u1(), Sprite.RING.v1(),
                    Colors.fade(c, 0.22f * bloom));
        }
    }

    /**
     * Crown of two rings with eight alternating tall and short peaks, inner
     * braces and twinkling sparkles above each peak.
     */
    private static void glowingCrown(class_4588 out, class_4588 lights, class_243 center,
                                     float r, double time, int c, float bloom) {
        // Spins at 0.60 with its own basis, ignoring the u and v built in drawHalo. All line
        // widths scale with r, unlike the fixed widths of the other styles.
        double spin = time * 0.60;
        class_243 u = new class_243(Math.cos(spin), 0, Math.sin(spin));
        class_243 v = new class_243(-Math.sin(spin), 0, Math.cos(spin));
        // The upper ring sits 0.22r above the centre and carries the peaks.
        class_243 upper = center.method_1031(0, r * 0.22, 0);
        int gold = Colors.mixWhite(c, 0.30f);
        int highlight = Colors.mixWhite(c, 0.68f);
        int n = 8;
        arc(out, center, u, v, r, 0, TAU, 42, r * 0.048f, c, highlight);
        arc(out, upper, u, v, r, 0, TAU, 42, r * 0.031f, gold, c);
        for (int i = 0; i < n; i++) {
            double a = TAU * i / n;
            double b = TAU * (i + 1) / n;
            boolean rune = i % 2 == 0;
            class_243 base = point(upper, u, v, r, a);
            class_243 end = point(upper, u, v, r, b);
            // Each prong sits midway between neighbouring base angles at 1.05r. It is raised 0.76r
            // on even (rune) steps and 0.49r on odd ones, so tall and short peaks alternate.
            class_243 prong = point(upper, u, v, r * 1.05f, (a + b) * 0.5)
                    .method_1031(0, r * (rune ? 0.76 : 0.49), 0);
            line(out, base, prong, r * 0.039f, gold, highlight);
            line(out, prong, end, r * 0.039f, highlight, gold);
            // The inner braces run from partway up each side of the prong to a valley point
            // derived from the prong and the upper ring centre.
            class_243 valley = prong.method_35590(upper, 0.28);
            line(out, base.method_35590(prong, 0.54), valley, r * 0.016f, Colors.fade(c, 0.65f), gold);
            line(out, valley, prong.method_35590(end, 0.46), r * 0.016f, gold, Colors.fade(c, 0.65f));
            // twinkle ranges from 0.42 to 1.0, and each peak is offset by 1.7 rad so the sparkles
            // pulse out of step.
            float twinkle = 0.71f + 0.29f * (float) Math.sin(time * 5.0 + i * 1.7);
            sparkle(lights, prong.method_1031(0, r * 0.07, 0), r * (rune ? 0.46f : 0.31f),
                    highlight, bloom * twinkle);
        }
    }

    /** Arc of ribbon segments whose colour shifts toward the accent in the middle of the sweep. */
    private static void arc(class_4588 out, class_243 center, class_243 u, class_243 v,
                            float r, double start, double sweep, int steps,
                            float width, int c, int accent) {
        class_243 previous = point(center, u, v, r, start);
        int before = c;
        for (int i = 1; i <= steps; i++) {
            // The accent weight is sin(tπ) cubed: 0 at both ends, 1 at the middle and about 0.35
            // at t = 0.25. Each segment starts with the previous end colour, so the gradient has
            // no seams across steps segments.
            float t = (float) i / steps;
            class_243 next = point(center, u, v, r, start + sweep * t);
            int color = Colors.lerp(c, accent, (float) Math.pow(Math.sin(t * Math.PI), 3.0));
            line(out, previous, next, width, before, color);
            previous = next;
            before = color;
        }
    }

    private static void points(class_4588 out, class_4588 lights, class_243 center,
                               class_243 u, class_243 v, float r, int count, float size,
                               int color, float glow) {
        for (int i = 0; i < count; i++) {
            double a = TAU * i / count;
            class_243 position = point(center, u, v, r, a);
            class_243 peak = position.method_1031(0, size, 0);
            // The side points are offset by an angle of 0.44·size/r, an arc of about 0.44·size at
            // radius r. With the peak and foot each size away, the diamond ends up taller than it
            // is wide.
            class_243 left = point(center, u, v, r, a - size * 0.44 / r);
            class_243 right = point(center, u, v, r, a + size * 0.44 / r);
            class_243 foot = position.method_1031(0, -size, 0);
            line(out, peak, left, 0.009f, color, color);
            line(out, left, foot, 0.009f, color, color);
            line(out, foot, right, 0.009f, color, color);
            line(out, right, peak, 0.009f, color, color);
            sparkle(lights, position, size * 2.3f, color, glow);
        }
    }

    /**
     * Returns the position on the circle of radius r in the plane spanned by u and v; callers pass
     * a tilted v to lean the circle.
     */
    private static class_243 point(class_243 center, class_243 u, class_243 v, float r, double angle) {
        return center.method_1019(u.method_1021(r * Math.cos(angle))).method_1019(v.method_1021(r * Math.sin(angle)));
    }

    private static void line(class_4588 out, class_243 a, class_243 b, float width, int c0, int c1) {
        WorldDraw.ribbonSegment(out, (float) a.field_1352, (float) a.field_1351, (float) a.field_1350,
                (float) b.field_1352, (float) b.field_1351, (float) b.field_1350, width, width, c0, c1, 0, 1);
    }

    private static void sparkle(class_4588 out, class_243 p, float size, int color, float glow) {
        // The alpha factor is 0.65 × glow capped at 0.95, so glow 2 gives 1.3, which is capped to
        // 0.95.
        if (glow <= 0.01f) return;
        Sprite sprite = Sprite.STAR;
        WorldDraw.billboard(out, (float) p.field_1352, (float) p.field_1351, (float) p.field_1350, size, 0,
                sprite.u0(), sprite.v0(), sprite.u1(), sprite.v1(),
                Colors.fade(color, Math.min(0.95f, 0.65f * glow)));
    }

}
