package com.lannevex.wifiVisuals.client.compat;

import com.lannevex.wifiVisuals.client.render.ui.GlyphElement;
import com.lannevex.wifiVisuals.client.render.ui.ShapeElement;
import com.lannevex.wifiVisuals.client.render.ui.UiPipelines;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1044;
import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11901;
import net.minecraft.class_1291;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_6880;
import net.minecraft.class_7532;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * GUI drawing: the transform stack, element submission, entity/sprite draws and the
 * scissor stack.
 */
@Environment(EnvType.CLIENT)
public final class Gui {

    private Gui() {}

    /**
     * Fixed depth of 64. A 65th nested push without a pop throws ArrayIndexOutOfBoundsException.
     * reset() only rewinds the depth, and old entries are overwritten later.
     */
    private static final class_8030[] SCISSOR_STACK = new class_8030[64];
    private static int scissorDepth;

    /** Reset the scissor stack at the start of a frame. */
    public static void reset() {
        // Only this mirror is rewound; the context's own scissor stack is left as it is.
        scissorDepth = 0;
    }

    // --- transform ----------------------------------------------------------------------

    /** Save the transform stack. */
    public static void push(class_332 ctx) {
        ctx.method_51448().pushMatrix();
    }

    /** Restore the transform stack. */
    public static void pop(class_332 ctx) {
        ctx.method_51448().popMatrix();
    }

    /** Apply a 2D translation to the context matrix. */
    public static void translate(class_332 ctx, float x, float y) {
        ctx.method_51448().translate(x, y);
    }

    /** Apply a 2D scale about the context origin. */
    public static void scale(class_332 ctx, float sx, float sy) {
        ctx.method_51448().scale(sx, sy);
    }

    /** Apply a 2D rotation about the context origin. */
    public static void rotate(class_332 ctx, float radians) {
        ctx.method_51448().rotate(radians);
    }

    /** Concatenate an arbitrary 2D affine transform into the current matrix. */
    public static void multiply(class_332 ctx, float m00, float m01, float m10, float m11, float m20, float m21) {
        // m20/m21 are the translation part. For example, (1, 0, 0, 1, 5, 3) shifts by (5, 3) with
        // no scale or rotation.
        ctx.method_51448().mul(new Matrix3x2f(m00, m01, m10, m11, m20, m21));
    }

    /** Project a GUI-space point through the current context transform. */
    public static float[] toScreen(class_332 ctx, float x, float y) {
        Matrix3x2fStack m = ctx.method_51448();
        // A fresh destination vector leaves the matrix stack itself unchanged.
        Vector2f p = m.transformPosition(x, y, new Vector2f());
        return new float[]{p.x, p.y};
    }

    // --- scissor ------------------------------------------------------------------------

