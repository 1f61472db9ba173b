/*
 * Draws extra labels over the hotbar for each of the nine slots: a key chip, an optional marker
 * under the selected slot, and a cooldown timer with an optional progress bar, plus the same for
 * the offhand item when there is one. The static render entry point checks the player and camera,
 * looks the module up in the registry and calls drawHotbar only when the module is enabled.
 * drawHotbar works out positions from the screen centre and bottom and calls drawItemLabels for
 * each slot, which delegates to drawKey and drawTimer. drawPreview reuses drawKey and drawTimer on
 * sample items in a fixed layout.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Keys;
import com.lannevex.wifiVisuals.client.gui.ClickGuiScreen;
import com.lannevex.wifiVisuals.client.gui.DeckScreen;
import com.lannevex.wifiVisuals.client.gui.HotbarKeysScreen;
import com.lannevex.wifiVisuals.client.gui.Previewable;
import com.lannevex.wifiVisuals.client.hud.CooldownTracker;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_1796;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;

/**
 * Vanilla hotbar overlay: keybind chips, cooldown timers, selected-slot marker, and an
 * offhand cooldown timer, tinted with the accent color.
 */
@Environment(EnvType.CLIENT)
public final class HotbarCustomizer extends com.lannevex.wifiVisuals.client.core.module.Module implements Previewable {

    public final BoolSetting keybinds = add(new BoolSetting("keybinds", true));
    /**
     * Works as a one-shot button, because tickSettings switches it back off.
     */
    public final BoolSetting editKeys = add(new BoolSetting("edit_keys", false));
    public final BoolSetting cooldowns = add(new BoolSetting("cooldowns", true));
    public final BoolSetting progressBar = (BoolSetting) add(new BoolSetting("progress_bar", true)).visibleIf(cooldowns::on);
    public final BoolSetting offhand = add(new BoolSetting("offhand", true));
    public final BoolSetting slotMarker = add(new BoolSetting("slot_marker", false));
    public final ColorSetting accent = add(new ColorSetting("accent", 0xFF61DAF5, true));

    private static final int SLOT_SPACING = 20;

    /**
     * Timer border colour once less than one second remains.
     */
    private static final int URGENT = 0xFFFFBB73;
    /**
     * Nine sample stacks, one per hotbar slot, paired with the slot key bindings in the preview.
     */
    private static final class_1799[] SAMPLE_ITEMS = {
            new class_1799(class_1802.field_8802),
            new class_1799(class_1802.field_8102),
            new class_1799(class_1802.field_8634),
            new class_1799(class_1802.field_8463),
            new class_1799(class_1802.field_8705),
            new class_1799(class_1802.field_20412),
            new class_1799(class_1802.field_49098),
            new class_1799(class_1802.field_8176),
            new class_1799(class_1802.field_8377)
    };

    public HotbarCustomizer() {
        super("hotbar_customizer", Category.HUD, "hotbar");
    }

    /**
     * Clears the toggle before opening so the key screen opens once. It opens only over the deck
     * or click GUI, which becomes the parent; on any other screen the toggle is just cleared.
     */
    public static void tickSettings() {
        HotbarCustomizer module = Wifi.modules().get(HotbarCustomizer.class);
        if (module == null || !module.editKeys.on()) {
            return;
        }
        module.editKeys.set(false);
        class_437 parent = mc.field_1755;
        if (parent instanceof DeckScreen || parent instanceof ClickGuiScreen) {
            mc.method_1507(new HotbarKeysScreen(parent));
        }
    }

    public static void render(class_332 ctx, float tickDelta, boolean clipping) {
        // Skips drawing when the registry is not ready, there is no player, method_7325 holds, or
        // the camera entity is not the player.
        if (Wifi.modules() == null || mc.field_1724 == null || mc.field_1724.method_7325() || mc.method_1560() != mc.field_1724) {
            return;
        }
        HotbarCustomizer module = Wifi.modules().get(HotbarCustomizer.class);
        if (module != null && module.isEnabled()) module.drawHotbar(ctx, tickDelta, clipping);
    }

