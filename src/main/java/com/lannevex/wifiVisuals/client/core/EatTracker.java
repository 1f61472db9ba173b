package com.lannevex.wifiVisuals.client.core;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;

/**
 * Counts golden and enchanted golden apples eaten by nearby players.
 *
 * <p>Three signals, which check each other:
 * <ul>
 *   <li>a full-length use of an apple that ends with fewer apples in hand;</li>
 *   <li>the held apple stack shrinking or emptying while eating;</li>
 *   <li>a burp sound next to a player who is eating an apple.</li>
 * </ul>
 * Counts closer together than {@link #SAME_APPLE_MS} are taken as the same apple.
 */
@Environment(EnvType.CLIENT)
public final class EatTracker {
    @Environment(EnvType.CLIENT)
    public static final class Eater {
        public int gapples;
        public int godApples;
        /** when the last apple was counted */
        public long countedAt;
        /** what they're using and since when */
        public class_1792 useItem;
        public long useStart;
        /** ms a full use of it takes */
        public long useFull;
        public boolean using;
        /** is the use an apple meal at all */
        boolean apple;
        boolean god;
        /** when the use ended */
        long end;
        /** hand and count at the start, to tell "one less" from "replaced" */
        class_1268 hand = class_1268.field_5808;
        int startCount;
    }

    /** two counts closer than this are the same apple */
    private static final long SAME_APPLE_MS = 1000;

    /**
     * Keyed by entity id; tick drops entries whose entity is gone or removed.
     */
    private static final Map<Integer, Eater> EATERS = new HashMap<>();

    private EatTracker() {}

    public static Eater of(int entityId) {
        return EATERS.get(entityId);
    }

    public static void tick() {
        class_310 mc = class_310.method_1551();
        // Leaving the world throws away every count.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            EATERS.clear();
            return;
        }
        long now = System.currentTimeMillis();
        for (class_1657 player : mc.field_1687.method_18456()) {
            // Players farther than 128 blocks (compared squared) are not watched but keep their
            // entry. Our own player is always watched.
            if (player != mc.field_1724 && player.method_5858(mc.field_1724) > 128.0 * 128.0) {
                continue;
            }
            watch(player, EATERS.computeIfAbsent(player.method_5628(), k -> new Eater()), now);
        }
        EATERS.keySet().removeIf(id -> {
            class_1297 e = mc.field_1687.method_8469(id);
            return e == null || e.method_31481();
        });
    }

    private static void watch(class_1309 entity, Eater ea, long now) {
        // Stays empty unless method_6115 is true, so a leftover use item never reads as in use.
        class_1799 active = class_1799.field_8037;
        if (entity.method_6115()) {
            active = entity.method_6030();
        }
        boolean using = !active.method_7960();
        // A new use, or a switch to another item mid-use, restarts the timing and the hand
        // snapshot.
        if (using && (!ea.using || active.method_7909() != ea.useItem)) {
            ea.useItem = active.method_7909();
            ea.useStart = now;
            // Use length is in 50 ms ticks, at least one: a 20-tick use gives 1000 ms.
            ea.useFull = Math.max(1, active.method_7935(entity)) * 50L;
            ea.god = active.method_31574(class_1802.field_8367);
            ea.apple = ea.god || active.method_31574(class_1802.field_8463);
            ea.hand = entity.method_6058();
            // The stack count at the start lets the end check tell one apple eaten from a stack
            // put away.
            ea.startCount = entity.method_5998(ea.hand).method_7947();
        }
        if (!using && ea.using) {
            ea.end = now;
        }
        ea.using = using;

        // The 1200 ms wait gives the stack and burp signals first claim. This check is the
        // fallback, and countedAt < useStart means one of them already counted this use.
        if (!using && ea.apple && ea.end > 0 && now - ea.end > 1200) {
            // the apple use ended a while ago: if it ran (nearly) its full
            // length and the hand now holds fewer or no apples, it was eaten
            if (ea.countedAt < ea.useStart && ea.end - ea.useStart >= ea.useFull - 300) {
                class_1799 cur = entity.method_5998(ea.hand);
                class_1792 apple = ea.god ? class_1802.field_8367 : class_1802.field_8463;
                if (!cur.method_31574(apple) || cur.method_7947() < ea.startCount) {
                    count(ea, ea.god, now);
                }
            }
            // Clearing apple makes this end check run once per use.
            ea.apple = false;
        }
    }

    /** is this a moment an apple could just have been eaten */
    private static boolean eatingApple(Eater ea, long now) {
        // The 1500 ms grace outlasts the 1200 ms wait in watch, so late stack or burp signals
        // still land.
        return ea.apple && (ea.using || now - ea.end < 1500);
    }

    private static void count(Eater ea, boolean god, long now) {
        // The first signal for an apple wins and later ones within a second are dropped. A fresh
        // Eater has countedAt 0, so its first count always passes.
        if (now - ea.countedAt < SAME_APPLE_MS) {
            return;
        }
        if (god) {
            ea.godApples++;
        } else {
            ea.gapples++;
        }
        ea.countedAt = now;
    }

    /**
     * the held apple stack shrinks or empties while its holder is eating an
     * apple
     */
    public static void equipment(int entityId, class_1304 slot, class_1799 before, class_1799 after) {
        // Only these two slots are checked; changes in any other slot are ignored.
        if (slot != class_1304.field_6173 && slot != class_1304.field_6171) {
            return;
        }
        Eater ea = EATERS.get(entityId);
        // No entry means tick has not picked this player up yet.
        if (ea == null || before == null || before.method_7960()) {
            return;
        }
        boolean god = before.method_31574(class_1802.field_8367);
        if (!god && !before.method_31574(class_1802.field_8463)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!eatingApple(ea, now)) {
            return;
        }
        // Swapping the stack for another item counts as neither case; only the same item with
        // fewer, or the last single apple gone, counts.
        boolean smaller = after != null && after.method_31574(before.method_7909())
                && after.method_7947() < before.method_7947();
        boolean lastOne = (after == null || after.method_7960()) && before.method_7947() == 1;
        if (smaller || lastOne) {
            count(ea, god, now);
        }
    }

    /** burp sound at a position - counts for the closest player eating an apple */
    public static void burp(double x, double y, double z) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Eater best = null;
        // Only eaters within 2.5 blocks qualify; distances are compared squared.
        double bestD = 2.5 * 2.5;
        for (class_1657 player : mc.field_1687.method_18456()) {
            Eater ea = EATERS.get(player.method_5628());
            if (ea == null || !eatingApple(ea, now)) {
                continue;
            }
            double d = player.method_5649(x, y, z);
            if (d < bestD) {
                bestD = d;
                best = ea;
            }
        }
        if (best != null) {
            count(best, best.god, now);
        }
    }
}
