package com.lannevex.wifiVisuals.client.render.post;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;

/**
 * Writes one shader's own UBO layout, field by field, in write order.
 */
@Environment(EnvType.CLIENT)
public interface UboWriter {
    /**
     * Returns a writer so the fields can be chained in the order of the shader's layout.
     */
    UboWriter putVec4(float x, float y, float z, float w);

    UboWriter putMat4f(Matrix4f m);
}
