/*
 * A toggleable module that supplies replacement time-of-day ticks, rain and thunder levels and a
 * sky tint, and draws an interactive preview panel. The constructor keeps the newest instance in a
 * static field, which the class_1937 mixin reads through get() and active(). The override methods
 * take the vanilla values and return replacements, keeping cycle and weather-blend state between
 * calls, with -1 meaning unset. drawPreview paints the panel and records the hit rectangles of the
 * time bar, quick-time chips and weather buttons. mouseClicked tests those rectangles, so no click
 * registers before the first draw.
 */
package com.lannevex.wifiVisuals.client.modules.ambience;

import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Easing;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.gui.Previewable;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.time.LocalTime;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public class Ambience extends Module implements Previewable {

    /**
     * Null until a module is constructed; active() checks for that case.
     */
    private static Ambience instance;

    public final ModeSetting time = add((ModeSetting) new ModeSetting("time", "custom", "vanilla", "custom", "cycle", "real")
        .section("wifi.section.time"));
    /**
     * Shown as a clock through formatTime, so the default 13000 reads 19:00.
     */
    public final NumberSetting timeOfDay = (NumberSetting) add(new NumberSetting("time_of_day", 13000, 0, 23999, 50) {
        @Override public String format() { return formatTime((long) d()); }
    }).visibleIf(() -> mode("custom"));
    /**
     * Used as a multiplier in timeOverride: at 20, cycle time advances 20 * 20 = 400 ticks per
     * unit of Frame.time.
     */
    public final NumberSetting cycleSpeed = (NumberSetting) add(new NumberSetting("cycle_speed", 20, 1, 200, 1)
        .unit("x")).visibleIf(() -> mode("cycle"));

    public final ModeSetting weather = add((ModeSetting) new ModeSetting("weather", "vanilla", "vanilla", "clear", "rain", "thunder")
        .section("wifi.section.weather"));

    public final BoolSetting skyTint = add((BoolSetting) new BoolSetting("sky_tint", true).section("wifi.section.colors"));
    public final ColorSetting skyColor = (ColorSetting) add(new ColorSetting("sky_color", 0xFF6F7DFF, true)).visibleIf(() -> skyTint.on());
    public final NumberSetting skyStrength = (NumberSetting) add(new NumberSetting("sky_strength", 0.45, 0, 1, 0.01)).visibleIf(() -> skyTint.on());

    /**
     * -1 marks the cycle as unseeded, so the next cycle-mode call starts from the vanilla time.
     */
    private double cycleTime = -1, cycleStamp = -1;
    /**
     * -1 marks the blend as unseeded; rainOverride then restarts from the vanilla rain value, and
     * thunderOverride's max turns it into 0.
     */
    private float weatherBlend = -1;
    private double weatherStamp = -1;

    public Ambience() {
        super("ambience", Category.AMBIENCE, "clock");
        instance = this;
    }

    private boolean mode(String m) {
        return time.is(m);
    }

    public static Ambience get() {
        return instance;
    }

    public static boolean active() {
        return instance != null && instance.isEnabled();
    }

    @Override
    public String suffix() {
        // In vanilla mode none of these checks match and the suffix is null.
        if (time.is("custom")) return formatTime((long) timeOfDay.d());
        if (time.is("real")) return formatTime(realTime());
        if (time.is("cycle")) return Lang.get("wifi.mode.cycle");
        return null;
    }

    // Converts world ticks to a clock string; tick 0 is 06:00.
    private static String formatTime(long t) {
        // floorMod folds negative counts into 0..23999, so -1000 becomes 23000, which shows as
        // 05:00.
        t = Math.floorMod(t, 24000L);
        long hours = (t / 1000 + 6) % 24;
        // 1000 ticks make one hour, so 13500 gives 19:30.
        long minutes = (t % 1000) * 60 / 1000;
        return String.format("%02d:%02d", hours, minutes);
    }

    private static long realTime() {
        LocalTime now = LocalTime.now();
        // Fractional hours are shifted by six because tick 0 is 06:00. For example, 14:30 gives
        // 8500, and 03:00 gives -3000, which wraps to 21000.
        double h = now.getHour() + now.getMinute() / 60.0 + now.getSecond() / 3600.0;
        return Math.floorMod(Math.round((h - 6.0) * 1000), 24000L);
    }

    public long timeOverride(long vanilla) {
        if (time.is("custom")) return (long) timeOfDay.d();
        if (time.is("real")) return realTime();
        if (time.is("cycle")) {
            double now = Frame.time();
            if (cycleTime < 0) {
                cycleTime = vanilla;
                cycleStamp = now;
            }
            // The elapsed time is floored at 0 so the count never runs backward. With speed 20 and
            // 0.05 elapsed, the cycle gains 0.05 * 20 * 20 = 20 ticks.
            cycleTime += Math.max(0.0, now - cycleStamp) * 20.0 * cycleSpeed.d();
            cycleStamp = now;
            return (long) cycleTime;
        }
        // Only modes other than custom, real and cycle reach this line. So switching from cycle to
        // custom keeps cycleTime, and a return to cycle resumes from that value.
        cycleTime = -1;
        return vanilla;
    }

    public float rainOverride(float vanilla) {
        if (weather.is("vanilla")) {
            // Resetting here makes the next forced weather blend start from whatever vanilla rain
            // is at that moment.
            weatherBlend = -1;
            return vanilla;
        }
        float target = weather.is("clear") ? 0f : 1f;
        double now = Frame.time();
        if (weatherBlend < 0) {
            weatherBlend = vanilla;
            weatherStamp = now;
        }
        // dt is clamped to [0, 0.25], so even after a long pause a single call covers at most 0.25
        // * 0.8 = 0.2 of the remaining gap.
        float dt = (float) Math.max(0, Math.min(0.25, now - weatherStamp));
        weatherStamp = now;
        // The blend moves toward the target exponentially: from 0 toward 1 with dt 0.1 it becomes
        // 0.08.
        weatherBlend += (target - weatherBlend) * Math.min(1f, dt * 0.8f);
        return weatherBlend;
    }

    public float thunderOverride(float vanilla) {
        if (weather.is("vanilla")) return vanilla;
        // Thunder follows the rain blend only in thunder mode. In clear and rain modes it drops to
        // 0 at once, while rain fades gradually.
        return weather.is("thunder") ? Math.max(0f, weatherBlend) : 0f;
    }

    public int tintSky(int vanilla) {
        if (!skyTint.on()) return vanilla;
        // The OR sets the alpha byte to full before blending by skyStrength.
        return Colors.lerp(vanilla, 0xFF000000 | skyColor.color(0.2f), skyStrength.f());
    }

    /**
     * Each hit rectangle is stored as x, y, width, height; drawPreview writes them and
     * mouseClicked reads them.
     */
    private final float[] bar = new float[4];
    private final float[][] quick = new float[4][4];
    private final float[][] weatherBtn = new float[4][4];
    /**
     * In tick order these are 05:00, 12:00, 18:00 and 00:00, matched by index with QUICK_KEYS.
     */
    private static final long[] QUICK_TIMES = {23000, 6000, 12000, 18000};
    private static final String[] QUICK_KEYS = {"wifi.ui.time.dawn", "wifi.ui.time.noon", "wifi.ui.time.dusk", "wifi.ui.time.midnight"};
    /**
     * Indexes line up with WEATHER_ICONS and with the weather mode names that mouseClicked sets.
     */
    private static final String[] WEATHERS = {"vanilla", "clear", "rain", "thunder"};
    private static final String[] WEATHER_ICONS = {"refresh", "sun", "rain", "bolt"};

    @Override
    public float previewHeight(float width) {
        return 124;
    }

    private long shownTime() {
        // Without mc.field_1687 the preview falls back to 6000, which shows as 12:00.
        long world = mc.field_1687 != null ? mc.field_1687.method_8532() : 6000;
        long t = switch (time.get()) {
            case "custom" -> (long) timeOfDay.d();
            case "real" -> realTime();
            // If timeOverride has not seeded the cycle yet, the preview derives a time from
            // Frame.time alone.
            case "cycle" -> cycleTime >= 0 ? (long) cycleTime : (long) (Frame.time() * 20 * cycleSpeed.d());
            default -> world;
        };
        return Math.floorMod(t, 24000L);
    }

    private float shownRain() {
        return switch (weather.get()) {
            case "clear" -> 0f;
            case "thunder", "rain" -> 1f;
            default -> mc.field_1687 != null ? mc.field_1687.method_8430(1f) : 0f;
        };
    }

    private boolean shownThunder() {
        if (weather.is("thunder")) return true;
        // In vanilla mode the thunder preview switches on once method_8478 exceeds 0.5.
        return weather.is("vanilla") && mc.field_1687 != null && mc.field_1687.method_8478(1f) > 0.5f;
    }

    @Override
    public void drawPreview(class_332 ctx, float x, float y, float w, float h) {
        double now = Frame.time();
        long t = shownTime();
        float rain = shownRain();
        boolean thunder = shownThunder();
        float barH = 26;
        // Sky height left after the 26-pixel bar and a 4-pixel gap: with the fixed 124 height this
        // is 94.
        float sh = h - barH - 4;

        // Tick 6000 maps to π/2, so elev is 1 at 12:00 and -1 at 18000 (00:00).
        double ang = (t / 24000.0) * Math.PI * 2;
        float elev = (float) Math.sin(ang);
        // day ramps from 0 at elev -0.18 up to 1 at elev 0.24.
        float day = Easing.smooth(Easing.clamp01((elev + 0.18f) / 0.42f));
        // A bell curve peaking at 1 when elev is 0 (ticks 0 and 12000), down to about 0.37 at
        // |elev| = 0.22.
        float twilight = (float) Math.exp(-(elev / 0.22f) * (elev / 0.22f));

        int top = Colors.lerp(0xFF04060F, 0xFF3B6FD8, day);
        int bottom = Colors.lerp(0xFF0F1630, 0xFF9CC6F5, day);
        bottom = Colors.lerp(bottom, 0xFFFF8A4C, twilight * 0.75f);
        top = Colors.lerp(top, 0xFF5A3C8A, twilight * 0.35f);
        if (skyTint.on()) {
            int tint = 0xFF000000 | skyColor.color(0.2f);
            top = Colors.lerp(top, tint, skyStrength.f() * 0.6f * (0.3f + 0.7f * day));
            bottom = Colors.lerp(bottom, tint, skyStrength.f() * 0.35f * (0.3f + 0.7f * day));
        }
        int grey = Colors.lerp(0xFF161A22, 0xFF6B7380, day);
        // Rain grey is blended after the twilight and tint steps, so heavy rain overrides them.
        top = Colors.lerp(top, grey, rain * 0.75f);
        bottom = Colors.lerp(bottom, Colors.brightness(grey, 1.25f), rain * 0.7f);

        // Everything up to popScissor is clipped to the sky area, including the quick-time chips.
        Ui.pushScissor(ctx, x, y, w, sh);
        Ui.gradV(ctx, x, y, w, sh, 0, top, bottom);

        float starA = (1f - day) * (1f - rain);
        if (starA > 0.02f) {
            for (int i = 0; i < 46; i++) {
                // Fixed hash seeds keep every star in the same place each frame; only the twinkle
                // depends on time.
                float sx = x + hash(i, 1) * w;
                float sy = y + hash(i, 2) * sh * 0.75f;
                float tw = 0.55f + 0.45f * (float) Math.sin(now * (1.5 + hash(i, 3) * 2) + i);
                float r = 0.35f + hash(i, 4) * 0.55f;
                Ui.circle(ctx, sx, sy, r, Colors.withAlpha(0xFFFFFF, starA * tw * 0.9f));
            }
        }

        float cx = x + w / 2f;
        float horizon = y + sh - 14;
        float rx = w * 0.42f, ry = sh - 22;
        // Sun and moon sit at opposite points of one ellipse. At tick 0 the sun is at the left
        // horizon, and at 6000 it is at the top.
        float sunX = cx - (float) Math.cos(ang) * rx;
        float sunY = horizon - (float) Math.sin(ang) * ry;
        float moonX = cx + (float) Math.cos(ang) * rx;
        float moonY = horizon + (float) Math.sin(ang) * ry;

        // 25 dots trace the upper half of that ellipse from the left horizon to the right.
        for (int i = 0; i <= 24; i++) {
            double a = i / 24.0 * Math.PI;
            float ax = cx - (float) Math.cos(a) * rx, ay = horizon - (float) Math.sin(a) * ry;
            Ui.circle(ctx, ax, ay, 0.45f, 0x22FFFFFF);
        }

        float clouded = 1f - rain * 0.7f;
        // The sun is drawn only while it is above, or at most 6 pixels below, the horizon line.
        if (sunY < horizon + 6) {
            int sunC = Colors.lerp(0xFFFFE9A8, 0xFFFF9A4C, twilight);
            Ui.circleGlow(ctx, sunX, sunY, 6, 26, Colors.withAlpha(sunC, 0.35f * clouded));
            Ui.circle(ctx, sunX, sunY, 5.5f, Colors.withAlpha(sunC, clouded));
        }
        if (moonY < horizon + 6) {
            Ui.circleGlow(ctx, moonX, moonY, 4, 16, Colors.withAlpha(0xFFCFE0FF, 0.25f * clouded));
            Ui.circle(ctx, moonX, moonY, 4.5f, Colors.withAlpha(0xFFEAF0FF, clouded));
            // A disk in the sky colour, offset over the moon, leaves a crescent.
            Ui.circle(ctx, moonX + 1.8f, moonY - 1.2f, 3.9f, Colors.withAlpha(Colors.lerp(top, bottom, 0.4f), clouded));
        }

        // Four clouds in clear weather, rising to nine at full rain.
        int clouds = 4 + Math.round(rain * 5);
        for (int i = 0; i < clouds; i++) {
            float speed = 3 + hash(i, 7) * 4;
            // Positions wrap over w + 60 and shift by -30, so clouds enter and leave 30 pixels
            // beyond either edge.
            float cxw = (float) ((hash(i, 5) * (w + 60) + now * speed) % (w + 60)) - 30;
            float cyw = y + 8 + hash(i, 6) * sh * 0.45f;
            float s = 6 + hash(i, 8) * 7;
            int cc = Colors.lerp(Colors.lerp(0xFF2A3148, 0xFFF4F7FF, day), Colors.lerp(0xFF1A1E27, 0xFF8A919C, day), rain);
            // Clouds past the first four are given zero alpha unless rain exceeds 0.3.
            float ca = (0.55f + 0.35f * rain) * (rain > 0.3f || i < 4 ? 1f : 0f);
            for (int k = 0; k < 3; k++) {
                float ox = x + cxw + k * s * 0.8f;
                float oy = cyw + (k == 1 ? -s * 0.35f : 0);
                Ui.circle(ctx, ox, oy, s * (k == 1 ? 0.75f : 0.55f), Colors.withAlpha(cc, ca));
            }
        }

        int hillFar = Colors.lerp(0xFF0B1220, 0xFF4E8A55, day * (1f - rain * 0.4f));
        int hillNear = Colors.lerp(0xFF070B14, 0xFF3A7040, day * (1f - rain * 0.4f));
        // Large circles centred below the horizon show only their tops inside the clipped area.
        Ui.circle(ctx, x + w * 0.2f, horizon + 52, 60, hillFar);
        Ui.circle(ctx, x + w * 0.78f, horizon + 58, 68, hillFar);
        Ui.circle(ctx, x + w * 0.5f, horizon + 78, 84, hillNear);

        if (rain > 0.05f) {
            int drops = Math.round(70 * rain);
            for (int i = 0; i < drops; i++) {
                // Each drop has a repeating fall phase in [0, 1) with its own speed and offset.
                float fall = (float) ((hash(i, 11) + now * (1.4 + hash(i, 12) * 0.6)) % 1.0);
                float dx = x + hash(i, 13) * (w + 20) - 10 + fall * 6;
                float dy = y + fall * (sh + 10) - 8;
                Ui.line(ctx, dx, dy, dx + 1.6f, dy + 6, 0.6f, Colors.withAlpha(0xFFCFE0F5, 0.55f * rain));
            }
        }

        if (thunder) {
            // Time is cut into 2.6-long slots. A slot flashes when its hash exceeds 0.35, for its
            // first 0.35, and the flash fades linearly from 1 to 0.
            double slot = Math.floor(now / 2.6);
            float since = (float) (now - slot * 2.6);
            if (hash((int) slot, 21) > 0.35f && since < 0.35f) {
                float flash = 1f - since / 0.35f;
                Ui.rect(ctx, x, y, w, sh, 0, Colors.withAlpha(0xFFFFFFFF, 0.35f * flash));
                float bx = x + w * (0.2f + hash((int) slot, 22) * 0.6f), by = y;
                // The bolt is six segments, each dropping sh * 0.13 with up to 7 pixels of
                // sideways jitter.
                for (int k = 0; k < 6; k++) {
                    float nx = bx + (hash((int) slot * 7 + k, 23) - 0.5f) * 14f, ny = by + sh * 0.13f;
                    Ui.line(ctx, bx, by, nx, ny, 1.4f, Colors.withAlpha(0xFFE9EEFF, flash));
                    bx = nx;
                    by = ny;
                }
            }
        }

        Ui.textMid(ctx, Fonts.BOLD, formatTime(t), x + 8, y + 12, 11, 0xFFFFFFFF);
        String how = switch (time.get()) {
            case "custom" -> Lang.get("wifi.ui.time.custom");
            case "cycle" -> Lang.get("wifi.mode.cycle") + " · " + cycleSpeed.format();
            case "real" -> Lang.get("wifi.ui.time.real");
            default -> Lang.get("wifi.ui.time.game");
        };
        Ui.textMid(ctx, Fonts.REGULAR, how, x + 8, y + 24, 5.6f, 0xCCFFFFFF);

        float qx = x + w - 6;
        // Chips are laid out right to left from x + w - 6, so index 0 ends up leftmost.
        for (int i = QUICK_TIMES.length - 1; i >= 0; i--) {
            String label = Lang.get(QUICK_KEYS[i]);
            float qw = Ui.width(Fonts.BOLD, label, 5.4f) + 9;
            qx -= qw;
            // A chip is highlighted only in custom mode with timeOfDay within 1 tick of its
            // preset.
            boolean on = time.is("custom") && Math.abs(timeOfDay.d() - QUICK_TIMES[i]) < 1;
            Ui.rect(ctx, qx, y + 5, qw, 11, 5.5f, on ? 0xE6FFFFFF : 0x66101624);
            Ui.textCenter(ctx, Fonts.BOLD, label, qx + qw / 2, y + 10.5f, 5.4f, on ? 0xFF101624 : 0xFFFFFFFF);
            quick[i][0] = qx;
            quick[i][1] = y + 5;
            quick[i][2] = qw;
            quick[i][3] = 11;
            qx -= 3;
        }

        Ui.popScissor(ctx);

        // bw leaves 78 pixels for four 15-pixel weather buttons spaced 17 apart, so the last
        // button ends 6 pixels from the right edge.
        float by = y + sh + 4, bh = barH, bw = w - 68 - 10, bx = x;
        Ui.rect(ctx, bx, by, bw, bh, 6, 0x40000000);
        float tx = bx + 6, tw = bw - 12, ty = by + 7, th = 6;
        int[] stops = {0xFF0A1024, 0xFF0A1024, 0xFFFF9A5C, 0xFF7FB6F2, 0xFF7FB6F2, 0xFFFF8A4C, 0xFF0A1024, 0xFF0A1024};
        // Fractions along the track for each colour stop, measured from 00:00 at the left edge.
        float[] at = {0, 0.2f, 0.26f, 0.33f, 0.7f, 0.77f, 0.83f, 1};
        for (int i = 0; i < stops.length - 1; i++) {
            float x0 = tx + tw * at[i], x1 = tx + tw * at[i + 1];
            Ui.gradH(ctx, x0, ty, x1 - x0, th, 0, stops[i], stops[i + 1]);
        }
        Ui.stroke(ctx, tx, ty, tw, th, 2, 1, 0x30FFFFFF);
        for (int hr = 0; hr <= 24; hr += 6) {
            float hx = tx + tw * hr / 24f;
            Ui.rect(ctx, hx - 0.3f, ty + th + 1, 0.6f, 2, 0, 0x60FFFFFF);
            Ui.textCenter(ctx, Fonts.REGULAR, (hr % 24) + ":00", Math.max(tx + 6, Math.min(tx + tw - 6, hx)), ty + th + 7, 4.4f, 0x99FFFFFF);
        }
        // Tick 0 gives hour 6, which puts the marker a quarter of the way along the track.
        float hour = (t / 1000f + 6) % 24;
        float mx = tx + tw * hour / 24f;
        Ui.circleGlow(ctx, mx, ty + th / 2, 3, 6, 0x66FFFFFF);
        Ui.circle(ctx, mx, ty + th / 2, 3.2f, 0xFFFFFFFF);
        // Stores the track's x and width but the whole bar row's y and height, so clicks anywhere
        // in the row's height count.
        bar[0] = tx;
        bar[1] = by;
        bar[2] = tw;
        bar[3] = bh;

        float wx = bx + bw + 6;
        for (int i = 0; i < WEATHERS.length; i++) {
            boolean on = weather.is(WEATHERS[i]);
            float ex = wx + i * 17;
            Ui.rect(ctx, ex, by + 4, 15, 18, 5, on ? 0xE6FFFFFF : 0x40000000);
            Ui.icon(ctx, WEATHER_ICONS[i], ex + 3.5f, by + 9, 8, on ? 0xFF101624 : 0xCCFFFFFF);
            weatherBtn[i][0] = ex;
            weatherBtn[i][1] = by + 4;
            weatherBtn[i][2] = 15;
            weatherBtn[i][3] = 18;
        }
    }

    @Override
    public boolean mouseClicked(float mx, float my) {
        if (inside(bar, mx, my, 2)) {
            // The bar starts at midnight (tick 18000), so shift the clicked fraction accordingly.
            float k = Easing.clamp01((mx - bar[0]) / Math.max(1, bar[2]));
            // A click in the middle gives k 0.5, so 12000 + 18000 = 30000 wraps to 6000 (12:00)
            // and is then rounded to a multiple of 50.
            long ticks = Math.floorMod(Math.round(k * 24000) + 18000L, 24000L);
            timeOfDay.set(Math.round(ticks / 50.0) * 50);
            time.set("custom");
            return true;
        }
        for (int i = 0; i < quick.length; i++) {
            if (inside(quick[i], mx, my, 1)) {
                timeOfDay.set(QUICK_TIMES[i]);
                time.set("custom");
                return true;
            }
        }
        for (int i = 0; i < weatherBtn.length; i++) {
            if (inside(weatherBtn[i], mx, my, 1)) {
                weather.set(WEATHERS[i]);
                return true;
            }
        }
        return false;
    }

    private static boolean inside(float[] r, float mx, float my, float pad) {
        // Checking width > 0 rejects rectangles that have not been drawn yet and are still all
        // zero.
        return r[2] > 0 && mx >= r[0] - pad && mx <= r[0] + r[2] + pad && my >= r[1] - pad && my <= r[1] + r[3] + pad;
    }

    // Deterministic integer hash mapped to [0, 1).
    private static float hash(int a, int b) {
        // Int multiplications wrap on overflow. Only the top 24 bits are kept, giving 2^24 evenly
        // spaced values.
        int h = a * 668265261 ^ b * 374761393;
        h = h ^ (h >>> 15);
        h = h * -2048144789;
        h = h ^ (h >>> 13);
        h = h * -1028477387;
        h = h ^ (h >>> 16);
        return (h >>> 8) / 16777216f;
    }
}
