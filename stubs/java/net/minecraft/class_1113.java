// Stand-in for Minecraft's SoundInstance (class_1113): not served by any registry; members written from the mod's calls.
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();

    boolean method_4787();

    double method_4784();

    double method_4779();

    double method_4778();
}
