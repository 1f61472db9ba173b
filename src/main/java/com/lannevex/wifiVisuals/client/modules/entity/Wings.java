package com.lannevex.wifiVisuals.client.modules.entity;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.world.WorldDraw;
import com.lannevex.wifiVisuals.client.render.world.WorldPipelines;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;
import com.lannevex.wifiVisuals.client.render.world.fx.Sprite;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_4588;

/**
 * WINGS — wings anchored on the player's back that flap in real time.
 *
 *  - <b>Back-anchored.</b> Both wings hang from one anchor on the back, mirrored left
 *    and right. The anchor follows the body yaw and, while gliding or swimming, the
 *    pitch tilt.
 *  - <b>Built wings.</b> Each style is made of filled blades, membrane panels, bone
 *    ribbons and optional sprites; the flap swings the wing about the shoulder and
 *    bends it toward the tip.
 *  - <b>Reactive.</b> Open/close amount, flap amplitude and cadence all ease toward a
 *    target picked from glide / swim / fall / airborne / sneak / walk, so the wings fold
 *    tight while sneaking and spread wide in the air.
 *
 * All wings of a frame are recorded into three shared batches, each drawn once per frame.
 */
@Environment(EnvType.CLIENT)
public class Wings extends com.lannevex.wifiVisuals.client.core.module.Module {

    public final ModeSetting style = add(new ModeSetting("style",
            "wing_solar_seraph", "wing_solar_seraph", "wing_voidwyrm", "wing_aurora_manta",
            "wing_ember_phoenix", "wing_orrery", "wing_alloy").section("wifi.section.content"));
    public final ColorSetting color = add(new ColorSetting("color", 0xFFFFFFFF, true));
    public final ColorSetting color2 = add(new ColorSetting("color2", 0xFFFFFFFF, false));
    public final NumberSetting size = add(new NumberSetting("size", 1.0, 0.5, 1.8, 0.05));
    public final NumberSetting opacity = add(new NumberSetting("opacity", 0.85, 0.2, 1.0, 0.05));
    public final NumberSetting glow = add(new NumberSetting("glow", 1.0, 0.0, 2.0, 0.05));

    public final NumberSetting flapSpeed    = add(new NumberSetting("flap_speed", 1.0, 0.3, 2.5, 0.05).section("wifi.section.behavior"));
    public final NumberSetting flapStrength = add(new NumberSetting("flap_strength", 1.0, 0.0, 2.0, 0.05));
    public final BoolSetting react     = add(new BoolSetting("react", true));
    public final BoolSetting particles = add(new BoolSetting("particles", true));

    public final BoolSetting others     = add(new BoolSetting("others", false).section("wifi.section.targets"));
    public final BoolSetting firstPerson = add(new BoolSetting("first_person", false));

    @Environment(EnvType.CLIENT)
    private static final class State {
        float open;   // 0 tucked … 1 spread
        float amp;    // flap amplitude
        float freq = 0.35F; // flap cycles per second
        float phase;
        double lastX, lastY, lastZ;
        double lastTime = -1;
        float vy;     // smoothed vertical velocity (blocks/s)
        float speed;  // smoothed horizontal speed (blocks/s)
        boolean seen;
    }
    private final Scene.Local<Map<Integer, State>> stateMaps = Scene.local(HashMap::new);

    /**
     * Keyed by entity id, one map per scene.
     */
    private Map<Integer, State> states() { return stateMaps.get(); } // scene-owned per-entity state

    // Batches shared by all wings of a frame; each is drawn once at the end of renderWorld.
    private static WorldDraw.Batch fills, glows, sprites;
    /**
     * Vertex consumers and camera are valid only during renderWorld. Every drawing helper below
     * writes through them and subtracts cam.
     */
    private class_4588 fillVc, glowVc, spriteVc;
    private class_243 cam;

    // Current wing's attachment frame (shoulder + local axes), set per wing in drawFor.
    private class_243 out, upAx, back, shoulder;
    /**
     * Per-wing working state. drawFor and drawWing set these before any style method reads them,
     * so the style methods must not be called from anywhere else.
     */
    private int stylePick;
    private float alpha, glowK, sz;
    private int shadow, metal, shine;
    private double spread, beat;

