/*
 * Records player movement and draws either flat ribbon trails or body-style effects around
 * players. Each frame renderWorld updates one Track per player, keyed by entity id, in a History
 * from history.get(). record adds a Point every STEP of horizontal travel. Expired points and
 * stale tracks are then pruned. Ribbon styles are painted from those points into an alpha batch
 * and an additive batch through paint, renderSegment, strip and vertex. Body styles hand the same
 * points to BodyTrailStyle.draw inside Shapes.frame. Tracks are cleared on disable, on a world
 * change, and when switching between ribbon and body styles.
 */
package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.gui.preview.LivePreview;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Shapes;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4588;

/** Ribbon trails behind players, or body styles drawn around them. */
@Environment(EnvType.CLIENT)
public class Trails extends Module {

    /**
     * paint indexes FINISHES with style.index(), so the ribbon entries here must keep the same
     * order as FINISHES; that path runs only while BodyTrailStyle.from returns null.
     */
    public final ModeSetting style = add((ModeSetting) new ModeSetting("style", "trail_classic",
            "trail_classic", "trail_satin", "trail_neon", "trail_double", "trail_fine", "trail_dashed",
            "trail_pulse", "trail_fade", "trail_comet", "trail_smoke",
            "trail_wave", "trail_race", "trail_paper", "trail_ice", "trail_ember", "trail_copper",
            "trail_body_helix", "trail_body_mantle", "trail_body_pulse") {
        // Maps old style names to their current ones.
        @Override protected String sanitize(String raw) {
            // Null becomes an empty string first, because a switch on a null String throws.
            String current = raw == null ? "" : raw;
            String renamed = switch (current) {
                case "ink_current" -> "trail_wave";
                case "ion_treads" -> "trail_dashed";
                case "airfoil_wake" -> "trail_double";
                case "echo_discs" -> "trail_pulse";
                case "prism_wake" -> "trail_ice";
                case "petal_rift" -> "trail_satin";
                default -> current;
            };
            // Renamed values still pass through the base sanitize, so "ink_current" becomes
            // "trail_wave" and is then checked like any other value.
            return super.sanitize(renamed);
        }
    }.section("wifi.section.content"));
    public final ColorSetting color = add((ColorSetting) new ColorSetting("color", 0xFF58D7FF, true).section("wifi.section.colors"));
    public final BoolSetting rgb = add(new BoolSetting("rgb", false));
    /**
     * Seconds a point lives; renderWorld uses it for pruning and visibility uses it for the age
     * fade.
     */
    public final NumberSetting length = add(new NumberSetting("length", 1.0, 0.3, 3.0, 0.05).unit("s"));
    public final NumberSetting width = add(new NumberSetting("width", 1.0, 0.3, 3.0, 0.05));
    public final BoolSetting self = add(new BoolSetting("self", true));
    public final BoolSetting others = add(new BoolSetting("others", false));

    /**
     * Horizontal distance between recorded points; record emits one Point each time the running
     * distance crosses a multiple of this.
     */
    private static final double STEP = 0.16;
    /**
     * At STEP 0.16 the cap holds about 15.4 units of travel; the oldest points drop first.
     */
    private static final int SAMPLE_LIMIT = 96;

    /** Per-style ribbon shape and brightness. */
    @Environment(EnvType.CLIENT)
    private record Finish(float width, float edge, float lift, float body,
                          float light, int strands) {}

    /**
     * Indexed by style index 0..15. width is scaled by the width setting, edge is the glow
     * half-width, lift is the height above the path, body and light scale core and additive alpha,
     * and strands is the count of parallel ribbons.
     */
    private static final Finish[] FINISHES = {
        new Finish(0.170f, 0.040f, 0.024f, 0.72f, 0.38f, 1), // classic
        new Finish(0.230f, 0.018f, 0.042f, 0.68f, 0.28f, 1), // satin
        new Finish(0.110f, 0.055f, 0.028f, 0.44f, 0.90f, 1), // neon
        new Finish(0.083f, 0.025f, 0.031f, 0.65f, 0.58f, 2), // double
        new Finish(0.041f, 0.013f, 0.030f, 0.59f, 0.52f, 1), // fine
        new Finish(0.140f, 0.032f, 0.032f, 0.64f, 0.60f, 1), // dashed
        new Finish(0.170f, 0.035f, 0.036f, 0.64f, 0.68f, 1), // pulse
        new Finish(0.210f, 0.039f, 0.026f, 0.36f, 0.45f, 1), // fade
        new Finish(0.220f, 0.043f, 0.045f, 0.62f, 0.76f, 1), // comet
        new Finish(0.290f, 0.027f, 0.068f, 0.24f, 0.10f, 1), // smoke
        new Finish(0.115f, 0.028f, 0.035f, 0.66f, 0.54f, 1), // wave
        new Finish(0.053f, 0.017f, 0.018f, 0.61f, 0.62f, 3), // race
        new Finish(0.250f, 0.020f, 0.030f, 0.71f, 0.18f, 1), // paper
        new Finish(0.210f, 0.027f, 0.043f, 0.51f, 0.59f, 1), // ice
        new Finish(0.120f, 0.035f, 0.052f, 0.48f, 0.82f, 1), // ember
        new Finish(0.181f, 0.037f, 0.034f, 0.69f, 0.47f, 1) // copper
    };

