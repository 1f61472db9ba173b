/*
 * Plays a tornado kill effect on a captured victim for DUR seconds. Dust arcs gather on the
 * ground, and helical strands and orbiting debris grow into a funnel. The victim is lifted and
 * spun up the funnel until BURST. Then blowOut flings the body's voxels and puffs of wind outward
 * while the funnel scatters and fades. draw passes the skin's vertex consumer to drawScene only
 * before BURST. drawScene works out every phase from t alone, using KillVoxels.range and easing
 * curves. The whirled and burst latches make the shake and the blow-out fire once each, even
 * though drawScene runs every frame.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_4588;

/**
 * Wind gathers at the feet, a funnel forms at WHIRL (the whirl cue) and lifts the victim
 * spinning up its axis, then at BURST (the wind-burst cue) it blows apart and throws the body's
 * voxels outward; the strands and debris scatter and fade.
 */
@Environment(EnvType.CLIENT)
final class KillStormTornado extends Shapes.Shape {
    /**
     * WHIRL and BURST are times in seconds from the start and are visible to the package; DUR ends
     * the effect.
     */
    static final float WHIRL = 0.43f, BURST = 2.04f;
    private static final float DUR = 3.0f;
    private static final int STRANDS = 7, DEBRIS = 18;
    private static final int WIND = 0xFFB9C2CC, DIRT = 0xFF6B5A48;
    /**
     * Shared and unseeded, used only for per-frame particle jitter; the debris layout comes from
     * seed instead.
     */
    private static final Random R = new Random();

    private final KillVoxels.Kill kill;
    private final Voxels.Body body;
    private final KillVictim victim;
    private final class_243 base;
    private final float s, height;
    private final int tone;
    /**
     * One value in [0, 1) per debris piece, fixed in the constructor.
     */
    private final float[] seed = new float[DEBRIS];
    /**
     * One-shot latches for the light shake at WHIRL and the blow-out at BURST.
     */
    private boolean whirled, burst;

    KillStormTornado(KillVoxels.Kill kill, KillPlayerSkin skin) {
        super(DUR);
        this.kill = kill;
        body = kill.body();
        victim = new KillVictim(body, skin);
        s = kill.s();
        // The funnel stands on the ground found under the kill position, in the column of the
        // body's origin, so it sits on the floor even when the victim died in the air.
        base = new class_243(body.origin.field_1352, KillVoxels.ground(kill.pos()), body.origin.field_1350);
        // Funnel height grows with the body; for example body.height 1.8 at s 1 gives (3.2 + 1.8)
        // * 1 = 5.0.
        height = (3.2f + body.height) * s;
        // The wind grey is pulled 35% toward the victim's c0; strands, the flash wave, the victim
        // tint and the burst all use it.
        tone = Colors.lerp(WIND, kill.c0(), 0.35f);
        // Seeded from the base x and z, so the same spot always yields the same debris layout.
        Random r = new Random(Double.doubleToLongBits(base.field_1352 * 13.3 + base.field_1350 * 71.9));
        for (int i = 0; i < DEBRIS; i++) seed[i] = r.nextFloat();
    }

    @Override
    protected void draw(Shapes.Ctx ctx, float t, float progress) {
        // After BURST the victim is no longer drawn, so no vertex consumer is fetched and null is
        // passed.
        drawScene(ctx, t < BURST ? victim.vertices(ctx) : null, t);
    }

