/*
 * Draws two timed kill animations as shapes whose draw() receives the elapsed time t. Each
 * constructor captures the victim's body, scale s and ground position, and drawScene then picks
 * what to draw from t alone. One-shot effects such as the camera shake, particle bursts, smoke and
 * flashes fire through boolean flags the first time t passes their cue. The victim's vertex
 * consumer is requested only while the victim is still shown, and null is passed after that.
 * Particles draw from one shared Random, while the orbital glitch uses a Random seeded from t.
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

/** The two long finishers: an orbital strike and a reaper that takes the victim's soul. */
@Environment(EnvType.CLIENT)
final class KillFinales {
    /**
     * Shared by every instance and unseeded, so particle scatter differs each run; only the glitch
     * uses its own seeded Random.
     */
    private static final Random R = new Random();
    private static final class_243 UP = new class_243(0, 1, 0);

    private KillFinales() {
    }

    /** A flat ring of n segments on the plane at c.y. */
    private static void circle(Shapes.Ctx ctx, class_243 c, double r, float w, int n, double turn, int color) {
        // n = 32 gives chords each spanning 2π/32, about 0.196 rad; adjacent chords share end
        // points so the ring closes, and turn rotates the whole ring, which is how callers spin
        // it.
        for (int i = 0; i < n; i++) {
            double a = turn + i * Math.PI * 2 / n, b = turn + (i + 1) * Math.PI * 2 / n;
            ctx.groundLine(c.field_1352 + Math.cos(a) * r, c.field_1350 + Math.sin(a) * r,
                    c.field_1352 + Math.cos(b) * r, c.field_1350 + Math.sin(b) * r, c.field_1351, w, w, color, color);
        }
    }

    /**
     * A target ring locks on while beeping (the cues run 0 to 0.94 s), the beam strikes at STRIKE,
     * vaporises the victim from the feet up, holds until STRIKE + HOLD (glitching from 2.10 s),
     * then shuts and leaves a cooling scorch.
     */
    @Environment(EnvType.CLIENT)
    static final class Orbital extends Shapes.Shape {
        static final float STRIKE = 1.0f, HOLD = 1.3f;
        /**
         * Must stay ascending: charge() walks it forward to find the latest beep, and its last
         * entry ends the lock-on window.
         */
        static final float[] BEEPS = {0f, 0.30f, 0.52f, 0.68f, 0.80f, 0.88f, 0.94f};
        private static final float GLITCH = 2.10f, DUR = 3.2f;

        private final KillVoxels.Kill kill;
        private final Voxels.Body body;
        private final KillVictim victim;
        private final class_243 feet;
        private final float s, radius;
        private final int ring, beam;
        /**
         * drawScene runs every frame, so these make the strike burst and the closing smoke fire
         * once each.
         */
        private boolean struck, shut;

        Orbital(KillVoxels.Kill kill, int ring, int beam, KillPlayerSkin skin) {
            super(DUR);
            this.kill = kill;
            this.ring = ring;
            this.beam = beam;
            body = kill.body();
            victim = new KillVictim(body, skin);
            s = kill.s();
            feet = new class_243(body.origin.field_1352, KillVoxels.ground(kill.pos()) + 0.02, body.origin.field_1350);
            // A kill.w() of 0.5 gives 0.8, raised to the 0.9 floor, while 0.75 gives 1.2; the
            // result is then scaled by s.
            radius = Math.max(0.9f, kill.w() * 1.6f) * s;
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float t, float progress) {
            // After STRIKE + 0.4 s the vaporised victim is no longer drawn, so no vertex consumer
            // is requested and null is passed on.
            drawScene(ctx, t < STRIKE + 0.4f ? victim.vertices(ctx) : null, t);
        }

