package com.lannevex.wifiVisuals.client.hud;

import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.compat.Gui;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.lyrics.MediaWatcher;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Album cover for the media player. The image file is decoded on a
 * background thread and handed to the render thread as a ready image.
 * Two texture slots alternate so the old cover can fade out while the new
 * one fades in.
 *
 * <p>A file that cannot be read is retried, up to four attempts in total.
 */
@Environment(EnvType.CLIENT)
public final class CoverArt {
    private static final int SIZE = 128;

    private static final class_2960[] SLOTS = {
            WifiVisualsClient.id("dynamic/cover_0"),
            WifiVisualsClient.id("dynamic/cover_1")
    };

    private static volatile String requested = "";
    /**
     * Written by the loader thread and taken by the render thread, hence volatile.
     */
    private static volatile class_1011 ready;
    private static volatile boolean loading;
    // The last attempt failed; the next one may start at retryAt.
    private static volatile boolean failed;
    private static volatile long retryAt;
    /**
     * Counts started attempts for the current path. A new path resets it to 0.
     */
    private static int tries;
    private static String lastProblem = "";

    /**
     * Called from both the loader thread and the client thread, so lastProblem is read and written
     * under the class lock. Only a message identical to the previous one is suppressed.
     */
    public static synchronized void report(String why) {
        if (why == null || why.isBlank() || why.equals(lastProblem)) return;
        lastProblem = why;
        WifiVisualsClient.LOGGER.warn("Cover art: {}", why);
        // May be called from the loader thread; chat is touched on the client thread.
        class_310 mc = class_310.method_1551();
        // Runs later on the client thread and does nothing if no player or HUD exists by then.
        mc.execute(() -> {
            if (mc.field_1705 == null || mc.field_1724 == null) return;
            mc.field_1705.method_1743().method_1812(class_2561.method_43470("§d[wifi Visuals]§7 Okładka: " + why));
        });
    }

    private CoverArt() {}

    private static int slot = -1;
    private static class_2960 current;
    private static class_2960 previous;
    private static double changedAt = -10;

    public static void update(MediaWatcher.Track track) {
        if (track != null && !track.art().isEmpty()) {
            if (!track.art().equals(requested)) {
                requested = track.art();
                tries = 0;
                failed = false;
                start(requested);
            } else if (failed && !loading && tries < 4 && System.currentTimeMillis() >= retryAt) {
                // This is a retry of the same path. It runs only after a failure, with no load in
                // flight, fewer than 4 starts and the delay passed.
                failed = false;
                start(requested);
            }
        }
        // The image is read once and cleared, so each decoded image is registered exactly once.
        class_1011 img;
        synchronized (CoverArt.class) {
            img = ready;
            ready = null;
        }
        if (img == null) return;
        try {
            // Slots alternate 0, 1, 0, and so on. The first image uses slot 0 because slot starts
            // at -1. This leaves the previous texture intact while it fades out.
            slot = (slot + 1) % SLOTS.length;
            Mc.registerLinearTexture(SLOTS[slot], img, "wifi visuals cover");
            previous = current;
            current = SLOTS[slot];
            changedAt = Frame.time();
        } catch (Throwable e) {
            report("nie da się zrobić tekstury (" + e + ")");
        }
    }

    public static boolean has() {
        return current != null;
    }

    /** Crossfades from the previous cover over about 0.35 s after a change. */
    public static void draw(class_332 ctx, float x, float y, float size, float alpha) {
        if (current == null || alpha <= 0.003f) return;
        // Example: 0.175 s after a change the new cover is at half alpha, drawn over the old one
        // at full alpha.
        float fade = (float) Math.min(1, (Frame.time() - changedAt) / 0.35);
        if (previous != null && fade < 1) quad(ctx, previous, x, y, size, alpha);
        quad(ctx, current, x, y, size, alpha * fade);
    }

    private static void quad(class_332 ctx, class_2960 id, float x, float y, float size, float alpha) {
        // White tint; the alpha goes into the colour's top byte.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255)));
        // The texture is always 128 x 128 and is scaled to the requested size. Size 64 gives a
        // factor of 0.5.
        Ui.push(ctx);
        Ui.translate(ctx, x, y);
        Ui.scale(ctx, size / (float) SIZE, size / (float) SIZE);
        // Example: alpha 0.5 rounds to 128, giving 0x80FFFFFF.
        Gui.texture(ctx, id, 0, 0, SIZE, SIZE, (a << 24) | 0x00FFFFFF);
        Ui.pop(ctx);
    }

