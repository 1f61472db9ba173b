// Stand-in for Minecraft's NativeImageBackedTexture (class_1043): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    private class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.image = image;
        // The GPU texture is created but never filled here, whereas Minecraft's constructor also
        // uploads the image's pixels.
        GpuTexture t = RenderSystem.getDevice().createTexture(name, 5, TextureFormat.RGBA8, image.method_4307(), image.method_4323(), 1, 1);
        view = RenderSystem.getDevice().createTextureView(t);
    }

    public class_1011 method_4525() {
        return image;
    }

    // Sends the image to the GPU again; there is none here.
    public void method_4524() {
    }

    @Override
    public void close() {
        super.close();
        if (image != null) image.close();
        image = null;
    }
}
