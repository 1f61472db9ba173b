// Stand-in for Minecraft's ChatHud (class_338): not served by any registry; members written from the mod's calls.
// Nothing is shown; messages are kept in order.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    public final List<class_2561> messages = new ArrayList<>();

    public void method_1812(class_2561 message) {
        messages.add(message);
    }
}
