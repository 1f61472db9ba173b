// Stand-in for Minecraft's AbstractClientPlayerEntity (class_742): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 implements class_11901 {
    /** Default skin: Steve, no cape, classic arms (model null = not slim). */
    public class_8685 skin = new class_8685(
            new class_12079.class_12081(class_2960.method_60656("textures/entity/player/wide/steve.png")), null, null);

    protected class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    @Override
    public class_8685 method_52814() { return skin; }
}
