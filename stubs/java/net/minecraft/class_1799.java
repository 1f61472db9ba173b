// Stand-in for Minecraft's ItemStack (class_1799): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class class_1799 {
    private static final class_1792 AIR = new class_1792("air");
    public static final class_1799 field_8037 = new class_1799(AIR, 0);

    private final class_1792 item;
    private int count, damage;
    /** Data components set on this stack, by type. */
    public final Map<class_9334, Object> components = new HashMap<>();

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() { return method_7960() ? AIR : item; }
    public boolean method_7960() { return item == AIR || count <= 0; }
    public int method_7947() { return method_7960() ? 0 : count; }
    public void setCount(int count) { if (this != field_8037) this.count = count; }
    public boolean method_31574(class_1792 item) { return method_7909() == item; }

    public int method_7919() { return damage; }
    public void method_7974(int damage) { this.damage = Math.max(0, Math.min(damage, method_7936())); }
    public int method_7936() { return item.maxDamage; }
    /**
     * Ignores the unbreakable component, which in the game keeps a stack from taking damage.
     */
    public boolean method_7963() { return item.maxDamage > 0; }

    public class_1839 method_7976() { return item.useAction; }
    public int method_7935(class_1309 user) { return item.useTicks; }

    /**
     * Built from the item id alone, so a custom name set in the components is not shown as the
     * game would show it.
     */
    public class_2561 method_7964() { return class_2561.method_43470(class_1792.title(item.id)); }
    public boolean method_31573(class_3489 tag) { return tag.items.contains(item); }
    public boolean method_57826(class_9334 type) { return components.containsKey(type); }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.damage = damage;
        copy.components.putAll(components);
        return copy;
    }

    public static boolean method_7984(class_1799 a, class_1799 b) { return a.method_7909() == b.method_7909(); }

    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && a.damage == b.damage && Objects.equals(a.components, b.components);
    }
}
