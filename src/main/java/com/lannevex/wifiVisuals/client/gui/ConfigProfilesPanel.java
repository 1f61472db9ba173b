/*
 * Drives a profiles page whose draw pass lays out a card grid and a tool column, recording each
 * clickable rectangle with its action in a hit list while painting. Click, scroll, key and text
 * events reuse that list and the geometry stored by the last draw, so a draw must happen before
 * events are meaningful. Save, apply, import and open-folder actions call the shared
 * ConfigProfiles store and, on failure, put a localized message in the status line under the
 * import tile. After a save or import the list is reloaded and scrolled so the new selection is
 * visible.
 */
package com.lannevex.wifiVisuals.client.gui;

import com.lannevex.wifiVisuals.client.core.Wifi;
import com.lannevex.wifiVisuals.client.core.config.ConfigProfiles;
import com.lannevex.wifiVisuals.client.core.util.Frame;
import com.lannevex.wifiVisuals.client.core.util.Lang;
import com.lannevex.wifiVisuals.client.modules.client.Theme;
import com.lannevex.wifiVisuals.client.render.ui.Fonts;
import com.lannevex.wifiVisuals.client.render.ui.Ui;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_332;

/**
 * Profiles page: lists saved config profiles and lets the user save, apply and
 * import them.
 */
@Environment(EnvType.CLIENT)
final class ConfigProfilesPanel {
    /**
     * Prefix for every localized key on this page; labels and report() append a suffix such as
     * "error" or "apply".
     */
    private static final String LABEL = "wifi.ui.profiles.";
    // Card grid geometry.
    private static final float CARD_W = 138F;
    private static final float CARD_H = 98F;
    private static final float GAP = 10F;
    /**
     * Vertical distance between row tops: visible row r sits at listY + r * 108.
     */
    private static final float CARD_PITCH = CARD_H + GAP;
    private static final float TOOLS_GAP = 18F;
    /**
     * Height of the create form; while it is open the import tile is pushed down by SAVE_H + 10,
     * i.e. 102.
     */
    private static final float SAVE_H = 92F;
    /**
     * Built-in entry with no file; it is always first in entries and is recognised by identity in
     * drawProfile and apply.
     */
    private static final Profile DEFAULT = new Profile(null);
    @Environment(EnvType.CLIENT)
    private record Profile(Path file) {
        /**
         * A saved profile whose name equals "Default" in any case is shown by its file name
         * instead, so it never reads the same as the built-in card.
         */
        String title() {
            if (file == null) return "Default";
            final String name = ConfigProfiles.name(file);
            return name.equalsIgnoreCase("Default") ? file.getFileName().toString() : name;
        }
    }
    @Environment(EnvType.CLIENT)
    private record Hit(float x, float y, float w, float h, Runnable action) { }

    private final ConfigProfiles profiles = Wifi.profiles();
    private final SearchEdit editor = new SearchEdit(48);
    /**
     * Cleared at the start of every draw; click() scans it from the end, so later-added entries
     * win where rectangles overlap.
     */
    private final List<Hit> hits = new ArrayList<>();
    private List<Profile> entries = List.of(DEFAULT);
    private Profile selected = DEFAULT;
    /**
     * Together with appliedUntil, marks which card shows the "loaded" badge and until what
     * Frame.time it stays.
     */
    private Profile applied;
    private String name = "";
    private String status = "";
    private boolean creating;
    private boolean focused;
    private double appliedUntil;
    /**
     * first is the index of the top visible row, not of an entry; columns and visibleRows start at
     * 1 so rowCount works before the first draw.
     */
    private int first, columns = 1, visibleRows = 1;
    // Geometry captured by the last draw; event handlers reuse the visual layout.
    private float listX, listY, listW, listH;

    /** Resets the create form and reloads the profile list. */
    void open() {
        cancelCreate();
        status = "";
        refresh();
    }

    /** Drops keyboard focus from the name field. */
    private void blur() {
        focused = false;
        editor.deselect();
    }
    /**
     * True while the name field has keyboard focus; key() and type() ignore input otherwise.
     */
    boolean editing() { return focused; }

