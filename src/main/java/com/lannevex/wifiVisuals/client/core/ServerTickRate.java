package com.lannevex.wifiVisuals.client.core;

import net.minecraft.class_638;

/** Estimates the server's tick rate by watching the world age. */
public final class ServerTickRate {
    private ServerTickRate() {}

    private static class_638 world;
    private static long lastAge;
    private static long lastNanos;
    private static float rate = Float.NaN;

    /** world age advances once per server tick */
    public static void sample(class_638 world) {
        // nanoTime cannot jump with wall-clock changes.
        long nanos = System.nanoTime();
        long age = world.method_28104().method_188();
        long dNanos = nanos - lastNanos;
        long dAge = age - lastAge;
        // The first sample lands here too, since world starts null. dAge <= 0 covers an age that
        // stopped or went back.
        if (ServerTickRate.world != world || dAge <= 0 || dNanos > 8_000_000_000L) {
            // a different world, or a stall long enough that no average is
            // honest - start measuring again instead of dividing by a gap
            rate = Float.NaN;
        } else if (dNanos < 250_000_000L) {
            // too short to measure; keep the last stored sample and wait
            return;
        } else {
            // Capped at method_54748. Example: 5 ages in 250 ms gives 20.
            float instant = Math.min(world.method_54719().method_54748(),
                    dAge * (1_000_000_000f / dNanos));
            // smoothing so one sample doesn't jump the readout
            rate = Float.isNaN(rate) ? instant : rate + (instant - rate) * 0.35f;
        }
        ServerTickRate.world = world;
        lastAge = age;
        lastNanos = nanos;
    }

    /** Estimated server TPS for that world, or NaN without recent samples. */
    public static float estimate(class_638 world) {
        // Reads NaN after 5 s without a sample; sample itself only resets after 8 s.
        if (ServerTickRate.world != world || System.nanoTime() - lastNanos >= 5_000_000_000L) {
            return Float.NaN;
        }
        return rate;
    }

    public static void clear() {
        // lastAge and lastNanos are kept; the next sample sees world null and starts over.
        world = null;
        rate = Float.NaN;
    }

}
