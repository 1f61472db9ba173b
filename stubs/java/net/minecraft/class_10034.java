// Stand-in for Minecraft's BipedEntityRenderState (class_10034): not served by any registry; members written from the mod's calls.
package net.minecraft;

// field_53408 main arm, field_53411 gliding, field_53412 swimming, field_63604 hand swing progress.
public class class_10034 extends class_10042 {
    public class_1306 field_53408;
    public boolean field_53411, field_53412;
    public float field_63604;
}