    // Per-style base colors: shadow, metal, shine.
    private static final int[][] PALETTES = {
        {0xFF63304E, 0xFFFFAA54, 0xFFFFF3B8},
        {0xFF1B193C, 0xFF7737B9, 0xFFDC92FF},
        {0xFF163659, 0xFF1DD1BE, 0xFFA4FFF1},
        {0xFF831F36, 0xFFFF623A, 0xFFFFDA69},
        {0xFF263652, 0xFF6AC5E5, 0xFFFFD991},
        {0xFF243049, 0xFF769FBF, 0xFF97FBFF},
    };

    public Wings() { super("wings", Category.ENTITY, "sparkle"); }

    @Override public String suffix() { return style.modeName(style.get()); }

    /**
     * Clears only the map of the current scene. Other scenes keep theirs.
     */
    @Override
    public void onDisable() { states().clear(); }

    @Override public Play preview() { return Plays.walk(this); }

    @Override
    public void renderWorld(float tickDelta) {
        class_1657 self = Stage.self();
        if (self == null || mc.field_1687 == null) return;
        WorldDraw.beginFrame();
        cam = WorldDraw.camera();

        // Created once and shared by every instance because the fields are static. Later frames
        // only begin and draw them.
        if (fills == null) {
            fills = new WorldDraw.Batch(WorldPipelines.COLOR_ALPHA_LAYER, 32768);
            glows = new WorldDraw.Batch(WorldPipelines.RIBBON_LAYER, 32768);
            sprites = new WorldDraw.Batch(WorldPipelines.FX_ADD_LAYER, 8192);
        }
        stylePick = style.index();
        fillVc = fills.begin();
        glowVc = glows.begin();
        spriteVc = sprites.begin();
        // Capping dt at 0.05 keeps one long frame from snapping the eased pose or skipping a large
        // slice of the flap phase.
        float dt = Scene.paused() ? 0 : Math.min(0.05f, Frame.delta());
        double now = Scene.now();
        // Mark-and-sweep: drawFor sets seen, and the removeIf below drops state for every player
        // not reached this frame, so the map stays bounded.
        for (State s : states().values()) s.seen = false;

        boolean fp = Stage.firstPerson();
        boolean showSelf = !fp || firstPerson.on();
        if (showSelf) drawFor(self, tickDelta, dt, now);
        if (others.on() && !Stage.previewing()) {
            for (class_1657 e : mc.field_1687.method_18456()) {
                if (e == self) continue;
                if (e.method_5858(self) > 64 * 64) continue;
                drawFor(e, tickDelta, dt, now);
            }
        }
        states().values().removeIf(s -> !s.seen);
        fills.draw();
        glows.draw();
        sprites.draw();
    }

