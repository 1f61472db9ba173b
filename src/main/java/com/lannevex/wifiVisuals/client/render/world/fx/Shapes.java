/*
 * Keeps a static list of timed effect shapes and a list of one-shot scripts, and turns them each
 * frame into camera-relative vertices in static batches that are created on first use. Callers
 * queue shapes with add into PENDING and scripts with frame. render moves pending shapes into
 * LIVE, drops expired ones, draws the rest through a fresh Ctx, runs and clears the scripts, and
 * then draws the batches in a fixed order. Shape subclasses work out their geometry from their age
 * and progress and emit it only through Ctx methods. All the lists are static state shared by
 * every caller, and swap exchanges them with a Store.
 */
package com.lannevex.wifiVisuals.client.render.world.fx;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.SdfFont;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_777;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/**
 * Custom world geometry for effects. One {@link Shape} per kind: tapered
 * ribbons for slashes, bolts, rings, beams and lines, plus voxel cubes,
 * sprites, text and real block models.
 *
 * <p>Everything is batched per render layer and flushed once per frame.
 * Positions are authored in world space and rebased to the camera here.</p>
 */
@Environment(EnvType.CLIENT)
public final class Shapes {
    private Shapes() {}

    /**
     * Shapes drawn by render. A shape leaves this list only when its age reaches its duration, or
     * when clear runs.
     */
    private static List<Shape> LIVE = new ArrayList<>();
    /**
     * Where add puts new shapes. render merges it into LIVE before and after the draw loop, so a
     * shape spawned from inside a draw or script is first drawn in the next frame.
     */
    private static List<Shape> PENDING = new ArrayList<>();
    /**
     * Scripts queued by frame. They run in the next render that gets past its early return and are
     * then dropped.
     */
    private static List<Script> ONCE = new ArrayList<>();

    /**
     * A spare set of the three lists, so a whole visual state can be parked and brought back with
     * swap.
     */
    @Environment(EnvType.CLIENT)
    static final class Store {
        List<Shape> live = new ArrayList<>();
        List<Shape> pending = new ArrayList<>();
        List<Script> once = new ArrayList<>();
    }

    /** Swap the visual state with a stored store. Batches are transient
     *  (rebuilt each frame) so they aren't swapped. */
    static void swap(Store s) {
        // Three-way exchange through temporaries. After the call the Store holds the lists that
        // were active, so a second swap with the same Store restores the earlier state.
        List<Shape> a = LIVE, b = PENDING; List<Script> c = ONCE;
        LIVE = s.live; PENDING = s.pending; ONCE = s.once;
        s.live = a; s.pending = b; s.once = c;
    }

    /** How many shapes are currently alive or pending. */
    public static int count() { return LIVE.size() + PENDING.size(); }
    /**
     * Shared generator used for Bolt seeds and Lines jitter, and exposed through random().
     */
    private static final Random RANDOM = new Random();

    /** One batch per block render layer, so each block flushes under its own layer. */
    private static final Map<class_1921, WorldDraw.Batch> BLOCKS = new LinkedHashMap<>();
    /**
     * Same per-layer scheme as BLOCKS, for geometry handed out by Ctx.shells. Being a
     * LinkedHashMap, render draws the layers in the order they were first requested.
     */
    private static final Map<class_1921, WorldDraw.Batch> SHELLS = new LinkedHashMap<>();
    /**
     * Each batch is built on its first use and then kept in its static field across frames. render
     * draws every one that is not null.
     */
    private static WorldDraw.Batch ribbons, sprites, auraSprites, glowingFaces, texts, voxels, solids;
    /** Per-font text batches, keyed by render layer. Custom fonts use
     *  their own SDF layer, so they are flushed independently from the
     *  default display font without one batch per string. */
    private static final Map<class_1921, WorldDraw.Batch> FONT_TEXTS =
        new HashMap<>();

    /** Render context handed to shapes: camera + lazily-opened batches. */
    @Environment(EnvType.CLIENT)
    public static final class Ctx {
        /**
         * Camera position subtracted from every world coordinate: x pairs with field_1352, y with
         * field_1351 and z with field_1350.
         */
        public class_243 cam;
        /**
         * Camera side and up vectors. Text and Lines use them to place geometry in the view plane.
         */
        public Vector3f right, up;
        /**
         * dt is 0 while the scene is paused; now is the scene time shared by every shape in this
         * frame.
         */
        public float dt; public double now;
        /**
         * These start null in each new Ctx. The first call that needs one calls begin() on its
         * batch and keeps the result for the rest of the frame.
         */
        private class_4588 ribbonVc, spriteVc, auraSpriteVc, textVc, voxelVc, solidVc, glowVc;

        /** A shaded oriented cube, turned by yaw and pitch. */
        public void cube(double x, double y, double z, float half, float yaw,
                         float pitch, int color) {
            // Near-invisible cubes are skipped: any alpha of 0 to 2, or a half size of 0.0005 or
            // less.
            if (half <= 0.0005f || color >>> 24 < 3) return;
            if (voxelVc == null) {
                if (voxels == null) {
                    // Built only once. Later frames only call begin() again.
                    voxels = new WorldDraw.Batch(WorldPipelines.VOXEL_LAYER, 262144);
                }
                voxelVc = voxels.begin();
            }
            // Subtracting in double before the float cast keeps precision far from the world
            // origin.
            float cx = (float) (x - cam.field_1352), cy = (float) (y - cam.field_1351), cz = (float) (z - cam.field_1350);
            // The three half-axes come from yaw and pitch. With yaw 0 and pitch 0 they are
            // a=(half,0,0), b=(0,half,0) and q=(0,0,half), an axis-aligned cube.
            float cyw = (float) Math.cos(yaw), syw = (float) Math.sin(yaw);
            float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
            float ax = cyw * half, ay = 0f, az = -syw * half;
            float bx = sp * syw * half, by = cp * half, bz = sp * cyw * half;
            float qx = cp * syw * half, qy = -sp * half, qz = cp * cyw * half;
            // The top byte is taken as alpha and the lower three bytes as red, green and blue.
            int a = color >>> 24, r = (color >> 16) & 255, g = (color >> 8) & 255, bl = color & 255;
            // Six faces in opposite pairs. Each is centred at the cube centre plus or minus one
            // axis and spanned by the other two. The up-component argument and tint offset give
            // different brightness: at pitch 0 the top face gets 1.0, the bottom 0.48, the a faces
            // 0.80 and 0.68, and the q faces 0.77 and 0.71.
            face(cx + ax, cy + ay, cz + az, bx, by, bz, qx, qy, qz, ay / half, a, r, g, bl, 0.06f);
            face(cx - ax, cy - ay, cz - az, qx, qy, qz, bx, by, bz, -ay / half, a, r, g, bl, -0.06f);
            face(cx + bx, cy + by, cz + bz, qx, qy, qz, ax, ay, az, by / half, a, r, g, bl, 0f);
            face(cx - bx, cy - by, cz - bz, ax, ay, az, qx, qy, qz, -by / half, a, r, g, bl, 0f);
            face(cx + qx, cy + qy, cz + qz, ax, ay, az, bx, by, bz, qy / half, a, r, g, bl, 0.03f);
            face(cx - qx, cy - qy, cz - qz, bx, by, bz, ax, ay, az, -qy / half, a, r, g, bl, -0.03f);
        }

