package com.lannevex.wifiVisuals.client.core;

import com.lannevex.wifiVisuals.client.compat.Mc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_310;

/**
 * Remembers whose shield we disabled and when it comes back.
 *
 * <p>A hit on a raised shield is noted; if the shield drops right after, it is
 * taken as disabled for the attacker's disable time, counted from the hit.
 */
@Environment(EnvType.CLIENT)
public final class ShieldTracker {
    private ShieldTracker() {}

    @Environment(EnvType.CLIENT)
    private static final class Pending {
        long time;
        float seconds;
    }

    /** we hit it while the shield was raised; waiting to see if it drops */
    private static final Map<Integer, Pending> PENDING = new HashMap<>();
    /** [hit time, time the disable wears off] */
    private static final Map<Integer, long[]> DISABLED = new HashMap<>();

    // ---------------------------------------------------------------------------
    // Recording
    // ---------------------------------------------------------------------------

    /** called from our attack callback */
    public static void onAttack(class_1297 target) {
        class_310 mc = class_310.method_1551();
        // Hits on non-living entities are ignored.
        if (mc.field_1724 == null || !(target instanceof class_1309 living)) {
            return;
        }
        // Only targets with method_6039 true at the moment of the hit are recorded.
        if (!living.method_6039()) {
            return;
        }
        float secs = Mc.shieldDisableSeconds(mc.field_1724);
        if (secs <= 0) {
            return; // this attack doesn't disable shields
        }
        Pending p = new Pending();
        p.time = System.currentTimeMillis();
        p.seconds = secs;
        // A second hit replaces the pending entry and moves the hit time forward.
        PENDING.put(target.method_5628(), p);
    }

    // ---------------------------------------------------------------------------
    // Continuous tick
    // ---------------------------------------------------------------------------

    /** called from our client tick handler */
    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            clear();
            return;
        }

        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Pending> entry = it.next();
            Pending p = entry.getValue();
            class_1297 entity = mc.field_1687.method_8469(entry.getKey());
            // An entity gone from the client world is dropped, not marked as disabled.
            if (!(entity instanceof class_1309 living)) {
                it.remove(); // they left our view
                continue;
            }
            if (!living.method_6039() && !living.method_6115()) {
                // the shield dropped and nothing else is in use: take it as
                // disabled and start the clock from the hit
                DISABLED.put(entry.getKey(),
                        new long[] { p.time, p.time + (long) (p.seconds * 1000) });
                it.remove();
            } else if (now - p.time > 600) {
                // the shield stayed up - the hit didn't disable it
                it.remove();
            }
        }

        // Expired entries are pruned each tick; the queries clamp as well, so an entry past its
        // end still reads 0 between ticks.
        DISABLED.entrySet().removeIf(e -> now > e.getValue()[1]);
    }

    public static void clear() {
        PENDING.clear();
        DISABLED.clear();
    }

    // ---------------------------------------------------------------------------
    // Queries
    // ---------------------------------------------------------------------------

    /** seconds left, or 0 if the shield isn't disabled */
    public static float disabledLeft(class_1297 entity) {
        long[] range = DISABLED.get(entity.method_5628());
        if (range == null) {
            return 0;
        }
        return Math.max(0, (range[1] - System.currentTimeMillis()) / 1000f);
    }

    /** 0..1 of the disable time still remaining */
    public static float disabledFraction(class_1297 entity) {
        long[] range = DISABLED.get(entity.method_5628());
        if (range == null) {
            return 0;
        }
        long now = System.currentTimeMillis();
        // Max(1) avoids dividing by zero on a zero-length disable. Example: 5000 ms total with
        // 2000 ms left gives 0.4.
        return Math.max(0, Math.min(1, (float) (range[1] - now)
                / Math.max(1, range[1] - range[0])));
    }
}
