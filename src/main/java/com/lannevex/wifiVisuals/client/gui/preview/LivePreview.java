package com.lannevex.wifiVisuals.client.gui.preview;

import com.mojang.authlib.GameProfile;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Combat;
import com.lannevex.wifiVisuals.client.core.ShieldTracker;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.hud.HudModule;
import com.lannevex.wifiVisuals.client.modules.ambience.Ambience;
import com.lannevex.wifiVisuals.client.modules.ambience.AmbientParticles;
import com.lannevex.wifiVisuals.client.modules.ambience.Atmosphere;
import com.lannevex.wifiVisuals.client.modules.ambience.Aurora;
import com.lannevex.wifiVisuals.client.modules.ambience.BetterRain;
import com.lannevex.wifiVisuals.client.modules.ambience.CustomSky;
import com.lannevex.wifiVisuals.client.modules.ambience.Fog;
import com.lannevex.wifiVisuals.client.modules.ambience.Fullbright;
import com.lannevex.wifiVisuals.client.modules.ambience.WetFloor;
import com.lannevex.wifiVisuals.client.modules.camera.CameraTweaks;
import com.lannevex.wifiVisuals.client.modules.camera.MotionBlur;
import com.lannevex.wifiVisuals.client.modules.camera.SwingAnimations;
import com.lannevex.wifiVisuals.client.modules.camera.ViewModel;
import com.lannevex.wifiVisuals.client.modules.camera.Zoom;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.entity.ChinaHat;
import com.lannevex.wifiVisuals.client.modules.entity.Companion;
import com.lannevex.wifiVisuals.client.modules.entity.DamageNumbers;
import com.lannevex.wifiVisuals.client.modules.entity.EntityGlow;
import com.lannevex.wifiVisuals.client.modules.entity.GlassOutline;
import com.lannevex.wifiVisuals.client.modules.entity.Halo;
import com.lannevex.wifiVisuals.client.modules.entity.HitEffects;
import com.lannevex.wifiVisuals.client.modules.entity.HitParticles;
import com.lannevex.wifiVisuals.client.modules.entity.HitSounds;
import com.lannevex.wifiVisuals.client.modules.entity.HitWave;
import com.lannevex.wifiVisuals.client.modules.entity.JumpCircles;
import com.lannevex.wifiVisuals.client.modules.entity.KillEffects;
import com.lannevex.wifiVisuals.client.modules.entity.PlayerAura;
import com.lannevex.wifiVisuals.client.modules.entity.PlayerEsp;
import com.lannevex.wifiVisuals.client.modules.entity.TargetEsp;
import com.lannevex.wifiVisuals.client.modules.entity.Trails;
import com.lannevex.wifiVisuals.client.modules.entity.Wings;
import com.lannevex.wifiVisuals.client.modules.hud.ComboHud;
import com.lannevex.wifiVisuals.client.modules.hud.TargetHud;
import com.lannevex.wifiVisuals.client.modules.world.BlockOutline;
import com.lannevex.wifiVisuals.client.modules.world.BlockShockwave;
import com.lannevex.wifiVisuals.client.modules.world.ColorGrading;
import com.lannevex.wifiVisuals.client.modules.world.EdgeGlow;
import com.lannevex.wifiVisuals.client.modules.world.HitColor;
import com.lannevex.wifiVisuals.client.modules.world.LowFire;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5498;
import net.minecraft.class_745;

/**
 * Live preview of a module from the menu.
 *
 * <p>A dummy player is spawned in front of you to be hit, killed, or to jump
 * and run, and a camera shot is chosen to suit the module. A module that was
 * off is switched on for the preview and switched back off when it stops.
 */
@Environment(EnvType.CLIENT)
public final class LivePreview {

    private LivePreview() {}

    /** Where the camera sits. */
    @Environment(EnvType.CLIENT)
    enum Shot {
        FIRST,
        BACK,
        FRONT,
        FIGHT,
        SCENIC,
        SWAY,
        DUMMY
    }