    // Draws this player's wing pair.
    private void drawFor(class_1657 p, float tickDelta, float dt, double now) {
        // This return comes before the state is marked seen, so such a player's state is dropped
        // this frame and eases in again from zero afterwards.
        if (p.method_5767() || p.method_7325() || !p.method_5805()) return;
        State st = states().computeIfAbsent(p.method_5628(), k -> new State());
        st.seen = true;

        class_243 anch = p.method_30950(tickDelta);
        // lastTime starts at -1, so the first frame only records a position. The now > lastTime
        // test also stops a division by zero when time has not advanced, for example while paused.
        if (st.lastTime >= 0 && now > st.lastTime) {
            double dtt = now - st.lastTime;
            float vy = (float) ((anch.field_1351 - st.lastY) / dtt);
            float sp = (float) (Math.hypot(anch.field_1352 - st.lastX, anch.field_1350 - st.lastZ) / dtt);
            // Samples of 40 blocks/s or more are dropped instead of smoothed, so a sudden jump of
            // the anchor cannot spike vy or speed and flip the pose.
            if (Math.abs(vy) < 40 && sp < 40) {
                // Frame-rate independent easing: k = 1 - e^(-10·dt), so dt = 0.05 gives k ≈ 0.39
                // and a longer gap pulls the value further toward the sample.
                float k = 1f - (float) Math.exp(-dtt * 10.0);
                st.vy += (vy - st.vy) * k;
                st.speed += (sp - st.speed) * k;
            }
        }
        // Stored after the velocity step so the next frame measures against this position.
        st.lastX = anch.field_1352; st.lastY = anch.field_1351; st.lastZ = anch.field_1350; st.lastTime = now;

        boolean gliding = Mc.isGliding(p);
        boolean swimming = p.method_18376() == class_4050.field_18079;
        boolean sneaking = p.method_18276();
        boolean airborne = !p.method_24828();

        // Target pose per movement state; a fixed pose when react is off.
        float tOpen, tAmp, tFreq;
        // The order of the checks sets priority: gliding beats swimming, which beats airborne,
        // then sneaking, then the two speed bands.
        if (!react.on())           { tOpen = 0.55f; tAmp = 0.20f; tFreq = 0.40f; }
        else if (gliding)          { tOpen = 1.00f; tAmp = 0.30f; tFreq = 0.50f; }
        else if (swimming)         { tOpen = 0.45f; tAmp = 0.35f; tFreq = 0.70f; }
        else if (airborne) {
            // A fast fall (vy below -6 blocks/s) without the method_31549().field_7479 flag holds
            // the wings open with a small flap. Any other airborne case flaps hard.
            if (!p.method_31549().field_7479 && st.vy < -6f) { tOpen = 1.00f; tAmp = 0.20f; tFreq = 0.50f; }
            else                   { tOpen = 1.00f; tAmp = 1.00f; tFreq = 1.45f; }
        }
        else if (sneaking)         { tOpen = 0.02f; tAmp = 0.04f; tFreq = 0.30f; }
        else if (st.speed > 4.5f)  { tOpen = 0.22f; tAmp = 0.10f; tFreq = 0.90f; }
        else if (st.speed > 0.6f)  { tOpen = 0.35f; tAmp = 0.14f; tFreq = 0.60f; }
        else                       { tOpen = 0.55f; tAmp = 0.16f; tFreq = 0.33f; }

        // Same easing at rate 4.5: dt = 0.05 gives k ≈ 0.20. When paused, dt is 0, so k is 0 and
        // the pose holds still.
        float k = 1f - (float) Math.exp(-dt * 4.5f);
        st.open += (tOpen - st.open) * k;
        // Only the amplitude target scales with flap_strength. With strength 0 the beat in
        // drawWing still keeps a base swing of 0.08.
        st.amp  += ((tAmp * flapStrength.f()) - st.amp) * k;
        st.freq += (tFreq - st.freq) * k;
        // Phase is wrapped into [0, 2π) so it never grows large enough to lose float precision.
        // freq is in cycles per second, so 1.45 gives one flap about every 0.69 s at flap speed 1.
        st.phase = (float) ((st.phase + dt * st.freq * flapSpeed.f() * Math.PI * 2.0) % (Math.PI * 2.0));

        // Horizontal frame from the interpolated body yaw.
        float yaw = (float) Math.toRadians(class_3532.method_17821(tickDelta, Mc.lastBodyYaw(p), p.field_6283));
        class_243 fwd = new class_243(-Math.sin(yaw), 0, Math.cos(yaw));
        class_243 up  = new class_243(0, 1, 0);
        class_243 rgt = new class_243(-Math.cos(yaw), 0, -Math.sin(yaw));

        // Anchor on the upper back, tilted with the body while gliding or swimming.
        double tiltRad; double baseY;
        if (gliding || swimming) {
            // Tilt is 90° plus the pitch, in degrees before conversion. A pitch of 0 tilts the
            // frame a quarter turn.
            tiltRad = Math.toRadians(90 + p.method_5695(tickDelta));
            baseY = 0.30;
        } else if (sneaking) {
            // About 28.6° of forward lean while sneaking.
            tiltRad = 0.5;
            baseY = 0.60;
        } else {
            tiltRad = 0;
            baseY = 0.75;
        }
        class_243 upT = up.method_1021(Math.cos(tiltRad)).method_1019(fwd.method_1021(Math.sin(tiltRad)));
        class_243 fwdT = fwd.method_1021(Math.cos(tiltRad)).method_1020(up.method_1021(Math.sin(tiltRad)));
        class_243 apex = anch.method_1031(0, baseY, 0)
                .method_1019(upT.method_1021(0.58))
                .method_1020(fwdT.method_1021(0.17));

        // Size 1 maps to a local scale of 0.72, and the range 0.5–1.8 gives 0.36–1.296.
        sz = size.f() * 0.72F;
        alpha = opacity.f();
        glowK = glow.f();

        // Style palette mixed toward the chosen colors; shadow is derived from the metal tone.
        int[] pal = PALETTES[stylePick];
        // OR-ing in 0xFF000000 forces the chosen colors opaque, so transparency comes only from
        // opacity. A theme-following color blends in at 0.20 instead of 0.75.
        metal = Colors.lerp(pal[1], color.color() | 0xFF000000, color.followsTheme() ? 0.20f : 0.75f);
        shadow = Colors.lerp(pal[0], Colors.brightness(metal, 0.36f), 0.31f);
        shine  = Colors.lerp(pal[2], color2.color() | 0xFF000000, 0.29f);

        // Fade out as the camera gets close to the anchor.
        float selfAlpha = 1f;
        double camDist = apex.method_1022(cam);
        if (camDist < 1.20) {
            // Linear fade from 1 at 1.20 down to 0 at 0.35, continuous at 1.20. For example, a
            // distance of 0.775 gives 0.5.
            selfAlpha = (float) Math.max(0.0, (camDist - 0.35) / 0.85);
        }
        // This return comes after seen is set, so a player hidden by the near-camera fade keeps
        // its smoothing state.
        if (selfAlpha <= 0.01f) return;
        alpha *= selfAlpha;
        glowK *= selfAlpha;

        // side is -1 for the left wing and +1 for the right, and it mirrors the shoulder offset
        // and the outward axis.
        for (int side = -1; side <= 1; side += 2) {
            // Mirror the wing frame for the left (-1) and right (+1) side.
            shoulder = apex.method_1019(rgt.method_1021(0.11 * side));
            out = rgt.method_1021(side);
            upAx = upT;
            back = fwdT.method_1021(-1);

            drawWing(st.open, st.amp, st.phase, now);
        }
    }

