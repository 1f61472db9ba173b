// Stand-in for Minecraft's Keyboard (class_309): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_309 {
    public String clipboard = "";

    public String method_1460() {
        return clipboard;
    }
}
