package com.lannevex.wifiVisuals.client.modules.camera;

import com.lannevex.wifiVisuals.client.compat.Gui;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.gui.Previewable;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Swing Animations — replaces the first-person arm swing with one of several procedural styles and
 * draws a live preview of the selected style.
 */
@Environment(EnvType.CLIENT)
public class SwingAnimations extends com.lannevex.wifiVisuals.client.core.module.Module implements Previewable {
    public static final String[] MODES = {
            "updown", "gentle", "smooth", "no_rotation", "cut",
            "thrust", "fan", "long_swing", "hammer", "drill",
            "spring", "sweep", "recoil", "wave", "tap", "vanilla"
    };

    public final ModeSetting style = add(new ModeSetting("style", "updown", MODES));
    public final NumberSetting strength = add(new NumberSetting("strength", 1.0, 0.3, 1.6, 0.05));
    public final NumberSetting speed = add(new NumberSetting("speed", 1.0, 0.4, 2.0, 0.05));
    public final BoolSetting noDip = add(new BoolSetting("no_dip", true));
    private static final float PI = 3.1415927f;

    public SwingAnimations() {
        super("swing_animations", Category.CAMERA, "sword");
    }

    @Override public String suffix() { return style.modeName(style.get()); }

    public static SwingAnimations active() {
        // Returns null while the module registry is absent or the module is disabled.
        var m = Wifi.modules() == null ? null : Wifi.modules().get(SwingAnimations.class);
        return m != null && m.isEnabled() ? m : null;
    }

    /** True while a custom style is replacing vanilla. */
    public static boolean replacing() {
        var m = active();
        return m != null && !m.style.is("vanilla");
    }

    // -------- pose builders (motion-driven, progress 0→1) --------

    private static float sin(float v) { return (float) Math.sin(v); }
    private static void rx(class_4587 m, float d) { m.method_22907(class_7833.field_40714.rotationDegrees(d)); }
    private static void ry(class_4587 m, float d) { m.method_22907(class_7833.field_40716.rotationDegrees(d)); }
    private static void rz(class_4587 m, float d) { m.method_22907(class_7833.field_40718.rotationDegrees(d)); }

    /**
     * Cubic ease. Both branches give 0.5 at t = 0.5, so the curve is continuous, running 0 → 0.5 →
     * 1.
     */
    private static float easeInOut(float t) { return t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2; }
    private static float easeOut(float t) { return 1 - (1 - t) * (1 - t) * (1 - t); }
    private static float easeIn(float t) { return t * t * t; }

    private static void vanilla(class_4587 m, int sign, float p, float tMul, float rMul) {
        // The square root front-loads the motion, so the sqrt-driven waves peak at p = 0.25.
        float sq = (float) Math.sqrt(p);
        m.method_46416(sign * -0.4f * sin(sq * PI) * tMul, 0.2f * sin(sq * PI * 2) * tMul, -0.2f * sin(p * PI) * tMul);
        float yawWave = sin(p * p * PI), rollWave = sin(sq * PI);
        ry(m, sign * (45 + yawWave * -20 * rMul));
        rz(m, sign * rollWave * -20 * rMul);
        rx(m, rollWave * -80 * rMul);
        ry(m, sign * -45);
    }

    // -------- model-space points --------

    // Handle point and handle-to-tip direction of the held item in model space; the drill style
    // spins around this axis.
    private static final Vector3f HANDLE = modelPoint(0.12f, 0.12f);
    private static final Vector3f BLADE_AXIS =
            modelPoint(0.9f, 0.9f).sub(modelPoint(0.12f, 0.12f)).normalize();

    private static Vector3f modelPoint(float u, float v) {
        // u and v span the 0..1 item square; centring and scaling maps them to -0.34..0.34.
        float x = (u - 0.5f) * 0.68f;
        float y = (v - 0.5f) * 0.68f;
        float z = 0;
        // Centre and scale by 0.68, rotate 25° about Z, then -90° about Y.
        float x1 = (float) (x * Math.cos(Math.toRadians(25)) - y * Math.sin(Math.toRadians(25)));
        float y1 = (float) (x * Math.sin(Math.toRadians(25)) + y * Math.cos(Math.toRadians(25)));
        float x2 = (float) (x1 * Math.cos(Math.toRadians(-90)) + z * Math.sin(Math.toRadians(-90)));
        float z2 = (float) (-x1 * Math.sin(Math.toRadians(-90)) + z * Math.cos(Math.toRadians(-90)));
        return new Vector3f(x2 + 0.070625f, y1 + 0.2f, z2 + 0.070625f);
    }

