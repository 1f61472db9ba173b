// Stand-in for Fabric API (not served by any registry): members written from the mod's calls.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.class_11659;
import net.minecraft.class_4587;

/** What a world render callback is handed for this frame. */
public record WorldRenderContext(class_11659 commandQueue, class_4587 matrices) {
}
