// Stand-in for Minecraft's Mouse (class_312): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** Cursor position in window pixels (settable); the getters scale it to GUI units. */
public class class_312 {
    public double x;
    public double y;

    public double method_68879(class_1041 window) {
        return x * window.method_4486() / window.method_4489();
    }

    public double method_68883(class_1041 window) {
        return y * window.method_4502() / window.method_4506();
    }
}
