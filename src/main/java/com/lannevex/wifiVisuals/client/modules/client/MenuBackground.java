/*
 * Draws the menu background, using either an animated effect from Ui.menuBackdrop or a slowly
 * panning texture with a dim overlay. tickFiles runs as a periodic entry point. It turns the
 * one-shot preview flag into a preview screen, and for the custom mode it keeps the image list and
 * the loaded texture in step with a folder in the config directory. It drops the texture when the
 * custom image is not needed. refreshImage rescans at most every 750 ms and reloads only when the
 * chosen file's name, modification time or size changes. loadImage downsamples large files and
 * registers them as a texture. The settings-panel preview adds pause and fullscreen buttons whose
 * positions are saved during drawing and hit-tested on click.
 */
package com.lannevex.wifiVisuals.client.modules.client;

import com.lannevex.wifiVisuals.client.WifiVisualsClient;
import com.lannevex.wifiVisuals.client.compat.Gui;
import com.lannevex.wifiVisuals.client.compat.Mc;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.BoolSetting;
import com.lannevex.wifiVisuals.client.core.setting.ColorSetting;
import com.lannevex.wifiVisuals.client.core.setting.FileSetting;
import com.lannevex.wifiVisuals.client.core.setting.ModeSetting;
import com.lannevex.wifiVisuals.client.core.setting.NumberSetting;
import com.lannevex.wifiVisuals.client.gui.ClickGuiScreen;
import com.lannevex.wifiVisuals.client.gui.DeckScreen;
import com.lannevex.wifiVisuals.client.gui.MenuBackgroundPreviewScreen;
import com.lannevex.wifiVisuals.client.gui.Previewable;
import com.lannevex.wifiVisuals.client.gui.preview.Previews;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Iterator;
import java.util.Locale;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class MenuBackground extends Module implements Previewable {
    /**
     * Users place custom images here. It is created on demand before each scan.
     */
    private static final Path FOLDER =
            FabricLoader.getInstance().getConfigDir().resolve("wifi-visuals/backgrounds");
    private static final String VALLEY = "background_valley";
    private static final String CANYON = "background_canyon";
    private static final String DARK = "background_dark";
    private static final String CUSTOM = "background_custom";
    private static final String GOLDEN_ENERGY = "golden_energy";
    private static final String AURORA_FLOW = "background_aurora_flow";
    private static final String NEBULA = "background_nebula";
    private static final String PLASMA = "background_plasma";
    private static final String SOLAR = "background_solar";
    private static final String CHROME = "background_chrome";
    private static final class_2960 VALLEY_TEXTURE = WifiVisualsClient.id("textures/gui/backgrounds/valley.png");
    private static final class_2960 CANYON_TEXTURE = WifiVisualsClient.id("textures/gui/backgrounds/canyon.png");
    private static final class_2960 CUSTOM_TEXTURE = WifiVisualsClient.id("menu/custom_background");
    /**
     * Pixel size of the bundled valley and canyon textures, used as the texture size when panning
     * them.
     */
    private static final int PRESET_WIDTH = 1536;
    private static final int PRESET_HEIGHT = 864;
    /**
     * Side length of each square control button on the settings preview.
     */
    private static final float PREVIEW_BUTTON = 11F;

    public final ModeSetting background = add(new ModeSetting("background", VALLEY,
            GOLDEN_ENERGY, PLASMA, SOLAR, CHROME, AURORA_FLOW, NEBULA, VALLEY, CANYON, DARK, CUSTOM));
    public final NumberSetting dim = add(new NumberSetting("dim", 25, 0, 85, 1).unit("%"));
    public final BoolSetting rainbow =
            (BoolSetting) add(new BoolSetting("rainbow", false)).visibleIf(() -> background.is(GOLDEN_ENERGY));
    public final ColorSetting energyColor = (ColorSetting) add(new ColorSetting("energy_color", 0xFFFFB94E))
            .visibleIf(() -> background.is(GOLDEN_ENERGY) && !rainbow.on());
    /**
     * The file list is refilled from FOLDER by refreshImage.
     */
    public final FileSetting image =
            (FileSetting) add(new FileSetting("image")).visibleIf(() -> background.is(CUSTOM));
    /**
     * Acts as a button: refreshImage switches it back off as soon as it reads it on, then opens
     * the folder.
     */
    public final BoolSetting openFolder =
            (BoolSetting) add(new BoolSetting("open_folder", false)).visibleIf(() -> background.is(CUSTOM));
    /**
     * Also one-shot: tickFiles clears it and opens the preview screen.
     */
    public final BoolSetting previewBackground = add(new BoolSetting("preview", false));

    /**
     * Clock time in ms before which refreshImage skips rescanning.
     */
    private long nextScan;
    /**
     * Name, modification time and size of the last file a load was tried on. They are recorded
     * even when the load fails, so a broken file is not retried until it changes.
     */
    private String attemptedFile;
    private java.nio.file.attribute.FileTime attemptedModified;
    private long attemptedSize;
    /**
     * A nonzero width means CUSTOM_TEXTURE is registered and holds the image.
     */
    private int imageWidth;
    private int imageHeight;
    private final float[] energyHsv = new float[3];
    /**
     * The last energy color converted into energyHsv, so the HSV values are only recomputed when
     * the color changes.
     */
    private int lastEnergyColor;
    /**
     * Clock time when the preview was paused, or -1 while it is running.
     */
    private long previewPausedAt = -1;
    /**
     * Total ms spent paused, subtracted from the clock so the animation resumes where it stopped.
     */
    private long previewPauseTime;
    /**
     * Top-left corner of the pause button as last drawn, read by mouseClicked for hit tests.
     */
    private float previewButtonsX;
    private float previewButtonsY;

    public MenuBackground() {
        super("menu_background", Category.CLIENT, "image");
    }

    @Override
    public void onDisable() {
        // Frees the custom texture and forgets the attempt, so re-enabling reloads the file.
        clearImage();
    }

    public static void tickFiles() {
        MenuBackground module = Wifi.modules().get(MenuBackground.class);
        if (module == null) return;
        class_437 screen = mc.field_1755;
        // True while one of the two settings screens is open.
        boolean settings = screen instanceof DeckScreen || screen instanceof ClickGuiScreen;
        if (module.previewBackground.on()) {
            module.previewBackground.set(false);
            // The flag is cleared even when no settings screen is open, so it never fires later by
            // surprise.
            if (settings) mc.method_1507(new MenuBackgroundPreviewScreen(screen, module));
        }
        // The image stays loaded only in custom mode, and only while the module is enabled, a
        // settings screen is open, or the preview screen is showing.
        if (!module.background.is(CUSTOM)
                || (!module.isEnabled() && !settings && !(screen instanceof MenuBackgroundPreviewScreen))) {
            module.clearImage();
            return;
        }
        module.refreshImage();
    }

    private void refreshImage() {
        boolean showFolder = openFolder.on();
        if (showFolder) openFolder.set(false);
        long now = class_156.method_658();
        // A folder request skips the throttle; otherwise a scan runs at most every 750 ms.
        if (!showFolder && now < nextScan) return;
        nextScan = now + 750;
        try {
            Files.createDirectories(FOLDER);
            if (showFolder) class_156.method_668().method_60932(FOLDER);
            try (Stream<Path> files = Files.list(FOLDER)) {
                // Only regular files ending in .png, .jpg or .jpeg are listed, sorted
                // case-insensitively.
                image.setFiles(files.filter(Files::isRegularFile)
                        .map(path -> path.getFileName().toString())
                        .filter(MenuBackground::supported)
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .toList());
            }
            // An empty folder, or no valid choice, drops any loaded texture.
            if (!image.hasFile()) {
                clearImage();
                return;
            }
            String name = image.get();
            Path imagePath = FOLDER.resolve(name);
            BasicFileAttributes attributes =
                    Files.readAttributes(imagePath, BasicFileAttributes.class);
            // Same name, modification time and size means it is the same file already tried, so
            // nothing is reloaded.
            if (name.equals(attemptedFile) && attributes.lastModifiedTime().equals(attemptedModified)
                    && attributes.size() == attemptedSize) return;
            // clearImage resets attemptedFile, so it must run before the new attempt is recorded.
            clearImage();
            attemptedFile = name;
            attemptedModified = attributes.lastModifiedTime();
            attemptedSize = attributes.size();
            loadImage(imagePath);
        } catch (IOException | RuntimeException error) {
            WifiVisualsClient.LOGGER.debug("Could not load custom menu background", error);
        }
    }

    private static boolean supported(String filename) {
        String name = filename.toLowerCase(Locale.ROOT);
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    private void loadImage(Path path) throws IOException {
        BufferedImage source;
        try (ImageInputStream stream = ImageIO.createImageInputStream(path.toFile())) {
            // No stream, or no reader for the format, leaves no texture, and imageWidth stays 0.
            if (stream == null) return;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) return;
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, true, true);
                // Subsample so the larger side stays within 2048 pixels
                int largest = Math.max(reader.getWidth(0), reader.getHeight(0));
                // Ceiling of largest / 2048. For example, 2048 gives 1 and 4096 gives 2. 4097
                // gives 3, which reads about 1366 pixels.
                int subsample = Math.max(1, (largest - 1) / 2048 + 1);
                ImageReadParam reading = reader.getDefaultReadParam();
                reading.setSourceSubsampling(subsample, subsample, 0, 0);
                source = reader.read(0, reading);
            } finally {
                reader.dispose();
            }
        }
        int width = source.getWidth();
        int height = source.getHeight();
        class_1011 texture = new class_1011(width, height, false);
        try {
            // Reads all pixels as ARGB ints in rows and copies them one by one into the native
            // image.
            int[] rgb = source.getRGB(0, 0, width, height, null, 0, width);
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    Mc.setArgb(texture, x, y, rgb[y * width + x]);
            Mc.registerLinearTexture(CUSTOM_TEXTURE, texture, "Custom menu background");
            imageWidth = width;
            imageHeight = height;
        } catch (RuntimeException registration) {
            texture.close();
            throw registration;
        }
    }

    private void clearImage() {
        // Releases the texture only when one was loaded.
        if (imageWidth > 0) mc.method_1531().method_4615(CUSTOM_TEXTURE);
        imageWidth = imageHeight = 0;
        attemptedFile = null;
    }

    /**
     * Returns whether it drew. Nothing is drawn when the module registry is missing or the module
     * is off.
     */
    public static boolean render(class_332 graphics) {
        if (Wifi.modules() == null) return false;
        MenuBackground module = Wifi.modules().get(MenuBackground.class);
        if (module == null || !module.isEnabled()) return false;
        module.draw(graphics);
        return true;
    }

    private void draw(class_332 graphics) {
        drawPreview(graphics, background.get(), 0, 0, graphics.method_51421(), graphics.method_51443());
    }

    public boolean hasPreview(String mode) {
        // Custom mode only has a preview once an image has loaded.
        return !mode.equals(CUSTOM) || imageWidth > 0;
    }

    @Override
    public float previewHeight(float width) {
        // Roughly a 16:9 box; for example, width 200 gives height 112.
        return Math.round(width * 0.56F);
    }

    @Override
    public void drawPreview(class_332 graphics, float x, float y, float width, float height) {
        // While paused, the clock is frozen at the pause time.
        long now = previewPausedAt >= 0 ? previewPausedAt : class_156.method_658();
        drawPreview(graphics, background.get(), x, y, width, height, now - previewPauseTime);
        Ui.stroke(graphics, x, y, width, height, 0F, 1F, 0x1EFFFFFF);
        // Places two buttons 3.5 apart, inset 4 from the top-right corner.
        previewButtonsX = x + width - 4F - PREVIEW_BUTTON * 2F - 3.5F;
        previewButtonsY = y + 4F;
        Previews.controlButton(graphics, previewButtonsX, previewButtonsY, PREVIEW_BUTTON,
                previewPausedAt >= 0 ? "play" : "pause", false);
        Previews.controlButton(graphics, previewButtonsX + PREVIEW_BUTTON + 3.5F, previewButtonsY,
                PREVIEW_BUTTON, "monitor", false);
    }

    @Override
    public boolean mouseClicked(float mouseX, float mouseY) {
        // The first button toggles pause. Resuming adds the paused span to previewPauseTime, so
        // the animation time stays continuous.
        if (Ui.hover(mouseX, mouseY, previewButtonsX, previewButtonsY, PREVIEW_BUTTON, PREVIEW_BUTTON)) {
            long now = class_156.method_658();
            if (previewPausedAt < 0) previewPausedAt = now;
            else { previewPauseTime += now - previewPausedAt; previewPausedAt = -1; }
            return true;
        }
        if (Ui.hover(mouseX, mouseY, previewButtonsX + PREVIEW_BUTTON + 3.5F,
                previewButtonsY, PREVIEW_BUTTON, PREVIEW_BUTTON)) {
            // The second button only raises the preview flag; tickFiles opens the screen on its
            // next run.
            previewBackground.set(true);
            return true;
        }
        return false;
    }

    /**
     * Uses the raw clock, so previews drawn through this method ignore the pause state.
     */
    public void drawPreview(class_332 graphics, String mode, float x, float y, float width, float height) {
        drawPreview(graphics, mode, x, y, width, height, class_156.method_658());
    }

    private void drawPreview(class_332 graphics, String mode, float x, float y, float width, float height,
                             long millis) {
        if (width <= 0 || height <= 0) return;
        // Effect modes map to the index Ui.menuBackdrop expects; texture modes (valley, canyon,
        // custom) get -1.
        int effect = switch (mode) {
            case GOLDEN_ENERGY -> 0;
            case AURORA_FLOW -> 1;
            case NEBULA -> 2;
            case DARK -> 3;
            case PLASMA -> 4;
            case SOLAR -> 5;
            case CHROME -> 6;
            default -> -1;
        };
        if (effect >= 0) {
            // Converts the energy color's RGB channels to hue, saturation and brightness.
            int energy = energyColor.color();
            if (energy != lastEnergyColor) {
                lastEnergyColor = energy;
                Color.RGBtoHSB((energy >>> 16) & 0xFF, (energy >>> 8) & 0xFF, energy & 0xFF, energyHsv);
            }
            Ui.menuBackdrop(graphics, x, y, width, height, effect, dim.f(), millis,
                    energyHsv[0], energyHsv[1], energyHsv[2], rainbow.on());
            return;
        }
        boolean custom = mode.equals(CUSTOM) && imageWidth > 0;
        // A dark fill is drawn first, beneath the custom image.
        if (custom) Ui.rect(graphics, x, y, width, height, 0F, 0xFF0D1320);
        // Any mode that is not custom or canyon, including a custom mode with no loaded image,
        // uses the valley texture.
        class_2960 texture = custom ? CUSTOM_TEXTURE
                : mode.equals(CANYON) ? CANYON_TEXTURE : VALLEY_TEXTURE;
        cover(graphics, texture, x, y, width, height, custom ? imageWidth : PRESET_WIDTH,
                custom ? imageHeight : PRESET_HEIGHT, millis * 0.001);
        if (dim.f() > 0F) {
            // Turns the dim percentage into a black overlay's alpha: 25 gives round(63.75) = 64,
            // which is 0x40000000.
            int color = Math.round(dim.f() * 2.55F) << 24;
            Ui.rect(graphics, x, y, width, height, 0, color);
        }
    }

    private static void cover(
            class_332 graphics, class_2960 texture, float x, float y, float width, float height,
            int textureWidth, int textureHeight, double seconds) {
        // Scales the texture to cover the whole area plus 12% spare for panning. For 1920x1080
        // over 1536x864: max(1.25, 1.25) * 1.12 = 1.4, so the source region is 1371x771.
        double scale = 1.12 * Math.max(width / textureWidth, height / textureHeight);
        int sourceWidth = Math.max(1, (int) Math.floor(width / scale));
        int sourceHeight = Math.max(1, (int) Math.floor(height / scale));
        // Pans around the centre. The swing is at most 0.46 of the spare width, so u stays inside
        // the texture: in the example, 82.5 ± 75.7.
        float u = (textureWidth - sourceWidth) * 0.5F
                + Math.min(textureWidth - sourceWidth, sourceWidth * 0.12F)
                * 0.46F * (float) Math.sin(seconds * 0.23);
        // Vertical pan works the same way, with a smaller 0.34 swing and a different period, so
        // the motion does not repeat in sync with the horizontal pan.
        float v = (textureHeight - sourceHeight) * 0.5F
                + Math.min(textureHeight - sourceHeight, sourceHeight * 0.12F)
                * 0.34F * (float) Math.cos(seconds * 0.19);
        // Rounds outward to whole pixels, so the drawn region fully covers the float rectangle.
        int left = (int) Math.floor(x);
        int top = (int) Math.floor(y);
        int right = (int) Math.ceil(x + width);
        int bottom = (int) Math.ceil(y + height);
        // A white tint carries the current UI alpha, so the texture fades with the rest of the UI.
        int alpha = Math.round(Ui.alpha() * 255F) << 24;
        Gui.region(graphics, texture, left, top, right - left, bottom - top, u, v,
                sourceWidth, sourceHeight, textureWidth, textureHeight, alpha | 0xFFFFFF);
    }
}