    // -------- custom styles as one procedural transform --------

    // Long-swing variants. Per pose: {startZ, endZ, startX, endX} degrees.
    private static final float[][] LONG = {
            {-60, 75, -20, -30},
            {-25, 115, -15, -35},
            {75, -55, -30, -20},
            {15, 15, 25, -95},
            {-90, 40, -40, -10}
    };
    private final int[] longVariant = new int[2];
    private final float[] lastP = {1, 1};
    private final Random random = new Random();

    private static void longSwing(class_4587 m, int sign, float p, float amount, int variant) {
        // floorMod keeps any int, negative ones included, inside 0..LONG.length-1.
        float[] v = LONG[Math.floorMod(variant, LONG.length)];
        // sp is 0 at p = 0 and p = 1, so every variant starts and ends at rest.
        float sp = sin(p * PI), e = easeInOut(p);
        m.method_46416(sign * -0.46f * sp * amount, 0.22f * sp * amount, -0.02f * sp * amount);
        rz(m, sign * (v[0] + (v[1] - v[0]) * e) * sp * amount);
        rx(m, (v[2] + (v[3] - v[2]) * e) * sp * amount);
    }


    /** Applies style {@code st} at progress p, scaled by amount; sign mirrors it for the other arm. */
    public static void transform(String st, class_4587 m, int sign, float p, float amount, int variant) {
        // The long swing is the only style that uses the variant, so it is handled before the
        // switch.
        if (st.equals("long_swing")) { longSwing(m, sign, p, amount, variant); return; }
        float sq = (float) Math.sqrt(p);
        // s1 peaks at p = 0.25 and s2 at p = 0.5. Both are 0 at the ends, so every style returns
        // to rest.
        float s1 = sin(sq * PI), s2 = sin(p * PI);
        switch (st) {
            case "updown" -> { // lifts up and slightly forward, then back
                m.method_46416(0, 0.2f * s1 * amount, -0.05f * s2 * amount);
            }
            case "gentle" -> vanilla(m, sign, p, 0.55f * amount, 0.45f * amount);
            case "smooth" -> vanilla(m, sign, easeInOut(p), amount, amount);
            case "no_rotation" -> { // translate-only sweep: the blade translates with the hand and never rolls
                m.method_46416(sign * -0.35f * s1 * amount, 0.16f * sin(sq * PI * 2) * amount, -0.18f * s2 * amount);
            }
            case "cut" -> { // pitches the blade forward and back
                m.method_46416(0, 0.06f * s1 * amount, -0.08f * s2 * amount);
                rx(m, -55 * s1 * amount);
            }
            case "thrust" -> { // stab forward, then pull back
                m.method_46416(sign * -0.04f * s1 * amount, 0.03f * s1 * amount, -0.3f * s1 * amount);
                rx(m, -8 * s1 * amount);
            }
            case "fan" -> { // wide sweep out to the side
                m.method_46416(sign * -0.14f * s1 * amount, 0.05f * s1 * amount, -0.05f * s2 * amount);
                rz(m, sign * 32 * s1 * amount);
                rx(m, -18 * s1 * amount);
            }
            case "hammer" -> { // fast snap up, heavy slam down through the hit, settle
                float r;
                // Three phases. r rises 0 → 1 by p = 0.28, drops 1 → -1 by p = 0.46, then eases -1
                // → 0 by p = 1.
                if (p < 0.28f) r = easeOut(p / 0.28f);
                else if (p < 0.46f) r = 1 - 2 * easeIn((p - 0.28f) / 0.18f);
                else r = -1 + easeInOut((p - 0.46f) / 0.54f);
                // The sign of r picks the pose: positive raises the blade, negative slams it down.
                if (r > 0) {
                    m.method_46416(sign * -0.04f * r * amount, 0.12f * r * amount, 0);
                    rz(m, sign * 12 * r * amount);
                    rx(m, 4 * r * amount);
                } else {
                    m.method_46416(0, 0.05f * r * amount, 0.1f * r * amount);
                    rx(m, 50 * r * amount);
                }
            }
            case "drill" -> { // full spin on the blade's own axis over a slight push-in
                float e = easeInOut(p);
                m.method_46416(0, 0.05f * s2 * amount, -0.06f * s2 * amount);
                // A full 360° turn about BLADE_AXIS through HANDLE. At p = 1 it lands back at the
                // start orientation. A fresh vector is passed, so BLADE_AXIS itself is never
                // handed out.
                m.method_49278(class_7833.method_46356(new Vector3f(BLADE_AXIS.x, BLADE_AXIS.y, BLADE_AXIS.z))
                        .rotationDegrees(sign * 360f * e), HANDLE.x, HANDLE.y, HANDLE.z);
            }
            case "spring" -> { // blade flicks up with a spring overshoot, sinking back as it decays
                // Three half-waves that decay to 0 at p = 1.
                float b = sin(p * PI * 3) * (1 - p);
                m.method_46416(0, 0.11f * b * amount, -0.03f * s2 * amount);
                // Stretches y and squashes x and z by the same b. With b = 0 the scale is exactly
                // 1.
                float st2 = 1 + 0.2f * b * amount, sq2 = 1 - 0.1f * b * amount;
                m.method_22905(sq2, st2, sq2);
            }
            case "sweep" -> { // wide sweep across with yaw, roll and pitch
                m.method_46416(sign * -0.3f * s1 * amount, 0.1f * s1 * amount - 0.04f * s2 * amount, -0.12f * s1 * amount);
                ry(m, sign * 18 * s1 * amount);
                rz(m, sign * 58 * s1 * amount);
                rx(m, -42 * s1 * amount);
            }
            case "recoil" -> { // snap up, then ease back down into place
                // k rises over the first 12% of the swing and falls over the remaining 88%.
                float k = p < 0.12f ? easeOut(p / 0.12f) : 1 - easeInOut((p - 0.12f) / 0.88f);
                m.method_46416(sign * -0.03f * k * amount, 0.09f * k * amount, 0);
                rx(m, 6 * k * amount);
                rz(m, sign * 10 * k * amount);
            }
            case "wave" -> { // the blade tip snakes side to side as it rises and sinks
                float w = sin(p * PI * 3) * (1 - p);
                m.method_46416(sign * -0.08f * w * amount, 0.05f * s2 * amount, -0.04f * s2 * amount);
                rz(m, sign * 18 * w * amount);
            }
            case "tap" -> { // quick short tap
                // The clamp finishes one half-sine by p ≈ 0.556 (1 / 1.8), and t stays 0 after
                // that.
                float t = sin(Math.min(1, p * 1.8f) * PI);
                m.method_46416(0, -0.03f * t * amount, -0.08f * t * amount);
                rx(m, -22 * t * amount);
            }
            default -> vanilla(m, sign, p, 1, 1);
        }
    }