    /**
     * sx and sz form the unit sideways vector at emission time, distance is the running horizontal
     * distance the point was emitted at, and number is a per-track sequence that the dashed style
     * uses.
     */
    @Environment(EnvType.CLIENT)
    record Point(double x, double y, double z, double time, double distance,
                 float sx, float sz, int number) {}

    /**
     * x, y, z and at hold the last recorded position and time, seen the last time the player was
     * recorded, distance the running horizontal total, and next the distance at which the next
     * point is due.
     */
    @Environment(EnvType.CLIENT)
    private static final class Track {
        final ArrayDeque<Point> points = new ArrayDeque<>();
        /**
         * ground stays NaN until the player is seen grounded; ground-mode recording emits nothing
         * before then.
         */
        double x, y, z, at, seen, distance, next = STEP, ground = Double.NaN;
        int number;
        boolean ready, previewActor;
    }

    @Environment(EnvType.CLIENT)
    private static final class History {
        /**
         * Keyed by entity id; the weak world reference lets renderWorld notice a world change
         * without keeping the old world alive.
         */
        final Map<Integer, Track> tracks = new HashMap<>();
        WeakReference<Object> world = new WeakReference<>(null);
        /**
         * Whether tracks were last recorded in body mode, so a style switch can clear them.
         */
        boolean body;
    }

    private final Scene.Local<History> history = Scene.local(History::new);
    /**
     * Created on the first ribbon frame and reused by every later frame.
     */
    private static WorldDraw.Batch matte, luminous;

    public Trails() { super("trails", Category.ENTITY, "trail"); }

    @Override public String suffix() { return style.modeName(style.get()); }
    /**
     * Clearing prevents a re-enabled module from joining old points to new ones.
     */
    @Override public void onDisable() { history.get().tracks.clear(); }

    @Override public Play preview() {
        Play walk = Plays.walk(this);
        // Ribbon styles use the plain walk; body styles wrap it to keep the camera on the hero.
        if (BodyTrailStyle.from(style.get()) == null) return walk;
        return new Plays.Over(walk) {
            @Override public void start(Stage stage) { super.start(stage); frameBody(stage); }
            @Override public void tick(Stage stage, int tick) { super.tick(stage, tick); frameBody(stage); }

            // Follow the walking hero so the whole body stays in view.
            private void frameBody(Stage stage) {
                Stage.Actor actor = stage.hero();
                // Framing follows the hero loosely; a hero at x = 2 puts the focus x at 0.7.
                stage.focus(actor.x * 0.35, 1.42 + actor.y * 0.48, 0.30,
                        4.95f);
            }
        };
    }

    /**
     * Preview and dummy players are always drawn; otherwise the local player depends on self, and
     * others depend on others and method_5767 being false.
     */
    private boolean wants(class_1657 player, class_1657 me) {
        if (Stage.previewing() || LivePreview.isDummy(player)) return true;
        if (player == me) return self.on();
        return others.on() && !player.method_5767();
    }

