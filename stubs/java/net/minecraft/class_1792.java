// Stand-in for Minecraft's Item (class_1792): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** An item kind: its id and the few properties the stand-in answers from. Compared by identity. */
public class class_1792 {
    public final String id;
    public int maxDamage, armor, useTicks;
    public class_1839 useAction = class_1839.field_8952;
    public float attackSpeed = 4.0F, disableBlockingSeconds;

    public class_1792(String id) {
        this.id = id;
    }

    public class_1792 damage(int maxDamage) { this.maxDamage = maxDamage; return this; }
    public class_1792 armor(int armor) { this.armor = armor; return this; }
    public class_1792 speed(float attackSpeed) { this.attackSpeed = attackSpeed; return this; }
    public class_1792 use(class_1839 action, int ticks) { useAction = action; useTicks = ticks; return this; }

    /** "diamond_sword" -> "Diamond Sword". */
    static String title(String id) {
        StringBuilder sb = new StringBuilder();
        for (String w : id.split("_")) sb.append(sb.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return sb.toString();
    }

    @Override
    public String toString() { return id; }
}
