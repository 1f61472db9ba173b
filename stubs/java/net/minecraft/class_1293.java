// Stand-in for Minecraft's StatusEffectInstance (class_1293): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** An effect with its remaining ticks (-1 never runs out) and amplifier. */
public class class_1293 {
    private final class_6880<class_1291> type;
    int duration;
    private final int amplifier;

    public class_1293(class_6880<class_1291> type, int duration) {
        this(type, duration, 0);
    }

    public class_1293(class_6880<class_1291> type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public class_6880<class_1291> method_5579() { return type; }
    public int method_5584() { return duration; }
    public int method_5578() { return amplifier; }
    public boolean method_48559() { return duration == -1; }
}
