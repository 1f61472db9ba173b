/*
 * Draws floating panels in the world beside nearby players, showing their worn armour and held
 * items with durability, plus an optional health plate above their heads. In "target" mode, onTick
 * picks one player from the crosshair or the combat target and drops it after the keep time or
 * outside range; "everyone" mode takes the nearest visible players. Each frame, beforeEntities (or
 * the preview stage) calls layout, which rebuilds a WorldCanvas from per-player Mark animation
 * state; renderAfterPost then draws that canvas. useScene swaps all of this state per scene so the
 * preview and the real world never share marks, target or canvas.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.core.Combat;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Anim;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.canvas.Canvas;
import com.lannevex.wifiVisuals.client.render.canvas.GuiCanvas;
import com.lannevex.wifiVisuals.client.render.canvas.WorldCanvas;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.MinecraftFont;
import com.lannevex.wifiVisuals.client.render.ui.SdfFont;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3966;
import net.minecraft.class_8646;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
public class PlayerEsp extends Module {
    /**
     * Settings are registered in the constructor in display order; `keep` only shows in target
     * mode, and `armorSize` only shows while armour is on.
     */
    public final ModeSetting players;
    public final NumberSetting keep;
    public final NumberSetting range;
    public final BoolSetting armor;
    public final BoolSetting hands;
    public final ModeSetting durability;
    public final BoolSetting counts;
    public final BoolSetting health;
    public final BoolSetting hpNumber;
    public final BoolSetting hpBar;
    public final ModeSetting hpColor;
    public final NumberSetting scale;
    public final NumberSetting armorSize;
    public final NumberSetting setSide;
    public final NumberSetting setHeight;

    /**
     * Armour slots in top-to-bottom drawing order: set() adds worn pieces in this order and places
     * entry i at row i.
     */
    private static final class_1304[] ARMOR = { class_1304.field_6169, class_1304.field_6174, class_1304.field_6172,
            class_1304.field_6166 };
    /**
     * Cap on panels in "everyone" mode, applied after sorting by distance, so the nearest players
     * win.
     */
    private static final int MAX_PLAYERS = 12;
    /**
     * Up to this many metres from the camera, panels keep their base size; beyond it they grow
     * linearly with distance, so their on-screen size stays about the same. For example, at 30 m
     * the growth factor is 3 times `scale`.
     */
    private static final float READ_DISTANCE = 10F;
    /**
     * World metres per layout unit at base size, so a 40-unit armour icon is 0.4 m tall up close
     * at scale 1.
     */
    private static final float UNIT = 0.01F;

    /**
     * Layout sizes in canvas units: ITEM is an armour icon and PITCH its row step, which leaves a
     * 4-unit gap between rows; both are multiplied by armorK().
     */
    private static final float ITEM = 40F;
    private static final float PITCH = 44F;
    private static final float HAND = 34F;
    private static final float NUM = 15F;
    private static final float MINI_W = 30F;
    private static final float MINI_H = 3.8F;
    /**
     * Health bar, heart and absorption text sizes are in the same canvas units; the plate is drawn
     * centred on x = 0 above its anchor.
     */
    private static final float BAR_W = 84F;
    private static final float BAR_H = 7.8F;
    private static final float HP_EM = 19F;
    private static final float HEART = 17F;
    private static final float ABS_EM = 13F;
    private static final int GOLD = 0xFFFFC94A;

    /**
     * Used as the visibility predicate of the health sub-settings.
     */
    private boolean hpOn() {
        return health.on();
    }

    public PlayerEsp() {
        super("player_esp", Category.ENTITY, "user");

        players = add((ModeSetting) new ModeSetting("players", "target", "target", "everyone")
                .section("wifi.section.targets"));
        keep = (NumberSetting) add(new NumberSetting("keep", 8, 2, 30, 1).unit("s"))
                .visibleIf(() -> players.is("target"));
        range = add(new NumberSetting("range", 32, 4, 64, 1).unit("m"));

        armor = add((BoolSetting) new BoolSetting("armor", true).section("wifi.section.content"));
        hands = add(new BoolSetting("hands", true));
        durability = add(new ModeSetting("durability", "percent", "bar", "percent", "exact"));
        counts = add(new BoolSetting("counts", true));

        health = add((BoolSetting) new BoolSetting("health", false).section("wifi.section.health"));
        hpNumber = (BoolSetting) add(new BoolSetting("hp_number", true)).visibleIf(this::hpOn);
        hpBar = (BoolSetting) add(new BoolSetting("hp_bar", true)).visibleIf(this::hpOn);
        hpColor = (ModeSetting) add(new ModeSetting("hp_color", "health", "health", "theme"))
                .visibleIf(() -> health.on() && hpBar.on());

        scale = add((NumberSetting) new NumberSetting("scale", 1, 0.5, 2, 0.05).section("wifi.section.layout"));
        armorSize = (NumberSetting) add(new NumberSetting("armor_size", 1.25, 0.6, 2, 0.05))
                .visibleIf(armor::on);
        setSide = add(new NumberSetting("set_side", 0.14, 0, 1.5, 0.02).unit("m"));
        setHeight = add(new NumberSetting("set_height", 0, -0.5, 1.5, 0.05).unit("m"));
    }

    /**
     * Per-player animation state, keyed by entity id in `marks`; it outlives the player's presence
     * so the panel can fade out. `in` is the fade/pop factor, `hp` the smoothed health fraction,
     * `ghost` the trailing bar after damage, and `absorb` the absorption fraction.
     */
    @Environment(EnvType.CLIENT)
    private static final class Mark {
        final Anim in = new Anim(0, 9f);
        final Anim hp = new Anim(1, 10f);
        final Anim ghost = new Anim(1, 3.2f);
        final Anim absorb = new Anim(0, 8f);
        class_1657 player;
        boolean live;
        /**
         * -1 means no health sample yet, so the first sample is never read as a hit.
         */
        float lastTotal = -1;
        /**
         * Millisecond timestamps: hitAt is when a drop in health was last seen, and ghostHold is
         * until when the ghost bar stays frozen.
         */
        long hitAt, ghostHold;
    }

    private WorldCanvas canvas = new WorldCanvas();
    private Map<Integer, Mark> marks = new HashMap<>();

    private class_1657 target;
    private long targetSeen;

    /**
     * Snapshot of the working fields for one scene, held by `saved`.
     */
    @Environment(EnvType.CLIENT)
    private static final class Saved {
        WorldCanvas canvas;
        Map<Integer, Mark> marks;
        class_1657 target;
        long targetSeen;
    }

    private final Scene.Local<Saved> saved = Scene.local(Saved::new);
    private Saved loaded;

    /**
     * Must run first in every entry point. When the active scene changed, it writes the working
     * fields back into the previously loaded Saved, then loads the new scene's state. A scene seen
     * for the first time gets a fresh canvas and map, with a null target.
     */
    private void useScene() {
        Saved s = saved.get();
        if (s == loaded)
            return;
        if (loaded != null) {
            loaded.canvas = canvas;
            loaded.marks = marks;
            loaded.target = target;
            loaded.targetSeen = targetSeen;
        }
        if (s.canvas == null) {
            s.canvas = new WorldCanvas();
            s.marks = new HashMap<>();
        }
        canvas = s.canvas;
        marks = s.marks;
        target = s.target;
        targetSeen = s.targetSeen;
        loaded = s;
    }

    @Override
    public Play preview() {
        // The preview stage places a hero and a foe, dresses the foe in armour at different wear
        // levels, gives it a main-hand item and an off-hand stack of 12 so counts show, and runs
        // layout before the actors are drawn.
        return new Plays.Over(Plays.hits(this)) {
            @Override
            public void start(Stage s) {
                super.start(s);
                s.hero().at(-1.9, 0, 0.1).face(-90);
                s.foe().at(0.15, 0, 0).face(15);
                s.focus(0.36, 0.92, 0, 4.8f);

                class_1309 foe = s.foe().entity;
                foe.method_5673(class_1304.field_6169, previewEquipment(class_1802.field_8805, 0.14f));
                foe.method_5673(class_1304.field_6174, previewEquipment(class_1802.field_8058, 0.32f));
                foe.method_5673(class_1304.field_6172, previewEquipment(class_1802.field_8396, 0.49f));
                foe.method_5673(class_1304.field_6166, previewEquipment(class_1802.field_8285, 0.63f));
                foe.method_5673(class_1304.field_6173, previewEquipment(class_1802.field_8802, 0.26f));
                foe.method_5673(class_1304.field_6171, new class_1799(class_1802.field_8463, 12));
            }

            @Override
            public void aroundActors(Stage s, boolean before) {
                super.aroundActors(s, before);
                if (!before)
                    return;
                // The stage's own target stands in for the tick logic, which only runs on the real
                // world.
                useScene();
                if (Stage.target() instanceof class_1657 p) {
                    target = p;
                    targetSeen = System.currentTimeMillis();
                }
                // layout skips the world-space gear panel while previewing; the overlay method
                // draws it in GUI space instead.
                layout(s.partial());
            }

            @Override
            public void overlay(Stage s, class_332 ctx, float x, float y, float width, float height) {
                drawPreviewEquipment(s, ctx, x, y, width, height);
            }
        };
    }

    /**
     * Damage is the rounded fraction of max damage. For max damage 100 and wear 0.14, damage is
     * 14, which shows as 86% durability.
     */
    private static class_1799 previewEquipment(class_1792 item, float wear) {
        class_1799 stack = new class_1799(item);
        stack.method_7974(Math.round(stack.method_7936() * wear));
        return stack;
    }

    /**
     * Projects an anchor point beside the foe into the preview rectangle and draws the gear column
     * there as a flat GUI panel with its own background.
     */
    private void drawPreviewEquipment(Stage stage, class_332 ctx, float x, float y, float width, float height) {
        if ((!armor.on() && !hands.on()) || stage.foe() == null)
            return;

        class_1657 player = stage.foe().entity;
        // The camera's right vector is flattened to horizontal; when it points straight up or down
        // it falls back to +X so normalize never gets a zero vector.
        Vector3f right = new Vector3f(1, 0, 0).rotate(stage.cameraRotation());
        right.y = 0;
        if (right.lengthSquared() < 1e-6f)
            right.set(1, 0, 0);
        right.normalize();
        // Same anchor offsets as the world path: half the body width plus a margin and `set_side`
        // to the right, at 52% of body height plus `set_height`.
        double offset = player.method_17681() * 0.5 + 0.19 + setSide.d();
        class_243 pos = player.method_30950(stage.partial()).method_1020(stage.cameraPos()).method_1031(
                right.x * offset,
                player.method_17682() * 0.52 + setHeight.d(),
                right.z * offset);
        // Camera-relative position goes through the stage view matrix and then a fresh perspective
        // matrix built from the stage FOV and the rectangle's aspect ratio.
        Vector4f point = stage.view().transform(new Vector4f((float) pos.field_1352, (float) pos.field_1351,
                (float) pos.field_1350, 1));
        float aspect = width / Math.max(1, height);
        new Matrix4f().perspective((float) Math.toRadians(stage.fov(aspect)), aspect, 0.05f, 400)
                .transform(point);
        // A w at or below 0.05 means the point is behind or almost at the camera, where dividing
        // by w would flip or explode.
        if (point.w <= 0.05f)
            return;

        // Clip space is mapped to pixels, with Y flipped because screen Y grows downward.
        float midX = x + (0.5f + point.x / point.w * 0.5f) * width;
        float midY = y + (0.5f - point.y / point.w * 0.5f) * height;
        float panelW = (armor.on() ? ITEM * armorK() + 54 : 0) + (hands.on() ? HAND : 0);
        float panelH = setHalf() * 2;
        // Scale grows with rectangle height but is capped at 0.66, then shrunk until the panel
        // fits in height and width. For height 400 and scale 1, 400/520 ≈ 0.77 is capped to 0.66;
        // with armorK 1.25 the panel is 215 tall and still fits.
        float fit = Math.min(height / 520f, 0.66f) * (float) Math.sqrt(scale.f());
        fit = Math.min(fit, (height - 8) / panelH);
        fit = Math.min(fit, (width - 10) / (panelW + 10));
        if (fit <= 0)
            return;
        // The panel is clamped to stay 5 px inside the rectangle; the inner max keeps the clamp
        // valid when the panel is wider than the space.
        midX = class_3532.method_15363(midX, x + 5, Math.max(x + 5, x + width - (panelW + 4) * fit - 5));
        midY = class_3532.method_15363(midY, y + panelH * fit / 2 + 4, y + height - panelH * fit / 2 - 4);

        Canvas canvas = new GuiCanvas(ctx);
        canvas.push();
        canvas.translate(midX, midY);
        canvas.scale(fit, fit);
        // Background starts 6 units left of the column and 5 above it, and is 10 units larger than
        // the content both ways.
        canvas.gradV(-6, -setHalf() - 5, panelW + 10, panelH + 10, 8, 0xD41B2638, 0xB20A111C);
        canvas.stroke(-6, -setHalf() - 5, panelW + 10, panelH + 10, 8, 1.3f, 0x45FFFFFF);
        set(canvas, player);
        canvas.pop();
    }

    @Override
    public void onDisable() {
        useScene();
        marks.clear();
        target = null;
        canvas.clear();
    }

    @Override
    public void onTick() {
        useScene();
        // Target tracking only matters in target mode; "everyone" mode picks players fresh in
        // wanted().
        if (mc.field_1724 == null || mc.field_1687 == null || !players.is("target"))
            return;
        long now = System.currentTimeMillis();
        // A living player under the crosshair, other than the local player, becomes the target and
        // resets its timer to now.
        if (mc.field_1765 instanceof class_3966 hit && hit.method_17782() instanceof class_1657 p
                && p != mc.field_1724 && p.method_5805()) {
            target = p;
            targetSeen = now;
        }
        class_1309 hit = Combat.target(1000, false);
        if (hit instanceof class_1657 p && p != mc.field_1724) {
            target = p;
            // The timer only moves forward, to the last hit time, so an older hit cannot shorten a
            // fresher crosshair sighting.
            targetSeen = Math.max(targetSeen, Combat.lastHitTime());
        }
        // The target is dropped if it is removed, dead, in another world, unseen for `keep`
        // seconds (8 gives 8000 ms), or farther than `range` (compared squared: 32 m gives 1024).
        if (target != null
                && (target.method_31481()
                        || !target.method_5805()
                        || target.method_73183() != mc.field_1687
                        || now - targetSeen > keep.d() * 1000
                        || target.method_5858(mc.field_1724) > range.d() * range.d()))
            target = null;
    }

    /**
     * Static per-frame hook that lays out the active module before entities render; it does
     * nothing while modules aren't loaded or this module is off.
     */
    public static void beforeEntities(float tickDelta) {
        PlayerEsp m = Wifi.modules() == null ? null : Wifi.modules().get(PlayerEsp.class);
        if (m != null && m.isEnabled()) {
            m.useScene();
            m.layout(tickDelta);
        }
    }

    @Override
    public void renderAfterPost(float tickDelta) {
        useScene();
        if (!canvas.isEmpty())
            canvas.render();
    }

    /**
     * Rebuilds the canvas from scratch each frame: it marks every Mark dead, revives those for
     * wanted players, then animates and places each one. Dead marks fade out and are removed once
     * nearly invisible.
     */
    private void layout(float tickDelta) {
        canvas.clear();
        // Nothing is drawn without a self player or world, or when the client options flag at
        // field_1842 is set, except in preview.
        if (Stage.self() == null || mc.field_1687 == null || (mc.field_1690.field_1842 && !Stage.previewing()))
            return;
        WorldDraw.beginFrame();
        long now = System.currentTimeMillis();

        for (Mark m : marks.values())
            m.live = false;
        for (class_1657 p : wanted()) {
            Mark m = marks.computeIfAbsent(p.method_5628(), k -> new Mark());
            // A new or different player under this id snaps the bars to its current health so they
            // don't sweep from stale values, and resets lastTotal so the first sample isn't read
            // as a hit.
            if (m.player != p) {
                m.hp.snap(frac(p));
                m.ghost.snap(frac(p));
                m.lastTotal = -1;
            }
            m.player = p;
            m.live = true;
        }

        Iterator<Map.Entry<Integer, Mark>> it = marks.entrySet().iterator();
        while (it.hasNext()) {
            Mark m = it.next().getValue();
            // `to` steps the fade toward 1 for live players and toward 0 for the rest, and returns
            // the current value used below.
            float a = m.in.to(m.live ? 1 : 0);
            if (!m.live && a < 0.01f) {
                it.remove();
                continue;
            }
            // A mark kept only for fading still needs a valid player; nearly invisible ones are
            // skipped without updating their bars.
            if (m.player == null || m.player.method_31481() || a < 0.01f)
                continue;
            track(m, now);
            place(m, a, tickDelta, now);
        }
    }

    /**
     * Samples health each frame. A drop of more than 0.05 in health plus absorption counts as a
     * hit: it starts the flash and freezes the ghost bar for 380 ms.
     */
    private static void track(Mark m, long now) {
        class_1657 p = m.player;
        float f = frac(p);
        float total = p.method_6032() + p.method_6067();
        if (m.lastTotal >= 0 && total < m.lastTotal - 0.05f) {
            m.hitAt = now;
            m.ghostHold = now + 380;
        }
        m.lastTotal = total;
        m.hp.to(f);
        // Healing moves the ghost up at once, so it never lags below the fill. After damage, it
        // holds its value during the freeze, then eases down to the real fraction.
        if (f > m.ghost.get())
            m.ghost.snap(f);
        else
            m.ghost.to(now < m.ghostHold ? m.ghost.get() : f);
        // Absorption relative to max health, capped at 1. For example, 4 absorption with 20 max
        // health gives 0.2.
        m.absorb.to(Math.min(1, p.method_6067() / Math.max(1.0f, p.method_6063())));
    }

    /**
     * Returns the players to draw: just the target in target mode, otherwise all qualifying
     * players from the preview stage or the world, sorted nearest first and cut to MAX_PLAYERS.
     * The cut returns a subList view, not a copy.
     */
    private List<class_1657> wanted() {
        List<class_1657> out = new ArrayList<>();
        double r2 = range.d() * range.d();
        if (players.is("target")) {
            if (target != null && shows(target, r2))
                out.add(target);
            return out;
        }

        class_1657 me = Stage.self();
        if (Stage.previewing()) {
            for (class_1297 e : Stage.entities())
                if (e instanceof class_1657 p && shows(p, r2))
                    out.add(p);
        } else {
            for (class_1657 p : mc.field_1687.method_18456())
                if (shows(p, r2))
                    out.add(p);
        }
        out.sort(Comparator.comparingDouble(p -> p.method_5858(me)));
        return out.size() > MAX_PLAYERS ? out.subList(0, MAX_PLAYERS) : out;
    }

    /**
     * Excludes the self player, dead players, players failing the method_7325 or method_5767
     * checks, and players out of range. Outside preview, it also requires the client player's
     * method_6057 check against them.
     */
    private boolean shows(class_1657 p, double r2) {
        class_1657 me = Stage.self();
        return p != me
                && p.method_5805()
                && !p.method_7325()
                && !p.method_5767()
                && p.method_5858(me) <= r2
                && (Stage.previewing() || mc.field_1724.method_6057(p));
    }

    /**
     * Max health is floored at 1 to avoid division by zero, and the result is clamped to 0..1.
     */
    private static float frac(class_1657 p) {
        return Math.max(0, Math.min(1, p.method_6032() / Math.max(1.0f, p.method_6063())));
    }

    /**
     * Falls back to the bundled bold font when MinecraftFont.get returns null.
     */
    private static SdfFont numFont() {
        SdfFont f = MinecraftFont.get();
        return f != null ? f : Fonts.BOLD;
    }

    /**
     * Places one player's panels in camera-relative world coordinates using positions interpolated
     * by tickDelta. The gear column goes at the camera's right side of the body (world path only),
     * and the health plate goes above the head.
     */
    private void place(Mark m, float a, float tickDelta, long now) {
        class_1657 p = m.player;
        class_243 cam = WorldDraw.camera();
        float bx = (float) (class_3532.method_16436(tickDelta, p.field_6038, p.method_23317()) - cam.field_1352);
        float by = (float) (class_3532.method_16436(tickDelta, p.field_5971, p.method_23318()) - cam.field_1351);
        float bz = (float) (class_3532.method_16436(tickDelta, p.field_5989, p.method_23321()) - cam.field_1350);
        float h = p.method_17682(), w = p.method_17681();
        // Distance is measured to the middle of the body, not the feet.
        float dist = (float) Math.sqrt(bx * bx + (by + h * .5f) * (by + h * .5f) + bz * bz);
        float g = Math.max(1, dist / READ_DISTANCE) * scale.f();
        float unit = UNIT * g;
        // outBack overshoots, so panels briefly pop past full size while fading in; the max only
        // removes negative values.
        float pop = Math.max(0, Easing.outBack(a));
        // Fades out over the last 4 m of range. With range 32 at 30 m, alpha is half the fade
        // value.
        float alpha = a * Math.max(0, Math.min(1, (range.f() - dist) / 4));
        if (alpha < 0.01f)
            return;

        if (!Stage.previewing() && (armor.on() || hands.on())) {
            Vector3f right = new Vector3f(WorldDraw.right());
            right.y = 0;
            if (right.lengthSquared() < 1e-6f)
                right.set(1, 0, 0);
            right.normalize();
            float side = w * .5f + setSide.f();
            // `half` ignores the distance factor, so `mid` keeps the column above ground at base
            // size. For example, with armorK 1.25 and scale 1, half is 1.075, which lifts mid from
            // 0.9 to 1.095 for a 1.8-tall player.
            float half = setHalf() * UNIT * scale.f();
            float mid = Math.max(h * .5f, half + .02f);
            canvas.begin(
                    bx + right.x * side,
                    by + mid + setHeight.f(),
                    bz + right.z * side, unit, 0, 0, true);
            canvas.pushAlpha(alpha);
            canvas.scale(pop);
            set(canvas, p);
            canvas.popAlpha();
        }

        if (health.on() && (hpNumber.on() || hpBar.on())) {
            // The plate moves up by 0.26 within 10 m when the scoreboard has an objective in slot
            // class_8646.field_45158, so it does not overlap that line.
            boolean scoreLine = dist < 10 && mc.field_1687.method_8428()
                    .method_1189(class_8646.field_45158) != null;
            float top = h + .5f + (scoreLine ? .26f : 0) + .07f;
            canvas.begin(bx, by + top, bz, unit, 0, 0);
            canvas.pushAlpha(alpha);
            canvas.scale(pop);
            healthPlate(m, p, now);
            canvas.popAlpha();
        }
    }

    /**
     * armorSize only applies while armour is shown; with armour off, the hand rows use base
     * spacing.
     */
    private float armorK() {
        return armor.on() ? armorSize.f() : 1;
    }

    /** Half the height of the four-slot gear column. */
    private float setHalf() {
        float k = armorK();
        return (3 * PITCH * k + ITEM * k) / 2;
    }

    /**
     * Draws the gear column on any canvas, with its origin at the column's left edge and vertical
     * centre. The first pass builds the durability labels and widens the label cell to the widest
     * one; the second draws each icon with its label and bar. Items in hand follow in a further
     * column.
     */
    private void set(Canvas c, class_1657 p) {
        boolean bar = durability.is("bar");
        boolean exact = durability.is("exact");
        float k = armorK();
        float piece = ITEM * k;
        float pitch = PITCH * k;
        // Text and bars scale half as much as the icons. With k = 1.25, t is 1.125.
        float t = 1 + (k - 1) * .5f;
        float num = NUM * t;
        float miniW = MINI_W * t;
        float miniH = MINI_H * t;

        List<class_1799> worn = new ArrayList<>();
        if (armor.on())
            for (class_1304 s : ARMOR) {
                class_1799 st = p.method_6118(s);
                if (st != null && !st.method_7960())
                    worn.add(st);
            }

        float top = -setHalf();
        float x = 0;
        SdfFont font = numFont();
        if (!worn.isEmpty()) {
            float cellX = piece + 6;
            float cellW = miniW;
            String[] labels = new String[worn.size()];
            for (int i = 0; i < worn.size(); i++) {
                class_1799 st = worn.get(i);
                float d = dur(st);
                // Bar mode, and items without durability, get no label; the null entry later
                // switches to a thicker, centred bar.
                if (d < 0 || bar)
                    continue;
                // Exact mode shows remaining uses (max damage minus damage); percent mode shows
                // the rounded fraction.
                labels[i] = exact ? String.valueOf(st.method_7936() - st.method_7919())
                        : Math.round(d * 100) + "%";
                cellW = Math.max(cellW, font.width(labels[i], num));
            }
            for (int i = 0; i < worn.size(); i++) {
                class_1799 st = worn.get(i);
                float y = top + i * pitch;
                float mid = y + piece / 2;
                item(c, st, 0, y, piece);
                float d = dur(st);
                if (d < 0)
                    continue;
                if (labels[i] != null) {
                    number(c, font, labels[i], cellX, mid - num * .3f, num, durColor(d));
                    miniBar(c, cellX, mid + num * .43f, cellW, miniH, d);
                } else {
                    miniBar(c, cellX, mid - miniH * .65f, cellW, miniH * 1.3f, d);
                }
            }
            // The hands column starts after the label cell with an 11-unit gap, or at x = 0 when
            // no armour is worn.
            x = cellX + cellW + 11;
        }

        if (hands.on()) {
            class_1799[] held = { p.method_6047(), p.method_6079() };
            for (int i = 0; i < held.length; i++) {
                class_1799 st = held[i];
                if (st == null || st.method_7960())
                    continue;
                // Main hand uses row 0 and off hand row 1, each centred vertically within an
                // armour-sized row.
                float y = top + i * pitch + (piece - HAND) / 2;
                item(c, st, x, y, HAND);
                // Lift the count above the item model so it is not hidden by it.
                if (counts.on() && st.method_7947() > 1) {
                    String n = String.valueOf(st.method_7947());
                    float cw = font.width(n, 15);
                    if (c instanceof WorldCanvas w)
                        w.lift(HAND * .6f);
                    number(c, font, n, x + HAND - cw + 1.5f, y + HAND - 3.5f, 15, 0xFFFFFFFF);
                    if (c instanceof WorldCanvas w)
                        w.lift(0);
                }
                float d = dur(st);
                if (d >= 0)
                    miniBar(c, x + HAND * .1f, y + HAND + 1.2f, HAND * .8f, MINI_H * .9f, d);
            }
        }
    }

    /**
     * Item models are drawn at 16 units, so scaling by size/16 makes them exactly `size` units
     * wide.
     */
    private void item(Canvas c, class_1799 st, float x, float y, float size) {
        c.push();
        c.translate(x, y);
        c.scale(size / 16);
        c.item(st, 0, 0);
        c.pop();
    }

    /**
     * The shadow is the colour blended 75% toward black with the original alpha kept, offset by an
     * eighth of the text size.
     */
    private void number(Canvas c, SdfFont font, String s, float x, float cy, float size, int color) {
        float o = size / 8;
        int shadow = Colors.withAlpha(Colors.lerp(color, 0xFF000000, .75f), Colors.alpha(color));
        c.textMid(font, s, x + o, cy + o, size, shadow);
        c.textMid(font, s, x, cy, size, color);
    }

    /**
     * The track is a dark rounded rect. The fill is at least as wide as it is tall, so its rounded
     * ends still render near zero durability.
     */
    private void miniBar(Canvas c, float x, float y, float w, float h, float d) {
        c.rect(x, y, w, h, h / 2, Colors.withAlpha(0x000A0D14, .72f));
        int tint = durColor(d);
        c.gradH(x, y, Math.max(h, w * d), h, h / 2,
                Colors.lerp(tint, 0xFF000000, .15f),
                Colors.mixWhite(tint, .2f));
    }

    /**
     * Draws the health bar and/or the heart-and-number row, centred on x = 0 and stacked upward
     * from the anchor: the bar sits just above it, and the number row above the bar.
     */
    private void healthPlate(Mark m, class_1657 p, long now) {
        WorldCanvas c = canvas;
        float level = Math.max(0, Math.min(1, m.hp.get()));
        float since = (now - m.hitAt) / 1000f;
        // A white flash that decays as exp(-8t) for 0.6 s after a hit; 0.1 s after a hit it is
        // about 0.45.
        float flash = since < .6f ? (float) Math.exp(-since * 8) : 0;
        // Below 30% health, a 0..1 pulse at 8 rad/s brightens the glow and the heart.
        float low = level < .3f ? .5f + .5f * (float) Math.sin(now / 1000.0 * 8) : 0;

        int c1;
        int c2;
        if (hpColor.is("theme")) {
            c1 = Theme.accent(0);
            c2 = Theme.accent(.5f);
        } else {
            // In health mode, hue follows the smoothed fraction, and the second stop is shifted
            // slightly, capped at 0.36.
            c1 = Colors.hsv(level * .31f, .82f, .92f, 255);
            c2 = Colors.hsv(Math.min(.36f, level * .31f + .05f), .6f, 1, 255);
        }
        c1 = Colors.lerp(c1, 0xFFFFFFFF, flash * .7f);
        c2 = Colors.lerp(c2, 0xFFFFFFFF, flash * .7f);

        float rowBottom = 0;
        if (hpBar.on()) {
            float left = -BAR_W / 2;
            float y = -BAR_H - 2;
            float r = BAR_H * .5f;
            float fillW = BAR_W * level;
            // The ghost bar is never shorter than the fill, so it only shows the recently lost
            // part.
            float ghostW = BAR_W * Math.max(level, m.ghost.get());

            if (fillW > .1f)
                c.shadow(left, y, Math.max(fillW, BAR_H), BAR_H, r, 7,
                        Colors.withAlpha(c1, .3f + .4f * flash + .2f * low));

            c.rect(left - 1.4f, y - 1.4f, BAR_W + 2.8f, BAR_H + 2.8f, r + 1.4f,
                    Colors.withAlpha(0x0004060A, .82f));
            c.gradV(left, y, BAR_W, BAR_H, r,
                    Colors.withAlpha(0x001C2230, .95f),
                    Colors.withAlpha(0x00151A24, .95f));

            if (ghostW > fillW + .2f)
                c.rect(left, y, ghostW, BAR_H, r, Colors.withAlpha(0x00FFE3E8, .85f));

            if (fillW > .2f) {
                float bright = .18f * low;
                c.gradH(left, y, Math.max(fillW, BAR_H), BAR_H, r,
                        Colors.mixWhite(c1, bright), Colors.mixWhite(c2, bright));
                if (fillW > BAR_H * 1.2f)
                    c.rect(left + r * .6f, y + BAR_H * .18f, fillW - r * 1.2f, BAR_H * .28f,
                            BAR_H * .14f, Colors.withAlpha(0x00FFFFFF, .25f));
            }

            // Divider ticks mark every two points of max health. Max 20 gives 10 segments and 9
            // ticks; counts outside 2..30 get none.
            int hearts = Math.round(Math.max(1, p.method_6063()) / 2);
            if (hearts >= 2 && hearts <= 30)
                for (int i = 1; i < hearts; i++) {
                    float tx = left + BAR_W * i / hearts;
                    c.rect(tx - .4f, y + BAR_H * .19f, .8f, BAR_H * .62f, .2f,
                            Colors.withAlpha(0x0004060A, tx < left + fillW ? .42f : .3f));
                }

            float ab = m.absorb.get();
            // The absorption strip sits under the bar, at least 2.6 units wide.
            if (ab > .005f)
                c.gradH(left, y + BAR_H + 2.4f, Math.max(2.6f, BAR_W * ab), 2.6f, 1.3f,
                        0xFFFFD54A, 0xFFFFB300);
            // The number row sits 5 units above the bar; without the bar, rowBottom stays 0.
            rowBottom = y - 5;
        }

        if (hpNumber.on()) {
            SdfFont font = numFont();
            float em = HP_EM * (1 + .25f * flash);
            // Locale.ROOT keeps the decimal point the same in every locale.
            String hp = String.format(Locale.ROOT, "%.1f", p.method_6032());
            float abs = p.method_6067();
            String ab = abs > .05f ? "+" + Math.round(abs) : "";

            float heart = HEART * (1 + .2f * flash + .12f * low);
            float gap = 4, abGap = 3.5f;
            float tw = font.width(hp, em);
            float aw = ab.isEmpty() ? 0 : abGap + font.width(ab, ABS_EM);
            // The whole row is centred: heart, gap, health text and optional absorption text.
            float total = heart + gap + tw + aw;

            float cy = rowBottom - font.cap() * HP_EM * .5f;
            float l = -total / 2;
            c.icon("heart_fill", l, cy - heart / 2, heart, Colors.withAlpha(0x003A0E16, .60f));
            // The heart fills up to the current health fraction.
            c.iconFill("heart_fill", l, cy - heart / 2, heart,
                    abs > .05f ? GOLD : 0xFFFF3B55, level);

            int col = Colors.lerp(Colors.lerp(0xFFFFFFFF, c2, .3f), 0xFFFFFFFF, flash);
            number(c, font, hp, l + heart + gap, cy, em, col);
            if (!ab.isEmpty())
                number(c, font, ab, l + heart + gap + tw + abGap,
                        cy + (em - ABS_EM) * .25f, ABS_EM, GOLD);
        }
    }

    /**
     * Returns -1 for empty or non-damageable stacks or a non-positive max, otherwise remaining
     * durability as a fraction. For example, 14 damage out of 100 gives 0.86.
     */
    private static float dur(class_1799 st) {
        return st == null || st.method_7960() || !st.method_7963() || st.method_7936() <= 0
                ? -1
                : 1 - (float) st.method_7919() / st.method_7936();
    }

    /**
     * Piecewise blend across three bands that share endpoints at 0.25 and 0.6, so the colour is
     * continuous; d = 0.8 lands halfway through the top band.
     */
    private static int durColor(float d) {
        if (d > .6f)
            return Colors.lerp(0xFFFACC15, 0xFF4ADE80, (d - .6f) / .4f);
        if (d > .25f)
            return Colors.lerp(0xFFF97316, 0xFFFACC15, (d - .25f) / .35f);
        return Colors.lerp(0xFFEF4444, 0xFFF97316, d / .25f);
    }
}
