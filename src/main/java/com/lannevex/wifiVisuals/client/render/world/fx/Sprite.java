package com.lannevex.wifiVisuals.client.render.world.fx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Named frames of the effect atlas: a 4-column, 8-row grid, plus
 * AURA_GLOW/AURA_STAR, which use the two halves of a separate atlas. Every
 * UV is inset slightly so filtering can't bleed into a neighboring frame.
 */
@Environment(EnvType.CLIENT)
public enum Sprite {
    /**
     * A frame's ordinal picks its cell, four per row, so inserting or reordering entries moves
     * every frame after it.
     */
    GLOW, CORE, STAR, RING, RING_THIN, SPARK, FLAKE, DISC,
    SMOKE, HEART, DIAMOND, BUBBLE, PETAL, DOT, SQUARE, RIPPLE,
    SNOW1, SNOW2, SNOW3, SNOW4,
    GLINT, PIXEL_STAR, PUFF, SHARD, FEATHER, SPLAT, CRESCENT, BEAM,
    PIXEL_PLUS, SKULL, BOLT, WISP,
    AURA_GLOW, AURA_STAR;

    private static final int ROWS = 8;
    private static final float CELL_V = 1f / ROWS;

    /** The four snowflake frames. */
    public static final Sprite[] SNOWFLAKES = {SNOW1, SNOW2, SNOW3, SNOW4};

    boolean auraAtlas() { return this == AURA_GLOW || this == AURA_STAR; }

    public float u0() {
        // The aura frames are inset 0.004 horizontally and 0.008 vertically within their half of
        // the atlas.
        if (auraAtlas()) return this == AURA_STAR ? 0.504f : 0.004f;
        // For example, SMOKE (ordinal 8) maps to u 0.002..0.248 and v 0.251..0.374.
        return (ordinal() % 4) * 0.25f + 0.002f;
    }

    public float v0() {
        if (auraAtlas()) return 0.008f;
        return (ordinal() / 4) * CELL_V + 0.001f;
    }

    public float u1() {
        if (auraAtlas()) return this == AURA_STAR ? 0.996f : 0.496f;
        return (ordinal() % 4) * 0.25f + 0.248f;
    }

    public float v1() {
        if (auraAtlas()) return 0.992f;
        return (ordinal() / 4) * CELL_V + CELL_V - 0.001f;
    }
}
