/*
 * Draws a timed cherry-tree kill effect lasting 5.05. A block-built tree grows beside the victim,
 * petals burst around the body and drift off the crown, and the victim is lifted and carried
 * downwind. The constructor fixes the feet, the ground base, a tree spot 1.66·s along away and
 * 0.75·s to the side, and a normalised wind direction. Each frame, draw fetches the log, log end
 * and leaf layers, plus victim vertices only before 2.1. drawScene then draws the tree, the
 * petals, the victim while the haul lasts, a pink ground glow and a wave at GUST. The crown layout
 * is built once into a static list that every instance shares.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4588;

final class KillSakura extends Shapes.Shape {
    static final float BLOOM = 0.62F;
    static final float GUST = 1.32F;
    static final float DURATION = 5.05F;

    private static final class_2960 LOG = KillBlock.texture("cherry_log");
    private static final class_2960 LOG_END = KillBlock.texture("cherry_log_top");
    private static final class_2960 LEAVES = KillBlock.texture("cherry_leaves");
    private static final int DEEP = 0xFFDD6BA1;
    private static final int PINK = 0xFFFFA9CC;
    private static final int LIGHT = 0xFFFFD4E6;
    private static final int WHITE = 0xFFFFEBF5;

    private static final Branch[] BRANCHES = {
            new Branch(-1, 3, 0, 0.0F, 1.57F),
            new Branch(1, 4, 0, 0.0F, 1.57F),
            new Branch(0, 4, 1, 1.57F, 0.0F),
            new Branch(0, 5, -1, 1.57F, 0.0F),
    };

    /**
     * The static crown is built once from the fixed layout and copied into an unmodifiable list.
     */
    private static final List<Leaf> CROWN = crown();

    private final class_243 feet;
    private final class_243 base;
    private final class_243 tree;
    private final class_243 wind;
    private final KillVictim victim;
    private final float h;
    private final float s;
    private final float cell;

    KillSakura(KillVoxels.Kill kill, KillPlayerSkin skin) {
        super(DURATION);
        feet = kill.body().origin;
        victim = new KillVictim(kill.body(), skin);
        h = kill.body().height;
        s = kill.s();
        // Edge length of one tree block in world units.
        cell = s * 0.51F;
        base = new class_243(feet.field_1352, KillVoxels.ground(kill.pos()) + 0.024,
                feet.field_1350);
        var away = kill.away();
        // away turned a quarter turn about the vertical: away (0,0,1) gives side (−1,0,0).
        var side = new class_243(-away.field_1350, 0.0, away.field_1352);
        var at = base.method_1019(away.method_1021(1.66 * s))
                .method_1020(side.method_1021(0.75 * s));
        // The tree stands on the ground height at its own spot, not at the victim's.
        tree = new class_243(at.field_1352, KillVoxels.ground(at), at.field_1350);
        // Mostly sideways with some away component; the two perpendicular unit parts give length
        // ≈1.004 before normalising.
        wind = side.method_1021(0.79).method_1019(away.method_1021(0.62)).method_1029();
    }

    @Override
    protected void draw(Shapes.Ctx ctx, float age, float dt) {
        class_4588 log = ctx.blocks(Mc.capeLayer(LOG));
        class_4588 logEnd = ctx.blocks(Mc.capeLayer(LOG_END));
        class_4588 leaves = ctx.blocks(Mc.capeLayer(LEAVES));
        // 2.1 is where haul reaches 1 and the victim stops being drawn, so vertices are fetched
        // only while needed.
        class_4588 victimVertices = age < 2.1F ? victim.vertices(ctx) : null;
        drawScene(ctx, log, logEnd, leaves, victimVertices, age);
    }

    void drawScene(Shapes.Ctx ctx, class_4588 log, class_4588 logEnd, class_4588 leaves,
                   class_4588 victimVertices, float age) {
        if (age >= DURATION) return;
        float dissolve = Easing.smooth(range(age, 3.94F, 5.05F));
        drawTree(ctx, log, logEnd, leaves, age, dissolve);
        drawPetals(ctx, age);
        float grab = Easing.smooth(range(age, 0.39F, 1.24F));
        float haul = Easing.smooth(range(age, 1.22F, 2.1F));
        // Once haul reaches 1 at age 2.1 the victim is skipped. Until then it wobbles with grab,
        // drifts up to 0.42·s downwind, rises up to 0.56·s and gets a tint that blends toward
        // LIGHT by up to 0.51.
        if (haul < 1.0F) {
            var root = feet.method_1019(wind.method_1021(s * (0.42 * haul
                    + 0.035 * Math.sin(age * 8.0F) * grab)))
                    .method_1031(0.0, s * (0.18 * grab + haul * 0.38), 0.0);
            victim.draw(ctx, victimVertices, root, 1.0F - 0.22F * haul,
                    haul * 1.25F, -0.13F * grab, haul * 0.56F, 0.30F * grab,
                    Double.NEGATIVE_INFINITY, 1.0F - haul,
                    Colors.lerp(0xFFFFFFFF, LIGHT, 0.51F * grab));
        }
        // The glow pool fades in over 0.12–0.59 and out over 2.12–3.07, with alpha at most 0.32.
        float pool = Easing.smooth(range(age, 0.12F, 0.59F))
                * (1.0F - Easing.smooth(range(age, 2.12F, 3.07F)));
        ctx.flat(Sprite.GLOW, base.field_1352, base.field_1351, base.field_1350,
                2.85F * s, 0.0F, Colors.fade(PINK, 0.32F * pool));
        KillStormFlash.wave(ctx, base, age - GUST, 0.78F, 2.40F * s, LIGHT, 0.68F);
    }

    private void drawTree(Shapes.Ctx ctx, class_4588 log, class_4588 logEnd, class_4588 leaves,
                          float age, float dissolve) {
        // During dissolve the whole tree sinks by up to 1.13 cells while every block shrinks.
        double sink = 1.13F * cell * dissolve;
        // Six trunk blocks grow upward in turn; block 2 grows over 0.13–0.44.
        for (int y = 0; y < 6; y++) {
            float grow = Easing.outCubic(range(age, y * 0.065F, 0.29F + y * 0.075F))
                    * (1.0F - dissolve);
            float width = cell * 0.5F * grow;
            // Adding the half-size width keeps each growing block's bottom on its cell line
            // instead of shrinking about its centre.
            var pos = tree.method_1031(0.0, cell * y + width - sink, 0.0);
            KillBlock.draw(log, logEnd, ctx.cam, pos, cell * 0.5F * grow,
                    width, cell * 0.5F * grow, 0xFFFFFFFF);
        }
        for (Branch branch : BRANCHES) {
            float grow = Easing.outCubic(range(age, 0.25F + branch.y * 0.065F,
                    0.58F + branch.y * 0.075F)) * (1.0F - dissolve);
            var pos = tree.method_1031(branch.x * cell, (branch.y + 0.5) * cell - sink,
                    branch.z * cell);
            // The 1.57 pitch or roll, about a quarter turn, lays these branch logs on their side.
            KillBlock.draw(log, logEnd, ctx.cam, pos, cell * 0.5F * grow,
                    cell * 0.5F * grow, cell * 0.5F * grow, 0.0F,
                    branch.pitch, branch.roll, 0xFFFFFFFF, false);
        }
        for (Leaf leaf : CROWN) {
            // Leaves appear later the farther they are from the trunk axis and the higher their
            // layer; leaf (2,6,1) waits 0.056·3 + 0.074·2 = 0.316.
            float delay = 0.056F * (Math.abs(leaf.x) + Math.abs(leaf.z))
                    + 0.074F * (leaf.y - 4);
            float grow = Easing.outCubic(range(age, 0.47F + delay, 0.82F + delay))
                    * (1.0F - dissolve);
            float width = cell * 0.5F * grow;
            var pos = tree.method_1031(leaf.x * cell, (leaf.y + 0.5) * cell - sink,
                    leaf.z * cell);
            // A fixed hash of the cell picks about one leaf in six for a paler tint.
            int color = Math.floorMod(leaf.x * 7 + leaf.z * 3 + leaf.y, 6) == 1
                    ? 0xFFF2D1E4 : 0xFFFFFFFF;
            KillBlock.draw(leaves, leaves, ctx.cam, pos,
                    width, width, width, color);
        }
    }

    private void drawPetals(Shapes.Ctx ctx, float age) {
        float show = Easing.smooth(range(age, 0.23F, 0.61F));
        float remain = 1.0F - Easing.smooth(range(age, 3.60F, DURATION));
        // Before 0.23 and near the end both petal groups are skipped at once.
        if (show * remain <= 0.01F) return;
        for (int i = 0; i < 44; i++) {
            // Each of the 44 burst petals has its own window starting 0.022·i later and lasting
            // longer with i; outside (0,1) it is not drawn.
            float t = range(age, 0.86F + i * 0.022F, 2.14F + i * 0.048F);
            if (t <= 0.0F || t >= 1.0F) continue;
            // 2.399963 rad steps spread petal angles evenly around the circle; 5.1·t spins each
            // petal as it flies.
            double loop = i * 2.399963 + 5.1 * t;
            double radius = 0.27 + t * (0.88 + (i % 3) * 0.17);
            // Start height is a fraction of the body height that cycles with i % 13, plus an arc
            // of 0.82t − 0.48t² that peaks at t ≈ 0.85.
            double height = (0.12 + (i % 13) / 14.0) * h + s * (0.82 * t - 0.48 * t * t);
            var pos = feet.method_1031(Math.cos(loop) * radius * s, height, Math.sin(loop) * radius * s)
                    .method_1019(wind.method_1021(s * 1.96 * t * t));
            petal(ctx, i, pos, loop, (float) Math.sin(Math.PI * t) * remain);
        }
        // The 29 crown petals loop forever: y advances 0.4 per age unit, a 2.5 period, and each is
        // offset by 0.618 of a cycle.
        for (int i = 0; i < 29; i++) {
            float y = (float) ((age * 0.40 + i * 0.618034) % 1.0);
            double loop = i * 2.399963 + y * 3.2;
            double radius = (0.37 + (i % 7) * 0.12) * s;
            // Height falls from 5.78 cells to the ground as y goes 0 to 1 (2.88 cells at y = 0.5)
            // and is held at least 0.03.
            var pos = tree.method_1031(Math.cos(loop) * radius,
                    Math.max(0.03, cell * (5.78 - 5.80 * y)), Math.sin(loop) * radius)
                    .method_1019(wind.method_1021(y * 1.20 * s));
            petal(ctx, i, pos, loop, show * remain * (float) Math.sin(Math.PI * y));
        }
    }

    private void petal(Shapes.Ctx ctx, int id, class_243 pos, double loop, float fade) {
        // Checks are ordered, so id 0 and 36 are WHITE, 4 is DEEP, 6 is PINK and odd ids other
        // than multiples of 9 are LIGHT.
        int color = id % 9 == 0 ? WHITE : id % 4 == 0 ? DEEP : id % 2 == 0 ? PINK : LIGHT;
        ctx.sprite(Sprite.PETAL, pos.field_1352, pos.field_1351, pos.field_1350,
                s * (0.09F + 0.026F * (id % 4)), (float) loop, Colors.fade(color, fade));
    }

    private static float range(float age, float in, float out) {
        return Easing.clamp01((age - in) / (out - in));
    }

    // Leaf blocks of the crown, layered from height 4 to 7 above the trunk base.
    private static List<Leaf> crown() {
        List<Leaf> result = new ArrayList<>();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                int distance = Math.abs(x) + Math.abs(z);
                // Layer 5 is a diamond of radius 3 cut to the 5×5 grid, leaving out (0,0), where
                // the trunk top sits, and (0,−1), where the y 5 branch sits; that gives 19 leaves.
                if (distance <= 3 && !(x == 0 && z == 0) && !(x == 0 && z == -1)) {
                    result.add(new Leaf(x, 5, z));
                }
                if (distance <= 2) result.add(new Leaf(x, 6, z));
                // Layer 6 is the 13-cell diamond of radius 2; layer 7 is a plus shape without
                // (−1,0), 4 leaves.
                if (distance <= 1 && (x >= 0 || z > 0)) result.add(new Leaf(x, 7, z));
            }
        }
        // Four hand-placed leaves hang at layer 4, bringing the crown to 40 leaves.
        result.add(new Leaf(-2, 4, 0));
        result.add(new Leaf(-1, 4, -1));
        result.add(new Leaf(1, 4, 1));
        result.add(new Leaf(0, 4, 2));
        return List.copyOf(result);
    }

    private record Branch(int x, int y, int z, float pitch, float roll) {}

    private record Leaf(int x, int y, int z) {}
}