        void drawScene(Shapes.Ctx ctx, class_4588 vc, float t) {
            if (t >= DUR) return;
            if (t < STRIKE) {
                charge(ctx, vc, t);
                return;
            }
            if (!struck) {
                struck = true;
                strike();
            }
            float end = STRIKE + HOLD;
            // open widens the column just after the strike and close narrows it just after end;
            // column() gets radius * 0.55 * open * (1 - close), so it is zero both before opening
            // and once shut.
            float open = Easing.outCubic(KillVoxels.range(t, STRIKE, STRIKE + 0.12f));
            float close = Easing.smooth(KillVoxels.range(t, end, end + 0.18f));
            float vap = KillVoxels.range(t, STRIKE, STRIKE + 0.4f);
            if (vap < 1f) {
                // Burnt away from the feet up, lifting slightly with its arms thrown up.
                victim.draw(ctx, vc, body.origin.method_1031(0, 0.25 * s * vap, 0), 1f, 0f, 0.2f * vap, 0f, 0.9f,
                        body.origin.field_1351 + body.height * 1.1 * vap, 1f - 0.5f * vap, Colors.lerp(-1, beam, 0.6f + 0.4f * vap));
            }
            if (close < 1f) column(ctx, t, radius * 0.55f * open * (1f - close));
            KillStormFlash.wave(ctx, feet, t - STRIKE, 0.8f, 3.4f * s, ring, 0.3f);
            // Ten smoke puffs rise from a square about radius wide around the feet, once, as the
            // beam shuts.
            if (t >= end && !shut) {
                shut = true;
                for (int i = 0; i < 10; i++) {
                    Fx.spawn().at(feet.field_1352 + (R.nextDouble() - 0.5) * radius, feet.field_1351 + 0.1, feet.field_1350 + (R.nextDouble() - 0.5) * radius)
                            .vel(0, 0.6 + R.nextDouble() * 0.6, 0).drag(0.96f).sprite(Sprite.SMOKE).additive(false)
                            .size(0.3f * s, 0.9f * s).life(1.2f + R.nextFloat() * 0.5f).color(0xB0303236).fade(0.1f, 0.7f);
                }
            }
            KillStormFlash.embers(ctx, feet, t - end, s * 1.1f, ring, 24, 0f);
            // The scorch cools from the beam colour to nothing by the end.
            float cool = 1f - KillVoxels.range(t, end, DUR);
            ctx.flat(Sprite.RING, feet.field_1352, feet.field_1351 + 0.01, feet.field_1350, radius * 2.2f, t, Colors.fade(beam, 0.55f * cool));
            ctx.flat(Sprite.GLOW, feet.field_1352, feet.field_1351 + 0.01, feet.field_1350, radius * 1.6f, 0f, Colors.fade(ring, 0.5f * cool));
        }

