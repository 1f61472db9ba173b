/*
 * Draws the subject's health as rows of 9-pixel heart sprites, ten per row, with an optional text
 * label; when hearts are off it draws one heart followed by the label. prepareDraw sizes the
 * module through label and measure, and draw and drawPreview both go through render, which calls
 * measure again so the reported size matches what is drawn. A State object remembers the last
 * rounded health so that damage and healing make the hearts blink and briefly show lost health as
 * ghost hearts. The live state is reset whenever the subject object changes, and the demo state
 * drives the editor and the settings preview.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.compat.Gui;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.Previewable;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Heart HUD: heart rows with an optional left or right number label, absorption hearts,
 * blinking on damage/heal, low-health shake, and effect-themed heart icons.
 */
public class HealthHud extends HudModule implements Previewable {

    // content
    public final BoolSetting hearts     = add((BoolSetting) new BoolSetting("hearts", true).section("wifi.section.content"));
    public final BoolSetting number     = add(new BoolSetting("number", true));
    /**
     * In "hp" mode the label shows raw points, "hearts_num" halves every value, and "percent"
     * shows health relative to max.
     */
    public final ModeSetting text       = (ModeSetting) add(new ModeSetting("text", "hp", "hp", "hearts_num", "percent")).visibleIf(number::on);
    /**
     * Hidden for percent because label never appends a max in that mode.
     */
    public final BoolSetting showMax    = (BoolSetting) add(new BoolSetting("show_max", false)).visibleIf(() -> number.on() && !text.is("percent"));
    public final ModeSetting side       = (ModeSetting) add(new ModeSetting("side", "right", "right", "left"))
            .visibleIf(() -> number.on() && hearts.on());
    public final ModeSetting numberColor = (ModeSetting) add(new ModeSetting("number_color", "white", "white", "health"))
            .visibleIf(number::on);
    // details
    public final BoolSetting absorption = add((BoolSetting) new BoolSetting("absorption", true).section("wifi.section.details"));
    public final BoolSetting blink      = add(new BoolSetting("blink", true));
    public final BoolSetting shake      = add(new BoolSetting("shake", true));
    /**
     * Colour of the absorption suffix that drawNumber splits off the label.
     */
    private static final int GOLD = 0xFFFFD24A;
    /**
     * Static cache keyed by sprite path fragment, so each identifier is built once and shared by
     * all instances.
     */
    private static final Map<String, class_2960> SPRITES = new HashMap<>();

    /**
     * Tracks health between frames: health -1 means not yet seeded, and lost holds the highest
     * recent value until the blink window ends.
     */
    private static final class State {
        int health = -1;
        int lost;
        long blinkUntil;

        /**
         * Example: seeded at 14, then a hit to 10 at time 0 sets lost to 14 and blinks until 1000
         * ms, so ghost hearts for 10..14 stay visible for that long; after that lost drops to 10.
         * A heal only blinks for 500 ms and leaves lost below current, so it adds no ghosts.
         */
        void update(int current, long now) {
            // Seeding both fields on the first call stops the first reading from counting as
            // damage or healing.
            if (health < 0) {
                health = lost = current;
            }
            if (current < health) {
                lost = Math.max(lost, health);
                blinkUntil = now + 1000L;
            } else if (current > health) {
                blinkUntil = now + 500L;
            }
            // Once the window has passed, the ghost range collapses to the current value.
            if (now >= blinkUntil) {
                lost = current;
            }
            health = current;
        }

        boolean blinking(long now) {
            // Alternates in 150 ms slices counted back from blinkUntil: 899 ms left gives slice 5
            // (odd, blinking), and 900 ms left gives slice 6 (not blinking).
            return now < blinkUntil && ((blinkUntil - now) / 150L % 2L) == 1L;
        }
    }

    private final State live = new State();
    private final State demo = new State();
    /**
     * Held weakly so the module does not keep an old entity reachable; it is only compared by
     * identity to detect a new subject.
     */
    private WeakReference<class_1309> lastSubject = new WeakReference<>(null);

    public HealthHud() {
        this("health_hud", 24);
    }

    /**
     * Subclasses pass their own id and default width and can override subject to show another
     * entity.
     */
    protected HealthHud(String id, float defaultW) {
        super(id, "heart", 6, 0f, defaultW);
    }

