// Stand-in for Minecraft's TextRenderer (class_327): not served by any registry; members written from the mod's calls.
// Every character is 6 px wide (formatting codes "§x" take no room). Draws are only counted.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;

public class class_327 {
    private static final int CHAR_WIDTH = 6;
    public int draws;

    public int method_1727(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') i++;
            else if (!Character.isLowSurrogate(text.charAt(i))) w += CHAR_WIDTH;
        }
        return w;
    }

    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    // The longest start of text no wider than maxWidth.
    public String method_27523(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && method_1727(text.substring(0, text.offsetByCodePoints(end, 1))) <= maxWidth) {
            end = text.offsetByCodePoints(end, 1);
        }
        return text.substring(0, end);
    }

    public class_5348 method_1714(class_5348 text, int maxWidth) {
        return class_5348.method_29430(method_27523(text.getString(), maxWidth));
    }

    // Breaks text into lines no wider than maxWidth, at spaces where possible.
    public List<class_5481> method_1728(class_5348 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String rest = para;
            do {
                String line = method_27523(rest, maxWidth);
                if (line.isEmpty() && !rest.isEmpty()) line = rest.substring(0, rest.offsetByCodePoints(0, 1));
                int space = line.lastIndexOf(' ');
                if (line.length() < rest.length() && space > 0) line = line.substring(0, space);
                String done = line;
                // Each line keeps only the plain string, so colour and other styling are dropped,
                // whereas real wrapping keeps the style of each piece.
                lines.add(() -> done);
                rest = rest.substring(line.length()).stripLeading();
            } while (!rest.isEmpty());
        }
        return lines;
    }

    public void method_27522(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            class_4597 consumers, class_6415 layer, int background, int light) {
        draws++;
    }

    public void method_22942(class_5481 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            class_4597 consumers, class_6415 layer, int background, int light) {
        draws++;
    }

    // Text layer type.
    public enum class_6415 {
        field_33993, // normal
        field_33994  // seen through walls
    }
}
