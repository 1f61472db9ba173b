// Stand-in for Minecraft's MultiplayerServerListWidget (class_4267): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** Holds the selected row only. */
public class class_4267 {
    private class_364 selected;

    public class_364 method_25334() {
        return selected;
    }

    public void method_25313(class_364 entry) {
        selected = entry;
    }

    /** A server row of the multiplayer screen. */
    public static class class_4270 implements class_364 {
        private final class_642 field_19120;

        public class_4270(class_642 server) {
            this.field_19120 = server;
        }

        public class_642 method_20133() {
            return field_19120;
        }
    }
}
