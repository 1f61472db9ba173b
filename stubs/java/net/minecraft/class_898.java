// Stand-in for Minecraft's EntityRenderDispatcher (class_898): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_898 {
    private final class_897 plain = new class_897();
    private final class_897 living = new class_922();
    private final class_897 players = new class_1007();

    public class_897 method_3953(class_1297 entity) {
        return entity instanceof class_742 ? players : entity instanceof class_1309 ? living : plain;
    }

    public class_10017 method_72977(class_1297 entity, float tickProgress) {
        return method_3953(entity).method_62425(entity, tickProgress);
    }

    // Queues the entity's model at (x, y, z) relative to the camera.
    public void method_72976(class_10017 state, class_12075 camera, double x, double y, double z,
                             class_4587 matrices, class_11659 queue) {
        matrices.method_22903();
        matrices.method_46416((float) x, (float) y, (float) z);
        queue.submit(matrices.method_23760().method_23761());
        matrices.method_22909();
    }
}
