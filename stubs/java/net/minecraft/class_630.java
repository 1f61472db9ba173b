// Stand-in for Minecraft's ModelPart (class_630): not served by any registry; members written from the mod's calls.
package net.minecraft;

// Rotation in radians: field_3654 pitch, field_3675 yaw, field_3674 roll.
public class class_630 {
    public float field_3654, field_3675, field_3674;
}
