/*
 * Each tick compares every nearby living entity's tracked health with the value stored on the
 * previous tick, and spawns a floating number for any change of at least 0.05 that passes the
 * heals, only_mine and first-person filters. The health snapshot and the list of live numbers are
 * both held through Scene.local, and onDisable clears both. Each frame renderAfterPost ages and
 * moves the numbers, removes any older than 1.1 seconds, and writes the glyph quads of the rest
 * into one cached batch for the selected font. onAttack stamps the time that the only_mine filter
 * compares against.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.SdfFont;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_4588;

import org.joml.Vector3f;

// health changes of nearby entities (damage and healing) as floating numbers that pop in and drift up.
public class DamageNumbers extends com.lannevex.wifiVisuals.client.core.module.Module {
    public final NumberSetting size = add(new NumberSetting("size", 1.0, 0.5, 2.0, 0.05));
    public final ModeSetting font = add(new ModeSetting("font", "inter", "inter", "poppins", "serif", "italic", "minecraft"));
    public final BoolSetting heals = add(new BoolSetting("heals", true));
    public final BoolSetting onlyMine = add(new BoolSetting("only_mine", false));
    // damage color by thresholds in hp: low -> yellow -> orange -> high. a later threshold never falls below an earlier one.
    public final ColorSetting low = add((ColorSetting) new ColorSetting("low", 0xFFFFFFFF).section("wifi.section.colors"));
    public final ColorSetting yellow = add(new ColorSetting("yellow", 0xFFFFDF51));
    public final ColorSetting orange = add(new ColorSetting("orange", 0xFFFF9638));
    public final ColorSetting high = add(new ColorSetting("high", 0xFFFF424B));
    /**
     * Thresholds are damage amounts in hp, with defaults of 3, 6 and 10; damageColor compares them
     * with the absolute size of the hit.
     */
    public final NumberSetting yellowAt = add((NumberSetting) new NumberSetting("yellow_at", 3.0, 0.1, 40.0, 0.1).section("wifi.section.details"));
    public final NumberSetting orangeAt = add(new NumberSetting("orange_at", 6.0, 0.1, 40.0, 0.1));
    public final NumberSetting redAt    = add(new NumberSetting("red_at", 10.0, 0.1, 40.0, 0.1));

    /**
     * One floating number holds its world position, a velocity in blocks per second (position
     * moves by v times the frame delta), the label text, an ARGB color, its age, and a size factor
     * set by the hit size.
     */
    private static final class Num {
        double x, y, z;
        float vx, vy, vz;
        String text;
        int color;
        float life; // seconds
        float scale;
    }

    // each entity's health last seen - the delta vs this is the hit amount, keyed by id.
    private final Scene.Local<Map<Integer, Float>> healthMaps = Scene.local(HashMap::new);
    /**
     * Numbers still alive, oldest first; spawn appends new ones and drops index 0 once there are
     * more than 80.
     */
    private final Scene.Local<List<Num>> numLists = Scene.local(ArrayList::new);
    private final Random random = new Random();
    /**
     * Wall-clock milliseconds of the last attack; with only_mine, damage counts only if it lands
     * within 600 ms of this.
     */
    private long lastAttack;

    public DamageNumbers() {
        super("damage_numbers", Category.ENTITY, "numbers");
    }

    @Override
    public void onDisable() {
        healthMaps.get().clear();
        numLists.get().clear();
    }

    @Override
    public Play preview() {
        return Plays.hitsTicking(this);
    }

    @Override
    public void onAttack(class_1297 attacked) {
        lastAttack = System.currentTimeMillis();
    }

    /**
     * "inter" and any unknown mode fall through to DISPLAY, and a null lookup result also falls
     * back to DISPLAY, so callers always get a font.
     */
    private SdfFont font() {
        SdfFont sel = switch (font.get()) {
            case "poppins" -> Fonts.POPPINS;
            case "serif" -> Fonts.SERIF;
            case "italic" -> Fonts.ITALIC;
            case "minecraft" -> Fonts.minecraft();
            default -> Fonts.DISPLAY;
        };
        return sel != null ? sel : Fonts.DISPLAY;
    }

    @Override
    public void onTick() {
        if (font.is("minecraft")) Fonts.minecraft();
        class_1657 self = Stage.self();
        if (mc.field_1687 == null || self == null) return;
        Map<Integer, Float> prev = healthMaps.get();
        // A fresh map collects only the entities seen this tick; copying it over prev at the end
        // drops ids that left range, so an entity that comes back shows no number on its first
        // tick.
        Map<Integer, Float> now = new HashMap<>();
        for (class_1297 ent : Stage.entities()) {
            if (!(ent instanceof class_1309 e)) continue;
            if (self.method_5858(e) > 1024) continue;
            // The tracked value is the sum of both readings, so a change in either one counts as a
            // hit or a heal.
            float health = e.method_6032() + e.method_6067();
            Float before = prev.get(e.method_5628());
            now.put(e.method_5628(), health);
            // The first sighting of an id only records its value, since there is nothing to
            // compare against yet.
            if (before == null) continue;
            float delta = health - before;
            if (Math.abs(delta) < 0.05f) continue;
            if (delta > 0 && !heals.on()) continue;
            // only_mine filters damage only; heals still pass. Damage is kept when the last attack
            // was at most 600 ms ago.
            if (delta < 0 && onlyMine.on() && System.currentTimeMillis() - lastAttack > 600) continue;
            // The player's own numbers are hidden in first person, but the player's health was
            // already recorded above so later deltas stay correct.
            if (e == self && Stage.firstPerson()) continue;
            spawn(e, delta);
        }
        // prev is cleared and refilled in place because it is the Scene.local instance itself, not
        // a copy.
        prev.clear();
        prev.putAll(now);
    }

    /**
     * The number starts at 85% of the entity's height with a random horizontal offset of up to
     * half its width. It launches upward at 1.6 to 2.2 and sideways at up to ±0.4 on each axis.
     */
    private void spawn(class_1309 e, float delta) {
        Num n = new Num();
        n.x = e.method_23317() + (random.nextDouble() - 0.5) * e.method_17681();
        n.y = e.method_23318() + e.method_17682() * 0.85;
        n.z = e.method_23321() + (random.nextDouble() - 0.5) * e.method_17681();
        n.vx = (random.nextFloat() - 0.5f) * 0.8f;
        n.vy = 1.6f + random.nextFloat() * 0.6f;
        n.vz = (random.nextFloat() - 0.5f) * 0.8f;
        float v = Math.abs(delta);
        // Hits of 10 or more, and values within 0.05 of a whole number, round to an integer: 12.7
        // gives "13" and 2.97 gives "3", while 3.5 stays "3.5".
        String num = (v >= 10 || Math.abs(v - Math.round(v)) < 0.05f)
                ? String.valueOf(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v);
        n.text = (delta > 0 ? "+" : "") + num;
        // Heals always use a fixed green and only damage goes through the thresholds; the "+"
        // prefix also appears only on heals.
        n.color = (delta > 0) ? 0xFF5BE38B : damageColor(v);
        // Bigger hits draw bigger: 7 hp gives 0.75 + 0.5 = 1.25, and from 8.4 hp upward the size
        // stays capped at 1.35.
        n.scale = 0.75f + Math.min(0.6f, v / 14f);
        List<Num> list = numLists.get();
        list.add(n);
        if (list.size() > 80) list.remove(0);
    }

    /** Damage color by threshold; each threshold is at least as large as the one before it. */
    int damageColor(float v) {
        float yA = yellowAt.f();
        // Each threshold is lifted to at least the previous one. For example, yellow_at 5,
        // orange_at 3 and red_at 4 become 5, 5 and 5, so a hit of 5 returns high and orange never
        // shows.
        float oA = Math.max(yA, orangeAt.f());
        float rA = Math.max(oA, redAt.f());
        if (v >= rA) return high.color();
        if (v >= oA) return orange.color();
        if (v >= yA) return yellow.color();
        return low.color();
    }

    /**
     * Runs every frame and both advances and draws the numbers; while the scene is paused dt is 0,
     * so numbers freeze in place but stay visible.
     */
    @Override
    public void renderAfterPost(float tickDelta) {
        List<Num> list = numLists.get();
        if (list.isEmpty()) return;
        float dt = Scene.paused() ? 0f : Frame.delta();
        // all numbers in one font, one plain pipeline + one batch instead of one per number.
        WorldDraw.beginFrame();
        class_243 cam = WorldDraw.camera();
        Vector3f right = WorldDraw.right(), up = WorldDraw.up();
        SdfFont font = font();
        class_1921 layer = WorldPipelines.sdfPlainLayer(font.texture());
        // Batches are cached per render layer in a static map with room for 32768 vertices, so one
        // is created per font texture and reused across frames.
        WorldDraw.Batch batch = BATCHES.get(layer);
        if (batch == null) BATCHES.put(layer, batch = new WorldDraw.Batch(layer, 32768));
        class_4588 vc = batch.begin();
        // The minecraft font is drawn 15% larger than the others at the same size setting.
        float baseSize = 0.42f * size.f() * (font.name().equals("minecraft") ? 1.15f : 1f);
        for (Iterator<Num> it = list.iterator(); it.hasNext(); ) {
            Num n = it.next();
            n.life += dt;
            // Expired numbers are removed through the iterator so the list can shrink safely while
            // it is being walked.
            if (n.life > 1.1f) {
                it.remove();
                continue;
            }
            // Gravity pulls 3.2 per second squared. Drag is 0.9 per 1/20 s scaled by dt, so two
            // 0.025 s frames (about 0.949 each) match one 0.05 s frame of 0.9.
            n.vy -= 3.2f * dt;
            float drag = (float) Math.pow(0.9, dt * 20f);
            n.vx *= drag;
            n.vz *= drag;
            n.x += n.vx * dt;
            n.y += n.vy * dt;
            n.z += n.vz * dt;
            // The number pops in with an overshoot during the first 0.18 s, then fades linearly
            // from 0.75 s to 1.1 s; at 0.925 s alpha is 0.5.
            float grow = n.life < 0.18f ? Easing.outBack(n.life / 0.18f) : 1f;
            float alpha = n.life > 0.75f ? 1f - (n.life - 0.75f) / 0.35f : 1f;

            // Positions are made camera-relative before drawing, which keeps float precision far
            // from the world origin.
            float x = (float) (n.x - cam.field_1352), y = (float) (n.y - cam.field_1351), z = (float) (n.z - cam.field_1350);
            float dist = (float) Math.sqrt(x * x + y * y + z * z);
            float scale = baseSize * n.scale * grow;
            // Beyond 9 blocks the scale grows with distance so on-screen size stays about the
            // same; at 18 blocks it is doubled.
            scale *= Math.max(1f, dist / 9f);
            int color = Colors.fade(n.color, alpha);
            text(vc, font, n.text, x, y, z, scale, right, up, color);
        }
        // The batch is drawn once, after the quads of every number have been written into it.
        batch.draw();
    }

    // one font, encoded as quads in the shared batch - damage numbers are short lines of digits so per quad is fine here.
    private static void text(class_4588 vc, SdfFont font, String text,
                             float ox, float oy, float oz,
                             float size, Vector3f right, Vector3f up, int color) {
        // The label is centered on its anchor horizontally, by starting at minus half the width,
        // and vertically, by shifting glyphs down by half the cap height.
        float total = font.width(text, size);
        float capH = font.cap() * size;
        float cx = -total / 2f;
        char prev = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // prev of 0 marks the first character, which gets no kerning; later pairs add the
            // font's kerning scaled by size.
            if (prev != 0) cx += font.kern(prev, c) * size;
            SdfFont.Glyph gl = font.glyph(c);
            // Glyphs that are not visible emit no quad but still advance the pen.
            if (gl.visible()) {
                float gx0 = cx + gl.pl() * size;
                float gx1 = gx0 + gl.pw() * size;
                float gycap = gl.pt() * size - capH / 2f;
                float gy0 = gycap - gl.ph() * size;
                float gy1 = gycap;
                // Corners are written bottom-left, top-left, top-right, bottom-right; gy0 is the
                // lower edge, so it takes texture v1 and the upper edge takes v0.
                corner(vc, ox, oy, oz, right, up, gx0, gy0, gl.u0(), gl.v1(), color);
                corner(vc, ox, oy, oz, right, up, gx0, gy1, gl.u0(), gl.v0(), color);
                corner(vc, ox, oy, oz, right, up, gx1, gy1, gl.u1(), gl.v0(), color);
                corner(vc, ox, oy, oz, right, up, gx1, gy0, gl.u1(), gl.v1(), color);
            }
            cx += gl.adv() * size;
            prev = c;
        }
    }

    /**
     * Maps the billboard-local point (lx, ly) into camera-relative space along the right and up
     * vectors from the origin, then writes the vertex position, texture coordinate and color.
     */
    private static void corner(class_4588 vc, float ox, float oy, float oz,
                               Vector3f right, Vector3f up, float lx, float ly, float u, float v, int color) {
        vc.method_22912(ox + right.x * lx + up.x * ly,
                        oy + right.y * lx + up.y * ly,
                        oz + right.z * lx + up.z * ly)
                .method_22913(u, v)
                .method_39415(color);
    }

    /**
     * Shared by every instance and keyed by render layer.
     */
    private static final Map<Object, WorldDraw.Batch> BATCHES = new HashMap<>();
}
