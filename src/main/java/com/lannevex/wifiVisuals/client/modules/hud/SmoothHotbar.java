/*
 * Draws a replacement hotbar: a panel nine 20 px slots wide, a highlight that springs between
 * slots, the nine hotbar stacks with their overlays, and an offhand box beside the bar.
 * renderHotbar is driven from outside each frame, with the player and the draw context's screen
 * size, and canReplace tells callers whether the needed client objects are present. The glass and
 * surface settings choose between the glass panel and a plain dark rectangle for both the bar and
 * the offhand box.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.compat.Gui;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Spring;
import com.lannevex.wifiVisuals.client.hud.Glass;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public class SmoothHotbar extends com.lannevex.wifiVisuals.client.core.module.Module {
    public final BoolSetting glass = add(new BoolSetting("glass", true));
    public final BoolSetting glow  = add(new BoolSetting("glow", true));
    public final ModeSetting surface = add((ModeSetting) new ModeSetting("hud_surface", "hud_theme", "hud_theme", "hud_normal", "hud_liquid").section("wifi.section.hud"));

    private final Spring slider = new Spring(0F, 420F, 30F);
    /**
     * The first frame snaps the spring to the current slot so the highlight does not slide in from
     * slot 0.
     */
    private boolean init;

    public SmoothHotbar() { super("smooth_hotbar", Category.HUD, "hotbar");
        surface.visibleIf(glass::on);
    }

    public boolean canReplace() { return mc.field_1724 != null && mc.field_1761 != null && !mc.field_1724.method_7325(); }

    public void renderHotbar(class_332 g, float delta) {
        class_1657 player = mc.field_1724;
        if (player == null) return;

        int w = g.method_51421();
        int h = g.method_51443();

        // 9 * 20 + 4 = 184 px wide, centred horizontally, with its bottom 1 px above the screen
        // edge.
        float barW = 9 * 20 + 4;
        float barH = 24;
        float barX = w / 2F - barW / 2F;
        float barY = h - barH - 1;

        int sel = Mc.selectedSlot(player.method_31548());
        if (!init) { slider.snap(sel); init = true; }
        // x is a fractional slot index, so mid-animation the highlight sits between two slots.
        float x = slider.to(sel);

        // hud_theme defers to the theme; otherwise only hud_liquid turns the liquid look on.
        boolean liquid = surface.is("hud_theme") ? Theme.liquidHud() : surface.is("hud_liquid");
        if (glass.on()) Glass.panel(g, barX, barY, barW, barH, 8, true, liquid);
        else Ui.rect(g, barX, barY, barW, barH, 8, 0x66000000);

        int a = Theme.accent(0), b = Theme.accent(0.5F);
        float selX = barX + 2 + x * 20;
        if (glow.on()) Ui.shadow(g, selX, barY + 2, 20, 20, 6, 7, Colors.withAlpha(a, 0.35F));
        Ui.rect(g, selX, barY + 2, 20, 20, 6, Colors.withAlpha(a, 0.14F));
        Ui.stroke4(g, selX, barY + 2, 20, 20, 6, 1.2F, a, b, b, a);

        for (int i = 0; i < 9; i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            // Items sit 4 px into the bar, 2 px inside the 20 px highlight box that starts at barX
            // + 2 + i * 20.
            int sx = (int) (barX + 4 + i * 20);
            int sy = (int) (barY + 4);
            g.method_51423(player, stack, sx, sy, i + 1);
            Gui.stackOverlay(g, stack, sx, sy);
        }

        class_1799 offhand = player.method_6079();
        if (!offhand.method_7960()) {
            boolean left = player.method_6068() == class_1306.field_6183;
            // The box goes 4 px left of the bar when method_6068 equals class_1306.field_6183,
            // otherwise 4 px to its right.
            float offX = left ? barX - barH - 4 : barX + barW + 4;
            if (glass.on()) Glass.panel(g, offX, barY, barH, barH, 8, true, liquid);
            else Ui.rect(g, offX, barY, barH, barH, 8, 0x66000000);
            g.method_51423(player, offhand, (int) offX + 4, (int) barY + 4, 10);
            Gui.stackOverlay(g, offhand, (int) offX + 4, (int) barY + 4);
        }
    }
}
