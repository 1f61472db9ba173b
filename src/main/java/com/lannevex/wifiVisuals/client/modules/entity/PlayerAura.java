/*
 * Draws an animated aura in world space around the player given by Stage.self(), in one of twelve
 * styles, with an optional second style layered on top. renderWorld checks the player's state,
 * captures its interpolated position and height, and hands Shapes.frame a callback that calls
 * draw. draw builds an AuraMesh for each layer, sends it through drawStyle to the matching style
 * routine, and can add a pulsing ground ring afterwards. Placement is built from polar offsets and
 * from hash values keyed by index, so each shard, mote or petal keeps the same layout from frame
 * to frame. The only state kept between frames is the spirits list used by the CRYSTAL, ORB and
 * SPARK styles.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_5819;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws an aura around the local player, optionally layering a second style
 * over the first.
 */
@Environment(EnvType.CLIENT)
public final class PlayerAura extends com.lannevex.wifiVisuals.client.core.module.Module {

    /**
     * Each key is both a ModeSetting value and a case label in drawStyle, so a key and its case
     * must stay identical or that style draws nothing.
     */
    private static final String MAGIC = "aura_magic", SHARDS = "aura_shards", RINGS = "aura_rings",
            CRYSTAL = "aura_crystal", ORB = "aura_orb", SPARK = "aura_spark", STAR = "aura_star",
            RAINBOW = "aura_rainbow", ECLIPSE = "aura_eclipse", BLOOM = "aura_petal_bloom",
            PRISM = "aura_prism_court", COMETS = "aura_comet_lanes";

    /**
     * The order here is the option order for style, and withNone copies it after a leading "none".
     */
    private static final String[] STYLES = {MAGIC, SHARDS, RINGS, CRYSTAL, ORB, SPARK, STAR, RAINBOW, ECLIPSE, BLOOM, PRISM, COMETS};

    /**
     * Builds a 13-entry array with "none" at index 0 and the twelve styles at 1 to 12; draw tests
     * for that literal to leave the second layer off.
     */
    private static String[] withNone() {
        String[] s = new String[STYLES.length + 1];
        s[0] = "none";
        System.arraycopy(STYLES, 0, s, 1, STYLES.length);
        return s;
    }

    public final ModeSetting style = add(new ModeSetting("style", CRYSTAL, STYLES).section("wifi.section.content"));
    /**
     * draw also skips this layer when it names the same style as the primary one.
     */
    public final ModeSetting secondStyle = add(new ModeSetting("second_style", "none", withNone()));
    public final ColorSetting color = add(new ColorSetting("color", 0xFF6FD8FF).section("wifi.section.colors"));
    public final ColorSetting color2 = add(new ColorSetting("color_2", 0xFFB07CFF));
    public final BoolSetting rgb = add(new BoolSetting("rgb", false));
    /**
     * Sets the spirit count, star count, comet lanes (capped at 6) and the number of motes in the
     * magic and rings styles.
     */
    public final NumberSetting count = add(new NumberSetting("count", 4, 1, 10, 1));
    public final NumberSetting speed = add(new NumberSetting("speed", 1.0, 0.2, 3.0, 0.05));
    /**
     * draw divides this by 0.8 before passing it to AuraMesh, so the default 0.8 gives a factor of
     * 1.0 and the maximum 2.0 gives 2.5.
     */
    public final NumberSetting radius = add(new NumberSetting("radius", 0.8, 0.4, 2.0, 0.05));
    public final NumberSetting size = add(new NumberSetting("size", 1.0, 0.4, 2.5, 0.05));
    public final NumberSetting glow = add(new NumberSetting("glow", 1.0, 0.2, 2.0, 0.05));
    public final BoolSetting groundRing = add(new BoolSetting("ground_ring", true).section("wifi.section.details"));
    public final BoolSetting trail = add(new BoolSetting("trail", true));
    /**
     * comets caps this value at 1.65, while stars and spirits use it uncapped.
     */
    public final NumberSetting trailLength = add(new NumberSetting("trail_length", 1.0, 0.2, 3.0, 0.05)).visibleIf(trail::on);
    public final BoolSetting hideFirstPerson = add(new BoolSetting("hide_first_person", true).section("wifi.section.behavior"));

