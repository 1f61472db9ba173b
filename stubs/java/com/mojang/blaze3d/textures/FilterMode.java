// Stand-in for Mojang's blaze3d FilterMode: not served by any registry; members written from the mod's calls.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
