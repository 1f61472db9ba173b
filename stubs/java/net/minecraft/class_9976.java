// Stand-in for Minecraft's WeatherRendering (class_9976): not served by any registry; only a mixin target or parameter type here.
package net.minecraft;

public class class_9976 {
}
