// Stand-in for Minecraft's SkyRendering (class_9975): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_9975 {
}
