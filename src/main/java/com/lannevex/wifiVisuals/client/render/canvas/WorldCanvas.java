/*
 * Turns 2D canvas drawing calls into textured, coloured quads positioned in the 3D world. A frame
 * starts with begin or beginPanel, which sets the world anchor, the right/up/toward axes and the
 * per-panel flags, and resets the transform and alpha stacks. Each draw op maps its canvas points
 * through the op matrix, fades colours by the current alpha and appends vertices to a Run, where
 * consecutive draws on the same layer share one run. render then streams every run into a cached
 * per-layer batch and clears the queue, so it must follow the draws of a frame. Outside flat
 * panels, items are handed to WorldItems instead of becoming quads.
 */
package com.lannevex.wifiVisuals.client.render.canvas;

import com.lannevex.wifiVisuals.client.compat.Gui;
import com.lannevex.wifiVisuals.client.compat.WorldItems;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.render.post.PostFx;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Icons;
import com.lannevex.wifiVisuals.client.render.ui.SdfFont;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4588;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A Canvas that draws into the 3D world.
 *
 * <p>Every primitive is turned into colored, textured quads placed on a plane spanned by the
 * {@code right} and {@code up} axes around an anchor point, optionally lifted toward the camera
 * and faded by the current alpha. Solid fills use a nine-sliced rounded rect, gradients are
 * per-vertex colour lerps, and glyphs and icons are drawn from SDF atlases.</p>
 *
 * <p>Vertices are grouped into runs by render layer and flushed in {@link #render}.</p>
 */
@Environment(EnvType.CLIENT)
public final class WorldCanvas implements Canvas {

    /**
     * World-space basis of the canvas plane; vertex sums anchor + right*dx + up*dy + toward*lift,
     * so these must be set by begin (and optionally alignToProjection) before any draw.
     */
    private final Vector3f right = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final Vector3f toward = new Vector3f();
    /**
     * Scratch matrix reused by alignToProjection for the inverse of projection*view.
     */
    private final Matrix4f clipToWorld = new Matrix4f();
    /**
     * World position that the canvas point (ox, oy) lands on.
     */
    private float ax;
    private float ay;
    private float az;
    /**
     * World units per canvas unit; with 0.01, a 16-unit item spans 0.16 world units at scale 1.
     */
    private float unit = 0.01F;
    private float ox;
    private float oy;
    /**
     * Offset along toward, already in world units, added to every vertex; begin resets it to 0.
     */
    private float lift;
    private boolean upright;
    private boolean flatItems;
    private boolean throughWalls;
    /**
     * Layers for solid fills; beginPanel swaps in the x-ray variants when drawing through walls,
     * and begin restores these defaults.
     */
    private class_1921 pill = WorldPipelines.PILL_LAYER;
    private class_1921 pillSoft = WorldPipelines.PILL_SOFT_LAYER;

    // ---- op stack ----
    private final Matrix3x2f m = new Matrix3x2f();
    // Nine-slice texcoords; the seam positions reuse scratch arrays so a rounded rect doesn't allocate.
    private static final float[] ROUND_UV = {0f, 0.5f, 0.5f, 1f};
    /**
     * Seam coordinates written by round, reused so a rounded rect doesn't allocate.
     */
    private final float[] roundX = new float[4];
    private final float[] roundY = new float[4];
    /**
     * Saved matrices for push/pop; each push stores a copy, so later edits to m don't change saved
     * entries.
     */
    private final Deque<Matrix3x2f> stack = new ArrayDeque<>();
    /**
     * Saved alphas for popAlpha, at most 32 deep; popping with nothing saved resets alpha to 1.
     */
    private final float[] alphas = new float[32];
    private int alphaDepth;
    private float alpha = 1f;

    /** Consecutive vertices that share one render layer. */
    @Environment(EnvType.CLIENT)
    private static final class Run {
        /**
         * Runs are pooled and reused, so these fields are overwritten by run() rather than freshly
         * built.
         */
        class_1921 layer;
        boolean textured;
        /**
         * 320 floats is room for 64 vertices, matching the 64 colours in c; vertex doubles both
         * together so c stays one fifth of v.
         */
        float[] v = new float[320]; // x, y, z, u, v per vertex
        int[] c = new int[64];
        int n;
    }

    /**
     * Pool of runs; only the first runCount are live, and clear keeps the objects and their grown
     * arrays for the next frame.
     */
    private final List<Run> runs = new ArrayList<>();
    /**
     * One batch per layer, created on first use in render and kept across frames.
     */
    private final Map<class_1921, WorldDraw.Batch> batches = new HashMap<>();

    private int runCount;

    /** Starts a frame anchored at (ax, ay, az) with the canvas point (ox, oy) at the anchor. */
    public void begin(float ax, float ay, float az, float unit, float ox, float oy) {
        begin(ax, ay, az, unit, ox, oy, false);
    }

    /** {@code upright} keeps the vertical axis at world up instead of the camera's up. */
    public void begin(float ax, float ay, float az, float unit, float ox, float oy, boolean upright) {
        // Resets every per-frame field, but not the queued runs, which stay until render or clear.
        WorldDraw.beginFrame();
        this.upright = upright;
        throughWalls = false;
        flatItems = false;
        pill = WorldPipelines.PILL_LAYER;
        pillSoft = WorldPipelines.PILL_SOFT_LAYER;
        // Upright mode flattens the camera's right onto the horizontal plane by zeroing its y;
        // when that leaves almost nothing, +X is used so normalize never divides by near zero.
        if (upright) {
            right.set(WorldDraw.right()).setComponent(1, 0f);
            if (right.lengthSquared() < 1e-6F) right.set(1f, 0f, 0f);
            right.normalize();
            up.set(0f, 1f, 0f);
            // With right (0,0,1) and up (0,1,0) this cross gives toward (-1,0,0).
            toward.set(right).cross(up);
        } else {
            right.set(WorldDraw.right());
            up.set(WorldDraw.up());
            // The plane faces the camera, so toward is the reverse of the camera's forward.
            toward.set(WorldDraw.forward()).negate();
        }
        this.ax = ax;
        this.ay = ay;
        this.az = az;
        this.unit = unit;
        this.ox = ox;
        this.oy = oy;
        m.identity();
        stack.clear();
        alphaDepth = 0;
        alpha = 1f;
        lift = 0f;
    }

    /** Begins a panel whose axes follow the camera projection; {@code throughWalls} draws through geometry. */
    public void beginPanel(float x, float y, float z, float unit, float pivotX, float pivotY, float aspect, boolean throughWalls) {
        // begin resets throughWalls, flatItems and the pill layers, so the panel settings below
        // must come after it.
        begin(x, y, z, unit, pivotX, pivotY);
        alignToProjection(aspect);
        this.throughWalls = throughWalls;
        flatItems = true;
        if (throughWalls) {
            pill = WorldPipelines.PILL_XRAY_LAYER;
            pillSoft = WorldPipelines.PILL_SOFT_XRAY_LAYER;
        }
    }

    private void alignToProjection(float aspect) {
        // Returns early when the aspect is unusable or no matrices exist, leaving the camera axes
        // set by begin.
        if (!Float.isFinite(aspect) || aspect <= 0f || !PostFx.hasMatrices()) return;
        clipToWorld.set(PostFx.projection()).mul(PostFx.view()).invert();
        // Continues only when the inverse is finite and its clip-x and clip-y columns have no w
        // component, so those columns can be read directly as world directions.
        if (!clipToWorld.isFinite() || Math.abs(clipToWorld.m03()) + Math.abs(clipToWorld.m13()) > 1e-4F) return;
        float ux = clipToWorld.m10();
        float uy = clipToWorld.m11();
        float uz = clipToWorld.m12();

        float upLength = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (upLength < 1e-5F) return;
        up.set(ux, uy, uz).div(upLength);
        // For a standard perspective projection the clip-x column is aspect times longer than the
        // clip-y column, so this division gives right the same unit length as up.
        right.set(clipToWorld.m00(), clipToWorld.m01(), clipToWorld.m02()).div(aspect * upLength);
        toward.set(right).cross(up).normalize();
    }

    /** Offsets following vertices toward the camera by {@code units} canvas units at the current scale. */
    public void lift(float units) {
        // Converts canvas units to world units: 2 units at scale 1 with unit 0.01 lift by 0.02;
        // the value stays until the next lift or begin.
        lift = units * scaleNow() * unit;
    }

    public void clear() {
        // Only the count resets; the pooled runs keep their arrays.
        runCount = 0;
    }

    /** Whether nothing has been queued since the last clear. */
    public boolean isEmpty() { return runCount == 0; }

    /** Camera-facing axis of the current frame. */
    public Vector3f towardCamera() { return toward; }

    public void render() {
        // Streams every queued run into its layer's batch and draws it, then clears the queue.
        try {
            for (int index = 0; index < runCount; index++) {
                Run r = runs.get(index);
                if (r.n == 0) continue;
                // Batch capacity is fixed at 16384 when the layer is first seen.
                WorldDraw.Batch b = batches.computeIfAbsent(r.layer, l -> new WorldDraw.Batch(l, 16384));
                class_4588 vc = b.begin();
                for (int i = 0; i < r.n; i++) {
                    int o = i * 5;
                    if (r.textured) {
                        // Textured runs send the stored u/v; untextured runs send only position
                        // and colour for each vertex.
                        vc.method_22912(r.v[o], r.v[o + 1], r.v[o + 2]).method_22913(r.v[o + 3], r.v[o + 4]).method_39415(r.c[i]);
                    } else {
                        vc.method_22912(r.v[o], r.v[o + 1], r.v[o + 2]).method_39415(r.c[i]);
                    }
                }
                b.draw();
            }
        } finally {
            // Runs in finally, so the queue is emptied even if a draw throws.
            clear();
        }
    }

    /**
     * Returns the current run if its layer is the same object, otherwise takes the next pooled
     * run; a rect, a rect, then text gives two runs, one pill and one font layer. A reused run
     * keeps its first textured flag.
     */
    private Run run(class_1921 layer, boolean textured) {
        Run last = runCount == 0 ? null : runs.get(runCount - 1);
        if (last != null && last.layer == layer) return last;
        if (runCount == runs.size()) runs.add(new Run());
        Run r = runs.get(runCount++);
        r.layer = layer;
        r.textured = textured;
        r.n = 0;
        return r;
    }

    /**
     * Maps a canvas point through the op matrix, offsets it from (ox, oy), scales by unit and
     * places it on the world plane.
     */
    private void vertex(Run r, float x, float y, float u, float v, int color) {
        // Canvas position through the op matrix, relative to (ox, oy), scaled to world units.
        float px = m.m00 * x + m.m10 * y + m.m20;
        float py = m.m01 * x + m.m11 * y + m.m21;
        float dx = (px - ox) * unit;
        // Canvas y grows downward while up points up, hence the reversed subtraction: py 10 below
        // oy gives dy of -10*unit.
        float dy = (oy - py) * unit;
        // Grows before writing: at n = 64, 325 exceeds 320, so v becomes 640 floats and c 128
        // ints.
        if (r.n * 5 + 5 > r.v.length) {
            // Amortized doubling.
            r.v = Arrays.copyOf(r.v, r.v.length * 2);
            r.c = Arrays.copyOf(r.c, r.c.length * 2);
        }
        int o = r.n * 5;
        r.v[o] = ax + right.x * dx + up.x * dy + toward.x * lift;
        r.v[o + 1] = ay + right.y * dx + up.y * dy + toward.y * lift;
        r.v[o + 2] = az + right.z * dx + up.z * dy + toward.z * lift;
        r.v[o + 3] = u;
        r.v[o + 4] = v;
        r.c[r.n++] = color;
    }

    private void quad(Run r, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1,
                      int c00, int c10, int c11, int c01) {
        // Vertices go (x0,y0), (x0,y1), (x1,y1), (x1,y0), with c00, c01, c11, c10 at those
        // corners.
        vertex(r, x0, y0, u0, v0, c00);
        vertex(r, x0, y1, u0, v1, c01);
        vertex(r, x1, y1, u1, v1, c11);
        vertex(r, x1, y0, u1, v0, c10);
    }

    /**
     * Applies the current alpha; every colour must pass through this exactly once before reaching
     * a vertex.
     */
    private int col(int c) { return Colors.fade(c, alpha); }

    private float scaleNow() {
        // Length of the matrix's first column, the current x scale; scale(2,2) gives 2, and a
        // y-only scale is not reflected.
        return (float) Math.sqrt(m.m00 * m.m00 + m.m01 * m.m01);
    }

    // ---- ops ----

    @Override public boolean world() { return true; }

    @Override public void push() { stack.push(new Matrix3x2f(m)); }

    @Override public void pop() { if (!stack.isEmpty()) m.set(stack.pop()); }

    @Override public void translate(float x, float y) { m.translate(x, y); }

    @Override public void scale(float sx, float sy) { m.scale(sx, sy); }

    @Override public void rotate(float radians) { m.rotate(radians); }

    @Override public void pushAlpha(float a) {
        if (alphaDepth < alphas.length) alphas[alphaDepth++] = alpha;
        // Alpha is clamped to [0,1] and multiplied: pushing 0.5 twice leaves 0.25 until popped.
        alpha *= Math.max(0f, Math.min(1f, a));
    }

    @Override public void popAlpha() { alpha = alphaDepth > 0 ? alphas[--alphaDepth] : 1f; }

    @Override public float alpha() { return alpha; }

    // ---- solid fills ----

    /** Nine-slice rounded rect with per-corner colours; {@code r} is clamped to fit the rect. */
    private void round(class_1921 layer, float x, float y, float w, float h, float r,
                       int cTL, int cTR, int cBR, int cBL) {
        // Empty or negative sizes draw nothing.
        if (w <= 0f || h <= 0f) return;
        // The radius never drops below 0.2 and never exceeds half the shorter side: w 10, h 4, r 5
        // becomes 2.
        r = Math.max(0.2f, Math.min(r, Math.min(w, h) / 2f));
        cTL = col(cTL); cTR = col(cTR); cBR = col(cBR); cBL = col(cBL);
        // Skip only when every corner has faded out.
        if ((cTL | cTR | cBR | cBL) >>> 24 == 0) return;
        Run run = run(layer, true);
        float[] px = roundX, py = roundY, u = ROUND_UV;
        // Outer seams sit r outside the rect, so each corner slice spans 2r centred on the rect's
        // edge and maps to half the texture, while middle slices sample u or v 0.5.
        px[0] = x - r; px[1] = x + r; px[2] = x + w - r; px[3] = x + w + r;
        py[0] = y - r; py[1] = y + r; py[2] = y + h - r; py[3] = y + h + r;
        for (int j = 0; j < 3; j++) {
            // Middle slices vanish when a side equals 2r, as for a circle, leaving only the four
            // corner slices.
            if (py[j + 1] <= py[j]) continue;
            for (int i = 0; i < 3; i++) {
                if (px[i + 1] <= px[i]) continue;
                // Corner colours are sampled at each slice corner; bilerp clamps positions outside
                // the rect to its edge colour.
                quad(run, px[i], py[j], px[i + 1], py[j + 1], u[i], u[j], u[i + 1], u[j + 1],
                        bilerp(cTL, cTR, cBR, cBL, x, y, w, h, px[i], py[j]),
                        bilerp(cTL, cTR, cBR, cBL, x, y, w, h, px[i + 1], py[j]),
                        bilerp(cTL, cTR, cBR, cBL, x, y, w, h, px[i + 1], py[j + 1]),
                        bilerp(cTL, cTR, cBR, cBL, x, y, w, h, px[i], py[j + 1]));
            }
        }
    }

    /** Bilinear corner-gradient sample. A flat fill shortcuts to its single colour. */
    private static int bilerp(int cTL, int cTR, int cBR, int cBL, float x, float y, float w, float h, float nx, float ny) {
        // Equal corners skip the lerps entirely.
        if (cTL == cTR && cTR == cBR && cBR == cBL) return cTL;
        // A seam at x - r gives a negative ratio, clamped to 0, so it takes the left colour.
        float tx = Math.max(0f, Math.min(1f, (nx - x) / w));
        float ty = Math.max(0f, Math.min(1f, (ny - y) / h));
        return Colors.lerp(Colors.lerp(cTL, cTR, tx), Colors.lerp(cBL, cBR, tx), ty);
    }

    // ---- rings: bands on the pill layer ----

    private void band(float x0, float y0, float x1, float y1, float thickness, int color) {
        // A straight band of half-width thickness around the segment, v running 0 to 1 across it;
        // (0,0)-(10,0) with thickness 1 gives the quad (0,1), (0,-1), (10,-1), (10,1). Colour must
        // already be faded.
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Zero-length segments would divide by zero, so they are dropped.
        if (len < 1e-4F) return;
        float nx = -dy / len * thickness, ny = dx / len * thickness;
        Run run = run(pill, true);
        vertex(run, x0 + nx, y0 + ny, 0.5f, 0f, color);
        vertex(run, x0 - nx, y0 - ny, 0.5f, 1f, color);
        vertex(run, x1 - nx, y1 - ny, 0.5f, 1f, color);
        vertex(run, x1 + nx, y1 + ny, 0.5f, 0f, color);
    }

    private void arcBand(float cx, float cy, float radius, float thickness, double a0, double a1, int color) {
        // 48 segments per full turn with at least 3; a quarter turn gets 12.
        int seg = Math.max(3, (int) Math.ceil(Math.abs(a1 - a0) / (2.0 * Math.PI) * 48));
        // Thickness is a half-width here; the inner radius stops at 0 instead of crossing the
        // centre.
        float ro = radius + thickness, ri = Math.max(0f, radius - thickness);
        Run run = run(pill, true);
        for (int i = 0; i < seg; i++) {
            double t0 = a0 + (a1 - a0) * i / seg, t1 = a0 + (a1 - a0) * (i + 1) / seg;
            float c0 = (float) Math.cos(t0), s0 = (float) Math.sin(t0);
            float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
            vertex(run, cx + c0 * ro, cy + s0 * ro, 0.5f, 0f, color);
            vertex(run, cx + c0 * ri, cy + s0 * ri, 0.5f, 1f, color);
            vertex(run, cx + c1 * ri, cy + s1 * ri, 0.5f, 1f, color);
            vertex(run, cx + c1 * ro, cy + s1 * ro, 0.5f, 0f, color);
        }
    }

    @Override public void rect(float x, float y, float w, float h, float r, int color) {
        round(pill, x, y, w, h, r, color, color, color, color);
    }

    @Override public void gradV(float x, float y, float w, float h, float r, int top, int bottom) {
        round(pill, x, y, w, h, r, top, top, bottom, bottom);
    }

    @Override public void gradH(float x, float y, float w, float h, float r, int left, int rightColor) {
        round(pill, x, y, w, h, r, left, rightColor, rightColor, left);
    }

    // ---- outlines & glows ----

    @Override public void stroke(float x, float y, float w, float h, float r, float width, int color) {
        // Faded once here, since band and arcBand don't fade again.
        color = col(color);
        if (color >>> 24 == 0 || w <= 0f || h <= 0f) return;
        r = Math.max(0f, Math.min(r, Math.min(w, h) / 2f));
        float t = width;
        // Four straight edges shortened by r at each end; each band extends width on both sides of
        // the edge line.
        band(x + r, y, x + w - r, y, t, color);
        band(x + w, y + r, x + w, y + h - r, t, color);
        band(x + w - r, y + h, x + r, y + h, t, color);
        band(x, y + h - r, x, y + r, t, color);
        // Quarter arcs fill the corners; with y pointing down, -π/2 to 0 runs from the top edge to
        // the right edge around the top-right centre.
        if (r > 0.05F) {
            arcBand(x + w - r, y + r, r, t, -Math.PI / 2, 0, color);
            arcBand(x + w - r, y + h - r, r, t, 0, Math.PI / 2, color);
            arcBand(x + r, y + h - r, r, t, Math.PI / 2, Math.PI, color);
            arcBand(x + r, y + r, r, t, Math.PI, 3 * Math.PI / 2, color);
        }
    }

    @Override public void shadow(float x, float y, float w, float h, float r, float blur, int color) {
        // Soft pill whose radius grows to the blur, inset by half the extra radius.
        float rr = Math.max(r, blur);
        // r 4 and blur 10 give radius 10 and an inset of 3 on each side; round then clamps the
        // radius to the inset rect.
        float g = Math.max(0f, rr - r) * 0.5F;
        round(pillSoft, x + g, y + g, w - g * 2F, h - g * 2F, rr, color, color, color, color);
    }

    @Override public void innerGlow(float x, float y, float w, float h, float r, float width, int color) {
        // A thin stroke inset from the edge.
        float t = width * 0.35F;
        stroke(x + t, y + t, w - t * 2f, h - t * 2f, Math.max(0f, r - t), t, color);
    }

    @Override public void shine(float x, float y, float w, float h, float r) {
        // Not drawn in the world.
    }

    @Override public void circle(float cx, float cy, float radius, int color) {
        // A rect whose radius is half its side, so round's middle slices drop out.
        rect(cx - radius, cy - radius, radius * 2f, radius * 2f, radius, color);
    }

    @Override public void circleGlow(float cx, float cy, float radius, float blur, int color) {
        shadow(cx - radius, cy - radius, radius * 2f, radius * 2f, radius, blur, color);
    }

    @Override public void ring(float cx, float cy, float radius, float thickness, int color) {
        // A full turn (sweep 1) is above the 0.999 cap threshold, so no caps are drawn.
        arc(cx, cy, radius, thickness, 0f, 1f, color);
    }

    @Override public void arc(float cx, float cy, float radius, float thickness, float startTurns, float sweepTurns, int color) {
        // The faded colour goes to arcBand; the caps get the raw colour because round fades it
        // itself.
        int c = col(color);
        if (c >>> 24 == 0 || Math.abs(sweepTurns) < 1e-4F) return;
        double a0 = startTurns * Math.PI * 2.0;
        double a1 = (startTurns + sweepTurns) * Math.PI * 2.0;
        // Halving the thickness makes the band's total width equal thickness.
        arcBand(cx, cy, radius, thickness * 0.5F, a0, a1, c);
        if (Math.abs(sweepTurns) < 0.999F) {
            // Round caps at both ends of a partial arc.
            float t = thickness * 0.5F;
            // Each cap is a disc of diameter thickness centred on an arc endpoint.
            round(pill, cx + (float) Math.cos(a0) * radius - t, cy + (float) Math.sin(a0) * radius - t, t * 2f,
                    t * 2f, t, color, color, color, color);
            round(pill, cx + (float) Math.cos(a1) * radius - t, cy + (float) Math.sin(a1) * radius - t, t * 2f,
                    t * 2f, t, color, color, color, color);
        }
    }

    // ---- glyphs ----

    /** Glyph quads at {@code size} px/em from the font's SDF atlas with kerning; returns the advance. */
    private float glyphs(SdfFont font, String s, float x, float baseline, float size, int color) {
        // Null or empty text draws nothing and advances by 0.
        if (s == null || s.isEmpty()) return 0f;
        color = col(color);
        // Fully faded text still returns its width so layout doesn't shift.
        if (color >>> 24 == 0) return font.width(s, size);
        // One run per font texture and wall mode, so a font's glyphs batch together.
        Run run = run(WorldPipelines.sdfPlainLayer(font.texture(), throughWalls), true);
        float cx = x;
        char prev = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Kerning for the previous pair is added before placing the current glyph, scaled by
            // size.
            if (prev != 0) cx += font.kern(prev, ch) * size;
            SdfFont.Glyph g = font.glyph(ch);
            // Each visible glyph gets one quad from its atlas metrics scaled by size; invisible
            // glyphs still advance the pen.
            if (g.visible()) {
                float gx0 = cx + g.pl() * size;
                float gy0 = baseline - g.pt() * size;
                quad(run, gx0, gy0, gx0 + g.pw() * size, gy0 + g.ph() * size, g.u0(), g.v0(), g.u1(), g.v1(),
                        color, color, color, color);
            }
            cx += g.adv() * size;
            prev = ch;
        }
        return cx - x;
    }

    @Override public float textMid(SdfFont font, String s, float x, float cy, float size, int color) {
        // The baseline goes half a cap height below cy so capitals centre on it: cap 0.7, size 10,
        // cy 50 gives baseline 53.5.
        return glyphs(font, s, x, cy + font.cap() * size * 0.5F, size, color);
    }

    @Override public float textCenter(SdfFont font, String s, float cx, float cy, float size, int color) {
        // Width comes from the font alone, so centring matches what glyphs advances only if both
        // measure kerning alike.
        float w = font.width(s, size);
        textMid(font, s, cx - w * 0.5F, cy, size, color);
        return w;
    }

    @Override public float textShadow(SdfFont font, String s, float x, float baseline, float size, int color) {
        // Offset is at least 0.4 or 6% of size: size 10 gives 0.6. Drawn first, the shadow shares
        // the run and lies under the text.
        float o = Math.max(0.4F, size * 0.06F);
        // Black at 60% of the text colour's alpha.
        glyphs(font, s, x + o, baseline + o, size, Colors.withAlpha(0, 0.6F * Colors.alpha(color) / 255F));
        return glyphs(font, s, x, baseline, size, color);
    }

    // ---- icons & items ----

    @Override public void icon(String name, float x, float y, float size, int color) {
        iconFill(name, x, y, size, color, 1f);
    }

    @Override
    public void iconFill(String name, float x, float y, float size, int color, float level) {
        // Levels at or below 0.003 draw nothing.
        if (level <= 0.003F) return;
        color = col(color);
        if (color >>> 24 == 0) return;
        float[] uv = Icons.uv(name);
        if (uv == null) return;
        // The quad is uv[4] times size and centred on the box: size 16 with factor 1.5 gives 24,
        // starting 4 above and to the left.
        float full = size * uv[4];
        float o = (full - size) * 0.5F;
        float x0 = x - o;
        float y0 = y - o;
        float x1 = x0 + full;
        float y1 = y0 + full;
        float v0 = uv[1];
        if (level < 1f) {
            // The cut moves from 0.97 of size at level 0 to 0.12 at level 1; v0 shifts by the same
            // fraction so the texture is cropped, not squashed. Size 16 at level 0.5 cuts at y +
            // 8.72.
            float cut = y + size * (0.97F - 0.85F * level);
            if (cut > y0) {
                v0 = uv[1] + (uv[3] - uv[1]) * ((cut - y0) / full);
                y0 = cut;
            }
        }
        Run run = run(WorldPipelines.sdfPlainLayer(Icons.texture(), throughWalls), true);
        quad(run, x0, y0, x1, y1, uv[0], v0, uv[2], uv[3], color, color, color, color);
    }

    @Override public void item(class_1799 stack, float x, float y) {
        if (stack == null || stack.method_7960()) return;
        // Flat panels draw sprites as quads on the canvas plane instead of 3D items.
        if (flatItems) {
            // Flat icon: layered armor sprites in order, else the item's sprite, else a placeholder icon.
            List<WorldItems.IconLayer> layers = WorldItems.armorIconLayers(stack);
            if (!layers.isEmpty()) {
                for (WorldItems.IconLayer layer : layers) itemSprite(layer.sprite(), x, y, layer.tint());
            } else {
                class_1058 sprite = WorldItems.iconSprite(stack);
                if (sprite != null) itemSprite(sprite, x, y, -1);
                else icon("cube_outline", x + 1f, y + 1f, 14f, 0xFFD3DEED);
            }
            return;
        }

        // World items can't fade, so they are hidden once alpha reaches 0.5 or less.
        if (alpha <= 0.5F) return;
        // Resolve the item's centre to its world point and hand it to the world item renderer.
        float cx = x + 8f;
        float cy = y + 8f;
        float px = m.m00 * cx + m.m10 * cy + m.m20;
        float py = m.m01 * cx + m.m11 * cy + m.m21;
        float dx = (px - ox) * unit;
        float dy = (oy - py) * unit;
        // World size follows the current x scale: 16 * 1 * 0.01 gives 0.16.
        float size = 16f * scaleNow() * unit;
        WorldItems.add(stack,
                ax + right.x * dx + up.x * dy,
                ay + right.y * dx + up.y * dy,
                az + right.z * dx + up.z * dy,
                size, upright);
    }

    /**
     * One 16x16 quad on the sprite's atlas layer; a tint of -1 is opaque white, showing the sprite
     * as-is.
     */
    private void itemSprite(class_1058 sprite, float x, float y, int tint) {
        Run run = run(WorldPipelines.skinLayer(sprite.method_45852(), throughWalls), true);
        int color = col(tint);
        quad(run, x, y, x + 16f, y + 16f,
            sprite.method_4594(), sprite.method_4593(), sprite.method_4577(), sprite.method_4575(),
            color, color, color, color);
    }

    @Override
    public void stackOverlay(class_1799 stack, float x, float y) {
        // Counts of 1 or less show nothing, and world-mode overlays hide with their item at alpha
        // 0.5 or less.
        if (stack == null || stack.method_7947() <= 1 || !flatItems && alpha <= 0.5F) return;
        String s = String.valueOf(stack.method_7947());
        float size = 7.5F;
        float w = Fonts.BOLD.width(s, size);
        float old = lift;
        // In world mode the count is lifted 0.6 of the item size toward the camera so it sits in
        // front of the 3D item; lift is restored afterwards.
        if (!flatItems) lift = old + 16f * scaleNow() * unit * 0.6F;
        // Right-aligned to x + 16.5 with the baseline at y + 15.5, near the slot's lower-right
        // corner.
        textShadow(Fonts.BOLD, s, x + 16.5F - w, y + 15.5F, size, 0xFFFFFFFF);
        lift = old;
    }

    @Override
    public void playerHead(class_1297 entity, float x, float y, float size, int argb) {
        class_2960 skin = Gui.skinTexture(entity);
        if (skin == null) return;
        int c = col(argb);
        if (c >>> 24 == 0) return;
        Run run = run(WorldPipelines.skinLayer(skin, throughWalls), true);
        // The face at skin column 8 is drawn first, then the one at column 40 over it in the same
        // run.
        headFace(run, x, y, size, 8f, c);
        headFace(run, x, y, size, 40f, c);
    }

    private void headFace(Run run, float x, float y, float size, float u, int c) {
        // Face at skin column u; flat panels draw the top and bottom rows inset by one pixel.
        float edge = flatItems ? size / 8f : 0f;
        if (flatItems) {
            quad(run, x + edge, y, x + size - edge, y + edge,
                    (u + 1f) / 64f, 8f / 64f, (u + 7f) / 64f, 9f / 64f, c, c, c, c);
            quad(run, x + edge, y + size - edge, x + size - edge, y + size,
                    (u + 1f) / 64f, 15f / 64f, (u + 7f) / 64f, 16f / 64f, c, c, c, c);
        }
        quad(run, x, y + edge, x + size, y + size - edge,
                u / 64f, (flatItems ? 9f : 8f) / 64f,
                (u + 8f) / 64f, (flatItems ? 15f : 16f) / 64f, c, c, c, c);
    }

    @Override
    public boolean entityModel(class_1309 entity, float x, float y, float size) {
        // Always returns false without drawing.
        return false;
    }
}