        /** Cube defined by three half-axis vectors, so it can be any box. */
        public void cube(double x, double y, double z, float ax, float ay, float az,
            float bx, float by, float bz, float qx, float qy, float qz, int color) {
            cube(x, y, z, ax, ay, az, bx, by, bz, qx, qy, qz, color, false);
        }

        public void cube(double x, double y, double z, float ax, float ay, float az,
            float bx, float by, float bz, float qx, float qy, float qz, int color, boolean unshaded) {
            if (color >>> 24 < 3) return;
            // The length of the first axis is both the size threshold and the divisor that turns
            // each face's y component into the up-component used for shading.
            float half = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            if (half <= 0.0005f) return;
            if (voxelVc == null) {
                if (voxels == null) voxels = new WorldDraw.Batch(WorldPipelines.VOXEL_LAYER, 262144);
                voxelVc = voxels.begin();
            }
            float cx = (float) (x - cam.field_1352), cy = (float) (y - cam.field_1351), cz = (float) (z - cam.field_1350);
            int a = color >>> 24, r = (color >> 16) & 255, g = (color >> 8) & 255, bl = color & 255;
            // With unshaded set, shading is 0, so every face passes 1 as its up-component and 0 as
            // its tint. That yields a shade of 1.0 and the raw colour on every face.
            float shading = unshaded ? 0f : 1f;
            // Same face layout as the yaw/pitch cube, but the three half-axes come straight from
            // the caller, so skewed or flat boxes work too.
            face(cx + ax, cy + ay, cz + az, bx, by, bz, qx, qy, qz, ay / half * shading + 1f - shading, a, r, g, bl, 0.06f * shading);
            face(cx - ax, cy - ay, cz - az, qx, qy, qz, bx, by, bz, -ay / half * shading + 1f - shading, a, r, g, bl, -0.06f * shading);
            face(cx + bx, cy + by, cz + bz, qx, qy, qz, ax, ay, az, by / half * shading + 1f - shading, a, r, g, bl, 0f);
            face(cx - bx, cy - by, cz - bz, ax, ay, az, qx, qy, qz, -by / half * shading + 1f - shading, a, r, g, bl, 0f);
            face(cx + qx, cy + qy, cz + qz, ax, ay, az, bx, by, bz, qy / half * shading + 1f - shading, a, r, g, bl, 0.03f * shading);
            face(cx - qx, cy - qy, cz - qz, bx, by, bz, ax, ay, az, -qy / half * shading + 1f - shading, a, r, g, bl, -0.03f * shading);
        }

        /** Corner-defined solid quad in world space. Not a view-facing
         *  sprite: it is world-oriented geometry in the shared voxel batch. */
        public void quad(double x0, double y0, double z0, double x1, double y1, double z1,
            double x2, double y2, double z2, double x3, double y3, double z3, int color) {
            // Only alpha is tested here; a zero-area quad still emits four vertices.
            if (color >>> 24 < 3) return;
            if (voxelVc == null) {
                if (voxels == null) voxels = new WorldDraw.Batch(WorldPipelines.VOXEL_LAYER, 262144);
                voxelVc = voxels.begin();
            }
            // Vertices go out in the order given with one colour and no face shading, so the
            // caller controls the winding.
            voxelVc.method_22912((float) (x0 - cam.field_1352), (float) (y0 - cam.field_1351), (float) (z0 - cam.field_1350)).method_39415(color);
            voxelVc.method_22912((float) (x1 - cam.field_1352), (float) (y1 - cam.field_1351), (float) (z1 - cam.field_1350)).method_39415(color);
            voxelVc.method_22912((float) (x2 - cam.field_1352), (float) (y2 - cam.field_1351), (float) (z2 - cam.field_1350)).method_39415(color);
            voxelVc.method_22912((float) (x3 - cam.field_1352), (float) (y3 - cam.field_1351), (float) (z3 - cam.field_1350)).method_39415(color);
        }

        public void quad(double x0, double y0, double z0, double x1, double y1, double z1,
            double x2, double y2, double z2, double x3, double y3, double z3,
            int c0, int c1, int c2, int c3) {
            // The quad is skipped only when all four corners have alpha below 3; one visible
            // corner keeps the whole quad.
            if (c0 >>> 24 < 3 && c1 >>> 24 < 3 && c2 >>> 24 < 3 && c3 >>> 24 < 3) return;
            if (voxelVc == null) {
                if (voxels == null) voxels = new WorldDraw.Batch(WorldPipelines.VOXEL_LAYER, 262144);
                voxelVc = voxels.begin();
            }
            // Each corner gets its own colour, so the colour blends across the quad between
            // corners.
            voxelVc.method_22912((float) (x0 - cam.field_1352), (float) (y0 - cam.field_1351), (float) (z0 - cam.field_1350)).method_39415(c0);
            voxelVc.method_22912((float) (x1 - cam.field_1352), (float) (y1 - cam.field_1351), (float) (z1 - cam.field_1350)).method_39415(c1);
            voxelVc.method_22912((float) (x2 - cam.field_1352), (float) (y2 - cam.field_1351), (float) (z2 - cam.field_1350)).method_39415(c2);
            voxelVc.method_22912((float) (x3 - cam.field_1352), (float) (y3 - cam.field_1351), (float) (z3 - cam.field_1350)).method_39415(c3);
        }

        /** Emit one 4-vertex face with face-specific shading from its
         *  up-facing component and a tint offset, so the faces read apart. */
        private void face(float cx, float cy, float cz,
                          float ux, float uy, float uz,
                          float vx, float vy, float vz, float ny,
                          int a, int r, int g, int b, float tint) {
            // Brightness is 0.74 + 0.26*ny + tint, clamped to 0.42..1. For example ny = -1 with
            // tint 0 gives 0.48, and ny = 0 with tint 0.06 gives 0.80.
            float shade = Math.max(0.42f, Math.min(1f, 0.74f + 0.26f * ny + tint));
            // Alpha is kept unchanged. Each colour channel is scaled by the shade and capped at
            // 255.
            int c = (a << 24)
                | (Math.min(255, (int) (r * shade)) << 16)
                | (Math.min(255, (int) (g * shade)) << 8)
                | Math.min(255, (int) (b * shade));
            // The corners go round the face: centre minus u minus v, then plus u minus v, plus u
            // plus v, and minus u plus v.
            voxelVc.method_22912(cx - ux - vx, cy - uy - vy, cz - uz - vz).method_39415(c);
            voxelVc.method_22912(cx + ux - vx, cy + uy - vy, cz + uz - vz).method_39415(c);
            voxelVc.method_22912(cx + ux + vx, cy + uy + vy, cz + uz + vz).method_39415(c);
            voxelVc.method_22912(cx - ux + vx, cy - uy + vy, cz - uz + vz).method_39415(c);
        }

