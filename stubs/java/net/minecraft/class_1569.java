// Stand-in for Minecraft's Monster (class_1569): not served by any registry; members written from the mod's calls.
package net.minecraft;

public interface class_1569 {
}
