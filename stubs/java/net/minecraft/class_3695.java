// Stand-in for Minecraft's Profiler (class_3695): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_3695 {
}
