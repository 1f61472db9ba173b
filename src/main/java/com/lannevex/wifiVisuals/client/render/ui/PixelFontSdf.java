/*
 * Builds a single-channel signed-distance atlas for text from two kinds of Source. Bitmap Sheets
 * have their cells measured to their ink, and their fields are computed later by a brute-force
 * search for the nearest opposite pixel, written straight into the atlas. Vector Outlines are
 * filled into a supersampled mask and turned into a finished field up front by two exact distance
 * transforms. build() is the only entry point: it collects glyphs so that the first source to
 * claim a codepoint wins, chooses them greedily by script rank under an area budget, shelf-packs
 * the tallest first, and emits per-codepoint metrics in em. Glyph is the scratch record shared by
 * these steps; measure() or outline() fill it, and packing gives it its atlas position.
 */
package com.lannevex.wifiVisuals.client.render.ui;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Procedural text: builds one packed single-channel SDF atlas from bitmap glyph sheets and vector fonts.
 *
 * <p>Bitmap glyphs get their field from the exact distance to the nearest opposite sheet pixel; vector glyphs
 * are rasterized supersampled and run through a two-pass squared Euclidean distance transform. Each atlas entry
 * carries the glyph's advance and placement in em, so every glyph renders relative to a shared baseline.
 */
@Environment(EnvType.CLIENT)
public final class PixelFontSdf {

    /** Design px per em. */
    public static final int EM = 10;
    /** Field px per design px. */
    public static final int PX = 4;
    public static final int SPREAD = 6;
    // field px of padding around each glyph's ink
    private static final int PAD = 6;

    /**
     * Supersampling factor for vector outlines: each field texel covers SS by SS mask pixels, so
     * the PAD of 6 field px becomes 24 mask px around the ink.
     */
    private static final int SS = 4;

    private PixelFontSdf() {
    }

    /**
     * Marker type for build(), which recognises only Sheet and Outline and skips any other
     * implementation.
     */
    @Environment(EnvType.CLIENT)
    public interface Source {
    }

    /** A bitmap sheet: each character cell is measured to its inked bounds, then converted to an SDF. */
    @Environment(EnvType.CLIENT)
    public static final class Sheet implements Source {
        final int width;
        final int height;
        /**
         * Row-major ink mask with width * height entries; pixel (x, y) of a cell lives at (y0 + y)
         * * width + x0 + x.
         */
        final boolean[] on;
        /**
         * The first row's length sets the column count, and each cell's size is the sheet size
         * divided by the rows and columns.
         */
        final int[][] chars; // [row][col] = codepoint, 0 for empty cells
        /**
         * Design px spanned by one whole cell's height; measure() divides it by the cell height in
         * pixels, so 8 over an 8-pixel cell gives 1 design px per sheet pixel.
         */
        final float glyphHeight;
        /**
         * Design px from each cell's top down to the baseline; measure() uses it to place the
         * glyph's top in em.
         */
        final int ascent;

        /**
         * Keeps the given arrays as they are, without copying them.
         */
        public Sheet(int width, int height, boolean[] on, int[][] chars, float glyphHeight, int ascent) {
            this.width = width;
            this.height = height;
            this.on = on;
            this.chars = chars;
            this.glyphHeight = glyphHeight;
            this.ascent = ascent;
        }
    }

    /** A vector font: glyph outlines are rasterized at {@code SS} times the field resolution, then converted to an SDF. */
    @Environment(EnvType.CLIENT)
    public static final class Outline implements Source {
        final Font font;
        /**
         * Offsets in design px; outline() divides them by EM, adds shiftX to the left edge and
         * subtracts shiftY from the top, so a positive shiftY moves the glyph down.
         */
        final float shiftX, shiftY;
        /**
         * Codepoints this font must not supply, which leaves them free for a later source.
         */
        final java.util.Set<Integer> skip;
        /**
         * Identity transform, no antialiasing and fractional metrics, so advances and bounds come
         * back unrounded in the scaled font's units.
         */
        final FontRenderContext frc = new FontRenderContext(new AffineTransform(), false, true);

