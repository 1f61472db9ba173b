/*
 * Draws a timed kill effect around the victim's ground spot, with one of three model-based scenes
 * chosen by Kind, all facing along front (the reverse of the kill's away direction). The
 * constructor fixes the scale, the ground base, a right/front frame and the model parts. Each
 * frame, draw fetches the model layer and the optional skin vertices and passes them to drawScene.
 * drawScene draws the rim, shakes the camera once when age first reaches the kind's impact time,
 * and then runs the kind's scene. Every scene places parts through part/at in that local frame and
 * draws the victim through drawVictim, which uses the skin puppet when there is one and voxel
 * cubes otherwise.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Sounds;
import com.lannevex.wifiVisuals.client.render.world.fx.CameraFx;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import java.util.function.BiConsumer;

import net.minecraft.class_243;
import net.minecraft.class_4588;

/**
 * Model parts are placed in a frame scaled by s, with x along right, z along front and h straight
 * up from base; all timings are in the same age units as DURATION.
 */
final class KillRelics extends Shapes.Shape {
    private static final int WHITE = 0xFFFFFFFF;
    private static final float DURATION = 3.65F;

    private final Kind kind;
    private final KillPlayerSkin skin;
    private final KillShowcase.Puppet puppet;
    private final Voxels.Body body;
    private final float s;
    private final float yaw;
    private final float shake;
    private final int light;
    private final class_243 base;
    private final class_243 front;
    private final class_243 right;
    private final BlockbenchEffectModel.Part first;
    private final BlockbenchEffectModel.Part second;
    /**
     * Latch set on the first frame at or past kind.impact, so the camera shake fires at most once
     * per instance.
     */
    private boolean hit;

    KillRelics(KillVoxels.Kill kill, KillPlayerSkin skin, Kind kind, int light) {
        super(DURATION);
        this.kind = kind;
        this.skin = skin;
        this.puppet = skin == null ? null : skin.model();
        this.body = kill.body();
        // The kill scale is stretched by body size, clamped to 0.82–1.48: h 1.8 and w 0.6 give
        // max(1.0, 0.72) = 1.0, while h 3.6 gives 2.0, clamped to 1.48.
        this.s = kill.s() * Math.max(0.82F,
                Math.min(1.48F, Math.max(kill.h() / 1.8F, kill.w() / 0.83F)));
        this.shake = kill.shake();
        this.light = light;
        // Uses the kill's x and z but the ground height under it, lifted 0.026, so scenes start
        // slightly above the surface.
        this.base = new class_243(kill.pos().field_1352, KillVoxels.ground(kill.pos()) + 0.026, kill.pos().field_1350);
        this.front = kill.away().method_1021(-1.0);
        // front turned a quarter turn about the vertical: front (0,0,1) gives right (1,0,0).
        this.right = new class_243(front.field_1350, 0.0, -front.field_1352);
        // With the atan2(x, z) order, front (0,0,1) yields yaw 0; every part adds its own yaw
        // offset to this.
        this.yaw = (float) Math.atan2(front.field_1352, front.field_1350);
        BlockbenchEffectModel model = kind.model;
        this.first = model.part(switch (kind) {
            case GEYSER -> "spire";
            case BLOOM -> "petal";
            case GOLEM -> "body";
        });
        // GEYSER has no second part, and geyser() never reads it.
        this.second = switch (kind) {
            case GEYSER -> null;
            case BLOOM -> model.part("core");
            case GOLEM -> model.part("fist");
        };
    }

    @Override
    protected void draw(Shapes.Ctx ctx, float age, float dt) {
        if (age >= DURATION) return;
        class_4588 layer = ctx.blocks(kind.model.layer());
        // Null when there is no skin; drawVictim then falls back to voxel cubes.
        class_4588 victim = skin == null ? null : skin.vertices(ctx);
        drawScene(ctx, layer, victim, age);
    }

