// Stand-in for Minecraft's DrawContext (class_332): not served by any registry; members written from the mod's calls.
// Draws nothing: each draw call is counted in `draws`, drawn strings are kept in `texts`,
// and elements go to the render state (field_59826).
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

public class class_332 {
    public final class_11246 field_59826 = new class_11246();
    public final class_8214 field_44659 = new class_8214();
    public int draws;
    public final List<String> texts = new ArrayList<>();
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(64);
    private final int width, height;

    public class_332(int scaledWidth, int scaledHeight) {
        this.width = scaledWidth;
        this.height = scaledHeight;
    }

    public int method_51421() {
        return width;
    }

    public int method_51443() {
        return height;
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        field_44659.push(new class_8030(x1, y1, x2 - x1, y2 - y1).method_71523(new Matrix3x2f(matrices)));
    }

    public void method_44380() {
        field_44659.pop();
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        draws++;
    }

    private void text(String s) {
        draws++;
        texts.add(s);
    }

    public void method_25303(class_327 font, String text, int x, int y, int color) {
        text(text);
    }

    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        text(text);
    }

    public void method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        text(text.getString());
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        text(text.getString());
    }

    public void method_35720(class_327 font, class_5481 text, int x, int y, int color) {
        text(text.getString());
    }

    public void method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        text(text.getString());
    }

    public void method_51438(class_327 font, class_2561 text, int x, int y) {
        text(text.getString());
    }

    public void method_71276(class_2561 text, int x, int y) {
        text(text.getString());
    }

    public void method_52706(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height) {
        draws++;
    }

    public void method_52707(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height, int color) {
        draws++;
    }

    public void method_25291(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
            int width, int height, int textureWidth, int textureHeight, int color) {
        draws++;
    }

    public void method_25293(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
            int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        draws++;
    }

    public void method_51427(class_1799 stack, int x, int y) {
        draws++;
    }

    public void method_51423(class_1309 entity, class_1799 stack, int x, int y, int seed) {
        draws++;
    }

    public void method_51431(class_327 font, class_1799 stack, int x, int y) {
        draws++;
    }

    // Scissor stack: each pushed rect is cut to the one below it.
    public static class class_8214 {
        private final Deque<class_8030> stack = new ArrayDeque<>();

        public void push(class_8030 rect) {
            class_8030 top = stack.peekLast();
            class_8030 cut = top == null ? rect : top.method_49701(rect);
            // A rect that misses the one below leaves a zero-size box at its own corner, where the
            // real stack pushes an empty rect at the origin.
            stack.addLast(cut != null ? cut : new class_8030(rect.x(), rect.y(), 0, 0));
        }

        public void pop() {
            if (stack.isEmpty()) throw new IllegalStateException("scissor stack underflow");
            stack.removeLast();
        }

        public class_8030 method_70863() {
            return stack.peekLast();
        }
    }
}