    /** Draws the heading, the profile card grid and the save/import column. */
    void draw(class_332 ctx, float x, float y, float w, float h, float mx, float my, boolean deck) {
        hits.clear();
        // Tool column takes 26% of the width, clamped to 164..220; for w = 700 that is 182.
        final float toolsW = Math.clamp(w * 0.26F, 164F, 220F);
        final float gridW = w - toolsW - TOOLS_GAP;
        // Adding one GAP to the grid width accounts for the last card having no trailing gap;
        // gridW = 500 gives 510 / 148 = 3.44, so 3 columns.
        columns = Math.max(1, (int) ((gridW + GAP) / (CARD_W + GAP)));
        // Cards shrink only when even one column is narrower than 138, e.g. gridW = 100 gives one
        // 100-wide card.
        final float cardW = Math.min(CARD_W, (gridW - GAP * (columns - 1)) / columns);
        final float titleY = y + (deck ? 8F : 0F);
        final float listY = titleY + 38F;
        final float listH = y + h - listY - 8F;
        // Stored so scroll() can hit-test the list area without waiting for the next draw.
        this.listX = x; this.listY = listY; this.listW = gridW; this.listH = listH;
        // Preserve the 98px card's complete vertical box; a fractional row cannot
        // trim the bottom of the last fully visible tile.
        visibleRows = Math.max(1, (int) ((listH + GAP) / CARD_PITCH));
        // Re-clamped every frame because a resize can change columns, rows and the maximum scroll.
        clampScroll();

        Ui.iconGlow(ctx, "list", x, titleY + 4F, 16F, Theme.accent(0F), DeckStyle.accent(0F, 0.35F));
        Ui.textMid(ctx, Fonts.DISPLAY, Lang.get("wifi.ui.profiles"), x + 23F, titleY + 12F, 17F, DeckStyle.TEXT);
        final float tx = x + w - toolsW;
        // The folder button gets 46% of the tool width after the 7px gap; the new/cancel button
        // takes the rest.
        final float half = (toolsW - 7F) * 0.46F;
        button(ctx, creating ? "close" : "plus", Lang.get(LABEL + (creating ? "cancel" : "new")),
                tx, titleY + 2F, toolsW - half - 7F, mx, my, true, !creating, this::toggleCreate);
        button(ctx, "layers", Lang.get(LABEL + "folder"), tx + toolsW - half, titleY + 2F, half, mx, my, true, false, this::folder);
        Ui.gradH(ctx, x, titleY + 29F, w, 1F, 0.5F, DeckStyle.accent(0F, 0.35F), DeckStyle.HAIRLINE);

        // Arrows appear only when rows overflow; at either end the arrow is drawn inactive and
        // registers no hit.
        if (rowCount() > visibleRows) {
            final float scrollX = x + gridW;
            button(ctx, "tri_up", "", scrollX - 42F, titleY + 2F, 19F, mx, my, first > 0, false, () -> scroll(-1));
            button(ctx, "tri_down", "", scrollX - 19F, titleY + 2F, 19F, mx, my,
                    first + visibleRows < rowCount(), false, () -> scroll(1));
        }
        // Entry i goes to column i % columns and visible row i / columns - first; with 3 columns
        // and first = 1, entry 4 lands in column 1 of the top row.
        for (int i = first * columns; i < Math.min(entries.size(), (first + visibleRows) * columns); i++)
            drawProfile(ctx, entries.get(i), x + (i % columns) * (cardW + GAP),
                    listY + ((i / columns) - first) * CARD_PITCH, cardW, mx, my);

        float actionY = listY;
        // The save form occupies the top of the tool column while creating, and the import tile
        // follows below it.
        if (creating) { drawSave(ctx, tx, listY, toolsW, mx, my, deck); actionY += SAVE_H + 10F; }
        // The import tile shrinks to 54 while the form is open so the column stays compact.
        final float importH = creating ? 54F : CARD_H;
        drawImport(ctx, tx, actionY, toolsW, importH, mx, my);
        if (!status.isEmpty()) {
            final String st = Ui.ellipsize(Fonts.REGULAR, status, 8F, toolsW - 4F);
            Ui.textMid(ctx, Fonts.REGULAR, st, tx + 2F, actionY + importH + 10F, 8F, -21601);
        }
    }

