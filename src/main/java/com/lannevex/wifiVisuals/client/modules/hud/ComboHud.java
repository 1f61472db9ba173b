package com.lannevex.wifiVisuals.client.modules.hud;

import com.lannevex.wifiVisuals.client.core.Combat;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.SdfFont;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_332;

/** Hit combo counter: numerals pop on every hit and a hairline bar
 *  drains as the combo times out. */
@Environment(EnvType.CLIENT)
public class ComboHud extends HudModule {

    public final ColorSetting color = add(new ColorSetting("color", 0xFFFF5FCF, true));
    public final NumberSetting from = add(new NumberSetting("from", 2, 1, 5, 1));
    public final NumberSetting keep = add(new NumberSetting("keep", 2.5, 1, 6, 0.1).unit("s"));
    public final BoolSetting timer = add(new BoolSetting("timer", true));
    public final BoolSetting glow = add(new BoolSetting("glow", true));

    private static final String WORD = "COMBO";
    private static final float NUM = 15f;            // count glyph size — the dominant element
    private static final float SMALL = 4.6f;         // companion word — deliberately receded
    private static final float SPACING = 1f;
    private static final float GAP = 3.2f;

    private final Anim show = new Anim(0f, 12f);
    private int shown;
    private long seenHit;
    private long popAt;

    public ComboHud() {
        super("combo_hud", "bolt", 6, 34, 24);
    }

    /**
     * Live only while the count reaches "from", the last hit is within "keep" seconds, and a
     * target looked up with a window of keep plus 500 ms is still alive.
     */
    private boolean live(long now) {
        int n = Combat.combo();
        if (n < from.i()) return false;
        if (now - Combat.lastHitTime() > keep.d() * 1000) return false;
        // the combo only counts while its target is still alive
        class_1309 t = Combat.target((long) (keep.d() * 1000) + 500, false);
        return t != null && t.method_5805();
    }

    @Override
    public boolean shouldRender() {
        // Keeps rendering while the fade is above 0.01 after the combo ends, so it fades out
        // instead of vanishing.
        return mc.field_1724 != null && (show.get() > 0.01f || live(System.currentTimeMillis()));
    }

    @Override
    public void draw(class_332 ctx, float tickDelta, boolean editor) {
        long now = System.currentTimeMillis();
        long last = Combat.lastHitTime();

        boolean live = live(now);
        // shown holds the last live count, so the fade-out still shows the final number.
        if (live) shown = Combat.combo();
        // Comparing hit times catches a new hit even when the count is unchanged.
        if (last != seenHit) { seenHit = last; popAt = now; }   // a new hit restarts the flourish

        float a = editor ? 1f : show.to(live ? 1f : 0f);
        // shown is 0 before any combo, so the number is floored at 1.
        int count = editor ? 3 : Math.max(1, shown);
        // The pop decays linearly over 260 ms and is then squared. 130 ms after a hit it is 0.5,
        // which becomes 0.25.
        float pop = editor ? 0f : Math.max(0f, 1f - (now - popAt) / 260f);   // 1 the instant a hit lands
        pop = pop * pop;
        // Example: with keep at 2.5 s and 1 s since the hit, left is 0.6.
        float left = editor ? 0.65f : Math.max(0f, Math.min(1f,
                1f - (now - last) / (float) (keep.d() * 1000)));             // matches live()'s window

        SdfFont font = Fonts.POPPINS;
        String num = String.valueOf(count);
        float nw = font.width(num, NUM);
        float ww = wordWidth(font);
        float h = font.cap() * NUM + 4f;
        // Size is set before the early return, so the box stays stable while faded out.
        size(nw + GAP + ww + 2f, h);
        if (a < 0.02f) return;

        int acc = color.color(0f), acc2 = color.color(.5f);
        float base = 1f + font.cap() * NUM, midY = 1f + font.cap() * NUM * 0.5f;

        if (glow.on())
            Ui.circleGlow(ctx, nw * 0.5f, midY, 4.5f + 5f * pop, 7f + 4f * pop, Colors.withAlpha(acc, (0.16f + 0.45f * pop) * a));

        // Count gets the pop: it swells around its centre in the accent colour as a hit lands,
        // then settles back to full size in white
        float grow = 1f + 0.32f * pop;
        // Shifts left by half the extra width so the number grows about its centre. With nw 20 and
        // grow 1.32, gx is -3.2.
        float gx = nw * 0.5f * (1f - grow);
        // Moves the baseline down by half the extra cap height, keeping the vertical centre fixed.
        float gb = base + font.cap() * NUM * (grow - 1f) * 0.5f;
        Ui.textShadow(ctx, font, num, gx, gb, NUM * grow, Colors.fade(Colors.lerp(0xFFFFFFFF, acc, pop), a));

        // Word recedes: small and pale, tinted further toward the accent on a hit
        float x = nw + GAP;
        float wordBase = base - font.cap() * NUM * 0.18f;
        int wordCol = Colors.fade(Colors.lerp(0xFFEDEFF5, acc, 0.25f + 0.5f * pop), a);
        for (int i = 0; i < WORD.length(); i++)
            x += Ui.textShadow(ctx, font, String.valueOf(WORD.charAt(i)), x, wordBase, SMALL, wordCol) + SPACING;

        // Timer: a hairline that drains as the combo window runs out
        if (timer.on()) {
            float tx = nw + GAP, ty = wordBase + 2.2f, tw = ww;
            Ui.rect(ctx, tx, ty, tw, 1.1f, 0.55f, Colors.fade(0x40FFFFFF, a));
            // The drained bar never drops below 1.1px, its own height, while any time is left.
            if (left > 0f) Ui.gradH(ctx, tx, ty, Math.max(1.1f, tw * left), 1.1f, 0.55f,
                    Colors.fade(acc, a), Colors.fade(acc2, a));
        }
    }

    private static float wordWidth(SdfFont font) {
        float w = 0;
        for (int i = 0; i < WORD.length(); i++) w += font.width(String.valueOf(WORD.charAt(i)), SMALL) + SPACING;
        // The loop adds spacing after every letter, so the trailing one is removed.
        return w - SPACING;
    }
}
