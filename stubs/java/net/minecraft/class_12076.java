// Stand-in for Minecraft's SkyRenderState (class_12076): not served by any registry; members written from the mod's calls.
package net.minecraft;

// Rain gradient, star brightness, sky colour (ARGB), sky kind.
public class class_12076 {
    public float field_63093, field_63094;
    public int field_63097;
    public class_2874.class_12326 field_64464;
}