        /** Lock-on: the ring tightens and flashes on every beep; a faint guide beam thickens. */
        private void charge(Shapes.Ctx ctx, class_4588 vc, float t) {
            // c is the lock-on progress across the beeps, reaching 1 at the last one, 0.94 s.
            float c = KillVoxels.range(t, 0f, BEEPS[BEEPS.length - 1]);
            // At t = 0.6 the loop below stops at b = 2, since BEEPS[2] = 0.52 has passed but
            // BEEPS[3] = 0.68 has not; after 0.94 s b stays 6 until the strike.
            int b = 0;
            while (b + 1 < BEEPS.length && BEEPS[b + 1] <= t) b++;
            // Right at a beep blink is 1; 0.08 s later it is exp(-0.8), about 0.45, so every beep
            // flashes and then decays.
            float blink = (float) Math.exp(-(t - BEEPS[b]) * 10f);
            // The ring shrinks from 1.9 radii at c = 0 to 1.0 radius at c = 1.
            double r = radius * (1.9 - 0.9 * Easing.outCubic(c));
            double turn = t * (1.5 + 4.0 * c);
            int col = Colors.fade(ring, 0.45f + 0.55f * blink);
            circle(ctx, feet, r, 0.03f * s, 32, turn, col);
            // The inner ring has 8 segments at 0.45 of the radius and turns the other way, 1.7
            // times as fast.
            circle(ctx, feet, r * 0.45, 0.02f * s, 8, -turn * 1.7, Colors.fade(ring, 0.3f + 0.5f * c));
            // Four tapering ticks at right angles point inward from 1.15 r to 0.8 r, turning with
            // the outer ring.
            for (int i = 0; i < 4; i++) {
                double a = turn + i * Math.PI / 2;
                ctx.groundLine(feet.field_1352 + Math.cos(a) * r * 1.15, feet.field_1350 + Math.sin(a) * r * 1.15,
                        feet.field_1352 + Math.cos(a) * r * 0.8, feet.field_1350 + Math.sin(a) * r * 0.8,
                        feet.field_1351, 0.05f * s, 0.01f * s, col, col);
            }
            float w = 0.02f * s * (0.3f + c);
            // A thin guide beam 40 units tall, fading to transparent at the top.
            ctx.ribbon(feet, feet.method_1031(0, 40, 0), w, w, Colors.fade(beam, 0.2f + 0.5f * c * blink), Colors.fade(beam, 0f));
            // Spawns with probability dt * 40 * c per frame, so roughly 40 * c inward-flying
            // sparks a second and none at c = 0.
            if (R.nextFloat() < ctx.dt * 40f * c) {
                double a = R.nextDouble() * Math.PI * 2;
                Fx.spawn().at(feet.field_1352 + Math.cos(a) * r, feet.field_1351 + 0.05, feet.field_1350 + Math.sin(a) * r)
                        .vel(-Math.cos(a) * r * 2, 0.3, -Math.sin(a) * r * 2).drag(0.9f)
                        .sprite(Sprite.DOT).size(0.05f * s, 0f).life(0.4f).color(ring);
            }
            victim.draw(ctx, vc, body.origin, 1f, 0f, 0.12f * c, 0f, 0.25f * c, Double.NEGATIVE_INFINITY, 1f,
                    Colors.lerp(-1, beam, 0.35f * c * blink));
        }

        private void strike() {
            CameraFx.shake(0.95f * kill.shake());
            KillShowcase.impact(feet, body.height, s, beam, true);
            Shapes.add(new Shapes.Ring(feet.method_1031(0, 0.05, 0), UP, 0.3f * s, 3.6f * s, 0.08f * s, 0.8f, beam));
            // The body's own colours fly up the beam.
            for (int i = 0; i < Math.min(body.count, 60); i++) {
                // Picks are random and may repeat; a body with no voxels never enters the loop, so
                // nextInt(0) is never reached.
                int pick = R.nextInt(body.count);
                Fx.spawn().at(body.x[pick], body.y[pick], body.z[pick])
                        .vel((R.nextDouble() - 0.5) * 1.2, 3 + R.nextDouble() * 5, (R.nextDouble() - 0.5) * 1.2)
                        .drag(0.95f).sprite(Sprite.SQUARE).additive(false).size(body.pixel * 1.3f, 0f)
                        .spin(R.nextFloat() * 6f, (R.nextFloat() - 0.5f) * 10f)
                        .life(0.7f + R.nextFloat() * 0.6f).color(body.color[pick]).fade(0f, 0.5f);
            }
        }

