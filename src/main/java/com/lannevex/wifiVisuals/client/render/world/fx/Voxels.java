/*
 * Turns a living entity into coloured voxel cells for world effects. capture picks a texture (a
 * player skin or another entity texture) and reads its pixels through a small shared LRU cache. It
 * then builds cells with either the humanoid skin unwrap or a hollow box shell coloured from the
 * texture. Body maps that cell grid into world space from the entity's feet position and yaw, and
 * bakes a light factor into every colour. Cell coordinates stay in cell units until Body
 * multiplies them by pixel.
 */
package com.lannevex.wifiVisuals.client.render.world.fx;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.util.Colors;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_1309;
import net.minecraft.class_1642;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3532;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class Voxels {
    private Voxels() {
    }

    @Environment(EnvType.CLIENT)
    public static final class Body {
        public final int count;
        public final float[] x;                 // world cell center (entity position at capture time)
        public final float[] y;
        public final float[] z;
        public final float[] hy;                // local height 0 (feet) .. 1 (head)
        public final float[] lr;                // cell local frame: right (m), up (m from feet), forward (m)
        public final float[] lu;
        public final float[] lf;
        public final int[] color;               // baked light
        public final float pixel;               // metres per cell
        public final class_243 origin;          // feet world position at capture
        public final class_243 right;           // body right axis at capture (yaw-only)
        public final class_243 forward;         // body forward axis at capture (yaw-only)
        public final float height;
        public final float yaw;
        /** Skin texture, set only for players captured with the humanoid layout. */
        public class_2960 skin;
        public boolean slim;

        /**
         * Converts each cell from grid units to metres with pixel, then places it at origin +
         * right*r + up*u + forward*f. Example: yaw 0 gives forward (0,0,1) and right (-1,0,0), so
         * a cell (2,10,0) with pixel 0.06 lands at origin + (-0.12, 0.6, 0). cells and colors must
         * be the same length.
         */
        Body(List<float[]> cells, List<Integer> colors, float pixel, class_243 origin, float yawRad, float height,
                float light) {
            this.count = cells.size();
            this.pixel = pixel;
            this.origin = origin;
            this.yaw = yawRad;
            this.height = height;
            double yawRadD = yawRad;
            // Yaw-only body axes: forward = (-sin, 0, cos), right perpendicular to it.
            this.forward = new class_243(-Math.sin(yawRadD), 0.0, Math.cos(yawRadD));
            this.right = new class_243(-Math.cos(yawRadD), 0.0, -Math.sin(yawRadD));
            this.x = new float[count];
            this.y = new float[count];
            this.z = new float[count];
            this.hy = new float[count];
            this.lr = new float[count];
            this.lu = new float[count];
            this.lf = new float[count];
            this.color = new int[count];
            for (int i = 0; i < count; i++) {
                float[] c = cells.get(i);
                float r = c[0] * pixel;
                float u = c[1] * pixel;
                float f = c[2] * pixel;
                lr[i] = r;
                lu[i] = u;
                lf[i] = f;
                x[i] = (float) (origin.field_1352 + right.field_1352 * r + forward.field_1352 * f);
                y[i] = (float) (origin.field_1351 + u);
                z[i] = (float) (origin.field_1350 + right.field_1350 * r + forward.field_1350 * f);
                // The divisor is at least 0.1 so a tiny height can't inflate the ratio; with
                // height 1.8, a cell at u=0.9 gets 0.5.
                hy[i] = class_3532.method_15363(u / Math.max(0.1f, height), 0.0f, 1.0f);
                color[i] = Colors.brightness(colors.get(i), light);
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private record Img(int w, int h, int[] argb) {
        int at(int x, int y) {
            // Out-of-range reads return 0, a fully transparent texel, so callers can sample past
            // the edge without checking.
            if (x < 0 || y < 0 || x >= w || y >= h) return 0;
            return this.argb[y * w + x];
        }
    }

    // Access-ordered LRU of decoded textures, at most 24 entries.
    private static final Map<class_2960, Img> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<class_2960, Img> eldest) {
            // Returning true once the map exceeds 24 drops the least recently accessed entry,
            // because the map is access-ordered.
            return size() > 24;
        }
    };

    /** Captures an entity body as voxel cells, with light from the world. */
    public static Body capture(class_1309 e, float tickDelta, int fallback) {
        // Same as the four-argument form with world lighting.
        return capture(e, tickDelta, fallback, false);
    }

    public static Body capture(class_1309 e, float tickDelta, int fallback, boolean fullbright) {
        class_310 mc = class_310.method_1551();
        class_243 origin = e.method_30950(tickDelta);
        // Body yaw from Mc.lastBodyYaw and field_6283 at tickDelta, converted to radians.
        float yaw = (float) Math.toRadians(class_3532.method_17821(tickDelta, Mc.lastBodyYaw(e), e.field_6283));
        float height = Math.max(0.4f, e.method_17682());
        // Light is sampled at mid-body height; fullbright skips the world lookup.
        float light = fullbright ? 1.0f : light(mc, origin.method_1031(0.0, height * 0.5, 0.0));
        List<float[]> cells = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        class_2960 tex = null;
        boolean slim = false;
        if (e instanceof class_742 p) {
            // A RuntimeException from the skin lookups leaves tex null, so the player falls
            // through to the box shell with the fallback palette.
            try {
                tex = Mc.skinTexture(p);
                slim = Mc.slimSkin(p);
            } catch (RuntimeException ignored) {
            }
        } else {
            tex = Mc.entityTexture(e, tickDelta);
        }
        Img img = tex == null ? null : image(mc, tex);
        // The humanoid layout needs a texture 64 wide and 64 or 32 high, plus either a player, a
        // class_1642, or a 64x64 texture on a body between 1.5 and 2.2 high and under 0.8 wide.
        boolean humanoid = img != null
                && img.w() == 64 && (img.h() == 64 || img.h() == 32)
                && (e instanceof class_742 || e instanceof class_1642 || (img.h() == 64 && height > 1.5f && height < 2.2f && e.method_17681() < 0.8f));

        float pixel;
        if (humanoid) {
            // The humanoid grid is 32 cells tall (legs 0..11, torso 12..23, head 24..31); height
            // 1.8 gives about 0.0586 m per cell.
            pixel = height / 30.7f;
            humanoid(img, slim, cells, colors);
        } else {
            // Box cells aim for 16 cells of height, clamped: height 0.9 gives 0.05625, while
            // height 3.0 clamps to 0.14.
            pixel = class_3532.method_15363(height / 16.0f, 0.05f, 0.14f);
            box(e, img, pixel, fallback, cells, colors);
        }
        Body body = new Body(cells, colors, pixel, origin, yaw, height, light);
        // Skin and slim are kept only for players; other humanoid-looking entities leave skin
        // null.
        if (humanoid && e instanceof class_742) {
            body.skin = tex;
            body.slim = slim;
        }
        return body;
    }

    /**
     * Returns a multiplier from 0.28 to 1.0 using the brighter of block light and sky light minus
     * method_8594(), floored at 0. Example: block 7 and sky 15 minus 4 gives 11, so 0.28 + 0.72 *
     * 11/15 = 0.808. With no world, or while Scene.preview() is true, it returns 1.
     */
    private static float light(class_310 mc, class_243 at) {
        if (mc.field_1687 == null || Scene.preview()) return 1.0f;
        class_2338 bp = class_2338.method_49638(at);
        int block = mc.field_1687.method_8314(class_1944.field_9282, bp);
        int sky = mc.field_1687.method_8314(class_1944.field_9284, bp) - mc.field_1687.method_8594();
        return 0.28f + 0.72f * Math.max(block, Math.max(0, sky)) / 15f;
    }

    /**
     * Reads a texture's pixels as ARGB through a small LRU cache. Uses the loaded texture's image when
     * there is one, otherwise decodes the resource directly.
     */
    private static Img image(class_310 mc, class_2960 id) {
        // Only successful decodes are cached; failures return null uncached and are retried on the
        // next call.
        Img cached = CACHE.get(id);
        if (cached != null) return cached;
        class_1011 img = null;
        // owned marks an image decoded here, which the finally block closes; an image taken from a
        // loaded texture is left open.
        boolean owned = false;
        try {
            class_1044 tex = mc.method_1531().method_4619(id);
            if (tex instanceof class_1043 backed) img = backed.method_4525();
            if (img == null) {
                Optional<class_3298> res = mc.method_1478().method_14486(id);
                if (res.isPresent()) {
                    try (InputStream in = res.get().method_14482()) {
                        img = class_1011.method_4309(in);
                        owned = true;
                    }
                }
            }
            if (img == null) return null;
            int w = img.method_4307();
            int h = img.method_4323();
            int[] px = new int[w * h];
            for (int yy = 0; yy < h; yy++)
                for (int xx = 0; xx < w; xx++)
                    px[yy * w + xx] = Mc.argb(img, xx, yy);
            Img out = new Img(w, h, px);
            CACHE.put(id, out);
            return out;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (owned && img != null) img.close();
        }
    }

    /** Humanoid skin layout, 64x64 or legacy 64x32. */
    private static void humanoid(Img img, boolean slim, List<float[]> cells, List<Integer> colors) {
        // Legacy 64x32 skins have no second layer, so every overlay is disabled with -1 and the
        // left limbs reuse the right limbs' texels.
        boolean legacy = img.h() == 32;
        int aw = slim ? 3 : 4;
        // Shared across parts, so where two parts overlap a cell, the part added first keeps it.
        Set<Long> seen = new HashSet<>();
        // [w, h, d, x0, y0, z0, baseU, baseV, ou, ov] — overlay u of -1 = no overlay layer.
        part(img, seen, cells, colors, 8, 8, 8, -4, 24, -4, 0, 0, 32, 0);                // head (+ hat)
        part(img, seen, cells, colors, 8, 12, 4, -4, 12, -2, 16, 16, legacy ? -1 : 16, 32); // torso
        part(img, seen, cells, colors, aw, 12, 4, 4, 12, -2, 40, 16, legacy ? -1 : 40, 32);     // right arm
        part(img, seen, cells, colors, aw, 12, 4, -4 - aw, 12, -2, legacy ? 40 : 32, legacy ? 16 : 48, legacy ? -1 : 48, 48); // left arm
        part(img, seen, cells, colors, 4, 12, 4, 0, 0, -2, 0, 16, legacy ? -1 : 0, 32);          // right leg
        part(img, seen, cells, colors, 4, 12, 4, -4, 0, -2, legacy ? 0 : 16, legacy ? 16 : 48, legacy ? -1 : 0, 48); // left leg
    }

    /**
     * Unwraps a w x h x d box from the skin region whose top-left is (u, v): top at (u+d, v),
     * bottom at (u+d+w, v), side, front, side and back along row v+d. Torso example (u=16, v=16,
     * w=8, h=12, d=4): the front reads u 20..27, v 20..31. Only the shell is generated.
     */
    private static void part(Img img, Set<Long> seen, List<float[]> cells, List<Integer> colors, int w, int h, int d,
            int x0, int y0, int z0, int u, int v, int ou, int ov) {
        boolean overlay = ou >= 0;
        // Overlay texels sit at a fixed offset from the base ones, e.g. the torso overlay is 16
        // texels lower.
        int du = ou - u;
        int dv = ov - v;
        // Front (+z) and back (-z) faces.
        for (int c = 0; c < w; c++)
            for (int r = 0; r < h; r++) {
                // Rows flip (h-1-r) because texture v grows downward while cell y grows upward.
                add(img, seen, cells, colors, x0 + (w - 1 - c), y0 + (h - 1 - r), z0 + d - 1, u + d + c, v + d + r, du, dv, overlay);
                add(img, seen, cells, colors, x0 + c, y0 + (h - 1 - r), z0, u + 2 * d + w + c, v + d + r, du, dv, overlay);
            }
        // Right (+x) and left (-x) side faces.
        for (int c = 0; c < d; c++)
            for (int r = 0; r < h; r++) {
                // Edge cells are shared by adjacent faces; with the seen set, the front and back
                // faces, added first, colour them.
                add(img, seen, cells, colors, x0 + w - 1, y0 + (h - 1 - r), z0 + c, u + c, v + d + r, du, dv, overlay);
                add(img, seen, cells, colors, x0, y0 + (h - 1 - r), z0 + d - 1 - c, u + d + w + c, v + d + r, du, dv, overlay);
            }
        // Top and bottom faces.
        for (int c = 0; c < w; c++)
            for (int r = 0; r < d; r++) {
                add(img, seen, cells, colors, x0 + (w - 1 - c), y0 + h - 1, z0 + r, u + d + c, v + r, du, dv, overlay);
                add(img, seen, cells, colors, x0 + (w - 1 - c), y0, z0 + d - 1 - r, u + d + w + c, v + r, du, dv, overlay);
            }
    }

    private static void add(Img img, Set<Long> seen, List<float[]> cells, List<Integer> colors, int cx, int cy,
            int cz, int tu, int tv, int du, int dv, boolean overlay) {
        // Packs the cell into one long, 20 bits per axis; the +512 offset keeps negative
        // coordinates positive so the fields don't overlap.
        long key = (((long) (cx + 512)) << 40) | (((long) (cy + 512)) << 20) | (cz + 512);
        if (!seen.add(key)) return;
        int base = img.at(tu, tv);
        if (overlay) {
            int over = img.at(tu + du, tv + dv);
            // An overlay texel with alpha above 127 replaces the base texel.
            if (over >>> 24 > 127) base = over;
        }
        if (base >>> 24 < 40) base = 0xFF2A2A30; // dark fallback for transparent skin texels
        cells.add(new float[] { cx + 0.5f, cy + 0.5f, cz + 0.5f });
        // Forces full alpha so each cell is opaque even when its texel was partly transparent.
        colors.add(base | 0xFF000000);
    }

    /** Box fallback: surface shell of cells colored from the entity texture's opaque pixels. */
    private static void box(class_1309 e, Img img, float pixel, int fallback, List<float[]> cells, List<Integer> colors) {
        // Width and height in cells, with minimums of 2 and 3; width 0.6 at pixel 0.1 gives 6.
        int w = Math.max(2, Math.round(e.method_17681() / pixel));
        int h = Math.max(3, Math.round(e.method_17682() / pixel));
        List<Integer> palette = new ArrayList<>();
        if (img != null) {
            // Samples every third texel and keeps those with alpha above 200.
            for (int i = 0; i < img.argb().length; i += 3) {
                int c = img.argb()[i];
                if (c >>> 24 > 200) palette.add(c);
            }
        }
        // With no texture or no opaque texel, the palette becomes fallback, a dimmed fallback and
        // a dark grey.
        if (palette.isEmpty()) {
            palette.add(fallback);
            palette.add(Colors.brightness(fallback, 0.6f));
            palette.add(0xFF3A3A44);
        }
        // The seed is fixed from method_5628() * 31, so the same value gives the same random picks
        // on every capture.
        Random r = new Random(e.method_5628() * 31L);
        Set<Long> seen = new HashSet<>();
        // Centres cells around x and z of 0: w=4 gives centres -1.5..1.5.
        int x0 = -w / 2, z0 = -w / 2;
        for (int ix = 0; ix < w; ix++)
            for (int iy = 0; iy < h; iy++)
                for (int iz = 0; iz < w; iz++) {
                    boolean surface = ix == 0 || iy == 0 || iz == 0 || ix == w - 1 || iy == h - 1 || iz == w - 1;
                    if (!surface) continue;
                    long key = ((long) ix << 40) | ((long) iy << 20) | iz;
                    if (!seen.add(key)) continue;
                    // Colors are hashed per 2x2x2 block; one cell in four gets a random pick instead.
                    int pick = (int) (Math.abs(((ix / 2) * 73856093L) ^ ((iy / 2) * 19349663L)
                            ^ ((iz / 2) * 83492791L)) % palette.size());
                    // A one-in-four random override breaks up the flat 2x2x2 blocks.
                    if (r.nextInt(4) == 0) pick = r.nextInt(palette.size());
                    cells.add(new float[] { x0 + ix + 0.5f, iy + 0.5f, z0 + iz + 0.5f });
                    colors.add(palette.get(pick) | 0xFF000000);
                }
    }
}
