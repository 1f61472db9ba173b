// The example start: plays Fabric Loader and the game loop on the stand-ins, and no more.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.OutlineRenderState;
import net.minecraft.class_11239;
import net.minecraft.class_11256;
import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_636;
import net.minecraft.class_6367;
import net.minecraft.class_638;
import net.minecraft.class_745;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_898;
import net.minecraft.class_9779;

/**
 * Reads fabric.mod.json, creates and calls the entry points, gives the client a world with the
 * player and one other player, then runs ticks and frames: END_CLIENT_TICK, the world render
 * events in their order, the HUD elements and the open screen.
 */
public final class ExampleHost {
    public final class_310 client = class_310.method_1551();
    public final class_638 world = new class_638();
    public final class_746 player;
    public final class_745 rival;
    public int ticks, frames;
    /** How far the third-person camera stays behind the player (the game's 4, or what the camera's caller makes of it). */
    public float cameraDistance = 4f;
    private static ExampleHost started;
    private final List<class_11239<?>> specialRenderers = new ArrayList<>();

    private ExampleHost() {
        client.field_1773 = new class_757();
        client.field_1769 = new class_761();
        client.field_1772 = new class_327();
        client.field_1705 = new class_329();
        client.field_1761 = new class_636();
        client.entityRenderDispatcher = new class_898();
        client.tickCounter = new class_9779();
        client.framebuffer = new class_6367("main", client.window.width, client.window.height, true);
        for (int x = -16; x < 16; x++) {
            for (int z = -16; z < 16; z++) {
                world.setBlockState(new class_2338(x, 63, z), class_2246.field_10219.method_9564());
            }
        }
        player = new class_746(world, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player"));
        rival = new class_745(world, new GameProfile(UUID.nameUUIDFromBytes("Rival".getBytes()), "Rival"));
        player.method_5808(0.5, 64, 0.5, 0, 0);
        rival.method_5808(0.5, 64, 4.5, 180, 0);
        world.method_53875(player);
        world.method_53875(rival);
        // Both stand on the floor.
        player.method_24830(true);
        rival.method_24830(true);
    }

    /** Loads the mod once per process: entry points, then the world, then CLIENT_STARTED. */
    public static synchronized ExampleHost start() {
        if (started != null) return started;
        ExampleHost host = new ExampleHost();
        for (Object main : entrypoints("main")) ((ModInitializer) main).onInitialize();
        for (Object client : entrypoints("client")) ((ClientModInitializer) client).onInitializeClient();
        // World and player are set before CLIENT_STARTED fires, so listeners already see them; a
        // real client starts with no world loaded.
        host.client.field_1687 = host.world;
        host.client.field_1724 = host.player;
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(host.client);
        started = host;
        return host;
    }

    /** Runs the data generation entry points on a fresh generator and hands it back. */
    public static FabricDataGenerator datagen() {
        FabricDataGenerator generator = new FabricDataGenerator();
        for (Object gen : entrypoints("fabric-datagen")) ((DataGeneratorEntrypoint) gen).onInitializeDataGenerator(generator);
        return generator;
    }

    /** The entry points of one kind listed in fabric.mod.json, created. */
    public static List<Object> entrypoints(String kind) {
        // Takes each entry as a plain class name built with its no-argument constructor. Fabric
        // Loader also accepts adapter objects and method references, which fail here with the
        // IllegalStateException.
        try (var in = ExampleHost.class.getResourceAsStream("/fabric.mod.json")) {
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray names = mod.getAsJsonObject("entrypoints").getAsJsonArray(kind);
            List<Object> made = new ArrayList<>();
            if (names != null) {
                // Makes new instances on every call, where Fabric Loader hands back the same ones
                // each time.
                for (var name : names) made.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            }
            return made;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the " + kind + " entry points", e);
        }
    }

    /** One game tick: the entities tick, then END_CLIENT_TICK and the client's queued tasks. */
    public void tick() {
        if (client.field_1687 != null) {
            List<class_1297> entities = new ArrayList<>();
            client.field_1687.method_18112().forEach(entities::add);
            for (class_1297 e : entities) {
                // As the game's world tick: last position kept, age counted, then the entity's own tick.
                e.method_22862();
                e.field_6012++;
                e.method_5773();
            }
            client.field_1687.properties.time++;
        }
        if (client.field_1755 != null) client.field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        client.runTasks();
        ticks++;
    }

    /** The camera at the player's eyes; in third person it backs off along the look by cameraDistance. */
    public class_4184 placeCamera() {
        class_4184 camera = client.field_1773.method_19418();
        camera.method_19325(player.method_36454(), player.method_36455());
        // The distance is not shortened by blocks behind the player, and the front view is not
        // turned around, as the game's camera does.
        double back = client.field_1690.method_31044().method_31034() ? 0 : cameraDistance;
        org.joml.Vector3f look = camera.method_23767().transform(new org.joml.Vector3f(0, 0, -1));
        camera.method_19327(player.method_23317() - look.x * back, player.method_23320() - look.y * back,
                player.method_23321() - look.z * back);
        return camera;
    }

    /** One frame: the camera follows the player, the world events fire in order, then the HUD and the screen draw. */
    public class_332 frame(float partial) {
        client.tickCounter.tickProgress = partial;
        class_332 ctx = new class_332(client.window.method_4486(), client.window.method_4502());
        if (client.field_1687 != null && client.field_1724 != null) {
            placeCamera();
            WorldRenderContext context = new WorldRenderContext(client.field_1773.method_72911().method_73003(), new class_4587());
            WorldRenderEvents.START_MAIN.invoker().render(context);
            WorldRenderEvents.BEFORE_ENTITIES.invoker().render(context);
            class_2338 below = new class_2338((int) Math.floor(player.method_23317()), 63, (int) Math.floor(player.method_23321()));
            WorldRenderEvents.BEFORE_BLOCK_OUTLINE.invoker().beforeBlockOutline(context,
                    new OutlineRenderState(below, world.method_8320(below).method_26218(world, below)));
            WorldRenderEvents.BEFORE_TRANSLUCENT.invoker().render(context);
            WorldRenderEvents.END_MAIN.invoker().render(context);
            client.field_1773.method_72911().method_73002();
            HudElementRegistry.render(ctx, client.tickCounter);
        }
        if (client.field_1755 != null) client.field_1755.method_25394(ctx, 0, 0, partial);
        guiPass(ctx);
        frames++;
        return ctx;
    }

    /** The GUI pass: each queued special element (a preview stage) is drawn by the renderer its factory made. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void guiPass(class_332 ctx) {
        if (specialRenderers.isEmpty()) {
            for (var factory : SpecialGuiElementRegistry.FACTORIES) {
                specialRenderers.add(factory.createSpecialRenderer(new SpecialGuiElementRegistry.Context(client, new class_4597.class_4598())));
            }
        }
        for (class_11256 element : ctx.field_59826.special) {
            for (class_11239 renderer : specialRenderers) {
                // Every matching renderer draws the element, subclasses included, where the game
                // looks up one renderer by the element's exact class.
                if (renderer.method_70903().isInstance(element)) renderer.method_70913(element, ctx.field_59826, client.window.method_4495());
            }
        }
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
    }

    public static void main(String[] args) {
        ExampleHost host = start();
        for (int i = 0; i < 40; i++) {
            host.tick();
            host.frame(0.5f);
        }
        host.stop();
        System.out.println("wifi Visuals started: " + com.lannevex.wifiVisuals.client.core.Wifi.modules().all().size()
                + " modules registered; config in " + FabricLoader.getInstance().getConfigDir().resolve("wifi-visuals"));
        System.out.println("ran " + host.ticks + " ticks and " + host.frames + " frames with "
                + host.world.method_18456().size() + " players in the world");
    }
}
