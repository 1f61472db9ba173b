/*
 * Pairs a skin texture with a slim flag for drawing a victim as a textured puppet: of picks the
 * texture, model builds a new puppet on each call and vertices fetches the consumer for that
 * skin's layer.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Voxels;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_4588;

/** A victim's skin texture and arm model, used to draw it as a puppet. */
@Environment(EnvType.CLIENT)
record KillPlayerSkin(class_2960 texture, boolean slim) {
    static KillPlayerSkin of(Voxels.Body body, class_1309 living) {
        // The skin stored on the body wins; otherwise the living entity is asked, and null comes
        // back when there is no entity or it has no texture.
        if (body.skin != null) return new KillPlayerSkin(body.skin, body.slim);
        if (living == null) return null;
        class_2960 texture = Mc.skinTexture(living);
        return texture == null ? null : new KillPlayerSkin(texture, Mc.slimSkin(living));
    }

    KillShowcase.Puppet model() {
        return new KillShowcase.Puppet(slim);
    }

    class_4588 vertices(Shapes.Ctx c) {
        return c.blocks(Mc.skinLayer(texture));
    }
}
