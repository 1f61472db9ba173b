// Stand-in for Minecraft's MouseInput (class_11910): not served by any registry; members written from the mod's calls.
package net.minecraft;

public record class_11910(int comp_4801, int comp_4802) {
}
