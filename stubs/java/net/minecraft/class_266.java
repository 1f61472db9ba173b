// Stand-in for Minecraft's ScoreboardObjective (class_266): not served by any registry; the mod only tests for one.
package net.minecraft;

public class class_266 {
}
