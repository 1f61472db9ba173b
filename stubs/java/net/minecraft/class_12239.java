// Stand-in for Minecraft's network transport choice (class_12239): not served by any registry; members written from the mod's calls.
package net.minecraft;

public final class class_12239 {
    public final boolean nativeTransport;

    private class_12239(boolean nativeTransport) {
        this.nativeTransport = nativeTransport;
    }

    public static class_12239 method_75867(boolean nativeTransport) {
        return new class_12239(nativeTransport);
    }
}
