// Stand-in for Minecraft's Framebuffer (class_276): not served by any registry; members written from the mod's calls.
// Its textures are plain objects of the stand-in GPU device.
package net.minecraft;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public abstract class class_276 {
    public int field_1482, field_1481; // width, height
    private final String name;
    private final boolean useDepth;
    private GpuTexture color, depth;
    private GpuTextureView colorView, depthView;

    protected class_276(String name, boolean useDepth) {
        this.name = name;
        this.useDepth = useDepth;
    }

    public void method_1234(int width, int height) {
        method_1238();
        GpuDevice dev = RenderSystem.getDevice();
        color = dev.createTexture(() -> name + " colour", 15, TextureFormat.RGBA8, width, height, 1, 1);
        colorView = dev.createTextureView(color);
        if (useDepth) {
            depth = dev.createTexture(() -> name + " depth", 15, TextureFormat.DEPTH32, width, height, 1, 1);
            depthView = dev.createTextureView(depth);
        }
        field_1482 = width;
        field_1481 = height;
    }

    // Frees the textures.
    public void method_1238() {
        if (colorView != null) colorView.close();
        if (color != null) color.close();
        if (depthView != null) depthView.close();
        if (depth != null) depth.close();
        color = depth = null;
        colorView = depthView = null;
    }

    public GpuTexture method_30277() {
        return color;
    }

    public GpuTexture method_30278() {
        return depth;
    }

    public GpuTextureView method_71639() {
        return colorView;
    }

    public GpuTextureView method_71640() {
        return depthView;
    }
}
