// Stand-in for Minecraft's LevelLoadingScreen (class_3928): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_3928 extends class_437 {
    public class_3928() {
        super(class_2561.method_43471("connect.joining"));
    }
}
