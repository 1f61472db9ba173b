/*
 * Lets the player rebind each hotbar slot key and the offhand key from ten buttons: nine in a 3x3
 * grid, then one full-width offhand row. Clicking a button stores its index in pendingSlot, which
 * turns that label into a highlighted ellipsis and routes the next mouse button or key press to
 * assign. assign writes the input into the slot's binding, rebuilds the key lookup, saves the
 * options and clears pendingSlot. While nothing is pending, onMouseDown and onKey return false, so
 * input reaches the normal screen handling. Closing goes back to the parent screen.
 */
package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.compat.CompatScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;

/** Hotbar keybinds for the local player: one key per slot, plus offhand. */
@Environment(EnvType.CLIENT)
public final class HotbarKeysScreen extends CompatScreen {
    /**
     * Index of the offhand entry in buttons and binding(); slots 0 to 8 index the hotbar binding
     * array directly.
     */
    private static final int OFFHAND = 9;

    private final class_437 parent;
    private final class_4185[] buttons = new class_4185[10];
    /**
     * -1 while no slot is listening for a key; otherwise a slot index from 0 to 9.
     */
    private int pendingSlot = -1;
    /**
     * Kept from layout so render can put the title and hint above the grid.
     */
    private int top;

    public HotbarKeysScreen(class_437 parent) {
        super(class_2561.method_43471("wifi.ui.hotbar.keys"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Example: a 400x240 screen gives width 330, left 35, buttonWidth (330 - 10) / 3 = 106,
        // spacing 26 and top max(48, (240 - 130) / 2) = 55.
        int width = Math.min(330, this.field_22789 - 24);
        int left = (this.field_22789 - width) / 2;
        int gap = 5;
        int buttonWidth = (width - gap * 2) / 3;
        // Short screens use tighter rows, so the five rows (grid, offhand, Done) still fit.
        int spacing = this.field_22790 < 205 ? 22 : 26;
        this.top = Math.max(48, (this.field_22790 - spacing * 5) / 2);

        for (int i = 0; i < 9; i++) {
            int column = i % 3;
            int row = i / 3;
            // Slot i goes left to right, then top to bottom: slot 4 is the middle of the second
            // row.
            addKey(i, left + column * (buttonWidth + gap), this.top + row * spacing, buttonWidth);
        }
        // Offhand gets a full-width row under the 3x3 slot grid.
        addKey(OFFHAND, left, this.top + 3 * spacing, buttonWidth * 3 + gap * 2);

        // The Done button sits centered one row below the offhand row, with 4 extra pixels of gap.
        method_37063(class_4185.method_46430(class_5244.field_24334, button -> method_25419())
                .method_46434(this.field_22789 / 2 - 60, this.top + spacing * 4 + 4, 120, 20)
                .method_46431());
    }

    private void addKey(int slot, int x, int y, int width) {
        // Every label is refreshed, so a slot that was pending before shows its binding again.
        this.buttons[slot] = method_37063(class_4185.method_46430(label(slot), button -> {
            this.pendingSlot = slot;
            updateLabels();
        }).method_46434(x, y, width, 20).method_46431());
    }

    private class_304 binding(int slot) {
        // slot must be 0 to 9; callers pass a button index or a non-negative pendingSlot.
        return slot == OFFHAND ? this.field_22787.field_1690.field_1831 : this.field_22787.field_1690.field_1852[slot];
    }

    private class_2561 label(int slot) {
        class_304 binding = binding(slot);
        class_2561 key = slot == OFFHAND ? class_2561.method_43471("wifi.ui.hotbar.offhand")
                : class_2561.method_43469("wifi.ui.hotbar.slot", slot + 1);

        class_2561 value = binding.method_16007();
        if (binding.method_1415()) value = class_2561.method_43470("—"); // em dash for "not bound"
        // This check comes after the unbound check, so the listening ellipsis wins over the dash.
        if (slot == this.pendingSlot) value = class_2561.method_43470("…").method_27692(class_124.field_1075);

        return class_2561.method_43469("wifi.ui.hotbar.binding", key, value);
    }

    private void updateLabels() {
        for (int i = 0; i < this.buttons.length; i++) {
            this.buttons[i].method_25355(label(i));
        }
    }

    /** Binds the pressed input to the slot being edited, refreshes the key map and saves the options. */
    private void assign(class_3675.class_306 input) {
        // Only reached with pendingSlot at 0 or above, because both input handlers return early at
        // -1.
        class_304 binding = binding(this.pendingSlot);
        binding.method_1422(input);
        // Rebuilds the key lookup so the new key works at once, and saving writes it to the
        // options file.
        class_304.method_1426();
        this.field_22787.field_1690.method_1640();

        this.pendingSlot = -1;
        updateLabels();
    }

    // While a slot is waiting for a key, mouse and keyboard input go to the binding.

    @Override
    protected boolean onMouseDown(double mouseX, double mouseY, int button) {
        if (this.pendingSlot < 0) return false;
        // The raw mouse button number is wrapped as a mouse input and bound like a key.
        assign(class_3675.class_307.field_1672.method_1447(button));
        return true;
    }

    @Override
    protected boolean onKey(int key, int scancode, int mods) {
        if (this.pendingSlot < 0) return false;
        if (key == 256) { // esc cancels the listen; it doesn't close the screen
            this.pendingSlot = -1;
            updateLabels();
        } else if (key == 259 || key == 261) {
            assign(class_3675.field_16237); // backspace/delete unbinds
        } else {
            // A key code of -1 falls back to binding the scancode.
            assign(key == -1 ? class_3675.class_307.field_1671.method_1447(scancode)
                    : class_3675.class_307.field_1668.method_1447(key));
        }
        // While listening, every key is consumed, so none of them reaches the screen's own
        // handling.
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float ticks) {
        super.method_25394(ctx, mouseX, mouseY, ticks);
        // The title goes 31 pixels above the grid, and the hint below it at 15 pixels.
        ctx.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, this.top - 31, 0xFFFFFFFF);
        String hint = this.pendingSlot < 0 ? "wifi.ui.hotbar.pick_slot" : "wifi.ui.hotbar.press_key";
        ctx.method_27534(this.field_22793, class_2561.method_43471(hint), this.field_22789 / 2, this.top - 15, 0xFFBBC9DA);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }
}
