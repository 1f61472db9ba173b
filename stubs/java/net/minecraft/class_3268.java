// Stand-in for Minecraft's DefaultResourcePack (class_3268): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_3268 {
    private final class_5912 factory;

    public class_3268(class_5912 factory) {
        this.factory = factory;
    }

    public class_5912 method_43032() {
        return factory;
    }
}
