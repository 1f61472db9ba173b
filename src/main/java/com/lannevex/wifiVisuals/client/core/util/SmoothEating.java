package com.lannevex.wifiVisuals.client.core.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;

/**
 * Keeps the first-person arm in its eating pose between bites while the use key
 * is still held, instead of letting it snap back and forward again.
 */
@Environment(EnvType.CLIENT)
public final class SmoothEating {

    private static final int HOLD = 7;
    private static final int OFFSET = 8;

    private SmoothEating() {}

    private static class_1268 hand = class_1268.field_5808;
    private static boolean eating;
    private static boolean carriedOn;
    /**
     * Starts far past HOLD so nothing counts as a recent bite at startup. The counter stops at
     * 1000 and never grows unbounded.
     */
    private static int sinceEnd = 1000;

    public static void tick(class_1657 player) {
        boolean now = player.method_6115() && consumable(player.method_6030());
        if (now) {
            // Decided only on the first tick of a bite. A bite that starts within HOLD ticks of
            // the last one keeps the shifted pose.
            if (!eating) carriedOn = sinceEnd <= HOLD;
            hand = player.method_6058();
            sinceEnd = 0;
        } else if (sinceEnd < 1000) {
            sinceEnd++;
        }
        eating = now;
    }

    public static boolean holding(class_1657 player) {
        return !player.method_6115()
                && sinceEnd <= HOLD
                && class_310.method_1551().field_1690.field_1904.method_1434()
                && consumable(player.method_5998(hand));
    }

    public static class_1268 hand() {
        return hand;
    }

    /** Use time for the arm pose; negative while paused between bites with the use key still held. */
    public static int useTimeLeft(class_1657 player, int vanillaLeft) {
        // Between bites this is -OFFSET - sinceEnd, e.g. -11 three ticks after a bite ends, so it
        // stays negative and keeps falling.
        if (!player.method_6115()) return holding(player) ? -OFFSET - sinceEnd : vanillaLeft;
        return carriedOn ? vanillaLeft - OFFSET : vanillaLeft;
    }

    public static boolean onlyEaten(class_1799 before, class_1799 after) {
        return before != after
                && consumable(before)
                && !after.method_7960()
                && class_1799.method_31577(before, after);
    }

    private static boolean consumable(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        // Matched by enum constant name, so only the EAT and DRINK use actions count.
        String action = stack.method_7976().name();
        return action.equals("EAT") || action.equals("DRINK");
    }
}