        /** A tapered + color-graded ribbon strip segment (world → camera). */
        public void ribbon(double x0, double y0, double z0,
                           double x1, double y1, double z1,
                           float w0, float w1, int c0, int c1) {
            if (ribbonVc == null) {
                if (ribbons == null) ribbons = new WorldDraw.Batch(WorldPipelines.RIBBON_LAYER, 65536);
                ribbonVc = ribbons.begin();
            }
            // Endpoints are rebased to the camera before the segment is emitted. The widths and
            // colours go through unchanged, followed by the fixed 0 and 1.
            WorldDraw.ribbonSegment(ribbonVc,
                (float) (x0 - cam.field_1352), (float) (y0 - cam.field_1351), (float) (z0 - cam.field_1350),
                (float) (x1 - cam.field_1352), (float) (y1 - cam.field_1351), (float) (z1 - cam.field_1350),
                w0, w1, c0, c1, 0f, 1f);
        }

        /**
         * Convenience form that unpacks the two points into the coordinate overload.
         */
        public void ribbon(class_243 a, class_243 b, float w0, float w1, int c0, int c1) {
            ribbon(a.field_1352, a.field_1351, a.field_1350, b.field_1352, b.field_1351, b.field_1350, w0, w1, c0, c1);
        }

        /** An additive colored quad. World vertices are emitted in order
         *  a → b → d → e. */
        public void glowQuad(class_243 a, class_243 b, class_243 d, class_243 e, int ca, int cb, int cd, int ce) {
            // Additive quads get their own batch, separate from the shaded voxel batch.
            if (glowVc == null) {
                if (glowingFaces == null) glowingFaces = new WorldDraw.Batch(WorldPipelines.COLOR_ADD_LAYER, 65536);
                glowVc = glowingFaces.begin();
            }
            // Each corner is rebased to the camera, and corners are emitted in argument order with
            // their own colour.
            glowVc.method_22912((float) (a.field_1352 - cam.field_1352), (float) (a.field_1351 - cam.field_1351), (float) (a.field_1350 - cam.field_1350)).method_39415(ca);
            glowVc.method_22912((float) (b.field_1352 - cam.field_1352), (float) (b.field_1351 - cam.field_1351), (float) (b.field_1350 - cam.field_1350)).method_39415(cb);
            glowVc.method_22912((float) (d.field_1352 - cam.field_1352), (float) (d.field_1351 - cam.field_1351), (float) (d.field_1350 - cam.field_1350)).method_39415(cd);
            glowVc.method_22912((float) (e.field_1352 - cam.field_1352), (float) (e.field_1351 - cam.field_1351), (float) (e.field_1350 - cam.field_1350)).method_39415(ce);
        }

        /** A tapered line lying flat on a horizontal plane at {@code y}.
         *  The ribbon's side axis is the horizontal perpendicular of travel. */
        public void groundLine(double x0, double z0, double x1, double z1, double y,
                               float w0, float w1, int c0, int c1) {
            // The batch is opened before the length check, so a zero-length line still opens the
            // ribbon batch for this frame.
            if (ribbonVc == null) {
                if (ribbons == null) ribbons = new WorldDraw.Batch(WorldPipelines.RIBBON_LAYER, 65536);
                ribbonVc = ribbons.begin();
            }
            float ax = (float) (x0 - cam.field_1352), az = (float) (z0 - cam.field_1350);
            float bx = (float) (x1 - cam.field_1352), bz = (float) (z1 - cam.field_1350);
            float yy = (float) (y - cam.field_1351);
            // Only x and z set the direction; every vertex shares the one height yy.
            float dx = bx - ax, dz = bz - az;
            float len = (float) Math.sqrt(dx * dx + dz * dz);
            // Guards the divide below when the two ends coincide in x and z.
            if (len < 1e-6f) return;
            // For a line from (0,0) to (2,0), dx=2, dz=0 and len=2, so the side axis is (0,1) and
            // the line spreads along z. Each end is offset by plus and minus the width, so the
            // full width at the start is 2*w0.
            float sx = -dz / len, sz = dx / len; // horizontal perpendicular
            // The texture u runs from -1 to 1 across the strip and v from 0 at the start to 1 at
            // the end. The start pair takes c0 and the end pair c1.
            ribbonVc.method_22912(ax - sx * w0, yy, az - sz * w0).method_22913(-1f, 0f).method_39415(c0);
            ribbonVc.method_22912(ax + sx * w0, yy, az + sz * w0).method_22913(1f, 0f).method_39415(c0);
            ribbonVc.method_22912(bx + sx * w1, yy, bz + sz * w1).method_22913(1f, 1f).method_39415(c1);
            ribbonVc.method_22912(bx - sx * w1, yy, bz - sz * w1).method_22913(-1f, 1f).method_39415(c1);
        }

        /** Atlas sprites route by texture: aura atlas frames use their own
         *  sprite layer, everything else goes to the additive FX layer. */
        private class_4588 sprites(Sprite s) {
            // The choice depends only on auraAtlas(), so one shape can mix both layers in a frame.
            if (s.auraAtlas()) {
                if (auraSpriteVc == null) {
                    if (auraSprites == null) auraSprites = new WorldDraw.Batch(WorldPipelines.AURA_SPRITE_LAYER, 32768);
                    auraSpriteVc = auraSprites.begin();
                }
                return auraSpriteVc;
            }
            if (spriteVc == null) {
                if (sprites == null) sprites = new WorldDraw.Batch(WorldPipelines.FX_ADD_LAYER, 32768);
                spriteVc = sprites.begin();
            }
            return spriteVc;
        }

        /** Camera-facing sprite. */
        public void sprite(Sprite s, double x, double y, double z, float size, float rot, int color) {
            // Rebased centre and the sprite's UV rectangle are passed to the camera-facing emitter
            // in WorldDraw.
            WorldDraw.billboard(sprites(s), (float) (x - cam.field_1352), (float) (y - cam.field_1351), (float) (z - cam.field_1350),
                size, rot, s.u0(), s.v0(), s.u1(), s.v1(), color);
        }

        /** Flat ground-decal sprite. */
        public void flat(Sprite s, double x, double y, double z, float size, float rot, int color) {
            // Same arguments as sprite, sent to WorldDraw.flat instead, into the same routed
            // batch.
            WorldDraw.flat(sprites(s), (float) (x - cam.field_1352), (float) (y - cam.field_1351), (float) (z - cam.field_1350),
                size, rot, s.u0(), s.v0(), s.u1(), s.v1(), color);
        }

