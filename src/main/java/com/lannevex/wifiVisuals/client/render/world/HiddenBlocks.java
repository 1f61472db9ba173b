package com.lannevex.wifiVisuals.client.render.world;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_310;

/**
 * The set of real block positions that are currently hidden from terrain rendering.
 *
 * <p><b>Reference-counted.</b> Every {@link #hide} adds one reference per position
 * and every {@link #show} releases one; a position stays hidden while it still has
 * a non-zero entry in {@link #COUNTS}.
 *
 * <p>On any membership change the affected box is marked dirty so the sections
 * rebuild with the change, and {@link #any} is refreshed.
 */
@Environment(EnvType.CLIENT)
public final class HiddenBlocks {

    private HiddenBlocks() {}

    // Reference counts, keyed by packed block position.
    private static final HashMap<Long, Integer> COUNTS = new HashMap<>();

    // Immutable snapshot that readers on other threads can query safely.
    private static volatile LongOpenHashSet snapshot = new LongOpenHashSet();

    /** There are any hidden positions; callers can skip the lookup entirely when false. */
    public static volatile boolean any = false;

    /** True when {@code pos} is currently hidden. */
    public static boolean hidden(long pos) {
        return snapshot.contains(pos);
    }

    /** Hides {@code positions} and marks the affected sections dirty. */
    public static void hide(long[] positions) {
        // An empty batch changes nothing, and the bounds below would stay at their sentinel
        // values, so it returns before publishing or rebuilding.
        if (positions.length == 0) return;
        // The same position listed twice in one batch gains two references and needs two releases
        // to show again.
        for (long p : positions) COUNTS.merge(p, 1, Integer::sum);
        publish();
        rebuild(positions);
    }

    /** Releases one reference for each of {@code positions} and marks the affected sections dirty. */
    public static void show(long[] positions) {
        if (positions.length == 0) return;
        for (long p : positions) {
            int n = COUNTS.getOrDefault(p, 0);
            // A count of one is removed rather than stored as zero, so only hidden positions
            // remain as keys. A position that was never hidden is ignored instead of going
            // negative.
            if (n <= 1) COUNTS.remove(p);
            else COUNTS.put(p, n - 1);
        }
        publish();
        rebuild(positions);
    }

    /** Clears every hidden position. */
    public static void clear() {
        // This only publishes. No sections are marked dirty here.
        COUNTS.clear();
        publish();
    }

    // Copy the reference-count keys into a fresh snapshot so readers always
    // observe a consistent complete set.

    private static void publish() {
        // Builds a new set instead of mutating the published one, so a reader holding the old
        // snapshot never sees it change.
        LongOpenHashSet set = new LongOpenHashSet(COUNTS.size());
        for (Long p : COUNTS.keySet()) set.add(p);
        // The snapshot is assigned before any, so a reader that sees any as true also gets this
        // set.
        snapshot = set;
        any = !COUNTS.isEmpty();
    }

    private static void rebuild(long[] positions) {
        var mc = class_310.method_1551();
        // Without a world renderer or world there is nothing to rebuild. The counts and snapshot
        // are already updated.
        if (mc.field_1769 == null || mc.field_1687 == null) return;
        // Dirty section boxes come straight from the toggled coordinates.
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        // Example: (10,64,5) and (12,70,5) give the box 9..13, 63..71, 4..6 after the one-block
        // padding, which also covers neighbours whose faces touch a toggled block.
        for (long p : positions) {
            int x = class_2338.method_10061(p), y = class_2338.method_10071(p), z = class_2338.method_10083(p);
            if (x < x0) x0 = x;
            if (y < y0) y0 = y;
            if (z < z0) z0 = z;
            if (x > x1) x1 = x;
            if (y > y1) y1 = y;
            if (z > z1) z1 = z;
        }
        // One box for the whole batch so per-block hides do not spam rebuilds.
        mc.field_1769.method_18146(x0 - 1, y0 - 1, z0 - 1, x1 + 1, y1 + 1, z1 + 1);
    }
}