    /**
     * rainbow reads this table backwards, so the last entry colours the innermost arc.
     */
    private static final int[] SPECTRUM = {0xFF3B3B, 0xFF8A2A, 0xFFE03A, 0x4CE05A, 0x3A8BFF, 0x9B5CFF};
    private static final double TAU = Math.PI * 2;
    /**
     * Reused across frames and rebuilt only when its size no longer matches count.
     */
    private final List<AuraSpirit> spirits = new ArrayList<>();

    public PlayerAura() {
        super("player_aura", Category.ENTITY, "particles");
    }

    @Override
    public String suffix() {
        return style.modeName(style.get());
    }

    @Override
    public Play preview() {
        return Plays.pose(this);
    }

    @Override
    public void renderWorld(float tickDelta) {
        class_1657 player = Stage.self();
        // Returns without drawing when there is no player or when any of the three state checks
        // rules drawing out.
        if (player == null || !player.method_5805() || player.method_7325() || player.method_5767()) return;
        if (Stage.firstPerson() && hideFirstPerson.on()) return;
        // Position and height are read once here, so every callback in this frame draws around the
        // same point.
        class_243 base = player.method_30950(tickDelta);
        final float h = player.method_17682();
        // Only ctx and ctx.now are used; the other callback arguments are ignored.
        Shapes.frame((ctx, a, w, dt) ->
                draw(ctx, base, h, ctx.now));
    }

    private void draw(Shapes.Ctx ctx, class_243 base, float height, double time) {
        // Motion uses t, which speed scales, while colour cycling uses the raw time, so changing
        // speed does not change how fast hues shift.
        double t = time * speed.d();
        String primary = style.get();
        String second = secondStyle.get();
        boolean blend = !second.equals("none") && !second.equals(primary);
        // The second style is drawn at reduced opacity over the first.
        AuraMesh first = new AuraMesh(ctx, base, radius.d() / 0.8, glow.f(), 1.0f);
        drawStyle(first, base, height, t, time, primary);
        if (blend) {
            AuraMesh veil = new AuraMesh(ctx, base, radius.d() / 0.8, glow.f(), 0.78f);
            drawStyle(veil, base, height, t, time, second);
        }
        // The ring is left out when a drawn style has its own floor ring; for example, CRYSTAL
        // with RINGS as the second style draws no extra ring.
        if (groundRing.on() && !hasOwnRing(primary) && (!blend || !hasOwnRing(second))) {
            class_243 g = base.method_1031(0, 0.04, 0);
            int c = col(false, time, 0);
            // pulse stays within 0 to 1, so the steady ring's radius moves between 0.62 and 0.65
            // and its alpha between 0.55 and 0.80.
            float pulse = (float) (0.5 + 0.5 * Math.sin(t * 2.4));
            first.ring(g, 0.62f + 0.03f * pulse, 0.07f, c, 0.55f + 0.25f * pulse);
            // wave rises from 0 to 1 every 1.6 units of t, so the second ring grows from radius
            // 0.6 to 1.5 while its alpha falls from 0.5 to 0.
            float wave = (float) (t % 1.6 / 1.6);
            first.ring(g, 0.6f + 0.9f * wave, 0.08f, c, 0.5f * (1 - wave));
        }
    }

