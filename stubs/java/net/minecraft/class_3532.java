// Stand-in for Minecraft's MathHelper (class_3532): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_3532 {
    public static float method_15374(float rad) {
        // Uses exact Math.sin and Math.cos, while the real helper reads a lookup table.
        return (float) Math.sin(rad);
    }

    public static float method_15362(float rad) {
        return (float) Math.cos(rad);
    }

    public static int method_15357(double v) {
        return (int) Math.floor(v);
    }

    public static int method_15386(float v) {
        return (int) Math.ceil(v);
    }

    public static float method_15363(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double method_16436(double t, double a, double b) {
        return a + t * (b - a);
    }

    // Wraps an angle to -180..180.
    public static float method_15393(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    public static double method_15338(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    // Lerps along the shorter way round.
    public static float method_17821(float t, float a, float b) {
        return a + t * method_15393(b - a);
    }
}
