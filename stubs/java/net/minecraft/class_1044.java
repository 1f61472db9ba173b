// Stand-in for Minecraft's AbstractTexture (class_1044): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class class_1044 implements AutoCloseable {
    // The GPU view; null until something is uploaded.
    protected GpuTextureView view;
    protected class_12137 field_63613 = RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);

    public GpuTextureView method_71659() {
        return view;
    }

    public class_12137 method_75484() {
        return field_63613;
    }

    @Override
    public void close() {
        // Only the view is dropped here, whereas Minecraft also closes the GPU texture and view.
        view = null;
    }
}
