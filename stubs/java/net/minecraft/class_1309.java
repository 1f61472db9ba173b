// Stand-in for Minecraft's LivingEntity (class_1309): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_1309 extends class_1297 {
    public int field_6213, field_6235, field_6254;
    public float field_6283, field_6220;
    public float headYaw, lastHeadYaw;
    private float health, maxHealth = 20.0F, absorption;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final Map<class_6880<class_1291>, class_1293> effects = new LinkedHashMap<>();
    private class_1282 lastDamage;
    public boolean climbing, gliding;
    private class_1268 activeHand;
    private class_1799 activeItem = class_1799.field_8037;
    private int itemUseTimeLeft;
    public class_1306 mainArm = class_1306.field_6183;

    public class_1309(class_1937 world) {
        super(world);
        health = maxHealth;
    }

    public float method_6032() { return health; }
    public void method_6033(float health) { this.health = Math.max(0.0F, Math.min(health, maxHealth)); }
    public float method_6063() { return maxHealth; }
    public void setMaxHealth(float maxHealth) { this.maxHealth = maxHealth; }
    public float method_6067() { return absorption; }
    public void setAbsorption(float absorption) { this.absorption = Math.max(0.0F, absorption); }
    public boolean method_29504() { return health <= 0.0F; }
    @Override public boolean method_5805() { return super.method_5805() && health > 0.0F; }
    /**
     * Always 1 here, where the game derives scale from the scale attribute.
     */
    public float method_55693() { return 1.0F; }

    public void method_5636(float bodyYaw) { field_6283 = bodyYaw; }
    public void method_5847(float headYaw) { this.headYaw = headYaw; }

    /** Client-side hurt: starts the hurt flash and remembers the source. */
    public void method_48922(class_1282 source) {
        field_6235 = field_6254 = 10;
        lastDamage = source;
    }

    public class_1282 method_6081() { return lastDamage; }

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }
    public class_1799 method_5998(class_1268 hand) { return hand == class_1268.field_5808 ? method_6047() : method_6079(); }
    public class_1306 method_6068() { return mainArm; }

    /**
     * Sums item armor over the four armor slots, so full diamond gives 3+8+6+3 = 20; the game
     * reads the armor attribute instead.
     */
    public int method_6096() {
        int armor = 0;
        for (class_1304 slot : class_1304.values()) {
            if (slot != class_1304.field_6173 && slot != class_1304.field_6171) armor += method_6118(slot).method_7909().armor;
        }
        return armor;
    }

    /**
     * Replaces any effect of the same type outright, where the game merges the new effect into the
     * one already present.
     */
    public void addStatusEffect(class_1293 effect) { effects.put(effect.method_5579(), effect); }
    public boolean method_6059(class_6880<class_1291> effect) { return effects.containsKey(effect); }
    public class_1293 getStatusEffect(class_6880<class_1291> effect) { return effects.get(effect); }
    public Collection<class_1293> method_6026() { return effects.values(); }

    // Nothing reads a swing here; the player's override restarts its attack cooldown.
    public void method_6104(class_1268 hand) {
    }

    /**
     * Fixed at 6 ticks, where the game shortens it under Haste and lengthens it under Mining
     * Fatigue.
     */
    public int method_6028() { return 6; }

    /** Starts using the item in {@code hand} for its full use time. */
    public void setCurrentHand(class_1268 hand) {
        class_1799 stack = method_5998(hand);
        if (stack.method_7960()) return;
        activeHand = hand;
        activeItem = stack;
        itemUseTimeLeft = stack.method_7935(this);
    }

    public void stopUsingItem() {
        activeHand = null;
        activeItem = class_1799.field_8037;
        itemUseTimeLeft = 0;
    }

    public boolean method_6115() { return !activeItem.method_7960(); }
    public class_1799 method_6030() { return activeItem; }
    public class_1268 method_6058() { return activeHand != null ? activeHand : class_1268.field_5808; }
    public int method_6014() { return itemUseTimeLeft; }
    /**
     * True as soon as a blocking item is in use, without the raising delay the game waits out
     * first.
     */
    public boolean method_6039() { return method_6115() && activeItem.method_7976() == class_1839.field_8949; }
    public boolean method_6113() { return pose == class_4050.field_18078; }
    public boolean method_6101() { return climbing; }
    public boolean method_6128() { return gliding; }

    /** True when both live in the same world (the stand-in casts no sight rays). */
    public boolean method_6057(class_1297 other) { return other.method_73183() == world; }

    @Override
    public void method_5773() {
        super.method_5773();
        field_6220 = field_6283;
        lastHeadYaw = headYaw;
        if (field_6235 > 0) field_6235--;
        if (method_29504()) field_6213++;
        effects.values().removeIf(e -> !e.method_48559() && --e.duration <= 0);
        if (method_6115() && --itemUseTimeLeft <= 0) {
            // Eating or drinking to the end uses up one item.
            if (activeItem.method_7976() == class_1839.field_8950) activeItem.setCount(activeItem.method_7947() - 1);
            stopUsingItem();
        }
    }
}
