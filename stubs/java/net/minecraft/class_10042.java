// Stand-in for Minecraft's LivingEntityRenderState (class_10042): not served by any registry; members written from the mod's calls.
package net.minecraft;

// field_53451: limb swing amplitude; pose: the entity's pose.
public class class_10042 extends class_10017 {
    public float field_53451;
    public class_4050 pose;

    public boolean method_62613(class_4050 pose) {
        return this.pose == pose;
    }
}