        public Outline(Font base, float size, float shiftX, float shiftY, java.util.Set<Integer> skip) {
            // Scale so that the font's ascent + descent spans `size` design px, with PX * SS font units
            // per design px.
            FontRenderContext probe = new FontRenderContext(new AffineTransform(), false, true);
            // Measured at size 1 so that unit is the line height per point, floored at 0.3 to keep
            // a degenerate font from producing a huge size. For example, an ascent + descent of
            // 1.2 with size 8 gives 8 / 1.2 * 16, about 106.7 points, so one design px is 16 font
            // units.
            java.awt.font.LineMetrics lm = base.deriveFont(1.0f).getLineMetrics("Hg", probe);
            float unit = Math.max(0.3f, lm.getAscent() + lm.getDescent());
            this.font = base.deriveFont(size / unit * PX * SS);
            this.shiftX = shiftX;
            this.shiftY = shiftY;
            // A null skip set means nothing is skipped.
            this.skip = skip == null ? new java.util.HashSet<>() : skip;
        }

        /**
         * True when the codepoint is not skipped and the scaled font reports that it can display
         * it.
         */
        boolean has(int cp) {
            return !skip.contains(cp) && font.canDisplay(cp);
        }
    }

    /**
     * The build result: alpha holds width * height bytes row-major, about 128 on a glyph edge,
     * rising to 255 at PAD field px inside the ink and falling to 0 at PAD field px outside.
     * Advance-only entries carry a single float.
     */
    @Environment(EnvType.CLIENT)
    public static final class Atlas {
        public final int width, height;
        public final byte[] alpha;
        /** codepoint → {advance, left, top, w, h, u0, v0, u1, v1}; whitespace has fewer entries */
        public final Map<Integer, float[]> glyphs;

        Atlas(int width, int height, byte[] alpha, Map<Integer, float[]> glyphs) {
            this.width = width;
            this.height = height;
            this.alpha = alpha;
            this.glyphs = glyphs;
        }
    }

    /**
     * Scratch record shared by the build steps: measure() or outline() fill its size and
     * placement, packing sets ax and ay, and render() or the field copy writes its texels.
     */
    @Environment(EnvType.CLIENT)
    private static final class Glyph {
        // identity + placement
        int cp, ax, ay;
        float adv;
        float left, top;
        // sheet glyphs keep a reference to their cell; outline glyphs keep a prebuilt SDF
        int w, h; // field px (PAD added on each side of the ink)
        Sheet sheet;
        /**
         * Cell origin and size in sheet pixels, the inked width counted from the cell's left edge
         * (so empty leading columns are kept), and the first inked row.
         */
        int x0, y0, cw, ch, cols, rowMin;
        /**
         * Design px per sheet pixel: Sheet.glyphHeight divided by the cell height.
         */
        float px;
        byte[] field; // non-null → this glyph is a vector SDF, w*h bytes row-major
    }

    /** Codepoints requested from vector fonts: Latin, Greek, Cyrillic, general punctuation, euro, ™,
     *  arrows and a few symbols. */
    private static int[] charset() {
        // Expands the inclusive ranges in order; they do not overlap and rise, so the array is
        // ascending with no duplicates.
        List<Integer> out = new ArrayList<>();
        int[][] ranges = {{32, 126}, {160, 383}, {880, 1023}, {1024, 1279}, {8208, 8231}, {8240, 8286},
                {8364, 8364}, {8482, 8482}, {8592, 8595}, {9733, 9734}, {9825, 9829}, {9834, 9835}};
        for (int[] r : ranges)
            for (int c = r[0]; c <= r[1]; c++) out.add(c);
        int[] a = new int[out.size()];
        for (int i = 0; i < a.length; i++) a[i] = out.get(i);
        return a;
    }

    // ---- building -----------------------------------------------------------------------------

