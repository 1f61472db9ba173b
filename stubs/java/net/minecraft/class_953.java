// Stand-in for Minecraft's FlyingItemEntityRenderer (class_953): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_953 {
}