    // Draws one wing in the current frame, then its drifting sparkles.
    private void drawWing(float open, float strength, float phase, double now) {
        // Maps open in [0, 1] to spread in [0.72, 1.01].
        spread = 0.72 + 0.29 * open;
        // beat has amplitude 0.08 + 0.34·strength, so 0.08 at rest and up to 0.76 when amp is 2.
        beat = Math.sin(phase) * (0.08 + 0.34 * strength);
        switch (stylePick) {
            case 0: seraph(); break;
            case 1: voidwyrm(); break;
            case 2: manta(); break;
            case 3: phoenix(); break;
            case 4: orrery(now); break;
            case 5: alloy(); break;
            default: break;
        }

        // Small star sparkles drifting down past the wing.
        if (particles.on() && glowK > 0) {
            for (int i = 0; i < 4; i++) {
                // u cycles through [0, 1), staggered by 0.24 per sparkle. The sin(u·π) factor
                // makes size and alpha zero at both ends, so the wrap from 1 back to 0 is not
                // visible.
                double u = (now * 0.72 + i * 0.24) % 1.0;
                double sx = 0.9 + i * 0.29 + Math.sin(now + i * 3) * 0.11;
                double sy = -0.13 - u * 0.74 + i * 0.12;
                double sz2 = 0.5 + u * 0.3;
                class_243 s = point(sx, sy, sz2);
                sprite(Sprite.STAR, s, (float) ((0.035 + Math.sin(u * Math.PI) * 0.019) * sz), Colors.fade(shine, alpha * (float) Math.sin(u * Math.PI) * 0.46f * Math.min(1, glowK)));
            }
        }
    }

