/*
 * Compiles shader programs from mod resources and caches them by vertex name, fragment name and
 * format name. On a miss, get calls build, which reads both stage sources and passes each through
 * process to inline includes. build then compiles and links the stages, registers the standard
 * uniforms and 2D samplers found in the joined source, and gives each uniform block a binding
 * point. A failed key is remembered, so later get calls return null at once. clear closes every
 * cached program and empties both sets, so the next get builds again.
 */
package com.lannevex.wifiVisuals.client.compat.gl;

import com.mojang.blaze3d.systems.RenderSystem;
import com.lannevex.wifiVisuals.client.WifiVisualsClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10141;
import net.minecraft.class_10157;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5944;

import org.lwjgl.opengl.GL31;

/**
 * Builds (and caches) the wifi Visuals shader programs.
 *
 * <p>Each program is assembled here from its sources:
 * <ul>
 *   <li>vanilla {@code #moj_import <x.glsl>}s are replaced with our own copies of those includes
 *       ({@code projection_from_position}, {@code total_fog_value}, the standard uniforms,
 *       {@code linear_fog_value}); other includes are read from {@code shaders/include/};</li>
 *   <li>std140 blocks of those includes are replaced with plain {@code uniform}s.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class WifiShaders {
    private WifiShaders() {}

    // --- std140 UBO binding points -----------------------------------
    // Each wifi block gets its own binding point; every other block shares the last one.
    public static int binding(String block) {
        return switch (block) {
            case "WifiFx" -> 1;
            case "WifiAtmo" -> 2;
            case "WifiGlass" -> 3;
            case "WifiMotion" -> 4;
            case "WifiGrade" -> 5;
            default -> 6;
        };
    }

    /**
     * Owns each built program until clear closes it; keys come from get.
     */
    private static final Map<String, class_5944> PROGRAMS = new HashMap<>();
    /**
     * Keys whose build threw; get returns null for these without rebuilding or logging again until
     * clear.
     */
    private static final Set<String> FAILED = new HashSet<>();

    /** The compiled program for {@code shaders/core/<vertex>} &amp; {@code <fragment>} with {@code format}, or null. */
    public static class_5944 get(String vertex, String fragment, class_293 format, String formatName) {
        // For example "sky", "glow" and "POSITION" give "sky+glow+POSITION"; the format object
        // itself is not part of the key, only formatName.
        final String key = vertex + "+" + fragment + "+" + formatName;
        class_5944 p = PROGRAMS.get(key);
        // A cache hit or a recorded failure returns before the render-thread assertion, so only a
        // first build needs the render thread.
        if (p != null || FAILED.contains(key)) return p;
        RenderSystem.assertOnRenderThread();
        try {
            p = build(key, vertex, fragment, format);
            PROGRAMS.put(key, p);
        } catch (Exception e) {
            // Any exception from reading, compiling, linking or uniform setup ends here, so the
            // caller sees null rather than an exception.
            FAILED.add(key);
            WifiVisualsClient.LOGGER.error("wifi Visuals could not build the shader {} / {}", vertex, fragment, e);
        }
        return p;
    }

    /** Free all programs and forget earlier failures. */
    public static void clear() {
        for (class_5944 p : PROGRAMS.values()) {
            // A runtime exception from one close is ignored so the remaining programs still close
            // and both sets are still cleared.
            try { p.close(); } catch (RuntimeException ignored) {}
        }
        PROGRAMS.clear();
        FAILED.clear();
    }

    private static class_5944 build(String key, String vertex, String fragment, class_293 format)
            throws Exception {
        // getResourceOrThrow makes a missing source file throw, which get records as a failure.
        class_3300 manager = class_310.method_1551().method_1478();
        // Both ids are in the mod namespace, e.g. vertex "sky" reads shaders/core/sky.vsh.
        class_2960 vId = WifiVisualsClient.id("shaders/core/" + vertex + ".vsh");
        class_2960 fId = WifiVisualsClient.id("shaders/core/" + fragment + ".fsh");

        // Each stage gets its own fresh set of visited includes, so an include imported by both
        // stages is inlined into each.
        String vSrc = process(read(manager.getResourceOrThrow(vId)), manager);
        String fSrc = process(read(manager.getResourceOrThrow(fId)), manager);
        // Joined so the uniform, sampler and block scans see declarations from either stage.
        String both = vSrc + "\n" + fSrc;

        class_10141 vs = class_10141.method_62882(vId, class_10141.class_282.field_1530, vSrc);
        class_10141 fs;
        // If the fragment stage fails, the already compiled vertex stage is closed before the
        // exception goes on.
        try {
            fs = class_10141.method_62882(fId, class_10141.class_282.field_1531, fSrc);
        } catch (Exception e) {
            vs.close();
            throw e;
        }
        final class_5944 program;
        try {
            program = class_5944.method_62896(vs, fs, format);
        } finally {
            // The compiled shaders are no longer needed once the program is linked.
            vs.close();
            fs.close();
        }
        // A failure after linking closes the program before rethrowing, so nothing half-set-up is
        // left open.
        try {
            program.method_62900(
                    uniforms(both),
                    samplers(both));
            // Point each uniform block at its own binding.
            bindBlocks(program, both);
        } catch (RuntimeException e) {
            program.close();
            throw e;
        }
        return program;
    }

    /** {@code glUniformBlockBinding} every {@code uniform <Block> {} ;} declared in {@code src}. */
    private static void bindBlocks(class_5944 program, String src) {
        // The returned id is the program handle passed to the GL31 calls below.
        int id = program.method_1270();
        Matcher m = BLOCK.matcher(src);
        Set<String> seen = new HashSet<>();
        while (m.find()) {
            String name = m.group(1);
            // The joined source can declare the same block once per stage; each name is bound only
            // once.
            if (!seen.add(name)) continue;
            int index = GL31.glGetUniformBlockIndex(id, name);
            // GL_INVALID_INDEX means the linked program has no active block of that name, so
            // nothing is bound.
            if (index != GL31.GL_INVALID_INDEX) GL31.glUniformBlockBinding(id, index, binding(name));
        }
    }

    /**
     * Group 1 is the include name between the angle brackets; (?m) lets ^ and $ match at each
     * line.
     */
    private static final java.util.regex.Pattern IMPORT = java.util.regex.Pattern
            .compile("(?m)^\\s*#moj_import\\s*<([^>]+)>\\s*$");

    /**
     * Removes a whole #version line with its newline from included text, so only the top-level
     * stage keeps one.
     */
    private static final java.util.regex.Pattern VERSION = java.util.regex.Pattern
            .compile("(?m)^\\s*#version[^\\n]*\\n");

    /** Replace every vanilla {@code #moj_import <x.glsl>} with our clean include; strip nested {@code #version}. */
    static String process(String src, class_3300 manager) throws IOException {
        // Visited includes are inlined only once.
        return process(src, manager, new HashSet<>());
    }

    /**
     * Two passes share one visited set: first each import is replaced by its include, then each
     * std140 block of the four vanilla names is replaced by the matching include, or by a newline
     * if it was already inlined.
     */
    private static String process(String src, class_3300 manager, Set<String> done) throws IOException {
        StringBuilder out = new StringBuilder();
        Matcher m = IMPORT.matcher(src);
        int last = 0;
        while (m.find()) {
            out.append(src, last, m.start());
            String include = include(m.group(1).trim(), done, manager);
            out.append(include);
            last = m.end();
        }
        // Appends whatever follows the last import, or the whole source if there was none.
        out.append(src.substring(last));
        // Expand `layout(std140) uniform <Name> {…};` of the vanilla includes to our include's loose uniforms.
        Matcher stdMatcher = STD_BLOCK.matcher(out.toString());
        StringBuilder stdOut = new StringBuilder();
        last = 0;
        while (stdMatcher.find()) {
            stdOut.append(out, last, stdMatcher.start());
            // STD_BLOCK only matches four names, so the default branch is reached only for
            // Globals.
            String file = switch (stdMatcher.group(1)) {
                case "DynamicTransforms" -> "minecraft:dynamictransforms.glsl";
                case "Projection" -> "minecraft:projection.glsl";
                case "Fog" -> "minecraft:fog.glsl";
                default -> "minecraft:globals.glsl";
            };
            String include = include(file, done, manager);
            stdOut.append(include);
            last = stdMatcher.end();
        }
        stdOut.append(out.substring(last));
        return stdOut.toString();
    }

    /** Our own copy of a known 1.21.4 include; other includes are read from
     * {@code shaders/include/} and processed the same way. */
    private static String include(String name, Set<String> done, class_3300 manager) throws IOException {
        // Names are tracked as written, so a repeated import of the same string inlines nothing
        // and cycles between includes stop.
        if (!done.add(name)) return "\n"; // already inlined once
        // Both the namespaced and the bare form of the four known names map to the built-in
        // copies, which are not run through process.
        String builtin = switch (name) {
            case "minecraft:fog.glsl", "fog.glsl" -> FOG;
            case "minecraft:dynamictransforms.glsl", "dynamictransforms.glsl" -> DYNAMIC_TRANSFORMS;
            case "minecraft:projection.glsl", "projection.glsl" -> PROJECTION;
            case "minecraft:globals.glsl", "globals.glsl" -> GLOBALS;
            default -> null;
        };
        if (builtin != null) return builtin;
        // A bare name is put in the minecraft namespace, e.g. "light.glsl" becomes
        // minecraft:light.glsl, read from under shaders/include/.
        class_2960 id = class_2960
                .method_60654(name.contains(":") ? name : "minecraft:" + name);
        class_3298 resource = manager
                .getResourceOrThrow(id.method_45138("shaders/include/"));
        String inner = VERSION.matcher(read(resource)).replaceAll("");
        // Recursing with the same visited set lets nested imports resolve and stay single; the
        // trailing newline keeps the next line separate.
        return process(inner, manager, done) + "\n";
    }

    // 1.21.4 include shims (standard uniform names + the inline-able helper functions).
    private static final String FOG = """
            // minecraft:fog.glsl for 1.21.4 (wifi Visuals)
            uniform vec4 FogColor;
            uniform float FogStart;
            uniform float FogEnd;
            uniform int FogShape;
            #define FogEnvironmentalStart FogStart
            #define FogEnvironmentalEnd FogEnd
            #define FogRenderDistanceStart FogStart
            #define FogRenderDistanceEnd FogEnd
            #define FogSkyEnd FogEnd
            #define FogCloudsEnd FogEnd
            float linear_fog_value(float wifiDist, float wifiStart, float wifiEnd) {
                if (wifiDist <= wifiStart) return 0.0;
                if (wifiDist >= wifiEnd) return 1.0;
                return (wifiDist - wifiStart) / (wifiEnd - wifiStart);
            }
            float total_fog_value(float wifiSph, float wifiCyl, float wifiEs, float wifiEe, float wifiRs, float wifiRe) {
                return linear_fog_value(FogShape == 0 ? wifiSph : wifiCyl, wifiEs, wifiEe);
            }
            vec4 apply_fog(vec4 wifiIn, float wifiSph, float wifiCyl, float wifiEs, float wifiEe, float wifiRs, float wifiRe, vec4 wifiFog) {
                float wifiV = total_fog_value(wifiSph, wifiCyl, wifiEs, wifiEe, wifiRs, wifiRe);
                return vec4(mix(wifiIn.rgb, wifiFog.rgb, wifiV * wifiFog.a), wifiIn.a);
            }
            float fog_spherical_distance(vec3 wifiPos) {
                return length(wifiPos);
            }
            float fog_cylindrical_distance(vec3 wifiPos) {
                return max(length(wifiPos.xz), abs(wifiPos.y));
            }
            """;

    /**
     * ModelOffset becomes a zero vector, so code using it still compiles and adds no offset.
     */
    private static final String DYNAMIC_TRANSFORMS = """
            // minecraft:dynamictransforms.glsl for 1.21.4 (wifi Visuals)
            uniform mat4 ModelViewMat;
            uniform vec4 ColorModulator;
            uniform mat4 TextureMat;
            #define ModelOffset vec3(0.0)
            """;

    /**
     * projection_from_position maps x and y from the range -w..w to 0..w: with w 1, x -1 gives
     * -0.5 + 0.5 = 0 and x 1 gives 1; z and w are copied unchanged.
     */
    private static final String PROJECTION = """
            // minecraft:projection.glsl for 1.21.4 (wifi Visuals)
            uniform mat4 ProjMat;
            vec4 projection_from_position(vec4 wifiPosition) {
                vec4 wifiP = wifiPosition * 0.5;
                wifiP.xy = vec2(wifiP.x + wifiP.w, wifiP.y + wifiP.w);
                wifiP.zw = wifiPosition.zw;
                return wifiP;
            }
            """;

    /**
     * The camera, blur and sampling values are compile-time constants rather than uniforms, so no
     * uniforms are registered for them.
     */
    private static final String GLOBALS = """
            // minecraft:globals.glsl for 1.21.4 (wifi Visuals)
            uniform vec2 ScreenSize;
            uniform float GameTime;
            uniform float GlintAlpha;
            #define CameraBlockPos ivec3(0)
            #define CameraOffset vec3(0.0)
            #define MenuBlurRadius 0
            #define UseRgss 0
            """;

    // The std140 blocks of the vanilla includes, replaced by our include copies.
    private static final java.util.regex.Pattern STD_BLOCK = java.util.regex.Pattern
            .compile("layout\\s*\\(\\s*std140\\s*\\)\\s*uniform\\s+"
                    + "(DynamicTransforms|Projection|Fog|Globals)\\s*\\{[^}]*\\}\\s*;");

    /**
     * Matches any named block opening such as uniform WifiFx {, but never a plain uniform vec4
     * Name; declaration.
     */
    private static final java.util.regex.Pattern BLOCK = java.util.regex.Pattern
            .compile("uniform\\s+(\\w+)\\s*\\{");

    /**
     * Only sampler2D declarations are found; other sampler types get no sampler entry.
     */
    private static final java.util.regex.Pattern SAMPLER =
            java.util.regex.Pattern.compile("uniform\\s+sampler2D\\s+(\\w+)\\s*;");

    /** Standard vanilla uniforms: name, type, count and default values. */
    private static final String[][] STANDARD = {
            {"ModelViewMat", "matrix4x4", "16", "1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1"},
            {"ProjMat", "matrix4x4", "16", "1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1"},
            {"TextureMat", "matrix4x4", "16", "1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1"},
            {"ColorModulator", "float", "4", "1,1,1,1"},
            {"FogStart", "float", "1", "0"},
            {"FogEnd", "float", "1", "1"},
            {"FogColor", "float", "4", "0,0,0,0"},
            {"FogShape", "int", "1", "0"},
            {"GameTime", "float", "1", "0"},
            {"ScreenSize", "float", "2", "1,1"},
            {"GlintAlpha", "float", "1", "1"},
    };

    /**
     * A row is registered only if the source both declares it and names it somewhere else; the fog
     * copy uses FogShape inside total_fog_value, so it is always registered, while FogColor is
     * registered only if shader code mentions it.
     */
    private static List<class_10157.class_10159> uniforms(String src) {
        List<class_10157.class_10159> out = new ArrayList<>();
        for (String[] u : STANDARD) {
            java.util.regex.Pattern decl = java.util.regex.Pattern
                    .compile("uniform\\s+\\w+\\s+" + u[0] + "\\s*;");
            if (!decl.matcher(src).find()) continue;
            // Only bind if the name is used OUTSIDE its own `uniform ... ;` declaration.
            String rest = decl.matcher(src).replaceAll("");
            if (!java.util.regex.Pattern.compile("\\b" + u[0] + "\\b").matcher(rest).find()) continue;
            List<Float> values = new ArrayList<>();
            // The default list is parsed from text, e.g. "1,1,1,1" gives four floats for
            // ColorModulator, and the count comes from the third column.
            for (String v : u[3].split(","))
                values.add(Float.parseFloat(v));
            out.add(new class_10157.class_10159(u[0], u[1], Integer.parseInt(u[2]), values));
        }
        return out;
    }

    private static List<class_10157.class_10158> samplers(String src) {
        // Keeps first-seen order and merges duplicates, so Sampler0 declared in both stages gives
        // one entry.
        java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<>();
        java.util.regex.Matcher m = SAMPLER.matcher(src);
        while (m.find())
            names.add(m.group(1));
        List<class_10157.class_10158> out = new ArrayList<>();
        for (String n : names)
            out.add(new class_10157.class_10158(n));
        return out;
    }

    private static String read(class_3298 r) throws IOException {
        // Reads the whole stream as UTF-8; try-with-resources closes it even if reading fails.
        try (InputStream in = r.method_14482()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static String sanitize(String s) {
        return s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }
}
