package com.lannevex.wifiVisuals.client.core;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_3966;

/**
 * What is happening in a fight, for the things that want to react to it.
 *
 * <p>Kept up from our own swings: the current target, the hit combo and
 * whether the last swing was a crit.
 */
@Environment(EnvType.CLIENT)
public final class Combat {
    private Combat() {}

    private static class_1309 target;
    private static long lastHit;
    private static int combo;
    private static boolean lastCrit;

    /** called the instant we swing at something */
    public static void onAttack(class_1297 entity) {
        class_310 mc = class_310.method_1551();
        long now = System.currentTimeMillis();
        // The combo only continues on the same living target within 5 s of the last swing;
        // anything else restarts it at 1.
        boolean same = entity instanceof class_1309 le && le == target && le.method_5805();
        combo = same && now - lastHit < 5000 ? combo + 1 : 1;

        lastCrit = mc.field_1724 != null && isCrit(mc.field_1724);
        // A non-living target resets the combo and moves lastHit but keeps the previous target.
        if (entity instanceof class_1309 le) {
            target = le;
        }
        lastHit = now;
    }

    /** hits in a row on the same target */
    public static int combo() {
        return combo;
    }

    /** whether the last swing read as a crit */
    public static boolean lastWasCrit() {
        return lastCrit;
    }

    /** crit conditions: falling, airborne, not climbing, in water, riding or sprinting */
    public static boolean isCrit(class_1657 player) {
        return player.field_6017 > 0 && !player.method_24828()
                && !player.method_6101() && !player.method_5799()
                && !player.method_5765()
                && !player.method_5624();
    }

    /**
     * Who we last hit; with the crosshair standing in when nobody has a claim.
     *
     * @param keepMs how long a fight outlives the last swing
     */
    public static class_1309 target(long keepMs, boolean includeCrosshair) {
        class_310 mc = class_310.method_1551();
        if (target != null) {
            // A dead target is kept while field_6213 is 18 or less, so it lingers briefly after
            // death.
            boolean stale = (!target.method_5805() && target.field_6213 > 18)
                    || target.method_31481()
                    || System.currentTimeMillis() - lastHit > keepMs
                    || mc.field_1687 == null || target.method_73183() != mc.field_1687;
            if (stale) {
                target = null;
            }
        }
        if (target != null) {
            return target;
        }
        // The crosshair entity is only returned, never stored, so it neither starts a combo nor
        // keeps a fight alive.
        if (includeCrosshair && mc.field_1765 instanceof class_3966 eh
                && eh.method_17782() instanceof class_1309 le && le.method_5805()) {
            return le;
        }
        return null;
    }

    /** wall-clock time of our last swing, in ms */
    public static long lastHitTime() {
        return lastHit;
    }
}