    /** What happens during the preview. */
    @Environment(EnvType.CLIENT)
    enum Act {
        /** Nothing happens. */
        NONE,
        /** The dummy is hit at intervals and healed back before it drops too low. */
        HIT,
        /** The dummy is hit until it dies, then respawns after a pause. */
        KILL,
        /** The dummy jumps in place. */
        JUMP,
        /** The dummy runs in a circle. */
        RUN,
        /** You swing your main hand now and then. */
        SWING,
        /** Zoom is switched on and off. */
        ZOOM,
        /** Switches between first person and third person back every three seconds. */
        SWAP,
        /** Sets you on fire. */
        FIRE
    }

    private static final class_310 MC = class_310.method_1551();

    private static Module module;
    private static Shot shot = Shot.FIRST;
    private static Act act = Act.NONE;
    private static boolean switchedOn;
    private static class_5498 perspectiveBefore;
    private static float pitchBefore;
    /** The yaw the preview started from; everything orbits it. */
    private static float baseYaw;

    private static class_745 dummy;
    /**
     * Counts down from a negative start, so each dummy gets an id that no earlier dummy in this
     * session has used.
     */
    private static int nextId = -424242;
    private static int ticks;
    /**
     * -1 while the dummy is alive; from 0 upward it counts the ticks since it died.
     */
    private static int deadFor = -1;
    /** Whether zoom is held this tick. */
    private static boolean zoom;
    /** Whether the preview set us on fire, so it can put the fire back out. */
    private static boolean onFire;
    /** Where the run preview paces out its circle. */
    private static class_243 circle;
    private static double startTime;

    public static boolean active() {
        return module != null;
    }

    public static Module module() {
        return module;
    }

    // Where the target sits in the frame, 0..1.
    private static float frameX = 0.5f;

    /**
     * Move the target within the frame, clamped to 0.15..0.85. The offset is
     * applied to the camera yaw.
     */
    public static void frame(float fx) {
        frameX = Math.max(0.15f, Math.min(0.85f, fx));
    }

    /** Whether zoom is held by the preview right now. */
    public static boolean zoom() {
        return module != null && zoom;
    }

    /** Whether this is the dummy we spawned. */
    public static boolean isDummy(class_1297 e) {
        return e != null && e == dummy;
    }

    /** The dummy player, or null. */
    public static class_1657 dummy() {
        return dummy;
    }

    /** Every module but the click GUI can be previewed. */
    public static boolean supports(Module m) {
        return m != null && !(m instanceof ClickGuiModule);
    }

    public static void start(Module m) {
        if (MC.field_1724 == null || MC.field_1687 == null || !supports(m)) return;
        // Starting the module that is already previewed does nothing, so its saved camera state
        // and switched-on flag are kept.
        if (module == m) return;
        // The running preview is stopped first, so its perspective, pitch and module state are
        // restored before they are saved again.
        if (module != null) stop();

        module = m;
        ticks = 0;
        deadFor = -1;
        zoom = false;
        startTime = Frame.time();
        // These are saved before plan() and the perspective change below, because stop() puts back
        // exactly these values.
        perspectiveBefore = MC.field_1690.method_31044();
        pitchBefore = MC.field_1724.method_36455();
        baseYaw = MC.field_1724.method_36454();

        // Switch on a module that is off, so you are looking at the actual effect.
        switchedOn = !m.isEnabled();
        if (switchedOn) m.setEnabled(true, false);

        // plan() must run before the perspective and pitch are chosen, since both read shot and
        // act.
        plan(m);

        // Only FIRST and SWAY use first person; every other shot switches to the third person back
        // view.
        MC.field_1690.method_31043(shot == Shot.FIRST || shot == Shot.SWAY
            ? class_5498.field_26664 : class_5498.field_26665);

        // Start from a sensible pitch.
        if (m instanceof BlockOutline) MC.field_1724.method_36457(40f);
        else if (act == Act.HIT || act == Act.KILL) MC.field_1724.method_36457(12f);
        else if (shot == Shot.FRONT) MC.field_1724.method_36457(0f);

        if (act == Act.HIT || act == Act.KILL || act == Act.JUMP || act == Act.RUN
            || shot == Shot.FIGHT) {
            spawnDummy();
        }
        // The circle centre is fixed once here, so the run stays in place even if you move.
        if (act == Act.RUN) circle = ahead(3.4);
    }

