// Stand-in for Minecraft's ObjectAllocator (class_9922): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_9922 {
}
