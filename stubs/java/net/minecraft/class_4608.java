// Stand-in for Minecraft's OverlayTexture (class_4608): not served by any registry; members written from the mod's calls.
package net.minecraft;

// The mod's OverlayTextureAccessor mixin is woven into the game class; the stand-in implements it directly.
public class class_4608 implements com.lannevex.wifiVisuals.client.mixin.OverlayTextureAccessor {
    public class_1043 getWifiTexture() {
        return field_21013;
    }

    // Packed overlay coordinates for "no overlay" (u 0, v 10).
    public static final int field_21444 = 10 << 16;
    // The 16x16 overlay: the upper half is the red hurt tint, the lower half plain white.
    private final class_1043 field_21013;

    public class_4608() {
        class_1011 img = new class_1011(16, 16, false);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) img.method_61941(x, y, y < 8 ? 0xB2FF0000 : 0xFFFFFFFF);
        field_21013 = new class_1043(() -> "overlay", img);
    }
}