    void drawScene(Shapes.Ctx ctx, class_4588 layer, class_4588 victim, float age) {
        if (age >= DURATION) return;
        // out falls from 1 to 0 between 2.64 and 3.58, fading the whole scene before it ends.
        // build rises over the first 0.32 with cubic ease-out, e.g. about 0.88 at age 0.16.
        float out = 1.0F - smooth(age, 2.64F, DURATION - 0.07F);
        float build = Easing.outCubic(range(age, 0.0F, 0.32F)) * out;
        // At age 0 build is 0, so the rim's width fails part's 0.003 threshold and nothing is
        // drawn until it starts to grow.
        part(kind.rim, layer, ctx, 0.0, 0.0, 0.015, 0.0F, 0.0F, 0.0F,
                s * build, s * build, WHITE);
        if (!hit && age >= kind.impact) {
            hit = true;
            // GOLEM shakes harder (1.08 against 0.68), and both are scaled by the kill's own shake
            // strength.
            CameraFx.shake((kind == Kind.GOLEM ? 1.08F : 0.68F) * shake);
        }
        switch (kind) {
            case GEYSER -> geyser(ctx, layer, victim, age);
            case BLOOM -> bloom(ctx, layer, victim, age, out);
            case GOLEM -> golem(ctx, layer, victim, age, out);
        }
    }

    private void geyser(Shapes.Ctx ctx, class_4588 layer, class_4588 victim, float age) {
        // Seven spires spaced 2π/7 apart. Their delay cycles 0, 0.072, 0.144, 0.216 by i % 4, so
        // with impact 0.65 spire 0 rises over 0.52–0.83 and spire 1 over 0.592–0.902.
        for (int i = 0; i < 7; i++) {
            double angle = i * Math.PI * 2.0 / 7.0;
            float delay = (i % 4) * 0.072F;
            float rise = Easing.outCubic(range(age, kind.impact - 0.13F + delay,
                    kind.impact + 0.18F + delay));
            // scatter moves each spire outward from radius 0.71 to 1.82. Its height follows
            // sin(scatter·π), so spires are tossed highest halfway through the scatter and land
            // again.
            float scatter = smooth(age, 1.43F + delay, 2.4F + delay);
            float fade = 1.0F - smooth(age, 1.62F + delay, 2.86F + delay);
            // Every third spire (i = 0, 3, 6) is wider (0.67) and longer (×1.52) than the rest.
            float width = s * (i % 3 == 0 ? 0.67F : 0.47F) * rise * fade;
            double radius = 0.71 + 1.11 * scatter;
            part(first, layer, ctx,
                    radius * Math.sin(angle),
                    radius * Math.cos(angle),
                    -0.21 * (1.0F - rise) + 0.75 * Math.sin(scatter * Math.PI),
                    (float) angle, 0.27F + 1.0F * scatter, 0.06F, width,
                    width * (i % 3 == 0 ? 1.52F : 1.22F), WHITE);
        }
        // lift runs from 0.62 to 1.62 and levitation = (2.8·sin(π·lift) + 0.29·lift)·s, so it
        // peaks near 2.95·s at lift 0.5 and ends at 0.29·s. Meanwhile the victim drifts back
        // against front by up to 0.62·s and fades out over 1.34–1.92.
        float lift = range(age, kind.impact - 0.03F, 1.62F);
        float dive = smooth(age, 1.34F, 1.92F);
        double levitation = (2.8 * Math.sin(Math.PI * lift) + 0.29 * lift) * s;
        drawVictim(ctx, victim, front.method_1021(-s * lift * 0.62),
                levitation, 1.55F * lift, 0.85F * lift, 1.0F - dive, 1.0F);
        // Waves and embers get age measured from impact, so they are negative and inactive before
        // it.
        KillStormFlash.wave(ctx, base, age - kind.impact, 0.76F, 3.0F * s, light, 0.32F);
        KillStormFlash.embers(ctx, base.method_1031(0.0, 0.19 * s, 0.0),
                age - kind.impact, 1.33F * s, light, 31, yaw);
        // The second ember burst is keyed to 1.43, the same delay at which Kind.play schedules
        // GEYSER's extra glass sound.
        KillStormFlash.embers(ctx, base.method_1031(0.0, s * 1.03, 0.0),
                age - 1.43F, 1.53F * s, light, 38, yaw + 0.3F);
    }