    protected class_1309 subject() {
        return mc.field_1724;
    }

    @Override
    public boolean shouldRender() {
        // Needs a local player that fails method_7325 and a non-null subject.
        return mc.field_1724 != null && !mc.field_1724.method_7325() && subject() != null;
    }

    @Override
    public void prepareDraw(class_332 ctx, boolean editing) {
        class_1309 player = subject();
        if (player == null && !editing) {
            return;
        }
        // Sample values (14 of 20 with 4 absorption) let the editor size the box when there is no
        // subject.
        float health = player == null ? 14f : player.method_6032();
        float max = player == null ? 20f : player.method_6063();
        float absorb = player == null ? 4f : player.method_6067();
        float[] size = measure(max, absorb, label(health, max, absorb));
        size(size[0], size[1]);
    }

    @Override
    public void draw(class_332 ctx, float tickDelta, boolean editing) {
        class_1309 player = subject();
        long now = System.currentTimeMillis();
        if (player == null) {
            if (!editing) {
                return;
            }
            // The preview path uses the demo state and no variant, hardcore or regen wave, and
            // still reports its size.
            float[] size = render(ctx, demo, 14f, 20f, 4f, "", false, false, now);
            size(size[0], size[1]);
            return;
        }

        float health = player.method_6032();
        // A new subject would otherwise read as a large health change; clearing health makes the
        // next update reseed instead of blinking.
        if (player != lastSubject.get()) {
            live.health = -1;
            live.blinkUntil = 0;
            lastSubject = new WeakReference<>(player);
        }
        live.update(class_3532.method_15386(health), now);
        // Hardcore hearts only for players in a hardcore world.
        boolean hardcore = player instanceof class_1657 && mc.field_1687 != null
                && mc.field_1687.method_28104().method_152();
        float[] size = render(ctx, live, health, player.method_6063(), player.method_6067(),
                heartType(player), hardcore, player.method_6059(class_1294.field_5924), now);
        size(size[0], size[1]);
    }

    private static String heartType(class_1309 player) {
        // Checks run in order, so poisoned wins over withered, which wins over frozen; the prefix
        // becomes the start of the sprite path.
        if (player.method_6059(class_1294.field_5899)) return "poisoned_";
        if (player.method_6059(class_1294.field_5920)) return "withered_";
        if (player.method_32314()) return "frozen_";
        return "";
    }

    @Override
    public float previewHeight(float w) {
        return 70f;
    }

    @Override
    public void drawPreview(class_332 ctx, float x, float y, float w, float h) {
        // Six-second loop: full for 1 s, 13 (damage blink) until 2.2 s, then 7 until 3 s, then
        // rising 6 points per second (cycle 4 gives 13) until capped at 20; absorption shows from
        // 3 to 5.4 s and the regen wave runs while healing.
        float cycle = (float) (Frame.time() % 6.0);
        float health = cycle < 1f ? 20f : cycle < 2.2f ? 13f : cycle < 3f ? 7f : Math.min(20f, 7f + (cycle - 3f) * 6f);
        float absorb = cycle > 3f && cycle < 5.4f ? 4f : 0f;
        long now = System.currentTimeMillis();
        demo.update(class_3532.method_15386(health), now);
        // Measured with a fixed full label so the scale does not jump as the animated label
        // changes width.
        float[] size = measure(20f, absorption.on() ? 4f : 0f, label(20f, 20f, 4f));
        // Fits inside the area minus 20 px horizontally and 10 px vertically, and never scales
        // beyond 3x.
        float scale = Math.min(3f, Math.min((w - 20f) / size[0], (h - 10f) / size[1]));
        Ui.push(ctx);
        Ui.translate(ctx, x + (w - size[0] * scale) / 2f, y + (h - size[1] * scale) / 2f);
        Ui.scale(ctx, scale, scale);
        render(ctx, demo, health, 20f, absorb, "", false, cycle > 3f && health < 20f, now);
        Ui.pop(ctx);
    }

    private int healthHearts(float maxHealth) {
        // Half of max, rounded up, at least one: max 20 gives 10 hearts, 21 gives 11, and 0 still
        // gives 1.
        return Math.max(1, class_3532.method_15386(maxHealth / 2f));
    }

