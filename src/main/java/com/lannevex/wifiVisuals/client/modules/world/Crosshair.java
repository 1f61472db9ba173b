/*
 * Draws a configurable crosshair at screen centre in place of the vanilla one, which hidesVanilla
 * reports as hidden while the module is enabled. Each frame, draw reads live player state, eases a
 * spread value and a target value through two Anim instances, and passes both to drawAt, which
 * paints the chosen style. preview feeds the same drawAt from stage state through its own
 * animators, so demos never disturb the module's eased values.
 */
package com.lannevex.wifiVisuals.client.modules.world;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_3966;

/** Replaces the vanilla crosshair and reacts to attack cooldown + target lock. */
@Environment(EnvType.CLIENT)
public class Crosshair extends Module {

    /**
     * drawAt tests the "cross" prefix, so "cross" and "cross_dot" both get four arms, and
     * "cross_dot" also gets the centre dot.
     */
    public final ModeSetting style = add(new ModeSetting("style", "cross", "cross", "dot", "circle", "cross_dot"));
    public final NumberSetting size = add(new NumberSetting("size", 4, 1, 10, 0.5));
    public final NumberSetting gap = add(new NumberSetting("gap", 2, 0, 8, 0.5));
    public final NumberSetting thickness = add(new NumberSetting("thickness", 1, 0.5, 3, 0.25));
    /**
     * When off, the spread input is held at 0, so the gap stays at the gap setting.
     */
    public final BoolSetting dynamic = add(new BoolSetting("dynamic", true));
    public final BoolSetting themeColor = add((BoolSetting) new BoolSetting("theme_color", true).section("wifi.section.colors"));
    public final ColorSetting color = (ColorSetting) add(new ColorSetting("color", 0xFFFFFFFF)).visibleIf(() -> !themeColor.on());
    public final BoolSetting outline = add(new BoolSetting("outline", true));
    /**
     * When on, the colour is blended toward red by the eased target amount.
     */
    public final BoolSetting targetColor = add(new BoolSetting("target_color", true));

    /** Attack-cooldown spread and entity-lock colour, eased toward their live targets. */
    private final Anim spread = new Anim(0f, 14f);
    private final Anim onTarget = new Anim(0f, 14f);

    public Crosshair() {
        super("crosshair", Category.WORLD, "crosshair");
    }

    public String suffix() {
        return style.modeName(style.get());
    }

    /** True while the module is enabled, so the vanilla crosshair is hidden. */
    public static boolean hidesVanilla() {
        // The registry is null-checked first, so this returns false before modules exist.
        Crosshair crosshair = Wifi.modules() == null ? null : Wifi.modules().get(Crosshair.class);
        return crosshair != null && crosshair.isEnabled();
    }

    public Play preview() {
        // The spread and target states must reset with each demo, so their animators live here,
        // ticked by the stage's overlay call, rather than on the shared module instance.
        Anim previewSpread = new Anim(0f, 14f);
        Anim previewTarget = new Anim(0f, 14f);
        return new Plays.Over(Plays.hits(this)) {
            @Override
            public void start(Stage stage) {
                super.start(stage);
                stage.eyes(true);
                stage.hero().pitch = 8f;
            }
            public void overlay(Stage stage, class_332 ctx, float x, float y, float w, float h) {
                // In the demo, the spread follows the stage's attack cooldown instead of the
                // player's.
                float sp = previewSpread.to(dynamic.on() ? stage.attackCooldown() : 0f);
                float tgt = previewTarget.to(targetColor.on() && stage.foe().visible ? 1f : 0f);
                drawAt(ctx, x + w / 2f, y + h / 2f, sp, tgt);
            }
        };
    }

    public void draw(class_332 ctx) {
        // Returns without drawing when field_1724 is null or any of the other three checks fails.
        if (mc.field_1724 == null || mc.field_1690.field_1842
            || !mc.field_1690.method_31044().method_31034() || mc.field_1724.method_7325()) return;
        float cx = ctx.method_51421() / 2f, cy = ctx.method_51443() / 2f;
        // Dynamic spread: grows while the attack is cooling down.
        float moving = dynamic.on() ? (1f - mc.field_1724.method_7261(0f)) : 0f;
        // Example: if method_7261 returns 0.25, the target is 0.75, and once eased drawAt adds
        // 0.75 × 3 = 2.25 to the gap.
        float sp = spread.to(moving);
        float tgt = onTarget.to(targetColor.on() && mc.field_1765 instanceof class_3966 ? 1f : 0f);
        drawAt(ctx, cx, cy, sp, tgt);
    }

    /** Draws the crosshair at {@code cx, cy}; shared with the screenshot preview. */
    public void drawAt(class_332 ctx, float cx, float cy, float spreadAmount, float targetAmount) {
        // The target colour reached as targetAmount approaches 1.
        final int RED = 0xFFFF3B4E;
        int col = themeColor.on() ? Theme.accent(0) : color.color();
        col = Colors.lerp(col, RED, targetAmount);
        // Spread widens the gap by up to 3 per unit. For example, gap 2 with full spread gives 5.
        float gapV = gap.f() + spreadAmount * 3f;
        float len = size.f(), thick = thickness.f();
        int outlineC = 0xB0000000;

        String s = style.get();
        if (s.startsWith("cross")) {
            // Each arm is thick wide and len long, starting gapV out from the centre. With size 4
            // and gap 2, the top arm spans cy − 6 to cy − 2.
            line(ctx, cx - thick / 2, cy - gapV - len, thick, len, col, outlineC);
            line(ctx, cx - thick / 2, cy + gapV, thick, len, col, outlineC);
            line(ctx, cx - gapV - len, cy - thick / 2, len, thick, col, outlineC);
            line(ctx, cx + gapV, cy - thick / 2, len, thick, col, outlineC);
        }
        if (s.equals("dot") || s.equals("cross_dot")) {
            if (outline.on()) Ui.circle(ctx, cx, cy, thick + 0.9f, outlineC);
            Ui.circle(ctx, cx, cy, thick + 0.3f, col);
        }
        if (s.equals("circle")) {
            // The circle radius follows the same gap, so the default gap of 2 gives a radius of 5.
            // The outline ring is 1.2 thicker than the fill ring.
            float r = 3f + gapV;
            if (outline.on()) Ui.ring(ctx, cx, cy, r, thick + 1.2f, outlineC);
            Ui.ring(ctx, cx, cy, r, thick, col);
            Ui.circle(ctx, cx, cy, 0.8f, col);
        }
    }

    /** One crosshair segment plus its outline, as two rounded rects of the same shape. */
    private void line(class_332 ctx, float x, float y, float w, float h, int col, int outlineC) {
        // The outline rect extends 0.6 past the segment on every side. The fill radius of half the
        // shorter side rounds the ends fully.
        if (outline.on()) Ui.rect(ctx, x - 0.6f, y - 0.6f, w + 1.2f, h + 1.2f, 0.8f, outlineC);
        Ui.rect(ctx, x, y, w, h, Math.min(w, h) / 2f, col);
    }
}