    @Override public void renderWorld(float delta) {
        class_1657 me = Stage.self();
        if (mc.field_1687 == null || me == null) return;
        History scene = history.get();
        // Entity ids from another world would otherwise keep feeding old tracks.
        if (mc.field_1687 != scene.world.get()) {
            scene.world = new WeakReference<>(mc.field_1687);
            scene.tracks.clear();
        }
        BodyTrailStyle bodyStyle = BodyTrailStyle.from(style.get());
        boolean body = bodyStyle != null;
        // Body mode records points at 48% of body height and ground mode near the ground, so
        // mixing both in one track would join unrelated heights.
        if (body != scene.body) { scene.body = body; scene.tracks.clear(); }
        double now = Scene.now();
        double life = length.d();
        boolean firstPerson = Stage.firstPerson();
        for (class_1297 entity : Stage.entities()) {
            if (!(entity instanceof class_1657 player) || !player.method_5805()) continue;
            // Skipped players get no new points, so their tracks expire in the prune loop below.
            if (!wants(player, me) || me.method_5858(player) > 4096) continue;
            Track track = scene.tracks.computeIfAbsent(player.method_5628(), ignored -> new Track());
            track.previewActor = Stage.previewing() || LivePreview.isDummy(player);
            class_243 feet = player.method_30950(delta);
            float height = player.method_17682();
            // Body styles record at 48% of height, for example 0.864 above the feet for a height
            // of 1.8; a 0 selects ground mode.
            record(track, feet, player.method_24828(), now, body ? height * 0.48 : 0);
            // In first person the local player's body effect is not drawn, but its points were
            // still recorded above.
            if (!body || firstPerson && player == me) continue;
            float facing = class_3532.method_17821(delta,
                    Mc.lastBodyYaw(player), player.field_6283);
            float radius = player.method_17681() * 0.5f + 0.18f;
            // The hue phase moves 0.16 per second and is spread by entity id; for example now = 10
            // and id 5 give 1.6 + 0.45 = 2.05, and the floor keeps 0.05.
            float offset = (float) now * 0.16f + (player.method_5628() % 997) * 0.09f;
            offset -= (float) Math.floor(offset);
            int primary = rgb.on() ? Colors.hsv(offset, 0.77f, 1f, 255)
                    : color.color(0.12f);
            // The secondary hue runs 0.16 ahead of the primary and wraps the same way.
            float secondaryOffset = offset + 0.16f;
            secondaryOffset -= (float) Math.floor(secondaryOffset);
            int secondary = rgb.on() ? Colors.hsv(secondaryOffset, 0.72f, 1f, 255)
                    : Colors.mixWhite(color.color(0.63f), 0.40f);
            float size = width.f();
            // Values are computed per player before the lambda, so each body draw keeps its own
            // player's position, colours and points.
            Shapes.frame((ctx, age, progress, next) -> bodyStyle.draw(ctx, feet,
                    height, radius, facing, now, size, primary, secondary,
                    track.points, life));
        }
        // Drop expired points and tracks of players no longer seen.
        Iterator<Map.Entry<Integer, Track>> tracks = scene.tracks.entrySet().iterator();
        // Points join in rising time order, so expired ones are always at the front. A track is
        // dropped only when it is empty and has not been seen for longer than life.
        while (tracks.hasNext()) {
            Track track = tracks.next().getValue();
            while (!track.points.isEmpty() && now - track.points.peekFirst().time() >= life)
                track.points.removeFirst();
            if (now - track.seen > life && track.points.isEmpty()) tracks.remove();
        }
        // Body styles have already queued their draws; the ribbon pass runs only for ribbon styles
        // with tracks.
        if (body || scene.tracks.isEmpty()) return;
        WorldDraw.beginFrame();
        if (matte == null) {
            matte = new WorldDraw.Batch(WorldPipelines.COLOR_ALPHA_LAYER, 65_536);
            luminous = new WorldDraw.Batch(WorldPipelines.COLOR_ADD_LAYER, 32_768);
        }
        var cam = WorldDraw.camera();
        // Ribbon bodies go to the alpha-blended batch and glows and fins to the additive one.
        var trail = matte.begin();
        var light = luminous.begin();
        int mode = style.index();
        for (Map.Entry<Integer, Track> entry : scene.tracks.entrySet()) {
            boolean isSelf = entry.getKey() == me.method_5628();
            // Toggles are checked again so tracks still fading after self or others is switched
            // off stop drawing; preview tracks skip this check.
            if (!entry.getValue().previewActor && (isSelf ? !self.on() : !others.on())) continue;
            // The last argument turns on visibility's near-camera fade for the local player's own
            // trail.
            paint(trail, light, entry.getValue(), cam, now, life, mode, firstPerson && isSelf);
        }
        matte.draw();
        luminous.draw();
    }