        /** Solid camera-facing sprite — normal alpha, not additive. */
        public void solid(Sprite s, double x, double y, double z, float size, float rot, int color) {
            // Both solid and solidFlat share one alpha-blended batch, regardless of the sprite's
            // atlas.
            if (solidVc == null) {
                if (solids == null) solids = new WorldDraw.Batch(WorldPipelines.FX_ALPHA_LAYER, 32768);
                solidVc = solids.begin();
            }
            WorldDraw.billboard(solidVc, (float) (x - cam.field_1352), (float) (y - cam.field_1351), (float) (z - cam.field_1350),
                size, rot, s.u0(), s.v0(), s.u1(), s.v1(), color);
        }

        /** Solid ground-decal sprite — normal alpha, not additive. */
        public void solidFlat(Sprite s, double x, double y, double z, float size, float rot, int color) {
            if (solidVc == null) {
                if (solids == null) solids = new WorldDraw.Batch(WorldPipelines.FX_ALPHA_LAYER, 32768);
                solidVc = solids.begin();
            }
            WorldDraw.flat(solidVc, (float) (x - cam.field_1352), (float) (y - cam.field_1351), (float) (z - cam.field_1350),
                size, rot, s.u0(), s.v0(), s.u1(), s.v1(), color);
        }

        /** Camera-facing text in the display font (see WorldText). */
        public void text(String s, double x, double y, double z, float size, int color) {
            // The default-font batch is shared by every display-font string in the frame.
            if (textVc == null) {
                if (texts == null) texts = new WorldDraw.Batch(WorldPipelines.SDF_TEXT_LAYER, 32768);
                textVc = texts.begin();
            }
            // The camera right and up vectors are passed so the glyphs face the viewer.
            WorldText.draw(textVc, Fonts.DISPLAY, s,
                (float) (x - cam.field_1352), (float) (y - cam.field_1351), (float) (z - cam.field_1350),
                size, right, up, color);
        }

        /** Camera-facing text using a given font. {@code null} or DISPLAY
         *  delegates to the default-font batch; other fonts get a batch
         *  under their own SDF layer. */
        public void text(SdfFont font, String s,
                double x, double y, double z, float size, int color) {
            // The display font is routed to the shared batch, so it never creates an entry in
            // FONT_TEXTS.
            if (font == null || font == Fonts.DISPLAY) {
                text(s, x, y, z, size, color);
                return;
            }
            // Batches are keyed by the layer built from the font texture, so fonts that produce
            // the same layer share a batch. Unlike the cached fields, begin() is called on every
            // call here.
            class_4588 vc = FONT_TEXTS
                .computeIfAbsent(WorldPipelines.sdfLayer(font.texture()),
                    layer -> new WorldDraw.Batch(layer, 16384)).begin();
            WorldText.draw(vc, font, s, (float) (x - cam.field_1352), (float) (y - cam.field_1351),
                (float) (z - cam.field_1350), size, right, up, color);
        }

        /** Block geometry under a chosen render layer, one batch per layer. */
        public class_4588 blocks(class_1921 layer) {
            // Each call runs begin() on the layer's batch; a batch is created the first time its
            // layer is seen.
            return BLOCKS.computeIfAbsent(layer,
                l -> new WorldDraw.Batch(l, 32768)).begin();
        }

        /** Shell geometry under a chosen render layer, one batch per layer. */
        public class_4588 shells(class_1921 layer) {
            // Kept apart from BLOCKS so render can draw shells after voxels and solids but before
            // the additive batches.
            return SHELLS.computeIfAbsent(layer,
                l -> new WorldDraw.Batch(l, 32768)).begin();
        }
    }

    /** A timed shape. Subclasses draw in world space. */
    @Environment(EnvType.CLIENT)
    public abstract static class Shape {
        /**
         * Start time is taken when the shape is constructed, not when it is added, so time spent
         * before add already counts towards its age.
         */
        final double start = Scene.now();
        final float duration;
        protected Shape(float duration) { this.duration = duration; }
        /** {@code age} seconds in, {@code k} in [0,1]. */
        protected abstract void draw(Ctx c, float age, float k);
    }

    // ---- Spawning ------------------------------------------------------

    public static <T extends Shape> T add(T shape) {
        // Shapes queued here are drawn from the next render. The shape is returned so callers can
        // keep it and adjust public fields such as Block.offsetY.
        PENDING.add(shape);
        return shape;
    }

    /** A one-shot callback, run once in the next rendered frame, then
     *  discarded. */
    public static void frame(Script script) { ONCE.add(script); }

    // ---- Frame render --------------------------------------------------

    /** Wipe every live, pending, and per-frame shape. */
    public static void clear() {
        // Drops everything at once, including shapes that have not yet been drawn. Batches are
        // left alone.
        LIVE.clear(); PENDING.clear(); ONCE.clear();
    }

    /** The shared RNG. */
    public static Random random() { return RANDOM; }

    /** Draw every live shape and run per-frame scripts, then flush all batches. */
    public static void render() {
        // Merged first so shapes added since the last frame take part in the emptiness check and
        // the draw loop.
        LIVE.addAll(PENDING);
        PENDING.clear();
        // With nothing to draw or run, the frame is skipped entirely: beginFrame is not called and
        // no batch is drawn.
        if (LIVE.isEmpty() && ONCE.isEmpty()) return;
        WorldDraw.beginFrame();

        // A new Ctx per frame resets every cached vertex consumer, so each batch's begin() is
        // called afresh the first time it is used.
        Ctx c = new Ctx();
        c.cam = WorldDraw.camera();
        c.right = WorldDraw.right();
        c.up = WorldDraw.up();
        // dt is 0 while paused, so dt-driven scripts freeze, but ages still follow Scene.now().
        c.dt = Scene.paused() ? 0f : Frame.delta();
        c.now = Scene.now();

        // The loop runs backwards so removing index i does not shift the entries still to be
        // visited.
        for (int i = LIVE.size() - 1; i >= 0; i--) {
            Shape s = LIVE.get(i);
            float age = (float) (c.now - s.start);
            // A shape is removed as soon as age reaches its duration, so a drawn shape always has
            // k below 1. A duration of 0 or less is removed on its first pass unless its age is
            // negative.
            if (age >= s.duration) { LIVE.remove(i); continue; }
            // Shapes whose start lies after the current scene time are kept but not drawn.
            if (age < 0f) continue; // not started yet
            // k is age as a fraction of duration. A 2 s shape at age 0.5 s is drawn with k = 0.25.
            s.draw(c, age, age / s.duration);
        }
        // Per-frame scripts: run once, then dropped.
        for (int i = 0; i < ONCE.size(); i++) {
            // One-shot scripts get age 0 and k 0, with only dt meaningful. The size is re-read
            // every iteration, so scripts queued by a running script also run this frame.
            ONCE.get(i).run(c, 0f, 0f, c.dt);
        }
        // Cleared after the loop, so every script queued before or during it runs exactly once.
        ONCE.clear();
        // Shapes added by draws or scripts during this frame are moved into LIVE now and drawn
        // from the next frame.
        LIVE.addAll(PENDING);
        PENDING.clear();

        // Blocks, voxels and solids first, then the glowy alphas.
        for (WorldDraw.Batch b : BLOCKS.values()) b.draw();
        // Opaque and shaded geometry comes first. Shells, additive faces, ribbons, sprites and
        // text follow, so blended effects draw over what is already in place.
        if (voxels != null) voxels.draw();
        if (solids != null) solids.draw();
        for (WorldDraw.Batch b : SHELLS.values()) b.draw();
        if (glowingFaces != null) glowingFaces.draw();
        if (ribbons != null) ribbons.draw();
        if (sprites != null) sprites.draw();
        if (auraSprites != null) auraSprites.draw();
        if (texts != null) texts.draw();
        for (WorldDraw.Batch b : FONT_TEXTS.values()) b.draw();
    }

