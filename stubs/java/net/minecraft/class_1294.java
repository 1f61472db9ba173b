// Stand-in for Minecraft's StatusEffects (class_1294): not served by any registry; members written from the mod's calls.
package net.minecraft;

public final class class_1294 {
    private class_1294() {}

    public static final class_6880<class_1291> field_5904 = of("speed", class_4081.field_18271, 0x33EBFF);
    public static final class_6880<class_1291> field_5924 = of("regeneration", class_4081.field_18271, 0xCD5CAB);
    public static final class_6880<class_1291> field_5899 = of("poison", class_4081.field_18272, 0x87A363);
    public static final class_6880<class_1291> field_5920 = of("wither", class_4081.field_18272, 0x736156);
    public static final class_6880<class_1291> field_5919 = of("blindness", class_4081.field_18272, 0x1F1F23);
    public static final class_6880<class_1291> field_38092 = of("darkness", class_4081.field_18272, 0x292721);

    private static class_6880<class_1291> of(String id, class_4081 category, int color) {
        class_1291 effect = new class_1291(id, category, color);
        // This is a bare holder with no registry key, whereas Minecraft registers each effect in
        // the status effect registry.
        return () -> effect;
    }
}