    private void drawStyle(AuraMesh m, class_243 base, float height, double t, double time, String style) {
        int n = count.i();
        float scale = size.f();
        // An unknown key reaches default and draws nothing; CRYSTAL, ORB and SPARK share
        // drawSpirits, which uses the key to choose how to render.
        switch (style) {
            case MAGIC -> magic(m, base, height, t, n, time, scale);
            case SHARDS -> shards(m, base, height, t, n, time, scale);
            case RINGS -> rings(m, base, height, t, n, time, scale);
            case STAR -> stars(m, base, height, t, n, time, scale);
            case RAINBOW -> rainbow(m, base, height, t, scale);
            case CRYSTAL, ORB, SPARK -> drawSpirits(m, base, height, t, n, time, scale, style);
            case ECLIPSE -> eclipse(m, base, height, t, time, scale);
            case BLOOM -> petalBloom(m, base, height, t, time, scale);
            case PRISM -> prismCourt(m, base, height, t, time, scale);
            case COMETS -> comets(m, base, height, t, n, time, scale);
            default -> {}
        }
    }

    /**
     * Two tilted orbits around a centre at 52% of the height: loop 0 has radius 0.64*s and turns
     * at +0.6, and loop 1 has radius 0.80*s, turns at -0.52, starts half a turn later and tilts
     * the other way.
     */
    private void eclipse(AuraMesh m, class_243 base, double height, double t, double time, float s) {
        class_243 c = base.method_1031(0, height * 0.52, 0);
        for (int id = 0; id < 2; id++) {
            int tc = col(id == 1, time, id * 0.42);
            double ang = t * (id == 0 ? 0.6 : -0.52) + id * Math.PI;
            double tilt = id == 0 ? 0.46 : -0.46;
            class_243[] path = new class_243[37];
            for (int j = 0; j < path.length; j++) {
                // u runs from 0 to TAU inclusive, so the first and last of the 37 points coincide
                // and the ribbon closes.
                double u = TAU * j / (path.length - 1);
                path[j] = polar(c, (0.64 + 0.16 * id) * s, Math.sin(u) * tilt * s, u + ang);
            }
            m.ribbon(path, 0.025f * s, 0.025f * s, tc, 0.7f, 0.7f);
            // The planet is evaluated with the same formula as the path, so it always sits on its
            // loop while moving at 1.8 per unit of t.
            double u = t * 1.8 + id * Math.PI;
            class_243 planet = polar(c, (0.64 + 0.16 * id) * s, Math.sin(u) * tilt * s, u + ang);
            m.glow(planet, 0.24f * s, tc, 0.78f); m.glow(planet, 0.052f * s, 0xFFFFFFFF, 1f);
        }
    }

    /**
     * Six petals, evenly spaced, rotating together at 0.55 rad per unit of t.
     */
    private void petalBloom(AuraMesh m, class_243 base, double height, double t, double time, float s) {
        int petals = 6;
        for (int id = 0; id < petals; id++) {
            double ang = t * 0.55 + id * TAU / petals, pulse = 0.5 + 0.5 * Math.sin(t * 2.3 + id * 0.9);
            class_243[] path = new class_243[23];
            for (int j = 0; j < path.length; j++) {
                // r is 0.53*s at both ends of the path and peaks at u = PI at (1.09 to 1.23)*s
                // depending on pulse, so each petal leaves the body and loops back.
                double u = TAU * j / (path.length - 1), r = (0.53 + (1 - Math.cos(u)) * (0.28 + pulse * 0.07)) * s;
                path[j] = polar(base, r, height * 0.22 + Math.sin(u) * 0.3 * s, ang + Math.sin(u * 0.5) * Math.sin(u) * 0.34);
            }
            int tc = col(id % 2 == 1, time, (double) id / petals);
            m.ribbon(path, 0.032f * s, 0.032f * s, tc, 0.85f, 0.85f);
            // Index 11 of 23 points is at u = PI, the petal's farthest point, where the glow is
            // placed.
            class_243 tip = path[path.length / 2];
            m.glow(tip, 0.19f * s, tc, 0.72f);
        }
    }

