// Stand-in for Minecraft's SpecialGuiElementRenderState (class_11256): not served by any registry; members written from the mod's calls.
package net.minecraft;

public interface class_11256 {
    // The slot x1, y1, x2, y2 clipped to the scissor (may be null), or null when nothing is left.
    static class_8030 method_71535(int x1, int y1, int x2, int y2, class_8030 scissor) {
        class_8030 r = new class_8030(x1, y1, x2 - x1, y2 - y1);
        return scissor == null ? r : scissor.method_49701(r);
    }

    float comp_4133();

    int comp_4122();

    int comp_4123();

    int comp_4124();

    int comp_4125();

    class_8030 comp_4128();

    class_8030 comp_4274();
}
