/*
 * Records a wave each time the player attacks a living entity that passes the target filters,
 * placing it where the crosshair met the target or on the target's camera-facing side, and
 * colouring it from the theme, a fixed colour or the hit flash. Each wave keeps its offset from
 * the entity's position so later frames can carry it along with the entity. Once per frame, hits
 * drops waves older than life seconds and packs up to HITS of them into a float array relative to
 * the camera. Alongside it, active gives a cheap liveness test and rgb2 the second colour. The
 * live list is the only shared state, and it is emptied on disable.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Combat;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.modules.world.HitColor;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3966;

/**
 * HitWave — an expanding ripple from the point where a hit lands (the
 * crosshair hit, or the target's side facing the camera). The waves follow
 * their entity and are handed out per frame through {@link #hits}.
 */
@Environment(EnvType.CLIENT)
public class HitWave extends com.lannevex.wifiVisuals.client.core.module.Module {
    /** Concurrent waves the shader can animate; newest wins past this. */
    public static final int HITS = 8;

    public final BoolSetting self = add((BoolSetting) new BoolSetting("self", true).section("wifi.section.targets"));
    public final BoolSetting players = add(new BoolSetting("players", true));
    public final BoolSetting mobs = add(new BoolSetting("mobs", true));
    public final BoolSetting targetOnly = add(new BoolSetting("target_only", false));

    public final NumberSetting strength = add((NumberSetting) new NumberSetting("strength", 1.0, 0.3, 2.0, 0.05).section("wifi.section.style"));
    public final NumberSetting reach = add(new NumberSetting("reach", 1.4, 0.6, 3.0, 0.1));
    public final NumberSetting life = add(new NumberSetting("life", 1.0, 0.4, 3.0, 0.1).unit("s"));
    public final NumberSetting stain = add(new NumberSetting("stain", 0.55, 0.0, 1.0, 0.05));

    public final BoolSetting themeColors = add((BoolSetting) new BoolSetting("theme_colors", true).section("wifi.section.colors"));
    public final ColorSetting color = (ColorSetting) add(new ColorSetting("color", -6237)).visibleIf(() -> !themeColors.on());
    public final ColorSetting color2 = (ColorSetting) add(new ColorSetting("color2", -25795)).visibleIf(() -> !themeColors.on());
    public final BoolSetting hitColor = add(new BoolSetting("hit_color", true));

    @Environment(EnvType.CLIENT)
    private static final class Hit {
        class_1297 entity;
        double ox, oy, oz;     // offset from feet at spawn — waves track the entity
        double x, y, z;
        double start;
        float r, g, b;
    }

    /**
     * Waves in spawn order, oldest first: onAttack appends and trims from the front, and hits
     * removes the expired ones.
     */
    private final List<Hit> live = new ArrayList<>();

    public HitWave() { super("hit_wave", Category.ENTITY, "ripple"); }

    @Override
    public void onDisable() { live.clear(); }

    @Override
    public Play preview() { return Plays.hits(this); }

    /**
     * With target_only on, the other three toggles are ignored and only the entity Combat.target
     * returns qualifies; the player and the camera entity both count as self.
     */
    public boolean applies(class_1309 e) {
        if (targetOnly.on()) return e == Combat.target(4000, true);
        if (e == mc.field_1724 || e == mc.method_1560()) return self.on();
        if (e instanceof class_1657) return players.on();
        return mobs.on();
    }

    /** Whether any hit wave is still within its lifetime. */
    public boolean active() {
        // Uses the same expiry test as hits, but without removing anything, so it can report true
        // for waves hits has not yet culled.
        double now = Frame.time();
        for (Hit h : live)
            if (now - h.start <= life.d()) return true;
        return false;
    }