    /**
     * Applies the selected style in place of the vanilla swing. Returns false for the "vanilla"
     * style, so the vanilla swing runs.
     */
    public boolean apply(float p, class_4587 m, int sign, class_1306 arm) {
        if (style.is("vanilla")) return false;
        // Each arm keeps its own last progress and long-swing variant.
        int h = arm == class_1306.field_6183 ? 0 : 1;
        // A new swing (progress snapped back) rolls a fresh look — never the same twice running.
        if (p < lastP[h] - 0.05f || (lastP[h] >= 0.999f && p < 0.5f)) {
            // Draws from LONG.length - 1 values and shifts up past the current one. The result is
            // uniform over the other variants. LONG needs at least 2 rows, or nextInt throws.
            int n = random.nextInt(LONG.length - 1);
            longVariant[h] = n >= longVariant[h] ? n + 1 : n;
        }
        lastP[h] = p;
        transform(style.get(), m, sign, p, strength.f(), longVariant[h]);
        return true;
    }

    /** Swing length in ticks, scaled by the speed setting; the long swing runs 1.4x longer. */
    public int swingDuration(int vanilla) {
        // Speed is at least 0.4, so the division is safe. For example, vanilla 6 at speed 1 with
        // long_swing gives round(8.4) = 8 ticks.
        float mul = 1f / speed.f();
        if (style.is("long_swing")) mul *= 1.4f;
        // Never shorter than 1 tick.
        return Math.max(1, Math.round(vanilla * mul));
    }

