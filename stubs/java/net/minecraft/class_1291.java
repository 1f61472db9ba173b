// Stand-in for Minecraft's StatusEffect (class_1291): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_1291 {
    private final String id;
    private final class_4081 category;
    private final int color;

    public class_1291(String id, class_4081 category, int color) {
        this.id = id;
        this.category = category;
        this.color = color;
    }

    public int method_5556() { return color; }
    public class_4081 method_18792() { return category; }
    public String method_5567() { return "effect.minecraft." + id; }
    /**
     * This gives a literal title, whereas Minecraft returns a translatable text.
     */
    public class_2561 method_5560() { return class_2561.method_43470(class_1792.title(id)); }
}
