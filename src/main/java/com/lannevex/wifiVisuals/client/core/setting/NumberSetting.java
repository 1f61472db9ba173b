/*
 * Holds a number kept inside min..max and snapped to multiples of step counted from min, read as
 * double, float or rounded int, mapped to a 0..1 slider position, and shown with as many decimals
 * as the step needs. Loaded values pass through sanitize(), which clamps and snaps them.
 */
package com.lannevex.wifiVisuals.client.core.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class NumberSetting extends Setting<Double> {
    public final double min;
    public final double max;
    public final double step;
    /** Decimals shown by format(): as many as the step has, e.g. 2 for 0.05 and 0 for 50. */
    private final int decimals;
    private String unit = "";

    public NumberSetting(String id, double def, double min, double max, double step) {
        super(id, def);
        this.min = min;
        this.max = max;
        this.step = step;
        // stripTrailingZeros turns 50 into 5E+1, whose scale is -1, hence the max with 0; valueOf
        // goes through the double's shortest text, so 0.1 gives 1 rather than a long binary
        // expansion.
        this.decimals = Math.max(0, BigDecimal.valueOf(step).stripTrailingZeros().scale());
    }

    /** Text appended to the formatted value, e.g. "s" or " ms". */
    public NumberSetting unit(String unit) {
        this.unit = unit;
        return this;
    }

    public double d() {
        return value;
    }

    public float f() {
        return value.floatValue();
    }

    public int i() {
        return (int) Math.round(value);
    }

    /** Also takes int and long values, which cannot box to Double. */
    public void set(double v) {
        set(Double.valueOf(v));
    }

    /** Position of the value in min..max as 0..1. */
    public double normalized() {
        // When min equals max there is no range, and 0 avoids dividing by zero.
        return max > min ? (value - min) / (max - min) : 0;
    }

    public void setNormalized(double n) {
        set(min + n * (max - min));
    }

    public String format() {
        // Locale.ROOT keeps a dot as the separator; decimals 2 and unit "s" turn 1.05 into
        // "1.05s".
        return String.format(Locale.ROOT, "%." + decimals + "f", value) + unit;
    }

    @Override
    protected Double sanitize(Double v) {
        // NaN would pass through Math.max and Math.min unchanged, so it is replaced by the default
        // here.
        if (v == null || v.isNaN()) {
            return defaultValue;
        }
        double x = Math.max(min, Math.min(max, v));
        if (step > 0) {
            // Snapped to the grid min, min+step, ...; a max off the grid (0..23999 by 50) is still
            // reachable because the clamp runs again. Rounding to 1e-9 drops float noise, so 0.5 +
            // 11 * 0.05 is stored as 1.05.
            x = min + Math.round((x - min) / step) * step;
            // Traced for 0..23999 by 50: 23980 is 479.6 steps, rounded to 480, giving 24000, which
            // this clamp brings back to 23999.
            x = Math.max(min, Math.min(max, Math.round(x * 1e9) / 1e9));
        }
        return x;
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(value);
    }

    @Override
    public void fromJson(JsonElement element) {
        // A non-numeric entry keeps the current value; loading never marks the config dirty.
        try {
            if (element != null && element.isJsonPrimitive()) {
                // A numeric string such as "2.5" still parses; a boolean or other text throws
                // NumberFormatException, which is caught below.
                value = sanitize(element.getAsDouble());
            }
        } catch (RuntimeException ignored) {
        }
    }
}
