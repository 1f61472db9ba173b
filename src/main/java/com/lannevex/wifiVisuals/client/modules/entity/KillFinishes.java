/*
 * Runs one kill finish as a timed shape; draw forwards to drawScene with the skin's vertex
 * consumer, or null without a skin. The first frame at or after the Kind's strike time triggers
 * strike exactly once, which shakes the camera and, for ragdoll kinds, creates the ragdoll and the
 * crimson cut effects. KO then plays the arcade fall, flash, title and orbiting stars, with dust
 * at the landing. The other kinds show the standing victim until the strike, then advance the
 * ragdoll, reacting once to its landing with dust, shake and sound or a growing blood pool.
 * Everything fades over the last 0.65 s.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Sounds;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Fx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import net.minecraft.class_243;
import net.minecraft.class_4588;

// One kill finish as a Shape: the strike, the victim's fall and the effects
// around it (shake, dust, blood, KO stars and title).
final class KillFinishes extends Shapes.Shape {
    /**
     * strike is the delay in seconds before the hit, duration is the shape's total lifetime, and
     * accent is the default accent color.
     */
    enum Kind {
        RAGDOLL(0.075f, 4.05f, 0xFFCFDEF1),
        KO(0.19f, 3.16f, 0xFFFFCD49),
        CRIMSON(0.23f, 4.05f, 0xFFDF2448);

        final float strike, duration;
        final int accent;

        Kind(float strike, float duration, int accent) {
            this.strike = strike;
            this.duration = duration;
            this.accent = accent;
        }
    }

    /**
     * Air time of the KO fall; it also times the KO landing dust and the start of the orbiting
     * stars.
     */
    private static final float KO_FLIGHT = 0.47f;

    private final KillVoxels.Kill kill;
    private final KillPlayerSkin skin;
    private final Kind kind;
    private final KillVictim standing; // the victim before the strike
    private final KillFall arcadeFall; // only for KO
    private final class_243 feet, front, right;
    private final float s, h, shake;
    private final int accent;
    private final boolean autoSound;

    /**
     * Stays null until strike() runs, and KO never sets it; drawScene reaches it only for other
     * kinds and only after the strike.
     */
    private KillRagdoll ragdoll;
    private class_243 contact;
    private float contactTime;
    private boolean struck;

    KillFinishes(KillVoxels.Kill kill, KillPlayerSkin skin, Kind kind, int accent, boolean autoSound) {
        super(kind.duration);
        this.kill = kill;
        this.skin = skin;
        this.kind = kind;
        this.accent = accent;
        this.autoSound = autoSound;
        s = kill.s();
        h = kill.body().height;
        shake = kill.shake();
        feet = kill.body().origin;
        front = kill.away();
        // A horizontal vector perpendicular to front; for example, front (1, 0, 0) gives right (0,
        // 0, −1).
        right = new class_243(front.field_1350, 0, -front.field_1352);
        standing = new KillVictim(kill.body(), skin);
        // reachBodies 1.02, flight KO_FLIGHT and loftBodies 0.58; KillFall scales reach and loft
        // by the kill's s().
        arcadeFall = kind == Kind.KO ? new KillFall(kill, skin, 1.02f, KO_FLIGHT, 0.58f) : null;
    }

    @Override
    protected void draw(Shapes.Ctx ctx, float t, float dt) {
        drawScene(ctx, skin == null ? null : skin.vertices(ctx), t);
    }

    // Draws the finish at time t with the given vertex consumer
    void drawScene(Shapes.Ctx ctx, class_4588 consumer, float t) {
        if (t >= kind.duration) {
            return;
        }
        float strike = t - kind.strike;
        // Fades from 1 to 0 over the last 0.65 s; for RAGDOLL's 4.05 s that begins at 3.4 s.
        float keep = 1f - smooth(t, kind.duration - 0.65f, kind.duration);
        // The struck latch makes strike() run once, before this frame's drawing needs the ragdoll.
        if (!struck && strike >= 0) {
            struck = true;
            strike();
        }
        if (kind == Kind.KO) {
            // The fall gets the time since the strike, which is negative before it. popFrame eases
            // from 0 to 1 between 0.03 s and the strike time.
            arcadeFall.draw(ctx, consumer, strike, smooth(t, 0.03f, kind.strike), keep);
            knockout(ctx, strike);
            KillKnockout.title(ctx, feet.method_1031(0, h + 0.26 * s, 0), front.method_1021(-1), strike, s, accent);
            // Dust once, when the KO body lands
            if (contact == null && strike >= KO_FLIGHT) {
                // contact also acts as a once-only latch for the landing dust.
                contact = arcadeFall.landing();
                dust(contact);
            }
            return;
        }
        if (strike < 0) {
            // Before the strike the victim still stands
            standing.draw(ctx, consumer, feet, 1f, 0f, 0f, 0f, 0f, Double.NEGATIVE_INFINITY, 1f, 0xFFFFFFFF);
            return;
        }
        // takeLanding is checked every frame; a non-null value is handled as the single landing
        // event.
        ragdoll.advance(strike);
        class_243 landing = ragdoll.takeLanding();
        if (landing != null) {
            contact = landing;
            // Saved so the crimson blood pool's age counts from the landing.
            contactTime = t;
            if (kind == Kind.RAGDOLL) {
                dust(landing);
                CameraFx.shake(0.38f * shake);
                if (autoSound) {
                    Sounds.play(Sounds.vanilla("entity.generic.big_fall"), 0.82f, kill.volume());
                }
            }
        }
        ragdoll.draw(ctx, consumer, keep, 0xFFFFFFFF);
        if (kind == Kind.CRIMSON && contact != null) {
            // Blood pool grows from where the body landed
            KillBlood.pool(ctx, contact, front, t - contactTime, s * 0.84f, keep * 0.75f);
        }
    }

    private void strike() {
        if (kind == Kind.KO) {
            CameraFx.shake(0.86f * shake);
            return;
        }
        // Grows with the kill's s(); for example, s = 1 gives 1.08.
        float ragdollScale = 0.76f + s * 0.32f;
        ragdoll = new KillRagdoll(kill, skin, kind == Kind.CRIMSON, ragdollScale);
        if (kind == Kind.CRIMSON) {
            CameraFx.shake(0.62f * shake);
            KillBlood.cut(feet.method_1031(0, h * 0.58, 0), front.method_1021(-1), -0.54f, s, true);
            // The slash runs diagonally up toward −right at chest height. Its second axis is
            // perpendicular to both front and that direction.
            Shapes.add(new Shapes.Slash(feet.method_1031(0, h * 0.42, 0), right.method_1021(-1).method_1031(0, 0.58, 0).method_1029(),
                    front.method_1036(right.method_1021(-1).method_1031(0, 0.58, 0)).method_1029(),
                    0.89f * s, 2.71f, 0.044f * s, 0.23f, 0xB3FF4262, 0xFFFDB2B7));
        } else {
            CameraFx.shake(0.26f * shake);
        }
    }

    private void dust(class_243 center) {
        // Dust uses a color 72% of the way from the accent toward grey.
        int accentDust = Colors.lerp(accent, 0xFF9F9998, 0.72f);
        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI * 2 / 12;
            class_243 point = center.method_1031(Math.cos(angle) * 0.22 * s, 0.03, Math.sin(angle) * 0.22 * s);
            // Twelve puffs on a ring of radius 0.22·s. Outward speeds cycle through 0.4, 0.75, 1.1
            // and 1.45 (times s), and upward speeds through 0.14, 0.24 and 0.34.
            double speed = (0.4 + i % 4 * 0.35) * s;
            Fx.spawn()
                    .at(point.field_1352, point.field_1351, point.field_1350)
                    .vel(Math.cos(angle) * speed, 0.14 + i % 3 * 0.1, Math.sin(angle) * speed)
                    .drag(0.92f).sprite(Sprite.PUFF).additive(false)
                    .size(0.16f * s, 0.34f * s).life(0.56f)
                    .color(Colors.fade(accentDust, 0.52f))
                    .fade(0.05f, 0.59f);
        }
    }

    // KO effects: a star flash with a ring of sparkles at the head on impact,
    // then stars circling the head of the landed body.
    private void knockout(Shapes.Ctx ctx, float t) {
        // flash is 0 before the strike, holds near 1 until 0.04 s, and eases out by 0.34 s; the
        // star grows as it fades.
        float flash = (1f - smooth(t, 0.04f, 0.34f)) * (t >= 0 ? 1f : 0f);
        if (flash > 0) {
            class_243 head = feet.method_1031(0, h * 0.78, 0);
            ctx.sprite(Sprite.PIXEL_STAR, head.field_1352, head.field_1351, head.field_1350,
                    (0.69f + 0.53f * (1f - flash)) * s, -0.18f, Colors.fade(accent, flash));
            for (int i = 0; i < 8; i++) {
                // Eight sparkles alternating plus and star on an ellipse in the right/up plane,
                // rotated by −0.21 rad and widening as the flash fades.
                double a = i * Math.PI * 2 / 8 - 0.21;
                class_243 orbitPoint = head
                        .method_1019(right.method_1021(Math.cos(a) * (0.38 + 0.54 * (1f - flash)) * s))
                        .method_1031(0, Math.sin(a) * (0.34 + 0.56 * (1f - flash)) * s, 0);
                ctx.sprite(i % 2 == 0 ? Sprite.PIXEL_PLUS : Sprite.PIXEL_STAR,
                        orbitPoint.field_1352, orbitPoint.field_1351, orbitPoint.field_1350,
                        0.19f * s * flash, (float) a,
                        Colors.fade(Colors.mixWhite(accent, 0.37f), flash));
            }
        }
        // The stars fade in between the landing (0.47 s) and 0.72 s, then fade out from 1.88 s to
        // 2.6 s; below 0.02 nothing is drawn.
        float stars = smooth(t, KO_FLIGHT, 0.72f) * (1f - smooth(t, 1.88f, 2.6f));
        if (stars <= 0.02f) {
            return;
        }
        // The star centre is the landing point moved 0.32·h along front and raised by 0.62·s +
        // 0.11·h.
        class_243 koHead = arcadeFall.landing().method_1019(front.method_1021(h * 0.32))
                .method_1031(0, 0.62f * s + 0.11f * h, 0);
        for (int i = 0; i < 5; i++) {
            // Five stars orbit at 4.4 rad/s on a circle of radius 0.42·s in world x and z, bobbing
            // twice per turn.
            double a = i * Math.PI * 2 / 5 + t * 4.4;
            class_243 point = koHead.method_1031(Math.cos(a) * 0.42 * s,
                    Math.sin(a * 2) * 0.09 * s, Math.sin(a) * 0.42 * s);
            ctx.sprite(Sprite.PIXEL_STAR, point.field_1352, point.field_1351, point.field_1350,
                    (0.2f + (i % 2) * 0.05f) * s, (float) a,
                    Colors.fade(i % 2 == 0 ? accent : Colors.mixWhite(accent, 0.46f), stars));
        }
    }

    private static float smooth(float t, float a, float b) {
        // Eases the position of t within [a, b], clamped to 0–1; every call site passes b greater
        // than a.
        return Easing.smooth(Easing.clamp01((t - a) / (b - a)));
    }
}
