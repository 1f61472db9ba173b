// Stand-in for Minecraft's DirectConnectScreen (class_420): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** An address field and a join button that is active only for a valid address. */
public class class_420 extends class_437 {
    private final class_437 parent;
    private final class_642 server;
    private class_342 field_2463;
    private class_4185 field_2462;

    public class_420(class_437 parent, class_642 server) {
        super(class_2561.method_43471("selectServer.direct"));
        this.parent = parent;
        this.server = server;
    }

    @Override
    protected void method_25426() {
        field_2463 = method_37063(new class_342(field_22793, field_22789 / 2 - 100, 116, 200, 20, field_22785));
        field_2463.method_1863(text -> method_2169());
        // Selecting stores the address and reopens the parent directly, while Minecraft's screen
        // reports the choice through a callback and also offers a cancel button.
        field_2462 = method_37063(class_4185.method_46430(class_2561.method_43471("selectServer.select"), b -> {
            server.field_3752 = field_2463.method_1882();
            field_22787.method_1507(parent);
        }).method_46434(field_22789 / 2 - 100, field_22790 / 4 + 96 + 12, 200, 20).method_46431());
        method_2169();
    }

    private void method_2169() {
        field_2462.field_22763 = class_639.method_36224(field_2463.method_1882());
    }
}