    // ---- Easing & geometry helpers -------------------------------------

    /** 1 until {@code from}, then smoothly fading 1→0 by the end. */
    private static float fadeOut(float k, float from) {
        // Returns 1 while k is at or below from, then passes the remaining fraction into
        // Easing.smooth. With from 0.6 and k 0.8, smooth gets (0.8-0.6)/0.4 = 0.5.
        return k <= from ? 1f : 1f - Easing.smooth((k - from) / (1f - from));
    }

    /** Orthonormal basis spanning the plane perpendicular to {@code n}. */
    public static class_243[] basis(class_243 n) {
        // The helper axis switches from the y axis to the x axis when n's y component is 0.95 or
        // more in size, so the helper is never nearly aligned with n.
        class_243 a = Math.abs(n.field_1351) < 0.95 ? new class_243(0.0, 1.0, 0.0) : new class_243(1.0, 0.0, 0.0);
        // v is built from n and u in the same way, so it needs u computed first.
        class_243 u = n.method_1036(a).method_1029();
        class_243 v = n.method_1036(u).method_1029();
        return new class_243[] { u, v };
    }

    // ---- Shape types ---------------------------------------------------

    /** Curved sweep blade drawn as a tapered ribbon arc that draws in
     *  quickly and then fades. */
    @Environment(EnvType.CLIENT)
    public static final class Slash extends Shape {
        final class_243 center, a, b;
        final float radius, sweep, width;
        final int glow, core;

        public Slash(class_243 center, class_243 a, class_243 b, float radius, float sweep,
                     float width, float duration, int glow, int core) {
            super(duration);
            this.center = center; this.a = a; this.b = b;
            this.radius = radius; this.sweep = sweep; this.width = width;
            this.glow = glow; this.core = core;
        }

        @Override
        protected void draw(Ctx c, float age, float k) {
            // The arc opens over min(0.12 s, 30% of duration). A 0.3 s slash opens over 0.09 s,
            // and a 1 s slash over 0.12 s.
            float drawIn = Easing.outCubic(Math.min(1f, age / Math.min(0.12f, duration * 0.3f)));
            // Full opacity until 45% of the lifetime, then fading out.
            float fade = fadeOut(k, 0.45f);
            // 26 segments from 27 sample points. The arc's angle grows from the a axis towards the
            // b axis by sweep times the draw-in.
            int n = 26;
            class_243 prev = null;
            float prevW = 0f;
            for (int i = 0; i <= n; i++) {
                float u = (float) i / n;
                float ang = sweep * u * drawIn;
                class_243 p = center
                    .method_1019(a.method_1021(Math.cos(ang) * radius))
                    .method_1019(b.method_1021(Math.sin(ang) * radius));
                // sin(pi*u) raised to 0.75 makes the width 0 at both tips and widest mid-arc. As
                // fade drops to 0 the blade thins to 40% of that.
                float w = width * (float) Math.pow(Math.sin(Math.PI * u), 0.75) *
                    (0.4f + 0.6f * fade);
                if (prev != null) {
                    // The wide glow pass is 3.2 times the core width at 35% of the fade; the core
                    // pass follows at full fade so it draws over the glow.
                    c.ribbon(prev, p, prevW * 3.2f, w * 3.2f,
                        Colors.fade(glow, 0.35f * fade), Colors.fade(glow, 0.35f * fade));
                    c.ribbon(prev, p, prevW, w,
                        Colors.fade(core, fade), Colors.fade(core, fade));
                }
                // Each sample's point and width become the start of the next segment.
                prev = p; prevW = w;
            }
        }
    }

    /** Jagged electric bolt that re-rolls its midpoints every few frames
     *  (strobing), with bright cores + soft glow passes. */
    @Environment(EnvType.CLIENT)
    public static final class Bolt extends Shape {
        final class_243 from, to;
        final float width;
        final int color, branches;
        /**
         * Fixed per bolt, so a given frame window always re-creates the same jagged shape.
         */
        final long seed = RANDOM.nextLong();

        public Bolt(class_243 from, class_243 to, float width, float duration, int color, int branches) {
            super(duration);
            this.from = from; this.to = to; this.width = width; this.color = color;
            this.branches = branches;
        }

        @Override
        protected void draw(Ctx c, float age, float k) {
            // The frame index steps every 0.055 s. Within one window the generator is seeded
            // identically, so the bolt holds still and only changes shape when the index changes.
            int frame = (int) (age / 0.055f);
            // Every random draw below comes from this one seeded generator in a fixed order.
            // Adding or reordering calls changes every later value.
            Random r = new Random(seed + frame * 31L);
            // Brightness varies per window between 55% and 100%, times the fade that starts at 35%
            // of the lifetime.
            float flash = (0.55f + 0.45f * r.nextFloat()) * fadeOut(k, 0.35f);
            // random strobe dropouts once past the first fifth
            if (r.nextFloat() < 0.12f && k > 0.2f) return;
            // Depth 6 gives 65 points (2, 3, 5, 9, 17, 33, 65). Displacement starts at 11% of the
            // bolt's length.
            List<class_243> pts = jagged(from, to, 6, (float) from.method_1022(to) * 0.11f, r);
            strip(c, pts, width, flash);
            // forked branches that peel off the trunk
            for (int i = 0; i < branches; i++) {
                // The branch start is an interior trunk point. With 65 points it is drawn from 1
                // to 62, so branches never start at either end.
                int at = 1 + r.nextInt(Math.max(1, pts.size() - 3));
                class_243 s = pts.get(at);
                class_243 dir = to.method_1020(from).method_1029();
                // A random horizontal-ish side direction with a small downward bias, made unit
                // length.
                class_243 side = new class_243(r.nextDouble() - 0.5, -0.2, r.nextDouble() - 0.5).method_1029();
                // Each branch is 15% to 35% of the trunk length and heads partly along the bolt
                // and partly sideways.
                double len = from.method_1022(to) * (0.15 + r.nextDouble() * 0.2);
                class_243 e = s.method_1019(dir.method_1021(len * 0.6)).method_1019(side.method_1021(len * 0.7));
                // Branches use depth 4 (17 points), 55% of the trunk width and 80% of its
                // brightness.
                strip(c, jagged(s, e, 4, (float) len * 0.18f, r), width * 0.55f, flash * 0.8f);
            }
        }

