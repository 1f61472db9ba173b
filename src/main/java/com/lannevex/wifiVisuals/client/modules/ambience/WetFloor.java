package com.lannevex.wifiVisuals.client.modules.ambience;

import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Plays;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.render.post.PostFx;
import com.lannevex.wifiVisuals.client.render.world.SkyState;
import com.lannevex.wifiVisuals.client.render.world.fx.Scene;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_5636;

/**
 * Makes the floor under the player look wet: a mirror of the terrain for "mirror", or puddles
 * with ripples for "puddles".
 */
@Environment(EnvType.CLIENT)
public class WetFloor extends Module {

    // style
    public final ModeSetting style = add(new ModeSetting("style", "mirror", "mirror", "puddles"));
    public final BoolSetting reflectPlayers = add(new BoolSetting("reflect_players", true));
    public final NumberSetting reflection = add(new NumberSetting("reflection", 0.45, 0.1, 1.0, 0.01));
    public final ModeSetting when = add(new ModeSetting("when", "always", "always", "rain"));
    public final NumberSetting intensity = add(new NumberSetting("intensity", 0.8, 0.1, 1.0, 0.01));
    public final NumberSetting puddles = (NumberSetting) add(new NumberSetting("puddles", 0.65, 0.0, 1.0, 0.01)).visibleIf(() -> !mirrorStyle());
    public final NumberSetting ripples = add(new NumberSetting("ripples", 1.0, 0.0, 1.5, 0.01));
    public final NumberSetting gloss = add(new NumberSetting("gloss", 0.9, 0.0, 1.0, 0.01));
    public final BoolSetting stepRipples = add(new BoolSetting("step_ripples", true));

    // details
    public final NumberSetting distance =
            add((NumberSetting) new NumberSetting("distance", 96.0, 24.0, 256.0, 8.0).section("wifi.section.details"));
    public final ModeSetting quality = add(new ModeSetting("quality", "high", "low", "medium", "high"));

    /**
     * Slot count of the ripple ring buffer; the ninth ripple overwrites the oldest, and a landing
     * takes two slots at once.
     */
    private static final int MAX_RIPPLES = 8;

    @Environment(EnvType.CLIENT)
    private static final class Ripples {
        final double[] x = new double[MAX_RIPPLES];
        final double[] y = new double[MAX_RIPPLES];
        final double[] z = new double[MAX_RIPPLES];
        final double[] born = new double[MAX_RIPPLES];
        int next;
        /**
         * Starts true so the first tick after creation or enable is never read as a landing.
         */
        boolean wasOnGround = true;
        /**
         * Highest y reached since last on the ground; the landing check measures the drop from
         * this peak.
         */
        double fallFrom;
        double stepDistance;

        Ripples() {
            // -1000 puts unused slots far past the 3-second window, so ripple() reports them with
            // age -1.
            Arrays.fill(born, -1000.0);
        }
    }

    private final Scene.Local<Ripples> ripplesOf = Scene.local(Ripples::new);

    /** Ease of the wetness target; -1 means "jump to target next frame" (re-enable). */
    private float wetness;
    private float rain;
    /** Ease of the mirror <-> puddles blend, so a style toggle doesn't snap. */
    private float mirror = -1.0f;

    public WetFloor() {
        super("wet_floor", Category.AMBIENCE, "drop");
    }

    /** Shows the active style. */
    @Override
    public String suffix() {
        return style.modeName(style.get());
    }

    @Override
    public void onEnable() {
        // The -1 sentinels make update() jump straight to the targets on its next call instead of
        // easing in from stale values.
        wetness = -1.0f;
        rain = 0.0f;
        mirror = -1.0f;
        Ripples r = ripplesOf.get();
        Arrays.fill(r.born, -1000.0);
        r.wasOnGround = true;
        r.stepDistance = 0.0;
        PostFx.retry();
    }

    public boolean mirrorStyle() {
        return style.is("mirror");
    }

    public float mirror() {
        // Hides the -1 sentinel before the first update().
        return Math.max(0.0f, mirror);
    }

    @Override
    public Play preview() {
        return Plays.walk(this);
    }

    // Step ripples

    /** Samples the local player's foot contact, so puddles ripple when you actually walk. */
    @Override
    public void onTick() {
        class_1657 p = Stage.self();
        if (p == null) return;
        Ripples r = ripplesOf.get();

        boolean onGround = p.method_24828();
        if (!onGround) r.fallFrom = Math.max(r.fallFrom, p.method_23318());

        if (stepRipples.on()) {
            // A landing needs a drop of more than 0.4 from the peak; smaller hops fall through to
            // the walking branch.
            if (onGround && !r.wasOnGround && r.fallFrom - p.method_23318() > 0.4) {
                // Landing: two staggered ripples
                addRipple(p.method_23317(), p.method_23318(), p.method_23321(), 0.0);
                // Born 0.18 later, so ripple() reports it as -1 until then and the second ring
                // trails the first.
                addRipple(p.method_23317(), p.method_23318(), p.method_23321(), 0.18);
            } else if (onGround && !p.method_7325()) {
                // Walking: a ripple every step, sneaking steps are further apart
                double dx = p.method_23317() - Mc.lastX(p), dz = p.method_23321() - Mc.lastZ(p);
                // Only horizontal movement since the last tick counts, and only while on the
                // ground.
                r.stepDistance += Math.sqrt(dx * dx + dz * dz);
                // One ripple per 0.9 of horizontal travel, or per 1.4 when method_5715 is true.
                if (r.stepDistance > (p.method_5715() ? 1.4 : 0.9)) {
                    r.stepDistance = 0.0;
                    addRipple(p.method_23317(), p.method_23318(), p.method_23321(), 0.0);
                }
            }
        }
        // Must run after the landing check; resetting the peak earlier would make every drop read
        // as zero.
        if (onGround) r.fallFrom = p.method_23318();
        r.wasOnGround = onGround;
    }

