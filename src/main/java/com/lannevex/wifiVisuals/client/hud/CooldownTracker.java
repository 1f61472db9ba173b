package com.lannevex.wifiVisuals.client.hud;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.mixin.CooldownEntryAccessor;
import com.lannevex.wifiVisuals.client.mixin.ItemCooldownAccessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1796;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Per-item cooldowns of the local player's inventory. The cooldown manager
 * keeps absolute end ticks (read through {@link ItemCooldownAccessor}), so
 * remaining time is {@code (endTick - tick - partialTick) / 20}.
 *
 * <p>{@link #active(float)} samples once per frame and caches the result.
 */
@Environment(EnvType.CLIENT)
public final class CooldownTracker {

    /** {@code remaining} is {@code -1} while no estimate is available yet. */
    @Environment(EnvType.CLIENT)
    public record Entry(class_1799 stack, class_2960 group, float progress, float remaining) {}

    private CooldownTracker() {}

    /** Seconds left on the stack's cooldown, or 0 when it has none. */
    public static float secondsLeft(class_1796 cooldowns, class_1799 stack, float partialTick) {
        // An empty stack never has a cooldown, so the manager is not consulted.
        if (stack.method_7960()) return 0;
        ItemCooldownAccessor acc = (ItemCooldownAccessor) cooldowns;
        Map<?, ?> entries = acc.wifi$getEntries();
        Object entry = entries.get(Mc.cooldownGroup(cooldowns, stack));
        // Fall back to the item itself as the key.
        if (entry == null) entry = entries.get(stack.method_7909());
        if (!(entry instanceof CooldownEntryAccessor e)) return 0;
        // Example: end tick 140, tick 100, partialTick 0.5 gives (140 - 100 - 0.5) / 20 = 1.975 s.
        // Past the end tick the result is clamped to 0.
        return Math.max(0, (e.wifi$getEndTick() - acc.wifi$getTick() - partialTick) / 20f);
    }

    // Per group: {progress at first sight, time of first sight, last progress}.
    // A jump upward in progress means the cooldown restarted.
    private static final Map<class_2960, double[]> SEEN = new HashMap<>();
    private static WeakReference<class_1657> owner = new WeakReference<>(null);

    private static List<Entry> snapshot = List.of();
    private static double sampledFrame = Double.NaN;

    public static List<Entry> active(float partialTick) {
        class_310 client = class_310.method_1551();
        // The cache belongs to one player; a different player resets it.
        if (owner.get() != client.field_1724) {
            // A weak reference, so the cache never keeps a previous player object reachable.
            owner = new WeakReference<>(client.field_1724);
            sampledFrame = Double.NaN;
            SEEN.clear();
            snapshot = List.of();
        }
        // The reset above runs first, so leaving a world also clears the state.
        if (client.field_1724 == null) return List.of();
        // One sample per frame; later calls in the same frame reuse it.
        double frame = Frame.time();
        if (frame == sampledFrame) return snapshot;
        List<Entry> out = new ArrayList<>();
        class_1796 cooldowns = client.field_1724.method_7357();
        class_1661 inv = client.field_1724.method_31548();
        Set<class_2960> groups = new HashSet<>();
        // Wall clock in seconds.
        double now = System.nanoTime() * 1e-9;
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (stack.method_7960()) continue;
            class_2960 group = Mc.cooldownGroup(cooldowns, stack);
            // Stacks without a group are skipped. Several stacks in one group give a single entry,
            // taken from the first slot holding one.
            if (group == null || !groups.add(group)) continue;
            float progress = Mc.cooldownProgress(cooldowns, stack, partialTick);
            if (progress <= 0) {
                // The cooldown has ended. Dropping the state makes the next cooldown start from a
                // fresh baseline.
                SEEN.remove(group);
                continue;
            }
            double[] st = SEEN.get(group);
            // Upward jitter of 0.02 or less is tolerated. A larger rise restarts the baseline at
            // this sample.
            if (st == null || progress > st[2] + 0.02) {
                st = new double[]{progress, now, progress};
                SEEN.put(group, st);
            }
            float remaining = -1;
            double dDone = st[0] - progress;
            double dTime = now - st[1];
            // This extrapolates linearly from the drop in progress since first sight. Example: 0.8
            // to 0.6 over 1.0 s gives 0.6 * 1.0 / 0.2 = 3.0 s. The minimums keep tiny divisors
            // out.
            if (dTime > 0.15 && dDone > 0.002) {
                remaining = (float) (progress * dTime / dDone);
            }
            st[2] = progress;
            out.add(new Entry(stack, group, progress, remaining));
        }
        // Forget groups that are no longer in the inventory.
        SEEN.keySet().retainAll(groups);
        // Highest progress first.
        out.sort((a, b) -> Float.compare(b.progress(), a.progress()));
        sampledFrame = frame;
        snapshot = List.copyOf(out);
        return snapshot;
    }

    /**
     * Output is empty for negative or non-finite input. From 60 s it is m:ss with truncation, so
     * 75.9 gives "1:15s". Below that it uses rounded tenths, so 9.96 gives "10.0s".
     */
    public static String format(float seconds) {
        if (seconds < 0 || !Float.isFinite(seconds)) return "";
        if (seconds >= 60) {
            int m = (int) seconds;
            int s = m % 60;
            return m / 60 + ":" + (s < 10 ? "0" : "") + s + "s";
        }
        int tenths = Math.round(seconds * 10f);
        return (tenths / 10) + "." + (tenths % 10) + "s";
    }
}