    private static void record(Track track, class_243 rawFeet, boolean grounded,
                               double now, double bodyHeight) {
        // seen is updated even when no point is added, which keeps the track alive during pruning.
        track.seen = now;
        // Remember the last ground height; ground trails stay close to it.
        if (grounded) track.ground = rawFeet.field_1351;
        // A ground trail cannot start until a ground height is known, for example for a player
        // that has been airborne since it was first seen.
        if (bodyHeight == 0 && !Double.isFinite(track.ground)) return;
        // Ground mode caps the height at 0.22 above the last ground and adds 0.045; feet at 65
        // over ground 64 give min(65, 64.22) + 0.045 = 64.265.
        double feetY = bodyHeight > 0
                ? rawFeet.field_1351 + bodyHeight
                : Math.min(rawFeet.field_1351, track.ground + 0.22) + 0.045;
        double dx = rawFeet.field_1352 - track.x, dz = rawFeet.field_1350 - track.z;
        double horizontal = Math.hypot(dx, dz);
        // A reset happens on the first sample, a jump of over 4.5 sideways or 1.45 vertically,
        // time going backwards, or a gap of more than 0.40 s.
        boolean reset = !track.ready || horizontal > 4.5 || Math.abs(feetY - track.y) > 1.45
                || now < track.at || now - track.at > 0.40;
        if (reset) {
            // After a large jump the old ground height no longer applies; it becomes NaN unless
            // the player is grounded now, so a ground trail waits for landing.
            if (horizontal > 4.5 || Math.abs(feetY - track.y) > 1.45)
                track.ground = grounded ? rawFeet.field_1351 : Double.NaN;
            track.points.clear();
            track.distance = 0;
            track.next = STEP;
            track.ready = true;
        } else if (horizontal > 0.0001) {
            // Side is perpendicular to the actual movement vector.
            float sx = (float) (-dz / horizontal), sz = (float) (dx / horizontal);
            double old = track.distance, end = old + horizontal;
            int emitted = 0;
            // Each crossed multiple of STEP gives one point, interpolated along this move, with at
            // most 16 per call.
            while (track.next <= end && emitted++ < 16) {
                // For example old 0.10, next 0.16 and horizontal 0.2 give ratio 0.3, so the point
                // lies 30% of the way along the move.
                double ratio = (track.next - old) / horizontal;
                track.points.addLast(new Point(track.x + dx * ratio,
                        track.y + (feetY - track.y) * ratio,
                        track.z + dz * ratio,
                        track.at + (now - track.at) * ratio, track.next, sx, sz,
                        track.number++));
                if (track.points.size() > SAMPLE_LIMIT) track.points.removeFirst();
                track.next += STEP;
            }
            // When the cap of 16 stops emission early, next jumps past end so the skipped distance
            // is not emitted in a burst later.
            if (track.next <= end) track.next = end + STEP;
            track.distance = end;
        }
        // The position is stored after a reset too, so the next call measures from here; moves of
        // 0.0001 or less update it without emitting.
        track.x = rawFeet.field_1352;
        track.y = feetY;
        track.z = rawFeet.field_1350;
        track.at = now;
    }

    private void paint(class_4588 body, class_4588 light, Track track,
                       class_243 camera, double now, double life,
                       int mode, boolean firstPerson) {
        // Only ribbon styles reach here, because renderWorld returns before painting in body mode.
        Finish finish = FINISHES[mode];
        Point previous = null;
        float previousFade = 0;
        int previousColor = 0;
        float thickness = width.f();
        for (Point point : track.points) {
            float fade = visibility(point, camera, now, life, firstPerson);
            int tint = pigment(mode, point.distance(), now);
            // A segment joins the previous point to this one when either end is visible above
            // 0.008. Dashed mode (5) keeps segments whose end number / 4 is even, so numbers 4 to
            // 7 are skipped and 8 to 11 drawn.
            if (previous != null && Math.max(fade, previousFade) > 0.008f
                    && (mode != 5 || point.number() / 4 % 2 == 0)) {
                renderSegment(body, light, previous, point, camera, now, mode,
                        finish, thickness, previousFade, fade, previousColor, tint);
            }
            previous = point;
            previousFade = fade;
            // Carrying these values forward lets each segment blend from its start point's fade
            // and colour to its end point's.
            previousColor = tint;
        }
    }


