// Stand-in for Minecraft's sampler cache (class_12136): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;

public class class_12136 {
    public class_12137 method_75293(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, boolean mipmaps) {
        // Each call builds a new sampler, whereas Minecraft hands out cached GPU samplers.
        return new class_12137(u, v, min, mag, mipmaps);
    }

    // Clamped at the edges, one filter both ways.
    public class_12137 method_75294(FilterMode filter) {
        return method_75293(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, filter, filter, false);
    }
}