    private static void start(String path) {
        // The count is raised before the thread starts, so load sees this attempt included.
        tries++;
        loading = true;
        Thread t = new Thread(() -> load(path), "wifi-cover-art");
        // A daemon thread, so a pending decode cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    // Runs on the loader thread. The file is deleted once it was read or
    // finally given up on; it is kept while a retry is pending.
    private static void load(String file) {
        Path path = Path.of(file);
        boolean done = false;
        try {
            try {
                int[] px = decode(Files.readAllBytes(path));
                class_1011 img = new class_1011(SIZE, SIZE, false);
                // The corner radius is 16% of the side: 128 * 0.16 = 20.48 px.
                float r = SIZE * 0.16f;
                for (int y = 0; y < SIZE; y++) {
                    for (int x = 0; x < SIZE; x++) {
                        int c = px[y * SIZE + x];
                        // Rounded corners: coverage by the nearest corner circle.
                        float dx = Math.max(0, Math.max(r - (x + 0.5f), x + 0.5f - (SIZE - r)));
                        // dx and dy are the pixel centre's distance past the inner rectangle; both
                        // are 0 away from the corners.
                        float dy = Math.max(0, Math.max(r - (y + 0.5f), y + 0.5f - (SIZE - r)));
                        float edge = r - (float) Math.sqrt(dx * dx + dy * dy);
                        // Adding 0.5 gives a one-pixel soft edge. A centre lying exactly on the
                        // circle gets coverage 0.5.
                        float cover = Math.max(0, Math.min(1, edge + 0.5f));
                        // Coverage scales the alpha byte; the colour stays as is.
                        int a = Math.round(((c >>> 24) & 0xFF) * cover);
                        Mc.setArgb(img, x, y, (a << 24) | (c & 0x00FFFFFF));
                    }
                }
                // An image not yet taken by update is replaced, and its native memory is closed
                // here. An image for a path no longer requested is closed instead.
                class_1011 old;
                synchronized (CoverArt.class) {
                    if (file.equals(requested)) {
                        old = ready;
                        ready = img;
                    } else {
                        old = img;
                    }
                }
                if (old != null) old.close();
                done = true;
            } catch (Throwable e) {
                // The fourth failed attempt gives up and reports; the file is then deleted.
                if (tries >= 4) {
                    report("nie da się odczytać obrazka " + file + " (" + e + ")");
                    done = true;
                } else {
                    // Try again shortly.
                    retryAt = System.currentTimeMillis() + 700;
                    // Set after retryAt so the client thread never sees the flag with a stale
                    // time.
                    failed = true;
                }
            }
        } finally {
            loading = false;
            // Deletion failures are ignored.
            if (done) try { Files.deleteIfExists(path); } catch (Exception ignored) {}
        }
    }

    // PNG goes through NativeImage; anything else, or a PNG it rejects,
    // through ImageIO.
    private static int[] decode(byte[] data) throws Exception {
        // A PNG that NativeImage rejects falls through to ImageIO.
        if (isPng(data)) {
            try (class_1011 img = class_1011.method_4309(new ByteArrayInputStream(data))) {
                return square(img);
            } catch (Exception ignored) {
            }
        }
        if (data.length == 0) {
            throw new IllegalArgumentException("the file is empty");
        }
        return Awt.decode(data, SIZE);
    }

    /** Checks the PNG byte signature. */
    private static boolean isPng(byte[] data) {
        // Only the first four bytes of the signature are compared.
        return data.length > 8
                && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
    }

    /** Centre-crops to a square and box-filters it to SIZE x SIZE ARGB pixels. */
    private static int[] square(class_1011 img) {
        int w = img.method_4307();
        int h = img.method_4323();
        int side = Math.min(w, h);
        int x0 = (w - side) / 2;
        int y0 = (h - side) / 2;
        // Every target pixel averages all source pixels it covers.
        int[] out = new int[SIZE * SIZE];
        // Example: a 512 px side gives step 4, so each target pixel averages a 4 x 4 block. When
        // the side is below 128, step is under 1 and each target pixel takes a single source
        // pixel.
        float step = side / (float) SIZE;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int sx0 = x0 + (int) (x * step), sy0 = y0 + (int) (y * step);
                int sx1 = Math.max(sx0 + 1, x0 + (int) ((x + 1) * step));
                int sy1 = Math.max(sy0 + 1, y0 + (int) ((y + 1) * step));
                long a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int yy = sy0; yy < Math.min(sy1, y0 + side); yy++) {
                    for (int xx = sx0; xx < Math.min(sx1, x0 + side); xx++) {
                        int c = Mc.argb(img, xx, yy);
                        a += c >>> 24;
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                }
                // Avoids dividing by zero when no source pixel falls in range.
                if (n == 0) n = 1;
                out[y * SIZE + x] = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }
        return out;
    }

    /** ImageIO fallback decoder. */
    @Environment(EnvType.CLIENT)
    private static final class Awt {
        static int[] decode(byte[] data, int size) throws Exception {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) throw new IllegalArgumentException("not a picture Java can read");
            int side = Math.min(src.getWidth(), src.getHeight());
            BufferedImage cur = src.getSubimage(
                    (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
            // Halve in steps while the image is far larger than the target;
            // a single large bicubic downscale looks poor.
            while (side / 2 >= size * 2) {
                // Example: a 2048 px side halves to 1024, 512 and 256; the final scale then goes
                // 256 to 128.
                side /= 2;
                cur = scaled(cur, side);
            }
            // getRGB yields row-major ARGB ints, the same layout that load reads as px[y * SIZE +
            // x].
            return scaled(cur, size).getRGB(0, 0, size, size, null, 0, size);
        }

        private static BufferedImage scaled(BufferedImage src, int size) {
            BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(src, 0, 0, size, size, null);
            g.dispose();
            return out;
        }
    }
}
