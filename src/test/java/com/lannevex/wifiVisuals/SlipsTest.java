/*
 * Regression tests that drive the mod through the example host, each reaching a behaviour through
 * the same entry points the running game calls. One host from TestGame.start is held per test
 * instance. The get helper reads private fields so that assertions can inspect layout and state
 * the classes do not expose. Settings changed through Wifi.modules() are not restored afterwards,
 * so later tests see them.
 */
package com.lannevex.wifiVisuals;

import static org.junit.jupiter.api.Assertions.*;

import com.lannevex.wifiVisuals.client.core.EatTracker;
import com.lannevex.wifiVisuals.client.core.Input;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.gui.HudEditorScreen;
import com.lannevex.wifiVisuals.client.gui.SettingRow;
import com.lannevex.wifiVisuals.client.gui.SettingRows;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.entity.Halo;
import com.lannevex.wifiVisuals.client.modules.hud.CompassHud;
import com.lannevex.wifiVisuals.client.modules.hud.FloatingHud;
import com.lannevex.wifiVisuals.client.render.ui.ShapeElement;
import host.ExampleHost;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.*;
import org.junit.jupiter.api.Test;

/** The slips of issue 10, each through the code path the game takes. */
class SlipsTest {
    /**
     * JUnit creates a new instance for each test method, so TestGame.start is called once per
     * test; whether the host restarts is up to ExampleHost.start.
     */
    private final ExampleHost host = TestGame.start();