    public static Atlas build(List<? extends Source> sources, int atlasW, int atlasH) {
        // 1. Collect glyphs from every source; an earlier source keeps a codepoint it claimed.
        Map<Integer, Glyph> claimed = new LinkedHashMap<>();
        // Advance-only entries, in em, for outline codepoints that have no visible ink, such as
        // space.
        Map<Integer, Float> spaces = new LinkedHashMap<>();
        // The vector charset is built once, on the first Outline, and shared by all later outline
        // sources.
        int[] wanted = null;
        for (Source src : sources) {
            if (src instanceof Sheet s) {
                int rows = s.chars.length;
                // A sheet with no rows or with an empty first row contributes nothing.
                if (rows == 0 || s.chars[0].length == 0) continue;
                int perRow = s.chars[0].length;
                // Integer division, so leftover pixels at the right or bottom belong to no cell; a
                // 130-pixel-wide sheet with 16 columns gives 8-pixel cells and two unused pixel
                // columns.
                int cw = s.width / perRow, ch = s.height / rows;
                if (cw <= 0 || ch <= 0) continue;
                for (int r = 0; r < rows; r++)
                    for (int c = 0; c < Math.min(perRow, s.chars[r].length); c++) {
                        int cp = s.chars[r][c];
                        // Empty cells and space are never taken from a sheet, so space can only
                        // come from an outline source as an advance-only entry; a codepoint
                        // already claimed keeps its earlier glyph.
                        if (cp == 0 || cp == ' ' || claimed.containsKey(cp)) continue;
                        // measure() returns null for a cell with no ink, which leaves the
                        // codepoint unclaimed for later sources.
                        Glyph g = measure(s, c * cw, r * ch, cw, ch);
                        if (g != null) {
                            g.cp = cp;
                            claimed.put(cp, g);
                        }
                    }
            } else if (src instanceof Outline o) {
                if (wanted == null) wanted = charset();
                for (int cp : wanted) {
                    // Codepoints already held, either as glyphs or as advance-only spaces, are not
                    // asked for again.
                    if (claimed.containsKey(cp) || spaces.containsKey(cp)) continue;
                    if (!o.has(cp)) continue;
                    Glyph g = outline(o, cp);
                    if (g != null) {
                        // outline() leaves field null when the glyph has no ink, so only its
                        // advance is kept.
                        if (g.field == null) spaces.put(cp, g.adv);
                        else claimed.put(cp, g);
                    }
                }
            }
        }
        // 2. Pick glyphs in rank order until their padded area reaches 93% of the atlas.
        List<Glyph> byNeed = new ArrayList<>(claimed.values());
        // Lower rank first, then codepoint, so the order is the same on every run.
        byNeed.sort(Comparator.comparingInt((Glyph g) -> rank(g.cp)).thenComparingInt(g -> g.cp));
        List<Glyph> chosen = new ArrayList<>();
        // The budget leaves 7% of the atlas as slack for shelf-packing waste, and each glyph costs
        // its size plus a one-texel gutter on two sides; a 512 by 512 atlas allows 243793 texels.
        long budget = (long) ((double) atlasW * atlasH * 0.93), used = 0;
        for (Glyph g : byNeed) {
            long area = (long) (g.w + 1) * (g.h + 1);
            // Stops at the first glyph that does not fit instead of trying later ones, so the
            // chosen set is a prefix of the ranked list and every lower-rank glyph is chosen
            // before any higher-rank one.
            if (used + area > budget) break;
            used += area;
            chosen.add(g);
        }
        // 3. Shelf-pack the chosen glyphs and render their fields.
        chosen.sort(Comparator.comparingInt((Glyph g) -> -g.h).thenComparingInt(g -> g.cp));
        byte[] alpha = new byte[atlasW * atlasH];
        Map<Integer, float[]> glyphs = new LinkedHashMap<>();
        // Both pens start at 1 and each glyph is followed by a one-texel gap, so every glyph is
        // bordered by texels that stay zero.
        int penX = 1, penY = 1, shelf = 0;
        // Field px per em, here 40, used to turn field sizes into em.
        float unit = EM * PX;
        for (Glyph g : chosen) {
            // Starts a new shelf below the tallest glyph of the current one when this glyph and
            // its gap would pass the right edge.
            if (penX + g.w + 1 > atlasW) {
                penX = 1;
                penY += shelf + 1;
                shelf = 0;
            }
            // Out of vertical space: this glyph and all later ones are left out of the atlas and
            // the glyph map, even though the area budget chose them.
            if (penY + g.h + 1 > atlasH) break;
            g.ax = penX;
            g.ay = penY;
            penX += g.w + 1;
            shelf = Math.max(shelf, g.h);
            // Outline glyphs already hold a finished field and are copied row by row; sheet glyphs
            // are computed directly into the atlas.
            if (g.field != null) {
                for (int y = 0; y < g.h; y++)
                    System.arraycopy(g.field, y * g.w, alpha, (g.ay + y) * atlasW + g.ax, g.w);
            } else {
                render(g, alpha, atlasW);
            }
            // Entry layout: advance, left and top in em, then size in em, then the UVs of the
            // field's corners; a 28 by 40 field measures 0.7 by 1.0 em.
            glyphs.put(g.cp, new float[]{g.adv, g.left, g.top, g.w / unit, g.h / unit,
                    (float) g.ax / atlasW, (float) g.ay / atlasH,
                    (float) (g.ax + g.w) / atlasW, (float) (g.ay + g.h) / atlasH});
        }
        // Advance-only entries are added last and only where no packed glyph uses the codepoint,
        // so a packed glyph from a later sheet wins over an earlier outline space.
        for (java.util.Map.Entry<Integer, Float> e : spaces.entrySet())
            glyphs.putIfAbsent(e.getKey(), new float[]{e.getValue()});
        return new Atlas(atlasW, atlasH, alpha, glyphs);
    }

