/*
 * Builds an animated, extruded pixel-art title from a character grid and emits it as flat quads
 * through the given Shapes context. title derives size, alpha, roll and height from age and builds
 * a letter basis facing along the given direction. For each filled cell it emits a front quad, a
 * copy pushed back by depth, and side quads only where pixel reports the neighbouring cell empty.
 * quad only flattens the vector corners for Ctx.quad.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;

import net.minecraft.class_243;

/**
 * Extruded pixel-art "KO" title, drawn as quads.
 */
final class KillKnockout {
    /**
     * Rows run top to bottom and '#' marks a filled cell; every row must be at least as long as
     * the first, because WIDTH comes from row 0 and pixel indexes every row with it.
     */
    private static final String[] GLYPH = {
        "##..##...####..",
        "##.##...######.",
        "####....##..##.",
        "###.....##..##.",
        "####....##..##.",
        "##.##...######.",
        "##..##...####.."
    };
    private static final int WIDTH = GLYPH[0].length();

    private KillKnockout() {}

    static void title(Shapes.Ctx c, class_243 pos, class_243 dir, float age, float s, int ink) {
        if (age < 0f || age >= 1.32f) return;
        // Size pops in over the first 0.21 with an outBack overshoot; from 0.92 to 1.32 it shrinks
        // by up to 38% while alpha falls to 0, so the early return at 1.32 comes when alpha has
        // reached zero.
        float in = Easing.outBack(Easing.clamp01(age / 0.21f));
        float fade = Easing.smooth(Easing.clamp01((age - 0.92f) / 0.4f));
        float size = s * in * (1f - 0.38f * fade);
        float alpha = (1f - fade) * Easing.clamp01(age * 38f);
        // Damped swing that settles at -0.12 rad: at age 0 the roll is -0.12 + 0.46 = 0.34.
        double roll = -0.12 + 0.46 * Math.exp(-age * 2.8) * Math.cos(age * 8f);

        // Horizontal perpendicular of dir; face is dir turned toward it by roll, and letterRight,
        // face's own horizontal perpendicular, is the axis along which columns are laid out.
        class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
        class_243 face = dir.method_1021(Math.cos(roll)).method_1019(side.method_1021(Math.sin(roll)));
        class_243 letterRight = new class_243(face.field_1350, 0, -face.field_1352);
        // The title rises with age, from 0.12*s at age 0 to 0.60*s at age 1.
        class_243 origin = pos.method_1031(0, s * (0.12 + 0.48 * age), 0);
        float pixel = size * 0.101f;
        float depth = pixel * 2.35f;

        int front = Colors.fade(Colors.lerp(ink, 0xFF2F121B, 0.73f), alpha);
        int side0 = Colors.fade(Colors.lerp(ink, 0xFF6A3019, 0.47f), alpha);
        int edge = Colors.mixWhite(ink, 0.61f);
        for (int y = 0; y < GLYPH.length; y++) {
            for (int x = 0; x < WIDTH; x++) {
                if (!pixel(x, y)) continue;
                // Columns are centred on origin: with WIDTH 15, x0 runs from -7.5 to 6.5 pixels,
                // and row 0 is placed highest, 6 pixels up.
                double x0 = (x - WIDTH * 0.5) * pixel, x1 = x0 + pixel, y0 = (GLYPH.length - y - 1) * pixel;
                class_243 bl = origin.method_1019(letterRight.method_1021(x0)).method_1031(0, y0, 0);
                class_243 br = origin.method_1019(letterRight.method_1021(x1)).method_1031(0, y0, 0);
                class_243 tr = br.method_1019(new class_243(0, pixel, 0));
                class_243 tl = bl.method_1019(new class_243(0, pixel, 0));
                class_243 normal = face.method_1021(-depth);
                // Tint toward edge runs from 0.72 on row 0 down to 0.18 on row 6; the shimmer is a
                // Gaussian band centred on column age*21 - 2, so at age 0.5 it peaks near column
                // 8.5 and sweeps across the letters.
                float keyedGold = 0.18f + 0.54f * (1f - y / 6f);
                float shimmer = (float) Math.exp(-Math.pow((x - age * 21f + 2f) * 0.56, 2)) * 0.6f;
                quad(c, bl, br, tr, tl, Colors.mixWhite(Colors.fade(Colors.lerp(ink, edge, keyedGold), alpha), shimmer));
                quad(c, br.method_1019(normal), bl.method_1019(normal), tl.method_1019(normal), tr.method_1019(normal), front);
                // Side faces are emitted only on edges with an empty or out-of-grid neighbour, so
                // walls between filled cells are never drawn; the top edge also gets a lip strip
                // 0.18 pixel tall in the edge colour, nudged 0.025 pixel along face so it sits
                // just in front of the front quad.
                if (!pixel(x, y - 1)) {
                    quad(c, tl, tr, tr.method_1019(normal), tl.method_1019(normal), side0);
                    class_243 faceLip = face.method_1021(pixel * 0.025);
                    quad(c, tl.method_1019(faceLip), tr.method_1019(faceLip),
                        tr.method_1019(faceLip).method_1031(0, -pixel * 0.18, 0),
                        tl.method_1019(faceLip).method_1031(0, -pixel * 0.18, 0),
                        Colors.fade(edge, alpha));
                }
                if (!pixel(x, y + 1)) {
                    quad(c, br, bl, bl.method_1019(normal), br.method_1019(normal), front);
                }
                if (!pixel(x - 1, y)) {
                    quad(c, bl, tl, tl.method_1019(normal), bl.method_1019(normal), side0);
                }
                if (!pixel(x + 1, y)) {
                    quad(c, tr, br, br.method_1019(normal), tr.method_1019(normal), front);
                }
            }
        }
    }

    /**
     * Anything outside the grid counts as empty, which is what gives the glyph's outer border its
     * side faces.
     */
    private static boolean pixel(int x, int y) {
        return y >= 0 && y < GLYPH.length && x >= 0 && x < WIDTH && GLYPH[y].charAt(x) == '#';
    }

    /**
     * Corners are passed in the order given, so each caller's corner order is kept as is.
     */
    private static void quad(Shapes.Ctx c, class_243 a, class_243 b, class_243 d, class_243 e, int color) {
        c.quad(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350,
            d.field_1352, d.field_1351, d.field_1350, e.field_1352, e.field_1351, e.field_1350, color);
    }
}