    public static void stop() {
        if (module == null) return;
        Module m = module;
        // Cleared before teardown, so active() is already false and a nested stop() returns at
        // once.
        module = null;

        removeDummy();
        zoom = false;
        // The fire is put out only if the preview lit it.
        if (onFire && MC.field_1724 != null) MC.field_1724.method_33572(false);
        onFire = false;
        if (perspectiveBefore != null) MC.field_1690.method_31043(perspectiveBefore);
        if (MC.field_1724 != null) MC.field_1724.method_36457(pitchBefore);
        // The module is turned off only if the preview turned it on and it is still on.
        if (switchedOn && m.isEnabled()) m.setEnabled(false, false);
        switchedOn = false;
    }

    /** Choose a shot and an act for the module. */
    private static void plan(Module m) {
        shot = Shot.FRONT;
        act = Act.NONE;

        if (m instanceof KillEffects) {
            shot = Shot.FIGHT;
            act = Act.KILL;
        } else if (m instanceof HitEffects || m instanceof HitParticles || m instanceof DamageNumbers
            || m instanceof HitSounds || m instanceof HitWave || m instanceof HitColor
            || m instanceof TargetEsp || m instanceof PlayerEsp
            || m instanceof GlassOutline || m instanceof EntityGlow) {
            shot = Shot.FIGHT;
            act = Act.HIT;
        } else if (m instanceof TargetHud || m instanceof ComboHud) {
            shot = Shot.FIRST;
            act = Act.HIT;
        } else if (m instanceof JumpCircles || m instanceof BlockShockwave) {
            shot = Shot.DUMMY;
            act = Act.JUMP;
        } else if (m instanceof Trails) {
            shot = Shot.DUMMY;
            act = Act.RUN;
        } else if (m instanceof Wings || m instanceof ChinaHat || m instanceof Halo
            || m instanceof PlayerAura || m instanceof Companion) {
            // Worn on the body, so look at the player.
            shot = Shot.FRONT;
        } else if (m instanceof Ambience || m instanceof AmbientParticles || m instanceof Atmosphere
            || m instanceof Aurora || m instanceof BetterRain || m instanceof CustomSky
            || m instanceof Fog || m instanceof Fullbright || m instanceof WetFloor
            || m instanceof ColorGrading) {
            // The whole scene changes, so take a wide view.
            shot = Shot.SCENIC;
        } else if (m instanceof SwingAnimations || m instanceof ViewModel) {
            shot = Shot.FIRST;
            act = Act.SWING;
        } else if (m instanceof Zoom) {
            shot = Shot.FIRST;
            act = Act.ZOOM;
        } else if (m instanceof MotionBlur) {
            shot = Shot.SWAY;
        } else if (m instanceof CameraTweaks) {
            shot = Shot.BACK;
            act = Act.SWAP;
        } else if (m instanceof LowFire) {
            shot = Shot.FIRST;
            act = Act.FIRE;
        } else if (m instanceof EdgeGlow) {
            shot = Shot.FIRST;
            act = Act.SWING;
        } else if (m instanceof HudModule || m instanceof BlockOutline) {
            shot = Shot.FIRST;
        } else {
            shot = Shot.FIRST;
        }
    }

