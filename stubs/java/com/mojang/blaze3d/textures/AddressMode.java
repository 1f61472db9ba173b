// Stand-in for Mojang's blaze3d AddressMode: not served by any registry; members written from the mod's calls.
package com.mojang.blaze3d.textures;

public enum AddressMode {
    REPEAT, CLAMP_TO_EDGE
}