    private void prismCourt(AuraMesh m, class_243 base, double height, double t, double time, float s) {
        int poles = 5;
        for (int id = 0; id < poles; id++) {
            // Five poles rotate backwards at 0.45, and each top rises and falls between 25% and
            // 61% of the player's height.
            double ang = TAU * id / poles - t * 0.45, lift = (0.43 + 0.18 * Math.sin(t * 2.2 + id * 1.4)) * height;
            class_243 bottom = polar(base, 0.72 * s, 0.10, ang), top = polar(base, 0.88 * s, lift + 0.37 * s, ang + 0.12),
                    waist = bottom.method_35590(top, 0.68); int tc = col(id % 2 == 1, time, (double) id / poles);
            m.ribbon(new class_243[]{ top, waist, bottom }, 0.031f * s, 0.01f * s, tc, 0.72f, 0.28f);
            // The crystal spins with t plus its pole angle and keeps a fixed tilt of 0.27.
            m.crystal(top, 0.17f * s, new Quaternionf().rotateY((float) (t + ang)).rotateZ(0.27f), tc, 0.88f, false);
            m.glow(top, 0.33f * s, tc, 0.56f); m.glow(bottom, 0.15f * s, tc, 0.48f);
        }
    }

    private void comets(AuraMesh m, class_243 base, double height, double t, int n, double time, float s) {
        // One more lane than count, at most six; count 4 gives 5 lanes.
        int lanes = Math.min(6, n + 1);
        for (int id = 0; id < lanes; id++) {
            // This local speed hides the field; id % 3 gives lane speeds of 1.25, 1.52 or 1.79
            // times t.
            double offset = TAU * id / lanes, speed = t * (1.25 + id % 3 * 0.27);
            int tc = col(id % 2 == 1, time, (double) id / lanes);
            class_243[] path = new class_243[20];
            // Angular length of the tail: trailLength capped at 1.65 when trails are on, otherwise
            // a short 0.28.
            double tail = trail.on() ? Math.min(1.65, trailLength.d()) : 0.28;
            for (int j = 0; j < path.length; j++) {
                // path[0] is the head, and each later point lies tail/19 radians further back, so
                // path[19] is the end of the tail.
                double u = speed + offset - tail * j / (path.length - 1);
                // The radius varies between 0.64*s and 0.92*s, and the height between 10% and 86%
                // of the player's height.
                path[j] = polar(base, (0.78 + 0.14 * Math.cos(u * 2)) * s, height * (0.48 + 0.38 * Math.sin(u + offset)), u);
            }
            m.ribbon(path, 0.068f * s, 0.004f * s, tc, 0.9f, 0.08f); m.glow(path[0], 0.25f * s, tc, 0.86f); m.glow(path[0], 0.07f * s, 0xFFFFFFFF, 0.95f);
        }
    }

    /**
     * MAGIC and RINGS draw their own floor rings, so draw skips the shared ground ring for them.
     */
    private static boolean hasOwnRing(String style) { return style.equals(MAGIC) || style.equals(RINGS); }

    /**
     * Spirits are rebuilt from a fixed seed whenever the count changes, then
     * each is rendered with a colour blended along the group.
     */
    private void drawSpirits(AuraMesh m, class_243 base, float height, double t, int n, double time, float scale, String style) {
        // The fixed seed 22 rebuilds the same spirits for the same count; the second argument
        // spreads from 0.3 to 0.8, and a count of 1 gives just 0.3.
        if (spirits.size() != n) {
            spirits.clear();
            class_5819 rng = class_5819.method_43049(22L);
            for (int i = 0; i < n; i++) spirits.add(new AuraSpirit(rng, 0.3 + 0.5 * i / Math.max(1, n - 1)));
        }
        for (int i = 0; i < n; i++) {
            // f runs from 0 for the first spirit to 1 for the last, and stays 0 when n is 1.
            float f = (float) i / Math.max(1, n - 1);
            // In RGB mode the i/n offset spreads spirits evenly around the hue wheel; otherwise
            // the colour moves from the first colour towards the second along the group.
            int c = rgb.on() ? Colors.hsv((float) (time * 0.12 + (double) i / n), 0.65f, 1f, 255)
                    : Colors.lerp(color.color(f), color2.color(f), f);
            // SPARK sets neither flag, and a trail length of 0 is passed when trails are off.
            spirits.get(i).render(m, base, height, t, 0.85f * scale, c,
                    style.equals(ORB), style.equals(CRYSTAL), trail.on() ? trailLength.d() : 0);
        }
    }

