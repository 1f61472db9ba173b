/*
 * Renders a string as textured glyph quads in world space, laid out along right and up and centred
 * on (x, y, z), using SdfFont metrics, kerning and atlas coordinates.
 */
package com.lannevex.wifiVisuals.client.render.world.fx;

import com.lannevex.wifiVisuals.client.render.ui.SdfFont;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4588;

import org.joml.Vector3f;

/** Draws a line of text as glyph quads in the world, centred on a point in the right/up plane. */
@Environment(EnvType.CLIENT)
public final class WorldText {
    private WorldText() {
    }

    /**
     * Font units are scaled by size; the pen starts at minus half the width so the line is
     * centred.
     */
    public static void draw(class_4588 vc, SdfFont font, String s, float x, float y, float z, float size,
            Vector3f right, Vector3f up, int color) {
        float w = font.width(s, size);
        float cap = font.cap() * size;
        float pen = -w / 2f;
        char prev = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Kerning applies only between two characters.
            if (prev != 0) pen += font.kern(prev, ch) * size;
            SdfFont.Glyph g = font.glyph(ch);
            if (g.visible()) {
                float gx0 = pen + g.pl() * size;
                float gx1 = gx0 + g.pw() * size;
                // Shifting down by half the cap height centres capitals vertically on the point.
                float gy1 = g.pt() * size - cap / 2f;
                float gy0 = gy1 - g.ph() * size;
                corner(vc, x, y, z, right, up, gx0, gy0, g.u0(), g.v1(), color);
                corner(vc, x, y, z, right, up, gx0, gy1, g.u0(), g.v0(), color);
                corner(vc, x, y, z, right, up, gx1, gy1, g.u1(), g.v0(), color);
                corner(vc, x, y, z, right, up, gx1, gy0, g.u1(), g.v1(), color);
            }
            // The pen advances even for invisible glyphs, so spaces keep their width.
            pen += g.adv() * size;
            prev = ch;
        }
    }

    /**
     * Emits one vertex at the anchor plus lx along right and ly along up.
     */
    private static void corner(class_4588 vc, float x, float y, float z, Vector3f right, Vector3f up,
            float lx, float ly, float u, float v, int color) {
        vc.method_22912(x + right.x * lx + up.x * ly, y + right.y * lx + up.y * ly, z + right.z * lx + up.z * ly)
                .method_22913(u, v)
                .method_39415(color);
    }
}