    private int absorptionHearts(float absorb) {
        // Two points per heart rounded up, so 3 absorption gives 2 hearts; zero when the setting
        // is off.
        return absorption.on() && absorb > 0 ? class_3532.method_15386(absorb / 2f) : 0;
    }

    private static int rowHeight(int rows) {
        // Rows squeeze one pixel per row beyond two, down to 3 px: one or two rows use 10, three
        // rows use 9, and nine or more rows use 3.
        return rows <= 1 ? 10 : Math.max(10 - (rows - 2), 3);
    }

    /**
     * Must stay in step with render's layout. With hearts off the width is a 9 px heart plus a 3
     * px gap plus the label. With 12 hearts there are 2 rows, the width is 9 steps of 8 plus the 9
     * px last heart (81), and the height is 9 + 10 = 19.
     */
    private float[] measure(float max, float absorb, String label) {
        int labelW = number.on() ? mc.field_1772.method_1727(label) : 0;
        if (!hearts.on()) {
            return new float[]{12 + labelW, 9};
        }
        int total = healthHearts(max) + absorptionHearts(absorb);
        int rows = class_3532.method_15386(total / 10f);
        float w = (Math.min(10, total) - 1) * 8 + 9;
        return new float[]{w + (labelW > 0 ? labelW + 3 : 0), 9 + (rows - 1) * rowHeight(rows)};
    }

    private float[] render(class_332 ctx, State st, float health, float max,
                           float absorb, String variant, boolean hardcore, boolean regenJump, long now) {
        String label = label(health, max, absorb);
        float[] size = measure(max, absorb, label);
        boolean blinking = blink.on() && st.blinking(now);
        int labelW = number.on() ? mc.field_1772.method_1727(label) : 0;
        boolean labelLeft = number.on() && side.is("left") && hearts.on();
        // A left label pushes the heart rows right by its width plus the 3 px gap.
        int rowStart = labelLeft ? labelW + 3 : 0;
        if (!hearts.on()) {
            sprite(ctx, container(hardcore, false), 0, 0);
            // Compact mode picks the half sprite below half health, as long as health is above
            // zero.
            sprite(ctx, heart(variant, hardcore, health < max * .5f && health > 0, false), 0, 0);
            drawNumber(ctx, label, health, max, absorb, 12, 1);
            return size;
        }

        int current = class_3532.method_15386(health);
        // Ghost hearts extend up to the remembered lost value while it is above current health.
        int displayed = Math.max(st.lost, current);
        int healthCount = healthHearts(max);
        int total = healthCount + absorptionHearts(absorb);
        int rows = class_3532.method_15386(total / 10f);
        int rowGap = rowHeight(rows);
        int absorbCurrent = class_3532.method_15386(absorb);
        int tick = (int) (Frame.time() * 20.0);
        // The wave index advances 20 steps per second modulo max + 5 rounded up; with max 20 it
        // runs 0..24, and indexes past the last heart give a pause between sweeps.
        int jumpHeart = regenJump ? tick % class_3532.method_15386(max + 5f) : -1;
        // Shake starts when health plus absorption is at most 4 points.
        boolean lowShake = shake.on() && health + absorb <= 4f;
        for (int i = 0; i < total; i++) {
            // Eight-pixel steps with 9 px sprites make neighbouring hearts overlap by one pixel.
            int x = rowStart + i % 10 * 8;
            int y = i / 10 * rowGap;
            if (lowShake) {
                // A hash of the tick and the heart index, shifted and reduced to 0 or 1, so each
                // heart jitters on its own pattern; floorMod keeps the result non-negative if the
                // product overflows.
                y += Math.floorMod(tick * 312871 + i * 7919 >> 4, 2);
            }
            if (i == jumpHeart) {
                y -= 2;
            }
            sprite(ctx, container(hardcore, blinking), x, y);
            if (i < healthCount) {
                // Blinking ghost hearts are drawn first and current hearts over them; with
                // displayed 13, heart 6 gets the half sprite because 6*2+1 equals 13.
                if (blinking && i * 2 < displayed) {
                    sprite(ctx, heart(variant, hardcore, i * 2 + 1 == displayed, true), x, y);
                }
                if (i * 2 < current) {
                    sprite(ctx, heart(variant, hardcore, i * 2 + 1 == current, false), x, y);
                }
            } else {
                // Absorption hearts use the absorbing family unless the subject is withered, and
                // they turn half at an odd rounded absorption value.
                sprite(ctx, heart(variant.equals("withered_") ? variant : "absorbing_", hardcore,
                        (i - healthCount) * 2 + 1 == absorbCurrent, false), x, y);
            }
        }
        if (number.on()) {
            // A right label sits after the first row's width plus the same 3 px gap that measure
            // adds.
            drawNumber(ctx, label, health, max, absorb, labelLeft ? 0 : rowStart + (Math.min(10, total) - 1) * 8 + 9 + 3, 1);
        }
        return size;
    }

