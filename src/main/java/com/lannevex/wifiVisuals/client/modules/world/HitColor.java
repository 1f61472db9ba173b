package com.lannevex.wifiVisuals.client.modules.world;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.mixin.OverlayTextureAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_4608;

/**
 * Recolours the game's hurt overlay texture and can tint the armour of hurt entities.
 */
@Environment(EnvType.CLIENT)
public class HitColor extends com.lannevex.wifiVisuals.client.core.module.Module {

    // The stock overlay colour, written back when the module is disabled.
    private static final int VANILLA = 0xB2FF0000;

    public final ModeSetting  colorMode = add(new ModeSetting("color_mode", "single", "single", "rainbow", "pastel_rainbow"));
    public final ColorSetting color = (ColorSetting) add(new ColorSetting("color", 0xFF8A5CFF, true)).visibleIf(() -> colorMode.is("single"));
    public final NumberSetting rainbowSpeed = (NumberSetting) add(new NumberSetting("rainbow_speed", 1.0, 0.1, 4.0, 0.05))
        .visibleIf(() -> !colorMode.is("single"));
    public final NumberSetting strength = add(new NumberSetting("strength", 0.60, 0.10, 1.00, 0.05));
    public final BoolSetting   armor    = add(new BoolSetting("armor", true));

    /** The colour last written into the overlay texture. */
    private int applied = VANILLA;

    public HitColor() { super("hit_color", Category.WORLD, "palette"); }

    /**
     * Returns null when the module registry is not ready or the module is off, so static callers
     * need only a null check.
     */
    private static HitColor instance() {
        HitColor h = Wifi.modules() == null ? null : Wifi.modules().get(HitColor.class);
        return h != null && h.isEnabled() ? h : null;
    }

    /**
     * @return the configured flash colour at full alpha, or {@code null} when the module is off
     */
    public static Integer flashColor() {
        HitColor h = instance();
        // Alpha is forced to full whatever the current colour carries.
        return h == null ? null : h.current() | 0xFF000000;
    }

    /** The hit colour this frame. */
    public int current() {
        if (colorMode.is("single")) return color.color(0.2f);
        // Taking t - floor(t) keeps the hue in [0, 1). At speed 1 the hue wraps once every 4 units
        // of Frame.time.
        double t = Frame.time() * 0.25 * rainbowSpeed.d();
        float hue = (float) (t - Math.floor(t));
        return colorMode.is("pastel_rainbow") ? Colors.hsv(hue, 0.42f, 1f, 255) : Colors.hsv(hue, 0.95f, 1f, 255);
    }

    /** The overlay texture colour: the current hue with alpha derived from {@code strength}. */
    private int overlayColor() {
        // Alpha is inverted from strength, so strength 0.6 writes the hue at alpha 0.4.
        return Colors.withAlpha(current(), 1.0f - strength.f());
    }

    // Rainbow modes change every frame, so the overlay is repainted during world rendering too.

    @Override
    public void renderWorld(float tickDelta) {
        // The single colour does not change per frame, so onTick alone keeps it painted.
        if (colorMode.is("single")) return;
        int c = overlayColor();
        if (c != applied) apply(c);
    }

    @Override
    public void onEnable() { applied = 0; }      // force a write so turning on recolours at once

    @Override public Play preview() {
        // Colour the overlay for the duration of the preview, then restore what was there before.
        int[] before = {0};
        return new Plays.Over(Plays.hits(this)) {
            @Override public void aroundActors(Stage st, boolean start) {
                super.aroundActors(st, start);
                if (start) {
                    before[0] = HitColor.this.currentPixel();
                    int c = HitColor.this.overlayColor();
                    if (before[0] != c) HitColor.this.apply(c); else before[0] = 0;
                } else if (before[0] != 0) {
                    HitColor.this.apply(before[0]);
                }
            }
        };
    }

    @Override
    public void onTick() {
        int c = overlayColor();
        // Repaint when the colour changed or the texture was overwritten by something else.
        if (c != applied || currentPixel() != c) apply(c);
    }

    @Override
    public void onDisable() { apply(VANILLA); }

    // --- texture ---------------------------------------------------------------

    /** The game's overlay texture, or {@code null} when it is not available yet. */
    private class_1043 texture() {
        // Each step of the lookup can be null, and any null makes the texture unavailable.
        if (mc.field_1773 == null) return null;
        class_4608 overlay = mc.field_1773.method_22975();
        return overlay == null ? null : ((OverlayTextureAccessor) overlay).getWifiTexture();
    }

    private int currentPixel() {
        class_1043 tex = texture();
        class_1011 image = tex == null ? null : tex.method_4525();
        // Returns 0 while there is no texture. onTick then sees a mismatch and retries apply every
        // tick until the texture exists.
        return image == null ? 0 : Mc.argb(image, 0, 0);
    }

    private void apply(int argb) {
        class_1043 tex = texture();
        class_1011 image = tex == null ? null : tex.method_4525();
        // applied is only updated after a real write, so a failed attempt is repeated later.
        if (image == null) return;
        for (int y = 0; y < 8; y++) for (int x = 0; x < 16; x++)     // fill the hurt rows with one flat colour
            Mc.setArgb(image, x, y, argb);
        tex.method_4524();
        applied = argb;
    }

    // --- armour tint -------------------------------------------------------------

    /** The tint the armour layer currently renders with (ARGB; -1 = no tint / vanilla). */
    private static int armorTint = -1;

    /** Sets the armour tint for the current pass when the entity is hurt and armour tinting is on. */
    public static void beginArmor(boolean hurt) {
        HitColor h = instance();
        // Resets to -1 here too, so a tint from a previous hurt entity never carries into this
        // pass.
        if (h == null || !h.armor.on() || !hurt) {
            armorTint = -1;
            return;
        }
        int c = h.current();
        float s = h.strength.f();
        // Blend from white toward a slightly brightened hue by strength.
        float r = (1f - s) + s * Math.min(1f, Colors.red(c)   / 255f * 1.15f + 0.08f);
        float g = (1f - s) + s * Math.min(1f, Colors.green(c) / 255f * 1.15f + 0.08f);
        float b = (1f - s) + s * Math.min(1f, Colors.blue(c)  / 255f * 1.15f + 0.08f);
        // -1 is also opaque white. A computed pure-white tint is therefore read as "no tint",
        // which gives the same result as multiplying by white.
        armorTint = Colors.argb(1f, r, g, b);
    }

    /**
     * Must follow each beginArmor pass, or the tint stays on for later armour renders.
     */
    public static void endArmor() { armorTint = -1; }

    /** Multiplies the armour colour by the active tint, keeping its own alpha. */
    public static int tintArmor(int argb) {
        int t = armorTint;
        if (t == -1) return argb;
        // Each channel is multiplied by the tint and divided by 255. For example, 200 * 128 / 255
        // = 100.
        return Colors.argb(Colors.alpha(argb),
            Colors.red(argb)   * Colors.red(t)   / 255,
            Colors.green(argb) * Colors.green(t) / 255,
            Colors.blue(argb)  * Colors.blue(t)  / 255);
    }
}
