// Stand-in for Minecraft's StringVisitable (class_5348): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.Optional;

public interface class_5348 {
    String getString();

    default <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style) {
        return visitor.accept(style, getString());
    }

    static class_5348 method_29430(String s) {
        return () -> s;
    }

    static class_5348 method_29433(class_5348[] parts) {
        // The joined parts are visited as one run here, while Minecraft visits each part in turn.
        return () -> {
            StringBuilder b = new StringBuilder();
            for (class_5348 p : parts) b.append(p.getString());
            return b.toString();
        };
    }

    // Receives each styled run of text; a present result stops the visit.
    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String text);
    }
}
