/*
 * Lists modules from the global registry as a HUD stack aligned to the left or right, with the
 * widest row first. Each frame it sets each module's listAnim target from its enabled state, keeps
 * the rows whose animation value is still above a small threshold, and sorts them by width. Each
 * row is drawn with a style-dependent background and an accent stripe, sliding out and shrinking
 * as its animation falls. Afterwards the element sizes itself to the widest row and the sum of the
 * animated row heights.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.hud.Glass;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public class ModuleListHud extends HudModule {
    public final ModeSetting style =
            add((ModeSetting) new ModeSetting("style", "glass", "glass", "minimal", "bar").section("wifi.section.style"));
    public final BoolSetting suffixes = add(new BoolSetting("suffixes", true));
    public final BoolSetting hideHud = add(new BoolSetting("hide_hud", true));
    public final BoolSetting icons = add(new BoolSetting("icons", false));

    public ModuleListHud() {
        super("module_list", "list", 1, 6, 6);
        usePanelStyle();
    }

    @Override
    public void draw(class_332 g, float delta, boolean editor) {
        List<Module> list = new ArrayList<>();
        for (Module m : Wifi.modules().all()) {
            if (m.isHiddenInList()) continue;
            if (hideHud.on() && m instanceof HudModule) continue;
            // The value returned by to(...) is compared to 0.005, so a disabled module keeps its
            // row until its animation has nearly reached 0, which lets it slide out.
            float t = m.listAnim.to(m.isEnabled() ? 1 : 0);
            if (t > 0.005f) list.add(m);
        }
        float size = 7.2f, rowH = 11.5f;
        // Negating the width sorts from widest to narrowest.
        list.sort(Comparator.comparingDouble(m -> -width(m, size)));
        // An empty list in the editor gets a placeholder label so the element can still be placed.
        if (list.isEmpty() && editor) {
            size(80, rowH);
            Ui.textRight(g, Fonts.BOLD, "Module List", 80, rowH / 2, size, 0xFF8D99AA);
            return;
        }
        float maxW = 0;
        for (Module m : list) maxW = Math.max(maxW, width(m, size));
        boolean right = alignRight();
        float y = 0;
        float total = list.size();
        int i = 0;
        for (Module m : list) {
            float ease = Easing.outCubic(m.listAnim.get());
            float w = width(m, size);
            float x = right ? maxW - w : 0;
            // At ease 0 the row is shifted outward by its full width plus 8, to the right when
            // right-aligned; for example, w = 60 and ease 0.5 give 0.5 × 68 = 34.
            float slide = (1 - ease) * (w + 8) * (right ? 1 : -1);
            // Scaling the step lets the rows below close the gap as a row fades.
            float rh = rowH * ease;
            Ui.pushAlpha(ease);
            Ui.push(g);
            Ui.translate(g, slide, 0);
            // The accent position is index / max(6, count) × 0.9; for example, row 3 of 4 gives 3
            // / 6 × 0.9 = 0.45, so short lists use only part of the range.
            int col = Theme.accent(i / Math.max(6f, total) * 0.9f);
            if (style.is("glass")) {
                float chrome = Theme.glassOpacity();
                if (liquidGlass()) Glass.panel(g, x, y, w, rowH, 3, false, true);
                else Ui.rect(g, x, y, w, rowH, 3,
                        Colors.withAlpha(0x000B1118, 0.72f * chrome));
                // The stripe sits on the aligned edge.
                Ui.rect(g, right ? x + w - 1.6f : x, y + 2, 1.6f, rowH - 4, 0.8f, col);
                Ui.shadow(g, right ? x + w - 1.6f : x, y + 2, 1.6f, rowH - 4, 0.8f, 4,
                        Colors.withAlpha(col, 0.5f));
            } else if (style.is("bar")) {
                if (liquidGlass()) Glass.panel(g, x, y, w, rowH, 2, false, true);
                else Ui.rect(g, x, y, w, rowH, 0,
                        Colors.withAlpha(0x000B1118, 0.55f * Theme.glassOpacity()));
                Ui.rect(g, right ? x + w - 1 : x, y, 1, rowH, 0, col);
            }
            float tx = x + (right ? 5 : 6);
            if (icons.on()) {
                Ui.icon(g, m.icon, tx, y + 2.5f, 6.5f, col);
                tx += 9;
            }
            float tw = Ui.textMid(g, Fonts.BOLD, m.displayName(), tx, y + rowH / 2, size, col);
            String sfx = suffixes.on() ? m.suffix() : null;
            if (sfx != null) {
                Ui.textMid(g, Fonts.REGULAR, sfx, tx + tw + 3.5f, y + rowH / 2, size * 0.92f,
                        0xFF8D99AA);
            }
            // Pops in reverse order of the pushes, so each row's translation and alpha are undone.
            Ui.pop(g);
            Ui.popAlpha();
            y += rh;
            i++;
        }
        // The minimum 10 by one row keeps the element from collapsing when no rows remain.
        size(Math.max(maxW, 10), Math.max(y, rowH));
    }

    /**
     * Must match the spacing used in draw (11 of padding, 9 for an icon, and a 3.5 gap before a
     * suffix at 0.92 size), because this width drives sorting, alignment and the element's size.
     */
    private float width(Module m, float size) {
        float w = Ui.width(Fonts.BOLD, m.displayName(), size) + 11;
        if (icons.on()) w += 9;
        String sfx = suffixes.on() ? m.suffix() : null;
        if (sfx != null) w += Ui.width(Fonts.REGULAR, sfx, size * 0.92f) + 3.5f;
        return w;
    }
}
