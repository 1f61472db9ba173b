// Stand-in for Minecraft's DamageSources (class_8109): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_8109 {
    /** A player's attack. */
    public class_1282 method_48802(class_1657 attacker) { return new class_1282(attacker); }
}