        /** The beam column with rings running up it; it stutters once the glitch cue plays. */
        private void column(Shapes.Ctx ctx, float t, float w) {
            double jx = 0, jz = 0;
            if (t >= GLITCH) {
                // Seeded from t * 30, the jitter and the one-in-four dropout change about 30 times
                // a second and stay fixed within each step, which reads as a stutter rather than
                // flicker.
                Random r = new Random((long) (t * 30f));
                if (r.nextFloat() < 0.25f) return;
                jx = (r.nextDouble() - 0.5) * w * 0.8;
                jz = (r.nextDouble() - 0.5) * w * 0.8;
            }
            w *= 1f + 0.08f * (float) Math.sin(t * 40f);
            class_243 base = feet.method_1031(jx, 0, jz);
            // Eight 6-unit segments reach 48 up; the alpha factor falls from 1 at the base to 0.3
            // at the top, since (i + 1) / 8 reaches 1 and 1 - 0.7 = 0.3.
            for (int i = 0; i < 8; i++) {
                class_243 a = base.method_1031(0, i * 6.0, 0), b = base.method_1031(0, (i + 1) * 6.0, 0);
                float fa = 1f - i / 8f * 0.7f, fb = 1f - (i + 1) / 8f * 0.7f;
                ctx.ribbon(a, b, w * 2.6f, w * 2.6f, Colors.fade(beam, 0.3f * fa), Colors.fade(beam, 0.3f * fb));
                ctx.ribbon(a, b, w, w, Colors.fade(Colors.mixWhite(beam, 0.7f), fa), Colors.fade(Colors.mixWhite(beam, 0.7f), fb));
            }
            for (int i = 0; i < 3; i++) {
                // Three rings a third of a cycle apart climb 6 * s and fade as they go, repeating
                // 1.6 times a second.
                float u = (t * 1.6f + i / 3f) % 1f;
                circle(ctx, base.method_1031(0, u * 6 * s, 0), w * 1.6, 0.025f * s, 20, t * 3, Colors.fade(ring, 1f - u));
            }
            ctx.flat(Sprite.GLOW, base.field_1352, base.field_1351 + 0.02, base.field_1350, w * 5f, 0f, Colors.fade(beam, 0.6f));
            // About 50 sparks a second, thrown outward and pulled down by gravity.
            if (R.nextFloat() < ctx.dt * 50f) {
                double a = R.nextDouble() * Math.PI * 2;
                Fx.spawn().at(base.field_1352 + Math.cos(a) * w, base.field_1351 + 0.05, base.field_1350 + Math.sin(a) * w)
                        .vel(Math.cos(a) * 3, 2 + R.nextDouble() * 3, Math.sin(a) * 3).gravity(6f).drag(0.95f)
                        .streak(0.08f).sprite(Sprite.DOT).size(0.04f * s, 0f).life(0.5f).color(Colors.mixWhite(beam, 0.5f));
            }
        }
    }

    /**
     * A reaper rises from a shadow pool behind the victim (0-1 s), summons (0.75 s), winds up
     * and cuts at CUT (sweep cue 1.50, slash 1.63), pulls the soul out from SOUL (2.00 s) into
     * its hand by TAKE, gloats at 3.40 s and sinks back from DIG (3.95 s); the pool closes last.
     */
    @Environment(EnvType.CLIENT)
    static final class Reaper extends Shapes.Shape {
        /**
         * TAKE also ends the victim drawing and is when the soul lands in the hand.
         */
        static final float CUT = 1.63f, SOUL = 2.0f, TAKE = 3.25f, CHEER = 3.4f, DIG = 3.95f;
        private static final float DUR = 4.6f;
        /**
         * Opaque ARGB colours for the reaper's fixed parts; the caller's colour is used for glows,
         * the trail, the pool rim and the soul.
         */
        private static final int ROBE = 0xFF17151D, HOOD = 0xFF0F0E14, VOID = 0xFF040406, POLE = 0xFF3A2C22, BLADE = 0xFFC9D3DA;

        private final KillVoxels.Kill kill;
        private final Voxels.Body body;
        private final KillVictim victim;
        private final class_243 feet, home, front, side;
        private final float s, rs;
        private final int color;
        /**
         * One-shot flags for the cut effects and the hand flash; taken also brightens the eyes
         * afterwards.
         */
        private boolean cut, taken;