    /** Packing priority: lower ranks are picked first. */
    private static int rank(int cp) {
        if (cp < 1536) return 0;                                  // Latin/Greek/Cyrillic and nearby scripts
        if ((cp >= 8192 && cp < 8304) || (cp >= 9728 && cp < 9984)) return 1; // punctuation + symbols
        if (cp >= 8192 && cp < 10240) return 2;                   // other arrows/marks/technical symbols
        return 3;                                                 // everything else
    }

    /**
     * Scans the whole cell for ink and returns null when there is none; otherwise it fills the
     * field size, advance and placement but no texels, since render() samples the sheet once the
     * glyph is packed.
     */
    private static Glyph measure(Sheet s, int x0, int y0, int cw, int ch) {
        int cols = 0;
        int rowMin = ch, rowMax = -1;
        for (int y = 0; y < ch; y++)
            for (int x = 0; x < cw; x++)
                if (s.on[(y0 + y) * s.width + x0 + x]) {
                    cols = Math.max(cols, x + 1);
                    rowMin = Math.min(rowMin, y);
                    rowMax = Math.max(rowMax, y);
                }
        if (rowMax < 0) return null;
        Glyph g = new Glyph();
        g.sheet = s;
        g.x0 = x0;
        g.y0 = y0;
        g.cw = cw;
        g.ch = ch;
        g.cols = cols;
        g.rowMin = rowMin;
        g.px = s.glyphHeight / ch;
        // Inked size converted to field px, plus PAD on each side; at 1 design px per sheet pixel,
        // ink 5 columns wide on rows 0 to 6 gives a 32 by 40 field.
        g.w = (int) Math.ceil(cols * g.px * PX) + 2 * PAD;
        g.h = (int) Math.ceil((rowMax - rowMin + 1) * g.px * PX) + 2 * PAD;
        float unit = EM * PX;
        // Advance is the inked width rounded to design px, plus one design px of spacing.
        g.adv = ((int) (0.5f + cols * g.px) + 1) / (float) EM;
        // The field's left edge sits PAD field px, or 0.15 em, left of the pen, so the cell's left
        // edge lands on the pen.
        g.left = -PAD / unit;
        // top of the padded field above the baseline, which sits s.ascent design px below the cell top.
        g.top = (s.ascent - rowMin * g.px) / EM + PAD / unit;
        return g;
    }