    void drawScene(Shapes.Ctx ctx, class_4588 vc, float t) {
        if (t >= DUR) return;
        if (t >= WHIRL && !whirled) {
            whirled = true;
            CameraFx.shake(0.2f * kill.shake());
        }
        if (t >= BURST && !burst) {
            burst = true;
            blowOut();
        }
        // Phase weights from t: gather eases over 0..WHIRL, form over 0.2..0.9 s, scatter over
        // BURST..BURST+0.55, and fade drops 1 to 0 over BURST..BURST+0.6. For example at t = 2.34,
        // fade = 1 - 0.30 / 0.6 = 0.5.
        float gather = Easing.smooth(KillVoxels.range(t, 0f, WHIRL));
        float form = Easing.outCubic(KillVoxels.range(t, 0.2f, 0.9f));
        float scatter = Easing.outCubic(KillVoxels.range(t, BURST, BURST + 0.55f));
        float fade = 1f - KillVoxels.range(t, BURST, BURST + 0.6f);
        // Swirl strength follows gather, then falls off linearly from BURST to DUR.
        swirl(ctx, t, gather * (1f - KillVoxels.range(t, BURST, DUR)));
        // Once fully faded after the burst, strands and debris are skipped.
        if (fade > 0f) {
            strands(ctx, t, form, scatter, fade);
            debris(ctx, t, form, scatter, fade);
        }
        // Passes the time since the burst, so the wave is keyed to BURST.
        KillStormFlash.wave(ctx, base, t - BURST, 0.75f, 3.6f * s, tone, 0.2f);
        if (t < BURST) {
            // lift goes 0 to 1 between WHIRL and BURST. The victim rises to half the funnel height
            // while circling the axis at up to 0.3 * s, at 5 radians per second.
            float lift = Easing.smooth(KillVoxels.range(t, WHIRL, BURST));
            double orbit = t * 5.0;
            class_243 at = base.method_1031(Math.cos(orbit) * 0.3 * s * lift, lift * height * 0.5, Math.sin(orbit) * 0.3 * s * lift);
            // The spin angle is 9 * (t - WHIRL)^1.6, so rotation speeds up over time; it is 0
            // before WHIRL and 9 rad one second after it.
            float spin = 9f * (float) Math.pow(Math.max(0f, t - WHIRL), 1.6f);
            // clipY is negative infinity, so nothing is cut away. The wobble pitch and roll scale
            // with lift, and the tint moves from white up to 20% toward tone.
            victim.draw(ctx, vc, at, 1f, spin, 0.5f * (float) Math.sin(t * 5f) * lift,
                    0.6f * (float) Math.sin(t * 3.7f) * lift, lift, Double.NEGATIVE_INFINITY, 1f, Colors.lerp(-1, tone, 0.2f * lift));
        }
    }

    /** Dust arcs circling in on the ground. */
    private void swirl(Shapes.Ctx ctx, float t, float a) {
        // Skips all drawing and spawning while the strength is negligible.
        if (a <= 0.01f) return;
        for (int i = 0; i < 5; i++) {
            // Five arcs, each 1.6 rad long, with radius growing by index. The factor 1.4 - 0.4a
            // shrinks from 1.4 to 1.0 as a rises, so the arcs draw inward. Inner arcs turn faster,
            // at 6 - 0.6i rad/s.
            double r = (0.6 + i * 0.35) * s * (1.4 - 0.4 * a);
            double from = -t * (6 - i * 0.6) + i * 1.3;
            double to = from + 1.6;
            int c = Colors.fade(DIRT, 0.55f * a);
            ctx.groundLine(base.field_1352 + Math.cos(from) * r, base.field_1350 + Math.sin(from) * r,
                    base.field_1352 + Math.cos(to) * r, base.field_1350 + Math.sin(to) * r, base.field_1351 + 0.02, 0.04f * s, 0.01f * s, c, c);
        }
        // The chance scales with frame time, giving about 25 * a dust puffs per second whatever
        // the frame rate. The (-sin, cos) velocity is tangent to the circle, so the dust whirls
        // around as it rises.
        if (R.nextFloat() < ctx.dt * 25f * a) {
            double ang = R.nextDouble() * Math.PI * 2, r = (0.5 + R.nextDouble() * 1.3) * s;
            Fx.spawn().at(base.field_1352 + Math.cos(ang) * r, base.field_1351 + 0.1, base.field_1350 + Math.sin(ang) * r)
                    .vel(-Math.sin(ang) * 3 * s, 0.8 + R.nextDouble() * 1.5, Math.cos(ang) * 3 * s).drag(0.92f)
                    .sprite(Sprite.SMOKE).additive(false).size(0.2f * s, 0.6f * s).life(0.8f).color(Colors.fade(DIRT, 0.5f)).fade(0.1f, 0.7f);
        }
    }

