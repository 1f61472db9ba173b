// Stand-in for Minecraft's EntityRenderState (class_10017): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// x, y, z, age, width, height, entity type, display name and its position, light, outline colour, shadow.
public class class_10017 {
    public double field_53325, field_53326, field_53327;
    public float field_53328, field_53329, field_53330;
    public class_1299 field_58171;
    public class_2561 field_53337;
    public class_243 field_53338;
    public int field_61820, field_61821;
    public float field_61822;
    public final List<Object> field_61823 = new ArrayList<>();
}
