// Stand-in for Minecraft's EntityRenderer (class_897): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_897 {
    // The entity's render state at the given tick progress.
    public class_10017 method_62425(class_1297 entity, float tickProgress) {
        class_10017 s = entity instanceof class_742 ? new class_10055()
                : entity instanceof class_1309 ? new class_10042() : new class_10017();
        class_243 p = entity.method_30950(tickProgress);
        s.field_53325 = p.field_1352;
        s.field_53326 = p.field_1351;
        s.field_53327 = p.field_1350;
        s.field_53328 = entity.field_6012 + tickProgress;
        s.field_53329 = entity.method_17681();
        s.field_53330 = entity.method_17682();
        if (s instanceof class_10042 l) l.pose = entity.method_18376();
        if (s instanceof class_10055 pl && entity instanceof class_742 player) {
            pl.field_53528 = player.method_5628();
            pl.field_53408 = player.method_6068();
            pl.field_53411 = player.method_6128();
        }
        return s;
    }
}