    /**
     * Computes each field texel of a sheet glyph by mapping the texel centre into sheet pixels,
     * checking whether that pixel is lit, and searching a square of reach pixels around it for the
     * nearest pixel of the opposite state, measured to the closest point of that pixel's square.
     */
    private static void render(Glyph c, byte[] alpha, int atlasW) {
        Sheet s = c.sheet;
        float S = SS * c.px; // field px per sheet pixel
        float toSheet = 1f / S;
        // Search radius in sheet pixels, one more than PAD converted, so the whole ramp is
        // covered; at 1 design px per sheet pixel this is ceil(1.5) + 1 = 3.
        int reach = (int) Math.ceil(PAD * toSheet) + 1;
        for (int ay = 0; ay < c.h; ay++) {
            // Field row PAD lines up with the first inked row, hence the added rowMin; columns
            // need no offset because the field starts at the cell's left edge.
            float py = (ay + 0.5f - PAD) * toSheet + c.rowMin;
            int cy = (int) Math.floor(py);
            for (int ax = 0; ax < c.w; ax++) {
                float px = (ax + 0.5f - PAD) * toSheet;
                int cx = (int) Math.floor(px);
                boolean inside = lit(c, cx, cy);
                // Starting at reach squared caps the distance: a texel with no opposite pixel in
                // range gets at least PAD field px and clamps to 0 or 255.
                float best = (float) reach * reach;
                for (int j = cy - reach; j <= cy + reach; j++) {
                    // dy is zero while py lies within row j, and otherwise the gap to that row's
                    // nearer edge; dx below works the same way for columns.
                    float dy = Math.max(0, Math.max(j - py, py - (j + 1)));
                    if (dy * dy >= best) continue; // no texel on this row can improve the minimum
                    for (int i = cx - reach; i <= cx + reach; i++) {
                        if (lit(c, i, j) == inside) continue;
                        float dx = Math.max(0, Math.max(i - px, px - (i + 1)));
                        float d = dx * dx + dy * dy;
                        if (d < best) best = d;
                    }
                }
                float dist = (float) Math.sqrt(best) / toSheet; // field px
                // Maps -PAD..PAD field px onto 0..1 with the edge at 0.5; 3 field px inside gives
                // 0.75, which is stored as 191.
                float v = 0.5f + (inside ? dist : -dist) / (2f * PAD);
                alpha[(c.ay + ay) * atlasW + c.ax + ax] = (byte) Math.round(Math.max(0, Math.min(1, v)) * 255);
            }
        }
    }

    /**
     * Pixels outside the cell read as unlit, so ink touching the cell border still gets an edge
     * there and neighbouring cells never affect this glyph.
     */
    private static boolean lit(Glyph c, int x, int y) {
        if (x < 0 || y < 0 || x >= c.cw || y >= c.ch) return false;
        return c.sheet.on[(c.y0 + y) * c.sheet.width + c.x0 + x];
    }

    // ---- vector outlines ----------------------------------------------------------------------

