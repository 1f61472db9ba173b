// Stand-in for Mojang's blaze3d BlendFunction: not served by any registry; members written from the mod's calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;

public record BlendFunction(SourceFactor source, DestFactor dest) {
}
