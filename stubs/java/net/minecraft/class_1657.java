// Stand-in for Minecraft's PlayerEntity (class_1657): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661(this);
    private final class_1796 cooldowns = new class_1796();
    private final class_1656 abilities = new class_1656();
    private int lastAttackedTicks = 100;
    public boolean spectator;

    protected class_1657(class_1937 world, GameProfile profile) {
        super(world);
        this.profile = profile;
        name = profile.name();
        setUuid(profile.id());
        setDimensions(0.6F, 1.8F, 1.62F);
    }

    public GameProfile method_7334() { return profile; }
    public class_1661 method_31548() { return inventory; }
    public class_1796 method_7357() { return cooldowns; }
    public class_1656 method_31549() { return abilities; }
    public boolean method_7325() { return spectator; }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory.method_5438(inventory.method_67532()) : super.method_6118(slot);
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) inventory.setStack(inventory.method_67532(), stack);
        else super.method_5673(slot, stack);
    }

    /** Seconds a hit with the main-hand item disables a shield. */
    public float method_67125() { return method_6047().method_7909().disableBlockingSeconds; }

    /** Ticks for the attack cooldown to refill: 20 / attack speed of the held item. */
    public float method_7279() { return 20.0F / method_6047().method_7909().attackSpeed; }

    /**
     * The refill time here comes from method_7279, which reads only the held item's attackSpeed
     * field, whereas Minecraft divides by the player's attack speed attribute, which effects and
     * other modifiers also change.
     */
    public float method_7261(float delta) {
        return Math.max(0.0F, Math.min(1.0F, (lastAttackedTicks + delta) / method_7279()));
    }

    @Override
    public void method_6104(class_1268 hand) {
        super.method_6104(hand);
        lastAttackedTicks = 0;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        lastAttackedTicks++;
        cooldowns.tick();
    }
}