        Reaper(KillVoxels.Kill kill, int color, KillPlayerSkin skin) {
            super(DUR);
            this.kill = kill;
            this.color = color;
            body = kill.body();
            victim = new KillVictim(body, skin);
            s = kill.s();
            // The reaper scales with the victim's height but never below s: height 3.6 gives 2 *
            // s, and height 1.8 or less gives s.
            rs = Math.max(1f, body.height / 1.8f) * s;
            feet = new class_243(body.origin.field_1352, KillVoxels.ground(kill.pos()), body.origin.field_1350);
            // It stands behind the victim, seen past it, facing the player.
            home = feet.method_1019(kill.away().method_1021(0.95 * rs));
            // front points from home back toward the feet; side is front turned a quarter turn in
            // the horizontal plane and sets width, shoulders and the cut direction.
            front = kill.away().method_1021(-1);
            side = new class_243(front.field_1350, 0, -front.field_1352);
        }

        @Override
        protected void draw(Shapes.Ctx ctx, float t, float progress) {
            // Victim vertices are needed until TAKE, when the body has faded and the soul has
            // reached the hand.
            drawScene(ctx, t < TAKE ? victim.vertices(ctx) : null, t);
        }

        void drawScene(Shapes.Ctx ctx, class_4588 vc, float t) {
            if (t >= DUR) return;
            // rise lifts the reaper over the first second and sinks it from DIG; pool opens in
            // half a second and closes from 4.2 s to DUR, after the reaper is gone.
            float rise = Easing.outCubic(KillVoxels.range(t, 0f, 1f)) * (1f - Easing.smooth(KillVoxels.range(t, DIG, DIG + 0.5f)));
            float pool = Easing.outCubic(KillVoxels.range(t, 0f, 0.5f)) * (1f - Easing.smooth(KillVoxels.range(t, 4.2f, DUR)));
            drawPool(ctx, t, pool);
            // Scythe angle about the side axis: resting, wound up back, swung through, raised in triumph.
            float swing = 0.25f - 1.15f * Easing.smooth(KillVoxels.range(t, 1.2f, 1.5f)) + 2.8f * Easing.inOutCubic(KillVoxels.range(t, 1.5f, 1.75f))
                    - 1.6f * Easing.smooth(KillVoxels.range(t, 2.2f, 2.6f)) - 0.55f * Easing.outBack(KillVoxels.range(t, CHEER, 3.7f));
            // Once each window completes, swing goes from 0.25 at rest to 0.25 - 1.15 = -0.9 wound
            // up by 1.5 s, -0.9 + 2.8 = 1.9 after the swing at 1.75 s, 0.3 by 2.6 s and -0.25
            // after the cheer, with outBack overshooting on the way.
            if (rise > 0.01f) drawReaper(ctx, t, rise, swing);
            if (t >= CUT && !cut) {
                cut = true;
                CameraFx.shake(0.6f * kill.shake());
                class_243 chest = body.origin.method_1031(0, body.height * 0.6, 0);
                Shapes.add(new Shapes.Slash(chest, side, UP.method_1021(-1), 0.9f * rs, 2.4f, 0.09f * s, 0.35f, color, 0xFFFFFFFF));
                KillShowcase.impact(body.origin, body.height, s, color, true);
            }
            if (t < TAKE) drawVictim(ctx, vc, t);
            if (t >= TAKE && !taken) {
                taken = true;
                // The hand is found from the current rise, which is still 1 at TAKE since sinking
                // starts at DIG.
                class_243 hand = hand(rise, 1);
                Fx.spawn().at(hand.field_1352, hand.field_1351, hand.field_1350).sprite(Sprite.GLOW).size(0.3f * s, 1.4f * s)
                        .life(0.35f).color(color).fade(0f, 1f);
            }
        }

