// Stand-in for Minecraft's ConnectScreen (class_412): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_412 extends class_437 {
    /**
     * The parent is dropped here, while Minecraft's connect screen keeps it to return to on
     * cancel.
     */
    public class_412(class_437 parent) {
        super(class_2561.method_43471("connect.connecting"));
    }
}
