// Stand-in for Minecraft's block outline render state (a record the mod reads through Fabric's BEFORE_BLOCK_OUTLINE).
package net.minecraft;

public record OutlineRenderState(class_2338 comp_4932, class_265 comp_4935) {
}
