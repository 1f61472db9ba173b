// Stand-in for Minecraft's BakedQuad (class_777): not served by any registry; members written from the mod's calls.
package net.minecraft;

import org.joml.Vector3f;

// corners: the four positions in block space; comp_3722 tint index (-1 = none), comp_3723 face, comp_3724 sprite.
public record class_777(Vector3f[] corners, int comp_3722, class_2350 comp_3723, class_1058 comp_3724) {
    public boolean method_3360() {
        return comp_3722 != -1;
    }
}