        /** The body stands entranced, drops when cut and fades; its soul rises and drifts to the reaper. */
        private void drawVictim(Shapes.Ctx ctx, class_4588 vc, float t) {
            // trance lifts the body slightly until the cut, fall drops it by 0.3 of its height
            // over 0.35 s, and fade empties it between 2.3 s and 2.9 s.
            float trance = Easing.smooth(KillVoxels.range(t, 0.75f, 1.5f));
            float fall = Easing.inOutCubic(KillVoxels.range(t, CUT, CUT + 0.35f));
            float fade = 1f - KillVoxels.range(t, 2.3f, 2.9f);
            class_243 at = body.origin.method_1031(0, 0.12 * s * trance * (1f - fall) - body.height * 0.3 * fall, 0);
            victim.draw(ctx, vc, at, 1f, 0f, -1.4f * fall, 0.1f * fall, 0.5f * trance * (1f - fall), Double.NEGATIVE_INFINITY,
                    fade, Colors.lerp(-1, fall > 0f ? 0xFF7A7A80 : color, 0.25f * trance + 0.4f * fall));
            if (t < SOUL) return;
            float p = KillVoxels.range(t, SOUL, TAKE);
            float lift = Easing.outCubic(KillVoxels.range(t, SOUL, 2.5f));
            class_243 up = body.origin.method_1031(0, 0.5 * s * lift, 0);
            // The soul lifts 0.5 * s, then eases toward a point 0.3 of the body height below the
            // right hand; hand(1f, 1) matches the drawn hand here because rise is 1 between 1 s
            // and DIG.
            class_243 soul = up.method_35590(hand(1f, 1).method_1031(0, -body.height * 0.3, 0), Easing.inOutCubic(KillVoxels.range(t, 2.5f, TAKE)));
            // p runs from 0 to 1 between SOUL and TAKE, shrinking the soul to 0.3 of its size and
            // its alpha from 0.55 to 0 as 1 - p squared.
            victim.draw(ctx, vc, soul, 1f - 0.7f * p, p * 6f, 0f, 0.1f * (float) Math.sin(t * 5), 0.8f, Double.NEGATIVE_INFINITY,
                    0.55f * (1f - p * p), color);
            if (R.nextFloat() < ctx.dt * 30f) {
                Fx.spawn().at(soul.field_1352, soul.field_1351 + body.height * 0.4 * (1f - p), soul.field_1350)
                        .vel((R.nextDouble() - 0.5) * 0.4, 0.5, (R.nextDouble() - 0.5) * 0.4).drag(0.94f)
                        .sprite(Sprite.WISP).size(0.18f * s, 0f).life(0.7f).color(color).fade(0.1f, 0.6f);
            }
        }

        /** Right (1) or left (-1) hand at shoulder height, forward of the body. */
        private class_243 hand(float rise, int at) {
            // With rise 1 the right hand sits 0.38 rs to the side, 0.35 rs forward and 1.45 rs up
            // from home.
            return base(rise).method_1019(side.method_1021(0.38 * rs * at)).method_1019(front.method_1021(0.35 * rs)).method_1031(0, 1.45 * rs, 0);
        }

        private class_243 base(float rise) {
            // rise 0 puts the reaper 2.2 rs below home, fully under the pool; rise 1 puts it at
            // home.
            return home.method_1031(0, -(1f - rise) * 2.2 * rs, 0);
        }

