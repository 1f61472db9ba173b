/*
 * Marks which living entities get a glass-body effect, and keeps a short list of recent hit
 * impacts that a renderer reads back as a packed float array. onAttack records each qualifying hit
 * with its impact point stored relative to the struck entity, tagged with the frame clock time and
 * a colour. hits() then drops expired impacts, re-anchors the rest to their entity's current
 * position and writes them relative to the camera. tint() and waveRgb2() turn the colour settings
 * into 0..1 RGB triples. onAttack, hits and onDisable share the live list, and onDisable empties
 * it.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Combat;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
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
 * Transparent glass body with outlined edges and refraction.
 */
@Environment(EnvType.CLIENT)
public class GlassOutline extends com.lannevex.wifiVisuals.client.core.module.Module {

    /**
     * Cap on stored impacts, and also the number of 8-float slots hits() may fill, so a caller's
     * array needs at least 64 floats.
     */
    public static final int HITS = 8;

    public final BoolSetting self = add((BoolSetting) new BoolSetting("self", true).section("wifi.section.targets"));

    public final BoolSetting players = add(new BoolSetting("players", true));
    public final BoolSetting mobs = add(new BoolSetting("mobs", false));
    public final BoolSetting targetOnly = add(new BoolSetting("target_only", false));

    public final NumberSetting intensity = add((NumberSetting) new NumberSetting("intensity", 0.75, 0.2, 1.0, 0.05).section("wifi.section.style"));
    public final NumberSetting seeThrough = add(new NumberSetting("see_through", 0.30, 0.0, 0.8, 0.05));
    public final NumberSetting bodyTint = add(new NumberSetting("body_tint", 0.7, 0.0, 1.0, 0.05));
    public final NumberSetting outline = add(new NumberSetting("outline", 0.018, 0.0, 0.08, 0.002));
    public final NumberSetting edge = add(new NumberSetting("edge", 1.0, 0.2, 2.0, 0.05));
    public final NumberSetting refraction = add(new NumberSetting("refraction", 0.5, 0.0, 1.5, 0.05));
    public final NumberSetting shine = add(new NumberSetting("shine", 0.7, 0.0, 2.0, 0.05));
    public final BoolSetting themeColors = add((BoolSetting) new BoolSetting("theme_colors", true).section("wifi.section.colors"));
    public final ColorSetting color = (ColorSetting) add(new ColorSetting("color", 0xFFFFD98A))
            .visibleIf(() -> !themeColors.on());
    public final BoolSetting wave = add((BoolSetting) new BoolSetting("wave", true).section("wifi.section.hits"));
    public final NumberSetting waveReach = (NumberSetting) add(new NumberSetting("wave_reach", 1.4, 0.6, 3.0, 0.1))
            .visibleIf(wave::on);
    public final NumberSetting waveLife = (NumberSetting) add(new NumberSetting("wave_life", 1.2, 0.4, 3.0, 0.1).unit("s"))
            .visibleIf(wave::on);
    public final NumberSetting waveStain = (NumberSetting) add(new NumberSetting("wave_stain", 0.6, 0.0, 1.0, 0.05))
            .visibleIf(wave::on);
    public final BoolSetting waveTheme = (BoolSetting) add(new BoolSetting("wave_theme", true)).visibleIf(wave::on);
    public final ColorSetting waveColor = (ColorSetting) add(new ColorSetting("wave_color", 0xFFFFE7A3))
            .visibleIf(() -> wave.on() && !waveTheme.on());
    public final ColorSetting waveColor2 = (ColorSetting) add(new ColorSetting("wave_color2", 0xFFFF9B3D))
            .visibleIf(() -> wave.on() && !waveTheme.on());

    public GlassOutline() {
        super("glass_outline", Category.ENTITY, "cube_outline");
    }

    /**
     * The checks run in order: target_only overrides every other toggle, then the two mc entities
     * count as self, then class_1657 instances follow the players toggle, and anything else
     * follows mobs.
     */
    public boolean applies(class_1309 e) {
        if (targetOnly.on()) return e == Combat.target(4000L, true);
        if (e == mc.field_1724 || e == mc.method_1560()) return self.on();
        if (e instanceof class_1657) return players.on();
        return mobs.on();
    }

    // ---- impact wave: latest hits ----

    @Environment(EnvType.CLIENT)
    private static final class Hit {
        class_1297 entity;
        double ox, oy, oz;       // impact point relative to entity
        double x, y, z;          // world position, refreshed each frame
        double start;            // start time on the frame clock
        float r, g, b;           // wave colour
    }

    /**
     * Holds the oldest impact first; onAttack appends and trims from the front, and hits() prunes
     * by age.
     */
    private final List<Hit> live = new ArrayList<>();

    @Override
    public void onDisable() {
        live.clear();
    }

    @Override
    public Play preview() {
        return Plays.hits(this);
    }