    private void drawProfile(class_332 ctx, Profile entry, float x, float y, float w, float mx, float my) {
        final boolean chosen = entry.equals(selected);
        // The badge expires by comparing against the current frame time on each draw; no timer
        // clears applied.
        final boolean loaded = entry.equals(applied) && Frame.time() < appliedUntil;
        final boolean hovered = Ui.hover(mx, my, x, y, w, CARD_H);
        // The selected card gets a fixed 0.63 intensity, which drives both the backdrop tint and
        // the icon accent.
        final float active = chosen ? 0.63F : 0F;

        DeckStyle.tileBackdrop(ctx, x, y, w, CARD_H, 11F, hovered ? 1F : 0F, active, 0F);
        Ui.stroke(ctx, x, y, w, CARD_H, 11F, 1F,
                chosen ? DeckStyle.accent(0.12F, 0.55F) : DeckStyle.white(hovered ? 0.18F : 0.09F));
        DeckStyle.tileIcon(ctx, x + 10F, y + 10F, entry == DEFAULT ? "gear" : "layers", 0xFFB5BCCA, active);
        Ui.textMid(ctx, Fonts.BOLD, Ui.ellipsize(Fonts.BOLD, entry.title(), 11F, w - 20F),
                x + 10F, y + 48F, 11F, DeckStyle.TEXT);
        if (entry == DEFAULT) {
            Ui.textMid(ctx, Fonts.REGULAR, Ui.ellipsize(Fonts.REGULAR, Lang.get(LABEL + "factory"), 7.4F, w - 20F),
                    x + 10F, y + 61F, 7.4F, DeckStyle.TEXT_2);
        }
        // The card hit is added before its apply button, so click() reaches the button first where
        // the two overlap.
        hits.add(new Hit(x, y, w, CARD_H, () -> selected = entry));
        // While the badge is showing, the apply button is replaced, so the same profile cannot be
        // re-applied from this card.
        if (loaded) {
            Ui.icon(ctx, "check", x + 12F, y + 77F, 9F, Theme.accent(0F));
            Ui.textMid(ctx, Fonts.BOLD, Lang.get(LABEL + "loaded"), x + 27F, y + 82F, 8F, DeckStyle.TEXT_2);
        } else if (chosen || hovered) {
            // The apply button appears on hover or selection but uses the primary style only on
            // the selected card.
            button(ctx, "check", Lang.get(LABEL + "apply"), x + 10F, y + 71F, w - 20F,
                    mx, my, true, chosen, () -> apply(entry));
        }
    }

    private void drawImport(class_332 ctx, float x, float y, float w, float h, float mx, float my) {
        final boolean hovered = Ui.hover(mx, my, x, y, w, h);
        DeckStyle.tileBackdrop(ctx, x, y, w, h, 11F, hovered ? 1F : 0F, hovered ? 0.40F : 0.15F, 0F);
        Ui.stroke(ctx, x, y, w, h, 11F, 1F, DeckStyle.accent(0F, hovered ? 0.55F : 0.22F));
        final float mid = y + h * 0.5F;
        DeckStyle.tileIcon(ctx, x + 13F, mid - 13F, "cloud", 0xFFB5BCCA, 0.58F);
        Ui.textMid(ctx, Fonts.BOLD, Ui.ellipsize(Fonts.BOLD, Lang.get(LABEL + "drop_short"), 10.6F, w - 62F),
                x + 49F, mid - 6F, 10.6F, DeckStyle.TEXT);
        Ui.textMid(ctx, Fonts.REGULAR, Ui.ellipsize(Fonts.REGULAR, Lang.get(LABEL + "drop_anywhere"), 7.8F, w - 62F),
                x + 49F, mid + 10F, 7.8F, DeckStyle.TEXT_2);
    }