    private void addRipple(double x, double y, double z, double delay) {
        Ripples r = ripplesOf.get();
        int i = r.next;
        // Round-robin slot; next is never reset, so the ring keeps rotating across enables.
        r.next = (r.next + 1) % MAX_RIPPLES;
        r.x[i] = x;
        r.y[i] = y;
        r.z[i] = z;
        r.born[i] = Frame.time() + delay; // future birth = staggered spread
    }

    // Wetness

    public void update(float tickDelta) {
        if (Scene.preview()) return;

        class_310 mc = class_310.method_1551();
        // Non-finite guards: one NaN would otherwise stick in the eased values.
        float targetRain = mc.field_1687 == null ? 0.0f : mc.field_1687.method_8430(tickDelta);
        rain = targetRain;
        if (!Float.isFinite(rain)) rain = 0.0f;

        float mirrorTarget = mirrorStyle() ? 1.0f : 0.0f;
        if (!Float.isFinite(mirror)) mirror = -1.0f;
        // Exponential ease with rate 4: once Frame.delta() totals 0.25, about 63% (1 - e^-1) of
        // the gap is closed, whatever the frame rate.
        mirror = mirror < 0.0f ? mirrorTarget
                : mirror + (mirrorTarget - mirror) * (1.0f - (float) Math.exp(-4.0f * Frame.delta()));

        // "always" keeps floors wet without rain; the mirror style is wetter
        float base = when.is("always") ? 0.55f + 0.45f * mirror : 0.0f;
        // Example: puddles under "always" (base 0.55), rain 0.5, intensity 0.8 gives (0.55 + 0.45
        // × 0.5) × 0.8 = 0.62. Under "rain" the base is 0, so the target is rain × intensity.
        float target = (base + (1.0f - base) * targetRain) * intensity.f();

        if (!Float.isFinite(wetness)) wetness = 0.0f; // a NaN must not seed the ease
        if (wetness < 0.0f) wetness = target;
        else {
            // Wets quickly, dries slowly
            float speed = target > wetness ? 0.45f : 0.05f;
            // Rates 0.45 and 0.05 give time constants of about 2.2 and 20 units of Frame.delta(),
            // so drying takes nine times longer.
            wetness += (target - wetness) * (1.0f - (float) Math.exp(-speed * Frame.delta()));
        }
        // The clamp also removes the -1 sentinel, so wetness stays in 0..1 after the first update.
        wetness = Math.max(0.0f, Math.min(1.0f, wetness));
    }

    /** Whether the effect draws this frame. */
    public boolean shouldRender() {
        class_310 mc = class_310.method_1551();
        if (!isEnabled() || mc.field_1687 == null || mc.field_1773 == null) return false;
        if (mc.field_1773.method_19418().method_19334() != class_5636.field_27888) return false;
        // Under "always" it draws even when wetness has eased to zero; otherwise anything below
        // 0.003 is skipped.
        return wetness > 0.003f || when.is("always");
    }

    public float wetness() {
        // The preview skips update(), so it shows the steady "always" level without rain: 1.0 or
        // 0.55, times intensity.
        if (Scene.preview()) return (mirrorStyle() ? 1.0f : 0.55f) * intensity.f();
        return Math.max(0.0f, wetness);
    }

    public float rain() {
        return rain;
    }

    /** Ray-march step count for the chosen quality. */
    public int steps() {
        // Any mode other than "low" or "medium" gets the high count of 46.
        return quality.is("low") ? 18 : quality.is("medium") ? 30 : 46;
    }

    /**
     * One ripple as {@code {x, y, z, age}} — world position relative to {@code camera}, age in
     * seconds. Ripples not yet born or older than 3 seconds get age -1.
     */
    public void ripple(int i, class_243 camera, float[] out) {
        Ripples r = ripplesOf.get();
        double age = Frame.time() - r.born[i];
        out[0] = (float) (r.x[i] - camera.field_1352);
        out[1] = (float) (r.y[i] - camera.field_1351);
        out[2] = (float) (r.z[i] - camera.field_1350);
        // Delayed ripples have a future birth time, so their negative age also maps to -1.
        out[3] = age < 0.0 || age > 3.0 ? -1.0f : (float) age;
    }

    public static int maxRipples() {
        return MAX_RIPPLES;
    }

    /** Sky colour the floor reflects, blended toward CustomSky's reflection colour when that module is on. */
    public static float[] reflectedSky() {
        // The preview uses a fixed colour instead of SkyState.
        if (Scene.preview()) return new float[]{0.20392157f, 0.27450982f, 0.43137255f};

        CustomSky sky = Wifi.modules() == null ? null : Wifi.modules().get(CustomSky.class);
        int c = SkyState.skyColor;
        float r = Colors.red(c) / 255.0f;
        float g = Colors.green(c) / 255.0f;
        float b = Colors.blue(c) / 255.0f;
        if (sky != null && sky.isEnabled()) {
            float k = sky.blend();
            float[] s = sky.reflectionColor();
            // k is the blend: 0 keeps SkyState's colour, 1 takes the reflection colour fully.
            r += (s[0] - r) * k;
            g += (s[1] - g) * k;
            b += (s[2] - b) * k;
        }
        return new float[]{r, g, b};
    }
}