    /** An expanding ripple blooms from the spot you struck. */
    @Override
    public void onAttack(class_1297 target) {
        if (!(target instanceof class_1309 e) || !applies(e)) return;

        class_243 at;
        if (mc.field_1765 instanceof class_3966 ehr
                && ehr.method_17782() == target) {
            at = ehr.method_17784(); // where the crosshair met the target
        } else {
            // otherwise use the target's side facing the camera
            class_243 eye = Scene.preview()
                    ? WorldDraw.camera() : Mc.camPos();
            double cx = target.method_23317(), cy = target.method_23318() + target.method_17682() * 0.62, cz = target.method_23321();
            double dx = eye.field_1352 - cx, dz = eye.field_1350 - cz;
            // The floor avoids dividing by zero when the camera sits straight above the target's
            // centre; for example, dx 3 and dz 4 give a length of 5, and a width of 0.6 gives r
            // 0.3, putting the point 0.18 and 0.24 off the centre.
            double len = Math.max(0.0001, Math.sqrt(dx * dx + dz * dz));
            double r = target.method_17681() * 0.5;
            at = new class_243(cx + dx / len * r, cy, cz + dz / len * r);
        }

        Hit h = new Hit();
        h.entity = target;
        // Offsets are measured from the entity's position at the swing, so hits can re-add them to
        // the interpolated position each frame.
        h.ox = at.field_1352 - target.method_23317();
        h.oy = at.field_1351 - target.method_23318();
        h.oz = at.field_1350 - target.method_23321();
        h.x = at.field_1352;
        h.y = at.field_1351;
        h.z = at.field_1350;
        h.start = Frame.time();

        // The theme colour is picked from the spawn time, so successive waves vary; a start of 10
        // gives 3.7, whose fraction is 0.7.
        float t = (float) ((h.start * 0.37) % 1.0);
        int c = themeColors.on() ? Theme.mix(t) : color.color();
        Integer flash = hitColor.on() ? HitColor.flashColor() : null;
        // A flash colour, when present, overrides both the theme and the fixed colour.
        if (flash != null) c = flash;
        // Unpacks 0xRRGGBB into 0 to 1 floats, and the alpha byte is ignored; 0xFFFF8000 gives 1,
        // about 0.502 and 0.
        h.r = ((c >> 16) & 0xFF) / 255f;
        h.g = ((c >> 8) & 0xFF) / 255f;
        h.b = (c & 0xFF) / 255f;
        // Past HITS live waves, index 0 is dropped, so a ninth swing discards the oldest wave.
        live.add(h);
        while (live.size() > HITS) live.remove(0);
    }

    /**
     * Fill the hit uniforms; returns the count.
     * Positions are expressed relative to the camera, which avoids
     * float-precision jitter in the shader.
     */
    public int hits(float[] out, class_243 cam, float tickDelta) {
        double now = Frame.time();
        double l = life.d();
        // Expired waves are removed first so they take no slot and are not moved.
        live.removeIf(hit -> now - hit.start > l);
        int n = 0;
        for (Hit h : live) {
            if (n >= HITS) break;
            // ride along with the entity — the wave follows a walking target
            class_1297 e = h.entity;
            // Once method_31481 reports true, the wave stays at its last computed world position
            // until it expires.
            if (e != null && !e.method_31481()) {
                class_243 p = e.method_30950(tickDelta);
                h.x = p.field_1352 + h.ox;
                h.y = p.field_1351 + h.oy;
                h.z = p.field_1350 + h.oz;
            }
            // Each wave fills eight consecutive floats, so out must hold at least HITS times 8,
            // which is 64; wave 2, for example, uses indices 16 to 23.
            int o = n * 8;
            out[o] = (float) (h.x - cam.field_1352);
            out[o + 1] = (float) (h.y - cam.field_1351);
            out[o + 2] = (float) (h.z - cam.field_1350);
            // Slot 3 holds the wave's age in seconds from Frame.time, not a normalised fraction.
            out[o + 3] = (float) (now - h.start);
            out[o + 4] = h.r;
            out[o + 5] = h.g;
            out[o + 6] = h.b;
            out[o + 7] = 1f;
            n++;
        }
        // Waves beyond the count in out are left untouched, so the caller should read only the
        // first n times 8 floats.
        return n;
    }

    /** Secondary wave color as RGB floats. */
    public float[] rgb2() {
        int c = themeColors.on() ? Theme.accent(0.5f) : color2.color();
        Integer flash = hitColor.on() ? HitColor.flashColor() : null;
        // Here a flash is lightened toward white by 0.4 rather than used as is, so the second
        // colour stays distinct from the first.
        if (flash != null) c = Colors.mixWhite(flash, 0.4f);
        return new float[]{((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
    }
}
