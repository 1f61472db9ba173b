// Stand-in for Minecraft's server/world icon (class_8573): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_8573 implements AutoCloseable {
    private static final class_2960 UNKNOWN = class_2960.method_60656("textures/misc/unknown_server.png");
    private final class_1060 textures;
    private final class_2960 id;
    private boolean loaded;

    private class_8573(class_1060 textures, class_2960 id) {
        this.textures = textures;
        this.id = id;
    }

    public static class_8573 method_52202(class_1060 textures, String name) {
        return new class_8573(textures, class_2960.method_60656("servers/" + name + "/icon"));
    }

    // Registers the image as this icon's texture.
    public void method_52199(class_1011 image) {
        textures.method_4616(id, new class_1043(id::toString, image));
        loaded = true;
    }

    // Drops the texture; the unknown-server picture shows again.
    public void method_52198() {
        if (loaded) textures.method_4615(id);
        loaded = false;
    }

    public class_2960 method_52201() {
        return loaded ? id : UNKNOWN;
    }

    @Override
    public void close() {
        method_52198();
    }
}
