// Stand-in for Minecraft's GPU sampler (class_12137): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;

public record class_12137(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter, boolean mipmaps) {
}
