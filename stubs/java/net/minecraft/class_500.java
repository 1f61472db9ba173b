// Stand-in for Minecraft's MultiplayerScreen (class_500): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** Builds the saved server list in init. */
public class class_500 extends class_437 {
    private class_641 field_3040;

    public class_500(class_437 parent) {
        super(class_2561.method_43471("multiplayer.title"));
    }

    @Override
    protected void method_25426() {
        field_3040 = new class_641(field_22787);
    }

    public class_641 method_2529() {
        return field_3040;
    }
}