    private static Glyph outline(Outline o, int cp) {
        // Character.toChars lets a codepoint above the Basic Multilingual Plane be shaped from its
        // surrogate pair.
        GlyphVector gv = o.font.createGlyphVector(o.frc, new String(Character.toChars(cp)));
        Shape shape = gv.getOutline();
        // Bounds in font units, which equal mask px because the font is scaled to PX * SS units
        // per design px; y grows downward from the baseline, so ink above it has negative y.
        Rectangle2D b = shape.getBounds2D();
        float fine = (float) PX * SS;   // font units per design px
        float unitFine = fine * EM;     // font units per em
        Glyph g = new Glyph();
        g.cp = cp;
        // unitFine is 160 font units per em, so an advance of 96 units is 0.6 em.
        g.adv = gv.getGlyphMetrics(0).getAdvance() / unitFine;
        // An inkless glyph keeps a null field and only its advance, which build() stores as a
        // space.
        if (b.isEmpty() || b.getWidth() < 0.5 || b.getHeight() < 0.5) return g; // whitespace
        int pad = PAD * SS; // mask px
        // Ink plus PAD * SS mask px on each side, rounded up to whole field texels; an ink width
        // of 80 units gives ceil(128 / 4) = 32.
        g.w = (int) Math.ceil((b.getWidth() + 2 * pad) / (double) SS);
        g.h = (int) Math.ceil((b.getHeight() + 2 * pad) / (double) SS);
        // Rasterize the outline fill antialiased at SS times the field resolution; ink is coverage >= 128.
        int mw = g.w * SS, mh = g.h * SS;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(mw, mh,
                java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
        java.awt.Graphics2D gr = img.createGraphics();
        gr.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        // Moves the ink's top-left corner to (pad, pad) in the mask.
        gr.translate(pad - b.getX(), pad - b.getY());
        gr.fill(shape);
        gr.dispose();
        // A newly created TYPE_BYTE_GRAY image keeps one byte per pixel in rows of mw, so the mask
        // index matches the raster index.
        byte[] px = ((java.awt.image.DataBufferByte) img.getRaster().getDataBuffer()).getData();
        boolean[] on = new boolean[mw * mh];
        // The antialiased coverage is thresholded at half to give a binary mask for the
        // transforms.
        for (int i = 0; i < on.length; i++) on[i] = (px[i] & 0xff) >= 128;
        float[] inside = edt(on, mw, mh, true);   // squared distance to the nearest ink cell
        float[] outside = edt(on, mw, mh, false); // squared distance to the nearest empty cell
        g.field = new byte[g.w * g.h];
        for (int y = 0; y < g.h; y++) {
            for (int x = 0; x < g.w; x++) {
                // Signed distance at the field texel's centre in mask px, converted to field px.
                int fx = x * SS + SS / 2, fy = y * SS + SS / 2, i = fy * mw + fx;
                // Subtracting half a cell puts the edge between cells: an ink cell next to empty
                // space ends up 1 - 0.5 = 0.5 mask px inside, and the division by SS below
                // converts mask px to field px.
                float d = on[i] ? (float) Math.sqrt(outside[i]) - 0.5f
                        : -((float) Math.sqrt(inside[i]) - 0.5f);
                // Same mapping as render(): PAD field px on either side of the edge spans 0 to 1.
                float v = 0.5f + (d / SS) / (2f * PAD);
                g.field[y * g.w + x] = (byte) Math.round(Math.max(0, Math.min(1, v)) * 255);
            }
        }
        // Field placement in em relative to the pen origin and baseline, plus the font's shift.
        g.left = (float) (b.getX() - pad) / unitFine + o.shiftX / EM;
        // Negated because mask y grows downward; ink whose top is 112 units above the baseline
        // gives (112 + 24) / 160 = 0.85 em.
        g.top = (float) -(b.getY() - pad) / unitFine - o.shiftY / EM;
        return g;
    }

    /** Felzenszwalb &amp; Huttenlocher 2D squared distance transform: squared distance from each cell to the
     *  nearest cell whose state is {@code towardsOn}. */
    private static float[] edt(boolean[] on, int w, int h, boolean towardsOn) {
        // Large but finite, so the parabola intersections in pass() stay finite; cells with no
        // target anywhere in the mask keep a value near it.
        float INF = 1e12f;
        float[] f = new float[w * h];
        // Target cells start at zero and all others at INF.
        for (int i = 0; i < f.length; i++) f[i] = on[i] == towardsOn ? 0 : INF;
        // Scratch buffers sized for the longer side are reused by every column and row pass.
        float[] col = new float[Math.max(w, h)], out = new float[col.length];
        int[] v = new int[col.length];
        float[] z = new float[col.length + 1];
        // Columns first, then rows over the column results; together the separable passes give the
        // exact squared Euclidean distance.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) col[y] = f[y * w + x];
            pass(col, h, out, v, z);
            for (int y = 0; y < h; y++) f[y * w + x] = out[y];
        }
        for (int y = 0; y < h; y++) {
            System.arraycopy(f, y * w, col, 0, w);
            pass(col, w, out, v, z);
            System.arraycopy(out, 0, f, y * w, w);
        }
        return f;
    }

    /**
     * One-dimensional squared distance transform over f[0..n). It builds the lower envelope of the
     * parabolas f[q] + (x - q)^2, with v holding the vertices kept and z the boundaries between
     * them, then reads the envelope at each integer into d. n must be at least 1, v needs n slots
     * and z needs n + 1; for f = {0, INF, INF} it yields d = {0, 1, 4}.
     */
    private static void pass(float[] f, int n, float[] d, int[] v, float[] z) {
        int k = 0;
        v[0] = 0;
        z[0] = -3.4028235e38f; // -FLT_MAX
        z[1] = Float.MAX_VALUE;
        for (int q = 1; q < n; q++) {
            // Where parabola q crosses the last parabola of the current envelope.
            float s = ((f[q] + q * q) - (f[v[k]] + v[k] * v[k])) / (2f * q - 2f * v[k]);
            // Drops parabolas that q hides completely; z[0], the lowest float, acts as the floor
            // for this loop.
            while (s <= z[k]) {
                k--;
                s = ((f[q] + q * q) - (f[v[k]] + v[k] * v[k])) / (2f * q - 2f * v[k]);
            }
            v[++k] = q;
            z[k] = s;
            z[k + 1] = Float.MAX_VALUE;
        }
        k = 0;
        for (int q = 0; q < n; q++) {
            while (z[k + 1] < q) k++;
            float dq = q - v[k];
            d[q] = dq * dq + f[v[k]];
        }
    }
}