    /** Map a local wing point ({@code x} out along the wingspan, {@code y} up, {@code z}
     *  depth) to world space around the current shoulder frame.
     *
     *  The wing is swung about the shoulder by an opening angle that grows as
     *  {@code spread} shrinks and follows the flap {@code beat}; the beat also bends the
     *  wing up and back, more toward the tip. */
    private class_243 point(double ox, double oy, double oz) {
        // Opening angle in radians: with beat at zero it runs from about 0.258 when tucked (spread
        // 0.72) to about -0.009 when fully open (spread 1.01), so a closed wing swings further
        // round the shoulder.
        double opening = (1.0 - spread) * 0.92 + beat * 0.65;
        double sa = Math.cos(opening);
        double sb = Math.sin(opening);
        double fx = ox * sa - oz * sb;
        double fz = oz * sa + ox * sb;
        // The bend grows with |ox| but is capped at 1.5, so long spans do not fold without limit.
        double bend = Math.min(1.5, Math.abs(ox)) * beat * 0.33;
        return shoulder.method_1019(out.method_1021(fx * sz)).method_1019(upAx.method_1021((oy + bend) * sz))
                .method_1019(back.method_1021((fz + ox * ox * beat * 0.12) * sz));
    }

    private static class_243 local(double x, double y, double z) { return new class_243(x, y, z); }

    private class_243 point(class_243 o) { return point(o.field_1352, o.field_1351, o.field_1350); }

    /** Draws a bone through the given local points: a thin core ribbon plus a wider,
     *  faint glow ribbon. */
    private void spine(double[][] pts, float width) {
        // At least two points are needed. A single point draws nothing.
        class_243 prev = null;
        for (double[] q : pts) {
            class_243 cur = point(q[0], q[1], q[2]);
            if (prev != null) {
                seg(prev, cur, width * sz, width * sz,
                        Colors.fade(metal, alpha * 0.72f),
                        Colors.fade(shine, alpha));
                // The glow ribbon is 1.9 times the core width, with both ends at 0.19 of glow
                // strength.
                seg(prev, cur, width * 1.9f * sz, width * 1.9f * sz,
                        Colors.fade(metal, alpha * glowK * 0.19f),
                        Colors.fade(metal, alpha * glowK * 0.19f));
            }
            prev = cur;
        }
    }

    // Wing styles. Coordinates are local to the shoulder (x=span, y=up, z=depth).
    private void seraph() {
        // Shoulder blade, then nine long feathers.
        blade(0.06, 0.02, 0.00, 0.75, 0.47, 0.14, 0.29, 0.15, 0.76f);
        for (int i = 8; i >= 0; i--) {
            double q = i / 8.0;
            double ox = 0.35 + 0.86 * q;
            double oy = 0.16 + 0.48 * q;
            double oz = 0.14 + 0.36 * q;
            blade(ox, oy, oz, 0.47 + 1.49 * q, -0.82 + 2.16 * q, oz + 0.27 + 0.34 * q,
                    0.14 + 0.035 * Math.sin(q * Math.PI), 0.075, 0.75f);
        }
        // Shorter covert layer.
        for (int i = 5; i >= 0; i--) {
            double q = i / 5.0;
            blade(0.24 + 0.75 * q, 0.18 + 0.51 * q, 0.09 + 0.34 * q,
                    0.43 + 1.05 * q, -0.48 + 1.49 * q, 0.22 + 0.45 * q, 0.107, 0.077, 0.97f);
        }
        spine(new double[][]{{0.04,0,0.02},{0.39,0.29,0.12},{0.80,0.53,0.26},{1.14,0.79,0.41}}, 0.022f);
    }

    /**
     * VOIDWYRM — bat-like wings: membrane panels between finger bones that fan out from
     * the elbow.
     */
    private void voidwyrm() {
        class_243 root = local(0.04, 0.03, 0.04);
        class_243 carpal = local(0.68, 0.64, 0.21);
        class_243[] tips = {
                local(1.75,  1.15, 0.52), local(2.15, 0.58, 0.67), local(1.56, -0.44, 0.67),
                local(1.05, -0.83, 0.56), local(0.50, -0.66, 0.36)
        };
        // Membrane between neighbouring fingers, notched along the trailing edge.
        for (int i = 0; i < tips.length - 1; i++) {
            class_243 a = tips[i];
            class_243 b = tips[i + 1];
            class_243 notch = a.method_35590(b, 0.63).method_35590(carpal, 0.30).method_1031(0, 0, 0.10);
            membrane(carpal, a, notch, 0.60f);
            membrane(carpal, notch, b, 0.68f);
        }
        membrane(root, carpal, tips[4], 0.88f);
        // Finger bones from the elbow to each tip.
        for (int i = 0; i < tips.length; i++) {
            class_243 tip = tips[i];
            class_243 mid = carpal.method_35590(tip, 0.58).method_1031(0, 0.09, -0.11);
            spine(new double[][]{{carpal.field_1352,carpal.field_1351,carpal.field_1350},{mid.field_1352,mid.field_1351,mid.field_1350},{tip.field_1352,tip.field_1351,tip.field_1350}}, 0.027f);
        }
        blade(0.05, 0.07, 0.00, 0.87, 0.77, 0.27, 0.19, 0.15, 0.99f);
        blade(0.53, 0.54, 0.15, 1.41, 1.01, 0.39, 0.13, 0.11, 0.88f);
    }

