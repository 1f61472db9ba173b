// Stand-in for Minecraft's HeldItemRenderer (class_759): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_759 {
}
