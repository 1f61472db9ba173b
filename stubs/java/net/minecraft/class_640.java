// Stand-in for Minecraft's PlayerListEntry (class_640): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_640 {
    public int latency;

    public int method_2959() {
        return latency;
    }
}