    /**
     * RGB mode cycles hue at 0.1 per unit of time, with offset shifting each element; otherwise
     * second picks color2 over color.
     */
    private int col(boolean second, double time, double offset) {
        if (rgb.on()) return Colors.hsv((float) (time * 0.1 + offset), 0.55f, 1f, 255);
        return second ? color2.color() : color.color();
    }

    /**
     * Gives a repeatable value in [0, 1) for each (n, s) pair; call sites use their own s values
     * so that different properties of one index vary separately.
     */
    private static double hash(int n, int s) {
        // Long multiplication wraps on overflow, so any int inputs, negatives included, yield a
        // mixed value.
        long x = n * 0x9E3779B97F4A7C15L + s * 0xC2B2AE3D27D4EB4FL;
        x ^= x >>> 31; x *= 0xBF58476D1CE4E5B9L; x ^= x >>> 29;
        // The unsigned shift leaves a non-negative 53-bit value, and dividing by 2^53 keeps the
        // result below 1.
        return (x >>> 11) / 9007199254740992.0;
    }

    /** A summoning circle: layered seals, rotating light arms and rising motes. */
    private void magic(AuraMesh m, class_243 base, double height, double t, int n, double time, float s) {
        class_243 feet = base.method_1031(0, 0.035, 0);
        float r = 1.05f * s;
        int c1 = col(false, time, 0), c2 = col(true, time, 0.3);
        float pulse = (float) (0.5 + 0.5 * Math.sin(t * 2.2));
        // Layers from the outside in: a flat glow at 1.35r, the main ring at r, a faint outer ring
        // at 1.13r and an inner ring at 0.6r.
        m.flatGlow(feet, r * 1.35f, c1, 0.32f + 0.08f * pulse);
        m.ring(feet, r, 0.05f, c1, 0.75f + 0.2f * pulse);
        m.ring(feet, r * 1.13f, 0.025f, c2, 0.3f + 0.15f * pulse);
        m.ring(feet, r * 0.6f, 0.035f, c2, 0.5f + 0.2f * pulse);
        // Three counter-rotating seal rings of glyph beads.
        for (int k = 0; k < 3; k++) {
            // Seal k has radius 0.32r, 0.59r or 0.86r, with 10, 17 or 24 beads, turning at 0.9,
            // -0.7 or 0.5.
            float rr = r * (0.32f + 0.27f * k);
            int beads = 10 + 7 * k;
            double rot = (k % 2 == 0 ? 1 : -1) * t * (0.9 - 0.2 * k);
            for (int j = 0; j < beads; j++) {
                double a = rot + TAU * j / beads;
                class_243 p = polar(feet, rr, 0.01, a);
                // tw flickers between 0.3 and 1.0, with each bead out of step with the next.
                float tw = (float) (0.65 + 0.35 * Math.sin(t * 4 + j * 1.7 + k));
                m.glow(p, 0.095f * s, k == 1 ? c2 : c1, 0.85f * tw);
                m.glow(p, 0.032f * s, 0xFFFFFFFF, 0.95f * tw);
            }
        }
        // Two rotating light arms spiral outward across the seal.
        for (int arm = 0; arm < 2; arm++) {
            for (int j = 0; j < 14; j++) {
                // f goes from 0 to 1 along the arm, so the radius grows from 0.12r to r while the
                // angle turns 2.8 rad; this makes the spiral, with bead size and alpha growing
                // outwards.
                double f = j / 13.0;
                class_243 p = polar(feet, r * (0.12 + 0.88 * f), 0.015,
                        arm * Math.PI + f * 2.8 + t * 1.25);
                m.glow(p, (float) (0.04 + 0.05 * f) * s, arm == 0 ? c1 : c2, (float) (0.25 + 0.6 * f));
            }
        }
        // Motes rise from the circle and fade out at the top.
        for (int i = 0; i < n * 3; i++) {
            // Each mote's hash offset stops the motes from rising in step; life loops from 0 to 1.
            double life = (t * 0.55 + hash(i, 1)) % 1.0;
            class_243 p = polar(feet, r * (0.25 + 0.7 * hash(i, 3)), life * height * 1.05,
                    hash(i, 2) * TAU + t * 0.25);
            // Alpha is 0 at the bottom and at the top, and 1 halfway up.
            float a = (float) Math.sin(life * Math.PI);
            m.glow(p, 0.055f * s, i % 2 == 0 ? c1 : c2, 0.8f * a);
            m.glow(p, 0.018f * s, 0xFFFFFFFF, a);
        }
    }

