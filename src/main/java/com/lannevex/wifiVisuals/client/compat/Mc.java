package com.lannevex.wifiVisuals.client.compat;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.lannevex.wifiVisuals.client.WifiVisualsClient;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1796;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3419;
import net.minecraft.class_3675;
import net.minecraft.class_4184;
import net.minecraft.class_4696;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_7920;
import net.minecraft.class_897;
import net.minecraft.class_9779;

/**
 * Client runtime wrapper around the current Minecraft line's APIs.
 */
@Environment(EnvType.CLIENT)
public final class Mc {

    private Mc() {}

    /**
     * Looked up on every call, never cached.
     */
    private static net.minecraft.class_310 mc() { return net.minecraft.class_310.method_1551(); }

    public static net.minecraft.class_243 camPos(class_4184 camera) {
        return camera.method_71156();
    }

    public static net.minecraft.class_243 camPos() {
        // Without an argument, the game renderer's current camera is used.
        return camPos(mc().field_1773.method_19418());
    }

    /** Current render tick delta. */
    public static float tickDelta() { return tickDelta(mc().method_61966()); }

    public static float tickDelta(class_9779 tc) {
        return tc.method_60637(true);
    }

    // ---- GPU geometry draw --------------------------------------------------------------

    /** Submit a pre-built mesh into a render layer. */
    public static void drawInWorld(net.minecraft.class_1921 layer, net.minecraft.class_9801 built) {
        layer.method_60895(built);
    }

    /**
     * Run {@code r} with the model-view stack set to {@code PostFx.view()}. Restored in a
     * finally so an exception cannot leak the matrix into the next draw.
     */
    public static void withWorldView(Runnable r) {
        org.joml.Matrix4fStack stack = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
        stack.pushMatrix();
        // set replaces the top matrix rather than multiplying it, so any model-view transform
        // already pushed is ignored inside r.
        stack.set(com.lannevex.wifiVisuals.client.render.post.PostFx.view());
        try { r.run(); }
        finally { stack.popMatrix(); }
    }

    /**
     * Run {@code r} with the fog renderer's fog-free buffer bound as shader fog. Runs
     * {@code r} unchanged when there is no fog renderer. The previous shader fog is restored
     * in a finally so an exception can never leave fog stripped for the rest of the frame.
     */
    public static void withoutFog(Runnable r) {
        var client = mc();
        GpuBufferSlice world;
        var fog = client.field_1773 == null
                ? null
                : ((com.lannevex.wifiVisuals.client.mixin.GameRendererAccessor) client.field_1773).getWifiFogRenderer();
        // With no game renderer or no fog renderer, r runs and shader fog is left untouched.
        if (fog == null) {
            r.run();
            return;
        }
        // Saved before the swap, so the finally restores exactly this slice.
        world = com.mojang.blaze3d.systems.RenderSystem.getShaderFog();
        com.mojang.blaze3d.systems.RenderSystem.setShaderFog(
                fog.method_71109(net.minecraft.class_758.class_4596.field_60101));
        try { r.run(); }
        finally { com.mojang.blaze3d.systems.RenderSystem.setShaderFog(world); }
    }

    // ---- living geometry ----------------------------------------------------------------

    public static double lastX(class_1297 e) { return e.field_6014; }
    public static double lastY(class_1297 e) { return e.field_6036; }
    public static double lastZ(class_1297 e) { return e.field_5969; }
    public static float lastBodyYaw(class_1309 p) { return p.field_6220; }

    public static boolean isGliding(class_1309 p) { return p.method_6128(); }

    public static int selectedSlot(class_1661 inventory) {
        return inventory.method_67532();
    }

    /** The player's shield-disable time in seconds. */
    public static float shieldDisableSeconds(net.minecraft.class_1657 player) {
        return player.method_67125();
    }

    // ---- skins --------------------------------------------------------------------------

    /** A player's skin texture id, for drawing the face. */
    public static class_2960 skinTexture(class_1297 e) {
        return e instanceof net.minecraft.class_742 p ? p.method_52814().comp_1626().comp_3627() : null;
    }

    /** True when the player uses the slim (Alex) arm skin model. */
    public static boolean slimSkin(class_1297 e) {
        return e instanceof net.minecraft.class_742 p
                && p.method_52814().comp_1629() == class_7920.field_41122;
    }

    /**
     * A living entity's texture as its live renderer reports it, or null when the renderer
     * or its state is not a living one, or the lookup fails.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static class_2960 entityTexture(class_1309 e, float tickDelta) {
        try {
            class_897 r = mc().method_1561().method_3953(e);
            // Only living renderers report a texture; any other renderer gives null.
            if (!(r instanceof net.minecraft.class_922 lr)) {
                return null;
            }
            net.minecraft.class_10017 state = r.method_62425(e, tickDelta);
            if (!(state instanceof net.minecraft.class_10042 bear)) {
                return null;
            }
            return lr.method_3885(bear);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** The client's cooldown group for {@code stack}. */
    public static class_2960 cooldownGroup(class_1796 cooldowns, class_1799 stack) {
        return cooldowns.method_62836(stack);
    }

