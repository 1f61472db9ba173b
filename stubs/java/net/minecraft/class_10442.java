// Stand-in for Minecraft's ItemModelManager (class_10442): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** No item models are loaded, so updating a render state adds nothing to it. */
public class class_10442 {
    public void method_65598(class_10444 state, class_1799 stack, class_811 mode, class_1937 world,
            class_1309 entity, int seed) {
    }
}