        private void strip(Ctx c, List<class_243> pts, float w, float a) {
            for (int i = 1; i < pts.size(); i++) {
                class_243 p0 = pts.get(i - 1), p1 = pts.get(i);
                // A wide glow pass at 5 times the width and 28% strength, then the core, which is
                // passed through Colors.mixWhite with 0.75.
                c.ribbon(p0, p1, w * 5f, w * 5f, Colors.fade(color, 0.28f * a), Colors.fade(color, 0.28f * a));
                c.ribbon(p0, p1, w, w,
                    Colors.fade(Colors.mixWhite(color, 0.75f), a),
                    Colors.fade(Colors.mixWhite(color, 0.75f), a));
            }
        }

        /** Iterated midpoint displacement. */
        static List<class_243> jagged(class_243 a, class_243 b, int depth, float amp, Random r) {
            // With depth 0 the list is just the two endpoints.
            List<class_243> pts = new ArrayList<>();
            pts.add(a);
            pts.add(b);
            // Each pass inserts a displaced midpoint between every neighbouring pair, so n points
            // become 2n-1. The endpoints never move.
            for (int d = 0; d < depth; d++) {
                List<class_243> next = new ArrayList<>();
                for (int i = 0; i < pts.size() - 1; i++) {
                    class_243 p = pts.get(i), q = pts.get(i + 1);
                    // The vertical jitter is half the horizontal. The amplitude shrinks by 0.55
                    // each pass, so finer detail wiggles less.
                    class_243 m = p.method_1019(q).method_1021(0.5).method_1031(
                        (r.nextDouble() - 0.5) * amp,
                        (r.nextDouble() - 0.5) * amp * 0.5,
                        (r.nextDouble() - 0.5) * amp);
                    next.add(p);
                    next.add(m);
                }
                // The last point is added once after the pair loop, since each pair only adds its
                // first point and midpoint.
                next.add(pts.get(pts.size() - 1));
                pts = next;
                amp *= 0.55f;
            }
            return pts;
        }
    }

    /** Expanding ring (circle ribbon) in the plane perpendicular to
     *  {@code normal}. */
    @Environment(EnvType.CLIENT)
    public static final class Ring extends Shape {
        final class_243 center, u, v;
        final float r0, r1, width;
        final int color;

        public Ring(class_243 center, class_243 normal, float r0, float r1, float width,
                    float duration, int color) {
            super(duration);
            this.center = center;
            // The in-plane axes are computed once from the normalised normal and reused every
            // frame.
            class_243[] b = basis(normal.method_1029());
            u = b[0]; v = b[1];
            this.r0 = r0; this.r1 = r1; this.width = width; this.color = color;
        }

        @Override
        protected void draw(Ctx c, float age, float k) {
            // The radius eases from r0 to r1 over the lifetime. Opacity falls as (1-k) raised to
            // 1.4, and width shrinks to 40% by the end.
            float r = r0 + (r1 - r0) * Easing.outCubic(k);
            float a = (float) Math.pow(1f - k, 1.4f);
            float w = width * (1f - k * 0.6f);
            // At least 24 segments, and about 18 per block of radius beyond that. A radius of 2
            // gives 36.
            int n = Math.max(24, (int) (r * 18f));
            class_243 prev = null;
            // The loop runs to i = n, so the last point lands back on the first and closes the
            // ring.
            for (int i = 0; i <= n; i++) {
                double ang = i * Math.PI * 2.0 / n;
                class_243 p = center.method_1019(u.method_1021(Math.cos(ang) * r))
                    .method_1019(v.method_1021(Math.sin(ang) * r));
                if (prev != null) {
                    // A soft glow pass at 3 times the width and 25% strength under the core pass.
                    c.ribbon(prev, p, w * 3f, w * 3f, Colors.fade(color, 0.25f * a), Colors.fade(color, 0.25f * a));
                    c.ribbon(prev, p, w, w, Colors.fade(color, a), Colors.fade(color, a));
                }
                prev = p;
            }
        }
    }

    /** Vertical energy beam — a pulsing double-glow column that fades
     *  towards the top. */
    @Environment(EnvType.CLIENT)
    public static final class Beam extends Shape {
        final class_243 base;
        final float height, width;
        final int color;

        public Beam(class_243 base, float height, float width, float duration, int color) {
            super(duration);
            this.base = base; this.height = height; this.width = width; this.color = color;
        }

        @Override
        protected void draw(Ctx c, float age, float k) {
            // Width grows in over 0.18 s and fades out from 60% of the lifetime.
            float grow = Easing.outCubic(Math.min(1f, age / 0.18f));
            float w = width * grow * fadeOut(k, 0.6f);
            // The brightness pulse swings between 0.7 and 1.0 at 14 radians per second. It dims
            // only the glow pass.
            float pulse = 0.85f + 0.15f * (float) Math.sin(age * 14f);
            int steps = 8;
            for (int i = 0; i < steps; i++) {
                double y0 = base.field_1351 + height * i / steps;
                double y1 = base.field_1351 + height * (i + 1) / steps;
                // Opacity falls linearly up the column, from 1 at the base to 0.15 at the top.
                // Each of the 8 segments blends between its two end values.
                float a0 = 1f - (float) i / steps * 0.85f;
                float a1 = 1f - (float) (i + 1) / steps * 0.85f;
                // Both passes run straight up from the base at fixed x and z: a glow pass at 2.6
                // times the width, then a core passed through Colors.mixWhite with 0.6.
                c.ribbon(base.field_1352, y0, base.field_1350, base.field_1352, y1, base.field_1350, w * 2.6f, w * 2.6f,
                    Colors.fade(color, 0.22f * a0 * pulse), Colors.fade(color, 0.22f * a1 * pulse));
                c.ribbon(base.field_1352, y0, base.field_1350, base.field_1352, y1, base.field_1350, w, w,
                    Colors.fade(Colors.mixWhite(color, 0.6f), a0),
                    Colors.fade(Colors.mixWhite(color, 0.6f), a1));
            }
        }
    }

    /** Expanding speed-lines burst — short camera-facing slivers that
     *  push out and fade. */
    @Environment(EnvType.CLIENT)
    public static final class Lines extends Shape {
        final class_243 center;
        final int count;
        final float reach;
        final int color;
        final float[] angles, lengths;

