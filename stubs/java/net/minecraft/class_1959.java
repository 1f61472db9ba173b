// Stand-in for Minecraft's Biome (class_1959): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_1959 {
    private final boolean precipitation;
    private final float temperature;

    public class_1959(boolean precipitation, float temperature) {
        this.precipitation = precipitation;
        this.temperature = temperature;
    }

    public boolean method_48163() {
        return precipitation;
    }

    // Snow where it is cold; the air cools with height above sea level.
    public class_1963 method_48162(class_2338 pos, int seaLevel) {
        if (!precipitation) return class_1963.field_9384;
        // The real Biome adds position noise to this cooling; this stub omits it.
        float t = temperature - Math.max(0, pos.method_10264() - seaLevel - 17) * 0.00125f;
        return t < 0.15f ? class_1963.field_9383 : class_1963.field_9382;
    }

    public enum class_1963 {
        field_9384, // none
        field_9382, // rain
        field_9383  // snow
    }
}