    /**
     * Looks up the field on the class c that is passed in, not on o's runtime class, so callers
     * must name the declaring class when the field is inherited (as with SettingRow's x, y and w).
     * A wrong name throws NoSuchFieldException.
     */
    private static Object get(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void rivalsGoldenAppleIsCounted() {
        host.rival.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8463, 3));
        host.rival.setCurrentHand(class_1268.field_5808);
        host.tick();
        // the equipment packet handler (ClientPlayNetworkHandlerMixin) reports the shrunk stack
        EatTracker.equipment(host.rival.method_5628(), class_1304.field_6173,
                host.rival.method_6118(class_1304.field_6173), new class_1799(class_1802.field_8463, 2));
        // The report above passes the entity id, the slot, the stack read back from the rival and
        // a stack one item smaller (3 to 2). EatTracker.of returns null for an entity it does not
        // watch, so assertNotNull guards the count check.
        EatTracker.Eater eater = EatTracker.of(host.rival.method_5628());
        assertNotNull(eater, "the rival is watched");
        // The drop from 3 to 2 must count as exactly one eat.
        assertEquals(1, eater.gapples);
    }

    @Test
    void compassDrawsEachMarkOnce() {
        // The test reads the drawn elements back from ctx.field_59826.simple instead of looking at
        // pixels.
        class_332 ctx = new class_332(320, 180);
        Wifi.modules().get(CompassHud.class).draw(ctx, 0f, false);
        List<Float> ticks = new ArrayList<>();
        // Tick marks are told apart from other shapes by their half-size (hh near 2, hw near 0.4)
        // and are recorded by their centre x.
        for (Object e : ctx.field_59826.simple)
            if (e instanceof ShapeElement s && Math.abs(s.hh() - 2f) < 0.01f && Math.abs(s.hw() - 0.4f) < 0.01f) ticks.add(s.cx());
        assertFalse(ticks.isEmpty());
        // If the distinct count equals the size, no two marks share a centre x, so none was drawn
        // twice; on failure the message lists the positions.
        assertEquals(ticks.size(), ticks.stream().distinct().count(), ticks.toString());
    }

    @Test
    void rightDockedFoldedButtonAnswersWhereDrawn() throws Exception {
        // The editor reads hud-editor.json from the config folder, so writing it first makes the
        // dock start right-docked and folded.
        Files.createDirectories(TestGame.configDir());
        Files.writeString(TestGame.configDir().resolve("hud-editor.json"),
                "{\"dockRight\":true,\"dockSet\":true,\"dockHidden\":true}");
        HudEditorScreen screen = new HudEditorScreen(null);
        host.client.method_1507(screen);
        // Sixty frames run the screen's per-frame work before the click, so positions are settled
        // when the click arrives.
        for (int i = 0; i < 60; i++) host.frame(0f);
        int w = host.client.method_22683().method_4486();
        // the folded button is drawn right-aligned, ending 2 px from the screen edge
        screen.method_25402(new class_11909(w - 8, 18, new class_11910(0, 0)), false);
        host.client.method_1507(null);
        // The unfold is checked through the saved file, which must now hold dockHidden false.
        assertTrue(Files.readString(TestGame.configDir().resolve("hud-editor.json")).contains("\"dockHidden\":false"));
    }

    @Test
    void twinHaloUpperRingIsHalf() throws Exception {
        Halo halo = Wifi.modules().get(Halo.class);
        // The twin style is set before drawing because the test expects drawHalo's geometry to
        // follow the style.
        halo.style.set("halo_twin");
        List<float[]> pts = new ArrayList<>();
        // An anonymous Counter records every position passed to method_22912 in pts and returns
        // itself, so chained calls keep going.
        class_4588 out = new class_4588.Counter() {
            @Override public class_4588 method_22912(float x, float y, float z) {
                pts.add(new float[]{x, y, z});
                return this;
            }
        };
        // drawHalo is private, so it is fetched by its exact parameter types and invoked with the
        // centre at (0, 0, 3), 0.0 and 1f.
        Method draw = Halo.class.getDeclaredMethod("drawHalo", class_4588.class, class_4588.class, class_243.class, double.class, float.class);
        draw.setAccessible(true);
        draw.invoke(halo, out, new class_4588.Counter(), new class_243(0, 0, 3), 0.0, 1f);
        // upper ring: radius 0.78 r at +0.062; mean direction of its points from the centre
        double r = halo.radius.d() * 0.78, sx = 0, sz = 0;
        int n = 0;
        for (float[] p : pts) {
            double d = Math.hypot(p[0], p[2] - 3);
            if (Math.abs(p[1] - 0.062) < 0.03 && Math.abs(d - r) < 0.03) {
                // Each kept point adds its unit direction from the centre. Over a full ring these
                // cancel to near zero, while a half ring leaves a mean length of 2/π, about 0.64.
                sx += p[0] / d;
                sz += (p[2] - 3) / d;
                n++;
            }
        }
        assertTrue(n > 0);
        // The 0.3 threshold sits between 0 for a full ring and about 0.64 for a half ring.
        assertTrue(Math.hypot(sx, sz) / n > 0.3, "upper ring covers one half: " + Math.hypot(sx, sz) / n);
    }

    @Test
    void wheelOverNumberRowChangesIt() throws Exception {
        // The window style is needed because the test reads that screen's originX, originY, scale,
        // cardsTop and groups fields.
        Wifi.modules().get(ClickGuiModule.class).style.set("window");
        Input.keyPressed(ClickGuiModule.DEFAULT_KEY, 0);
        class_437 screen = host.client.field_1755;
        for (int i = 0; i < 60; i++) host.frame(0f);
        Class<?> gui = screen.getClass();
        // originX, originY and scale turn window-space coordinates into screen pixels as origin
        // plus coordinate times scale.
        float ox = (float) get(screen, gui, "originX"), oy = (float) get(screen, gui, "originY"), sc = (float) get(screen, gui, "scale");
        float cardsTop = (float) get(screen, gui, "cardsTop");
        for (Object g : (List<?>) get(screen, gui, "groups")) {
            for (Object o : (List<?>) get(g, g.getClass(), "rows")) {
                SettingRow row = (SettingRow) o;
                float x = (float) get(row, SettingRow.class, "x"), y = (float) get(row, SettingRow.class, "y"), rw = (float) get(row, SettingRow.class, "w");
                // Only a visible number row whose top lies at least 2 below cardsTop is used, so
                // the point aimed at is inside the card area.
                if (!(row instanceof SettingRows.Number) || !row.visible() || y < cardsTop + 2) continue;
                NumberSetting s = (NumberSetting) row.setting;
                double before = s.get();
                // The wheel direction keeps the result in range: it steps up one unless the value
                // is already at max, where it steps down instead.
                double amount = before < s.max ? 1 : -1;
                // The wheel event aims at the row's horizontal middle, 5 units below its top,
                // converted to pixels; the last argument is the vertical wheel amount.
                screen.method_25401(ox + (x + rw / 2) * sc, oy + (y + 5) * sc, 0, amount);
                host.client.method_1507(null);
                // One notch must change the value by exactly one step, for example 1.0 with step
                // 0.05 becomes 1.05; the setting id labels a failure.
                assertEquals(before + amount * s.step, s.get(), 1e-9, s.id);
                // The first suitable row is enough; running out of rows reaches the fail below.
                return;
            }
        }
        fail("no number row shown");
    }

    @Test
    void floatingHudKeepsInfiniteEffect() throws Exception {
        FloatingHud hud = Wifi.modules().get(FloatingHud.class);
        hud.setEnabled(true);
        class_6880<class_1291> forever = class_1294.field_5904;
        // This effect is added with duration -1, which the test treats as never-ending.
        host.player.addStatusEffect(new class_1293(forever, -1));
        // Five timed effects of 600 each are added, so six effects compete for the five cells the
        // row shows.
        for (class_6880<class_1291> e : List.of(class_1294.field_5924, class_1294.field_5899, class_1294.field_5920,
                class_1294.field_5919, class_1294.field_38092))
            host.player.addStatusEffect(new class_1293(e, 600));
        host.frame(0f);
        // effectRow's cells map is keyed by effect, so containsKey checks that the timed effects
        // did not push out the never-ending one.
        Object row = get(hud, FloatingHud.class, "effectRow");
        assertTrue(((Map<?, ?>) get(row, row.getClass(), "cells")).containsKey(forever), "the never-ending effect is among the five shown");
    }
}
