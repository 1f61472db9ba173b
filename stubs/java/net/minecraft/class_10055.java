// Stand-in for Minecraft's PlayerEntityRenderState (class_10055): not served by any registry; members written from the mod's calls.
package net.minecraft;

// field_53528: the player's entity id.
public class class_10055 extends class_10034 {
    public int field_53528;
}
