package com.lannevex.wifiVisuals.client.core;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;

/**
 * Who is breaking which block, and how far along they are.
 *
 * <p>Breaking is reported as a stage number 0-9. {@link #of} also turns that
 * into a smooth 0-1 reading, estimating how quickly this block breaks from the
 * stage times measured here.
 */
@Environment(EnvType.CLIENT)
public final class BreakTracker {
    private BreakTracker() {
    }

    /**
     * @param since      when the current stage started
     * @param msPerStage learned from the gap between recent stage changes
     * @param seen       when we last heard about it; a long silence means the
     *                   break was abandoned
     */
    @Environment(EnvType.CLIENT)
    public record Info(class_2338 pos, int stage, long since, float msPerStage, long seen) {
        /** 0 = just started, 1 = the block is about to break */
        public float progress(long now) {
            // The partial stage is capped at 0.95 so a slow break never shows the next stage
            // before it is reported. With no pace known it stays at the stage start. Example:
            // stage 4, 300 ms into a 200 ms stage gives (4 + 0.95) / 10 = 0.495.
            float partial = msPerStage > 0
                    ? Math.min(0.95f, (now - since) / msPerStage) : 0f;
            return Math.max(0f, Math.min(1f, (stage + partial) / 10f));
        }

        /** remaining seconds, or -1 until a stage change reveals the pace */
        public float secondsLeft(long now) {
            if (msPerStage <= 0) {
                return -1f;
            }
            float partial = Math.min(0.95f, (now - since) / msPerStage);
            // Example: stage 7, half of a 250 ms stage gone: (10 - 7 - 0.5) * 250 / 1000 = 0.625
            // s.
            return Math.max(0f, (10 - stage - partial) * msPerStage / 1000f);
        }
    }

    /**
     * Keyed by entity id, so each entity holds at most one break; a report at a new position
     * replaces the old one.
     */
    private static final Map<Integer, Info> BREAKING = new HashMap<>();

    /** stage 10 or negative both mean "gone" */
    public static void update(int entityId, class_2338 pos, int progress) {
        long now = System.currentTimeMillis();
        if (progress < 0 || progress >= 10) {
            BREAKING.remove(entityId);
            return;
        }
        Info old = BREAKING.get(entityId);
        // A first report, a new position or a stage going backwards restarts the clock and forgets
        // the pace.
        long since = now;
        float ms = -1f;
        if (old != null && old.pos().equals(pos)) {
            // Repeats of the same stage keep the original start, so progress keeps moving between
            // reports; only seen advances.
            if (progress == old.stage()) {
                since = old.since();
                ms = old.msPerStage();
            } else if (progress > old.stage()) {
                // how long the last step took - blend with the previous
                // estimate so one hiccup doesn't rewrite it
                float step = (float) (now - old.since()) / (progress - old.stage());
                // Example: old 200 ms, new step 300 ms gives 200 * 0.4 + 300 * 0.6 = 260 ms.
                ms = old.msPerStage() > 0 ? old.msPerStage() * 0.4f + step * 0.6f : step;
            }
        }
        BREAKING.put(entityId, new Info(pos.method_10062(), progress, since, ms, now));
    }

    /** current break info for that entity; expires stale entries */
    public static Info of(int entityId) {
        Info info = BREAKING.get(entityId);
        if (info == null) {
            return null;
        }
        // three times the measured step time, at least 1.5s: a fast break
        // should clear quickly, a slow one needs room for the gaps between
        // its own stage updates
        long timeout = info.msPerStage() > 0
                ? (long) Math.max(1500f, info.msPerStage() * 3f) : 4000L;
        if (System.currentTimeMillis() - info.seen() > timeout) {
            BREAKING.remove(entityId);
            return null;
        }
        return info;
    }
}
