// Stand-in for Minecraft (not served by any registry): members written from the mod's calls.
package net.minecraft;

public class class_293 {
}
