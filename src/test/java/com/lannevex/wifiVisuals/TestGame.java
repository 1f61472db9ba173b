/*
 * Test helpers that start the mod on a temporary config folder and reach into screens. start sets
 * fabric.configDir only when it is unset, so every later start in the same JVM shares one folder;
 * configDir resolves the mod's wifi-visuals subfolder under it. field reads private screen state,
 * and click sends a mouse press followed by a release.
 */
package com.lannevex.wifiVisuals;

import host.ExampleHost;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_437;

/** Starts the mod through the example host on a fresh config folder (once per test JVM). */
public final class TestGame {
    private TestGame() {
    }

    public static ExampleHost start() {
        // The property is checked first because a test such as ConfigTest may already have set it
        // to write files before the first start.
        if (System.getProperty("fabric.configDir") == null) {
            try {
                System.setProperty("fabric.configDir", Files.createTempDirectory("wifi-config").toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return ExampleHost.start();
    }

    public static Path configDir() {
        return Path.of(System.getProperty("fabric.configDir")).resolve("wifi-visuals");
    }

    /** Draws n frames of the started game. */
    public static void frames(int n) {
        // ExampleHost.start is called on every iteration, and each call draws one frame at 0.5.
        for (int i = 0; i < n; i++) ExampleHost.start().frame(0.5f);
    }

    /** Reads a private field the screen keeps its layout or state in. */
    public static Object field(Object owner, String name) {
        try {
            // Searches only the runtime class, so fields inherited from a superclass are not
            // found. Failures become AssertionError, so tests need no throws clause.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A press and release of a mouse button at a point of the screen. */
    public static void click(class_437 screen, double x, double y, int button) {
        // Press and release share one event object, so both land on the same point with the same
        // button.
        class_11909 at = new class_11909(x, y, new class_11910(button, 0));
        screen.method_25402(at, false);
        screen.method_25406(at);
    }
}