    /** When true, the equip/lower dip is skipped. */
    public static boolean blocksDip() {
        var a = active();
        return a != null && a.noDip.on();
    }

    // ================= Previewable =================

    private static final class_1799 PREVIEW = new class_1799(class_1802.field_8802);

    /** Pose matrix of the held item at progress p. */
    private static Matrix4f poseFor(String st, float p, float amount, int variant) {
        class_4587 m = new class_4587();
        m.method_46416(0.56f, -0.52f, -0.72f); // the hand's idle position
        transform(st, m, 1, p, amount, variant);
        return m.method_23760().method_23761();
    }

    private static float[] project(Matrix4f mat, float u, float v) {
        Vector3f q = mat.transformPosition(modelPoint(u, v));
        float z = Math.max(0.12f, -q.z); // guard against a swing passing behind the camera plane
        // Dividing by the clamped depth gives the perspective projection. The 0.12 floor caps the
        // magnification.
        return new float[] { q.x / z, q.y / z };
    }

    private float fitStrength = -1, fitMinX, fitMaxX, fitMinY, fitMaxY;

    /** Measures the projected bounds of every style and variant, once per strength value. */
    private void fit(float amount) {
        // fitStrength starts at -1, below the 0.3 minimum, so the first call always measures.
        if (Math.abs(amount - fitStrength) < 0.001f) return;
        fitStrength = amount;
        // The bounds start inverted, so the first projected point sets both the min and the max.
        fitMinX = fitMinY = Float.MAX_VALUE;
        fitMaxX = fitMaxY = -Float.MAX_VALUE;
        // Two near-corner points along the blade diagonal, plus two interior points.
        float[][] pts = {{0.06f, 0.06f}, {0.94f, 0.94f}, {0.2f, 0.45f}, {0.45f, 0.2f}};
        // The preview cycles through LONG.length variants, so fit the union of all of them.
        for (String md : MODES) for (int k = 0; k < 25 * LONG.length; k++) {
            // 25 samples per swing (p = 0, 1/24, …, 1) for each variant k / 25 = 0..4. That is 16
            // styles × 125 poses × 4 points = 8000 projections each time the strength changes.
            Matrix4f mat = poseFor(md, (k % 25) / 24f, amount, k / 25);
            for (float[] uv : pts) {
                float[] q = project(mat, uv[0], uv[1]);
                fitMinX = Math.min(fitMinX, q[0]); fitMaxX = Math.max(fitMaxX, q[0]);
                fitMinY = Math.min(fitMinY, q[1]); fitMaxY = Math.max(fitMaxY, q[1]);
            }
        }
    }

    public float previewHeight(float width) { return 96; }