    /**
     * Push a scissor rect in GUI space, intersected with the enclosing scissor so nested
     * clips never reopen a region their parent removed.
     */
    public static void pushScissor(class_332 ctx, float x, float y, float w, float h) {
        // Floor/ceil outward so a fractional clip can never round to zero width.
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        // Example: x = 10.4 and w = 5.2 give x0 = 10 and x1 = ceil(15.6) = 16, a width of 6.
        int x1 = (int) Math.ceil(x + w);
        int y1 = (int) Math.ceil(y + h);
        // Built from a copy of the current pose. The rect kept on the stack is the transformed
        // one, while the context below gets the raw GUI coordinates.
        class_8030 r = new class_8030(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0))
                .method_71523(new Matrix3x2f(ctx.method_51448()));
        class_8030 cur = scissor();
        if (cur != null) {
            class_8030 inter = cur.method_49701(r);
            // When there is no overlap, keep an empty rect at the parent's corner. Deeper pushes
            // then also intersect to empty instead of reopening the area.
            r = inter != null ? inter : new class_8030(cur.method_49620(), cur.method_49618(), 0, 0);
        }
        // Overflows past 64 levels. Every push needs a matching popScissor.
        SCISSOR_STACK[scissorDepth++] = r;
        // The context gets the unintersected rect; the intersected one is only used here for
        // culling in bounds().
        ctx.method_44379(x0, y0, x1, y1);
    }

    /** Pop the last scissor. */
    public static void popScissor(class_332 ctx) {
        // An unbalanced pop is ignored. The context pop is skipped with it, so both stacks stay
        // the same depth.
        if (scissorDepth > 0) {
            scissorDepth--;
            ctx.method_44380();
        }
    }

    private static class_8030 scissor() {
        // Null means no clip is active.
        return scissorDepth == 0 ? null : SCISSOR_STACK[scissorDepth - 1];
    }

    /**
     * Integer screen bounds of a local rect under {@code pose}, intersected with the active
     * scissor; null when the rect lies fully outside it.
     */
    private static class_8030 bounds(Matrix3x2f pose, float x0, float y0, float x1, float y1) {
        // Floor the min / ceil the max so a sub-pixel quad still covers every pixel it
        // shades.
        int ix0 = (int) Math.floor(x0);
        int iy0 = (int) Math.floor(y0);
        int ix1 = (int) Math.ceil(x1);
        int iy1 = (int) Math.ceil(y1);
        // At least 1 pixel each way, unlike pushScissor's 0, so a zero-size quad still gets
        // bounds. Example: x0 = x1 = 3.0 gives width 1.
        class_8030 b = new class_8030(ix0, iy0, Math.max(1, ix1 - ix0), Math.max(1, iy1 - iy0))
                .method_71523(pose);
        class_8030 sc = scissor();
        // With no active scissor this is never null; only an intersection can return null.
        return sc != null ? sc.method_49701(b) : b;
    }

    // --- shapes -------------------------------------------------------------------------

    /**
     * Submit one element through the shape pipeline, with four corner colors.
     */
    public static void shape(
            class_332 ctx,
            float x0, float y0, float x1, float y1,
            float cx, float cy, float hw, float hh,
            float radius, int mode, float softness,
            float ex, float ey,
            int tl, int tr, int br, int bl) {
        // A copy of the pose, so later transforms on the context cannot change the submitted
        // element.
        Matrix3x2f pose = new Matrix3x2f(ctx.method_51448());
        // Skip the whole element when it falls entirely outside the active scissor.
        class_8030 b = bounds(pose, x0, y0, x1, y1);
        if (b == null) {
            return;
        }
        // The element carries the active scissor (null when none) and the culled bounds.
        ctx.field_59826.method_70919(new ShapeElement(UiPipelines.SHAPE, class_11231.method_70899(), pose,
                x0, y0, x1, y1, cx, cy, hw, hh, radius, mode, softness, ex, ey,
                tl, tr, br, bl, scissor(), b));
    }

    // --- text + icon atlases ------------------------------------------------------------

    /**
     * Draw a pre-built group of atlas glyphs through the SDF text pipeline as one element.
     */
    public static void glyphs(
            class_332 ctx,
            class_2960 atlasTexture,
            float[] quads,
            int[] colors,
            int count,
            int edge,
            int softness,
            float minX,
            float minY,
            float maxX,
            float maxY
    ) {
        Matrix3x2f pose = new Matrix3x2f(ctx.method_51448());
        class_8030 b = bounds(pose, minX, minY, maxX, maxY);
        if (b == null) {
            return;
        }
        // Same culling rule as shape(): nothing is submitted when the bounds are fully clipped.
        ctx.field_59826.method_70919(new GlyphElement(UiPipelines.SDF, textureSetup(atlasTexture),
                pose, quads, colors, count, edge, softness, scissor(), b));
    }

    private static class_11231 textureSetup(class_2960 id) {
        // Resolved from the texture manager on every call, not cached.
        class_1044 t = class_310.method_1551().method_1531().method_4619(id);
        return class_11231.method_70900(t.method_71659(), t.method_75484());
    }

    // --- sprites + textures + items -----------------------------------------------------

    /** Render a GUI sprite scaled to the given size. */
    public static void sprite(class_332 ctx, class_2960 id, int x, int y, int width, int height) {
        ctx.method_52706(class_10799.field_56883, id, x, y, width, height);
    }

    /** Render a GUI sprite scaled to the given size, tinted with {@code argb}. */
    public static void sprite(class_332 ctx, class_2960 id, int x, int y, int width, int height, int argb) {
        ctx.method_52707(class_10799.field_56883, id, x, y, width, height, argb);
    }

    /** Draw a status effect's icon, tinted with {@code argb}. */
    public static void effectIcon(class_332 ctx, class_6880<class_1291> effect, int x, int y, int size, int argb) {
        // Square icon: size is used as both width and height.
        sprite(ctx, class_329.method_71644(effect), x, y, size, size, argb);
    }

    /** Draw a whole texture stretched to the destination size. */
    public static void texture(class_332 ctx, class_2960 id, int x, int y, int width, int height, int argb) {
        // The texture size is passed as the draw size, so the region starting at 0,0 spans the
        // whole texture and is stretched to fit.
        ctx.method_25291(
                class_10799.field_56883,
                id,
                x,
                y,
                0.0f,
                0.0f,
                width,
                height,
                width,
                height,
                argb);
    }

    /**
     * Draw a source rectangle of a texture into the destination rect
     * (used with {@link com.lannevex.wifiVisuals.client.compat.StageView}).
     */
    public static void region(class_332 ctx, class_2960 id, int x, int y, int width, int height,
            float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int argb) {
        // The argument order differs from this method's: u and v come before width and height.
        ctx.method_25293(class_10799.field_56883, id, x, y, u, v, width, height, regionWidth, regionHeight,
                textureWidth, textureHeight, argb);
    }

    /**
     * Stack amount/durability decoration over a drawn item. Keep the supplied stack
     * identical to the item drawn beneath it.
     */
    public static void stackOverlay(class_332 ctx, class_1799 stack, int x, int y) {
        ctx.method_51431(class_310.method_1551().field_1772, stack, x, y);
    }

    // --- entities, skins, heads ---------------------------------------------------------

    /** Draw a living entity into a GUI rect. */
    public static void entity(class_332 ctx, int x1, int y1, int x2, int y2, int size, float yOffset,
            float mouseX, float mouseY, class_1309 e) {
        class_490.method_2486(ctx, x1, y1, x2, y2, size, yOffset, mouseX, mouseY, e);
    }

    /** True when the entity is a player whose head can be drawn. */
    public static boolean hasHead(class_1297 e) {
        return e instanceof class_11901;
    }

    /** The player's skin texture, or {@code null} when it is not a player. */
    public static class_2960 skinTexture(class_1297 e) {
        // Null for non-players, matching hasHead.
        return e instanceof class_11901 p ? p.method_52814().comp_1626().comp_3627() : null;
    }

    /** Draw a player's face; does nothing for other entities. */
    public static void playerHead(class_332 ctx, class_1297 e, int x, int y, int size, int argb) {
        if (e instanceof class_11901 player) {
            class_7532.method_44443(ctx, player.method_52814(), x, y, size, argb);
        }
    }
}
