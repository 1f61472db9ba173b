// Stand-in for Minecraft's WeatherRenderState (class_12077): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// Rain pieces, snow pieces, precipitation strength.
public class class_12077 {
    public final List<Object> field_63101 = new ArrayList<>();
    public final List<Object> field_63102 = new ArrayList<>();
    public float field_63103;
}
