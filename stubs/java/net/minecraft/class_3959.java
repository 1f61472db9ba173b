// Stand-in for Minecraft's RaycastContext (class_3959): not served by any registry; members written from the mod's calls.
package net.minecraft;

// Shapes are the blocks' collision shapes and fluids are never hit, whatever the options say.
public class class_3959 {
    final class_243 start, end;

    public class_3959(class_243 start, class_243 end, class_3960 shape, class_242 fluid, class_1297 entity) {
        this.start = start;
        this.end = end;
    }

    public enum class_3960 {
        field_17558, // collider
        field_23142  // visual
    }

    public enum class_242 {
        field_1348 // none
    }
}
