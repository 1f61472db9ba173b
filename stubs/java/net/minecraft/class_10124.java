// Stand-in for Minecraft's ConsumableComponent (class_10124): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** How an item is consumed: its use action. */
public record class_10124(class_1839 comp_3086) {
}
