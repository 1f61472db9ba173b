/*
 * Gathers up to six item stacks from mc.field_1724, drops those for which method_7960 is true, and
 * draws the rest left to right in 22-pixel cells on a glass panel. Size is set before any early
 * return, so the layout always tracks the current stack count and percent setting. Stacks passing
 * method_7963 get a coloured fraction bar and an optional percentage, while others may show their
 * count.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.hud.Glass;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_332;

/** Armor + held items with durability. */
@Environment(EnvType.CLIENT)
public class ArmorHud extends HudModule {

    public final BoolSetting hand = add((BoolSetting) new BoolSetting("hand", true).section("wifi.section.content"));
    public final BoolSetting percent = add(new BoolSetting("percent", true));

    private static final class_1304[] SLOTS = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166
    };

    public ArmorHud() {
        super("armor_hud", "shield", 5, 112, 4);
        usePanelStyle();
    }

    @Override
    public void draw(class_332 ctx, float tickDelta, boolean editor) {
        if (mc.field_1724 == null) return;

        List<class_1799> stacks = new ArrayList<>();
        // With hand on, these two stacks come first, ahead of the four SLOTS entries.
        if (hand.on()) {
            stacks.add(mc.field_1724.method_6047());
            stacks.add(mc.field_1724.method_6118(class_1304.field_6171));
        }
        for (class_1304 s : SLOTS) stacks.add(mc.field_1724.method_6118(s));
        stacks.removeIf(class_1799::method_7960);

        float cell = 22f;
        // At least one cell's width is kept, so three stacks give 3*22+6 = 72 pixels and none give
        // 28.
        float w = Math.max(1, stacks.size()) * cell + 6f;
        float h = percent.on() ? 34f : 26f;
        size(w, h);

        // In the editor an empty panel is still drawn, so the module can be placed and sized.
        if (stacks.isEmpty() && !editor) return;

        Glass.panel(ctx, 0, 0, w, h, 7f);
        float x = 3f;
        for (class_1799 st : stacks) {
            Ui.push(ctx);
            Ui.translate(ctx, x + 3f, 4f);
            ctx.method_51427(st, 0, 0);
            Ui.pop(ctx);

            // Guards the division below against a zero method_7936.
            if (st.method_7963() && st.method_7936() > 0) {
                float f = 1f - (float) st.method_7919() / st.method_7936();
                // Below one half the colour blends the first pair and above it the second pair; f
                // = 0.75 gives t = 0.5 in the second pair.
                int c = f > 0.5f ? Colors.lerp(0xFFFFD36B, 0xFF5BE38B, (f - 0.5f) * 2f)
                                 : Colors.lerp(0xFFFF5370, 0xFFFFD36B, f * 2f);
                Ui.rect(ctx, x + 3f, 22f, 16f, 1.6f, 0.8f, 0x22FFFFFF);
                Ui.rect(ctx, x + 3f, 22f, 16f * f, 1.6f, 0.8f, c);
                if (percent.on())
                    Ui.textCenter(ctx, Fonts.BOLD, Math.round(f * 100) + "%", x + 11f, 28.5f, 5.4f, c);
            } else if (st.method_7947() > 1 && percent.on()) {
                Ui.textCenter(ctx, Fonts.BOLD, String.valueOf(st.method_7947()), x + 11f, 28.5f, 5.4f, 0xFFB4BFCD);
            }
            x += cell;
        }
    }
}
