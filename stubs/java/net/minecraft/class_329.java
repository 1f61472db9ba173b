// Stand-in for Minecraft's InGameHud (class_329): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_329 {
    private final class_338 chat = new class_338();

    public class_338 method_1743() {
        return chat;
    }

    // The HUD sprite of a status effect: mob_effect/<effect name>.
    public static class_2960 method_71644(class_6880<class_1291> effect) {
        // The sprite name comes from the last part of the translation key, not from the effect's
        // registry id as in the real HUD.
        String key = effect.comp_349().method_5567();
        return class_2960.method_60656("mob_effect/" + key.substring(key.lastIndexOf('.') + 1));
    }
}
