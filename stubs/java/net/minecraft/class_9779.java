// Stand-in for Minecraft's RenderTickCounter (class_9779): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_9779 {
    // Progress between the last tick and the next (0..1); the game loop sets it each frame.
    public float tickProgress;

    public float method_60637(boolean ignoreFreeze) {
        return tickProgress;
    }
}
