// Stand-in for Minecraft's DamageSource (class_1282): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_1282 {
    private final class_1297 attacker;

    /** A damage source dealt by {@code attacker} (null for none). */
    public class_1282(class_1297 attacker) {
        this.attacker = attacker;
    }

    public class_1297 method_5529() { return attacker; }
}
