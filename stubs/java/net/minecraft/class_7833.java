// Stand-in for Minecraft's RotationAxis (class_7833): not served by any registry; members written from the mod's calls.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface class_7833 {
    class_7833 field_40714 = r -> new Quaternionf().rotationX(r); // +X
    class_7833 field_40716 = r -> new Quaternionf().rotationY(r); // +Y
    class_7833 field_40718 = r -> new Quaternionf().rotationZ(r); // +Z

    Quaternionf rotation(float rad);

    default Quaternionf rotationDegrees(float deg) {
        return rotation((float) Math.toRadians(deg));
    }

    static class_7833 method_46356(Vector3f axis) {
        return r -> new Quaternionf().rotationAxis(r, axis);
    }
}
