// Stand-in for Minecraft's OrderedText (class_5481): not served by any registry; members written from the mod's calls.
package net.minecraft;

public interface class_5481 {
    String getString();
}
