// Stand-in for Minecraft's WorldTimeUpdateS2CPacket (class_2761): not served by any registry; the mod only names it.
package net.minecraft;

public class class_2761 {
}
