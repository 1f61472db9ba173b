// Stand-in for Minecraft's Util (class_156): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class class_156 {
    private static final long START = System.nanoTime();
    /**
     * Unbounded daemon threads, where the game sizes its worker pool from the processor count.
     */
    private static final ExecutorService WORKER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker");
        t.setDaemon(true);
        return t;
    });

    /** Monotonic milliseconds. */
    public static long method_658() {
        return method_648() / 1_000_000L;
    }

    /** Nanoseconds a run has moved the clock on without waiting (only ever grows). */
    public static long skipped;

    /** Monotonic nanoseconds. */
    public static long method_648() {
        return System.nanoTime() - START + skipped;
    }

    public static ExecutorService method_27958() {
        return WORKER;
    }

    public static class_158 method_668() {
        return class_158.field_1133;
    }

    /** The operating system; opening a path only records it. */
    public enum class_158 {
        field_1133;

        public static final List<Path> OPENED = new ArrayList<>();

        public void method_60932(Path path) {
            OPENED.add(path);
        }
    }
}
