// Stand-in for Mojang's blaze3d TextureFormat: not served by any registry; members written from the mod's calls.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8, DEPTH32
}
