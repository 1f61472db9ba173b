// Stand-in for Minecraft's ClientPlayerInteractionManager (class_636): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_636 {
    /** False in creative and spectator modes, where no health or hunger rows show. */
    public boolean statusBars = true;

    /**
     * Returns the field as set, while Minecraft derives this from the current game mode.
     */
    public boolean method_2908() { return statusBars; }
}
