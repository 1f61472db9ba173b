// Stand-in for Minecraft's label command renderer (class_11689): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_11689 {
}
