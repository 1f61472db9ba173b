// Stand-in for Minecraft's SkinTextures (class_8685): not served by any registry; members written from the mod's calls.
package net.minecraft;

/** Body texture, cape texture (null for none) and arm model (class_7920, null for classic wide arms) of a player skin. */
public record class_8685(class_12079.class_12081 comp_1626, class_12079.class_12081 comp_1627, class_7920 comp_1629) {
}
