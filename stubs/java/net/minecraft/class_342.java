// Stand-in for Minecraft's TextFieldWidget (class_342): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.function.Consumer;

/** Editable text with a cursor: typed chars insert, Backspace/Delete/arrows/Home/End edit. */
public class class_342 extends class_339 {
    private String text = "";
    private int cursor;
    private Consumer<String> listener = s -> { };

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public String method_1882() {
        return text;
    }

    public void method_1863(Consumer<String> listener) {
        this.listener = listener;
    }

    private void edit(String next, int at) {
        text = next;
        cursor = at;
        listener.accept(text);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // A click only reports whether it landed inside; the real field also moves the cursor and
        // takes focus.
        return inside(click.comp_4798(), click.comp_4799());
    }

    @Override
    public boolean method_25400(class_11905 input) {
        String s = input.method_74226();
        // Text is inserted with no length limit, character filter or selection replacement, unlike
        // the real field, which caps text at 32 characters by default.
        edit(text.substring(0, cursor) + s + text.substring(cursor), cursor + s.length());
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        switch (input.method_74228()) {
            case 259 -> { if (cursor > 0) edit(text.substring(0, cursor - 1) + text.substring(cursor), cursor - 1); }
            case 261 -> { if (cursor < text.length()) edit(text.substring(0, cursor) + text.substring(cursor + 1), cursor); }
            case 262 -> cursor = Math.min(text.length(), cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            default -> { return false; }
        }
        return true;
    }
}
