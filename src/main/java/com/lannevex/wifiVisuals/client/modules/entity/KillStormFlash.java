/*
 * Static helpers that draw strokes, rings and sparks from points through a Shapes.Ctx, each driven
 * by an age or phase the caller supplies. channel layers three tapering ribbons along a path, and
 * returnStroke and groundDischarge build on it. travel runs a bright head along a path, wave draws
 * a dashed expanding octagon at ground level, and embers throws small cubes out of a centre.
 * groundForks only builds point lists, which groundDischarge takes.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_243;

final class KillStormFlash {

    private KillStormFlash() {
    }

    /**
     * Draws the first count points as ribbons 3, 1.42 and 0.58 times the width. Taper is measured
     * against the full path, so a partial draw stops early with unchanged widths: with 5 points
     * and tipScale 0.84, point k is s(1 - 0.21k) wide, 0.16 s at the end. Fewer than two points or
     * phase below 0.005 draws nothing.
     */
    static void channel(Shapes.Ctx c, List<class_243> path, int count,
                        float s, int color, float phase, float tipScale) {
        count = Math.min(count, path.size());
        if (count < 2 || phase < 0.005F) {
            return;
        }
        int outer = Colors.fade(color, 0.24F * phase);
        int body = Colors.fade(Colors.mixWhite(color, 0.35F), 0.67F * phase);
        int core = Colors.fade(Colors.mixWhite(color, 0.87F), 1.0F * phase);
        for (int i = 1; i < count; i++) {
            class_243 a = path.get(i - 1);
            class_243 b = path.get(i);
            float wa = s * (1.0F - tipScale * ((i - 1) / (float) (path.size() - 1)));
            float wb = s * (1.0F - tipScale * (i / (float) (path.size() - 1)));
            c.ribbon(a, b, wa * 3.0F, wb * 3.0F, outer, outer);
            c.ribbon(a, b, wa * 1.42F, wb * 1.42F, body, body);
            c.ribbon(a, b, wa * 0.58F, wb * 0.58F, core, core);
        }
    }

    static void returnStroke(Shapes.Ctx c, List<class_243> path, float s, int color,
                             float age, float tipScale) {
        int last = path.size() - 1;
        // age doubles as the channel's phase, so the channel brightens as age grows.
        channel(c, path, path.size(), s, color, age, tipScale);
        if (last < 1 || age < 0.24F) {
            return;
        }
        // From age 0.24 a sheath fades in over 0.57 of age.
        float width = 0.54F + 0.26F * age;
        float open = Easing.clamp01((age - 0.24F) / 0.57F);
        int near = Colors.fade(Colors.mixWhite(color, 0.88F), open);
        int far = Colors.fade(Colors.mixWhite(color, 0.54F), open);
        // Four quads join points offset by plus or minus w on the first and third components at
        // each end, forming a diamond-section tube whose faces alternate near and far tints.
        for (int i = 1; i <= last; i++) {
            class_243 a = path.get(i - 1);
            class_243 b = path.get(i);
            double wa = s * width * (1.0F - tipScale * ((i - 1) / (float) last));
            double wb = s * width * (1.0F - tipScale * (i / (float) last));
            c.quad(a.field_1352 + wa, a.field_1351, a.field_1350,
                    a.field_1352, a.field_1351, a.field_1350 + wa,
                    b.field_1352, b.field_1351, b.field_1350 + wb,
                    b.field_1352 + wb, b.field_1351, b.field_1350, near);
            c.quad(a.field_1352, a.field_1351, a.field_1350 + wa,
                    a.field_1352 - wa, a.field_1351, a.field_1350,
                    b.field_1352 - wb, b.field_1351, b.field_1350,
                    b.field_1352, b.field_1351, b.field_1350 + wb, far);
            c.quad(a.field_1352 - wa, a.field_1351, a.field_1350,
                    a.field_1352, a.field_1351, a.field_1350 - wa,
                    b.field_1352, b.field_1351, b.field_1350 - wb,
                    b.field_1352 - wb, b.field_1351, b.field_1350, near);
            c.quad(a.field_1352, a.field_1351, a.field_1350 - wa,
                    a.field_1352 + wa, a.field_1351, a.field_1350,
                    b.field_1352 + wb, b.field_1351, b.field_1350,
                    b.field_1352, b.field_1351, b.field_1350 - wb, far);
        }
    }

    static void travel(Shapes.Ctx c, List<class_243> path, float age,
                       float s, int color, float phase) {
        if (age < 0.0F || phase < 0.03F || path.size() < 2) {
            return;
        }
        // The head loops along the path 2.7 times per unit of age. With 11 points at age 0.2,
        // position is 5.4, tip 5 and tail 3, and head comes from points 5 and 6 with fraction 0.4.
        float position = age * 2.7F % 1.0F * (path.size() - 1);
        int tip = Math.min(path.size() - 2, (int) position);
        int tail = Math.max(0, tip - Math.max(1, path.size() / 5));
        int tint = Colors.fade(Colors.mixWhite(color, 0.87F), phase);
        class_243 head = path.get(tip).method_35590(path.get(tip + 1), position - tip);
        for (int i = tail; i <= tip; i++) {
            // Width and opacity ramp toward the head; with tail 3 and tip 5, w is 1/3, 2/3 and 1.
            float w = (i - tail + 1.0F) / (tip - tail + 1.0F);
            class_243 b = i == tip ? head : path.get(i + 1);
            c.ribbon(path.get(i), b, s * w, s * w,
                    Colors.fade(tint, w * 0.58F), tint);
        }
        c.sprite(Sprite.PIXEL_PLUS, head.field_1352, head.field_1351,
                head.field_1350, s * 3.0F, age * 2.0F, tint);
    }

    static List<List<class_243>> groundForks(class_243 target, float length,
                                             int count, Random r) {
        // Forks are spaced evenly from a random start angle, each with its own length of 0.68 to
        // 1.17 of length. A count of zero returns an empty list; a negative count makes the
        // ArrayList constructor throw.
        List<List<class_243>> out = new ArrayList<>(count);
        double offset = r.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < count; i++) {
            double a = offset + Math.PI * 2.0 * i / count;
            double len = length * (0.68 + r.nextDouble() * 0.49);
            class_243 dir = new class_243(Math.cos(a), 0.0, Math.sin(a));
            // side flips sign with fork parity. The five points zigzag across it at 0.24, 0.44,
            // 0.76 and 1.0 of len, with offsets 1, -0.44, 0.37 and -0.31 of side. Each fork is an
            // unmodifiable List.of.
            class_243 side = new class_243(-dir.field_1350, 0.0, dir.field_1352)
                    .method_1021(len * (i % 2 == 0 ? 0.19 : -0.19));
            class_243 base = target.method_1019(dir.method_1021(len * 0.09))
                    .method_1031(0.0, 0.028, 0.0);
            out.add(List.of(
                    base,
                    base.method_1019(dir.method_1021(len * 0.24))
                            .method_1019(side)
                            .method_1031(0.0, length * 0.047, 0.0),
                    base.method_1019(dir.method_1021(len * 0.44))
                            .method_1020(side.method_1021(0.44)),
                    base.method_1019(dir.method_1021(len * 0.76))
                            .method_1019(side.method_1021(0.37)),
                    base.method_1019(dir.method_1021(len))
                            .method_1020(side.method_1021(0.31))));
        }
        return out;
    }

    static void groundDischarge(Shapes.Ctx c, List<List<class_243>> forks,
                                float age, float radius, int color) {
        if (age < 0.0F || age >= 0.72F) {
            return;
        }
        // Forks grow out within 0.16 of age while heat fades from 0.07 to 0.72. A 5-point fork at
        // reach 0.5 draws 1 + ceil(2) = 3 points; at reach 0 it draws one, which channel skips.
        float reach = Easing.outCubic(Easing.clamp01(age / 0.16F));
        float heat = 1.0F - Easing.clamp01((age - 0.07F) / 0.65F);
        for (List<class_243> fork : forks) {
            channel(c, fork, 1 + (int) Math.ceil(reach * (fork.size() - 1)),
                    radius * 0.036F, color, heat * 0.84F, 0.84F);
        }
    }

    static void wave(Shapes.Ctx c, class_243 center, float age, float life,
                     float radiusLimit, int color, float angle) {
        float t = age / life;
        if (t < 0.0F || t >= 1.0F) {
            return;
        }
        // Draws nothing outside 0 <= age < life. The ring grows from 14% to all of radiusLimit
        // while its lines thin from 1.85% to 0.85% of it.
        float r = radiusLimit * (0.14F + 0.86F * Easing.outCubic(t));
        float width = radiusLimit * (0.0185F - 0.010F * t);
        int bright = Colors.fade(Colors.mixWhite(color, 0.56F), 0.92F * (1.0F - t));
        int dim = Colors.fade(color, 0.50F * (1.0F - t));
        // Each of the 8 octagon sides becomes a bright dash from 6% to 60% of the side and a
        // dimmer tapered dash from 73% to 93%, slightly above center's middle component.
        for (int i = 0; i < 8; i++) {
            double a = angle + i * Math.PI / 4.0;
            double b = a + Math.PI * 0.25;
            double x1 = Math.cos(a) * r;
            double z1 = Math.sin(a) * r;
            double x2 = Math.cos(b) * r;
            double z2 = Math.sin(b) * r;
            double dx = x2 - x1;
            double dz = z2 - z1;
            c.groundLine(center.field_1352 + x1 + dx * 0.06,
                    center.field_1350 + z1 + dz * 0.06,
                    center.field_1352 + x1 + dx * 0.60,
                    center.field_1350 + z1 + dz * 0.60,
                    center.field_1351 + 0.022, width, width, bright, bright);
            c.groundLine(center.field_1352 + x1 + dx * 0.73,
                    center.field_1350 + z1 + dz * 0.73,
                    center.field_1352 + x1 + dx * 0.93,
                    center.field_1350 + z1 + dz * 0.93,
                    center.field_1351 + 0.022, width * 0.57F, width * 0.37F, dim, dim);
        }
    }

    static void embers(Shapes.Ctx c, class_243 center, float age, float radius,
                       int color, int count, float angle) {
        // Embers last a fixed 0.58 of age and shrink by 1 - t squared.
        float t = age / 0.58F;
        if (t < 0.0F || t >= 1.0F) {
            return;
        }
        int warm = Colors.mixWhite(color, 0.72F);
        float scale = radius * (1.0F - t * t);
        float spread = Easing.outCubic(t);
        for (int i = 0; i < count; i++) {
            double a = i * 2.399963 + angle;
            // Radius steps through nine bands, 0.43 to 1.55 of radius times spread. Height follows
            // 0.09 + k t - 0.65 t squared, so k = 0.66 peaks near t 0.51 while k = 1.30 keeps
            // rising.
            double r = radius * (0.43 + (i % 9) * 0.14) * spread;
            double y = center.field_1351 + radius * (0.09 + t * (0.66 + (i % 5) * 0.16) - t * t * 0.65);
            double x = center.field_1352 + Math.sin(a) * r;
            double z = center.field_1350 + Math.cos(a) * r;
            // Every fifth ember is larger, every third keeps the base colour, and every eighth
            // adds a plus sprite fading with 1 - t.
            c.cube(x, y, z, scale * (i % 5 == 0 ? 0.052F : 0.031F),
                    (float) a, t * 4.0F, i % 3 == 0 ? color : warm);
            if ((i & 7) == 0) {
                c.sprite(Sprite.PIXEL_PLUS, x, y, z, scale * 0.21F,
                        (float) a, Colors.fade(warm, 1.0F - t));
            }
        }
    }

}
