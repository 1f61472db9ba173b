// Stand-in for Minecraft's SoundEvents (class_3417): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_3417 {
    public static final class_3414 field_14840 = of("entity.player.attack.strong");
    public static final class_3414 field_15016 = of("entity.player.attack.crit");
    public static final class_3414 field_19149 = of("entity.player.burp");
    private static final class_3414 CLICK = of("ui.button.click");
    public static final class_6880<class_3414> field_15015 = () -> CLICK;

    private static class_3414 of(String path) {
        return class_3414.method_47908(class_2960.method_60656(path));
    }
}