    public void drawPreview(class_332 ctx, float x, float y, float w, float h) {
        String st = style.get();
        int c1 = Theme.accent(0), c2 = Theme.accent(0.5f);
        float amount = strength.f();
        fit(amount);
        Ui.gradV(ctx, x, y, w, h, 9, 0xFF1A2230, 0xFF10151D);
        Ui.stroke(ctx, x, y, w, h, 9, 1, 0x18FFFFFF);
        float ccx = x + w / 2, ccy = y + h / 2 + 4;
        Ui.rect(ctx, ccx - 3, ccy - 0.5f, 6, 1, 0, 0x50FFFFFF);
        Ui.rect(ctx, ccx - 0.5f, ccy - 3, 1, 6, 0, 0x50FFFFFF);
        Ui.text(ctx, Fonts.BOLD, Lang.get("wifi.ui.preview"), x + 8, y + 11, 6.2f, 0xFF8D99AA);
        Ui.textRight(ctx, Fonts.BOLD, style.modeName(st), x + w - 8, y + 8.5f, 6.2f, c1);

        // One swing, then a half-second rest.
        float swing = 0.34f / Math.max(0.3f, speed.f()) * (st.equals("long_swing") ? 1.4f : 1f);
        float period = swing + 0.5f;
        // The clock wraps every 100 s, so the cycle and variant can jump once at the wrap.
        float t = System.currentTimeMillis() % 100000 / 1000f % period;
        // Each cycle uses the next long-swing variant.
        int variant = (int) (System.currentTimeMillis() % 100000 / 1000f / period) % LONG.length;
        float progress = Math.min(1, t / swing);
        // During the rest the pose holds at progress 0.
        if (t > swing) progress = 0;

        // Fit the measured extents into the card — arc and dot use the same transform, always.
        float padX = 12, top = y + 18, bottom = y + h - 8;
        // The 0.01 floor avoids dividing by zero when nothing moves.
        float spanX = Math.max(0.01f, fitMaxX - fitMinX), spanY = Math.max(0.01f, fitMaxY - fitMinY);
        // One uniform scale, set by whichever axis is tighter, so the aspect ratio is kept.
        float f = Math.min((w - padX * 2) / spanX, (bottom - top) / spanY);
        // Projected y points up but screen y points down, so y is added here and subtracted at
        // each draw.
        float ox = x + w / 2 - (fitMinX + fitMaxX) / 2 * f, oy = (top + bottom) / 2 + (fitMinY + fitMaxY) / 2 * f;

        Ui.pushScissor(ctx, x, y, w, h);
        // Trail of the tip's recent positions.
        for (int k = 6; k >= 1; k--) {
            float prev = progress - k * 0.035f;
            // Trail points sit 0.035 progress apart. They are skipped before the swing reaches
            // them and during the rest.
            if (prev <= 0 || progress <= 0) continue;
            float[] q = project(poseFor(st, prev, amount, variant), 0.92f, 0.92f);
            // a runs from 1/7 (k = 6) to 6/7 (k = 1), so points nearer the tip are larger and
            // brighter.
            float a = 1 - k / 7f;
            Ui.circleGlow(ctx, ox + q[0] * f, oy - q[1] * f, 1.6f + 1.2f * a, 3f, Colors.withAlpha(Colors.lerp(c2, c1, a), 0.6f * a));
        }
        Matrix4f mat = poseFor(st, progress, amount, variant);
        // Quad corners: a = (0,1), b = (1,1), c = (0,0). The edges b−a and c−a span the item.
        float[] aPt = project(mat, 0, 1), bPt = project(mat, 1, 1), cPt = project(mat, 0, 0);
        float ax = ox + aPt[0] * f, ay = oy - aPt[1] * f;
        float bx = ox + bPt[0] * f, by = oy - bPt[1] * f;
        float cx = ox + cPt[0] * f, cy = oy - cPt[1] * f;
        float[] mid = project(mat, 0.5f, 0.5f);
        float len = (float) Math.hypot(bx - cx, by - cy); // item size on screen, so the highlight scales with it
        Ui.circleGlow(ctx, ox + mid[0] * f, oy - mid[1] * f, len * 0.22f, 10, Colors.withAlpha(c1, 0.22f));

        // 2D cross product of the two edges. Its magnitude is the quad area and its sign is the
        // winding.
        float det = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        // An area under 6% of len² counts as edge-on.
        if (Math.abs(det) < len * len * 0.06f) {
            // Edge-on: the item quad is too thin to draw, so lines stand in for blade and handle.
            float[] hd = project(mat, 0.1f, 0.1f), tp = project(mat, 0.92f, 0.92f);
            float hx = ox + hd[0] * f, hy = oy - hd[1] * f, tx = ox + tp[0] * f, ty = oy - tp[1] * f;
            Ui.line(ctx, hx, hy, tx, ty, 1.8f, 0xFFB8F3F0);
            Ui.line(ctx, hx, hy, hx + (tx - hx) * 0.22f, hy + (ty - hy) * 0.22f, 2.4f, 0xFF6B4A2E);
        } else if (Ui.alpha() > 0.5f) {
            Ui.push(ctx);
            // Map the 16px item square onto the projected quad; flip it when the quad is mirrored.
            Gui.multiply(ctx, (bx - ax) / 16f, (by - ay) / 16f, (cx - ax) / 16f, (cy - ay) / 16f, ax, ay);
            if (det < 0) Gui.multiply(ctx, 0, -1, -1, 0, 16, 16); // mirror for mirrored quads
            ctx.method_51427(PREVIEW, 0, 0);
            Ui.pop(ctx);
        }
        Ui.popScissor(ctx);
    }
}