    public static float cooldownProgress(class_1796 cooldowns, class_1799 stack, float tickDelta) {
        return cooldowns.method_7905(stack, tickDelta);
    }

    /**
     * The flat quad set of a block's model parts: every side (the bottom only when
     * {@code withBottom}) plus the quads without a cull face, with the parts picked by a
     * random seeded with {@code seed}.
     */
    public static List<class_777> blockQuads(class_2680 state, long seed, boolean withBottom) {
        // A new list on every call, owned by the caller.
        List<class_777> quads = new ArrayList<>();
        var parts = mc().method_1541().method_3349(state)
                .method_68512(class_5819.method_43049(seed));
        for (var part : parts) {
            for (class_2350 side : class_2350.values()) {
                // Only the excluded side is skipped, and only when withBottom is false.
                if (withBottom || side != class_2350.field_11033) {
                    quads.addAll(part.method_68509(side));
                }
            }
            // Quads without a cull face are added once per part, after its sides.
            quads.addAll(part.method_68509(null));
        }
        return quads;
    }

    /** True when a baked quad asks for tint rather than its literal colour. */
    public static boolean tinted(class_777 quad) {
        return quad.method_3360();
    }

    /** The entity block layer for a state. */
    public static class_1921 entityBlockLayer(class_2680 state) {
        return class_4696.method_23683(state);
    }

    /** The default chain block state. */
    public static class_2680 chain() {
        return class_2246.field_23985.method_9564();
    }

    /** A biome's precipitation kind at a position. */
    public static class_1959.class_1963 precipitation(class_1959 biome, class_2338 pos, class_1937 level) {
        return biome.method_48162(pos, level.method_8615());
    }

    // ---- input + sound ------------------------------------------------------------------

    public static double mouseX() {
        return mc().field_1729.method_68879(mc().method_22683());
    }

    public static double mouseY() {
        return mc().field_1729.method_68883(mc().method_22683());
    }

    public static boolean isKeyDown(int key) {
        return class_3675.method_15987(mc().method_22683(), key);
    }

    /**
     * The mod's keybind category, created once and shared by every key this mod adds.
     */
    private static net.minecraft.class_304.class_11900 category;

    public static net.minecraft.class_304 keyBinding(String translationKey, int defaultKey) {
        // Created on the first call and reused by every later key binding.
        if (category == null) {
            category = net.minecraft.class_304.class_11900.method_74698(WifiVisualsClient.id("main"));
        }
        return new net.minecraft.class_304(translationKey, class_3675.class_307.field_1668,
                defaultKey, category);
    }

    /** The master sound volume. */
    public static float masterForOwnSources(net.minecraft.class_310 mc) {
        return mc.field_1690.method_71978(class_3419.field_15250);
    }

    /** A UI sound instance with the given pitch and volume. */
    public static net.minecraft.class_1113 uiSound(net.minecraft.class_3414 sound, float pitch, float volume) {
        return net.minecraft.class_1109.method_4757(sound, pitch, volume);
    }

    // ---- textures (auxiliary, GUI-drawn as boxes) ----------------------------------------

    /** Read a pixel of an image. */
    public static int argb(class_1011 img, int x, int y) {
        return img.method_61940(x, y);
    }

    /** Write a pixel of an image. */
    public static void setArgb(class_1011 img, int x, int y, int argb) {
        img.method_61941(x, y, argb);
    }

    /** Registers an image as a texture under {@code id}, sampled with linear filtering. */
    public static void registerLinearTexture(class_2960 id, class_1011 image, String debugName) {
        mc().method_1531().method_4616(
                id,
                new LinearTexture(debugName, image));
    }

    @Environment(EnvType.CLIENT)
    private static final class LinearTexture extends class_1043 {
        LinearTexture(String debugName, class_1011 image) {
            super(() -> debugName, image);
            // Set after super() returns, replacing whatever sampler field_63613 held, so the image
            // is sampled linearly.
            field_63613 = com.mojang.blaze3d.systems.RenderSystem.getSamplerCache()
                    .method_75294(com.mojang.blaze3d.textures.FilterMode.LINEAR);
        }
    }

    // ---- player cape + skin layers ------------------------------------------------------

    /** A player's cape texture id, or null when they have none. */
    public static class_2960 capeTexture(class_1657 p) {
        if (p instanceof net.minecraft.class_742 player) {
            net.minecraft.class_12079.class_12081 cape = player.method_52814().comp_1627();
            // A player without a cape gives null; so does any non-player.
            return cape == null ? null : cape.comp_3627();
        }
        return null;
    }

    /** The render layer for a cape texture. */
    public static net.minecraft.class_1921 capeLayer(class_2960 texture) {
        return net.minecraft.class_12249.method_75994(texture);
    }

    /** The render layer for a skin texture. */
    public static net.minecraft.class_1921 skinLayer(class_2960 texture) {
        return net.minecraft.class_12249.method_76000(texture);
    }

    /** The glow render layer for a skin texture. */
    public static net.minecraft.class_1921 skinGlowLayer(class_2960 texture) {
        return net.minecraft.class_12249.method_76014(texture);
    }
}
