// Stand-in for Minecraft's IntegratedServer (class_1132): not served by any registry; the mod only tests for its presence.
package net.minecraft;

public class class_1132 {
}
