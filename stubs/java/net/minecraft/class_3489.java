// Stand-in for Minecraft's ItemTags (class_3489): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/** An item tag: the items in it. */
public final class class_3489 {
    /** dyeable */
    public static final class_3489 field_48803 = new class_3489();

    /**
     * Items are listed directly instead of coming from a tag key that a registry resolves.
     */
    public final Set<class_1792> items = new HashSet<>();
}
