// Stand-in for Minecraft's ServerPlayerEntity (class_3222): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_3222 extends class_1657 {
    /**
     * No server or synced client options are taken, unlike the real constructor.
     */
    public class_3222(class_1937 world, GameProfile profile) {
        super(world, profile);
    }
}
