// Stand-in for Minecraft's Direction (class_2350): not served by any registry; members written from the mod's calls.
package net.minecraft;

public enum class_2350 {
    field_11033, // down
    field_11036, // up
    field_11043, // north (-z)
    field_11035, // south (+z)
    field_11039, // west (-x)
    field_11034; // east (+x)

    public enum class_2351 {
        field_11048, // x
        field_11052, // y
        field_11051  // z
    }
}
