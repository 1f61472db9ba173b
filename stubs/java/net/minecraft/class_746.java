// Stand-in for Minecraft's ClientPlayerEntity (class_746): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /** The held item's re-equip progress, which follows the attack cooldown. */
    public float method_75194(float delta) { return method_7261(delta); }
}
