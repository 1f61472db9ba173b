// Stand-in for Mojang's blaze3d DestFactor: not served by any registry; members written from the mod's calls.
package com.mojang.blaze3d.platform;

public enum DestFactor {
    ONE, ONE_MINUS_SRC_ALPHA
}
