// Stand-in for Minecraft's ScreenTexts (class_5244): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_5244 {
    public static final class_2561 field_39003 = class_2561.method_43470("");
    public static final class_2561 field_24334 = class_2561.method_43471("gui.done");
}
