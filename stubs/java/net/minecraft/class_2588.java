// Stand-in for Minecraft's TranslatableTextContent (class_2588): not served by any registry; members written from the mod's calls.
package net.minecraft;

public class class_2588 {
    private final String key;
    private final Object[] args;

    public class_2588(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    public String method_11022() { return key; }
    public Object[] method_11023() { return args; }
}
