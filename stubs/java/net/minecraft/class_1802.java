// Stand-in for Minecraft's Items (class_1802): not served by any registry; members written from the mod's calls.
package net.minecraft;

public final class class_1802 {
    private class_1802() {}

    /**
     * Only durability, armor, attack speed and use are set; stack sizes, rarity and other item
     * properties the game defines are absent.
     */
    public static final class_1792 field_8802 = new class_1792("diamond_sword").damage(1561).speed(1.6F);
    public static final class_1792 field_8377 = new class_1792("diamond_pickaxe").damage(1561).speed(1.2F);
    public static final class_1792 field_8102 = new class_1792("bow").damage(384);
    public static final class_1792 field_8634 = new class_1792("ender_pearl");
    public static final class_1792 field_49098 = new class_1792("wind_charge");
    public static final class_1792 field_8705 = new class_1792("water_bucket");
    public static final class_1792 field_20412 = new class_1792("cobblestone");
    public static final class_1792 field_8176 = new class_1792("cooked_beef").use(class_1839.field_8950, 32);
    public static final class_1792 field_8463 = new class_1792("golden_apple").use(class_1839.field_8950, 32);
    public static final class_1792 field_8367 = new class_1792("enchanted_golden_apple").use(class_1839.field_8950, 32);
    public static final class_1792 field_8805 = new class_1792("diamond_helmet").damage(363).armor(3);
    public static final class_1792 field_8058 = new class_1792("diamond_chestplate").damage(528).armor(8);
    public static final class_1792 field_8396 = new class_1792("diamond_leggings").damage(495).armor(6);
    public static final class_1792 field_8285 = new class_1792("diamond_boots").damage(429).armor(3);
    public static final class_1792 field_8833 = new class_1792("elytra").damage(432);
}
