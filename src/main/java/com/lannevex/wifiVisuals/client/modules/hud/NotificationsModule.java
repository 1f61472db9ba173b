/*
 * Draws a stack of toast cards from the shared Notifications list as a HUD panel. Each draw pass
 * ages every toast against the duration setting and flags expired ones for removal. It then moves
 * each toast's anim value up or down and deletes fully faded toasts from the shared list through
 * the iterator. Each toast's y eases toward its slot, and drawToast paints one card from those
 * values. In preview with no toasts, a single sample card is drawn so the panel can still be
 * placed and sized.
 */
package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.hud.Glass;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.hud.Notifications;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public class NotificationsModule extends HudModule {
    public final BoolSetting toggles = add((BoolSetting) new BoolSetting("toggles", true).section("wifi.section.content"));
    /**
     * Lifetime in seconds, from 1 to 6 in steps of 0.1; draw turns it into milliseconds as life.
     */
    public final NumberSetting duration = add(new NumberSetting("duration", 2.2, 1.0, 6.0, 0.1).unit("s"));

    public NotificationsModule() {
        super("notifications", "bell", 3, 6, 6);
        usePanelStyle();
    }

    @Override public boolean shouldRender() { return !Notifications.list().isEmpty(); }

    @Override public void draw(class_332 g, float delta, boolean preview) {
        float width = 140F;
        float height = 30F;
        float gap = 5F;
        List<Notifications.Toast> toasts = Notifications.list();
        long now = System.currentTimeMillis();
        long life = (long) (duration.d() * 1000.0);
        boolean fromBottom = alignBottom();
        float dt = Frame.delta();

        if (preview && toasts.isEmpty()) {
            drawToast(g, 0, 0, width, height, "Wet Floor", Lang.get("wifi.ui.enabled"), "drop", true, 0.6F, 1F);
            size(width, height);
            return;
        }

        // Stack height is n cards plus the gaps between them, e.g. 3 toasts give 3 * 35 - 5 = 100;
        // the max keeps at least one card's height.
        float total = toasts.size() * (height + gap) - gap;
        size(width, Math.max(height, total));

        int order = 0;
        for (var it = toasts.iterator(); it.hasNext();) {
            Notifications.Toast t = it.next();
            long age = now - t.created;
            // Once past its lifetime a toast is flagged for removal, and nothing here clears the
            // flag again.
            if (age > life) t.removing = true;
            // anim rises while showing and falls while removing, at 4.2 times the frame delta,
            // then is clamped to 0..1 below.
            t.anim += (t.removing ? -dt : dt) * 4.2F;
            // Removing through the iterator lets the loop delete from the list it walks; a toast
            // stays listed until its fade-out reaches 0.
            if (t.anim <= 0F && t.removing) { it.remove(); continue; }
            t.anim = Math.min(1F, Math.max(0F, t.anim));
            // Slots count from the end of the list, so the last toast gets slot 0; bottom-aligned
            // with total 100, slot 0 sits at y 70 and slot 2 at y 0.
            int index = toasts.size() - 1 - order;
            float ty = fromBottom ? total - height - index * (height + gap) : index * (height + gap);
            // A NaN y marks a toast that has not been placed yet, so it starts in its slot instead
            // of sliding in from 0.
            if (Float.isNaN(t.y)) t.y = ty;
            // Frame-rate independent easing towards the target slot.
            t.y += (ty - t.y) * (1F - (float) Math.exp(-14F * dt));
            // Fraction of the lifetime already used, capped at 1; drawToast shrinks the progress
            // bar by it.
            float lifeT = Math.min(1F, (float) age / life);
            drawToast(g, 0, t.y, width, height, t.title, t.subtitle, t.icon, t.positive, lifeT, t.anim);
            order++;
        }
    }

    private void drawToast(class_332 g, float x, float y, float width, float height,
                           String title, String subtitle, String icon, boolean positive, float life, float anim) {
        float eased = Easing.outCubic(anim);
        // At anim 0 the card is offset by 60% of its width (84 px), pushed right when
        // right-aligned and left otherwise.
        float slide = (1F - eased) * (width * 0.6F) * (alignRight() ? 1 : -1);
        // Alpha and pose are pushed here and popped in reverse order at the end, so fade and
        // offset apply only to this card.
        Ui.pushAlpha(eased);
        Ui.push(g);
        Ui.translate(g, x + slide, y);
        Glass.panel(g, 0, 0, width, height, 8);
        int a = Theme.accent(0F), b = Theme.accent(0.5F);
        if (positive) {
            Ui.shadow(g, 6, 6, 18, 18, 6, 6, Colors.withAlpha(a, 0.3F));
            Ui.rect4(g, 6, 6, 18, 18, 6, a, b, b, a);
            Ui.icon(g, icon, 10, 10, 10, 0xFF061F1E);
        } else {
            Ui.rect(g, 6, 6, 18, 18, 6, 0x16FFFFFF);
            Ui.icon(g, icon, 10, 10, 10, 0xFF8D99AA);
        }
        // The title starts at x 30 after the icon, and width minus 38 leaves an 8 px right margin
        // before it is cut off.
        Ui.text(g, Fonts.BOLD, Ui.ellipsize(Fonts.BOLD, title, 7.6F, width - 38), 30, 13.2F, 7.6F, 0xFFE9EEF5);
        Ui.text(g, Fonts.REGULAR, subtitle, 30, 22.4F, 6.4F, positive ? Colors.mixWhite(a, 0.25F) : 0xFF8D99AA);
        Ui.rect(g, 8, height - 2.2F, width - 16, 1.2F, 0.6F, 0x14FFFFFF);
        // Remaining-time bar: in the preview, life 0.6 gives (140 - 16) * 0.4 = 49.6 px over the
        // 124 px track.
        Ui.gradH(g, 8, height - 2.2F, (width - 16) * (1F - life), 1.2F, 0.6F, a, b);
        Ui.pop(g);
        Ui.popAlpha();
    }
}
