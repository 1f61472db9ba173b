// Stand-in for Minecraft's PlayerEntityRenderer (class_1007): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_1007 extends class_922 {
}
