// Stand-in for Minecraft's World (class_1937): not served by any registry; holds blocks, entities, time, weather
// and light, members written from the mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class class_1937 {
    public static final class_5321<class_1937> field_25180 = new class_5321<>("overworld");

    public class_5321<class_1937> key = field_25180;
    public class_2874 dimension = new class_2874(true);
    public class_1959 biome = new class_1959(true, 0.8f);
    public int seaLevel = 63, bottomY = -64;
    public long timeOfDay;
    public float rain, lastRain, thunder, lastThunder;
    public int skyLight = 15, blockLight, ambientDarkness;
    public final class_269 scoreboard = new class_269();
    public final TickManager tickManager = new TickManager();
    public final List<class_3414> sounds = new ArrayList<>(); // every sound played through the world

    protected final Map<Integer, class_1297> entities = new LinkedHashMap<>();
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final class_8109 damageSources = new class_8109();
    private int maxBlockY = Integer.MIN_VALUE;

    // Air removes the block.
    public void setBlockState(class_2338 pos, class_2680 state) {
        if (state.method_26215()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos.method_10062(), state);
            maxBlockY = Math.max(maxBlockY, pos.method_10264());
        }
    }

    public class_2680 method_8320(class_2338 pos) {
        class_2680 s = blocks.get(pos);
        return s != null ? s : class_2246.field_10124.method_9564();
    }

    public class_1297 method_8469(int id) {
        return entities.get(id);
    }

    public long method_8532() {
        return timeOfDay;
    }

    public float method_8430(float delta) {
        return lastRain + (rain - lastRain) * delta;
    }

    public float method_8478(float delta) {
        return (lastThunder + (thunder - lastThunder) * delta) * method_8430(delta);
    }

    public int method_8314(class_1944 type, class_2338 pos) {
        // One sky value and one block value serve the whole world, and the position is ignored.
        return type == class_1944.field_9284 ? skyLight : blockLight;
    }

    public int method_8594() {
        return ambientDarkness;
    }

    public int method_8615() {
        return seaLevel;
    }

    public int method_31607() {
        return bottomY;
    }

    public class_2874 method_8597() {
        return dimension;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    public class_6880<class_1959> method_23753(class_2338 pos) {
        return () -> biome;
    }

    public class_8109 method_48963() {
        return damageSources;
    }

    public class_269 method_8428() {
        return scoreboard;
    }

    public TickManager method_54719() {
        return tickManager;
    }

    public void method_8465(class_1657 source, double x, double y, double z, class_6880<class_3414> sound,
                            class_3419 category, float volume, float pitch, long seed) {
        // Only the sound is recorded; position, category, volume, pitch and seed are ignored.
        sounds.add(sound.comp_349());
    }

    // Y just above the highest solid or fluid block of the column; the bottom when there is none.
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        // The heightmap type is ignored: a column with cobblestone at y 64 and nothing above gives
        // 65 for every type.
        class_2338.class_2339 p = new class_2338.class_2339();
        for (int y = maxBlockY; y >= bottomY; y--) {
            class_2680 s = method_8320(p.method_10103(x, y, z));
            if (s.method_26204().solid || !s.method_26227().method_15769()) return y + 1;
        }
        return bottomY;
    }

    public boolean method_8311(class_2338 pos) {
        return pos.method_10264() >= method_8624(class_2902.class_2903.field_13197, pos.method_10263(), pos.method_10260());
    }

    // The collision shapes, in world coordinates, of the blocks the box touches.
    public Iterable<class_265> method_20812(class_1297 entity, class_238 box) {
        List<class_265> out = new ArrayList<>();
        class_2338.class_2339 p = new class_2338.class_2339();
        // Only cells the box overlaps are scanned, so a box reaching x 1.0 checks cell 0 alone;
        // the game looks one block further for taller shapes and drops shapes that miss the box.
        for (int x = (int) Math.floor(box.field_1323); x < box.field_1320; x++)
            for (int y = (int) Math.floor(box.field_1322); y < box.field_1325; y++)
                for (int z = (int) Math.floor(box.field_1321); z < box.field_1324; z++) {
                    class_265 shape = method_8320(p.method_10103(x, y, z)).method_26220(this, p);
                    if (shape.method_1110()) continue;
                    List<class_238> boxes = new ArrayList<>();
                    for (class_238 b : shape.method_1090()) boxes.add(b.method_996(p));
                    out.add(new class_265(boxes));
                }
        return out;
    }

    // Walks the blocks along the segment in order and returns the first collision-shape hit, else a miss at the end.
    public class_3965 method_17742(class_3959 ctx) {
        // Uses collision shapes and never stops at fluids, whatever the context asks, unlike the
        // game.
        class_243 a = ctx.start, b = ctx.end, d = b.method_1020(a);
        double[] o = {a.field_1352, a.field_1351, a.field_1350}, v = {d.field_1352, d.field_1351, d.field_1350};
        int[] cell = new int[3], last = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(o[i]);
            last[i] = (int) Math.floor(o[i] + v[i]);
            step[i] = (int) Math.signum(v[i]);
            delta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(v[i]);
            next[i] = step[i] == 0 ? Double.POSITIVE_INFINITY
                    : (step[i] > 0 ? cell[i] + 1 - o[i] : o[i] - cell[i]) * delta[i];
        }
        while (true) {
            class_3965 hit = hitBlock(new class_2338(cell[0], cell[1], cell[2]), a, b, d);
            if (hit != null) return hit;
            if (cell[0] == last[0] && cell[1] == last[1] && cell[2] == last[2]) break;
            int i = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[i] > 1) break;
            cell[i] += step[i];
            next[i] += delta[i];
        }
        return new class_3965(b, class_2338.method_49638(b), true);
    }

    private class_3965 hitBlock(class_2338 pos, class_243 a, class_243 b, class_243 d) {
        class_3965 best = null;
        double bestDist = Double.POSITIVE_INFINITY;
        for (class_238 box : method_8320(pos).method_26220(this, pos).method_1090()) {
            box = box.method_996(pos);
            if (box.method_1006(a)) return new class_3965(a, pos, false);
            class_243 p = box.method_992(a, b).orElse(null);
            if (p == null || p.method_1025(a) >= bestDist) continue;
            bestDist = p.method_1025(a);
            best = new class_3965(p, pos, false);
        }
        return best;
    }

    // The server's tick rate as the client knows it.
    public static class TickManager {
        public float tickRate = 20f;

        public float method_54748() {
            return tickRate;
        }
    }
}
