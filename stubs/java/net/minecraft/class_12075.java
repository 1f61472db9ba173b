// Stand-in for Minecraft's CameraRenderState (class_12075): not served by any registry; members written from the mod's calls.
package net.minecraft;

import org.joml.Quaternionf;

// Block position, position, initialized flag, entity position, orientation.
public class class_12075 {
    public class_2338 field_63077;
    public class_243 field_63078;
    public boolean field_63079;
    public class_243 field_63080;
    public Quaternionf field_63081 = new Quaternionf();
}