        public Lines(class_243 center, int count, float reach, float duration, int color) {
            super(duration);
            this.center = center; this.count = count; this.reach = reach; this.color = color;
            // Arrays are sized by count, so a count of 0 draws nothing and a negative count throws
            // here.
            angles = new float[count]; lengths = new float[count];
            for (int i = 0; i < count; i++) {
                // Evenly spaced angles plus up to 0.25 radians of jitter. Lengths run from 0.5 to
                // 1.0 of reach.
                angles[i] = (float) (i * Math.PI * 2 / count + RANDOM.nextFloat() * 0.25f);
                lengths[i] = 0.5f + RANDOM.nextFloat() * 0.5f;
            }
        }

        @Override
        protected void draw(Ctx c, float age, float k) {
            float e = Easing.outCubic(k);
            float a = 1f - k;
            for (int i = 0; i < count; i++) {
                float ca = (float) Math.cos(angles[i]), sa = (float) Math.sin(angles[i]);
                // radial directions in the billboard plane
                double dx = c.right.x * ca + c.up.x * sa;
                double dy = c.right.y * ca + c.up.y * sa;
                double dz = c.right.z * ca + c.up.z * sa;
                // The inner end moves out from 25% of reach while the sliver shrinks to 40% of its
                // length. With e at 0 and reach 2, the inner end is at 0.5 and the outer at 0.5 +
                // 2*length.
                float in = reach * (0.25f + 0.55f * e);
                float out = in + reach * lengths[i] * (1f - e * 0.6f);
                // Each sliver tapers from a near-point at the inner end to 3% of reach at the
                // outer. Its colour is fully faded at the inner end.
                c.ribbon(
                    center.field_1352 + dx * in, center.field_1351 + dy * in, center.field_1350 + dz * in,
                    center.field_1352 + dx * out, center.field_1351 + dy * out, center.field_1350 + dz * out,
                    0.004f, 0.03f * reach,
                    Colors.fade(color, 0f), Colors.fade(color, a));
            }
        }
    }

    /** Floating text that rises and pops. */
    @Environment(EnvType.CLIENT)
    public static final class Text extends Shape {
        final class_243 pos;
        final String text;
        final float size, rise;
        final int color;
        final boolean glitch;

        /**
         * Set only by minecraftFont(); off by default.
         */
        private boolean pixelFont;
        /** Draw in the Minecraft font instead of the display font. */
        public Text minecraftFont() { this.pixelFont = true; return this; }

        public Text(class_243 pos, String text, float size, float rise, float duration,
                    int color, boolean glitch) {
            super(duration);
            this.pos = pos; this.text = text; this.size = size;
            this.rise = rise; this.color = color; this.glitch = glitch;
        }

        @Override
        protected void draw(Ctx c, float age, float k) {
            // Pops in over 0.22 s, fades from 70% of the lifetime, and rises by rise blocks per
            // second.
            float pop = Easing.outBack(Math.min(1f, age / 0.22f));
            float a = fadeOut(k, 0.7f);
            double y = pos.field_1351 + rise * age;
            // Beyond 12 blocks the text grows with distance so it stays readable.
            double dist = Math.sqrt(c.cam.method_1025(pos));
            // The square root of the camera's method_1025 to the position is treated as distance.
            // At 24 blocks the text is drawn at twice size, while within 12 blocks the factor
            // stays 1.
            float s = size * pop * (float) Math.max(1.0, dist / 12.0);
            if (glitch) {
                // Reseeded 24 times a second, mixed with the text's hash, so equal strings at the
                // same age glitch alike.
                Random r = new Random((long) (age * 24f) * 977L + text.hashCode());
                // Ghost offset and jitter are 6% of the current size, so they scale with distance.
                float j = s * 0.06f;
                // In about 15% of ticks the whole text, core included, is skipped.
                if (r.nextFloat() < 0.15f) return; // flicker
                float ox = (r.nextFloat() - 0.5f) * j, oy = (r.nextFloat() - 0.5f) * j;
                // chromatic split: cyan/magenta ghosts around the core
                c.text(text, pos.field_1352 + c.right.x * (ox - j), y + c.right.y * (ox - j) + oy,
                    pos.field_1350 + c.right.z * (ox - j), s, Colors.fade(0xFF00F0FF, a * 0.8f));
                c.text(text, pos.field_1352 + c.right.x * (ox + j), y + c.right.y * (ox + j) - oy,
                    pos.field_1350 + c.right.z * (ox + j), s, Colors.fade(0xFFFF2BD6, a * 0.8f));
            }
            // Minecraft font when chosen and available, else the display font.
            var mc = pixelFont ? Fonts.minecraft() : null;
            if (mc != null) {
                c.text(mc, text, pos.field_1352, y, pos.field_1350, s * 1.15f, Colors.fade(color, a));
            } else {
                c.text(text, pos.field_1352, y, pos.field_1350, s, Colors.fade(color, a));
            }
        }
    }

    /** A real block model drawn in the world as a scaled, turned mesh.
     *  Either rises out of the ground and sinks back, or pops into place. */
    @Environment(EnvType.CLIENT)
    public static final class Block extends Shape {
        final class_243 pos;
        final float sx, sy, sz, yaw;
        final boolean rise;
        final class_1921 layer;
        /**
         * Filled once in the constructor and reused every frame; the model is not re-queried.
         */
        final List<class_777> quads = new ArrayList<>();
        final float tr, tg, tb;
        final int light;
        /**
         * Extra vertical offset added on top of the rise motion when drawing; callers can change
         * it while the shape is alive.
         */
        public float offsetY;
        /** The rise/sink distance in blocks; when not positive, sy is used. */
        public float riseDistance = -1f;

        public Block(class_2680 state, class_243 pos,
                     float sx, float sy, float sz, float yaw, float duration, boolean rise) {
            super(duration);
            class_310 mc = class_310.method_1551();
            this.pos = pos; this.sx = sx; this.sy = sy; this.sz = sz;
            this.yaw = yaw; this.rise = rise;
            // The render layer is chosen once from the block state and decides which BLOCKS batch
            // the quads go to.
            this.layer = Mc.entityBlockLayer(state);
            class_2338 bp = class_2338.method_49638(pos);
            quads.addAll(Mc.blockQuads(state, 42L, true));
            boolean preview = Scene.preview();
            // In preview there is no world to ask: grass gets a fixed green.
            int tint = preview ? (state.method_27852(class_2246.field_10219)
                    ? 0xFF79C05A : 0xFFFFFFFF)
                : (mc.field_1687 != null ? mc.method_1505().method_1697(state, mc.field_1687, bp, 0) : -1);
            // A tint of -1 leaves all three multipliers at 1, so tinted quads keep their texture
            // colours.
            if (tint == -1) { tr = tg = tb = 1f; }
            else {
                tr = ((tint >> 16) & 255) / 255f;
                tg = ((tint >> 8) & 255) / 255f;
                tb = (tint & 255) / 255f;
            }
            // Real light above the block in the world; full brightness in preview.
            light = preview ? 15728880
                : (mc.field_1687 != null ? class_761.method_23794(
                    mc.field_1687, bp.method_10084()) : 15728880);
        }

