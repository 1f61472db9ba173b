// Stand-in for Minecraft's DiffuseLighting (class_308): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_308 {
    // Chooses the light set for following draws; nothing is lit here.
    public void method_71034(class_11274 type) {
    }

    public enum class_11274 {
        field_60025 // entity in the GUI
    }
}
