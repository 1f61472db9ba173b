// Stand-in for Mojang's blaze3d SourceFactor: not served by any registry; members written from the mod's calls.
package com.mojang.blaze3d.platform;

public enum SourceFactor {
    ONE, SRC_ALPHA
}
