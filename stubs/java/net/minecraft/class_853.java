// Stand-in for Minecraft's ChunkRendererRegion (class_853): not served by any registry; only named by a mixin.
package net.minecraft;

public class class_853 {
}