    private void drawNumber(class_332 ctx, String label, float health, float max, float absorb,
                            int x, int y) {
        String base = label;
        String absorbText = "";
        // The absorption part starts at " +", so it is drawn separately in gold directly after the
        // base text.
        int absorbAt = label.indexOf(" +");
        if (absorbAt >= 0) {
            base = label.substring(0, absorbAt);
            absorbText = label.substring(absorbAt);
        }
        int color = 0xFFFFFFFF;
        if (numberColor.is("health")) {
            // Max is floored at 1 to avoid dividing by zero; the colour blends red to yellow up to
            // half health and yellow to green above it, so 0.75 lands halfway between yellow and
            // green.
            float fraction = Math.max(0f, Math.min(1f, health / Math.max(1f, max)));
            color = fraction > .5f
                    ? Colors.lerp(0xFFFFE070, 0xFF7CF08A, (fraction - .5f) * 2f)
                    : Colors.lerp(0xFFFF4D5E, 0xFFFFE070, fraction * 2f);
        }
        ctx.method_25303(mc.field_1772, base, x, y, color);
        if (!absorbText.isEmpty()) {
            ctx.method_25303(mc.field_1772, absorbText, x + mc.field_1772.method_1727(base), y, GOLD);
        }
    }

    /**
     * Examples: hp with show_max at 13.5 of 20 gives "13.5/20", hearts_num at 13 gives "6.5",
     * percent at 13 of 20 gives "65%", and 4 absorption appends " +4" (or " +2" in hearts_num).
     */
    private String label(float health, float max, float absorb) {
        String base;
        if (text.is("percent")) {
            base = Math.round(health / Math.max(1f, max) * 100f) + "%";
        } else {
            boolean icons = text.is("hearts_num");
            base = fmt(icons ? health / 2f : health);
            if (showMax.on()) {
                base += "/" + fmt(icons ? max / 2f : max);
            }
        }
        if (absorption.on() && absorb > .05f) {
            base += " +" + fmt(text.is("hearts_num") ? absorb / 2f : absorb);
        }
        return base;
    }

    private static String fmt(float v) {
        // Rounds to the nearest half and drops the decimal for whole values: 6.26 gives "6.5" and
        // 7.9 gives "8". Locale.ROOT keeps a dot as the separator.
        float half = Math.round(v * 2f) / 2f;
        return Math.abs(half - Math.round(half)) < .01f ? String.valueOf(Math.round(half))
                : String.format(Locale.ROOT, "%.1f", half);
    }

    private static void sprite(class_332 ctx, class_2960 id, int x, int y) {
        Gui.sprite(ctx, id, x, y, 9, 9);
    }

    private static class_2960 heart(String family, boolean hardcore, boolean half, boolean blinking) {
        // Builds paths such as "poisoned_hardcore_half_blinking" or "full".
        return sprite(family + (hardcore ? "hardcore_" : "") + (half ? "half" : "full")
                + (blinking ? "_blinking" : ""));
    }

    private static class_2960 container(boolean hardcore, boolean blinking) {
        return sprite("container" + (hardcore ? "_hardcore" : "") + (blinking ? "_blinking" : ""));
    }

    private static class_2960 sprite(String path) {
        return SPRITES.computeIfAbsent(path, key -> class_2960.method_60656("hud/heart/" + key));
    }
}
