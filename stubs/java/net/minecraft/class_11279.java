// Stand-in for Minecraft's projection matrix buffer (class_11279): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_11279 {
}
