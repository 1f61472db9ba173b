/*
 * Checks the packed 32-bit ARGB helpers in Colors: reading and packing channels with clamping,
 * replacing and fading alpha, blending every channel, and converting to and from HSV with hue
 * wrapping. Each assertion pairs an input with an exact packed result, so any change to rounding
 * or clamping shows up as a hex mismatch.
 */
package com.lannevex.wifiVisuals.client.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ColorsTest {

    @Test
    void channelsPackAndClamp() {
        int c = 0x80FF4020;
        assertEquals(0x80, Colors.alpha(c));
        assertEquals(0xFF, Colors.red(c));
        assertEquals(0x40, Colors.green(c));
        assertEquals(0x20, Colors.blue(c));
        // Int channels clamp one by one: 300 becomes 0xFF and -5 becomes 0, and only green 128 and
        // blue 255 pass through as given.
        assertEquals(0xFF0080FF, Colors.argb(300, -5, 128, 255));
        // Float channels scale by 255 and clamp: 1.6 saturates red, 0.5 gives 127.5, which the
        // expected 0x80 shows rounds up, and -1 drops blue to 0.
        assertEquals(0xFFFF8000, Colors.argb(1f, 1.6f, 0.5f, -1f));
        assertEquals(0xFF123456, Colors.rgb(0x123456));
    }

    @Test
    void alphaFactorsAreClamped() {
        int c = 0xFF123456;
        assertEquals(0x40123456, Colors.withAlpha(c, 0x40));
        assertEquals(0x80123456, Colors.withAlpha(c, 0.5f));
        assertEquals(0xFF123456, Colors.withAlpha(0x123456, 1.5f));
        assertEquals(0xFF123456, Colors.withAlpha(0x123456, 300));
        // fade multiplies the alpha already there instead of replacing it: 0x80 times 0.5 is 0x40,
        // while a factor of 2 clamps to 1 and leaves 0x80.
        assertEquals(0x40FFFFFF, Colors.fade(0x80FFFFFF, 0.5f));
        assertEquals(0x80FFFFFF, Colors.fade(0x80FFFFFF, 2f));
        assertEquals(0x00FFFFFF, Colors.fade(0x80FFFFFF, -1f));
    }

    @Test
    void blendsWorkOnEveryChannel() {
        int a = 0x00000000, b = 0xFFFFFFFF;
        assertEquals(0x80808080, Colors.lerp(a, b, 0.5f));
        assertEquals(a, Colors.lerp(a, b, 0f));
        assertEquals(b, Colors.lerp(a, b, 2f));
        assertEquals(0x80FFFFFF, Colors.mixWhite(0x80000000, 1f));
        // brightness scales only the colour channels and keeps alpha: 0x40, 0x20 and 0x10 double
        // to 0x80, 0x40 and 0x20, and 0x80 times 3 clamps to 0xFF.
        assertEquals(0x80804020, Colors.brightness(0x80402010, 2f));
        assertEquals(0xFFFFFFFF, Colors.brightness(0xFF808080, 3f));
        assertEquals(0x40201008, Colors.brightness(0x40402010, 0.5f));
    }

    @Test
    void hsvWrapsAndRoundTrips() {
        assertEquals(0xFFFF0000, Colors.hsv(0f, 1f, 1f, 255));
        assertEquals(0xFF00FF00, Colors.hsv(1 / 3f, 1f, 1f, 255));
        assertEquals(0xFFFF0000, Colors.hsv(1f, 1f, 1f, 255));
        assertEquals(Colors.hsv(0.25f, 1f, 1f, 255), Colors.hsv(1.25f, 1f, 1f, 255));
        assertEquals(Colors.hsv(0.25f, 1f, 1f, 255), Colors.hsv(-0.75f, 1f, 1f, 255));
        assertEquals(0x40FFFFFF, Colors.hsv(0.7f, 0f, 1f, 0x40));
        assertArrayEquals(new float[] {2 / 3f, 1f, 1f}, Colors.toHsv(0xFF0000FF), 1e-6f);
        // Black and a grey are included even though their hue is undefined, so the round trip must
        // rebuild them from whatever hue toHsv reports.
        for (int c : new int[] {0xFF3366CC, 0xFF808080, 0xFFFFAA00, 0xFF10E0A0, 0xFF000000, 0xFFC0105A}) {
            float[] hsv = Colors.toHsv(c);
            assertEquals(c, Colors.hsv(hsv[0], hsv[1], hsv[2], 255), Integer.toHexString(c));
        }
    }
}
