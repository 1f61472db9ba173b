/*
 * Tests MenuBackground's custom image from file to texture, through menu drawing, folder opening
 * and the full-screen preview, to its release when the file is deleted. It then tests Theme's
 * palettes and ClickGuiModule's style switch. One ExampleHost started in start() serves both
 * tests. Each test therefore sets the screen back to null at its end, and the second works on
 * module states the first may have changed.
 */
package com.lannevex.wifiVisuals.client.modules.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannevex.wifiVisuals.TestGame;
import com.lannevex.wifiVisuals.client.core.Input;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.gui.ClickGuiScreen;
import com.lannevex.wifiVisuals.client.gui.DeckScreen;
import com.lannevex.wifiVisuals.client.gui.MenuBackgroundPreviewScreen;
import host.ExampleHost;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ClientModulesTest {
    static ExampleHost host;
    /**
     * The id under which the custom image's texture is looked up in the client's texture map.
     */
    static final class_2960 CUSTOM = class_2960.method_60655("wifi-visuals", "menu/custom_background");

    @BeforeAll
    static void start() {
        host = TestGame.start();
    }

    @Test
    void customBackgroundImageIsPickedUpDrawnAndPreviewed() throws Exception {
        MenuBackground module = Wifi.modules().get(MenuBackground.class);
        // With the module off, render must answer false.
        assertFalse(MenuBackground.render(new class_332(960, 540)), "off: the vanilla background draws");
        module.setEnabled(true);
        module.background.set("background_custom");
        Path png = TestGame.configDir().resolve("backgrounds/sky.png");
        Files.createDirectories(png.getParent());
        // A 4×2 image with a single set pixel at (3, 1), so the texture check below can tell a
        // real upload from an empty one.
        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(3, 1, 0xFF112233);
        ImageIO.write(image, "png", png.toFile());
        // Setting openFolder and ticking must do three things in that one tick: open the folder,
        // choose sky.png as the image and put its texture in place.
        module.openFolder.set(true);
        host.tick();
        assertEquals(png.getParent(), class_156.class_158.OPENED.get(0), "open folder");
        assertEquals("sky.png", module.image.get());
        var texture = (class_1043) host.client.method_1531().textures.get(CUSTOM);
        // The pixel at (3, 1) of the loaded texture must carry the same ARGB value that was
        // written.
        assertEquals(0xFF112233, texture.method_4525().method_61940(3, 1));
        class_332 menu = new class_332(960, 540);
        assertTrue(MenuBackground.render(menu)); // what MenuScreenBackgroundMixin calls on menu screens
        assertTrue(menu.draws > 0);

        // the preview button of a settings screen opens the full-screen preview; Done goes back
        Wifi.modules().get(ClickGuiModule.class).style.set("window");
        // With the window style the O key opens ClickGuiScreen. The screen open at that point is
        // kept as the one the preview must return to.
        Input.keyPressed(GLFW.GLFW_KEY_O, 0);
        var parent = host.client.field_1755;
        module.previewBackground.set(true);
        host.tick();
        // The preview setting acts once: the tick opens the preview and turns the setting back
        // off.
        assertFalse(module.previewBackground.on());
        var preview = assertInstanceOf(MenuBackgroundPreviewScreen.class, host.client.field_1755);
        assertTrue(host.frame(0.5f).texts.contains(module.background.modeName("background_custom")));
        // Clicks at (480, 510) on the 960×540 screen, the horizontal centre 30 px above the bottom
        // edge.
        preview.method_25402(new class_11909(480, 540 - 30, new class_11910(0, 0)), false);
        assertEquals(parent, host.client.field_1755);

        // a removed file releases the texture at the next scan
        Files.delete(png);
        // Moves class_156's clock on so the module's next folder scan comes due and finds the file
        // gone.
        class_156.skipped += 800_000_000L;
        host.tick();
        assertNull(host.client.method_1531().textures.get(CUSTOM));
        assertFalse(module.hasPreview("background_custom"));
        host.client.method_1507(null);
    }

    @Test
    void themePaletteAndMenuStyleSwitch() {
        Theme theme = Wifi.modules().get(Theme.class);
        theme.flow.set(false);
        // With flow off the accent depends only on its position, so fixed positions give fixed
        // colours.
        theme.palette.set("palette_copper");
        assertEquals(0xFFFFCE8A, Theme.accent(0f));
        assertEquals(0xFFE76B52, Theme.accent(0.5f));
        // Positions wrap by whole turns: -0.75 + 1 = 0.25.
        assertEquals(Theme.accent(0.25f), Theme.accent(-0.75f), "positions wrap");
        theme.palette.set("custom");
        theme.customA.set(0xFF000000);
        theme.customB.set(0xFFFFFFFF);
        // Position 1 wraps to 0 and so gives customA, which is black.
        assertEquals(0xFF000000, Theme.accent(1f));
        theme.setEnabled(false);
        // setEnabled(false) is ignored for this module.
        assertTrue(theme.isEnabled(), "always on");

        ClickGuiModule menu = Wifi.modules().get(ClickGuiModule.class);
        menu.style.set("window");
        Input.keyPressed(GLFW.GLFW_KEY_O, 0);
        assertInstanceOf(ClickGuiScreen.class, host.client.field_1755);
        menu.style.set("deck");
        // A frame must run after the style change before the open menu is swapped.
        host.frame(0.5f);
        assertInstanceOf(DeckScreen.class, host.client.field_1755, "the open menu follows the style");
        menu.style.set("window");
        host.frame(0.5f);
        assertInstanceOf(ClickGuiScreen.class, host.client.field_1755);
        host.client.method_1507(null);
    }
}
