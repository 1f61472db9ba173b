// Stand-in for Minecraft's NativeImage (class_1011): not served by any registry; members written from the mod's calls.
// Pixels are kept as ARGB ints in memory; PNGs are decoded with ImageIO.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private final int width, height;
    private int[] pixels;

    /**
     * Ignores useStb and keeps the pixels on the Java heap. The game's NativeImage uses that flag
     * to choose how it allocates native memory, and it throws IllegalArgumentException for a width
     * or height not above zero, which this constructor does not check.
     */
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        return method_49277(in.readAllBytes());
    }

    public static class_1011 method_49277(byte[] data) throws IOException {
        if (data.length < PNG.length || !Arrays.equals(data, 0, PNG.length, PNG, 0, PNG.length)) {
            throw new IOException("Bad PNG Signature");
        }
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
        if (src == null) throw new IOException("Could not decode the PNG");
        class_1011 img = new class_1011(src.getWidth(), src.getHeight(), false);
        src.getRGB(0, 0, img.width, img.height, img.pixels, 0, img.width);
        return img;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public int method_61940(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void method_61941(int x, int y, int argb) {
        pixels()[index(x, y)] = argb;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside " + width + "x" + height);
        }
        return y * width + x;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
