// Stand-in for Minecraft's flying item render state (class_10072): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_10072 extends class_10017 {
}