    private void manta() {
        class_243[] fan = {
                local(0.08,0.04,0.02), local(0.35,0.69,0.21), local(0.92,1.05,0.43),
                local(1.62,0.94,0.53), local(2.12,0.53,0.66), local(1.73,0.03,0.68),
                local(1.20,-0.26,0.61), local(0.85,-0.88,0.62), local(0.56,-0.60,0.52),
                local(0.25,-0.38,0.20)
        };
        class_243 root = local(0.83, 0.38, 0.27);
        // The modulo closes the fan, so the last panel joins fan[9] back to fan[0]. Every third
        // panel is drawn fainter.
        for (int i = 0; i < fan.length; i++) membrane(root, fan[i], fan[(i + 1) % fan.length], (i % 3) == 0 ? 0.67f : 0.81f);
        for (int i = 1; i < fan.length; i++) {
            class_243 a = fan[i - 1]; class_243 b = fan[i];
            seg(point(a), point(b), 0.021f * sz, 0.021f * sz, Colors.fade(shine, alpha * 0.58f), Colors.fade(metal, alpha * 0.83f));
        }
        for (int i = 0; i < 4; i++) {
            // Finger bones run only to fan[3] through fan[6].
            class_243 tip = fan[3 + i];
            class_243 mid = root.method_35590(tip, 0.60).method_1031(0, -0.09, -0.05);
            spine(new double[][]{{0.19+i*0.06,0.29-i*0.15,0.11},{mid.field_1352,mid.field_1351,mid.field_1350},{tip.field_1352,tip.field_1351,tip.field_1350}}, 0.012f);
        }
        blade(0.06, 0.06, 0.00, 1.37, 0.72, 0.39, 0.17, 0.15, 0.75f);
    }

    private void phoenix() {
        for (int i = 0; i < 9; i++) {
            double q = i / 8.0;
            double curl = Math.sin(q * Math.PI);
            double ox = 0.31 + 0.80 * q;
            double oy = 0.06 + 0.27 * curl;
            double oz = 0.10 + 0.37 * q;
            double tx = 0.49 + 1.53 * q;
            double ty = -0.86 + 0.86 * q + 0.95 * q * q;
            double tz = oz + 0.39;
            blade(ox, oy, oz, tx, ty, tz, 0.135 + 0.047 * curl, 0.085, 0.81f);
            // Smaller overlapping feather on top of each long one.
            blade(ox + 0.08, oy + 0.08, oz - 0.035, tx - 0.12, ty + 0.23, oz + 0.23, 0.070, 0.061, 0.89f);
        }
        blade(0.03, 0.08, 0.00, 1.21, 0.55, 0.37, 0.23, 0.19, 0.91f);
        spine(new double[][]{{0.16,0,0.05},{0.48,0.24,0.14},{0.91,0.31,0.30},{1.52,0.62,0.51},{2.03,0.95,0.77}}, 0.016f);
    }

