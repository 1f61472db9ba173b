// Stand-in for Minecraft's item transformation (class_804): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_804 {
}
