// Stand-in for Minecraft's SoundCategory (class_3419): not served by any registry; members written from the mod's calls.
package net.minecraft;

public enum class_3419 {
    /**
     * Only two of the real sound categories exist here.
     */
    field_15250, field_15254
}