    private void orrery(double now) {
        blade(0.03, 0.07, 0.01, 0.74, 0.42, 0.28, 0.18, 0.17, 0.87f); // central bearing
        for (int i = 0; i < 3; i++) {
            double radius = 0.92 - i * 0.21;
            double centerX = 1.07 + i * 0.075;
            double centerY = i * 0.17;
            double start = -1.47 + i * 0.37;
            double end = 1.48 + i * 0.37;
            class_243 prev = null;
            // 22 steps give 23 points and 22 segments. The width swells from 0.025 at the ends to
            // 0.043 at s = 11.
            for (int s = 0; s <= 22; s++) {
                double a = start + (end - start) * s / 22.0;
                double x = centerX + radius * Math.cos(a);
                double y = centerY + radius * Math.sin(a);
                double z = 0.32 + i * 0.075 + y * 0.12;
                class_243 cur = point(x, y, z);
                if (prev != null) {
                    float swell = 0.025f + 0.018f * (float) Math.sin(s * Math.PI / 22.0);
                    seg(prev, cur, swell * sz, swell * sz, Colors.fade(metal, alpha * 0.85f), Colors.fade(shine, alpha * 0.97f));
                }
                // Docks sit at fixed steps along each arc and bob with time, independently of the
                // flap.
                if (s == 3 || s == 10 || s == 19) {
                    double dock = 0.045 * Math.sin(now * 2.6 + s * 0.7);
                    blade(x - 0.09, y - 0.08 + dock, z, x + 0.09, y + 0.13 + dock, z + 0.03, 0.064, 0.083, 0.98f);
                }
                prev = cur;
            }
        }
    }

    private void alloy() {
        blade(0.03, 0.02, 0.00, 0.94, 0.69, 0.30, 0.24, 0.19, 0.90f); // mechanical root
        for (int i = 0; i < 5; i++) {
            double q = i / 4.0;
            double rx = 0.38 + 0.68 * q;
            double ry = 0.24 + 0.54 * q;
            double rz = 0.13 + 0.21 * q;
            double tx = 1.04 + 1.05 * q;
            double ty = -0.74 + 1.28 * q;
            double tz = 0.48 + 0.23 * q;
            blade(rx, ry, rz, tx, ty, tz, 0.154, 0.145, 0.76f);
            // Spine bent through a point 72% along the blade, with a glow sprite there.
            double hx = rx + (tx - rx) * 0.72;
            double hy = ry + (ty - ry) * 0.72;
            double hz = rz + (tz - rz) * 0.72;
            spine(new double[][]{{rx,ry,rz-0.09},{hx,hy,hz-0.075},{tx,ty,tz}}, 0.016f);
            if (glowK > 0) sprite(Sprite.GLOW, point(hx, hy, hz - 0.08), 0.105f * sz, Colors.fade(shine, glowK * alpha * 0.41f));
        }
    }

    /** A filled blade/feather from root to tip: an in-plane top and bottom edge point plus
     *  a front and back depth point, drawn as solid triangles on both sides, with a
     *  glowing edge from the front point to the tip. */
    private void blade(double x0, double y0, double z0, double x1, double y1, double z1,
                       double halfW, double halfT, float k) {
        class_243 a = local(x0, y0, z0), b = local(x1, y1, z1);
        // len is floored at 0.001 so a root and tip with equal x and y do not divide by zero.
        double dx = x1 - x0, dy = y1 - y0, len = Math.max(0.001, Math.hypot(dx, dy));
        // Perpendicular to the root-to-tip direction in the x/y plane, with length halfW.
        class_243 edge = local(-dy * halfW / len, dx * halfW / len, 0); // in-plane width
        class_243 mid = a.method_35590(b, 0.4);
        class_243 e0f = mid.method_1019(edge);
        class_243 e1f = a.method_35590(b, 0.61).method_1020(edge.method_1021(0.82));
        class_243 front = mid.method_1031(0, 0, -halfT), back = mid.method_1031(0, 0, halfT);

        int dark = Colors.fade(shadow, alpha * k);
        // This local shadows the metal field with its faded copy. this.metal is still the unfaded
        // tone.
        int metal = Colors.fade(this.metal, alpha * k);
        int light = Colors.fade(shine, alpha * k);
        class_243 a0 = point(a), b2 = point(b), e0f2 = point(e0f);
        class_243 e1f2 = point(e1f), fl = point(front), bk = point(back);

        // front faces
        triangle(a0, e0f2, fl, dark, metal, light);
        triangle(e0f2, b2, fl, metal, light, light);
        triangle(b2, e1f2, fl, light, metal, light);
        triangle(e1f2, a0, fl, metal, dark, light);

        // back faces
        triangle(a0, e0f2, bk, dark, metal, metal);
        triangle(e0f2, b2, bk, metal, light, metal);
        triangle(b2, e1f2, bk, light, dark, metal);
        triangle(e1f2, a0, bk, dark, dark, metal);

        if (glowK > 0) {
            int edgeColor = Colors.fade(shine, alpha * Math.min(1, glowK) * k * 0.54f);
            // The edge ribbon tapers from 0.010 at the front point to 0.003 at the tip.
            seg(fl, b2, 0.010f * sz, 0.003f * sz, Colors.fade(edgeColor, 0.60f), edgeColor);
        }
    }

