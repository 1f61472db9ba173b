// Stand-in for Minecraft's ChatScreen (class_408): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_408 extends class_437 {
    /**
     * The starting text is dropped here, while Minecraft's chat screen puts it into its input
     * field.
     */
    public class_408(String text) {
        super(class_2561.method_43471("chat_screen.title"));
    }
}