    private void drawSave(class_332 ctx, float x, float y, float w, float mx, float my, boolean deck) {
        surface(ctx, x, y, w, SAVE_H, 11F, deck);
        final float inner = x + 10F;
        final float field = w - 20F;
        Ui.textMid(ctx, Fonts.BOLD, Lang.get(LABEL + "current"), inner, y + 17F, 9F, DeckStyle.TEXT);
        final float fieldY = y + 31F;
        Ui.rect(ctx, inner, fieldY, field, 23F, 6F, DeckStyle.FIELD);
        Ui.stroke(ctx, inner, fieldY, field, 23F, 6F, 1F,
                focused ? DeckStyle.accent(0F, 0.55F) : DeckStyle.HAIRLINE);
        // An empty name shows the localized placeholder in the secondary colour; either text is
        // ellipsized to leave room for the caret.
        final String shown = Ui.ellipsize(Fonts.REGULAR, name.isEmpty() ? Lang.get(LABEL + "name") : name, 8F, field - 18F);
        if (focused && !name.isEmpty()) editor.highlight(ctx, shown, inner + 8F, fieldY + 11.5F, 8F);
        final float nextX = Ui.textMid(ctx, Fonts.REGULAR, shown, inner + 8F, fieldY + 11.5F, 8F,
                name.isEmpty() ? DeckStyle.TEXT_2 : DeckStyle.TEXT);
        // The caret blinks, visible for the first 0.55 of each second of frame time, and is hidden
        // while the editor has a selection.
        if (focused && !editor.selected() && Frame.time() % 1D < 0.55D)
            Ui.rect(ctx, inner + 9F + (name.isEmpty() ? 0F : nextX), fieldY + 7F, 0.8F, 9F, 0F, Theme.accent(0F));
        // click() blurs before scanning hits, so this hit re-focuses the field while a click
        // anywhere else leaves it unfocused.
        hits.add(new Hit(inner, fieldY, field, 23F, () -> focused = true));
        // Save is clickable only when the stripped name passes validName; otherwise it is drawn
        // inactive with no hit.
        button(ctx, "check", Lang.get(LABEL + "save"), inner, y + 62F, field,
                mx, my, ConfigProfiles.validName(name.strip()), true, this::save);
    }

    /** Deck mode uses the glass surface; otherwise a plain gradient panel with a hairline border. */
    private static void surface(class_332 ctx, float x, float y, float w, float h, float r, boolean deck) {
        if (deck) DeckStyle.glass(ctx, x, y, w, h, r, 0.93F, 0.30F);
        else {
            Ui.gradV(ctx, x, y, w, h, r, 0xF70E0E13, 0xFA0A0A0E);
            Ui.stroke(ctx, x, y, w, h, r, 1F, 0x17FFFFFF);
        }
    }

    private void button(class_332 ctx, String icon, String label, float x, float y, float w,
                        float mx, float my, boolean active, boolean primary, Runnable action) {
        // Inactive buttons never hover and add no Hit, so they are purely visual.
        final boolean hovered = active && Ui.hover(mx, my, x, y, w, 20F);
        if (primary && active) {
            Ui.gradH(ctx, x, y, w, 20F, 6F, DeckStyle.accent(0F, hovered ? 1F : 0.90F), Theme.accent(0.38F));
        } else {
            Ui.rect(ctx, x, y, w, 20F, 6F, hovered ? DeckStyle.FIELD_HOVER : DeckStyle.FIELD);
        }
        Ui.stroke(ctx, x, y, w, 20F, 6F, 1F, DeckStyle.HAIRLINE);
        final int color = primary && active ? DeckStyle.ON_ACCENT : (active ? DeckStyle.TEXT : DeckStyle.TEXT_3);
        final float scale = 8.2F;
        final String shown = Ui.ellipsize(Fonts.BOLD, label, scale, w - 19F);
        // The label block is its width plus a 6px gap; an empty label leaves an icon-only button.
        final float shell = shown.isEmpty() ? 0F : Ui.width(Fonts.BOLD, shown, scale) + 6F;
        // Centres the 8px icon plus label block; for w = 100 and shell = 40, the icon starts at x
        // + 26.
        final float left = x + (w - shell - 8F) * 0.5F;
        Ui.icon(ctx, icon, left, y + 6F, 8F, color);
        if (!shown.isEmpty()) Ui.textMid(ctx, Fonts.BOLD, shown, left + 14F, y + 10F, scale, color);
        if (active) hits.add(new Hit(x, y, w, 20F, action));
    }
    boolean click(float mx, float my, int button) {
        // Focus is dropped on every click, including non-left buttons, before anything else is
        // checked.
        blur();
        if (button != 0) return false;
        for (int i = hits.size() - 1; i >= 0; i--) {
            final Hit hit = hits.get(i);
            if (Ui.hover(mx, my, hit.x(), hit.y(), hit.w(), hit.h())) {
                hit.action().run(); ClickGuiScreen.click(true); return true;
            }
        }
        return false;
    }
    /**
     * Consumes the event whenever the pointer is over the list, even with zero amount; a negative
     * amount moves one row down.
     */
    boolean scroll(float mx, float my, double amount) {
        if (!Ui.hover(mx, my, listX, listY, listW, listH)) return false;
        if (amount != 0D) scroll(amount < 0D ? 1 : -1);
        return true;
    }