    /**
     * Crystal shards hover around the body, slowly orbiting and tumbling.
     * Drawn with world-space rotations rather than billboarded.
     */
    private void shards(AuraMesh m, class_243 base, double height, double t, int n, double time, float scale) {
        // count 4 gives round(9.6) = 10 shards, count 1 gives 2, and count 10 reaches the cap of
        // 24.
        int count = Math.min(24, Math.round(n * 2.4f));
        for (int i = 0; i < count; i++) {
            // Chooses the orbit direction of each shard, +1 or -1.
            double tilt = hash(i, 12) < 0.5 ? 1 : -1;
            // Successive indices start 2.39996 rad apart, so the shards spread around the body.
            double ang = tilt * t * (0.28 + 0.22 * hash(i, 13)) + i * 2.39996;
            // Height above base ranges from 0.12 to height + 0.47, plus a bob of ±0.07.
            double life = 0.12 + (height + 0.35) * hash(i, 14) + Math.sin(t * 1.3 + i * 1.1) * 0.07;
            class_243 p = polar(base, (0.78 + 0.32 * hash(i, 11)) * scale, life, ang);
            float len = (float) (0.24 + 0.15 * hash(i, 15)) * scale;
            // Per-shard orientation: spin around Y, wobble on X, fixed lean on Z.
            Quaternionf rot = new Quaternionf()
                    .rotateY((float) (-ang + t * 0.6 * (0.5 + hash(i, 16))))
                    .rotateX((float) (Math.sin(t * 0.7 + i) * 0.55))
                    .rotateZ((float) ((hash(i, 17) - 0.5) * 0.9));
            // up and right are the diamond's half-diagonals, with right half as long as up.
            Vector3f up = new Vector3f(0, len, 0).rotate(rot);
            Vector3f right = new Vector3f(len * 0.5f, 0, 0).rotate(rot);
            // Without RGB, every third shard (i % 3 == 2) uses the second colour; with RGB the
            // flag is false and only the hue offset varies.
            int c = col(!rgb.on() && i % 3 == 2, time, (double) i / count);
            m.glow(p, len * 1.5f, c, 0.2f);
            // Faceted crystal: an outer diamond with a smaller, paler inner one.
            m.diamond(p, up, right, Colors.mixWhite(c, 0.35f), 0.62f);
            // The unit normal, scaled to 0.004, moves the inner diamond just in front of the outer
            // one's plane.
            Vector3f toFront = new Vector3f(up).cross(right).normalize().mul(0.004f);
            m.diamond(p.method_1031(toFront.x, toFront.y, toFront.z),
                    new Vector3f(up).mul(0.5f), new Vector3f(right).mul(0.5f),
                    Colors.mixWhite(c, 0.7f), 0.3f);
            // Outline the diamond's edges.
            class_243 tip = p.method_1031(up.x, up.y, up.z);
            // The tip appears again at the end so that the outline closes.
            class_243[] silhouette = {
                    tip, p.method_1031(right.x, right.y, right.z), p.method_1031(-up.x, -up.y, -up.z),
                    p.method_1031(-right.x, -right.y, -right.z), tip };
            m.ribbon(silhouette, 0.014f * scale, 0.014f * scale,
                    Colors.mixWhite(c, 0.75f), 0.85f, 0.85f);
            // A brief glint flashes near the tip.
            float glint = (float) Math.pow(Math.max(0, Math.sin(t * 2.6 + i * 1.7)), 10);
            if (glint > 0.02f) m.glow(p.method_35590(tip, 0.7), 0.09f * scale, 0xFFFFFFFF, glint);
        }
    }

