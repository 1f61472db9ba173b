// Stand-in for Minecraft's CapeFeatureRenderer (class_972): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_972 {
}