    public static void tick() {
        if (module == null) return;
        if (MC.field_1724 == null || MC.field_1687 == null || MC.field_1755 == null) {
            // The world is gone or the screen was closed.
            stop();
            return;
        }

        ticks++;
        // The reference is dropped once the dummy is removed or belongs to another world, so the
        // branches below spawn a new one.
        if (dummy != null && (dummy.method_31481() || dummy.method_73183() != MC.field_1687)) dummy = null;

        switch (act) {
            case HIT -> {
                if (dummy == null) spawnDummy();
                // Every 14 ticks it takes 3.5 damage, unless that would leave it under 4, in which
                // case it heals to full. With 20 health: 20, 16.5, 13, 9.5, 6, then back to full.
                if (ticks % 14 == 0) hit(dummy.method_6032() - 3.5f < 4f ? -1f : 3.5f);
            }
            case KILL -> {
                // Respawn when it is gone or has been dead long enough.
                if (dummy == null || deadFor >= 110) {
                    removeDummy();
                    spawnDummy();
                    deadFor = -1;
                }
                if (deadFor >= 0) {
                    // Dead; count up to the respawn.
                    deadFor++;
                } else if (ticks % 13 == 0) {
                    hit(7f);
                    // hit() clamps health at 0, so a killing blow lands exactly on 0.
                    if (dummy.method_6032() <= 0) deadFor = 0;
                }
            }
            case JUMP -> {
                if (dummy == null) spawnDummy();
                // 34-tick cycle: a 12-tick jump, then 22 ticks standing.
                int k = ticks % 34;
                // Taken fresh each tick, so the dummy stays 2.6 blocks ahead of where you are now,
                // along the starting yaw.
                class_243 base = ahead(2.6);
                // A parabola that is 0 at k=0 and k=12 and peaks at k=6 at 5 × 0.5 × 0.5 = 1.25
                // blocks.
                double h = k < 12 ? 5.0 * (k / 12.0) * (1 - k / 12.0) : 0;
                dummy.method_5814(base.field_1352, base.field_1351 + h, base.field_1350);
                dummy.method_24830(k == 0 || k >= 12);
                face(dummy, MC.field_1724.method_23317(), MC.field_1724.method_23321());
            }
            case RUN -> {
                if (dummy == null) spawnDummy();
                // 0.16 radians per tick, so one lap takes about 2π / 0.16 ≈ 39 ticks, on a radius
                // of 1.9 blocks.
                double angle = ticks * 0.16;
                double r = 1.9;
                double x = circle.field_1352 + Math.cos(angle) * r;
                double z = circle.field_1350 + Math.sin(angle) * r;
                dummy.method_5814(x, circle.field_1351, z);
                dummy.method_24830(true);
                dummy.method_5728(true);
                // (-sin, cos) is the direction of travel along the circle, so the dummy looks one
                // block ahead along its path.
                face(dummy, x - Math.sin(angle), z + Math.cos(angle));
            }
            case SWING -> {
                if (ticks % 22 == 0) MC.field_1724.method_6104(class_1268.field_5808);
            }
            case ZOOM -> {
                // Off for the first 21 ticks of every 80, on for the rest.
                zoom = ticks % 80 > 20;
            }
            case SWAP -> {
                // Every 60 ticks the view flips. It goes to third person back if it is in first
                // person now, otherwise to first person.
                if (ticks % 60 == 0) {
                    boolean first = MC.field_1690.method_31044().method_31034();
                    MC.field_1690.method_31043(first
                        ? class_5498.field_26665 : class_5498.field_26664);
                }
            }
            case FIRE -> {
                // Keep you burning.
                MC.field_1724.method_33572(true);
                // Recorded so stop() knows to put the fire out.
                onFire = true;
            }
            default -> {}
        }

        // The dummy faces us unless it is moving on its own.
        if (dummy != null && act != Act.RUN && act != Act.JUMP) {
            face(dummy, MC.field_1724.method_23317(), MC.field_1724.method_23321());
        }
    }

    /** Swing at the dummy and apply damage; a negative amount heals it to full. */
    private static void hit(float damage) {
        if (dummy == null || MC.field_1724 == null) return;
        // The swing and the attack hooks fire even for a healing call, so hit-driven modules still
        // see a hit.
        MC.field_1724.method_6104(class_1268.field_5808);
        ShieldTracker.onAttack(dummy);
        Combat.onAttack(dummy);
        Wifi.modules().attack(dummy);
        // A negative amount only heals to max health and applies no damage.
        if (damage < 0) {
            dummy.method_6033(dummy.method_6063());
            return;
        }
        dummy.method_6033(Math.max(0f, dummy.method_6032() - damage));
        // The damage carries a source built from the player.
        dummy.method_48922(MC.field_1687.method_48963().method_48802(MC.field_1724));
    }