    /** Enter saves a valid name; other keys go to the name editor. */
    boolean key(int key, boolean ctrl) {
        if (!focused) return false;
        // Either of the two codes saves, and the key is consumed even when the name is invalid.
        if (key == 257 || key == 335) {
            if (ConfigProfiles.validName(name.strip())) save();
            return true;
        }
        // The editor receives the current name and a setter, and reports whether it consumed the
        // key.
        return editor.handle(key, ctrl, name, value -> name = value);
    }
    boolean type(String text) {
        if (!focused) return false;
        editor.insert(name, text, value -> name = value);
        return true;
    }

    /**
     * Ceiling division: 7 entries in 3 columns make 3 rows.
     */
    private int rowCount() { return (entries.size() + columns - 1) / columns; }
    /**
     * Keeps first in 0..rowCount - visibleRows; the max with 0 covers lists shorter than the
     * viewport.
     */
    private void clampScroll() { first = Math.clamp(first, 0, Math.max(0, rowCount() - visibleRows)); }
    private void scroll(int by) { first += by; clampScroll(); }

    /**
     * Rebuilds the list with DEFAULT first; selection falls back to DEFAULT when its file is no
     * longer listed, since records compare by path.
     */
    private void refresh() {
        try {
            final List<Profile> refreshed = new ArrayList<>();
            refreshed.add(DEFAULT);
            for (Path file : profiles.list()) refreshed.add(new Profile(file));
            entries = refreshed;
            if (!entries.contains(selected)) selected = DEFAULT;
        } catch (IOException e) { entries = List.of(DEFAULT); selected = DEFAULT; report("error"); }
    }
    /**
     * Uses the columns from the last draw and only scrolls when the selected row is outside the
     * visible rows, making it the top row.
     */
    private void revealSelection() {
        final int row = entries.indexOf(selected) / columns;
        if (row < first || row >= first + visibleRows) first = row;
        clampScroll();
    }
    private void toggleCreate() {
        // A second press closes the form instead of reopening it.
        if (cancelCreate()) return;
        status = "";
        creating = true; focused = true;
    }
    boolean cancelCreate() {
        if (!creating) return false;
        creating = false; name = ""; blur(); return true;
    }
    private void save() {
        try {
            // selected is set before refresh(), so refresh keeps it when the saved file appears in
            // the listing.
            selected = new Profile(profiles.save(name));
            cancelCreate(); status = ""; refresh(); revealSelection();
        } catch (IOException | RuntimeException e) { report("error"); }
    }
    private void apply(Profile profile) {
        try {
            if (profile == DEFAULT) profiles.applyDefault(); else profiles.apply(profile.file());
            // Applying also selects the profile and starts a 2.2-second "loaded" badge.
            selected = profile; applied = profile; appliedUntil = Frame.time() + 2.2D; status = "";
        } catch (IOException | RuntimeException e) { report("error"); }
    }
    private void folder() {
        // Opens the profiles folder through the platform utility; an IOException is shown as the
        // error status.
        try { class_156.method_668().method_60932(profiles.folder()); }
        catch (IOException e) { report("error"); }
    }

    /** Imports each dropped file and reports failed imports in {@code status}. */
    void drop(List<Path> paths) {
        // Each path is imported independently; failures are swallowed and only counted, and the
        // last success becomes the selection.
        int imported = 0;
        for (Path path : paths) {
            try { selected = new Profile(profiles.importFile(path)); imported++; }
            catch (IOException | RuntimeException ignored) { }
        }
        status = ""; refresh(); revealSelection();
        // No successes, including an empty path list, report "unsupported"; 3 paths with 1 failure
        // report "partial" with 2 and 1.
        if (imported == 0) report("unsupported");
        else if (imported < paths.size()) report("partial", imported, paths.size() - imported);
    }
    /**
     * Replaces the status with the localized text for the prefixed key, formatted with the given
     * arguments.
     */
    private void report(String key, Object... args) { status = Lang.get(LABEL + key, args); }
}
