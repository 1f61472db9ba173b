/*
 * A scaled modal screen that plays a live preview of one entity-category module on a stage and
 * shows that module's settings in a scrollable side list. Each frame `method_25394` recomputes
 * `scale`, `x` and `y`; the mouse handlers map window pixels back into the same fixed design units
 * through `localX`/`localY`. Drawing the settings list refills `visibleRows` and `scrollMax`, so
 * clicks and scrolling act on the layout of the last frame drawn. While `OptionGallery` is active
 * it receives all input, and the stage and hover effects are suppressed. Closing returns to
 * `parent`, and `method_25432` releases the stage.
 */
package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.compat.CompatScreen;
import com.lannevex.wifiVisuals.client.compat.StageView;
import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.module.Category;
import com.lannevex.wifiVisuals.client.core.module.Module;
import com.lannevex.wifiVisuals.client.core.setting.Setting;
import com.lannevex.wifiVisuals.client.core.util.Colors;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Play;
import com.lannevex.wifiVisuals.client.gui.preview.stage.Stage;
import com.lannevex.wifiVisuals.client.modules.client.ClickGuiModule;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class PlayerPreviewScreen extends CompatScreen {
    /**
     * Size of the panel in design units. All layout below uses these units and is scaled as one
     * block when drawn.
     */
    private static final float WIDTH = 680f, HEIGHT = 389f;
    private static final float VIEW_X = 16f, VIEW_Y = 94f, VIEW_W = 409f, VIEW_H = 250f;
    private static final float SETTINGS_X = 439f, SETTINGS_W = 225f;
    /**
     * The list viewport runs from 114 to 370, which is 256 units tall. In picker mode each module
     * takes one 23-unit row, and the click handler derives its row index from that step.
     */
    private static final float LIST_TOP = 114f, LIST_END = 370f, MODULE_ROW = 23f;
    private static final int PANEL = 0xFF101723, BORDER = 0x1AFFFFFF;

    private final class_437 parent;
    private final Stage stage = Stage.playerPreview();
    /**
     * Snapshot of the entity modules taken at construction. Picker rows are drawn and indexed in
     * this order.
     */
    private final List<Module> modules = List.copyOf(Wifi.modules().in(Category.ENTITY));
    /**
     * `rows` holds every control for the selected module's settings. `visibleRows` is rebuilt on
     * each draw with only the rows that intersect the viewport, and click hit-testing uses it.
     */
    private final List<DeckRows.Row> rows = new ArrayList<>(), visibleRows = new ArrayList<>();
    private Module module;
    private DeckRows.Row draggingRow;
    private boolean opponent, paused, sound, pickingModule, draggingView, galleryOpen;
    /**
     * Recomputed on every render and reused by `localX`/`localY`, so input is mapped with the
     * previous frame's transform.
     */
    private float x, y, scale = 1f;
    /**
     * `scrollMax` is set only while drawing the settings list. Scroll clamping before the first
     * frame therefore sees 0.
     */
    private float scroll, scrollMax;

    private PlayerPreviewScreen(class_437 parent, Module module) {
        super(class_2561.method_43471("wifi.ui.player_preview"));
        this.parent = parent;
        Play play = module.preview();
        // A module with no preview play, or one not aimed at an opponent, starts on the player's
        // own side.
        opponent = play != null && play.targetsOpponent();
        stage.opponent(opponent);
        select(module);
    }

    static void open(class_437 parent, Module module) {
        ClickGuiScreen.click(true);
        class_310.method_1551().method_1507(new PlayerPreviewScreen(parent, module));
    }

    /// Entry card that opens the player preview, accent-tinted while hovered.
    static void entry(class_332 ctx, float x, float y, float w, float h, boolean hovered) {
        Ui.rect(ctx, x, y, w, h, 6f, hovered ? DeckStyle.accent(0f, 0.19f) : 0x12FFFFFF);
        Ui.stroke(ctx, x, y, w, h, 6f, 1f, hovered ? DeckStyle.accent(0f, 0.69f) : 0x1AFFFFFF);
        // The icon is capped at 10 units or half the card height. A 14-unit card gets a 7-unit
        // icon.
        float size = Math.min(10f, h * 0.5f);
        Ui.icon(ctx, "user", x + 7f, y + (h - size) / 2f, size, Theme.accent(0f));
        Ui.textMid(ctx, Fonts.BOLD, Ui.ellipsize(Fonts.BOLD, Lang.get("wifi.ui.player_preview"), 6.4f, w - 34f), x + 21f, y + h / 2f, 6.4f, 0xFFF3F5F9);
        Ui.icon(ctx, "chevron_right", x + w - 12f, y + (h - 6f) / 2f, 6f, 0xFFB5BCCA);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        ClickGuiModule menu = Wifi.modules().get(ClickGuiModule.class);
        // Blur runs only when the menu's blur toggle is on and both `field_22787` and its
        // `field_1687` are present. The dim gradient is independent of the blur.
        if (menu.blur.on() && field_22787 != null && field_22787.field_1687 != null) blur(ctx, delta);
        if (menu.dim.on()) Ui.gradV(ctx, 0, 0, field_22789, field_22790, 0f, 0x88070B10, 0xCE06080C);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        backdrop(ctx, mouseX, mouseY, delta);
        Ui.resetState();
        // Fits the panel plus a 26×24 margin into the window, capped at 1.45. For a 960×540
        // window: min(960/706, 540/413) ≈ 1.3075, so x ≈ (960 − 889.1)/2 ≈ 35.4 and y ≈ (540 −
        // 508.6)/2 ≈ 15.7.
        scale = Math.min(1.45f, Math.min(field_22789 / (WIDTH + 26), field_22790 / (HEIGHT + 24)));
        x = (field_22789 - WIDTH * scale) / 2f;
        y = (field_22790 - HEIGHT * scale) / 2f;
        galleryOpen = OptionGallery.active();
        // With the gallery open, the pointer is set to (-1, -1). That point lies outside every
        // hover box, since all of them start at 16 or more, so no button lights up underneath.
        float mx = galleryOpen ? -1 : (mouseX - x) / scale, my = galleryOpen ? -1 : (mouseY - y) / scale;

        // Everything up to `Ui.pop` is drawn in design units. The gallery below is drawn in raw
        // window pixels, on top of the panel.
        Ui.push(ctx);
        Ui.translate(ctx, x, y);
        Ui.scale(ctx, scale, scale);
        Ui.shadow(ctx, 0, 5, WIDTH, HEIGHT, 15f, 17, 0xA7000000);
        Ui.gradV(ctx, 0, 0, WIDTH, HEIGHT, 15f, 0xFF1A2432, 0xFF0C111A);
        Ui.stroke(ctx, 0, 0, WIDTH, HEIGHT, 15f, 1f, BORDER);
        Ui.gradH(ctx, 16, 54, 648, 1, 0.5f, DeckStyle.accent(0f, 0.55f), 0x0AFFFFFF);

        labelButton(ctx, 16, 15, 74, 24, Lang.get("wifi.ui.preview_back"), "chevron_left", mx, my, false);
        Ui.icon(ctx, "user", 104, 20, 14, Theme.accent(0f));
        Ui.textMid(ctx, Fonts.DISPLAY, Lang.get("wifi.ui.player_preview"), 125, 27, 14, 0xFFF3F5F9);

        drawStage(ctx, mx, my);
        drawSettings(ctx, mx, my);
        Ui.pop(ctx);
        OptionGallery.render(ctx, field_22789, field_22790, mouseX, mouseY);
    }

    private void drawStage(class_332 ctx, float mx, float my) {
        labelButton(ctx, 16, 64, 76, 22, Lang.get("wifi.ui.preview_me"), "user", mx, my, !opponent);
        labelButton(ctx, 98, 64, 106, 22, Lang.get("wifi.ui.preview_enemy"), "target", mx, my, opponent);

        // The right edge of the view is at 425, which places the three icon buttons at 348, 374
        // and 400. `onMouseDown` and the hint checks repeat these exact boxes.
        float right = VIEW_X + VIEW_W;
        iconButton(ctx, right - 77, 64, "refresh", mx, my, false);
        iconButton(ctx, right - 51, 64, paused ? "play" : "pause", mx, my, paused);
        iconButton(ctx, right - 25, 64, "music", mx, my, sound);

        Ui.gradV(ctx, VIEW_X, VIEW_Y, VIEW_W, VIEW_H, 8f, 0xFF172536, 0xFF0A101A);
        Ui.pushScissor(ctx, VIEW_X + 1, VIEW_Y + 1, VIEW_W - 2, VIEW_H - 2);
        // `stage.update` decides whether there is a frame to show. When it reports nothing, the
        // hint tells a failed stage apart from an empty one. Nothing is drawn in the view while
        // the gallery is open.
        if (!galleryOpen && stage.update(module)) {
            StageView.draw(ctx, stage, VIEW_X + 1, VIEW_Y + 1, VIEW_W - 2, VIEW_H - 2);
            stage.drawOverlay(ctx, VIEW_X, VIEW_Y, VIEW_W, VIEW_H);
            float fade = stage.fade();
            // Fades below 1% alpha are skipped rather than drawn as an invisible rectangle.
            if (fade > 0.01f) Ui.rect(ctx, VIEW_X, VIEW_Y, VIEW_W, VIEW_H, 0f, Colors.withAlpha(0xFF090D16, fade));
        } else if (!galleryOpen) {
            String hint = Lang.get(stage.failed() ? "wifi.ui.preview_unavailable" : "wifi.ui.stage.none");
            Ui.textCenter(ctx, Fonts.REGULAR, hint, VIEW_X + VIEW_W / 2f, VIEW_Y + VIEW_H / 2f, 8f, 0xFFB5BCCA);
        }
        Ui.popScissor(ctx);
        Ui.stroke(ctx, VIEW_X, VIEW_Y, VIEW_W, VIEW_H, 7f, 1f, BORDER);
        Ui.icon(ctx, "move", VIEW_X + 1, VIEW_Y + VIEW_H + 12, 9, 0xFFB5BCCA);
        String hint = Lang.get("wifi.ui.preview_orbit");
        // By default the footer shows the orbit hint. Hovering one of the three icon buttons
        // replaces it with that button's action, worded for its current state.
        if (Ui.hover(mx, my, right - 77, 64, 22, 22)) hint = Lang.get("wifi.ui.preview_replay");
        else if (Ui.hover(mx, my, right - 51, 64, 22, 22)) hint = Lang.get(paused ? "wifi.ui.preview_play" : "wifi.ui.preview_pause");
        else if (Ui.hover(mx, my, right - 25, 64, 22, 22)) hint = Lang.get(sound ? "wifi.ui.preview_mute" : "wifi.ui.preview_sound");
        Ui.textMid(ctx, Fonts.REGULAR, hint, 31, VIEW_Y + VIEW_H + 16.5f, 6.6f, 0xFFB5BCCA);
    }

    private void drawSettings(class_332 ctx, float mx, float my) {
        Ui.rect(ctx, SETTINGS_X, 65, SETTINGS_W, 310, 9f, PANEL);
        Ui.stroke(ctx, SETTINGS_X, 65, SETTINGS_W, 310, 9f, 1f, BORDER);
        Ui.textMid(ctx, Fonts.BOLD, Lang.get("wifi.ui.preview_effect"), SETTINGS_X + 11, 75, 6.5f, 0xFFB5BCCA);
        labelButton(ctx, SETTINGS_X + 8, 83, SETTINGS_W - 16, 23, module.displayName(), pickingModule ? "chevron_left" : module.icon, mx, my, pickingModule);
        if (!pickingModule) Ui.icon(ctx, "chevron_down", SETTINGS_X + SETTINGS_W - 22, 92, 7, 0xFFB5BCCA);

        // `ry` starts above the viewport by `scroll` and advances past every visible entry,
        // including those that are culled. After the loop it therefore marks the end of the
        // content.
        float listHeight = LIST_END - LIST_TOP, ry = LIST_TOP - scroll;
        visibleRows.clear();
        Ui.pushScissor(ctx, SETTINGS_X + 2, LIST_TOP, SETTINGS_W - 4, listHeight);
        if (pickingModule) {
            for (Module candidate : modules) {
                // A row is drawn only if it overlaps the 114–370 band. The scissor then trims any
                // partial overlap.
                if (ry + MODULE_ROW > LIST_TOP && ry < LIST_END)
                    labelButton(ctx, SETTINGS_X + 8, ry, SETTINGS_W - 16, MODULE_ROW - 3, candidate.displayName(), candidate.icon, mx, my, candidate == module);
                ry += MODULE_ROW;
            }
        } else {
            // Rows get hover feedback only while the pointer is inside the list and no drag is in
            // progress. The row being dragged keeps its hover state.
            boolean hoverAllowed = Ui.hover(mx, my, SETTINGS_X, LIST_TOP, SETTINGS_W, listHeight) && draggingRow == null;
            for (DeckRows.Row row : rows) {
                if (!row.visible()) continue;
                float rw = SETTINGS_W - 28, h = row.height(rw);
                // A setting that starts a section adds a 14-unit header above its row.
                if (row.setting.section() != null) {
                    if (ry + 14 > LIST_TOP && ry < LIST_END)
                        Ui.textMid(ctx, Fonts.BOLD, Lang.get(row.setting.section()), SETTINGS_X + 14, ry + 7, 5.6f, Theme.accent(0.1f));
                    ry += 14;
                }
                // Layout runs even for rows that are off screen, so their stored positions stay
                // current. Only rows that are on screen join `visibleRows` and receive clicks.
                row.layout(SETTINGS_X + 14, ry, rw);
                if (ry + h > LIST_TOP && ry < LIST_END) {
                    visibleRows.add(row);
                    row.render(ctx, mx, my, hoverAllowed || row == draggingRow);
                }
                ry += h + 2;
            }
            // The empty notice appears only at the top of the list, so scrolling past every row
            // does not trigger it.
            if (visibleRows.isEmpty() && scroll == 0)
                Ui.textCenter(ctx, Fonts.REGULAR, Lang.get("wifi.ui.no_settings"), SETTINGS_X + SETTINGS_W / 2f, LIST_TOP + 16, 6.5f, 0xFFB5BCCA);
        }
        Ui.popScissor(ctx);

        // Adding `scroll` back gives the full content height. For example, 15 picker rows give 345
        // units, so `scrollMax` = 345 − 256 = 89.
        float contentHeight = ry + scroll - LIST_TOP;
        scrollMax = Math.max(0, contentHeight - listHeight);
        // Pulls `scroll` back when the content shrinks, for example when rows hide or a different
        // module is picked.
        scroll = Math.min(scroll, scrollMax);
        if (scrollMax > 0) {
            // The thumb is proportional to the visible fraction of the content, with a minimum of
            // 12. With 345 units of content it is 256·256/345 ≈ 190 units tall, and it slides over
            // the remaining 66.
            float h = Math.max(12, listHeight * listHeight / contentHeight);
            Ui.rect(ctx, SETTINGS_X + SETTINGS_W - 4, LIST_TOP + (listHeight - h) * scroll / scrollMax, 1.5f, h, 0.75f, DeckStyle.accent(0f, 0.55f));
        }
    }

    private static void iconButton(class_332 ctx, float x, float y, String icon, float mx, float my, boolean active) {
        boolean hovered = Ui.hover(mx, my, x, y, 22, 22);
        buttonBackground(ctx, x, y, 22, 22, active, hovered);
        // The icon colour takes the first match of active, then hovered, then idle.
        Ui.icon(ctx, icon, x + 6, y + 6, 10, active ? Theme.accent(0f) : hovered ? 0xFFF3F5F9 : 0xFFB5BCCA);
    }

    private static void labelButton(class_332 ctx, float x, float y, float w, float h, String label, String icon, float mx, float my, boolean active) {
        boolean hovered = Ui.hover(mx, my, x, y, w, h);
        buttonBackground(ctx, x, y, w, h, active, hovered);
        Ui.icon(ctx, icon, x + 7, y + (h - 9) / 2f, 9, active ? Theme.accent(0f) : 0xFFB5BCCA);
        // The label is ellipsized to the width left after the 21-unit icon inset and right
        // padding.
        Ui.textMid(ctx, Fonts.BOLD, Ui.ellipsize(Fonts.BOLD, label, 7, w - 35), x + 21, y + h / 2f, 7, 0xFFF3F5F9);
    }

    private static void buttonBackground(class_332 ctx, float x, float y, float w, float h, boolean active, boolean hovered) {
        Ui.rect(ctx, x, y, w, h, 6f, active ? DeckStyle.accent(0f, 0.18f) : hovered ? 0x1AFFFFFF : 0x0FFFFFFF);
        Ui.stroke(ctx, x, y, w, h, 6f, 1f, active ? DeckStyle.accent(0f, 0.55f) : 0x1AFFFFFF);
    }

    /**
     * `DeckRows.of` may return null, and such settings get no row. Picking a module also leaves
     * picker mode and resets the scroll.
     */
    private void select(Module selected) {
        module = selected;
        rows.clear();
        for (Setting<?> setting : module.settings()) {
            DeckRows.Row row = DeckRows.of(setting);
            if (row != null) rows.add(row);
        }
        pickingModule = false;
        scroll = 0;
        // Clearing here keeps a click that arrives before the next draw from hitting rows of the
        // previous module.
        visibleRows.clear();
    }

    @Override
    protected boolean onMouseDown(double mouseX, double mouseY, int button) {
        if (OptionGallery.active()) return OptionGallery.mouseClicked(mouseX, mouseY, button);
        float mx = localX(mouseX), my = localY(mouseY);
        // Every press inside the list area is consumed, whether or not it hits a row, a button or
        // neither.
        if (Ui.hover(mx, my, SETTINGS_X, LIST_TOP, SETTINGS_W, LIST_END - LIST_TOP)) {
            if (pickingModule && button == 0) {
                // Converts the local y to a row index. At my = 160 with scroll 0, the index is
                // 46/23 = 2. An index past the end is ignored.
                int index = (int) ((my - LIST_TOP + scroll) / MODULE_ROW);
                if (index < modules.size()) select(modules.get(index));
            } else if (!pickingModule) {
                for (DeckRows.Row row : visibleRows)
                    if (row.visible() && row.mouseClicked(mx, my, button)) {
                        // A row that reports a drag after its click is captured. Drag and release
                        // events then go to it until the mouse is released.
                        if (row.isDragging()) draggingRow = row;
                        break;
                    }
            }
            return true;
        }

        // Outside the list, only the left button acts. Other buttons are reported as unhandled.
        if (button != 0) return false;
        float right = VIEW_X + VIEW_W;
        // These hit boxes mirror the boxes drawn in `method_25394` and `drawStage`. A layout
        // change must be made in both places.
        if (Ui.hover(mx, my, 16, 15, 74, 24)) method_25419();
        else if (Ui.hover(mx, my, 16, 64, 76, 22)) setOpponent(false);
        else if (Ui.hover(mx, my, 98, 64, 106, 22)) setOpponent(true);
        else if (Ui.hover(mx, my, right - 77, 64, 22, 22)) replay();
        else if (Ui.hover(mx, my, right - 51, 64, 22, 22)) stage.paused(paused = !paused);
        else if (Ui.hover(mx, my, right - 25, 64, 22, 22)) stage.sound(sound = !sound);
        else if (Ui.hover(mx, my, SETTINGS_X + 8, 83, SETTINGS_W - 16, 23)) {
            pickingModule = !pickingModule;
            scroll = 0;
        } else if (Ui.hover(mx, my, VIEW_X, VIEW_Y, VIEW_W, VIEW_H)) draggingView = true;
        return true;
    }

    private void setOpponent(boolean enemy) {
        // Choosing the side already shown does nothing, so it neither resets the stage nor
        // triggers the click call.
        if (opponent == enemy) return;
        opponent = enemy;
        stage.opponent(enemy);
        ClickGuiScreen.click(true);
    }

    private void replay() {
        // A replay always resumes playback and clears the paused button state.
        stage.paused(paused = false);
        stage.replay();
    }

    private float localX(double pixel) {
        // Inverts the translate-then-scale from rendering, using the previous frame's offset and
        // scale.
        return (float) ((pixel - x) / scale);
    }

    private float localY(double pixel) {
        return (float) ((pixel - y) / scale);
    }

    @Override
    protected boolean onMouseDrag(double mouseX, double mouseY, int button, double dx, double dy) {
        // A captured row takes precedence over orbiting. Shift is always passed as false.
        if (draggingRow != null) {
            draggingRow.mouseDragged(localX(mouseX), localY(mouseY), false);
            return true;
        }
        if (draggingView) {
            // Only horizontal motion orbits. It is converted to design units and then damped by
            // 0.62.
            stage.orbit((float) (dx / scale * 0.62f));
            return true;
        }
        return false;
    }

    @Override
    protected boolean onMouseUp(double mouseX, double mouseY, int button) {
        // Any button release ends both kinds of drag.
        if (draggingRow != null) draggingRow.mouseReleased();
        draggingRow = null;
        draggingView = false;
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Non-finite scroll amounts are swallowed so they never reach the scroll or zoom math.
        if (!Double.isFinite(verticalAmount)) return true;
        if (OptionGallery.active()) return OptionGallery.mouseScrolled(verticalAmount);
        float mx = localX(mouseX), my = localY(mouseY);
        // Each notch moves 28 units, clamped to the `scrollMax` of the last draw.
        if (Ui.hover(mx, my, SETTINGS_X, LIST_TOP, SETTINGS_W, LIST_END - LIST_TOP)) scroll = Math.clamp(scroll - (float) verticalAmount * 28, 0, scrollMax);
        else if (Ui.hover(mx, my, VIEW_X, VIEW_Y, VIEW_W, VIEW_H)) stage.zoom((float) Math.pow(0.9, Math.clamp(verticalAmount, -8, 8)));
        return true;
    }

    @Override
    protected boolean onKey(int key, int scancode, int modifiers) {
        if (OptionGallery.active()) return OptionGallery.keyPressed(key, ctrl(modifiers));
        // GLFW Escape first leaves the module picker and only closes the screen when the picker is
        // not open. GLFW Space toggles pause, like the pause button.
        if (key == 256) {
            if (pickingModule) {
                pickingModule = false;
                scroll = 0;
            } else method_25419();
            return true;
        }
        if (key == 32) {
            stage.paused(paused = !paused);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onChar(String text) {
        // Typed characters matter only to an open gallery.
        return OptionGallery.active() && OptionGallery.charTyped(text);
    }

    @Override
    public void method_25419() {
        // Closing hands control back to the screen that opened this one.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public void method_25432() {
        // The gallery and the stage are torn down before the superclass cleanup runs.
        OptionGallery.close();
        stage.release();
        super.method_25432();
    }
}