        @Override
        protected void draw(Ctx c, float age, float k) {
            float scale, dy = 0f;
            if (rise) {
                float in = Easing.outBack(Math.min(1f, age / 0.55f));
                // out ramps from 0 to 1 over the final 0.6 s. For durations under 0.6 s it is
                // already positive at age 0, so sinking starts at once.
                float out = Easing.smooth(Math.max(0f, (age - (duration - 0.6f)) / 0.6f));
                float dist = riseDistance > 0f ? riseDistance : sy;
                // rises out of the ground, then sinks back into it at the end
                dy = (-1f + in) * dist - out * dist * 1.05f;
                scale = 1f;
            } else {
                // pops into place with a back-ease
                scale = Easing.outBack(Math.min(1f, age / 0.12f));
            }
            // A new matrix stack per frame. Each operation applies in model space after the ones
            // before it.
            class_4587 m = new class_4587();
            m.method_46416((float) (pos.field_1352 - c.cam.field_1352), (float) (pos.field_1351 - c.cam.field_1351) + dy + offsetY,
                (float) (pos.field_1350 - c.cam.field_1350));
            m.method_22907(class_7833.field_40716.rotation(-yaw));
            // Scale follows rotation, so sx and sz are measured along the turned axes.
            m.method_22905(sx * scale, sy * scale, sz * scale);
            // shift so the model's bottom-center sits at the position
            m.method_46416(-0.5f, 0f, -0.5f);
            class_4587.class_4665 e = m.method_23760();
            // Looked up each frame, so the block joins whichever batch matches its layer.
            class_4588 vc = c.blocks(layer);
            // Only quads that Mc.tinted reports take the stored tint; the rest are drawn white at
            // the same light.
            for (var q : quads)
                if (Mc.tinted(q)) vc.method_22919(e, q, tr, tg, tb, 1f, light, class_4608.field_21444);
                else vc.method_22919(e, q, 1f, 1f, 1f, 1f, light, class_4608.field_21444);
        }
    }

    /** Two rows of feather ribbons that unfold, beat gently and rise. */
    @Environment(EnvType.CLIENT)
    public static final class Wings extends Shape {
        final class_243 base;           // shoulder centre
        final float yaw, span, riseSpeed;
        final int color;

        public Wings(class_243 base, float yaw, float span, float riseSpeed, float duration, int color) {
            super(duration);
            this.base = base; this.yaw = yaw; this.span = span;
            this.riseSpeed = riseSpeed; this.color = color;
        }

        @Override
        protected void draw(Ctx c, float age, float k) {
            // Unfolds over 0.7 s, fades in over 0.2 s and out from 65% of the lifetime, and beats
            // by plus or minus 0.12 radians.
            float unfold = Easing.outCubic(Math.min(1f, age / 0.7f));
            float a = fadeOut(k, 0.65f) * Math.min(1f, age / 0.2f);
            float beat = (float) Math.sin(age * 3.2f) * 0.12f;
            // Height grows with the square of age. A riseSpeed of 2 after 1 s lifts the wings by 1
            // block.
            double y = base.field_1351 + riseSpeed * age * age * 0.5; // accelerating climb
            // Horizontal unit vector from yaw. The wings spread along it, one to each side.
            class_243 side = new class_243(Math.cos(yaw), 0.0, Math.sin(yaw));
            int feathers = 8;
            // s is -1 then +1: one wing per side, each shoulder 0.12 blocks from the centre.
            for (int s = -1; s <= 1; s += 2) {
                class_243 shoulder = new class_243(base.field_1352, y, base.field_1350).method_1019(side.method_1021(0.12 * s));
                for (int i = 0; i < feathers; i++) {
                    float f = (float) i / (feathers - 1);
                    // feathers fan out from folded (80°) to spread as the wing unfolds
                    float ang = (float) Math.toRadians((-10f + f * 115f) * unfold + (1f - unfold) * 80f) + beat;
                    // Feather length peaks near the front third. The first feather is about 0.87
                    // of span, the longest 1.0 and the last about 0.75.
                    float len = span * (0.55f + 0.45f * (float) Math.sin(Math.PI * (0.25f + f * 0.6f)));
                    // Each feather points along its own side of the horizontal axis, tilted up by
                    // its angle.
                    class_243 dir = side.method_1021(Math.cos(ang) * s).method_1031(0.0, Math.sin(ang), 0.0);
                    class_243 tip = shoulder.method_1019(dir.method_1021(len));
                    // The midpoint sags by up to 0.06 blocks, more for later feathers, giving the
                    // feather a slight bend.
                    class_243 mid = shoulder.method_1019(dir.method_1021(len * 0.5)).method_1031(0.0, -0.06 * f, 0.0);
                    int cc = Colors.fade(color, a * (0.6f + 0.4f * f));
                    // Each feather widens from the shoulder to the middle and then tapers to the
                    // tip. Its colour fades to 40% strength at the tip.
                    c.ribbon(shoulder, mid, 0.03f, 0.08f, cc, cc);
                    c.ribbon(mid, tip, 0.08f, 0.01f, cc, Colors.fade(color, a * 0.4f));
                }
            }
        }
    }

    /** Frame-level script, called with (age, k, dt). */
    @Environment(EnvType.CLIENT)
    public interface Script {
        /**
         * Emitter passes its real age, k and dt here. One-shot scripts from frame get age 0 and k
         * 0.
         */
        void run(Ctx c, float age, float k, float dt);
    }

    /** Wraps a script as a timed Shape: runs it every frame while alive. */
    @Environment(EnvType.CLIENT)
    public static final class Emitter extends Shape {
        final Script script;

        public Emitter(float duration, Script script) {
            super(duration);
            this.script = script;
        }

        @Override
        protected void draw(Ctx c, float age, float k) {
            // Runs every frame the emitter is alive and started, with the frame's dt, which is 0
            // while paused.
            script.run(c, age, k, c.dt);
        }
    }

    /** Fire an action once after a delay (seconds), on the render timeline. */
    public static void later(float delay, Runnable action) {
        // A one-element array lets the lambda flip a flag even though captured locals must be
        // effectively final.
        boolean[] done = {false};
        // The emitter lives 0.5 s past the delay, giving frames after the delay in which to catch
        // it. It is removed once that time is over.
        add(new Emitter(delay + 0.5f, (c, age, k, dt) -> {
            // The action fires on the first drawn frame whose age reaches the delay, and never
            // again. Since it runs inside render, shapes it adds are drawn from the next frame.
            if (!done[0] && age >= delay) {
                done[0] = true;
                action.run();
            }
        }));
    }
}