    /** Helical strands widening upward; at the burst they fly wide and fade. */
    private void strands(Shapes.Ctx ctx, float t, float form, float scatter, float fade) {
        if (form <= 0.01f) return;
        for (int k = 0; k < STRANDS; k++) {
            class_243 prev = null;
            float pw = 0f;
            // 17 points per strand, with u from 0 at the ground to 1 at the top. Radius grows from
            // 0.25s to 1.6s along u^1.6 and up to fourfold with scatter. Height scales with form,
            // so the funnel grows up out of the ground.
            for (int j = 0; j <= 16; j++) {
                float u = j / 16f;
                double r = (0.25 + 1.35 * Math.pow(u, 1.6)) * s * (1f + 3f * scatter);
                // Strands are spaced evenly around the circle and twist 3 rad from bottom to top;
                // higher points turn faster.
                double ang = t * (7 + 3 * u) + k * Math.PI * 2 / STRANDS + u * 3;
                class_243 p = base.method_1031(Math.cos(ang) * r, u * height * form, Math.sin(ang) * r);
                float w = 0.05f * s * (0.5f + u);
                // The first point only seeds prev; each later point draws the segment from it,
                // tapering from the previous width to the current one.
                if (prev != null) {
                    int c = Colors.fade(tone, (0.25f + 0.45f * u) * fade * form);
                    // A ribbon 2.5 times wider at 35% opacity, drawn under the core, acts as a
                    // halo.
                    ctx.ribbon(prev, p, pw * 2.5f, w * 2.5f, Colors.fade(c, 0.35f), Colors.fade(c, 0.35f));
                    ctx.ribbon(prev, p, pw, w, c, c);
                }
                prev = p;
                pw = w;
            }
        }
    }

    /** Bits of dirt and the victim's colours orbiting the funnel; thrown outward at the burst. */
    private void debris(Shapes.Ctx ctx, float t, float form, float scatter, float fade) {
        for (int i = 0; i < DEBRIS; i++) {
            float u = seed[i];
            // Pieces orbit at 0.35s to 1.55s while the funnel forms, then are pushed up to 5s
            // farther out by scatter.
            double r = (0.35 + 1.2 * u) * s * form + 5.0 * s * scatter;
            double ang = t * (5 + 4 * (1 - u)) + i * 2.399963;
            // Height cycles between 10% and 90% of the funnel, driven by the seed and slowly by
            // time. After the burst it drops by 2.5 * scatter^2, and the cube call keeps it 5 cm
            // above the ground.
            double y = base.field_1351 + height * form * (0.1 + 0.8 * ((u * 7 + t * 0.3) % 1f)) - 2.5 * scatter * scatter;
            // Every third piece takes a victim colour picked by its seed; u < 1 keeps the index
            // below count, and the count test guards an empty body.
            int c = i % 3 == 0 && body.count > 0 ? body.color[(int) (u * body.count)] : DIRT;
            ctx.cube(base.field_1352 + Math.cos(ang) * r, Math.max(base.field_1351 + 0.05, y), base.field_1350 + Math.sin(ang) * r,
                    (0.04f + 0.05f * u) * s, (float) ang, t * 6f, Colors.fade(c, fade));
        }
    }

    /** The burst: the body's voxels and puffs of wind are flung outward. */
    private void blowOut() {
        CameraFx.shake(0.8f * kill.shake());
        // Burst centre: half the funnel height plus half the body height above the ground.
        class_243 mid = base.method_1031(0, height * 0.5 + body.height * 0.5, 0);
        Shapes.add(new Shapes.Ring(mid, new class_243(0, 1, 0), 0.4f * s, 4.2f * s, 0.1f * s, 0.7f, tone));
        // Up to 90 voxels picked at random, with repeats allowed. Each starts on the centre column
        // at its own height from hy. The loop does not run for an empty body, so nextInt never
        // gets 0.
        for (int i = 0; i < Math.min(body.count, 90); i++) {
            int pick = R.nextInt(body.count);
            double a = R.nextDouble() * Math.PI * 2, v = (3 + R.nextDouble() * 5) * s;
            Fx.spawn().at(mid.field_1352, mid.field_1351 + (body.hy[pick] - 0.5) * body.height, mid.field_1350)
                    .vel(Math.cos(a) * v, 1 + R.nextDouble() * 3, Math.sin(a) * v).gravity(9f).drag(0.96f)
                    .sprite(Sprite.SQUARE).additive(false).size(body.pixel * 1.4f, body.pixel)
                    .spin(R.nextFloat() * 6f, (R.nextFloat() - 0.5f) * 12f)
                    .life(1.0f + R.nextFloat() * 0.6f).color(body.color[pick]).fade(0f, 0.3f);
        }
        // Twelve wind puffs evenly spaced in a horizontal ring, moving straight out.
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI * 2 / 12;
            Fx.spawn().at(mid.field_1352, mid.field_1351, mid.field_1350).vel(Math.cos(a) * 4 * s, 0, Math.sin(a) * 4 * s)
                    .drag(0.9f).sprite(Sprite.PUFF).size(0.4f * s, 1.2f * s).life(0.6f).color(Colors.fade(tone, 0.6f)).fade(0f, 0.8f);
        }
    }
}
