// Stand-in for Minecraft's InGameOverlayRenderer (class_4603): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_4603 {
}
