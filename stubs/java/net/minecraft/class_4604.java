// Stand-in for Minecraft's Frustum (class_4604): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_4604 {
}
