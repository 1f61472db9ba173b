package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

/// The click GUI search's editable text state — select-all and paste.
@Environment(EnvType.CLIENT)
final class SearchEdit {
    private final int limit;
    private boolean selected;

    SearchEdit() {
        this(32);
    }

    /** @param limit max characters in the field (counted by codepoints) */
    SearchEdit(int limit) {
        this.limit = limit;
    }

    boolean selected() {
        return selected;
    }

    void deselect() {
        selected = false;
    }

    /** Handles ctrl+A (select all), ctrl+V (insert clipboard), backspace and delete. Returns true if consumed. */
    boolean handle(int key, boolean ctrl, String value, Consumer<String> change) {
        // GLFW A with ctrl. Selection is only set when there is text to select.
        if (ctrl && key == 65) { selected = !value.isEmpty(); return true; }
        if (ctrl && key == 86) {
            insert(value, class_310.method_1551().field_1774.method_1460(), change);
            return true;
        }
        if (key == 259 || key == 261) {
            // With a selection, or with ctrl+Backspace, the whole value is cleared. Delete without
            // a selection changes nothing but is still consumed.
            if (selected || ctrl && key == 259) change.accept("");
            else if (key == 259 && !value.isEmpty())
                change.accept(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
            deselect();
            return true;
        }
        // The arrow keys only drop the selection and are left unconsumed.
        if (key == 263 || key == 262) deselect();
        return false;
    }

    /** Appends text to the value, replacing it while selected; control characters and section signs are dropped. */
    void insert(String value, String text, Consumer<String> change) {
        String base = selected ? "" : value;
        // Room is counted in codepoints. With limit 32 and 30 already used, 2 fit. A value that
        // already exceeds the limit gives negative room, clamped to 0.
        int room = limit - base.codePointCount(0, base.length());
        String inserted = text.codePoints()
                .filter(c -> !Character.isISOControl(c) && c != 0xA7)
                .limit(Math.max(0, room))
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
        // When nothing survives the filtering, the value and the selection are left unchanged.
        if (!inserted.isEmpty()) {
            deselect();
            change.accept(base + inserted);
        }
    }

    /** Paints the selection highlight behind {@code visible}. */
    void highlight(class_332 ctx, String visible, float x, float centerY, float size) {
        if (!selected || visible.isEmpty()) return;
        Ui.rect(ctx, x - 1f, centerY - size / 2f - 1f, Ui.width(Fonts.REGULAR, visible, size) + 2f, size + 2f,
                2f, Colors.withAlpha(Theme.accent(0f), 0.38f));
    }
}
