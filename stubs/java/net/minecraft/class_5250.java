// Stand-in for Minecraft's MutableText (class_5250): not served by any registry; the concrete text of this stand-in.
package net.minecraft;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public final class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    @Override
    public Object method_10851() {
        return key == null ? literal : new class_2588(key, args);
    }

    @Override
    public String getString() {
        return literal != null ? literal : class_1074.method_4662(key, args);
    }

    @Override
    public <T> Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 parent) {
        // When this style has formatting it replaces the parent outright, while Minecraft merges a
        // text's style with its parent.
        return visitor.accept(style.formatting != null ? style : parent, getString());
    }

    @Override
    public class_5250 method_27661() {
        return new class_5250(literal, key, args).method_27692(style.formatting);
    }

    public class_5250 method_27692(class_124 formatting) {
        style = new class_2583(formatting);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5250 t && Objects.equals(literal, t.literal) && Objects.equals(key, t.key)
                && Arrays.equals(args, t.args) && style.equals(t.style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, Arrays.hashCode(args), style);
    }

    @Override
    public String toString() {
        return getString();
    }
}
