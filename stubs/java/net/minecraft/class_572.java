// Stand-in for Minecraft's BipedEntityModel (class_572): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_572 {
}
