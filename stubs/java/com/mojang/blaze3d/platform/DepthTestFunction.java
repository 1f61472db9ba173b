// Stand-in for Mojang's blaze3d DepthTestFunction: not served by any registry; members written from the mod's calls.
package com.mojang.blaze3d.platform;

public enum DepthTestFunction {
    NO_DEPTH_TEST, LEQUAL_DEPTH_TEST
}