    private void bloom(Shapes.Ctx ctx, class_4588 layer, class_4588 victim, float age, float out) {
        // Before impact the petals first close in (seed lowers spread by 0.23 and tilts them
        // inward). At impact open spreads them from 0.77 up to 1.68 and turns the ring by up to
        // 0.34 rad.
        float seed = smooth(age, 0.76F, 1.39F);
        float open = Easing.outCubic(range(age, kind.impact, kind.impact + 0.38F));
        float grow = Easing.outCubic(range(age, 0.06F, 0.6F));
        float reveal = smooth(age, 0.48F, 1.21F);
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI * 2.0 / 6.0 + open * 0.34;
            // Each of the six petals starts unfolding 0.043 later than the one before; width also
            // narrows by up to 39% as open completes.
            float unfold = Easing.outCubic(range(age, 0.1F + i * 0.043F, 0.66F + i * 0.043F));
            float width = s * unfold * out * (1.0F - open * 0.39F);
            double spread = 0.77 + 0.91 * open - 0.23 * seed;
            double cradle = -0.44 * (1.0F - unfold) + 0.3 * open
                    - 0.52 * smooth(age, 2.48F, 3.5F);
            part(first, layer, ctx, spread * Math.sin(angle), spread * Math.cos(angle),
                    cradle, (float) angle, 0.56F - 0.92F * seed + 1.17F * open,
                    0.09F * (float) Math.sin(age * 5.0F + i), width, width, WHITE);
        }
        // The core grows from 0.29 to 1.45 times s·grow between 1.46 and impact 1.91, then
        // collapses to nothing over the next 0.24.
        float star = smooth(age, 1.46F, kind.impact);
        float coreScale = s * (0.29F + 1.16F * star) * grow
                * (1.0F - smooth(age, kind.impact, kind.impact + 0.24F));
        // at multiplies h by s, so dividing by s here makes the core climb to 0.83 of the victim's
        // world height plus 0.28·s.
        part(second, layer, ctx, 0.0, 0.0, 0.28 + body.height / s * 0.83 * reveal,
                age * 1.86F, 0.35F, 0.48F, coreScale, coreScale, WHITE);
        // The victim rises 0.4·s with reveal while fading out, reaching alpha 0 at impact, just as
        // the core bursts.
        drawVictim(ctx, victim, class_243.field_1353, 0.4 * s * reveal, 0.43F * reveal,
                -0.16F * reveal, 1.0F - smooth(age, 1.48F, kind.impact), 1.0F);
        KillStormFlash.wave(ctx, base, age - kind.impact, 0.88F, 3.05F * s, light, 0.56F);
        // Unlike the moving core part, this point uses the full reveal height; it anchors the star
        // sprite and embers.
        class_243 core = at(0.0, 0.0, 0.28 + body.height / s * 0.83);
        float line = 1.0F - smooth(age, kind.impact, kind.impact + 0.36F);
        // The star flash shows only from impact until line reaches 0, 0.36 later.
        if (age >= kind.impact && line > 0.0F) {
            ctx.sprite(Sprite.PIXEL_STAR, core.field_1352, core.field_1351, core.field_1350,
                    (0.88F + open) * s, age * 0.8F, Colors.fade(light, line));
        }
        KillStormFlash.embers(ctx, core, age - kind.impact, 1.29F * s, light, 31, yaw);
    }

    private void golem(Shapes.Ctx ctx, class_4588 layer, class_4588 victim, float age, float out) {
        float raise = Easing.outCubic(range(age, 0.12F, 0.79F));
        float windUp = smooth(age, 0.62F, 1.29F);
        // crush drives the strike between 1.33 and impact 1.64; shock is a small recoil right
        // after it.
        float crush = Easing.outCubic(range(age, 1.33F, kind.impact));
        float retreat = smooth(age, 2.17F, 3.47F);
        float shock = shock(age, kind.impact);
        // The golem stands 1.37·s behind the victim against front and steps 0.45·s forward as it
        // crushes.
        double center = -1.37 + 0.45 * crush;
        // depth starts 1.56 below base and rises to 0 with raise; retreat sinks it another 1.76 at
        // the end.
        double depth = -1.56 * (1.0F - raise) - 1.76 * retreat - 0.08 * crush + 0.07 * shock;
        // This local body hides the Voxels.Body field within golem; drawVictim still reads the
        // field.
        float body = s * (0.93F + 0.1F * raise) * out;
        part(first, layer, ctx, 0.0, center, depth, 0.0F, 0.1F * crush,
                0.0F, body, body, WHITE);
        // side takes only −1 and +1, giving one mirrored fist on each side; they close from ±1.17
        // to ±0.40 as crush completes.
        for (int side = -1; side <= 1; side += 2) {
            part(second, layer, ctx, side * (1.17 - 0.77 * crush + 0.09 * shock),
                    center + 0.19 + 0.34 * crush,
                    depth + 1.22 + 0.16 * windUp - 0.21 * crush,
                    side * 0.08F,
                    -0.30F - 2.28F * windUp * (1.0F - crush) - 0.35F * crush - 0.18F * shock,
                    side * (0.16F - 0.1F * crush), body, body, WHITE);
        }
        // The victim is pushed 0.16·s along front and 0.32·s down, and vanishes across 1.57–1.82.
        float strike = smooth(age, kind.impact - 0.07F, kind.impact + 0.18F);
        drawVictim(ctx, victim, front.method_1021(s * 0.16 * strike),
                -0.32 * strike, 0.56F * raise, -0.31F * windUp, 1.0F - strike, 1.0F);
        KillStormFlash.wave(ctx, base, age - kind.impact, 0.88F, 3.75F * s, light, yaw);
        KillStormFlash.wave(ctx, base.method_1031(0.0, 0.01, 0.0), age - kind.impact - 0.14F,
                0.82F, 2.83F * s, light, yaw + 0.42F);
        KillStormFlash.embers(ctx, base, age - kind.impact, 1.61F * s, light, 41, yaw);
    }

    /**
     * Maps local (x, z, h), all scaled by s, to world: x along right, z along front and h up from
     * base.
     */
    private class_243 at(double x, double z, double h) {
        return base.method_1019(right.method_1021(x * s)).method_1019(front.method_1021(z * s))
                .method_1031(0.0, h * s, 0.0);
    }

    private void part(BlockbenchEffectModel.Part geometry, class_4588 layer,
                      Shapes.Ctx ctx, double x, double z, double h, float yawOffset,
                      float pitch, float roll, float width, float length, int tint) {
        // Skips nearly zero-sized parts, so parts that are still growing or have faded out cost no
        // draw.
        if (width <= 0.003F || length <= 0.003F) return;
        class_243 origin = at(x, z, h);
        geometry.draw(layer, ctx.cam, origin.field_1352, origin.field_1351, origin.field_1350,
                yaw + yawOffset, pitch, roll, width, length, tint);
    }

    private void drawVictim(Shapes.Ctx ctx, class_4588 victim, class_243 orbit, double up,
                            float roll, float lean, float alpha, float size) {
        // Below alpha 0.025 the victim is not drawn at all.
        if (alpha <= 0.025F) return;
        if (victim != null && puppet != null) {
            // size scales the puppet relative to the body's height, with 30.7 as the divisor.
            float scale = body.height / 30.7F * size;
            puppet.place(body.origin.method_1019(orbit), body.right, body.forward, scale, up);
            puppet.look(alpha, -1.0E9, 0.0F, 0.0F, WHITE);
            // Clips the puppet at 0.05 above base, converted into its own units by removing the
            // origin height and the up offset and dividing by scale, so a sinking victim is cut at
            // the ground.
            puppet.clipBelow((float) ((base.field_1351 + 0.05 - body.origin.field_1351 - up) / scale));
            puppet.rootPitch = lean;
            // Limb entries 2–5 roll and pitch in proportion to roll, so a victim with roll 0 stays
            // in its rest pose.
            puppet.roll[2] = roll * 0.60F;
            puppet.roll[3] = -roll * 0.67F;
            puppet.pitch[2] = -roll * 0.89F;
            puppet.pitch[3] = -roll * 0.76F;
            puppet.pitch[4] = 0.26F * roll;
            puppet.pitch[5] = -0.39F * roll;
            puppet.draw(victim, null, ctx.cam);
            return;
        }
        // Without a puppet, alpha shrinks each voxel cube, since cubes carry no transparency here.
        float cube = body.pixel * 0.5F * size * alpha;
        for (int i = 0; i < body.count; i++) {
            double y = body.y[i] + up;
            // Drops cubes whose top is at or below 0.03 above base, so the body vanishes into the
            // ground as it sinks.
            if (y + cube <= base.field_1351 + 0.03) continue;
            ctx.cube(body.x[i] + orbit.field_1352, y, body.z[i] + orbit.field_1350,
                    cube, body.yaw, lean, body.color[i]);
        }
    }

    /**
     * Linear progress from in to out, clamped to 0–1; age 0.16 on 0–0.32 gives 0.5.
     */
    private static float range(float age, float in, float out) {
        return Easing.clamp01((age - in) / (out - in));
    }

    private static float smooth(float age, float in, float out) {
        return Easing.smooth(range(age, in, out));
    }

    /**
     * A 0.46-long recoil pulse, sin(π·t)·(1−t), which is 0 at both ends and 0.5 at t = 0.5.
     */
    private static float shock(float age, float at) {
        float time = range(age, at, at + 0.46F);
        return (float) Math.sin(Math.PI * time) * (1.0F - time);
    }

    /**
     * Each constant loads its model and rim part when the enum class initialises; impact is the
     * age at which the shake, waves and impact sound happen.
     */
    enum Kind {
        GEYSER("glacial_geyser", 0xFF99E9FF, 0.65F,
                "block.snow.break", "block.glass.break"),
        BLOOM("amethyst_bloom", 0xFFFF9EEB, 1.91F,
                "block.amethyst_block.chime", "block.amethyst_block.break"),
        GOLEM("grave_golem", 0xFF9FF4C0, 1.64F,
                "block.deepslate.break", "entity.iron_golem.attack");

        final BlockbenchEffectModel model;
        final BlockbenchEffectModel.Part rim;
        final int accent;
        final float impact;
        final String startSound;
        final String impactSound;

        Kind(String model, int accent, float impact, String startSound, String impactSound) {
            this.model = new BlockbenchEffectModel(model);
            this.rim = this.model.part("rim");
            this.accent = accent;
            this.impact = impact;
            this.startSound = startSound;
            this.impactSound = impactSound;
        }

        /**
         * Plays the start sound at once, pitched down to 0.68, and hands the impact sound to
         * schedule with the kind's impact delay; GEYSER also queues a glass break at 1.43.
         */
        void play(float pitch, BiConsumer<Float, Runnable> schedule) {
            Sounds.play(Sounds.vanilla(startSound), 0.82F, pitch * 0.68F);
            schedule.accept(impact, () -> Sounds.play(
                    Sounds.vanilla(impactSound), 0.85F, pitch));
            if (this == GEYSER) {
                schedule.accept(1.43F, () -> Sounds.play(Sounds.vanilla("block.glass.break"),
                        1.31F, pitch * 0.80F));
            }
        }
    }
}
