// Stand-in for Minecraft's MinecraftClient (class_310): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/** One eager client; world, player, screen and the rest are plain settable fields. */
public class class_310 implements Executor {
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_315 field_1690 = new class_315();
    public class_757 field_1773;
    public class_761 field_1769;
    public class_327 field_1772;
    public class_312 field_1729 = new class_312();
    public class_309 field_1774 = new class_309();
    public class_636 field_1761;
    public class_239 field_1765;
    public class_329 field_1705;

    // Plain state behind the getters below.
    public class_1297 cameraEntity;
    public class_1041 window = new class_1041();
    public class_1060 textures = new class_1060();
    public class_1144 sounds = new class_1144();
    public class_3300 resources = new class_3300();
    public class_3268 defaultPack = new class_3268(resources);
    public class_634 networkHandler;
    public class_1132 server;
    public class_642 currentServer;
    public class_320 session = new class_320("Player");
    public class_324 blockColors = new class_324();
    public class_776 blockRenderManager = new class_776();
    public class_10442 itemModelManager = new class_10442();
    public class_898 entityRenderDispatcher;
    public class_9779 tickCounter;
    public class_276 framebuffer;
    public int fps;
    public boolean paused;
    public Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** Removes the old screen, then sizes and initialises the new one; null closes. */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        // Unlike the real client, a null screen only clears the current one and never opens the
        // title or death screen in its place.
        if (old != null && old != screen) old.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_1060 method_1531() {
        return textures;
    }

    public class_1144 method_1483() {
        return sounds;
    }

    public class_3300 method_1478() {
        return resources;
    }

    public class_3268 method_45573() {
        return defaultPack;
    }

    public class_1297 method_1560() {
        // Falls back to the player when no camera entity is set, while the real getter returns the
        // camera field as it is.
        return cameraEntity != null ? cameraEntity : field_1724;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_1132 method_1576() {
        return server;
    }

    public boolean method_1542() {
        return server != null;
    }

    public class_642 method_1558() {
        return currentServer;
    }

    public class_320 method_1548() {
        return session;
    }

    public class_324 method_1505() {
        return blockColors;
    }

    public class_776 method_1541() {
        return blockRenderManager;
    }

    public class_10442 method_65386() {
        return itemModelManager;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    public class_9779 method_61966() {
        return tickCounter;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public int method_47599() {
        return fps;
    }

    public boolean method_1493() {
        return paused;
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** Runs now on the client thread, else queues for {@link #runTasks()}. */
    @Override
    public void execute(Runnable task) {
        if (method_18854() && tasks.isEmpty()) task.run();
        else tasks.add(task);
    }

    /** Runs the queued tasks; the game loop calls it each tick. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
