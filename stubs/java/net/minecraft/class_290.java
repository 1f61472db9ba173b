// Stand-in for Minecraft's VertexFormats (class_290): not served by any registry; members written from the mod's calls.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

public class class_290 {
    public static final VertexFormat field_1575 = new VertexFormat(); // position, texture, colour
    public static final VertexFormat field_1576 = new VertexFormat(); // position, colour
    public static final VertexFormat field_1577 = new VertexFormat(); // sky: position, texture, colour, normal
    public static final VertexFormat field_1580 = new VertexFormat(); // entity: position, colour, texture, overlay, light, normal
    public static final VertexFormat field_21468 = new VertexFormat(); // position, colour, light
    public static final VertexFormat field_60033 = new VertexFormat(); // no attributes
}
