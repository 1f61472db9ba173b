/*
 * Plays a 3.1-second death effect: the killed body topples, a pale spirit copy rises out of it,
 * grows wings and a halo, hovers, then launches upward inside a swirling cloud of puffs, glints
 * and feathers. Each frame drawScene fires one-time camera shakes, derives the corpse and spirit
 * poses from the age alone, then draws bodies, wings and cloud. Positions are local offsets turned
 * by viewingYaw and mapped to the world by worldX/worldZ. With a skin the bodies are posable
 * player models; without one, the voxel body is redrawn tinted.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4588;

@Environment(EnvType.CLIENT)
final class KillAscension extends Shapes.Shape {
    /**
     * Phase times in seconds of age: the corpse lands at FALL, the spirit appears at EMERGE, the
     * beat and hover waves are phased from WINGS, and takeoff starts at LIFT.
     */
    static final float FALL = 0.310f;
    static final float EMERGE = 0.340f;
    static final float WINGS = 0.620f;
    static final float LIFT = 1.510f;

    /**
     * The spirit, wings and glow layer are gone by SPIRIT_END; only the corpse fade and the cloud
     * run on toward DURATION.
     */
    private static final float DURATION = 3.100f;
    private static final float SPIRIT_END = 1.980f;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PEARL = 0xFFEAF6FF;
    private static final int ICE = 0xFFC5DBF4;
    private static final int CORPSE = 0xFF918FA2;
    private static final BlockbenchEffectModel MODEL = new BlockbenchEffectModel("ascension");
    /**
     * Index 0 of each wing pair is drawn on the negative side (sign -1), index 1 on the positive
     * side.
     */
    private static final BlockbenchEffectModel.Part[] FEATHERS = {
            MODEL.part("fan_left"), MODEL.part("fan_right")
    };
    private static final BlockbenchEffectModel.Part[] COVERTS = {
            MODEL.part("coverts_left"), MODEL.part("coverts_right")
    };
    private static final BlockbenchEffectModel.Part HALO = MODEL.part("halo");
    private static final BlockbenchEffectModel.Part PUFF = MODEL.part("puff");
    private static final BlockbenchEffectModel.Part GLINT = MODEL.part("glint");
    private static final BlockbenchEffectModel.Part PLUME = MODEL.part("drift_feather");

    private final Voxels.Body body;
    private final class_2960 skin;
    private final KillShowcase.Puppet restingModel;
    private final KillShowcase.Puppet spiritModel;
    private final class_243 origin;
    private final double floor;
    private final double sinYaw;
    private final double cosYaw;
    private final float viewingYaw;
    private final float scale;
    private final float pixel;
    private final float restingHeight;
    private final float shake;
    /**
     * Indexes 0-105 are ground motes starting between about 0.20 and 1.54 s; indexes 106-151 burst
     * at takeoff, starting 1.49-1.87 s.
     */
    private final Mote[] motes = new Mote[152];
    /**
     * Latches so each camera shake fires once although drawScene runs every frame.
     */
    private boolean landed;
    private boolean rose;

    KillAscension(KillVoxels.Kill kill, class_2960 skin, boolean slim) {
        super(DURATION);
        this.body = kill.body();
        this.skin = skin;
        this.restingModel = skin == null ? null : new KillShowcase.Puppet(slim);
        this.spiritModel = skin == null ? null : new KillShowcase.Puppet(slim);
        this.origin = body.origin;
        // A skinned model over a body without its own skin takes its pixel size from body height:
        // a 1.8-block body gives about 0.0586.
        this.pixel = skin != null && body.skin == null
                ? body.height / 30.7f
                : body.pixel;
        // Height relative to a 1.8-block body, clamped to 0.76-1.30, times kill.s(): a 0.9-block
        // body gives 0.5, raised to 0.76.
        this.scale = kill.s() * Math.max(0.76f, Math.min(1.30f, body.height / 1.80f));
        this.shake = kill.shake();
        this.floor = KillVoxels.ground(kill.pos()) + 0.023;
        class_243 away = kill.away();
        // Faces back along the away vector; its sine and cosine are cached for worldX/worldZ.
        this.viewingYaw = (float) Math.atan2(-away.field_1352, -away.field_1350);
        this.sinYaw = Math.sin(viewingYaw);
        this.cosYaw = Math.cos(viewingYaw);
        // Hip height above the floor once lying down: 4.5 pixels, or for a voxel body at least the
        // largest |body.lf| entry plus 0.55 pixel.
        float depth = pixel * 4.5f;
        if (skin == null) {
            for (float local : body.lf) depth = Math.max(depth, Math.abs(local) + pixel * 0.55f);
        }
        this.restingHeight = depth;
        // Seeded from the origin so the same spot yields the same motes; the order of nextFloat
        // calls fixes which draw feeds which field, so reordering them changes every mote.
        Random random = new Random(Double.doubleToLongBits(origin.field_1352 * 13.0 + origin.field_1350 * 53.0));
        for (int i = 0; i < motes.length; i++) {
            boolean takeoff = i >= 106;
            float noise = random.nextFloat();
            // Ground starts climb with index: i=19 is about 0.34 s on the 0.75 slope, i=20 jumps
            // to about 0.44 s, i=105 reaches 1.48 s, each plus up to 0.06 s noise.
            float start = takeoff
                    ? 1.49f + noise * 0.38f
                    : 0.20f + i / 105f * (i < 20 ? 0.75f : 1.28f) + noise * 0.06f;
            float life = takeoff
                    ? 0.63f + random.nextFloat() * 0.79f
                    : 0.38f + random.nextFloat() * 0.51f;
            // Kind 2 (drift feather) only occurs for takeoff indexes divisible by 5; other indexes
            // divisible by 3 are glints, the rest puffs.
            motes[i] = new Mote(
                    random.nextFloat() * (float) (Math.PI * 2),
                    start, life, 0.12f + random.nextFloat() * 0.63f,
                    0.37f + random.nextFloat() * 1.04f, 0.23f + random.nextFloat() * 0.32f,
                    takeoff && i % 5 == 0 ? 2 : i % 3 == 0 ? 1 : 0);
        }
    }

    @Override
    protected void draw(Shapes.Ctx c, float age, float progress) {
        class_4588 models = c.blocks(MODEL.layer());
        class_4588 player = skin == null ? null : c.blocks(Mc.skinLayer(skin));
        // Glow is requested only in the spirit's window, EMERGE to SPIRIT_END, and stays null
        // without a skin.
        class_4588 glow = skin == null || age <= EMERGE || age >= SPIRIT_END
                ? null : c.blocks(Mc.skinGlowLayer(skin));
        drawScene(c, models, player, glow, age);
    }

    void drawScene(Shapes.Ctx c, class_4588 model, class_4588 player,
                   class_4588 glow, float age) {
        // Landing shakes at 0.28 of kill.shake(), takeoff at 0.45; a zero or negative value skips
        // both.
        if (!landed && age >= FALL) {
            landed = true;
            if (shake > 0f) CameraFx.shake(shake * 0.28f);
        }
        if (!rose && age >= LIFT) {
            rose = true;
            if (shake > 0f) CameraFx.shake(shake * 0.45f);
        }

        Pose rest = fallen(age);
        Pose soul = spirit(age);
        class_243 cam = c.cam;
        drawModels(c, player, glow, rest, soul, age);
        if (age > EMERGE && age < SPIRIT_END) drawWings(model, cam, soul, age);
        drawCloud(model, cam, rest, age);
    }

    private Pose fallen(float age) {
        float t = range(age, 0.055f, FALL);
        // t²(1.62 - 0.62t) goes 0 to 1 from rest, giving 0.328 at t = 0.5.
        float fall = t * t * (1.62f - 0.62f * t);
        // Half-sine bounce after landing, peaking at 0.07 scale at age 0.42 and zero outside
        // 0.31-0.53 s.
        float bounce = (float) Math.sin(Math.PI
                * range(age, FALL, 0.530f)) * 0.070f;
        double x = -body.height * 0.290 * fall;
        double z = -body.height * 0.190 * fall;
        double standY = origin.field_1351 + hip();
        double y = standY + (floor + restingHeight - standY) * fall + scale * bounce;
        // The body turns the short way from its own yaw toward viewingYaw + 0.99 and pitches by
        // -1.56 radians, about a quarter turn, as it drops from hip height to floor plus
        // restingHeight.
        float yaw = -body.yaw + angleDelta(-body.yaw, viewingYaw + 0.99f) * fall;
        return new Pose(x, y, z, yaw, -1.560f * fall + bounce * 0.42f, -0.074f * fall);
    }

    private Pose spirit(float age) {
        // The spirit starts from the corpse pose frozen at age 0.45, mid-bounce, so later bouncing
        // does not move it.
        Pose rest = fallen(0.450f);
        float rise = Easing.inOutCubic(range(age, EMERGE, 0.860f));
        float airtime = range(age, LIFT, SPIRIT_END);
        // Takeoff a²(1.15 - 0.15a) ends at 1, where the spirit has climbed 1.85 scale and moved
        // 0.38 scale along local -z.
        float takeoff = airtime * airtime * (1.15f - airtime * 0.15f);
        float hover = (float) Math.sin((age - WINGS) * 10.20f)
                * 0.085f * rise * (1f - airtime);
        double x = rest.x + (0.340 * scale - rest.x) * rise + scale * takeoff * 0.100;
        double z = rest.z + (0.050 * scale - rest.z) * rise - scale * takeoff * 0.380;
        double y = rest.y + (floor + hip() + 0.550 * scale - rest.y) * rise
                + scale * (0.035 + hover + 1.850 * takeoff);
        float turn = rest.yaw + angleDelta(rest.yaw, viewingYaw + 0.100f) * rise + takeoff * 0.130f;
        return new Pose(x, y, z, turn, rest.pitch * (1f - rise) + airtime * 0.30f,
                0.580f * hover + takeoff * -0.180f);
    }

    private void drawModels(Shapes.Ctx c, class_4588 player, class_4588 glow,
                            Pose rest, Pose soul, float age) {
        // Each value ramps 0-1 over its own window: death 0.06-0.31 s, corpse fade 1.94-2.52 s,
        // fade-in 0.34-0.53 s, rise 0.34-0.86 s, spirit fade-out 1.69-1.98 s.
        float death = Easing.outCubic(range(age, 0.060f, FALL));
        float gone = range(age, 1.940f, 2.520f);
        float wake = Easing.outCubic(range(age, EMERGE, 0.530f));
        float rise = range(age, EMERGE, 0.860f);
        float vanish = Easing.inOutCubic(range(age, 1.690f, SPIRIT_END));
        // Without a puppet or skin layer the voxel body is drawn twice: as the corpse, tinted up
        // to 66% toward CORPSE, and as the spirit, 59% toward PEARL.
        if (restingModel == null || player == null) {
            if (gone < 1f) drawMob(c, rest, 1f - gone, CORPSE, death * 0.66f);
            if (age > EMERGE && vanish < 1f)
                drawMob(c, soul, wake * (1f - vanish), PEARL, 0.59f);
            return;
        }
        if (gone < 1f) {
            restingModel.roll[2] = 0.480f * death;
            restingModel.roll[3] = -0.260f * death;
            restingModel.pitch[4] = 0.090f * death;
            restingModel.pitch[0] = 0.110f * death;
            align(restingModel, rest);
            restingModel.look(1f - gone, -1e9, 0f, 0f,
                    Colors.lerp(WHITE, CORPSE, death));
            restingModel.draw(player, null, c.cam);
        }
        if (age > EMERGE && vanish < 1f) {
            // climb ramps over 1.45-1.98 s, pulling the limb angles back as the spirit leaves.
            float climb = range(age, 1.450f, SPIRIT_END);
            float drift = (float) Math.sin((age - WINGS) * 9.50f);
            spiritModel.roll[2] = 0.360f + rise * (0.660f + drift * 0.100f) - climb * 0.760f;
            spiritModel.roll[3] = -0.250f - rise * (0.820f - drift * 0.130f) + climb * 0.710f;
            spiritModel.pitch[2] = 0.500f * (1f - rise) - climb * 0.330f;
            spiritModel.pitch[3] = 0.400f * (1f - rise) - climb * 0.460f;
            spiritModel.pitch[4] = 0.220f * rise + climb * 0.190f;
            spiritModel.pitch[5] = -0.120f * rise + climb * 0.280f;
            spiritModel.pitch[0] = -0.200f * rise - 0.170f * climb;
            align(spiritModel, soul);
            int tint = Colors.lerp(PEARL, WHITE, 0.320f + climb * 0.480f);
            spiritModel.look(wake * (0.790f + 0.120f * rise) * (1f - vanish),
                    -1e9, 0.160f + climb * 0.190f, 0f, tint);
            spiritModel.glowColor(ICE);
            spiritModel.draw(player, glow, c.cam);
        }
    }

    private void align(KillShowcase.Puppet model, Pose pose) {
        // Pose yaw is a world yaw, so forward is built directly from it and the side axis is
        // (-forward.z, 0, forward.x); pose y is hip height, so the root sits hip() lower.
        class_243 forward = new class_243(Math.sin(pose.yaw), 0.0, Math.cos(pose.yaw));
        class_243 root = new class_243(
                worldX(pose.x, pose.z), pose.y - hip(), worldZ(pose.x, pose.z));
        model.rootPitch = -pose.pitch;
        model.rootRoll = -pose.roll;
        model.place(root, new class_243(-forward.field_1350, 0.0, forward.field_1352), forward, pixel, 0.0);
    }

    private void drawMob(Shapes.Ctx c, Pose pose, float alpha, int tint, float blend) {
        EffectBodyPose p = new EffectBodyPose(worldX(pose.x, pose.z), pose.y,
                worldZ(pose.x, pose.z), 0f, hip(), 0f, pose.yaw, pose.pitch, pose.roll);
        for (int i = 0; i < body.count; i++) {
            p.draw(c, body, i, body.pixel * 0.5f,
                    Colors.fade(Colors.lerp(body.color[i], tint, blend), alpha));
        }
    }

    private void drawWings(class_4588 vc, class_243 cam, Pose soul, float age) {
        // Wings fade in over 0.39-0.65 s, unfold over 0.47-0.77 s and fold over 1.65-1.98 s;
        // outside that span nothing, halo included, is drawn.
        float appear = Easing.outCubic(range(age, 0.390f, 0.650f));
        float open = Easing.inOutCubic(range(age, 0.470f, 0.770f));
        float close = Easing.inOutCubic(range(age, 1.650f, SPIRIT_END));
        if (appear == 0f || close == 1f) return;
        // One beat per 0.53 s, scaled by openness; prep is a single bump between 1.35 and 1.64 s
        // that sweeps the wings before takeoff.
        float beat = (float) Math.sin((age - WINGS) * Math.PI * 2.0 / 0.53)
                * open * (1f - close);
        float prep = (float) Math.sin(Math.PI * range(age, 1.350f, 1.640f));
        float size = scale * appear * (1f - close * 0.75f);
        for (int i = 0; i < FEATHERS.length; i++) {
            float sign = i * 2f - 1f;
            float sweep = sign * (0.940f * (1f - open) + beat * 0.230f
                    + prep * 0.550f + close * 0.340f);
            float fan = sign * (0.330f * (1f - open) + beat * 0.120f - prep * 0.190f);
            // With a puppet the joint follows its part 1; otherwise it sits 0.21 scale to the
            // side, 0.17 behind, at 0.49 of body height.
            class_243 joint = spiritModel == null
                    ? new class_243(worldX(soul.x + sign * 0.210 * scale, soul.z - 0.170 * scale),
                    soul.y + 0.490 * body.height,
                    worldZ(soul.x + sign * 0.210 * scale, soul.z - 0.170 * scale))
                    : spiritModel.point(1, -sign * 3.80, 21.70, -3.10);
            FEATHERS[i].draw(vc, cam, joint.field_1352, joint.field_1351, joint.field_1350,
                    soul.yaw + sweep, 0.060f + beat * 0.090f, soul.roll + fan,
                    size, size * 0.970f, WHITE);
            COVERTS[i].draw(vc, cam,
                    joint.field_1352 + Math.sin(soul.yaw) * 0.075 * scale, joint.field_1351 + 0.040 * scale,
                    joint.field_1350 + Math.cos(soul.yaw) * 0.075 * scale,
                    soul.yaw + sweep * 0.800f, 0.090f, soul.roll + fan,
                    size, size, WHITE);
        }
        float haloSize = scale * Easing.outCubic(range(age, 0.440f, 0.750f)) * (1f - close);
        // A halo under 0.023 is skipped.
        if (haloSize < 0.023f) return;
        class_243 crown = spiritModel == null
                ? new class_243(worldX(soul.x, soul.z), soul.y + body.height * 0.720,
                worldZ(soul.x, soul.z))
                : spiritModel.point(0, 0.0, 35.20, 0.0);
        HALO.draw(vc, cam, crown.field_1352, crown.field_1351, crown.field_1350,
                soul.yaw + beat * 0.080f, 0.190f + beat * 0.120f, soul.roll * 0.760f,
                haloSize, haloSize, WHITE);
    }

    private void drawCloud(class_4588 vc, class_243 cam, Pose rest, float age) {
        for (Mote p : motes) {
            float t = (age - p.start) / p.life;
            if (t <= 0f || t >= 1f) continue;
            // Each mote reaches full size in the first ninth of its life, shrinks with 1 - t², and
            // all fade together over the last 0.33 s.
            float open = Math.min(1f, t * 9f);
            float thin = (1f - t * t) * (1f - range(age, 2.770f, DURATION));
            float radius = p.radius * (0.610f + Easing.outCubic(t) * 0.680f);
            // Classed by start, not index, so a late ground mote whose noise lifts its start to
            // 1.49 s or more also counts as takeoff.
            boolean takeoff = p.start >= 1.490f;
            // Motes born before EMERGE circle a point pulled toward the corpse; later ones circle
            // the spirit pose at their birth, frozen at LIFT.
            Pose seed = spirit(Math.min(p.start, LIFT));
            double angle = p.angle + 0.800 * t;
            double x = scale * Math.cos(angle) * radius
                    + (p.start < EMERGE ? rest.x * 0.380 : seed.x * 0.670);
            double z = scale * Math.sin(angle) * radius
                    + (p.start < EMERGE ? rest.z * 0.310 : seed.z * 0.480);
            double y = floor + scale * (0.080 + (takeoff ? 0.300 + p.height * 0.440 : 0.0)
                    + p.height * (0.380 * t + 0.480 * t * t));
            float size = scale * p.size * (takeoff ? 0.770f : 1f) * open * thin;
            if (size < 0.022f) continue;
            BlockbenchEffectModel.Part part = p.kind == 0 ? PUFF : p.kind == 1 ? GLINT : PLUME;
            int tint = Colors.lerp(WHITE, ICE, t * (p.kind == 1 ? 0.390f : 0.210f));
            double wx = worldX(x, z);
            double wz = worldZ(x, z);
            float facing = (float) Math.atan2(cam.field_1352 - wx, cam.field_1350 - wz);
            part.draw(vc, cam, wx, y, wz, facing,
                    0f, (float) (p.angle * 0.520 + t * 1.190), size, size, tint);
        }
        // Ten trail pieces follow the spirit during 1.46-2.04 s.
        float lift = range(age, 1.460f, 2.040f);
        if (lift == 0f || lift == 1f) return;
        for (int i = 0; i < 10; i++) {
            float t = (i + 0.5f) / 10f;
            // Each piece samples the spirit 0.056 to 0.344 s in the past, capped at SPIRIT_END.
            Pose trailing = spirit(Math.min(SPIRIT_END, age - 0.040f - t * 0.320f));
            // 2.39996 radians is the golden angle, so successive pieces never line up.
            double angle = i * 2.39996323 + lift * 3.40;
            double x = trailing.x + Math.cos(angle) * scale * (0.140 + 0.390 * t);
            double z = trailing.z + Math.sin(angle) * scale * (0.140 + 0.390 * t);
            double y = Math.max(floor + 0.080,
                    trailing.y - hip() + scale * (0.360 - t * 0.810));
            float size = scale * (0.220f + 0.340f * (1f - t)) * (1f - lift * lift);
            double wx = worldX(x, z);
            double wz = worldZ(x, z);
            float facing = (float) Math.atan2(cam.field_1352 - wx, cam.field_1350 - wz);
            (i % 3 == 0 ? GLINT : PUFF).draw(vc, cam, wx, y, wz, facing,
                    0f, i * 0.390f, size, size, WHITE);
        }
    }

    /**
     * Standing hip height: 12 pixels for a player model, 44% of body height for a voxel body.
     */
    private float hip() {
        return skin == null ? body.height * 0.44f : pixel * 12f;
    }

    /**
     * Rotates local (x, z) by viewingYaw and adds the origin: at yaw π/2, local (1, 0) lands at
     * (origin.x, origin.z - 1).
     */
    private double worldX(double x, double z) {
        return origin.field_1352 + cosYaw * x + sinYaw * z;
    }

    private double worldZ(double x, double z) {
        return origin.field_1350 + cosYaw * z - sinYaw * x;
    }

    /**
     * Signed shortest turn in (-π, π]: a = 3.0, b = -3.0 gives about 0.283, not -6.0.
     */
    private static float angleDelta(float a, float b) {
        return (float) Math.atan2(Math.sin(b - a), Math.cos(b - a));
    }

    /**
     * Clamped linear ramp: range(0.42, 0.31, 0.53) = 0.5.
     */
    private static float range(float t, float start, float end) {
        return Easing.clamp01((t - start) / (end - start));
    }

    /**
     * x and z are local offsets for worldX/worldZ; y is world hip height; yaw is a world yaw.
     */
    @Environment(EnvType.CLIENT)
    private record Pose(double x, double y, double z, float yaw, float pitch, float roll) {}

    @Environment(EnvType.CLIENT)
    private record Mote(float angle, float start, float life, float radius, float height,
                        float size, int kind) {}
}