    /**
     * A ring sinks from above the head down to the feet; each landing sends a
     * flash and shockwave across the floor.
     */
    private void rings(AuraMesh m, class_243 base, double height, double t, int n, double time, float scale) {
        int c1 = col(false, time, 0), c2 = col(true, time, 0.25);
        // phase goes from 0 to 1 once every 2.2 units of t.
        double period = 2.2, phase = t / period % 1.0;
        // Descend from above the head to the feet, eased with smoothstep.
        double yTop = height + 0.12, yBot = 0.06;
        double y = yTop + (yBot - yTop) * smooth(phase);
        // Fades in over the first 10% of the cycle and out over the last 10%; at phase 0.05, fade
        // is 0.5.
        float fade = (float) (Math.min(1, phase / 0.10) * Math.min(1, (1 - phase) / 0.10));
        // The radius shrinks from 0.63*scale at the top to 0.56*scale at the feet.
        float r = (float) ((0.56 + 0.07 * (y - yBot) / (yTop - yBot)) * scale);
        class_243 ring = base.method_1031(0, y, 0);
        m.ring(ring, r, 0.07f, c1, 0.9f * fade);
        m.curtain(ring, r, 0.34f * scale, c1, 0.45f * fade);
        // A fainter ring trails slightly behind the main one.
        m.ring(base.method_1031(0, yTop + (yBot - yTop) * smooth(Math.max(0, phase - 0.07)), 0), r * 0.97f, 0.04f, c2, 0.35f * fade);
        // Motes drift up from the ring.
        for (int i = 0; i < 6 + n; i++) {
            // Over each cycle a mote climbs 0.42 above the ring as its alpha falls to 0.
            double f = (t * 1.4 + hash(i, 21)) % 1.0;
            class_243 p = polar(base, r, y + f * 0.42, hash(i, 22) * TAU + t * 0.5);
            m.glow(p, 0.045f * scale, i % 2 == 0 ? c1 : c2, (float) ((1 - f) * 0.8 * fade));
        }
        // Floor glow and ring, with a flash and expanding shockwave at the start of each cycle.
        class_243 feet = base.method_1031(0, 0.04, 0);
        // flash equals exp(-11*phase): 1 as the cycle wraps, when the ring reaches the feet, and
        // below 0.05 after about phase 0.27.
        float flash = (float) Math.exp(-phase * period * 5.0);
        float pulse = (float) (0.5 + 0.5 * Math.sin(t * 2.4));
        float floorR = 0.55f * scale;
        m.flatGlow(feet, floorR * 1.5f, c1, 0.22f + 0.35f * flash);
        m.ring(feet, floorR + 0.08f * flash, 0.06f, c1, 0.7f + 0.15f * pulse + 0.3f * flash);
        // The shockwave grows from 0.55*scale outwards by up to 0.7 as flash decays.
        if (flash > 0.05f) m.ring(feet, floorR + 0.7f * (1 - flash), 0.05f, c2, 0.6f * flash);
    }

