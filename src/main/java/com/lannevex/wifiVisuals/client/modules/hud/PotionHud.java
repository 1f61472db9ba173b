/*
 * Lists the player's active status effects in a glass panel, one row each with icon, name, level
 * badge, time pill and an optional meter bar. onTick records, per effect, the largest duration
 * seen since it was applied or refreshed, which the meter divides by. prepareDraw picks and sorts
 * the rows and sizes the panel, and draw must run after it because it only reads the shown list.
 * The owner weak reference drops the recorded durations whenever the player object changes. With
 * no effects in preview, a fixed demo list is shown and meters use a peak of 2000.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.compat.Gui;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.hud.Glass;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1657;
import net.minecraft.class_332;
import net.minecraft.class_4081;
import net.minecraft.class_6880;

@Environment(EnvType.CLIENT)
public class PotionHud extends HudModule {
    public final BoolSetting hideVanilla = add((BoolSetting) new BoolSetting("hide_vanilla", true).section("wifi.section.content"));
    public final BoolSetting meters = add(new BoolSetting("meters", true));

    /**
     * Labels for levels 1 to 10 (amplifier 0 to 9); higher levels fall back to plain digits.
     */
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
    private static final float ROW = 27F;
    private static final float GAP = 3F;
    private static final float PAD = 4F;
    private static final List<class_1293> DEMO = List.of(
            new class_1293(class_1294.field_5904, 1650, 1),
            new class_1293(class_1294.field_5924, 680),
            new class_1293(class_1294.field_5899, 140)
    );

    /**
     * last is the duration on the previous tick, peak the largest since the effect was applied or
     * refreshed, and amplifier detects a level change.
     */
    @Environment(EnvType.CLIENT) private record Duration(int last, int peak, int amplifier) {}

    private final Map<class_6880<class_1291>, Duration> durations = new HashMap<>();
    /**
     * Weak, so a replaced player object is not held here; comparing its referent with the current
     * player detects the swap.
     */
    private WeakReference<class_1657> owner = new WeakReference<>(null);
    private List<class_1293> shown = List.of();

    public PotionHud() {
        super("potion_hud", "potion", 1, 6, 121);
        usePanelStyle();
    }

    @Override public boolean shouldRender() { return mc.field_1724 != null && !mc.field_1724.method_6026().isEmpty(); }

    @Override public void onTick() {
        class_1657 p = mc.field_1724;
        // Identity comparison, so a new player object clears all meters even when its effects look
        // the same.
        if (p != owner.get()) { owner = new WeakReference<>(p); durations.clear(); }
        if (p == null) return;
        // Drops records of effects the player no longer has.
        durations.keySet().removeIf(e -> !p.method_6059(e));
        for (class_1293 eff : p.method_6026()) {
            int ds = eff.method_5584();
            Duration prev = durations.get(eff.method_5579());
            // Keep the highest duration seen while the same level keeps counting down; reset on refresh or level change.
            int peak = prev != null && prev.amplifier() == eff.method_5578() && ds <= prev.last() + 2 ? Math.max(prev.peak(), ds) : ds;
            // Example: with last 600 and peak 1200, a tick at 599 keeps 1200, but a refresh to
            // 1800 exceeds 602 and resets peak to 1800.
            durations.put(eff.method_5579(), new Duration(ds, peak, eff.method_5578()));
        }
    }

    /**
     * Clearing both makes the next tick treat the player as new and start every meter fresh.
     */
    @Override public void onDisable() { owner.clear(); durations.clear(); }

    @Override public void prepareDraw(class_332 g, boolean preview) {
        // Infinite effects sort last, the rest by ascending remaining ticks, with ties broken by
        // the effect type's method_5567 value.
        shown = !shouldRender() ? (preview ? DEMO : List.of()) : mc.field_1724.method_6026().stream()
                .sorted(Comparator.<class_1293>comparingInt(e -> e.method_48559() ? Integer.MAX_VALUE : e.method_5584())
                        .thenComparing(e -> e.method_5579().comp_349().method_5567())).toList();
        float width = 132F;
        for (class_1293 eff : shown)
            width = Math.max(width, Math.min(196F, Ui.width(Fonts.BOLD, name(eff), 7.4F) + 87F));
        // Height is two pads, the rows and the gaps between them, e.g. 3 rows give 8 + 81 + 6 =
        // 95.
        size(width, PAD * 2 + ROW * shown.size() + GAP * Math.max(0, shown.size() - 1));
    }

    @Override public void draw(class_332 g, float delta, boolean preview) {
        if (shown.isEmpty()) return;
        Glass.panel(g, 0, 0, width, height, 10);
        for (int i = 0; i < shown.size(); i++) {
            class_1293 eff = shown.get(i);
            float y = PAD + i * (ROW + GAP);
            // Identity with DEMO tells remaining() to use the fixed preview peak.
            drawRow(g, eff, y, width - PAD * 2, shown == DEMO);
        }
    }

    private void drawRow(class_332 g, class_1293 effect, float y, float width, boolean preview) {
        class_6880<class_1291> entry = effect.method_5579();
        class_1291 type = entry.comp_349();
        int color = Colors.mixWhite(Colors.rgb(type.method_5556()), 0.2F);
        boolean hostile = type.method_18792() == class_4081.field_18272;
        // Finite effects with 200 ticks or fewer left count as low.
        boolean low = !effect.method_48559() && effect.method_5584() <= 200;
        // Low rows tint toward red, by 0.72 when the category equals class_4081.field_18272 and by
        // 0.42 otherwise.
        if (low) color = Colors.lerp(color, 0xFFFF667C, hostile ? 0.72F : 0.42F);

        float x = PAD;
        Ui.rect4(g, x, y, width, ROW, 6.5F, Colors.withAlpha(color, 0.17F), 0x11242D3A, 0x14232B39, 0x1A273041);
        Ui.stroke(g, x, y, width, ROW, 6.5F, 0.55F, Colors.withAlpha(color, low ? 0.31F : 0.14F));

        Ui.rect(g, x + 3, y + 3, 21, 21, 5.5F, Colors.withAlpha(color, 0.19F));
        Ui.stroke(g, x + 3, y + 3, 21, 21, 5.5F, 0.55F, Colors.withAlpha(color, 0.26F));
        Gui.effectIcon(g, entry, Math.round(x + 6), Math.round(y + 6), 15, 0xFFFFFFFF);

        float content = x + 30;
        int amp = effect.method_5578() + 1;
        // Amplifier 0 shows no badge; amplifier 1 shows "II", and amplifier 11 shows "12".
        String roman = amp <= 1 ? "" : amp <= ROMAN.length ? ROMAN[amp - 1] : Integer.toString(amp);
        float romanWidth = roman.isEmpty() ? 0 : Math.max(11F, Ui.width(Fonts.BOLD, roman, 5.6F) + 5F);
        float right = PAD + width - 5F;
        String time = effect.method_48559() ? "∞" : time(effect.method_5584());
        float timeWidth = Math.max(27F, Ui.width(Fonts.BOLD, time, 6.6F) + 8F);
        float timeLeft = right - timeWidth;
        // Text sits higher when the meter bar occupies the lower part of the row.
        float centerY = y + (meters.on() ? 10.4F : 13.5F);

        Ui.rect(g, timeLeft, centerY - 5.5F, timeWidth, 11, 4, low ? Colors.withAlpha(color, 0.2F) : 0x40101A29);
        Ui.textCenter(g, Fonts.BOLD, time, timeLeft + timeWidth * 0.5F, centerY, 6.6F,
                low ? Colors.mixWhite(color, 0.32F) : 0xFFE9EEF5);

        // The name may use the space from the content edge to the time pill, minus a 6 px gap and
        // the badge width.
        String name = Ui.ellipsize(Fonts.BOLD, name(effect), 7.4F, timeLeft - content - 6 - romanWidth);
        Ui.textMid(g, Fonts.BOLD, name, content, centerY, 7.4F, 0xFFE9EEF5);
        if (!roman.isEmpty()) {
            float romanLeft = content + Ui.width(Fonts.BOLD, name, 7.4F) + 3;
            Ui.rect(g, romanLeft, centerY - 4.3F, romanWidth, 8.6F, 2.5F, Colors.withAlpha(color, 0.22F));
            Ui.textCenter(g, Fonts.BOLD, roman, romanLeft + romanWidth * 0.5F, centerY, 5.6F,
                    Colors.mixWhite(color, 0.38F));
        }

        if (!meters.on()) return;
        float barWidth = right - content;
        float left = remaining(effect, preview);
        float barY = y + 20.1F;
        Ui.rect(g, content, barY, barWidth, 2.25F, 1.1F, 0x2A71829C);
        if (left > 0) Ui.gradH(g, content, barY, barWidth * left, 2.25F, 1.1F,
                Colors.brightness(color, 0.67F), Colors.mixWhite(color, 0.25F));
    }

    /**
     * Returns duration divided by peak, clamped to 0..1; infinite effects stay full, an unrecorded
     * effect reads 1, and the demo 1650 over 2000 gives 0.825.
     */
    private float remaining(class_1293 effect, boolean preview) {
        if (effect.method_48559()) return 1F;
        int duration = effect.method_5584();
        Duration remembered = durations.get(effect.method_5579());
        int peak = preview ? 2000 : remembered == null ? duration : remembered.peak();
        return Math.max(0F, Math.min(1F, (float) duration / Math.max(1, peak)));
    }

    private static String name(class_1293 eff) { return eff.method_5579().comp_349().method_5560().getString(); }

    private static String time(int ticks) {
        // Ticks round up to whole seconds: 1650 gives 1669 / 20 = 83, shown as "1:23", and 140
        // gives "0:07".
        int total = Math.max(0, (int) ((ticks + 19L) / 20L));
        return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }
}