    private void drawHotbar(class_332 ctx, float tickDelta, boolean clipping) {
        // With all three off there is nothing to draw, offhand included.
        if (!keybinds.on() && !cooldowns.on() && !slotMarker.on()) return;
        Ui.resetState();

        int centerX = ctx.method_51421() / 2;
        int screenH = ctx.method_51443();
        // The item row sits 21 or 19 px above the bottom depending on clipping.
        int itemY = screenH - (clipping ? 21 : 19);
        float mainTimerY = mainTimerY(screenH, itemY);
        int selected = Mc.selectedSlot(mc.field_1724.method_31548());
        class_1796 cds = mc.field_1724.method_7357();
        int accentArgb = accent.color();

        for (int i = 0; i < 9; i++) {
            // Slot 0 starts at centre - 88 and slot 8 at centre + 72; labels centre on x + 8.
            int x = centerX - 88 + i * SLOT_SPACING;
            drawItemLabels(ctx, x, itemY, mainTimerY,
                    mc.field_1724.method_31548().method_5438(i), mc.field_1690.field_1852[i],
                    i == selected, cds, tickDelta, accentArgb);
        }

        class_1799 offhandStack = mc.field_1724.method_6079();
        if (offhand.on() && !offhandStack.method_7960()) {
            // The offhand chip goes left or right of the bar depending on the arm check; the
            // offsets shift by one pixel with clipping, and its timer always sits 9 px above the
            // item row.
            boolean leftOffhand = mc.field_1724.method_6068() == class_1306.field_6183;
            int ox = leftOffhand ? centerX - (clipping ? 116 : 117) : centerX + (clipping ? 100 : 101);
            drawItemLabels(ctx, ox, itemY, itemY - 9f, offhandStack, mc.field_1690.field_1831, false,
                    cds, tickDelta, accentArgb);
        }
    }

    /** Timer row for the main slots; with status bars shown it sits above the heart, armor and air rows. */
    private static float mainTimerY(int h, int itemY) {
        // Without field_1761, or when method_2908 is false, the timer row sits 9 px above the
        // items.
        if (mc.field_1761 == null || !mc.field_1761.method_2908()) {
            return itemY - 9f;
        }
        // Extra heart rows beyond the first: (max + absorption) / 20 rounded up, minus one, so 20
        // gives 0, 40 gives 1, and 30 + 10 gives 1.
        int heartRows = Math.max(0, (int) Math.ceil(
                (mc.field_1724.method_6063() + mc.field_1724.method_6067()) / 20f) - 1);
        boolean usualRows = mc.field_1724.method_6096() > 0 || mc.field_1724.method_5669() < mc.field_1724.method_5748()
                || mc.field_1724.method_5765();
        // Examples: no extra rows gives h - 50, an extra usual row gives h - 70, and two extra
        // heart rows give offset 80, so h - 80.
        int offset = usualRows || heartRows > 0 ? 60 + heartRows * 10 : 50;
        return h - Math.max(usualRows || heartRows > 0 ? 70 : 50, offset);
    }

    /** Draw the key chip, slot marker and cooldown timer (centered at x + 8) for one slot. */
    private void drawItemLabels(class_332 ctx, int x, int itemY, float mainTimerY,
                                class_1799 stack,
                                class_304 key, boolean selectedSlot,
                                class_1796 cooldowns,
                                float partialTick, int accent) {
        // The key chip is drawn even for empty slots; only the timer needs a stack.
        drawKey(ctx, x, itemY, key, selectedSlot, accent);
        if (slotMarker.on() && selectedSlot) {
            Ui.rect(ctx, x + 4, itemY + 16.2f, 8, 1.4f, .7f, accent);
        }
        if (this.cooldowns.on() && !stack.method_7960()) {
            float seconds = CooldownTracker.secondsLeft(cooldowns, stack, partialTick);
            // No timer once the cooldown is used up.
            if (seconds <= 0f) {
                return;
            }
            // Progress 0 makes drawTimer omit the bar.
            float progress = progressBar.on() ? Mc.cooldownProgress(cooldowns, stack, partialTick) : 0f;
            drawTimer(ctx, x + 8, mainTimerY, seconds, progress, accent);
        }
    }

