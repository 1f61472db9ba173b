/*
 * Plays a timed freeze-and-shatter kill effect around a victim's body over a duration of DUR.
 * Prism pillars grow in a ring, a crystal frame and frozen block enclose the victim, and a blade
 * falls onto it. At SHATTER all of that is replaced by flying splinters. The constructor fixes all
 * geometry up front from the kill and a position-seeded Random, so the draw calls only interpolate
 * stored pillars and shards by age. draw picks vertex buffers for drawScene, which branches on age
 * before or after SHATTER; the shattered flag makes the first post-shatter call fire particles and
 * camera shake once.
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

import net.minecraft.class_243;
import net.minecraft.class_4588;

final class KillCrystal extends Shapes.Shape {
    /**
     * Age at which the intact scene is swapped for shards; glass and skin buffers are only
     * requested before it.
     */
    static final float SHATTER = 1.36F;
    private static final float DUR = 3.2F;
    /**
     * Age at which the blade starts to appear; it is drawn until 1.7.
     */
    private static final float BLADE_IN = 0.9F;
    private static final int WHITE = -1;
    private static final int FROST = -6430721;
    private static final int PALE = -1245953;
    private static final int BLUE = -4200460;
    private static final BlockbenchEffectModel MODEL = new BlockbenchEffectModel("crystal");
    private static final BlockbenchEffectModel.Part GLASS = MODEL.part("glass");
    private static final BlockbenchEffectModel.Part[] PRISMS = {
            MODEL.part("prism_0"), MODEL.part("prism_1"), MODEL.part("prism_2")
    };
    private static final BlockbenchEffectModel.Part FRAME = MODEL.part("frame");
    private static final BlockbenchEffectModel.Part FROZEN = MODEL.part("frozen");
    private static final BlockbenchEffectModel.Part BLADE = MODEL.part("blade");
    private static final BlockbenchEffectModel.Part SPLINTER = MODEL.part("splinter");

    private final KillVoxels.Kill kill;
    private final Voxels.Body body;
    private final KillPlayerSkin skin;
    private final KillShowcase.Puppet puppet;
    private final class_243 center;
    private final double floor;
    private final float scale;
    private final float facing;
    private final float frameWidth;
    private final float frameHeight;

    private final Pillar[] pillars = new Pillar[14];
    private final Shard[] shards = new Shard[60];
    /**
     * Set on the first drawScene call at or past SHATTER so impact() runs once; nothing here
     * resets it.
     */
    private boolean shattered;

    KillCrystal(KillVoxels.Kill kill, KillPlayerSkin skin) {
        super(DUR);
        this.kill = kill;
        body = kill.body();
        this.skin = skin;
        puppet = skin == null ? null : skin.model();
        center = body.origin;
        floor = KillVoxels.ground(kill.pos());
        // Victim-relative size: kill.s() scaled by body height over 1.8, floored at 0.5, so a
        // 0.6-tall body gets kill.s() * 0.5 rather than * 0.33.
        scale = kill.s() * Math.max(0.5F, body.height / 1.8F);
        class_243 toPlayer = kill.toPlayer();
        // Yaw toward the player as atan2(x, z), matching the sin-for-x, cos-for-z placement used
        // throughout.
        facing = (float) Math.atan2(toPlayer.field_1352, toPlayer.field_1350);
        frameWidth = Math.max(kill.w() * 1.27F, 1.07F * body.height / 1.8F) * Math.max(1.0F, kill.s() * 0.86F);
        // Scaled by 16/25, so that multiplying by 1.5625 later gives back the center's height
        // above floor plus 1.16 body heights.
        frameHeight = (float) ((center.field_1351 - floor + body.height * 1.16) * 16.0 / 25.0);
        // Seeded from the position so the layout is the same every time for this spot.
        Random random = new Random(Double.doubleToLongBits(center.field_1352 * 31.3 + center.field_1350 * 47.1));
        for (int i = 0; i < pillars.length; i++) {
            // Fourteen evenly spaced angles starting at facing, each nudged by up to 0.19 rad.
            float angle = facing + i * 6.2831855F / pillars.length + random.nextFloat() * 0.19F;
            // 0 in front of the victim, 1 behind: rear pillars grow taller.
            float back = (1.0F - (float) Math.cos(angle - facing)) * 0.5F;
            float distance = frameWidth * 0.65F + (0.18F + random.nextFloat() * 0.25F) * scale;
            float width = (0.58F + random.nextFloat() * 0.42F) * scale;
            // With back, a pillar directly behind gets 0.29 + 1.12 + jitter and one in front only
            // 0.29 + jitter, times scale.
            float height = (0.29F + 1.12F * back + random.nextFloat() * 0.35F) * scale;
            float tilt = 0.22F + 0.07F * (i % 4);
            // Staggered growth start: (i + 5) % 7 is 5 for i = 0 (start 0.305) and 0 for i = 2
            // (start 0.085), so pillars start between 0.085 and 0.349.
            float in = 0.085F + (i + 5) % 7 * 0.044F;
            // The model index cycles through the three prism parts.
            pillars[i] = new Pillar(center.field_1352 + Math.sin(angle) * distance,
                    center.field_1350 + Math.cos(angle) * distance, angle, width, height, in, tilt,
                    i % PRISMS.length);
        }
        buildShards(random);
    }

    /**
     * Fills all 60 shards. The first 28 leave from pillar i % 14: at 74% of its height for i < 14
     * and at 36% for 14 to 27. The other 32 leave from inside the frame. It must run after the
     * pillars exist, and it continues the same Random, so the burst repeats per spot.
     */
    private void buildShards(Random random) {
        for (int i = 0; i < shards.length; i++) {
            double angle;
            class_243 start;
            float size;
            if (i < 28) {
                // Shards breaking off the pillars.
                Pillar pillar = pillars[i % pillars.length];
                // Outward direction from the center through the pillar, jittered by up to 0.34 rad
                // either way.
                angle = Math.atan2(pillar.x - center.field_1352, pillar.z - center.field_1350)
                        + (random.nextDouble() - 0.5) * 0.68;
                float height = pillar.height * (i < 14 ? 0.74F : 0.36F);
                // Shifts the start along the pillar's tilt so the shard leaves from the leaning
                // shaft, not its vertical axis.
                double lean = Math.sin(pillar.tilt) * height;
                start = new class_243(pillar.x + Math.sin(pillar.angle) * lean, floor + Math.cos(pillar.tilt) * height,
                        pillar.z + Math.cos(pillar.angle) * lean);
                size = (0.38F + random.nextFloat() * 0.58F) * scale;
            } else {
                // Shards from the frame, spread by the golden angle.
                angle = facing + i * 2.399963;
                float height = frameHeight * (0.26F + random.nextFloat() * 1.14F);
                float distance = frameWidth * (0.11F + random.nextFloat() * 0.42F);
                start = new class_243(center.field_1352 + Math.sin(angle) * distance, floor + height,
                        center.field_1350 + Math.cos(angle) * distance);
                size = (0.22F + random.nextFloat() * 0.51F) * scale;
            }
            // Tint rule: multiples of 4 are BLUE, other multiples of 3 are PALE, the rest WHITE;
            // e.g. i = 12 is BLUE, i = 9 PALE, i = 10 WHITE.
            shards[i] = new Shard(start, angle, (0.8F + random.nextFloat() * 2.2F) * scale,
                    (0.55F + random.nextFloat() * 2.9F) * scale, 0.5F + random.nextFloat() * 1.02F, size,
                    4.0F + random.nextFloat() * 7.0F, i % 4 == 0 ? BLUE : i % 3 == 0 ? PALE : WHITE);
        }
    }

    @Override
    protected void draw(Shapes.Ctx ctx, float age, float delta) {
        class_4588 solid = ctx.blocks(MODEL.layer());
        // Skin vertices are only fetched while the victim is still drawn.
        class_4588 skinVertices = skin != null && age < SHATTER ? skin.vertices(ctx) : null;
        drawScene(ctx, solid, age < SHATTER ? ctx.blocks(MODEL.translucentLayer()) : null, skinVertices, age);
    }

    /**
     * glass and skin may be null: glass is only used before SHATTER, and a null skin makes
     * drawVictim draw voxel cubes instead of the puppet.
     */
    void drawScene(Shapes.Ctx ctx, class_4588 solid, class_4588 glass, class_4588 skin, float age) {
        boolean drawKill = age < SHATTER;
        if (drawKill) {
            // crystal eases from 0 to 1 over ages 0.16 to 0.70; e.g. age 0.43 gives range 0.5,
            // then outCubic of that.
            float crystal = Easing.outCubic(range(age, 0.16F, 0.70F));
            drawVictim(ctx, skin, age, crystal);
            drawPillars(ctx, solid, age);
            if (crystal > 0.0F) {
                float yaw = facing + 0.19F;
                // Frame tint drifts at most 45% toward PALE as the shatter nears.
                int tint = Colors.lerp(WHITE, PALE, Easing.outCubic(range(age, 1.14F, SHATTER)) * 0.45F);
                float radius = frameWidth * (0.86F + crystal * 0.14F);
                // Frame and glass rise with crystal while their radius only grows from 86% to
                // 100%; glass is placed a little higher than the frame.
                FRAME.draw(solid, ctx.cam, center.field_1352, floor + 0.018, center.field_1350,
                        yaw, 0.0F, 0.0F, radius, frameHeight * crystal, tint);
                GLASS.draw(glass, ctx.cam, center.field_1352, floor + 0.023, center.field_1350,
                        yaw, 0.0F, 0.0F, radius, frameHeight * crystal, Colors.fade(tint, crystal * 0.80F));
                float ice = Easing.outCubic(range(age, 0.27F, 0.66F));
                if (ice > 0.0F) {
                    float size = body.height / 1.8F * 0.84F * ice;
                    FROZEN.draw(solid, ctx.cam, center.field_1352,
                            center.field_1351 + body.height * 0.56, center.field_1350,
                            yaw + 0.33F, 0.13F * crystal, -0.26F * crystal, size, size, tint);
                }
            }
        } else {
            if (!shattered) {
                shattered = true;
                impact();
            }
            // Shard motion takes time since the shatter, so it starts from zero.
            drawShards(ctx, solid, age - SHATTER);
        }
        // Blade and cracks gate themselves by age and are called on both sides of SHATTER.
        drawBlade(ctx, solid, age);
        drawCracks(ctx, age);
    }

    private void drawVictim(Shapes.Ctx ctx, class_4588 skin, float age, float crystal) {
        // This local tint named body shadows the field; this.body below is the voxel body.
        int body = Colors.lerp(WHITE, PALE, crystal * 0.62F);
        if (skin != null) {
            float sit = Easing.outCubic(range(age, 0.18F, 0.48F));
            // Lowers the puppet by up to 7.5% of body height as sit eases in between ages 0.18 and
            // 0.48.
            double offset = 0.075 * this.body.height * sit;
            puppet.place(this.body.origin, this.body.right, this.body.forward,
                    this.body.height / 30.7F, offset);
            puppet.rootPitch = -0.21F * sit;
            puppet.rootRoll = 0.23F * sit;
            // Frozen pose of the limbs.
            puppet.roll[2] = 1.02F * sit;
            puppet.roll[3] = -0.33F * sit;
            puppet.pitch[2] = 0.40F * sit;
            puppet.pitch[5] = 0.64F * sit;
            puppet.roll[5]  = -0.60F * sit;
            puppet.pitch[4] = -0.13F * sit;
            puppet.pitch[0] = -0.21F * sit;
            puppet.look(1.0F, -1.0E9, 0.0F, 0.0F, body);
            puppet.draw(skin, null, ctx.cam);
            return;
        }
        // Without a skin, each voxel cube is raised by the same 7.5% share of height and tinted up
        // to 45% toward PALE.
        for (int i = 0; i < this.body.count; i++) {
            int color = Colors.lerp(this.body.color[i], PALE, crystal * 0.45F);
            ctx.cube(this.body.x[i], this.body.y[i] + 0.075 * this.body.height * crystal,
                    this.body.z[i], this.body.pixel * 0.5F, this.body.yaw, 0.0F, color);
        }
    }

    private void drawPillars(Shapes.Ctx ctx, class_4588 solid, float age) {
        for (int i = 0; i < pillars.length; i++) {
            Pillar pillar = pillars[i];
            // Each pillar grows over 0.31 after its own start time; pillars that have not started
            // are skipped.
            float grow = Easing.outCubic(range(age, pillar.in, pillar.in + 0.31F));
            if (grow == 0.0F) {
                continue;
            }
            float worn = Easing.inOutCubic(range(age, 1.04F, SHATTER));
            int up = i % 4 == 0 ? BLUE : WHITE;
            int color = Colors.lerp(up, PALE, worn * 0.62F);
            // Width starts at 77% and height at zero, reaching 80% of the stored height when fully
            // grown.
            PRISMS[pillar.model].draw(solid, ctx.cam, pillar.x, floor, pillar.z, pillar.angle,
                    pillar.tilt, 0.0F, pillar.width * (0.77F + 0.23F * grow),
                    pillar.height * grow * 0.80F, color);
        }
    }

    private void drawBlade(Shapes.Ctx ctx, class_4588 solid, float age) {
        // Visible only from BLADE_IN until 1.7, a window that spans the shatter at 1.36.
        if (age < BLADE_IN || age >= 1.7F) {
            return;
        }
        float drop = Easing.outCubic(range(age, BLADE_IN, BLADE_IN + 0.17F));
        float impact = range(age, 1.04F, SHATTER);
        float vanish = range(age, SHATTER, 1.7F);
        // Size is zero at BLADE_IN, full 0.17 later, and shrinks to zero by 1.7 as vanish reaches
        // 1.
        float size = Math.max(0.62F, 1.13F * scale) * drop * (1.0F - vanish * vanish);
        // Hangs above the frame, falls onto it, then sinks after the shatter.
        double y = floor + 1.5625F * frameHeight
                + (1.0F - impact * impact) * (2.54 - 0.48 * drop) * scale
                - vanish * scale * 1.34;
        // Before impact the blade hangs about 2.54 scale above the base height, lowered by 0.48
        // scale as it drops in. Once impact reaches 1 at SHATTER that offset is gone, and vanish
        // then sinks it by up to 1.34 scale.
        BLADE.draw(solid, ctx.cam, center.field_1352, y, center.field_1350,
                facing + 0.38F - 0.61F * (1.0F - drop * 0.55F - 0.45F * impact), -0.12F * (1.0F - impact), 0.0F,
                size, size, WHITE);
        // The streak is drawn only until the shatter; its width follows impact, so it widens as
        // the blade reaches the frame.
        if (vanish == 0.0F) {
            float streak = Easing.outCubic(range(age, BLADE_IN, BLADE_IN + 0.15F));
            // Motion streak above the falling blade.
            ctx.ribbon(center.field_1352, y + size * 1.55, center.field_1350,
                    center.field_1352, y + size * 5.10, center.field_1350,
                    size * 0.15F * impact, 0.0F, Colors.fade(PALE, streak * 0.66F),
                    Colors.fade(FROST, 0.0F));
        }
    }

    private void drawCracks(Shapes.Ctx ctx, float age) {
        float appear = Easing.outCubic(range(age, 0.06F, 0.63F));
        float fade = Easing.inOutCubic(range(age, 1.52F, 2.4F));
        // Cracks show from 0.06 and are gone once fade reaches 1 at 2.4, well after the shatter.
        if (appear <= 0.0F || fade >= 1.0F) return;
        float a = appear * (1.0F - fade);
        int ice = Colors.fade(FROST, a * 0.66F), pale = Colors.fade(PALE, a * 0.78F);

        // Seven cracks, one per even-indexed pillar, each made of three ground-line segments that
        // taper at both ends.
        for (int i = 0; i < pillars.length; i += 2) {
            Pillar p = pillars[i];
            // Crack from near the center toward every second pillar, with a sideways kink.
            double mx = center.field_1352 + (p.x - center.field_1352) * 0.36;
            double mz = center.field_1350 + (p.z - center.field_1350) * 0.36;
            // The first segment starts 36% of the way out and grows with appear. The kink is a
            // sideways step of 0.22 scale perpendicular to the pillar direction. The last segment
            // reaches the pillar when appear is 1.
            double ex = mx + (p.x - mx) * 0.49 * appear;
            double ez = mz + (p.z - mz) * 0.49 * appear;
            double kx = ex + Math.cos(p.angle) * 0.22 * scale;
            double kz = ez - Math.sin(p.angle) * 0.22 * scale;
            double tx = kx + (p.x - kx) * appear;
            double tz = kz + (p.z - kz) * appear;
            ctx.groundLine(mx, mz, ex, ez, floor + 0.028,
                    0.017F * scale, 0.027F * scale, ice, pale);
            ctx.groundLine(ex, ez, kx, kz, floor + 0.028,
                    0.027F * scale, 0.023F * scale, pale, pale);
            ctx.groundLine(kx, kz, tx, tz, floor + 0.028,
                    0.023F * scale, 0.005F * scale, pale, ice);
        }
    }

    private void drawShards(Shapes.Ctx ctx, class_4588 solid, float age) {
        for (Shard shard : shards) {
            // u is the shard's fraction of its own life; finished shards are skipped but stay in
            // the array.
            float u = age / shard.life;
            if (u >= 1.0F) {
                continue;
            }
            float fade = 1.0F - u * u;
            float size = shard.size * fade;
            // Horizontal travel slows as u grows, ending at 64% of linear speed.
            double crystal = shard.speed * age * (1.0F - 0.36F * u);
            // Ballistic height: lift upward against a constant pull of 5.1.
            double y = shard.lift * age - 5.1 * age * age;
            // Keep shards from falling through the floor.
            y = Math.max(floor + 0.11 * size, shard.start.field_1351 + y);
            SPLINTER.draw(solid, ctx.cam, shard.start.field_1352 + Math.sin(shard.angle) * crystal,
                    y, shard.start.field_1350 + Math.cos(shard.angle) * crystal,
                    (float) shard.angle + shard.spin * age, age * shard.spin * 0.7F,
                    age * -shard.spin, size, size, shard.tint);
        }
    }

    private void impact() {
        // Just under the blade's resting height, at 1.52 rather than 1.5625 of frameHeight.
        double y = floor + 1.52F * frameHeight;
        Fx.spawn().at(center.field_1352, y, center.field_1350).sprite(Sprite.CORE)
                .size(0.5F * scale, 2.3F * scale)
                .life(0.24F).color(PALE).fade(0.0F, 1.0F);
        Random random = Fx.random();
        for (int i = 0; i < 24; i++) {
            // Each of the 24 sparks takes its own 1/24 sector of the circle, at a random spot
            // inside it.
            double angle = (i + random.nextDouble()) * Math.PI * 2.0 / 24.0;
            double speed = (1.8 + random.nextDouble() * 2.6) * scale;
            Fx.spawn().at(center.field_1352, floor + frameHeight * (0.35 + random.nextDouble()),
                            center.field_1350).vel(Math.sin(angle) * speed, 0.7 + random.nextDouble() * 2.1,
                            Math.cos(angle) * speed).gravity(5.0F).drag(0.94F)
                    .sprite(Sprite.PIXEL_PLUS).size(0.054F * scale, 0.0F)
                    .life(0.45F + random.nextFloat() * 0.39F).color(i % 5 == 0 ? BLUE : PALE)
                    .fade(0.0F, 0.58F);
        }
        // Shake strength follows the kill's own shake value.
        CameraFx.shake(1.02F * kill.shake());
    }

    private static float range(float value, float start, float end) {
        // Position of value between start and end, passed through clamp01; e.g. range(1.2, 1.04,
        // 1.36) = 0.5. Every call here uses distinct constant bounds.
        return Easing.clamp01((value - start) / (end - start));
    }

    private record Pillar(double x, double z, float angle, float width, float height,
                          float in, float tilt, int model) {}

    private record Shard(class_243 start, double angle, float speed, float lift,
                         float life, float size, float spin, int tint) {}
}
