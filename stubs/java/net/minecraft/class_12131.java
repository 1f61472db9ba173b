// Stand-in for Minecraft's MoonPhase (class_12131): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_12131 {
}