    private static void spawnDummy() {
        if (MC.field_1687 == null || MC.field_1724 == null) return;
        removeDummy();

        class_745 d = new class_745(MC.field_1687,
            new GameProfile(UUID.randomUUID(), "Dummy"));
        // The id is set before the entity is added to the world below.
        d.method_5838(nextId--);
        class_243 p = ahead(2.5);
        d.method_5808(p.field_1352, p.field_1351, p.field_1350, 0, 0);
        face(d, MC.field_1724.method_23317(), MC.field_1724.method_23321());
        d.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8805));
        d.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8058));
        d.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
        d.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8285));
        d.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8802));
        d.method_5673(class_1304.field_6171, new class_1799(class_1802.field_8463, 12));
        // Full health is set after the gear is equipped.
        d.method_6033(d.method_6063());

        MC.field_1687.method_53875(d);
        dummy = d;
    }

    private static void removeDummy() {
        if (dummy != null && MC.field_1687 != null) {
            // A failed removal is ignored, so stopping or respawning still goes on and the
            // reference is cleared.
            try { MC.field_1687.method_2945(dummy.method_5628(), class_1297.class_5529.field_26999); }
            catch (RuntimeException ignored) {}
        }
        dummy = null;
    }

    private static void face(class_1657 e, double x, double z) {
        // Same convention as dir(): yaw 0 faces +z and yaw 90 faces -x. A target one block towards
        // -x gives atan2(1, 0) = 90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-(x - e.method_23317()), z - e.method_23321()));
        // All three yaw setters get the same value.
        e.method_36456(yaw);
        e.method_5847(yaw);
        e.method_5636(yaw);
    }

    /** A point {@code dist} blocks along the starting look direction, on the ground. */
    private static class_243 ahead(double dist) {
        class_243 f = dir(baseYaw);
        class_243 p = new class_243(MC.field_1724.method_23317(), MC.field_1724.method_23318(),
            MC.field_1724.method_23321()).method_1019(f.method_1021(dist));
        // Casts from 1.2 above to 3 below the point. If nothing is hit, the point keeps the
        // player's height.
        class_3965 hit = MC.field_1687.method_17742(new class_3959(
            p.method_1031(0, 1.2, 0), p.method_1031(0, -3, 0),
            class_3959.class_3960.field_17558, class_3959.class_242.field_1348, MC.field_1724));
        return hit.method_17783() == class_239.class_240.field_1333
            ? p : new class_243(p.field_1352, hit.method_17784().field_1351, p.field_1350);
    }

    private static class_243 dir(float yaw) {
        double r = Math.toRadians(yaw);
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0), matching the yaw convention used in
        // face() and look().
        return new class_243(-Math.sin(r), 0, Math.cos(r));
    }

    /**
     * The shot for this frame, as {x, y, z, yaw, pitch, options}, or null to
     * leave the camera with the player.
     */
    public static double[] camera() {
        if (module == null || MC.field_1724 == null || MC.field_1687 == null) return null;
        float td = Mc.tickDelta();
        // Seconds, so the drift of the orbit is per second and not per frame.
        double t = Frame.time() - startTime;
        class_243 p = MC.field_1724.method_30950(td);
        class_243 target;
        class_243 cam;

        switch (shot) {
            case FIRST, BACK -> {
                // The normal camera is used.
                return null;
            }
            case FRONT -> {
                // A slow swing in front of the player.
                target = p.method_1031(0, 1.15, 0);
                // dir(baseYaw + 180) times -3.3 equals dir(baseYaw) times 3.3. The camera sits 3.3
                // blocks ahead of the player, facing back, swinging ±32°.
                cam = target.method_1019(dir((float) (baseYaw + 180 + 32 * Math.sin(t * 0.4)))
                    .method_1021(-3.3)).method_1031(0, 0.3, 0);
            }
            case FIGHT -> {
                // Off to the side, looking at the middle between player and dummy.
                class_243 d = (dummy != null) ? dummy.method_30950(td) : ahead(2.5);
                // (player + dummy) × 0.5 is their midpoint, raised by one block.
                target = p.method_1019(d).method_1021(0.5).method_1031(0, 1.0, 0);
                class_243 side = dir((float) (baseYaw + 90 + 14 * Math.sin(t * 0.3)));
                // 3.9 blocks to the side, swaying ±14°, and 0.5 blocks back toward the player's
                // side.
                cam = target.method_1019(side.method_1021(3.9)).method_1019(dir(baseYaw).method_1021(-0.5))
                    .method_1031(0, 0.55, 0);
            }
            case SCENIC -> {
                // Behind and above the player, looking out over the scene.
                class_243 f = dir((float) (baseYaw + 20 * Math.sin(t * 0.15)));
                cam = p.method_1019(f.method_1021(-3.8)).method_1031(0, 2.5, 0);
                target = p.method_1019(f.method_1021(6)).method_1031(0, 2.2, 0);
                // Clipped from eye height, not from the target, because the target lies 6 blocks
                // out in front.
                return look(clip(p.method_1031(0, 1.6, 0), cam), target);
            }
            case SWAY -> {
                // Only yaw and pitch are set here. The yaw sways ±38° around the start with a
                // period of 2π / 1.4 ≈ 4.5 seconds, and the pitch stays at the pitch saved on
                // start.
                return new double[] { 0, 0, 0, baseYaw + 38 * Math.sin(t * 1.4), pitchBefore, 0 };
            }
            case DUMMY -> {
                // Pulled back further for the run, so the circle fits in the frame.
                class_243 d = (act == Act.RUN && circle != null) ? circle
                    : (dummy != null ? dummy.method_30950(td) : ahead(2.5));
                target = d.method_1031(0, 0.9, 0);
                cam = target.method_1019(dir((float) (baseYaw + 90 + 25 * Math.sin(t * 0.25)))
                    .method_1021(act == Act.RUN ? 5.2 : 4.0)).method_1031(0, act == Act.RUN ? 2.4 : 1.1, 0);
            }
            default -> { return null; }
        }

        return look(clip(target, cam), target);
    }

    /** Keep the camera off the walls by pulling it in front of the first block hit. */
    private static class_243 clip(class_243 target, class_243 cam) {
        class_3965 hit = MC.field_1687.method_17742(new class_3959(
            target, cam, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, MC.field_1724));
        if (hit.method_17783() == class_239.class_240.field_1333) return cam;
        class_243 back = target.method_1020(cam);
        double len = back.method_1033();
        // The camera is put 0.2 blocks from the hit point toward the target. When camera and
        // target coincide, it stays on the hit point, so there is no division by zero.
        return hit.method_17784().method_1019(len < 1e-4 ? class_243.field_1353 : back.method_1021(0.2 / len));
    }

    /** Turn a camera position and a thing to look at into a full angle set. */
    private static double[] look(class_243 cam, class_243 target) {
        class_243 d = target.method_1020(cam);
        double h = Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350);
        double yaw = Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
        double pitch = -Math.toDegrees(Math.atan2(d.field_1351, h));
        // Shift the yaw so the target sits at frameX across the screen.
        double vfov = Math.toRadians(MC.field_1690.method_41808().method_41753());
        // Falls back to 16:9 when the window height is 0.
        double aspect = MC.method_22683().method_4506() > 0
            ? (double) MC.method_22683().method_4489() / MC.method_22683().method_4506() : 16.0 / 9.0;
        double tanH = Math.tan(vfov / 2) * aspect;
        // With a 70° vertical FOV and 16:9, tanH = 0.700 × 1.778 ≈ 1.245. frameX = 0.85 gives
        // atan(0.7 × 1.245) ≈ 41°, subtracted from the yaw; frameX = 0.5 gives no shift.
        yaw -= Math.toDegrees(Math.atan((frameX - 0.5) * 2 * tanH));
        return new double[] { cam.field_1352, cam.field_1351, cam.field_1350, yaw, pitch, 1 };
    }
}
