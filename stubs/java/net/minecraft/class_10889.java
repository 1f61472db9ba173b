// Stand-in for Minecraft's BlockModelPart (class_10889): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.List;

public interface class_10889 {
    List<class_777> method_68509(class_2350 side);
}
