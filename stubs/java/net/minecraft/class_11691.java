// Stand-in for Minecraft's text command renderer (class_11691): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_11691 {
}
