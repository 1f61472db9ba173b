// Stand-in for Minecraft's Session (class_320): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_320 {
    private final String username;

    public class_320(String username) {
        this.username = username;
    }

    public String method_1676() {
        return username;
    }
}