    private static void renderSegment(class_4588 body, class_4588 light,
                                      Point a, Point b, class_243 camera, double now,
                                      int mode, Finish finish, float base,
                                      float fadeA, float fadeB, int colourA, int colourB) {
        // Width is the width setting times the style width times a fade-dependent taper, computed
        // separately for each end.
        float widthA = base * finish.width() * taper(mode, fadeA);
        float widthB = base * finish.width() * taper(mode, fadeB);
        float liftA = rise(mode, a.distance(), now, finish.lift());
        float liftB = rise(mode, b.distance(), now, finish.lift());
        float offsetA = offset(mode, a.distance(), now) * base;
        float offsetB = offset(mode, b.distance(), now) * base;
        float shimmerA = intensity(mode, a.distance(), now);
        float shimmerB = intensity(mode, b.distance(), now);
        for (int strand = 0; strand < finish.strands(); strand++) {
            // Strands spread evenly around the centre; race with 3 strands and base 1 gives -0.11,
            // 0 and 0.11, and double gives -0.15 and 0.15.
            float pair = (strand - (finish.strands() - 1) * 0.5f)
                    * (mode == 3 ? 0.30f : 0.110f) * base;
            float centreA = offsetA + pair, centreB = offsetB + pair;
            // Mantle alpha is a share of core alpha; the fade and smoke styles use a fainter
            // fringe.
            float shade = mode == 7 || mode == 9 ? 0.100f : 0.270f;
            int coreA = Colors.fade(colourA, fadeA * finish.body() * shimmerA);
            int coreB = Colors.fade(colourB, fadeB * finish.body() * shimmerB);
            int mantleA = Colors.fade(colourA, fadeA * finish.body() * shade);
            int mantleB = Colors.fade(colourB, fadeB * finish.body() * shade);
            // Soft fringe on both sides of a brighter centre line.
            strip(body, a, b, camera, centreA - widthA, centreB - widthB,
                    centreA, centreB, liftA, liftB, mantleA, mantleB, coreA, coreB);
            strip(body, a, b, camera, centreA, centreB,
                    centreA + widthA, centreB + widthB, liftA, liftB,
                    coreA, coreB, mantleA, mantleB);

            float glow = finish.edge() * base;
            // Smoke mixes in far less white, so its glow stays close to the ribbon colour.
            int hotA = Colors.fade(Colors.mixWhite(colourA, mode == 9 ? 0.08f : 0.36f),
                    fadeA * finish.light() * shimmerA);
            int hotB = Colors.fade(Colors.mixWhite(colourB, mode == 9 ? 0.08f : 0.36f),
                    fadeB * finish.light() * shimmerB);
            float glowA = centreA, glowB = centreB;
            // Paper and copper move the glow line to 76% of the way towards one edge.
            if (mode == 12 || mode == 15) {
                glowA += widthA * 0.76f;
                glowB += widthB * 0.76f;
            }
            // The glow sits 0.006 above the ribbon and is drawn into the additive batch.
            strip(light, a, b, camera, glowA - glow, glowB - glow,
                    glowA + glow, glowB + glow,
                    liftA + 0.006f, liftB + 0.006f, hotA, hotB, hotA, hotB);
            // Neon, comet and ice add an upright quad whose height is capped at 0.14 and whose
            // base is drawn at 38% of the top alpha.
            if (mode == 2 || mode == 8 || mode == 13) {
                // Vertical fin along the centre line.
                float fin = Math.min(0.14f, widthA * 0.68f);
                float finB = Math.min(0.14f, widthB * 0.68f);
                vertex(light, a, camera, centreA, liftA, 0, Colors.fade(hotA, 0.38f));
                vertex(light, a, camera, centreA, liftA + fin, 0, hotA);
                vertex(light, b, camera, centreB, liftB + finB, 0, hotB);
                vertex(light, b, camera, centreB, liftB, 0,
                        Colors.fade(hotB, 0.38f));
            }
        }
    }

    /**
     * Maps a fade of 0..1 to a width factor; comet at fade 0.5 gives 0.22 + 0.25 * 0.78 = 0.415,
     * while smoke goes from 0.62 when new to 1.43 when faded.
     */
    private static float taper(int mode, float fade) {
        return switch (mode) {
            case 8, 14 -> 0.22f + fade * fade * 0.78f; // comet, ember
            case 12 -> 0.83f + 0.17f * fade;           // paper
            case 9 -> 1.43f - fade * 0.81f;            // smoke widens as it fades
            case 7 -> 0.49f + fade * 0.51f;            // fade
            default -> 0.52f + 0.48f * fade;
        };
    }

    /**
     * Satin, smoke and ember ripple 0.04 up and down in a wave that moves along the trail over
     * time.
     */
    private static float rise(int mode, double distance, double now, float lift) {
        return mode == 1 || mode == 9 || mode == 14
                ? lift + (float) Math.sin(distance * 4.4 - now * 3.1) * 0.040f : lift;
    }

