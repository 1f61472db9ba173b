// Stand-in for Minecraft's Text (class_2561): not served by any registry; members written from the mod's calls.
package net.minecraft;

public interface class_2561 extends class_5348 {
    static class_5250 method_43470(String literal) {
        return new class_5250(literal, null, null);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(null, key, new Object[0]);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, args);
    }

    // The content: the literal String, or a class_2588 for translatable text.
    Object method_10851();

    class_5250 method_27661();
}
