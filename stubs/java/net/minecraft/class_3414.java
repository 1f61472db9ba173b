// Stand-in for Minecraft's SoundEvent (class_3414): not served by any registry; members written from the mod's calls.
package net.minecraft;

public record class_3414(class_2960 comp_3319) {
    public static class_3414 method_47908(class_2960 id) {
        return new class_3414(id);
    }
}