    @Override
    public void onAttack(class_1297 target) {
        // A hit is only recorded when waves are on and the target is a class_1309 that applies
        // accepts, so filtered entities never get a wave.
        if (!wave.on() || !(target instanceof class_1309 living) || !applies(living)) return;
        class_243 hit;
        // The exact point from mc.field_1765 is used only when it is an entity hit on this very
        // target; otherwise a point is estimated.
        if (mc.field_1765 instanceof class_3966 eHit
                && eHit.method_17782() == target) {
            hit = eHit.method_17784();
        } else {
            // No entity hit result: place the impact on the side facing the camera
            class_243 cam = Scene.preview() ? WorldDraw.camera() : Mc.camPos();
            double cx = target.method_23317();
            // The estimated impact height is 0.62 of method_17682 above method_23318.
            double cy = target.method_23318() + target.method_17682() * 0.62;
            double cz = target.method_23321();
            double dx = cam.field_1352 - cx, dz = cam.field_1350 - cz;
            // The horizontal camera distance is floored at 1e-4 so a camera straight above the
            // target does not divide by zero. Example: dx 3 and dz 4 give len 5, and with rr 0.3
            // the point sits 0.18 and 0.24 from the centre toward the camera.
            double len = Math.max(1.0e-4, Math.sqrt(dx * dx + dz * dz));
            double rr = target.method_17681() * 0.5;
            hit = new class_243(cx + dx / len * rr, cy, cz + dz / len * rr);
        }
        Hit h = new Hit();
        h.entity = target;
        // The offset from the entity is kept so hits() can follow the entity as it moves; x, y and
        // z start at the raw hit point.
        h.ox = hit.field_1352 - target.method_23317();
        h.oy = hit.field_1351 - target.method_23318();
        h.oz = hit.field_1350 - target.method_23321();
        h.x = hit.field_1352;
        h.y = hit.field_1351;
        h.z = hit.field_1350;
        h.start = Frame.time();
        // The hue phase for Theme.mix cycles with time. Start 10 gives 3.7 mod 1 = 0.7, so hits in
        // quick succession feed different values to Theme.mix.
        float ht = (float) ((h.start * 0.37) % 1.0);
        int hc = waveTheme.on() ? Theme.mix(ht) : waveColor.color();
        // Only the three low bytes are read, so the top byte of the colour has no effect.
        h.r = ((hc >> 16) & 0xFF) / 255f;
        h.g = ((hc >> 8) & 0xFF) / 255f;
        h.b = (hc & 0xFF) / 255f;
        // After the add, the loop below removes index 0 until at most HITS remain, so only the
        // newest eight impacts survive.
        live.add(h);
        while (live.size() > HITS) live.remove(0);
    }

    /** Writes up to HITS live impacts into out, relative to the camera. @return count written. */
    public int hits(float[] out, class_243 cam, float tickDelta) {
        double now = Frame.time();
        double life = waveLife.d();
        // Expired impacts are pruned before the wave check, so the list still drains as hits age
        // even while the wave is turned off.
        live.removeIf(h -> now - h.start > life);
        if (!wave.on()) return 0;
        int n = 0;
        for (Hit h : live) {
            if (n >= HITS) break;
            class_1297 e = h.entity;
            // If the entity is null or method_31481 reports it, the last computed world position
            // is reused and the wave stays where the entity was.
            if (e != null && !e.method_31481()) {
                class_243 p = e.method_30950(tickDelta);
                h.x = p.field_1352 + h.ox;
                h.y = p.field_1351 + h.oy;
                h.z = p.field_1350 + h.oz;
            }
            // The slot layout is camera-relative x, y, z, then age on the frame clock, then r, g,
            // b, and a constant 1. Slots past the returned count are left untouched.
            int o = n * 8; // 8 floats per hit
            out[o] = (float) (h.x - cam.field_1352);
            out[o + 1] = (float) (h.y - cam.field_1351);
            out[o + 2] = (float) (h.z - cam.field_1350);
            out[o + 3] = (float) (now - h.start);
            out[o + 4] = h.r;
            out[o + 5] = h.g;
            out[o + 6] = h.b;
            out[o + 7] = 1f;
            n++;
        }
        return n;
    }

    /**
     * Returns the body colour as an RGB triple: the theme accent at 0 when theme_colors is on,
     * otherwise the custom colour. The alpha byte is dropped.
     */
    public float[] tint() {
        return floats(themeColors.on() ? Theme.accent(0f) : color.color());
    }

    /** Secondary impact-wave hue; theme mode uses the theme accent at 0.5. */
    public float[] waveRgb2() {
        return floats(waveTheme.on() ? Theme.accent(0.5f) : waveColor2.color());
    }

    /**
     * Unpacks the bytes at shifts 16, 8 and 0 of c into 0..1 floats.
     */
    private static float[] floats(int c) {
        return new float[]{((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
    }
}