        /** Robe layers, hood with glowing eyes, sleeves and the scythe, all rising out of the pool. */
        private void drawReaper(Shapes.Ctx ctx, float t, float rise, float swing) {
            class_243 base = base(rise);
            // Opacity is full once rise reaches two thirds, so the reaper is solid before it has
            // fully risen.
            float a = Math.min(1f, rise * 1.5f);
            // A bob of up to 0.05 rs following |sin(9t)| after CHEER, fading out by DIG.
            float cheer = t > CHEER ? (float) Math.abs(Math.sin((t - CHEER) * 9f)) * 0.05f * (1f - KillVoxels.range(t, 3.8f, DIG)) : 0f;
            // Six robe boxes stand 0.3 rs apart from 0.15 rs up, narrowing from 0.36 to 0.21 rs
            // half width, each swaying out of phase; the top one is tinted 15 percent toward the
            // colour.
            for (int i = 0; i < 6; i++) {
                double sway = Math.sin(t * 2 + i) * 0.03 * rs;
                float hw = (0.36f - i * 0.03f) * rs;
                box(ctx, base.method_1019(side.method_1021(sway)).method_1031(0, (0.15 + i * 0.3 + cheer) * rs, 0), hw, 0.15f * rs, 0.24f * rs,
                        Colors.fade(i == 5 ? Colors.lerp(ROBE, color, 0.15f) : ROBE, a));
            }
            class_243 head = base.method_1031(0, (1.95 + cheer) * rs, 0);
            box(ctx, head, 0.22f * rs, 0.24f * rs, 0.22f * rs, Colors.fade(HOOD, a));
            // A dark face opening 0.2 rs in front of the hood centre, with the eyes just ahead of
            // it at 0.24 rs.
            box(ctx, head.method_1019(front.method_1021(0.2 * rs)), 0.13f * rs, 0.14f * rs, 0.03f * rs, Colors.fade(VOID, a));
            // After the take the glare rises by up to 0.6 and settles back by CHEER + 0.3.
            float glare = 0.8f + 0.2f * (float) Math.sin(t * 11f) + (taken ? 0.6f * (1f - KillVoxels.range(t, TAKE, CHEER + 0.3f)) : 0f);
            for (int e = -1; e <= 1; e += 2) {
                class_243 eye = head.method_1019(front.method_1021(0.24 * rs)).method_1019(side.method_1021(0.06 * rs * e)).method_1031(0, 0.02 * rs, 0);
                ctx.sprite(Sprite.GLOW, eye.field_1352, eye.field_1351, eye.field_1350, 0.16f * rs * glare, 0f, Colors.fade(color, a * 0.8f));
                ctx.sprite(Sprite.CORE, eye.field_1352, eye.field_1351, eye.field_1350, 0.05f * rs, 0f, Colors.fade(0xFFFFFFFF, a));
            }
            for (int at = -1; at <= 1; at += 2) {
                class_243 shoulder = base.method_1019(side.method_1021(0.36 * rs * at)).method_1031(0, 1.65 * rs, 0);
                ctx.ribbon(shoulder, hand(rise, at), 0.14f * rs, 0.09f * rs, Colors.fade(ROBE, a), Colors.fade(ROBE, a));
            }
            scythe(ctx, hand(rise, 1), swing, a, t);
        }

        /** Pole through the right hand at the swing angle, curved blade at its top, a trail while it swings. */
        private void scythe(Shapes.Ctx ctx, class_243 hand, float swing, float a, float t) {
            // The pole runs from 0.9 rs behind the hand to 1.5 rs beyond it along dir(swing); the
            // blade grows from top in 8 segments.
            class_243 d = dir(swing);
            class_243 top = hand.method_1019(d.method_1021(1.5 * rs));
            ctx.ribbon(hand.method_1019(d.method_1021(-0.9 * rs)), top, 0.05f * rs, 0.05f * rs, Colors.fade(POLE, a), Colors.fade(POLE, a));
            class_243 prev = top;
            for (int j = 1; j <= 8; j++) {
                float u = j / 8f;
                class_243 p = blade(top, swing, u);
                // w0 uses u - 0.125, the previous segment's u, so widths meet at shared points,
                // tapering from about 0.12 rs near the pole to 0.01 at the tip.
                float w0 = 0.12f * rs * (1f - (u - 0.125f)) + 0.01f, w1 = 0.12f * rs * (1f - u) + 0.01f;
                ctx.ribbon(prev, p, w0 * 2.2f, w1 * 2.2f, Colors.fade(color, 0.3f * a), Colors.fade(color, 0.3f * a));
                ctx.ribbon(prev, p, w0, w1, Colors.fade(BLADE, a), Colors.fade(Colors.mixWhite(BLADE, 0.5f), a));
                prev = p;
            }
            if (t > 1.5f && t < 1.85f) {
                // The tip's recent path, traced back over the last 0.12 s of the swing.
                class_243 last = null;
                for (int k = 0; k <= 6; k++) {
                    float back = 2.8f * Easing.inOutCubic(KillVoxels.range(t - k * 0.02f, 1.5f, 1.75f));
                    // Only the wind-up and swing terms of the swing curve are rebuilt here; the
                    // later terms are still zero before 2.2 s, so ang matches the drawn angle at
                    // each earlier moment.
                    float ang = 0.25f - 1.15f + back;
                    class_243 tip = blade(hand.method_1019(dir(ang).method_1021(1.5 * rs)), ang, 1f);
                    if (last != null) ctx.ribbon(last, tip, 0.18f * rs * (1f - k / 7f), 0.18f * rs * (1f - (k - 1) / 7f),
                            Colors.fade(color, 0.7f * (1f - k / 7f)), Colors.fade(color, 0.7f * (1f - (k - 1) / 7f)));
                    last = tip;
                }
            }
        }