    /**
     * Maps 0, 0.5 and 1 to themselves with zero slope at both ends; callers pass values in [0, 1].
     */
    private static double smooth(double x) { return x * x * (3 - 2 * x); }

    /** Twinkling stars orbit the body, optionally trailing golden wakes. */
    private void stars(AuraMesh m, class_243 base, double height, double t, int n, double time, float scale) {
        for (int i = 0; i < n; i++) {
            double ang = t * 0.8 + TAU * i / n;
            // The radius swings between 0.70 and 1.20 times scale.
            double r = (0.95 + 0.25 * Math.sin(t * 0.7 + i * 1.3)) * scale;
            // Height goes from 0.25 up to height + 0.45.
            double y = 0.25 + (height + 0.20) * (0.5 + 0.5 * Math.sin(t * 0.9 + i * 2.1));
            class_243 p = polar(base, r, y, ang);
            float tw = (float) (0.5 + 0.5 * Math.sin(t * 5 + i * 2.4));
            // RGB mode tints only the star sprite; the halo and the trail stay gold.
            int c = rgb.on() ? Colors.hsv((float) (time * 0.15 + (double) i / n), 0.35f, 1f, 255)
                    : 0xFFFFFFFF;
            int gold = 0xFFFFE58A;
            m.glow(p, (0.22f + 0.08f * tw) * scale, gold, 0.35f + 0.25f * tw);
            m.sprite(Sprite.AURA_STAR, p, (0.10f + 0.03f * tw) * scale, (float) (t * 1.6 + i), c);
            if (trail.on()) {
                class_243[] tail = new class_243[6];
                for (int j = 0; j < tail.length; j++)
                    tail[j] = polar(base, r, y - j * 0.01, ang - j * 0.09 * trailLength.d());
                m.ribbon(tail, 0.05f * scale, 0f, gold, 0.55f, 0f);
            }
        }
    }

    /**
     * A rotating rainbow above the head: spectrum arcs of light with a glowing
     * point at each end.
     */
    private static void rainbow(AuraMesh m, class_243 base, double height, double t, float scale) {
        // The plane of the arcs turns about the vertical axis at 0.6 rad per unit of t.
        double ang = t * 0.6;
        double dx = Math.cos(ang), dz = Math.sin(ang);
        for (int k = 0; k < SPECTRUM.length; k++) {
            // Arc radii go from 0.62*scale to 0.97*scale in steps of 0.07.
            float arcR = (0.62f + k * 0.07f) * scale;
            class_243[] pts = new class_243[20];
            for (int j = 0; j < pts.length; j++) {
                // A half circle in the (dx, dz) direction, flattened to 75% in height and centred
                // at height + 0.15.
                double u = Math.PI * j / (pts.length - 1);
                pts[j] = base.method_1031(dx * Math.cos(u) * arcR, height + 0.15 + Math.sin(u) * arcR * 0.75,
                        dz * Math.cos(u) * arcR);
            }
            m.ribbon(pts, 0.06f * scale, 0.06f * scale, Colors.rgb(SPECTRUM[SPECTRUM.length - 1 - k]), 0.9f, 0.9f);
        }
        // Glowing points where the innermost arc ends.
        for (int side = -1; side <= 1; side += 2) {
            // side -1 and +1 give the two ends of the innermost arc, at radius 0.62*scale.
            class_243 p = base.method_1031(dx * side * 0.62 * scale, height + 0.15, dz * side * 0.62 * scale);
            m.glow(p, 0.25f * scale, 0xFFFFFFFF, 0.5f + 0.25f * (float) Math.sin(t * 3 + side));
        }
    }

    /**
     * Offsets {@code c} by {@code r} along angle {@code a} in the horizontal
     * plane ({@code a = 0} on +x, {@code a = PI/2} on +z) and by {@code up}
     * vertically.
     */
    static class_243 polar(class_243 c, double r, double up, double a) {
        return c.method_1031(Math.cos(a) * r, up, Math.sin(a) * r);
    }
}
