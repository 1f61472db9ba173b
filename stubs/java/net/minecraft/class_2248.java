// Stand-in for Minecraft's Block (class_2248): not served by any registry; a block kind with its map colour and solidity.
package net.minecraft;

public class class_2248 {
    public final boolean solid; // full-cube collision
    public final class_3620 color;
    public class_3610 fluid = new class_3610(0);
    private final class_2680 defaultState = new class_2680(this);

    public class_2248(boolean solid, int rgb) {
        this.solid = solid;
        this.color = new class_3620(rgb);
    }

    public class_2680 method_9564() {
        return defaultState;
    }
}