        private class_243 dir(float swing) {
            // swing 0 points straight up and π/2 along front, tilting the pole within the plane of
            // UP and front.
            return UP.method_1021(Math.cos(swing)).method_1019(front.method_1021(Math.sin(swing)));
        }

        private class_243 blade(class_243 top, float swing, float u) {
            // out is dir turned a quarter turn forward, so at swing 0 it equals front; the point
            // goes 1.1 rs * u along it and curls back 0.35 rs * u squared along the pole, which
            // gives the blade its hook.
            class_243 out = front.method_1021(Math.cos(swing)).method_1019(UP.method_1021(-Math.sin(swing)));
            return top.method_1019(out.method_1021(1.1 * rs * u)).method_1019(dir(swing).method_1021(-0.35 * rs * u * u));
        }

        /** A dark pool on the ground with a coloured rim and rising wisps. */
        private void drawPool(Shapes.Ctx ctx, float t, float pool) {
            if (pool <= 0.01f) return;
            double y = home.field_1351 + 0.02;
            float r = 0.85f * rs * pool;
            // The layers are offset 0.005 apart in height: the disc lowest, then the ring sprite,
            // then the drawn rim turning with -t.
            ctx.solidFlat(Sprite.DISC, home.field_1352, y, home.field_1350, r * 2f, 0f, Colors.fade(VOID, 0.85f));
            ctx.flat(Sprite.RING, home.field_1352, y + 0.005, home.field_1350, r * 2.2f, t * 0.6f, Colors.fade(color, 0.6f));
            circle(ctx, new class_243(home.field_1352, y + 0.01, home.field_1350), r, 0.025f * s, 24, -t, Colors.fade(color, 0.5f));
            if (R.nextFloat() < ctx.dt * 20f) {
                double a = R.nextDouble() * Math.PI * 2, d = R.nextDouble() * r;
                Fx.spawn().at(home.field_1352 + Math.cos(a) * d, y, home.field_1350 + Math.sin(a) * d)
                        .vel(0, 0.8 + R.nextDouble(), 0).drag(0.95f).sprite(Sprite.WISP).size(0.15f * s, 0.3f * s)
                        .life(0.9f).color(color).fade(0.1f, 0.7f);
            }
        }

        /** An upright box facing the player: half sizes along side, up and front. */
        private void box(Shapes.Ctx ctx, class_243 c, float hx, float hy, float hz, int color) {
            // The three vectors are half axes: side scaled by hx, straight up by hy and front by
            // hz.
            ctx.cube(c.field_1352, c.field_1351, c.field_1350,
                    (float) side.field_1352 * hx, 0f, (float) side.field_1350 * hx,
                    0f, hy, 0f,
                    (float) front.field_1352 * hz, 0f, (float) front.field_1350 * hz, color);
        }
    }
}
