/*
 * Unit tests of the setting types. NumberSetting clamps to its range and snaps to its step,
 * ModeSetting falls back through sanitize, BoolSetting toggles, and all three round-trip through
 * JSON and mark Wifi dirty only on a real change. The settings are built directly. The dirty test
 * flips Wifi's private static flags by reflection and restores them in a finally block.
 */
package com.lannevex.wifiVisuals.client.core.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonPrimitive;
import com.lannevex.wifiVisuals.client.core.Wifi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SettingsTest {

    @Test
    void numbersStayInRangeOnTheirStep() {
        NumberSetting n = new NumberSetting("scale", 1.0, 0.5, 2.0, 0.05).unit("x");
        // Values outside the range clamp to the bounds 2.0 and 0.5, and 1.03 snaps to the nearest
        // 0.05 step, 1.05.
        n.set(5);
        assertEquals(2.0, n.d());
        n.set(-1.0);
        assertEquals(0.5, n.d());
        n.set(1.03);
        assertEquals(1.05, n.d());
        // Stepping the way the editor's wheel does leaves no float noise behind.
        n.set(n.get() + 0.05);
        assertEquals(1.1, n.d());
        // format prints the stepped value as 1.10 with the unit x appended.
        assertEquals("1.10x", n.format());
        // Normalised 0.5 maps linearly onto 0.5 to 2.0: 0.5 + 0.5 × 1.5 = 1.25, and normalized
        // reads back 0.5.
        n.setNormalized(0.5);
        assertEquals(1.25, n.d());
        assertEquals(0.5, n.normalized(), 1e-9);

        // A max off the step grid is still reachable, and a long goes through the primitive set.
        NumberSetting ticks = new NumberSetting("time", 13000, 0, 23999, 50);
        // 23990 would snap to 24000, which is past the max, so the value lands on 23999 instead.
        ticks.set(23990L);
        assertEquals(23999, ticks.i());
        assertEquals("23999", ticks.format());
        // NaN resets the value to the default 13000, not to the previous 23999.
        ticks.set(Double.NaN);
        assertEquals(13000, ticks.i());
    }

    @Test
    void modesFallBackThroughSanitize() {
        ModeSetting m = new ModeSetting("style", "b", "a", "b", "c");
        m.set("c");
        // An unknown mode falls back to the default b, not to the previous c.
        m.set("gone");
        assertEquals("b", m.get());
        // swapRaw bypasses sanitize, so the index of an unlisted raw value is -1.
        m.swapRaw("gone");
        assertEquals(-1, m.index());
        m.set("c");
        // cycle wraps around: forward from c gives a, and back from a gives c.
        m.cycle(1);
        assertEquals("a", m.get());
        m.cycle(-1);
        assertEquals("c", m.get());

        // An overriding sanitize remaps a legacy name, on set and on load alike.
        ModeSetting legacy = new ModeSetting("effect", "a", "a", "crater") {
            @Override
            protected String sanitize(String v) {
                // super.sanitize still runs on the remapped name, so an unlisted name such as
                // removed falls back to the default a.
                return super.sanitize("eruption".equals(v) ? "crater" : v);
            }
        };
        legacy.fromJson(new JsonPrimitive("eruption"));
        assertEquals("crater", legacy.get());
        legacy.fromJson(new JsonPrimitive("removed"));
        assertEquals("a", legacy.get());

        // The list constructor keeps the caller's list, so modes added later are accepted.
        List<String> files = new ArrayList<>(List.of("x"));
        ModeSetting f = new ModeSetting("file", "x", files);
        // assertSame checks identity, so the list is not copied; y added afterwards is accepted
        // and sits at index 1.
        assertSame(files, f.modes);
        files.add("y");
        f.set("y");
        assertEquals(1, f.index());
    }

    @Test
    void toggleAndCycleGoThroughSet() {
        List<Object> seen = new ArrayList<>();
        // Both overrides record every value handed to set, which proves that toggle and cycle go
        // through set rather than writing the value directly.
        BoolSetting b = new BoolSetting("save", false) {
            @Override
            public void set(Boolean v) {
                seen.add(v);
                super.set(v);
            }
        };
        ModeSetting m = new ModeSetting("mode", "a", "a", "b") {
            @Override
            public void set(String v) {
                seen.add(v);
                super.set(v);
            }
        };
        b.toggle();
        m.cycle(1);
        assertEquals(List.of(true, "b"), seen);
        assertTrue(b.on());
    }

    @Test
    void jsonRoundTripsAndBadEntriesKeepTheValue() {
        BoolSetting b = new BoolSetting("b", false);
        NumberSetting n = new NumberSetting("n", 1.0, 0.0, 4.0, 0.5);
        ModeSetting m = new ModeSetting("m", "a", "a", "b");
        b.set(true);
        n.set(2.5);
        m.set("b");
        BoolSetting b2 = new BoolSetting("b", false);
        NumberSetting n2 = new NumberSetting("n", 1.0, 0.0, 4.0, 0.5);
        ModeSetting m2 = new ModeSetting("m", "a", "a", "b");
        // Each copy starts at its defaults, so the asserts show that the values came from toJson.
        b2.fromJson(b.toJson());
        n2.fromJson(n.toJson());
        m2.fromJson(m.toJson());
        assertTrue(b2.on());
        assertEquals(2.5, n2.d());
        assertEquals("b", m2.get());

        // JSON of the wrong type leaves the current values unchanged.
        b2.fromJson(new JsonPrimitive("yes"));
        n2.fromJson(new JsonPrimitive("abc"));
        assertTrue(b2.on());
        assertEquals(2.5, n2.d());
        // Loaded numbers are clamped and stepped like set ones.
        n2.fromJson(new JsonPrimitive(9.9));
        assertEquals(4.0, n2.d());
        // 1.2 with step 0.5 snaps down to 1.0.
        n2.fromJson(new JsonPrimitive(1.2));
        assertEquals(1.0, n2.d());
    }

    @Test
    void setMarksDirtyOnlyOnChange() throws ReflectiveOperationException {
        // Wifi ignores markDirty until init has run, so the test flips its private flags directly.
        Field initialised = Wifi.class.getDeclaredField("initialised");
        Field dirty = Wifi.class.getDeclaredField("dirty");
        initialised.setAccessible(true);
        dirty.setAccessible(true);
        initialised.setBoolean(null, true);
        try {
            BoolSetting b = new BoolSetting("b", false);
            NumberSetting n = new NumberSetting("n", 1.0, 0.0, 2.0, 0.5);
            ModeSetting m = new ModeSetting("m", "a", "a", "b");
            // dirty is cleared after the settings are built, so only the sets below count.
            dirty.setBoolean(null, false);
            // b is already false, 1.1 snaps back to the current 1.0, and unknown sanitizes to the
            // current a, so none of these is a change.
            b.set(false);
            n.set(1.1);
            m.set("unknown");
            assertFalse(dirty.getBoolean(null), "equal after sanitize: not dirty");
            // 1.5 lies on the step grid and differs from 1.0, so it marks the config dirty.
            n.set(1.5);
            assertTrue(dirty.getBoolean(null));
        } finally {
            // Restoring both flags keeps later tests in the same JVM from seeing Wifi as
            // initialised.
            initialised.setBoolean(null, false);
            dirty.setBoolean(null, false);
        }
    }
}