    /**
     * Wave sways sideways by up to 0.16 and smoke by up to 0.07, before renderSegment scales by
     * the width setting.
     */
    private static float offset(int mode, double distance, double now) {
        return mode == 10 ? (float) Math.sin(distance * 5.8 - now * 4.2) * 0.160f
                : mode == 9 ? (float) Math.sin(distance * 3.8 - now * 2.7) * 0.070f : 0;
    }

    /**
     * Pulse cubes a cosine, giving narrow bright bands between 0.29 and 1; the ice bands do not
     * move over time; ember flickers between 0.36 and 1.
     */
    private static float intensity(int mode, double distance, double now) {
        return switch (mode) {
            case 6 -> 0.29f + 0.71f * (float) Math.pow(0.5 + 0.5
                    * Math.cos(distance * 6.2 - now * 9), 3);
            case 13 -> 0.54f + 0.46f * (float) Math.abs(Math.cos(distance * 6.8));
            case 14 -> 0.68f + 0.32f * (float) Math.cos(distance * 11 - now * 7);
            default -> 1;
        };
    }

    private static float visibility(Point point, class_243 camera, double now,
                                    double life, boolean firstPerson) {
        // age runs from 1 for a new point to 0 at life; after smoothstep, 0.5 stays 0.5 and 0.25
        // becomes about 0.156.
        float age = clamp((float) (1 - (now - point.time()) / life));
        float temporal = age * age * (3 - 2 * age);
        if (!firstPerson) return temporal;
        double horizontal = Math.hypot(point.x() - camera.field_1352,
                point.z() - camera.field_1350);
        // In first person, points closer than 0.72 horizontally or less than 0.82 below the eye
        // are hidden, and they are fully visible beyond 1.67 and 1.32.
        float sideways = clamp((float) ((horizontal - 0.72) / 0.95));
        float belowEye = clamp((float) ((camera.field_1351 - point.y() - 0.82) / 0.50));
        return temporal * sideways * sideways * belowEye;
    }

    private int pigment(int mode, double distance, double now) {
        // The phase moves along the trail and over time, so colour bands drift; wave maps it to
        // 0..1 for sampling the colour setting.
        float shared = (float) (distance * 0.22 - now * 0.31);
        float wave = 0.5f + 0.5f * (float) Math.sin(shared * Math.PI * 2);
        int base = color.color(wave);
        if (rgb.on()) {
            float hue = shared - (float) Math.floor(shared);
            // RGB mode uses the phase's fraction as hue and keeps the alpha from the sampled
            // colour.
            return Colors.hsv(hue, 0.82f, 1f, Colors.alpha(base));
        }
        return switch (mode) {
            // Satin and ice whiten with the wave, smoke blends towards a darker shade, and copper
            // and ember vary brightness with the wave.
            case 1, 13 -> Colors.mixWhite(base, 0.14f + 0.22f * wave);
            case 9 -> Colors.lerp(Colors.brightness(base, 0.55f), base, 0.56f);
            case 15 -> Colors.brightness(base, 0.62f + 0.38f * wave);
            case 14 -> Colors.brightness(base, 0.62f + 0.38f * wave);
            default -> base;
        };
    }

    private static void strip(class_4588 buffer, Point a, Point b, class_243 camera,
                              float leftA, float leftB, float rightA, float rightB,
                              float liftA, float liftB, int leftColorA,
                              int leftColorB, int rightColorA, int rightColorB) {
        // The four corners go a-left, a-right, b-right, b-left, so each call adds one quad.
        vertex(buffer, a, camera, leftA, liftA, 0, leftColorA);
        vertex(buffer, a, camera, rightA, liftA, 0, rightColorA);
        vertex(buffer, b, camera, rightB, liftB, 0, rightColorB);
        vertex(buffer, b, camera, leftB, liftB, 0, leftColorB);
    }

    private static void vertex(class_4588 buffer, Point point, class_243 camera,
                               float side, float up, float along, int color) {
        // Coordinates are relative to the camera; side moves along the point's sideways vector and
        // up adds to the height.
        buffer.method_22912(
                (float) (point.x() - camera.field_1352) + point.sx() * side + point.sz() * along,
                (float) (point.y() - camera.field_1351) + up,
                (float) (point.z() - camera.field_1350) + point.sz() * side - point.sx() * along)
                .method_39415(color);
    }

    /**
     * Clamps to the range 0..1.
     */
    private static float clamp(float value) { return Math.max(0, Math.min(1, value)); }
}
