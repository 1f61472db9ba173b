/*
 * Runs screen-space post passes and ambient particle draws through the blaze3d GPU API, keeping
 * full-size private copies of the target's colour and depth for passes to sample. prepare() must
 * run first so the copies exist at the current target size, and uniforms() uploads the std140
 * blocks that later passes look up by Block. screen() and grade() copy the target's colour into
 * the scene copy, then draw a three-vertex pass back onto the target. target() redirects all
 * passes to another framebuffer and swaps in a parked set of copies, while reset() frees the
 * active set. Pipelines are built lazily and cached.
 */
package com.lannevex.wifiVisuals.client.compat;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.render.post.UboWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1044;
import net.minecraft.class_10789;
import net.minecraft.class_12136;
import net.minecraft.class_12137;
import net.minecraft.class_276;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;

@Environment(EnvType.CLIENT)
public final class PostGpu {

    /** Fixed size of the sky probe target. */
    public static final int PROBE_W = 512, PROBE_H = 256;

    private PostGpu() {}

    /**
     * Names the textures a pass can sample or copy into; texture() and view() map each to a
     * private copy or the probe, except MAIN_DEPTH, which resolves to the current target's own
     * depth attachment.
     */
    @Environment(EnvType.CLIENT)
    public enum Tex {
        SCENE, DEPTH, TERRAIN_DEPTH, TERRAIN_COLOR, PROBE, MAIN_DEPTH, ENTITY_DEPTH, ENTITY_COLOR
    }

    /**
     * A std140 uniform block, named as in GLSL. Its buffer is created on the first upload and re-created whenever an
     * upload arrives with a different byte size ({@code size}).
     */
    @Environment(EnvType.CLIENT)
    public enum Block {
        /**
         * Each string is used both to declare the uniform in a pipeline and to bind it in
         * setUniform, so it must match the block name in the shaders.
         */
        FX("WifiFx"), ATMO("WifiAtmo"), GLASS("WifiGlass"), MOTION("WifiMotion"), GRADE("WifiGrade"), HAND("WifiHand");

        public final String glslName;
        /**
         * Byte size of the buffer currently held in BUFFERS for this constant, zero until the
         * first upload; it is stored on the enum constant, so it is shared by every caller.
         */
        int size;

        Block(String glslName) {
            this.glslName = glslName;
        }
    }

    /**
     * One extra binding for screen(): a uniform block when block is non-null, otherwise a texture
     * sampler, and screen() tells the two apart by block() alone.
     */
    @Environment(EnvType.CLIENT)
    public record Bind(String sampler, Tex tex, boolean linear, boolean repeatX, Block block) {
        /**
         * repeatX is false here, so sampler() picks the filter from the linear flag only.
         */
        public static Bind tex(String sampler, Tex tex, boolean linear) { return new Bind(sampler, tex, linear, false, null); }

        /** A linear sampler that repeats along X and clamps along Y. */
        public static Bind wrapX(String sampler, Tex tex)               { return new Bind(sampler, tex, true, true, null); }
        /**
         * Leaves sampler and tex null; screen() reads only the block's GLSL name for this kind.
         */
        public static Bind ubo(Block block)                             { return new Bind(null, null, false, false, block); }
    }

    /**
     * Keyed by shader name, primary block and each extra binding's name in order, e.g.
     * "fog+WifiFx+NoiseSampler+WifiAtmo"; the same shader with a different binding list gets a
     * separate pipeline.
     */
    private static final Map<String, RenderPipeline> PIPELINES = new HashMap<>();
    /**
     * Holds one buffer per block, with no entry until uniforms() first runs for that block, so
     * lookups before then return null.
     */
    private static final Map<Block, GpuBuffer> BUFFERS = new HashMap<>();
    /** Full-resolution private targets the screen-space passes sample from — never {@code fb}'s own attachments. */
    private static GpuTexture sceneCopy, depthCopy, terrainDepth, terrainColor, probe, entityDepth, entityColor;
    /**
     * Each view belongs to the texture of the same name above; prepare() creates them together and
     * releaseTextures() closes them together.
     */
    private static GpuTextureView sceneView, depthView, terrainView, terrainColorView, probeView, entityView, entityColorView;
    /**
     * -1 means no copies exist; these values also set the extent of every copy into the private
     * textures.
     */
    private static int texW = -1, texH = -1;

