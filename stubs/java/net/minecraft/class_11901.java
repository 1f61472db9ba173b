// Stand-in for Minecraft's player-like client entity (class_11901): not served by any registry; members written from the mod's calls.
package net.minecraft;

public interface class_11901 {
    class_8685 method_52814();
}
