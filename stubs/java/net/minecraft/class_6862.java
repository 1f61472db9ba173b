// Stand-in for Minecraft's TagKey (class_6862): not served by any registry; here a tag holds its members.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_6862<T> {
    public final Set<T> members = new HashSet<>();
}