    private void drawKey(class_332 ctx, int x, int top, class_304 key,
                         boolean selected, int accent) {
        // Also skipped when key.method_1415() is true.
        if (!keybinds.on() || key.method_1415()) {
            return;
        }
        String label = shortKey(key);
        float fontSize = 5.3f, labelW = Ui.width(Fonts.BOLD, label, fontSize);
        // Shrinks the font so the label fits in 10 px: a 14 px label at 5.3 drops to about 3.79.
        if (labelW > 10f) fontSize *= 10f / labelW;
        float width = Ui.width(Fonts.BOLD, label, fontSize) + 3.5f, height = 6.3f, keyY = top + 11.1f;
        Ui.rect(ctx, x - 1f, keyY, width, height, 2f, 0xD8070C16);
        Ui.textCenter(ctx, Fonts.BOLD, label, x - 1f + width / 2f, top + 14f, fontSize,
                selected ? accent : 0xFFD4DEEB);
    }

    private static String shortKey(class_304 key) {
        // The first key type gives "M" plus the code plus one (code 0 becomes "M1"), the second
        // uses Keys.name, and anything else falls back to the binding's display text.
        class_3675.class_306 mapped = class_3675.method_15981(key.method_1428());
        if (mapped.method_1442() == class_3675.class_307.field_1672) return "M" + (mapped.method_1444() + 1);
        if (mapped.method_1442() == class_3675.class_307.field_1668) return Keys.name(mapped.method_1444());
        return key.method_16007().getString();
    }

    private static void drawTimer(class_332 ctx, float centerX, float y, float seconds,
            float progress, int accent) {
        // Clamped to 0.1 s so a tiny positive remainder never formats as zero.
        String label = CooldownTracker.format(Math.max(.1f, seconds));
        float fontSize = 6.1f, labelW = Ui.width(Fonts.BOLD, label, fontSize);
        // The label width is capped at 15.5 px and the chip is at least 12 px wide.
        if (labelW > 15.5f) fontSize *= 15.5f / labelW;
        float width = Math.max(12f, Ui.width(Fonts.BOLD, label, fontSize) + 4.1f), height = 8.5f;
        float x = centerX - width / 2f;
        int borderColor = seconds < 1f ? URGENT : accent;
        Ui.rect(ctx, x, y, width, height, 3f, 0xE8080E19);
        Ui.stroke(ctx, x, y, width, height, 3f, .65f, Colors.withAlpha(borderColor, .65f));
        // The text is raised slightly to leave room for the bar underneath.
        Ui.textCenter(ctx, Fonts.BOLD, label, centerX, y + (progress > 0f ? 3.65f : 4.2f), fontSize, 0xFFF7FAFF);
        if (progress > 0f) {
            // A faint full-width track, then a fill proportional to progress.
            Ui.rect(ctx, x + 2.7f, y + 6.9f, width - 5.4f, .85f, .45f, Colors.withAlpha(borderColor, .24f));
            Ui.rect(ctx, x + 2.7f, y + 6.9f, (width - 5.4f) * progress, .85f, .45f, borderColor);
        }
    }

    @Override
    public float previewHeight(float w) {
        return w * 0.24f;
    }

    @Override
    public void drawPreview(class_332 ctx, float x, float y, float w, float h) {
        // Fits a 190 by 30 design box while centring the 182 px bar.
        float scale = Math.min(w / 190f, h / 30f);
        if (scale <= 0f) return;
        Ui.push(ctx);
        Ui.translate(ctx, x + (w - 182f * scale) / 2f, y + (h - 30f * scale) / 2f);
        Ui.scale(ctx, scale);
        Ui.rect(ctx, 0, 9, 182, 21, 4, 0xCC121925);
        int accentArgb = accent.color();
        // Outline around slot 2 (item at 43), matching the slot passed as selected below.
        Ui.stroke(ctx, 41, 9, 20, 21, 4, 1f, accentArgb);
        for (int i = 0; i < SAMPLE_ITEMS.length; i++) {
            int itemX = 3 + i * SLOT_SPACING;
            ctx.method_51427(SAMPLE_ITEMS[i], itemX, 11);
            drawKey(ctx, itemX, 11, mc.field_1690.field_1852[i], i == 2, accentArgb);
        }
        // Timer centred at 43 + 8 with a sample 2.4 s; the marker at 47, 27.2 matches the x + 4
        // and item top + 16.2 offsets used in-game.
        if (cooldowns.on()) drawTimer(ctx, 51, 2, 2.4f, progressBar.on() ? .62f : 0f, accentArgb);
        if (slotMarker.on()) Ui.rect(ctx, 47, 27.2f, 8, 1.4f, .7f, accentArgb);
        Ui.pop(ctx);
    }
}
