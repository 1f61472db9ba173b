// Stand-in for Minecraft's TextureSetup (class_11231): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

public record class_11231(GpuTextureView texture, class_12137 sampler) {
    public static class_11231 method_70899() {
        return new class_11231(null, null);
    }

    public static class_11231 method_70900(GpuTextureView texture, class_12137 sampler) {
        return new class_11231(texture, sampler);
    }
}
