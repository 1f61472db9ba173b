// Stand-in for Minecraft's GameRenderer (class_757): not served by any registry; members written from the mod's calls.
package net.minecraft;

// Holds the frame's camera and the render helpers the mod reaches through it.
// The mod's accessor mixins are woven into the game class; the stand-in implements them directly.
public class class_757 implements com.lannevex.wifiVisuals.client.mixin.GameRendererAccessor {
    public class_758 getWifiFogRenderer() {
        return field_60793;
    }

    private final class_4184 camera = new class_4184();
    public class_758 field_60793 = new class_758();
    private final class_4608 overlay = new class_4608();
    private final class_308 lighting = new class_308();
    private final class_11684 dispatcher = new class_11684();

    public class_4184 method_19418() {
        return camera;
    }

    public class_4608 method_22975() {
        return overlay;
    }

    public class_308 method_71114() {
        return lighting;
    }

    public class_11684 method_72911() {
        return dispatcher;
    }
}
