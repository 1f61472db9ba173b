package com.lannevex.wifiVisuals;

import host.ExampleHost;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Starts the mod through the example host on a fresh config folder (once per test JVM). */
public final class TestGame {
    private TestGame() {
    }

    public static ExampleHost start() {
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
}