    /** Membrane panel over a triangle: three triangles fanned around its centre, pushed
     *  slightly back in depth, shaded dark at the first corner and with a sheen centre. */
    private void membrane(class_243 a, class_243 b, class_243 c, float k) {
        // Centroid of the three corners, set 0.09 back in depth so the panel bows.
        class_243 depth = a.method_1019(b).method_1019(c).method_1021(1.0 / 3.0).method_1031(0, 0, 0.09);
        int dark = Colors.fade(shadow, alpha * k), leading = Colors.fade(metal, alpha * k),
                vein = Colors.fade(Colors.lerp(metal, shine, 0.37f), alpha * k);
        class_243 a0 = point(a), b0 = point(b), c0 = point(c), d0 = point(depth);
        triangle(a0, b0, d0, dark, leading, vein);
        triangle(b0, c0, d0, leading, leading, vein);
        triangle(c0, a0, d0, leading, dark, vein);
    }

    /** Single filled tri, emitted as a quad with a repeated last vertex. */
    private void triangle(class_243 a, class_243 b, class_243 c, int ac, int bc, int cc) { quad(a, b, c, c, ac, bc, cc, cc); }

    /**
     * Vertices are written relative to the camera in a, b, c, d order. triangle passes c twice, so
     * the last two vertices coincide.
     */
    private void quad(class_243 a, class_243 b, class_243 c, class_243 d, int ac, int bc, int cc, int dc) {
        fillVc.method_22912((float) (a.field_1352 - cam.field_1352), (float) (a.field_1351 - cam.field_1351), (float) (a.field_1350 - cam.field_1350)).method_39415(ac);
        fillVc.method_22912((float) (b.field_1352 - cam.field_1352), (float) (b.field_1351 - cam.field_1351), (float) (b.field_1350 - cam.field_1350)).method_39415(bc);
        fillVc.method_22912((float) (c.field_1352 - cam.field_1352), (float) (c.field_1351 - cam.field_1351), (float) (c.field_1350 - cam.field_1350)).method_39415(cc);
        fillVc.method_22912((float) (d.field_1352 - cam.field_1352), (float) (d.field_1351 - cam.field_1351), (float) (d.field_1350 - cam.field_1350)).method_39415(dc);
    }

    private void seg(class_243 a, class_243 b, float a0, float a1, int c0, int c1) {
        // Skipped when both end alphas are below 2 out of 255, which would be invisible.
        if ((c0 >>> 24) < 2 && (c1 >>> 24) < 2) return;
        WorldDraw.ribbonSegment(glowVc,
                (float) (a.field_1352 - cam.field_1352), (float) (a.field_1351 - cam.field_1351), (float) (a.field_1350 - cam.field_1350),
                (float) (b.field_1352 - cam.field_1352), (float) (b.field_1351 - cam.field_1351), (float) (b.field_1350 - cam.field_1350),
                a0, a1, c0, c1, 0, 1);
    }

    private void sprite(Sprite s, class_243 c, float size, int color) {
        // Same cutoff as seg: alpha below 2 draws nothing.
        if ((color >>> 24) < 2) return;
        WorldDraw.billboard(spriteVc, (float) (c.field_1352 - cam.field_1352), (float) (c.field_1351 - cam.field_1351), (float) (c.field_1350 - cam.field_1350),
                size, 0, s.u0(), s.v0(), s.u1(), s.v1(), color);
    }
}
