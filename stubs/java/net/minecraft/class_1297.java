// Stand-in for Minecraft's Entity (class_1297): not served by any registry; members written from the mod's calls.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public enum class_5529 {
        field_26999
    }

    public double field_6014, field_6036, field_5969;
    public double field_6038, field_5971, field_5989;
    public int field_6012;
    public double field_6017;
    protected class_1937 world;
    protected String name = "Entity";
    protected float width = 0.6F, height = 1.8F, eyeHeight = 1.53F;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yaw, pitch, lastYaw, lastPitch;
    private class_243 velocity = class_243.field_1353;
    private boolean onGround, sprinting;
    private class_5529 removed;
    private final class_5819 random = class_5819.method_43049(id);
    public boolean sneaking, invisible, touchingWater, frozen, onFire;
    public int air = 300, teamColor = 0xFFFFFF;
    public class_1297 vehicle;
    public class_4050 pose = class_4050.field_18076;

    public class_1297(class_1937 world) {
        this.world = world;
    }

    public class_1937 method_73183() { return world; }
    public void setWorld(class_1937 world) { this.world = world; }

    public int method_5628() { return id; }
    public void method_5838(int id) { this.id = id; }
    public UUID method_5667() { return uuid; }
    public void setUuid(UUID uuid) { this.uuid = uuid; }
    public class_2561 method_5477() { return class_2561.method_43470(name); }
    /**
     * Gives the bare name, without the team formatting or hover event that the game's display name
     * adds.
     */
    public class_2561 method_5476() { return method_5477(); }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public double method_23320() { return y + eyeHeight; }
    public class_243 method_33571() { return new class_243(x, method_23320(), z); }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
        method_22862();
    }

    /** Makes the previous position and angles the current ones, as before each tick. */
    public void method_22862() {
        field_6014 = field_6038 = x;
        field_6036 = field_5971 = y;
        field_5969 = field_5989 = z;
        lastYaw = yaw;
        lastPitch = pitch;
    }

    // Moves by its velocity, as the game's entity does (no collisions here).
    public void method_5773() {
        if (velocity != class_243.field_1353) method_5814(x + velocity.field_1352, y + velocity.field_1351, z + velocity.field_1350);
    }

    public class_243 method_30950(float delta) {
        return new class_243(lerp(delta, field_6014, x), lerp(delta, field_6036, y), lerp(delta, field_5969, z));
    }

    public class_243 method_5836(float delta) {
        return method_30950(delta).method_1031(0, eyeHeight, 0);
    }

    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    /**
     * Stores any value, NaN and infinities included, which the game's setter refuses to store.
     */
    public void method_36456(float yaw) { this.yaw = yaw; }
    /**
     * Stores the value unclamped, so 120 stays 120 here; the game refuses a non-finite pitch and
     * clamps it to -90..90.
     */
    public void method_36457(float pitch) { this.pitch = pitch; }
    public float method_5705(float delta) { return (float) lerp(delta, lastYaw, yaw); }
    public float method_5695(float delta) { return (float) lerp(delta, lastPitch, pitch); }

    public class_243 method_5828(float delta) {
        double p = Math.toRadians(method_5695(delta)), w = Math.toRadians(-method_5705(delta));
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public class_243 method_18798() { return velocity; }
    public void setVelocity(class_243 velocity) { this.velocity = velocity; }

    public float method_17681() { return width; }
    public float method_17682() { return height; }
    public float method_5751() { return eyeHeight; }
    public float method_5871() { return 0.0F; }

    public void setDimensions(float width, float height, float eyeHeight) {
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    public class_238 method_5829() {
        double r = width / 2.0;
        return new class_238(x - r, y, z - r, x + r, y + height, z + r);
    }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5858(class_1297 other) { return method_5649(other.x, other.y, other.z); }

    public boolean method_24828() { return onGround; }
    public void method_24830(boolean onGround) { this.onGround = onGround; }
    public boolean method_5715() { return sneaking; }
    public boolean method_18276() { return sneaking; }
    public boolean method_5624() { return sprinting; }
    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }
    public boolean method_5767() { return invisible; }
    public boolean method_5799() { return touchingWater; }
    public boolean method_32314() { return frozen; }
    public void method_33572(boolean onFire) { this.onFire = onFire; }
    public int method_5669() { return air; }
    public int method_5748() { return 300; }
    public int method_22861() { return teamColor; }
    public class_4050 method_18376() { return pose; }
    public class_1297 method_5854() { return vehicle; }
    public boolean method_5765() { return vehicle != null; }

    public boolean method_5805() { return removed == null; }
    public boolean method_31481() { return removed != null; }
    public void method_31745(class_5529 reason) { removed = reason; }

    public class_5819 method_59922() { return random; }
    public class_3419 method_5634() { return class_3419.field_15254; }

    /** Played through the world at the entity, as the game's client does (recorded there). */
    public void method_5783(class_3414 sound, float volume, float pitch) {
        // Volume and pitch are ignored, and nothing happens with a null world; the game skips
        // silent entities and plays the sound at the given volume and pitch.
        if (world != null) world.sounds.add(sound);
    }

    static double lerp(double delta, double from, double to) {
        return from + delta * (to - from);
    }
}