    /**
     * Built on first use by the methods that need them, then reused.
     */
    private static RenderPipeline particlesAdd, particlesAlpha, probePipeline, gradePipeline;
    /**
     * Adds the source colour scaled by its alpha onto the destination, whereas TRANSLUCENT mixes
     * by alpha.
     */
    private static final BlendFunction ADDITIVE = new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE);
    private static final BlendFunction TRANSLUCENT = new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA);

    /** Redirects every pass to another framebuffer while set; null while passes act on the main target. */
    private static class_276 target;

    /** The set of private copies not in use, parked so a redirect and the main target each keep their own. */
    private static GpuTexture oSceneCopy, oDepthCopy, oTerrainDepth, oTerrainColor, oEntityDepth, oEntityColor;
    /**
     * Swapped one-for-one with the active views by target(), so each view stays with its texture.
     */
    private static GpuTextureView oSceneView, oDepthView, oTerrainView, oTerrainColorView, oEntityView, oEntityColorView;
    /**
     * Starting at -1 means the first redirect finds no matching size, and prepare() allocates a
     * fresh set for it.
     */
    private static int oTexW = -1, oTexH = -1;
    /**
     * Created once by blit() and never rewritten or resized.
     */
    private static GpuBuffer neutralGrade;
    /**
     * Allocated on the first particles() call and reused by every later call.
     */
    private static class_9799 particleMemory;

    /**
     * The target every pass acts on — the redirect target while one is set, the client's main target otherwise.
     */
    private static class_276 fb() { return target != null ? target : class_310.method_1551().method_1522(); }

    /**
     * Redirects all of this class's passes onto {@code fb}, or back to the main target on null. Entering or leaving a
     * redirect swaps the private copies with the parked set; switching between two redirect targets swaps nothing.
     */
    public static void target(class_276 fb) {
        // A swap happens only when crossing between the main target and a redirect: null→A swaps,
        // A→B does not, and B→null swaps back.
        boolean swap = (fb == null) != (target == null);
        target = fb;
        // Two redirect targets share one set of copies, so prepare() re-creates them when their
        // sizes differ.
        if (!swap) return;

        // Only the screen-sized copies are swapped; the probe and its view stay shared by both
        // sets.
        GpuTexture t = sceneCopy;
        sceneCopy = oSceneCopy;
        oSceneCopy = t;
        t = depthCopy;
        depthCopy = oDepthCopy;
        oDepthCopy = t;
        t = terrainDepth;
        terrainDepth = oTerrainDepth;
        oTerrainDepth = t;
        t = terrainColor;
        terrainColor = oTerrainColor;
        oTerrainColor = t;
        t = entityDepth;
        entityDepth = oEntityDepth;
        oEntityDepth = t;
        t = entityColor;
        entityColor = oEntityColor;
        oEntityColor = t;

        GpuTextureView v = sceneView;
        sceneView = oSceneView;
        oSceneView = v;
        v = depthView;
        depthView = oDepthView;
        oDepthView = v;
        v = terrainView;
        terrainView = oTerrainView;
        oTerrainView = v;
        v = terrainColorView;
        terrainColorView = oTerrainColorView;
        oTerrainColorView = v;
        v = entityView;
        entityView = oEntityView;
        oEntityView = v;
        v = entityColorView;
        entityColorView = oEntityColorView;
        oEntityColorView = v;

        // Swapping the size too keeps sizeMatches() and prepare() judging the set that is now
        // active.
        int i = texW;
        texW = oTexW;
        oTexW = i;
        i = texH;
        texH = oTexH;
        oTexH = i;
    }

    /** Draws {@code src}'s colour into {@code dst} through the grade pipeline with neutral grade parameters. */
    public static void blit(class_276 src, GpuTextureView dst) {
        RenderPipeline pipeline = gradePipeline();
        if (neutralGrade == null) {
            // The 32-byte size exactly fits the two vec4 values written below (2 × 16 bytes).
            neutralGrade = RenderSystem.getDevice().createBuffer(() -> "wifi stage blit", 136, 32L);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                Std140Builder b = Std140Builder.onStack(stack, 32);
                b.putVec4(1.0F, 0.0F, 1.0F, 0.0F);
                b.putVec4(0.0F, 0.0F, 0.0F, 0.0F);
                encoder().writeToBuffer(neutralGrade.slice(), b.get());
            }
        }
        class_12136 cache = RenderSystem.getSamplerCache();
        // Renders straight into dst with an empty OptionalInt, so no clear colour is applied
        // before the draw.
        try (RenderPass pass = encoder().createRenderPass(() -> "wifi stage blit", dst, OptionalInt.empty())) {
            pass.setPipeline(pipeline);
            pass.setUniform("WifiGrade", neutralGrade);
            pass.bindTexture("SceneSampler", src.method_71639(), cache.method_75294(FilterMode.NEAREST));
            // Three vertices with no vertex buffer bound, so the post_quad vertex shader alone
            // supplies the positions.
            pass.draw(0, 3);
        }
    }

    /**
     * A fresh command encoder is fetched from the device on each call rather than held across
     * calls.
     */
    private static CommandEncoder encoder() {
        return RenderSystem.getDevice().createCommandEncoder();
    }

    public static int width() { return texW; }

    public static int height() { return texH; }

    /**
     * Lets callers skip passes until prepare() has sized the active copies to the current target.
     */
    public static boolean sizeMatches() {
        class_276 fb = fb();
        return fb.field_1482 == texW && fb.field_1481 == texH;
    }

    /**
     * Allocates the private copies at fb's size (re-creating them on a size change) and, once, the fixed-size sky
     * probe target.
     */
    public static void prepare() {

        GpuDevice dev = RenderSystem.getDevice();
        class_276 fb = fb();
        int w = fb.field_1482;
        int h = fb.field_1481;

        // Re-creates the whole set when none exists or the target size changed, freeing the old
        // set first.
        if (sceneCopy == null || w != texW || h != texH) {
            releaseTextures();
            int use = 5;
            sceneCopy = dev.createTexture(() -> "wifi scene copy", use, TextureFormat.RGBA8, w, h, 1, 1);
            depthCopy = dev.createTexture(() -> "wifi depth copy", use, TextureFormat.DEPTH32, w, h, 1, 1);
            terrainDepth = dev.createTexture(() -> "wifi terrain depth", use, TextureFormat.DEPTH32, w, h, 1, 1);
            terrainColor = dev.createTexture(() -> "wifi terrain colour", use, TextureFormat.RGBA8, w, h, 1, 1);
            terrainColorView = dev.createTextureView(terrainColor);
            entityColor = dev.createTexture(() -> "wifi entity colour", use, TextureFormat.RGBA8, w, h, 1, 1);
            entityColorView = dev.createTextureView(entityColor);
            sceneView = dev.createTextureView(sceneCopy);
            depthView = dev.createTextureView(depthCopy);
            terrainView = dev.createTextureView(terrainDepth);
            entityDepth = dev.createTexture(() -> "wifi entity depth", use, TextureFormat.DEPTH32, w, h, 1, 1);
            entityView = dev.createTextureView(entityDepth);
            texW = w;
            texH = h;
        }
        // The probe is 512×256 regardless of target size, so it is made once and is never freed by
        // reset() or swapped by target().
        if (probe == null) {
            probe = dev.createTexture(() -> "wifi sky probe", 12, TextureFormat.RGBA8, PROBE_W, PROBE_H, 1, 1);
            probeView = dev.createTextureView(probe);
        }
    }

    /** Copies fb's live colour into {@code dst}. */
    public static void copyColor(Tex dst) {
        // The copied region is texW×texH from the origin, so prepare() must already have run for
        // this target's size.
        encoder().copyTextureToTexture(fb().method_30277(), texture(dst), 0, 0, 0, 0, 0, texW, texH);
    }

    /** Copies fb's live depth into {@code dst}. */
    public static void copyDepth(Tex dst) {
        encoder().copyTextureToTexture(fb().method_30278(), texture(dst), 0, 0, 0, 0, 0, texW, texH);
    }

    /**
     * Uploads one std140 block's body as written by {@code writer}. The block's buffer is cached and re-created only
     * when {@code size} changes.
     */
    public static void uniforms(Block block, int size, Consumer<UboWriter> writer) {

        GpuBuffer ubo = BUFFERS.get(block);
        // Re-creates the buffer only when it is absent or its size changed; e.g. a block first
        // uploaded at 64 bytes and then at 80 has its 64-byte buffer closed and replaced by an
        // 80-byte one.
        if (ubo == null || block.size != size) {
            if (ubo != null) ubo.close();
            ubo = RenderSystem.getDevice().createBuffer(() -> "wifi " + block.glslName, 136, size);
            BUFFERS.put(block, ubo);
            block.size = size;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The builder is sized to exactly size bytes, so the writer must fit its data in that
            // space: each vec4 takes 16 bytes and each mat4 takes 64.
            Std140Builder b = Std140Builder.onStack(stack, size);
            // The adapter forwards UboWriter calls to the stack builder, keeping callers free of
            // blaze3d types; the builder's memory lives only until this stack frame is popped.
            writer.accept(new UboWriter() {
                @Override public UboWriter putVec4(float x, float y, float z, float w) { b.putVec4(x, y, z, w); return this; }
                @Override public UboWriter putMat4f(Matrix4f m)                        { b.putMat4f(m);         return this; }
            });
            // The whole buffer is overwritten on each upload.
            encoder().writeToBuffer(ubo.slice(), b.get());
        }
    }

    /**
     * One full-screen pass sampling the scene, the depth, the primary block, and any extra bindings. The scene is read
     * from a private copy of fb's colour, since fb's colour is also the pass's write target.
     */
    public static void screen(String shader, Tex depth, Bind... extra) {
        // Uses WifiFx as the primary block.
        screen(shader, depth, Block.FX, extra);
    }

    public static void screen(String shader, Tex depth, Block primary, Bind... extra) {

        List<String> samplers = new ArrayList<>();
        List<String> blocks = new ArrayList<>();
        // The key holds names only, so bindings that differ only in texture or filtering share one
        // pipeline, which is valid because those are chosen at bind time.
        StringBuilder key = new StringBuilder(shader).append('+').append(primary.glslName);
        for (Bind b : extra) {
            // Block bindings and sampler bindings are gathered in separate lists for the pipeline
            // builder, while the key records them in one sequence.
            if (b.block() != null) { blocks.add(b.block().glslName); key.append('+').append(b.block().glslName); }
            else { samplers.add(b.sampler()); key.append('+').append(b.sampler()); }
        }

        // The builder runs once per key, so shader and primary, which the lambda captures, always
        // agree with the key that caches the result.
        RenderPipeline pipeline = PIPELINES.computeIfAbsent(key.toString(), k -> {
            var pb = RenderPipeline.builder()
                .withLocation(WifiVisualsClient.id("pipeline/" + shader))
                .withVertexShader(WifiVisualsClient.id("core/post_quad"))
                .withFragmentShader(WifiVisualsClient.id("core/" + shader))
                .withSampler("SceneSampler")
                .withSampler("DepthSampler")
                .withUniform(primary.glslName, class_10789.field_60031)
                .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                .withDepthWrite(false)
                .withCull(false)
                .withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379);
            // Extra samplers and uniforms are declared in the order of extra, the same order used
            // to bind them below.
            for (String s : samplers) pb.withSampler(s);
            for (String u : blocks) pb.withUniform(u, class_10789.field_60031);
            return pb.build();
        });

        class_276 fb = fb();
        CommandEncoder enc = encoder();
        // The pass writes the target's colour while sampling sceneView, so the colour is copied
        // first to avoid reading the texture being written.
        enc.copyTextureToTexture(fb.method_30277(), sceneCopy, 0, 0, 0, 0, 0, texW, texH);

        class_12136 cache = RenderSystem.getSamplerCache();
        try (RenderPass pass = enc.createRenderPass(() -> "wifi post", fb.method_71639(), OptionalInt.empty())) {
            pass.setPipeline(pipeline);
            pass.setUniform(primary.glslName, BUFFERS.get(primary));
            // The scene is filtered linearly and depth with nearest sampling, so depth values are
            // never blended.
            pass.bindTexture("SceneSampler", sceneView, cache.method_75294(FilterMode.LINEAR));
            // The depth argument chooses which depth the shader sees; MAIN_DEPTH samples the
            // target's live depth instead of a copy.
            pass.bindTexture("DepthSampler", view(depth), cache.method_75294(FilterMode.NEAREST));
            for (Bind b : extra) {
                // Blocks resolve through BUFFERS, so each must have been uploaded with uniforms()
                // before this pass.
                if (b.block() != null) pass.setUniform(b.block().glslName, BUFFERS.get(b.block()));
                else pass.bindTexture(b.sampler(), view(b.tex()), sampler(cache, b));
            }
            pass.draw(0, 3);
        }
    }

    /** Renders the sky probe from {@code noiseTexture}; false when that texture is not loaded yet. */
    public static boolean probe(class_2960 noiseTexture) {

        // Looks the noise texture up in the client's texture manager by its identifier.
        class_1044 noise = class_310.method_1551().method_1531().method_4619(noiseTexture);
        // Returns false before building anything when the texture or its view is missing, so the
        // caller can try again later.
        if (noise == null || noise.method_71659() == null) return false;

        if (probePipeline == null) {
            probePipeline = RenderPipeline.builder()
                .withLocation(WifiVisualsClient.id("pipeline/sky_probe"))
                .withVertexShader(WifiVisualsClient.id("core/post_quad"))
                .withFragmentShader(WifiVisualsClient.id("core/sky_probe"))
                .withSampler("Sampler0")
                .withUniform("WifiFx", class_10789.field_60031)
                .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                .withDepthWrite(false)
                .withCull(false)
                .withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379)
                .build();
        }

        // Draws into the fixed-size probe view with no clear and reads the WifiFx buffer, so
        // prepare() and an FX upload must come first.
        try (RenderPass pass = encoder().createRenderPass(() -> "wifi sky probe", probeView, OptionalInt.empty())) {
            pass.setPipeline(probePipeline);
            pass.setUniform("WifiFx", BUFFERS.get(Block.FX));
            pass.bindTexture("Sampler0", noise.method_71659(), noise.method_75484());
            pass.draw(0, 3);
        }
        return true;
    }

    /**
     * Shared by grade() and blit(), which both sample SceneSampler and read one WifiGrade block.
     */
    private static RenderPipeline gradePipeline() {
        if (gradePipeline == null) {
            gradePipeline = RenderPipeline.builder()
                .withLocation(WifiVisualsClient.id("pipeline/post_grade"))
                .withVertexShader(WifiVisualsClient.id("core/post_quad"))
                .withFragmentShader(WifiVisualsClient.id("core/post_grade"))
                .withSampler("SceneSampler")
                .withUniform("WifiGrade", class_10789.field_60031)
                .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                .withDepthWrite(false)
                .withCull(false)
                .withVertexFormat(class_290.field_60033, VertexFormat.class_5596.field_27379)
                .build();
        }
        return gradePipeline;
    }

    /** Applies the grade block to fb's colour, reading from the private scene copy. */
    public static void grade() {
        RenderPipeline pipeline = gradePipeline();
        class_276 fb = fb();
        CommandEncoder enc = encoder();
        // Same copy-then-draw order as screen(), since the grade pass also writes the target's
        // colour.
        enc.copyTextureToTexture(fb.method_30277(), sceneCopy, 0, 0, 0, 0, 0, texW, texH);
        class_12136 cache = RenderSystem.getSamplerCache();
        try (RenderPass pass = enc.createRenderPass(() -> "wifi grade", fb.method_71639(), OptionalInt.empty())) {
            pass.setPipeline(pipeline);
            pass.setUniform("WifiGrade", BUFFERS.get(Block.GRADE));
            // Nearest sampling suits this 1:1 full-screen read, where no resampling is wanted.
            pass.bindTexture("SceneSampler", sceneView, cache.method_75294(FilterMode.NEAREST));
            pass.draw(0, 3);
        }
    }

    /** Builds quads through {@code emitter} and draws them, additively or alpha-blended; nothing is drawn when empty. */
    public static void particles(Consumer<class_287> emitter, boolean additive) {
        // 131072 bytes are allocated once and reused by each batch.
        if (particleMemory == null) {
            particleMemory = new class_9799(131072);
        }
        class_287 builder = new class_287(particleMemory, VertexFormat.class_5596.field_27382, class_290.field_1575);
        emitter.accept(builder);
        class_9801 built = builder.method_60794();
        // method_60794 returning null is the empty case, so nothing is uploaded or drawn.
        if (built == null) return;
        // The finally block closes the built data even if the draw throws, releasing the shared
        // memory for the next call.
        try {
            drawParticles(built, additive);
        } finally {
            built.close();
        }
    }

    private static void drawParticles(class_9801 built, boolean additive) {
        RenderPipeline pipeline;
        if (additive) {
            if (particlesAdd == null) particlesAdd = particlePipeline(true);
            pipeline = particlesAdd;
        } else {
            if (particlesAlpha == null) particlesAlpha = particlePipeline(false);
            pipeline = particlesAlpha;
        }
        class_276 fb = fb();
        // The index count comes from the built draw state and sizes both the index buffer and the
        // draw call.
        int indexCount = built.method_60822().comp_751();
        // Vertices are uploaded again on every call; nothing is cached between batches.
        GpuBuffer vertices = class_290.field_1575.uploadImmediateVertexBuffer(built.method_60818());
        RenderSystem.class_5590 shapeIndices = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
        GpuBuffer indices = shapeIndices.method_68274(indexCount);
        class_12136 cache = RenderSystem.getSamplerCache();
        // Binds the target's colour and depth attachments so the LEQUAL depth test hides particles
        // behind scene geometry, while DepthSampler reads the private depth copy, which must
        // already hold a copyDepth(DEPTH) result.
        try (RenderPass pass = encoder().createRenderPass(() -> "wifi particles", fb.method_71639(), OptionalInt.empty(),
                fb.method_71640(), OptionalDouble.empty())) {
            pass.setPipeline(pipeline);
            pass.setUniform("WifiFx", BUFFERS.get(Block.FX));
            pass.bindTexture("DepthSampler", depthView, cache.method_75294(FilterMode.NEAREST));
            pass.setVertexBuffer(0, vertices);
            pass.setIndexBuffer(indices, shapeIndices.method_31924());
            pass.drawIndexed(0, 0, indexCount, 1);
        }
    }

    /**
     * The two variants differ only in location and blend function; each is built once and cached
     * by drawParticles().
     */
    private static RenderPipeline particlePipeline(boolean additive) {
        return RenderPipeline.builder()
            .withLocation(WifiVisualsClient.id(additive ? "pipeline/ambient_add" : "pipeline/ambient_alpha"))
            .withVertexShader(WifiVisualsClient.id("core/ambient"))
            .withFragmentShader(WifiVisualsClient.id("core/ambient"))
            .withSampler("DepthSampler")
            .withUniform("WifiFx", class_10789.field_60031)
            .withBlend(additive ? ADDITIVE : TRANSLUCENT)
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withDepthWrite(false)
            .withCull(false)
            .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
            .build();
    }

    private static class_12137 sampler(class_12136 cache, Bind b) {
        // repeatX takes precedence over the linear flag, so a wrapX binding is always filtered
        // linearly.
        if (b.repeatX()) {
            return cache.method_75293(AddressMode.REPEAT, AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR,
                FilterMode.LINEAR, false);
        }
        return cache.method_75294(b.linear() ? FilterMode.LINEAR : FilterMode.NEAREST);
    }

    /**
     * MAIN_DEPTH is the only case that returns a texture owned by the target rather than by this
     * class.
     */
    private static GpuTexture texture(Tex t) {
        return switch (t) {
            case SCENE -> sceneCopy;
            case DEPTH -> depthCopy;
            case TERRAIN_DEPTH -> terrainDepth;
            case TERRAIN_COLOR -> terrainColor;
            case PROBE -> probe;
            case MAIN_DEPTH -> fb().method_30278();
            case ENTITY_DEPTH -> entityDepth;
            case ENTITY_COLOR -> entityColor;
        };
    }

    /**
     * Mirrors texture(), giving the view paired with each texture.
     */
    private static GpuTextureView view(Tex t) {
        return switch (t) {
            case SCENE -> sceneView;
            case DEPTH -> depthView;
            case TERRAIN_DEPTH -> terrainView;
            case TERRAIN_COLOR -> terrainColorView;
            case PROBE -> probeView;
            case MAIN_DEPTH -> fb().method_71640();
            case ENTITY_DEPTH -> entityView;
            case ENTITY_COLOR -> entityColorView;
        };
    }

    /** Frees the private copies; does nothing while a redirect target is set. */
    public static void reset() {
        // Does nothing while a redirect is active, so the set in use is never freed mid-redirect;
        // the parked set is not freed here either.
        if (target != null) return;
        releaseTextures();
        // Setting the size to -1 makes sizeMatches() false and makes prepare() allocate again.
        texH = -1;
        texW = -1;
    }

    /**
     * Each view is closed before its texture, and every field is then nulled so prepare() sees
     * sceneCopy == null and rebuilds the set.
     */
    private static void releaseTextures() {
        if (sceneView != null) sceneView.close();
        if (depthView != null) depthView.close();
        if (sceneCopy != null) sceneCopy.close();
        if (depthCopy != null) depthCopy.close();
        if (terrainView != null) terrainView.close();
        if (terrainDepth != null) terrainDepth.close();
        if (terrainColorView != null) terrainColorView.close();
        if (terrainColor != null) terrainColor.close();
        if (entityView != null) entityView.close();
        if (entityDepth != null) entityDepth.close();
        if (entityColorView != null) entityColorView.close();
        if (entityColor != null) entityColor.close();
        entityColorView = null;
        entityView = null;
        terrainColorView = null;
        terrainView = null;
        depthView = null;
        sceneView = null;
        entityColor = null;
        entityDepth = null;
        terrainColor = null;
        terrainDepth = null;
        depthCopy = null;
        sceneCopy = null;
    }
}
