/*
 * A module that, on each world frame, picks the combat target (or the preview stage's foe) and
 * eases a visibility value toward 1 or 0. Around the marked body it draws either a ring sliding up
 * and down or three orbiting sparks with trails. last keeps the body after the target is lost so
 * the mark can fade, and is dropped once the fade is under 0.01. Positions are made relative to
 * the camera before going into shared batches, one per mode, each created on first use.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.Combat;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_4588;

/**
 * Marks the current fight target in the world: a glowing ring that climbs up and down its body,
 * or sparks circling it. The mark fades in and out and flashes red while the target is hurt.
 */
@Environment(EnvType.CLIENT)
public class TargetEsp extends Module {
    public final ModeSetting mode = add(new ModeSetting("mode", "ring", "ring", "orbit"));
    public final ColorSetting color = add(new ColorSetting("color", 0xFFFF5F8F, true));
    public final NumberSetting speed = add(new NumberSetting("speed", 1.0, 0.2, 3.0, 0.05));

    /**
     * Static, so every instance shares them; each is created on first use with room for 1 << 14
     * entries.
     */
    private static WorldDraw.Batch bands, sparks;
    /**
     * Visibility, starting hidden and eased toward its goal at rate 8.
     */
    private final Anim show = new Anim(0f, 8f);
    /** The marked body, kept while its mark fades out. */
    private class_1309 last;

    public TargetEsp() {
        super("target_esp", Category.ENTITY, "target");
    }

    @Override
    public String suffix() { return mode.modeName(mode.get()); }

    @Override
    public Play preview() { return Plays.hits(this); }

    @Override
    public void onDisable() {
        // Resets so that re-enabling starts from hidden instead of resuming an old fade.
        last = null;
        show.snap(0f);
    }

    @Override
    public void renderWorld(float tickDelta) {
        // The stage's foe stands in for the fight target in a preview.
        class_1309 t = Stage.previewing() ? Stage.target() : Combat.target(4000L, false);
        // Our own body or a dead target counts as no target.
        if (t != null && (t == Stage.self() || !t.method_5805())) t = null;
        if (t != null) last = t;
        // Returns the eased visibility after moving it toward its goal.
        float a = show.to(t != null ? 1f : 0f);
        if (a < 0.01f) last = null;
        // A removed body draws nothing, although last is only cleared once faded.
        if (last == null || last.method_31481()) return;

        WorldDraw.beginFrame();
        class_243 cam = WorldDraw.camera();
        class_243 p = last.method_30950(tickDelta);
        // Camera-relative coordinates for the batch vertices.
        float x = (float) (p.field_1352 - cam.field_1352);
        float y = (float) (p.field_1351 - cam.field_1351);
        float z = (float) (p.field_1350 - cam.field_1350);
        // Ring radius is 75% of the body width plus 0.12; a width of 0.6 gives 0.57.
        float h = last.method_17682(), r = last.method_17681() * 0.75f + 0.12f;
        double time = Frame.time() * speed.d();
        int c = color.color(0f);
        // A fresh hit (hurt time 10) shows pure red, fading back over half a second.
        if (last.field_6235 > 0) c = Colors.lerp(c, 0xFFFF3B3B, Math.min(1f, last.field_6235 / 10f));
        // Visibility is applied last, so the hurt red fades together with the mark.
        c = Colors.fade(c, a);

        if (mode.is("orbit")) {
            if (sparks == null) sparks = new WorldDraw.Batch(WorldPipelines.FX_ADD_LAYER, 1 << 14);
            class_4588 vc = sparks.begin();
            // Three sparks a third of a turn apart, each trailed by six smaller, fainter copies.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 7; j++) {
                    // Each trail copy lags 0.13 rad behind the one before. Height bobs between 18%
                    // and 82% of the body, with each spark at its own phase.
                    double ang = time * 2.6 + i * Math.PI * 2 / 3 - j * 0.13;
                    float yy = h * (0.5f + 0.32f * (float) Math.sin(ang * 0.65 + i * 2.1));
                    // Trail copies shrink by 11% each and lose 1/7 of their opacity.
                    WorldDraw.billboard(vc, x + (float) Math.cos(ang) * r, y + yy, z + (float) Math.sin(ang) * r,
                        0.2f * (1f - j * 0.11f), 0f, Sprite.GLOW.u0(), Sprite.GLOW.v0(), Sprite.GLOW.u1(),
                        Sprite.GLOW.v1(), Colors.fade(c, 1f - j / 7f));
                }
            }
            // Returns after the orbit so the ring batch is not touched in this mode.
            sparks.draw();
            return;
        }
        if (bands == null) bands = new WorldDraw.Batch(WorldPipelines.COLOR_ADD_LAYER, 1 << 14);
        class_4588 vc = bands.begin();
        // The ring rides feet to head and back; its fading tail points the way it came from.
        float k = 0.5f + 0.5f * (float) Math.sin(time * 2.2);
        float tail = 0.4f * (float) Math.cos(time * 2.2);
        WorldDraw.ringBand(vc, x, y + h * k, z, r, -tail, 0f, 40, Colors.withAlpha(c, 0), Colors.fade(c, 0.55f));
        // A thin full-strength core, 0.015 above and below the ring's centre.
        WorldDraw.ringBand(vc, x, y + h * k, z, r, -0.015f, 0.015f, 40, c, c);
        bands.draw();
    }
}
